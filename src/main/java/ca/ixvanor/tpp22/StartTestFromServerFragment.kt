/*
 * Shows a stimulus surface in a waiting state, routes its key events to a view model and reports
 * readiness by saving heartbeat objects while the screen is resumed. The view model is built with
 * this fragment as its TestNavigator. It moves to the test screen by calling navigateToTestSession
 * and ends this screen by posting true to stopFragment. The binding exists only between
 * onCreateView and onDestroyView. The heartbeat job is started in onResume and cancelled in
 * onPause, so these calls must stay paired.
 */
package ca.ixvanor.tpp22

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.navigation.findNavController
import ca.ixvanor.tpp22.databinding.FragmentVisualFieldBinding
import ca.ixvanor.tpp22.viewmodel.StartTestFromServerViewModel
import ca.ixvanor.tpp22.viewmodel.StartTestFromServerViewModelFactory
import com.rendatia.ktvftestandroid.StimulusSurfaceView
import com.rendatia.tpp22.parse.HeartbeatParseObject
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class StartTestFromServerFragment : TppFullscreenFragment(),
  StartTestFromServerViewModel.TestNavigator {
  private lateinit var viewModel: StartTestFromServerViewModel
  private var heartbeatJob: Job? = null

  private var _binding: FragmentVisualFieldBinding? = null
  /**
   * Throws if read after onDestroyView has cleared the backing field, so any callback that can
   * arrive late must not touch it.
   */
  private val binding get() = _binding!!

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View {
    _binding = FragmentVisualFieldBinding.inflate(inflater, container, false)
    binding.lifecycleOwner = viewLifecycleOwner

    // The provider is scoped to this fragment, so the same view model instance is returned when
    // the view is recreated, and the factory hands it this fragment as navigator.
    viewModel = ViewModelProvider(this, StartTestFromServerViewModelFactory(this))
      .get(StartTestFromServerViewModel::class.java)
    binding.viewModel = viewModel

    // Keep the current display settings but switch off the last two flags
    val displayConfig = binding.stimulusView.config
    binding.stimulusView.config = displayConfig.copy(
      fixationRightActive = false,
      fixationLeftActive = false
    )
    binding.stimulusView.keyAction = StimulusSurfaceView.KeyAction.VOLUME_CHANGE
    // The view model doubles as the key listener, so key presses on the surface reach it directly
    // without going through the fragment.
    binding.stimulusView.setOnKeyListener(viewModel)

    // Only an explicit true triggers the back press, and false or null values are ignored.
    viewModel.stopFragment.observe(viewLifecycleOwner) { shouldStop ->
      if (shouldStop == true) {
        activity?.onBackPressed()
      }
    }

    return binding.root
  }

  override fun navigateToTestSession(
    visualFieldTestSessionConfig: VisualFieldTestSessionConfig,
  ) {
    // Uses the root view's NavController, so this call only works while the binding is alive.
    binding.root.findNavController().navigate(
      StartTestFromServerFragmentDirections
        .actionStartTestFromServerFragmentToVisualFieldTestFragment(
          visualFieldTestSessionConfig
        )
    )
  }

  override fun onResume() {
    super.onResume()
    binding.stimulusView.running = true
    activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    viewModel.onResume()
    // The first heartbeat goes out 5 s after resume, then one every 5 s until onPause. The same
    // object is reused, so each save carries the overwritten source, status and timestamp.
    heartbeatJob = viewModel.viewModelScope.launch {
      val heartbeat = HeartbeatParseObject.build(requireActivity())
      delay(5_000L)
      while (true) {
        heartbeat.put("source", this@StartTestFromServerFragment::class.simpleName.toString())
        heartbeat.put("status", "READY")
        heartbeat.put("timestamp", System.currentTimeMillis())
        heartbeat.saveInBackground()
        delay(5_000L)
      }
    }
  }

  override fun onPause() {
    super.onPause()
    binding.stimulusView.running = false
    // The loop runs in viewModelScope, which outlives a pause. Without this cancel, heartbeats
    // would keep being saved while the screen is not visible, and onResume would start a second
    // loop.
    heartbeatJob?.cancel()
    viewModel.onPause()
  }

  override fun onDestroyView() {
    super.onDestroyView()
    _binding = null
  }
}
