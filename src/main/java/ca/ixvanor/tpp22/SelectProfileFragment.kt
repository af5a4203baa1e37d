/*
 * Shows patient profiles that match a search box and turns a chosen profile into a test session to
 * run. Text from the search view becomes the view model's query, and the profiles matching it feed
 * the list adapter. Tapping a profile rebuilds each test of the testSession navigation argument
 * for that patient and navigates to the visual field test screen. A separate button leads to
 * profile creation. The binding exists only between onCreateView and onDestroyView.
 */
package ca.ixvanor.tpp22

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SearchView

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.findNavController
import androidx.recyclerview.widget.DividerItemDecoration

import ca.ixvanor.tpp22.databinding.FragmentSelectProfileBinding
import ca.ixvanor.tpp22.recyclerviewadapter.PatientProfilesAdapter
import ca.ixvanor.tpp22.viewmodel.SelectProfileViewModel

import com.rendatia.ktvflib.test.strategy.getVisualFieldTestConfigTemplate
import com.rendatia.tpp22.parse.PatientProfileParseObject

class SelectProfileFragment : Fragment() {

    /**
     * Cleared in onDestroyView; the binding getter below throws if it is read outside the view's
     * lifetime.
     */
    private var _binding: FragmentSelectProfileBinding? = null
    private val binding: FragmentSelectProfileBinding
        get() = _binding!!

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        _binding = FragmentSelectProfileBinding.inflate(inflater, container, false)
        // Ties data-binding observers to the view's lifecycle rather than the fragment's.
        binding.lifecycleOwner = viewLifecycleOwner

        // Scoped to this fragment, so the query survives a new view being created.
        val model: SelectProfileViewModel = ViewModelProvider(this).get(SelectProfileViewModel::class.java)
        // Runs the query again for a new view, so a profile created meanwhile is listed.
        model.query.value = model.query.value
        binding.searchView.setOnQueryTextListener(object: SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                // Submitting posts the text as the new query and reports it handled; a null query
                // is left to the search view's default handling.
                return if (query != null) {
                    model.query.postValue(query)
                    true
                } else {
                    false
                }
            }

            // Clearing the box resets the query to an empty string; any other edit returns false
            // and does not search, so filtering waits for submit.
            override fun onQueryTextChange(newText: String?): Boolean =
                if (newText.isNullOrBlank()) {
                    model.query.postValue("")
                    true
                } else {
                    false
                }
        })

        val adapter = PatientProfilesAdapter()
        // Nothing happens when the testSession argument is null.
        adapter.onItemClickListener = { patientProfile: PatientProfileParseObject ->
            val testSession = SelectProfileFragmentArgs.fromBundle(requireArguments()).testSession
            if (testSession != null) {
                // Each test keeps its pattern, side, strategy and display but is rebuilt from a
                // template for this patient, in the same order as the argument's tests.
                val config = VisualFieldTestSessionConfig(
                    testSession.tests
                        .map { visualFieldTestConfig ->
                            getVisualFieldTestConfigTemplate(
                                patient = patientProfile.toPatient(),
                                pattern = visualFieldTestConfig.pattern,
                                side = visualFieldTestConfig.side,
                                strategyName = visualFieldTestConfig.strategyName,
                                display = visualFieldTestConfig.display
                            )
                        }
                )

                    // Going through the nullable backing field skips navigation if the view was
                    // already destroyed when the click arrives.
                    _binding?.root?.findNavController()?.navigate(
                    SelectProfileFragmentDirections.actionSelectProfileFragmentToVisualFieldTestFragment(
                        config
                    )
                )
            }

        }
        binding.profilesRecyclerView.adapter = adapter
        binding.profilesRecyclerView.addItemDecoration(DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL))
        // Each new result list replaces the adapter's list; observing with the view lifecycle
        // stops updates after onDestroyView.
        model.profilesMatchingQuery.observe(viewLifecycleOwner) { adapter.submitList(it) }

        binding.createNewProfile.setOnClickListener {
            binding.root.findNavController().navigate(R.id.action_selectProfileFragment_to_createProfileFragment)
        }

        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the binding keeps the fragment from holding views it outlives.
        _binding = null
    }
}
