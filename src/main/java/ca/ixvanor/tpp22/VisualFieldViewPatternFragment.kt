/*
 * Shows the stimulus pattern of one test config full screen instead of running a test, placing a
 * display stimulus for each test point on the surface view. The view's key input is set to
 * distortion adjustment. The view draws only while the fragment is resumed. The Stop button leaves
 * the screen through back navigation. The binding is valid only between onCreateView and
 * onDestroyView.
 */
package ca.ixvanor.tpp22

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import ca.ixvanor.tpp22.databinding.FragmentVisualFieldBinding
import com.rendatia.ktvflib.core.config.VisualFieldTestTrial
import com.rendatia.ktvflib.core.config.VisualFieldTestTrialRequestData
import com.rendatia.ktvftestandroid.StimulusSurfaceView
import com.rendatia.ktvftestandroid.VisualFieldTestAndroidAdapter

class VisualFieldViewPatternFragment : TppFullscreenFragment() {
    private var _binding: FragmentVisualFieldBinding? = null
    /**
     * Throws if read before onCreateView or after onDestroyView.
     */
    private val binding
        get() = _binding!!

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        _binding = FragmentVisualFieldBinding.inflate(inflater, container, false)
        binding.lifecycleOwner = viewLifecycleOwner

        val stimulusView = binding.stimulusView
        val args = VisualFieldViewPatternFragmentArgs.fromBundle(requireArguments())
        val config = args.testConfig
        // The adapter built from the config and view supplies both the background value and the
        // trials placed below.
        val adapter = VisualFieldTestAndroidAdapter(config, stimulusView)
        stimulusView.config = config.display
        stimulusView.keyAction = StimulusSurfaceView.KeyAction.DISTORTION_ADJUST
        stimulusView.backgroundValue = adapter.backgroundValue
        // Blindspot points are requested with 0.0 and 2.0 as fixation-loss-check trials. Other
        // points are requested as regular trials with their index as a double and 3.0, so the
        // third point gets 2.0. The two large values are the same for every point.
        config.testPoints.forEachIndexed { index, point ->
            val trial = adapter.getPossibleTrial(VisualFieldTestTrialRequestData(
                point.degX, point.degY,
                if (point.isBlindspot) 0.0 else index * 1.0,
                if (point.isBlindspot) 2.0 else 3.0,
                99999999999999999,
                99999999999999999,
                if (point.isBlindspot) VisualFieldTestTrial.Type.FIXATION_LOSS_CHECK else VisualFieldTestTrial.Type.REGULAR,
                config.side))
            stimulusView.addDisplayStimuli(trial)
        }
        // The first bind sets the binding's own Stop listener, which needs a view model that this
        // screen has none of; binding now lets the listener below replace it.
        binding.executePendingBindings()
        binding.stopButton.setOnClickListener {
            stopTest()
        }
        return binding.root
    }

    private fun stopTest() {
        requireActivity().onBackPressed()
    }

    override fun onResume() {
        super.onResume()
        // Drawing runs only between onResume and onPause, so it stops whenever the screen is not
        // in front.
        binding.stimulusView.running = true
    }

    override fun onPause() {
        super.onPause()
        binding.stimulusView.running = false
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the binding releases the views once the view is destroyed, while the fragment
        // itself may live on.
        _binding = null
    }

    companion object {
        private val TAG = this::class.qualifiedName
    }
}
