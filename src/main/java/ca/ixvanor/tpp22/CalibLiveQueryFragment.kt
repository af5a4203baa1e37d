/*
 * Shows live Parse "Message" objects addressed to this device. On view creation it inflates a
 * data-binding layout and builds a live query filtered by the device's ANDROID_ID. It then wraps
 * that query and hands it to the binding, which observes it under the view lifecycle. The binding
 * reference is dropped when the view is destroyed.
 */
package ca.ixvanor.tpp22

import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import ca.ixvanor.tpp22.databinding.FragmentCalibLiveQueryBinding
import com.parse.ParseObject
import com.parse.ParseQuery
import com.rendatia.parseutil.ParseLiveQueryEventLiveData
import com.rendatia.parseutil.ParseLiveQueryEventLiveDataWrapper

class CalibLiveQueryFragment : Fragment() {
    private var _binding: FragmentCalibLiveQueryBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; reading it outside that span throws.
     */
    val binding: FragmentCalibLiveQueryBinding
        get() = _binding!!

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = FragmentCalibLiveQueryBinding.inflate(inflater, container, false)
        .also {
            // Assigned before the binding getter is read below, which would otherwise throw.
            _binding = it
            // With the view's lifecycle owner, bound LiveData is observed only while the view
            // exists, not for the fragment's longer life.
            binding.lifecycleOwner = viewLifecycleOwner
            binding.liveQueryData = ParseLiveQueryEventLiveData(
                ParseQuery
                    .getQuery<ParseObject>("Message")
                    .whereEqualTo(
                        "targetDevice",
                        Settings.Secure.getString(
                            requireContext().contentResolver,
                            Settings.Secure.ANDROID_ID
                        )
                    )
            )
                .let(::ParseLiveQueryEventLiveDataWrapper)
        }.root

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }
}
