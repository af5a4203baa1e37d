/*
 * Builds the profile-entry screen: the view is inflated through data binding and bound to a
 * fragment-scoped CreateProfileViewModel that holds the entries. The date-of-birth field opens a
 * calendar picker whose chosen day goes back into the view model. The save button passes the
 * entries to saveProfile with a callback that closes the screen on success.
 */
package ca.ixvanor.tpp22

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import ca.ixvanor.tpp22.databinding.FragmentCreateProfileBinding
import ca.ixvanor.tpp22.viewmodel.CreateProfileViewModel
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.snackbar.Snackbar
import com.parse.SaveCallback

class CreateProfileFragment : Fragment() {

    companion object {
        private val TAG = this::class.qualifiedName
    }

    private var _binding: FragmentCreateProfileBinding? = null
    /**
     * Non-null view of the binding, valid only between onCreateView and onDestroyView; any access
     * outside that span throws.
     */
    private val binding get() = _binding!!

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        _binding = FragmentCreateProfileBinding.inflate(inflater, container, false)
        // Lets LiveData bound in the layout update the views only while the view's lifecycle is
        // active.
        binding.lifecycleOwner = viewLifecycleOwner
        val viewModel = ViewModelProvider(this)[CreateProfileViewModel::class.java]
        binding.viewModel = viewModel
        binding.dobField.setOnClickListener { view ->
            val datePickerDialog = MaterialDatePicker.Builder.datePicker()
                .setTitleText("Select Date of Birth")
                .setSelection(viewModel.patientDobMillisUtc.value)
                .setInputMode(MaterialDatePicker.INPUT_MODE_CALENDAR)
                .build()
            datePickerDialog.show(parentFragmentManager, TAG)
            // A confirmed choice arrives as UTC milliseconds for the selected day; posting it to
            // the view model also presets the next picker opened from the field.
            datePickerDialog.addOnPositiveButtonClickListener {
                viewModel.patientDobMillisUtc.postValue(it)
            }
        }
        binding.saveButton.setOnClickListener { view ->
            viewModel.saveProfile(view.context,
                SaveCallback { ex ->
                    // A failed save keeps the screen and its entries, and says why.
                    if (ex == null) activity?.onBackPressed()
                    else Snackbar.make(view, "Profile not saved: ${ex.message}", Snackbar.LENGTH_LONG).show()
                })
        }
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the binding so the fragment keeps no reference to the destroyed view tree.
        _binding = null
    }
}
