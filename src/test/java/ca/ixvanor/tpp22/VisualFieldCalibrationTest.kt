/*
 * Exercises the binocular calibration screen opened from settings. Key presses move the fixation,
 * set per-eye offsets, change the lens distances, step the displayed stimulus and switch the
 * render mode, with spoken announcements for the moves and distance changes. shown drains the
 * stimuli the StimulusSurfaceView has finished displaying and keeps those whose text contains a
 * given fragment. It returns the first two, one for each eye. Stop returns to the settings screen.
 */
package ca.ixvanor.tpp22

import android.view.KeyEvent.KEYCODE_DEL
import android.view.KeyEvent.KEYCODE_DPAD_CENTER
import android.view.KeyEvent.KEYCODE_DPAD_DOWN
import android.view.KeyEvent.KEYCODE_DPAD_LEFT
import android.view.KeyEvent.KEYCODE_DPAD_RIGHT
import android.view.KeyEvent.KEYCODE_DPAD_UP
import android.view.KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
import android.view.KeyEvent.KEYCODE_PAGE_DOWN
import android.view.KeyEvent.KEYCODE_VOLUME_MUTE
import android.view.KeyEvent.KEYCODE_VOLUME_UP
import android.widget.Button
import com.rendatia.ktvftestandroid.StimulusSurfaceView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VisualFieldCalibrationTest {
    /**
     * JUnit creates a new test instance per test, so each test starts its own app here.
     */
    private val controller = AppHost.start()

    @After
    fun tearDown() = AppHost.stop(controller)

    @Test
    fun keysMoveFixationChangeDistancesStepStimuliAndSwitchModesWithAnnouncements() {
        val activity = controller.get()
        AppHost.openSetting(activity, "binocular_calibration")
        val view = activity.findViewById<StimulusSurfaceView>(R.id.stimulus_view)
        // Each pass shows one entry to both eyes: first the mirrored pair, then the next entry.
        fun shown(at: String): List<String> {
            val shown = mutableListOf<String>()
            AppHost.idleUntil {
                // Each drained stimulus is written as "SIDE degX degY size". The filter drops
                // stimuli from before the wanted entry, and the empty fragment keeps all of them.
                shown += view.drainExpiredStimuli().map { "${it.side} ${it.degX} ${it.degY} ${it.displayStimulusSize}" }.filter { at in it }
                shown.size >= 2
            }
            return shown.take(2)
        }
        // The first pair puts the right eye at degX 15 and the left eye mirrored to -15, both at
        // degY -1 and size 2.
        assertEquals(listOf("RIGHT 15.0 -1.0 2.0", "LEFT -15.0 -1.0 2.0"), shown(""))

        // Right and down each move the fixation 1 degree. The first mute selects the right eye's
        // offset, which left then moves. The second mute selects the left eye's offset, which up
        // then moves. Volume up and page down change the inter-lens and tray distances. The last
        // three keys step the stimulus, leave the fixation to the left eye and switch the mode.
        press(activity, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_DOWN, KEYCODE_VOLUME_MUTE, KEYCODE_DPAD_LEFT, KEYCODE_VOLUME_MUTE, KEYCODE_DPAD_UP,
            KEYCODE_VOLUME_UP, KEYCODE_PAGE_DOWN, KEYCODE_DEL, KEYCODE_MEDIA_PLAY_PAUSE, KEYCODE_DPAD_CENTER)
        // Down gives fixationDegY -1 and up gives the left eye's Y offset +1.
        assertEquals(
            listOf(1.0, -1.0, -1.0, 0.0, 0.0, 1.0),
            view.run { listOf(fixationDegX, fixationDegY, fixationDegXRightOffset, fixationDegXLeftOffset, fixationDegYRightOffset, fixationDegYLeftOffset) }
        )
        // The distances are held in metres and rounded here to four places. 0.0621 and 0.0349 are
        // the 62.1 and 34.9 millimetres that were announced.
        assertEquals(listOf(0.0621, 0.0349), view.config.run { listOf(interLensDistance, trayToLensDistance) }.map { Math.round(it * 1e4) / 1e4 })
        assertEquals(StimulusSurfaceView.RenderMode.PREPARATION, view.renderMode)
        assertEquals(
            listOf("Fixation: right 1 degrees", "Fixation: down 1 degrees", "Adjustment: Right", "Adjustment: Left", "IPD: 62.1 millimetres",
                "Height: 34.9 millimetres"),
            spoken()
        )
        // The stepped stimulus appears at the same place for both eyes, degX 27 and degY 3, at
        // size 3.
        assertEquals(listOf("RIGHT 27.0 3.0 3.0", "LEFT 27.0 3.0 3.0"), shown(" 27.0 3.0 "))
        // Play/pause leaves the fixation to the left eye only.
        assertEquals(listOf(false, true), listOf(view.config.fixationRightActive, view.config.fixationLeftActive))

        activity.findViewById<Button>(R.id.stop_button).performClick()
        AppHost.idleUntil { AppHost.navController(activity).currentDestination?.id == R.id.appPreferenceFragment }
    }
}
