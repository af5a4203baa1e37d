/*
 * Fills its whole container with a single TextView that shows the "text" argument passed to this
 * fragment.
 */
package ca.ixvanor.tpp22

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment

class TextFragment : Fragment() {
  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View {
    val view = TextView(requireContext())
    view.layoutParams = ViewGroup.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.MATCH_PARENT
    )
    // requireArguments throws if the fragment was created without an arguments Bundle, so it must
    // be opened through navigation or with arguments set beforehand.
    val text = TextFragmentArgs.fromBundle(requireArguments()).text
    view.text = text
    return view
  }
}
