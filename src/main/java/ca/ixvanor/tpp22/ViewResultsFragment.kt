/*
 * Lists visual field test results in a vertical RecyclerView with dividers. The fragment-scoped
 * ResultsViewModel's items LiveData feeds the adapter through submitList. The fragment calls
 * updateResults each time the screen resumes.
 */
package ca.ixvanor.tpp22

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DividerItemDecoration
import ca.ixvanor.tpp22.databinding.FragmentViewResultsBinding

class ViewResultsFragment : Fragment() {

  private var _binding: FragmentViewResultsBinding? = null
  private lateinit var viewModel: ResultsViewModel

  // This property is only valid between onCreateView and
  // onDestroyView.
  private val binding get() = _binding!!

  override fun onCreateView(
    inflater: LayoutInflater, container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View {
    _binding = FragmentViewResultsBinding.inflate(inflater, container, false)
    binding.lifecycleOwner = viewLifecycleOwner
    // The view model is scoped to this fragment, so it survives view recreation but not the
    // fragment itself.
    viewModel = ViewModelProvider(this)[ResultsViewModel::class.java]
    binding.viewModel = viewModel
    val adapter = VisualFieldTestResultAdapter()
    binding.resultsRecyclerView.adapter = adapter
    binding.resultsRecyclerView.addItemDecoration(
        DividerItemDecoration(
            requireContext(),
            DividerItemDecoration.VERTICAL
        )
    )
    // Observing with the view lifecycle owner stops updates after onDestroyView, when the binding
    // and this adapter's views are gone.
    viewModel.items.observe(viewLifecycleOwner) {
      adapter.submitList(it)
    }
    return binding.root
  }

  override fun onResume() {
    super.onResume()
    viewModel.updateResults()
  }

  override fun onDestroyView() {
    super.onDestroyView()
    _binding = null
  }
}
