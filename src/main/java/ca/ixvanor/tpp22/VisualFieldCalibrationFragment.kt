/*
 * Runs a calibration loop that once a second re-adds a right and a left fixation-loss-check
 * stimulus and reapplies which fixation targets are active, while key presses tune the display
 * config and fixation position. run() and onKeyDown share stimulusView and three counters: keys
 * bump the counters or change view fields, and the loop reads them on its next pass. Config copies
 * from both sides are made under a lock on stimulusView. When testRunning turns false, the loop
 * ends and a back press is posted to the UI thread.
 */
package ca.ixvanor.tpp22

import android.speech.tts.TextToSpeech
import android.view.KeyEvent
import com.rendatia.ktvflib.core.config.VisualFieldTestConfig
import com.rendatia.ktvflib.core.config.VisualFieldTestSide
import com.rendatia.ktvflib.core.config.VisualFieldTestTrial
import com.rendatia.ktvflib.core.config.VisualFieldTestTrialRequestData
import com.rendatia.ktvftestandroid.StimulusSurfaceView
import com.rendatia.ktvftestandroid.VisualFieldTestAndroidAdapter
import kotlin.math.absoluteValue

class VisualFieldCalibrationFragment : VisualFieldTestFragment(), KeyEvent.Callback {
  /**
   * These counters only grow; every reader takes them modulo 3 or modulo stimuli.size, so their
   * effect cycles.
   */
  private var adjustmentMode = 0
  private var stimuliInt = 0
  private var fixationModeInt = 0

  /**
   * Nine positions; run() treats index 0 apart, mirroring its x for the left side, while every
   * other entry is shown at the same position for both sides.
   */
  private val stimuli : List<Pair<Double, Double>> = listOf(
    Pair(15.0, -1.0),
    Pair(27.0, 3.0),
    Pair(15.0, -15.0),
    Pair(-3.0, -27.0),
    Pair(-15.0, -15.0),
    Pair(-27.0, 3.0),
    Pair(-15.0, 15.0),
    Pair(3.0, 27.0),
    Pair(15.0, 15.0)
  )

  override fun run() {
    val display = StartTestFragment.getDisplay(requireContext())
    binding.stimulusView.config = display

    // The adapter gets the dummy config with only the display replaced; here it turns request data
    // into trials and supplies the background value.
    val adapter = VisualFieldTestAndroidAdapter(
      VisualFieldTestConfig.DUMMY.copy(display = display),
      binding.stimulusView
    )
    binding.stimulusView.backgroundValue = adapter.backgroundValue
    // Registers this fragment so onKeyDown receives the view's key events while the loop runs.
    binding.stimulusView.addKeyEventListener(this)
    while (testRunning) {
      // Example: stimuliInt 9 gives index 0, so the right side gets (15, -1) and the left (-15,
      // -1), with fourth value 2.0; stimuliInt 3 gives index 3, so both sides get (-3, -27) with
      // 3.0.
      if (stimuliInt % stimuli.size == 0) {
        binding.stimulusView.addDisplayStimuli(
          adapter.getPossibleTrial(
            VisualFieldTestTrialRequestData(
              stimuli[0].first,
              stimuli[0].second,
              0.0,
              2.0,
              200000000L,
              0L,
              VisualFieldTestTrial.Type.FIXATION_LOSS_CHECK,
              VisualFieldTestSide.RIGHT
            )
          )
        )
        binding.stimulusView.addDisplayStimuli(
          adapter.getPossibleTrial(
            VisualFieldTestTrialRequestData(
              -stimuli[0].first,
              stimuli[0].second,
              0.0,
              2.0,
              200000000L,
              0L,
              VisualFieldTestTrial.Type.FIXATION_LOSS_CHECK,
              VisualFieldTestSide.LEFT
            )
          )
        )
      } else {
        binding.stimulusView.addDisplayStimuli(
          adapter.getPossibleTrial(
            VisualFieldTestTrialRequestData(
              stimuli[stimuliInt % stimuli.size].first,
              stimuli[stimuliInt % stimuli.size].second,
              0.0,
              3.0,
              200000000L,
              0L,
              VisualFieldTestTrial.Type.FIXATION_LOSS_CHECK,
              VisualFieldTestSide.RIGHT
            )
          )
        )
        binding.stimulusView.addDisplayStimuli(
          adapter.getPossibleTrial(
          VisualFieldTestTrialRequestData(
                stimuli[stimuliInt % stimuli.size].first,
                stimuli[stimuliInt % stimuli.size].second,
                0.0,
                3.0,
                200000000L,
                0L,
                VisualFieldTestTrial.Type.FIXATION_LOSS_CHECK,
                VisualFieldTestSide.LEFT
          )
        ))
      }

      // Cycles between both eyes, only the first and only the second. Locked like the key
      // handlers' changes, so that neither copy overwrites the other's.
      synchronized(binding.stimulusView) {
        binding.stimulusView.config = binding.stimulusView.config.copy(
          fixationLeftActive = (fixationModeInt % 3 == 0 || fixationModeInt % 3 == 1),
          fixationRightActive = (fixationModeInt % 3 == 0 || fixationModeInt % 3 == 2),
        )
      }
      // Each pass waits one second, so counter changes from key presses take effect within about a
      // second; the thread running run() is blocked meanwhile.
      Thread.sleep(1000)
    }
    // Going back is posted to the UI thread; if activity is null, nothing happens.
    activity?.runOnUiThread {
      activity?.onBackPressed()
    }
  }

  /**
   * onKeyDown steps by 0.1/1000, which the spoken text shows as 0.1 mm; e.g. 0.0631 is read as
   * "IPD: 63.1 millimetres". QUEUE_FLUSH drops queued speech, so fast repeated presses announce
   * only the latest value.
   */
  private fun setIPD(ipd : Double) {
    synchronized(binding.stimulusView) { binding.stimulusView.config = binding.stimulusView.config.copy(interLensDistance = ipd) }
    tts?.speak("IPD: ${"%.1f".format(ipd * 1000)} millimetres", TextToSpeech.QUEUE_FLUSH)
  }

  /**
   * Same step and readout as setIPD, applied to trayToLensDistance.
   */
  private fun setHeight(h : Double) {
    synchronized(binding.stimulusView) { binding.stimulusView.config = binding.stimulusView.config.copy(trayToLensDistance = h) }
    tts?.speak("Height: ${"%.1f".format(h * 1000)} millimetres", TextToSpeech.QUEUE_FLUSH)
  }

  /**
   * The spoken value is rounded to whole degrees, and an x of 0 is spoken as left.
   */
  private fun setFixationDegX(x : Double) {
    binding.stimulusView.fixationDegX = x
    val sign = if (x > 0) "right" else "left"
    tts?.speak("Fixation: $sign ${"%.0f".format(x.absoluteValue)} degrees", TextToSpeech.QUEUE_FLUSH)
  }
  /**
   * Same as setFixationDegX; a y of 0 is spoken as down.
   */
  private fun setFixationDegY(y: Double) {
    binding.stimulusView.fixationDegY = y
    val sign = if (y > 0) "up" else "down"
    tts?.speak("Fixation: $sign ${"%.0f".format(y.absoluteValue)} degrees", TextToSpeech.QUEUE_FLUSH)
  }

  override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
    // Adjustment mode: 0 moves the linked fixation, 1 the right offset, 2 the left offset
    when (keyCode) {
      KeyEvent.KEYCODE_DPAD_RIGHT -> {
        when (adjustmentMode % 3) {
          0 -> setFixationDegX(binding.stimulusView.fixationDegX + 1)
          // Offsets in modes 1 and 2 change without any spoken feedback; only mode 0 announces.
          1 -> { binding.stimulusView.fixationDegXRightOffset += 1.0 }
          else -> { binding.stimulusView.fixationDegXLeftOffset += 1.0 }
        }
      }
      KeyEvent.KEYCODE_DPAD_LEFT -> {
        when (adjustmentMode % 3) {
          0 -> setFixationDegX(binding.stimulusView.fixationDegX - 1)
          1 -> { binding.stimulusView.fixationDegXRightOffset -= 1.0 }
          else -> { binding.stimulusView.fixationDegXLeftOffset -= 1.0 }
        }
      }
      KeyEvent.KEYCODE_DPAD_UP -> {
        when (adjustmentMode % 3) {
          0 -> setFixationDegY(binding.stimulusView.fixationDegY + 1)
          1 -> { binding.stimulusView.fixationDegYRightOffset += 1.0 }
          else -> { binding.stimulusView.fixationDegYLeftOffset += 1.0 }
        }
      }
      KeyEvent.KEYCODE_DPAD_DOWN -> {
        when (adjustmentMode % 3) {
          0 -> setFixationDegY(binding.stimulusView.fixationDegY - 1)
          1 -> { binding.stimulusView.fixationDegYRightOffset -= 1.0 }
          else -> { binding.stimulusView.fixationDegYLeftOffset -= 1.0 }
        }
      }
      // Volume keys change IPD and page keys change height, each by 0.1/1000 per press.
      KeyEvent.KEYCODE_VOLUME_DOWN -> setIPD(binding.stimulusView.config.interLensDistance - 0.1 / 1000)
      KeyEvent.KEYCODE_VOLUME_UP -> setIPD(binding.stimulusView.config.interLensDistance + 0.1 / 1000)
      KeyEvent.KEYCODE_PAGE_UP -> setHeight(binding.stimulusView.config.trayToLensDistance + 0.1 / 1000)
      KeyEvent.KEYCODE_PAGE_DOWN -> setHeight(binding.stimulusView.config.trayToLensDistance - 0.1 / 1000)
      // This key and play/pause only bump counters; run() picks up the new stimulus or fixation
      // mode on its next pass.
      KeyEvent.KEYCODE_DPAD_CENTER -> stimuliInt++
      KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> fixationModeInt++
      KeyEvent.KEYCODE_VOLUME_MUTE -> {
        // The new mode is spoken so the user knows what the arrow keys now move.
        ++adjustmentMode
        val modeStr = when (adjustmentMode % 3) {
          0 -> "Linked"
          1 -> "Right"
          else -> "Left"
        }
        tts?.speak("Adjustment: $modeStr", TextToSpeech.QUEUE_FLUSH)
      }

      KeyEvent.KEYCODE_DEL -> {
        // Toggles between the two render modes; the when expression covers both enum values, so it
        // needs no else.
        binding.stimulusView.renderMode =
          when (binding.stimulusView.renderMode) {
            StimulusSurfaceView.RenderMode.STIMULUS -> StimulusSurfaceView.RenderMode.PREPARATION
            StimulusSurfaceView.RenderMode.PREPARATION -> StimulusSurfaceView.RenderMode.STIMULUS
          }
      }
      else -> {}
    }

    // Every key is reported as not consumed, including the ones handled above.
    return false
  }

  /**
   * The remaining KeyEvent.Callback methods ignore their events.
   */
  override fun onKeyLongPress(keyCode: Int, event: KeyEvent?): Boolean {
    return false
  }

  override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
    return false
  }

  override fun onKeyMultiple(keyCode: Int, count: Int, event: KeyEvent?): Boolean {
    return false
  }
}
