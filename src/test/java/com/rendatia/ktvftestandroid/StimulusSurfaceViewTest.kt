/*
 * Exercises StimulusSurfaceView under Robolectric: stimulus timing, the seen decision, the click
 * queue, key routing, and the Android adapter's round trip while the view's thread runs. An added
 * stimulus comes back from drainExpiredStimuli once its response timeout has passed, marked seen
 * only if a click fell between its display and that timeout. keyAction decides whether a key is
 * queued as a click, left to the system or used to adjust distortion coefficients. The tests use
 * real sleeps, so their timing margins are wide.
 */
package com.rendatia.ktvftestandroid

import android.content.Context
import android.os.Build
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import androidx.test.core.app.ApplicationProvider
import com.rendatia.ktvflib.core.config.VisualFieldTestConfig
import com.rendatia.ktvflib.core.config.VisualFieldTestDisplaySystem
import com.rendatia.ktvflib.core.config.VisualFieldTestSide
import com.rendatia.ktvflib.core.config.VisualFieldTestTrialDisplayData
import com.rendatia.ktvflib.core.config.VisualFieldTestTrialRequestData
import com.rendatia.ktvflib.core.config.VisualFieldTestTrialResultData.Companion.UNKNOWN
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class StimulusSurfaceViewTest {
    /**
     * JUnit makes a new instance for every test method, so each test gets a fresh view.
     */
    private val view = StimulusSurfaceView(ApplicationProvider.getApplicationContext<Context>())

    /**
     * Milliseconds become nanoseconds, e.g. 20 ms → 20_000_000 ns; only the two durations vary
     * between calls.
     */
    private fun stimulus(displayMs: Long, timeoutMs: Long) = VisualFieldTestTrialDisplayData(
        degX = 3.0, degY = -3.0, threshold = 20.0, displayStimulusSize = 3.0,
        displayDurationNanos = displayMs * 1_000_000, responseTimeoutNanos = timeoutMs * 1_000_000,
        side = VisualFieldTestSide.RIGHT
    )

    private fun touch() = view.onTouchEvent(
        MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1f, 1f, 0)
    )

    /**
     * Goes through dispatchKeyEvent so that the key listeners see the key; the returned Boolean
     * tells whether the view consumed it.
     */
    private fun key(code: Int) = view.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))

    @Test
    fun stimulusExpiresAfterItsWindowAndIsSeenOnlyByAResponseInsideIt() {
        // A click inside the window: seen, with the response time between display and timeout.
        view.addDisplayStimuli(stimulus(20, 500))
        assertTrue(view.drainExpiredStimuli().isEmpty()) // displayed now
        touch()
        Thread.sleep(100)
        // At about 100 ms the 20 ms display is over, but the 500 ms timeout has not passed.
        assertTrue(view.drainExpiredStimuli().isEmpty()) // removed from display, not timed out yet
        Thread.sleep(500)
        val seen = view.drainExpiredStimuli().single()
        assertTrue(seen.seen)
        // The response lies within 500 ms of display, removal no sooner than 20 ms after it, and
        // the timeout more than 500 ms after it.
        assertTrue(seen.responseTimestampNanos >= seen.displayTimestampNanos)
        assertTrue(seen.responseTimestampNanos - seen.displayTimestampNanos <= 500_000_000)
        assertTrue(seen.removeTimestampNanos - seen.displayTimestampNanos >= 20_000_000)
        assertTrue(seen.timeoutTimestampNanos - seen.displayTimestampNanos > 500_000_000)
        // A drained stimulus is handed back only once.
        assertTrue(view.drainExpiredStimuli().isEmpty())

        // A click before the display and one after the timeout, before the drain: not seen.
        touch()
        view.addDisplayStimuli(stimulus(20, 100))
        assertTrue(view.drainExpiredStimuli().isEmpty())
        Thread.sleep(200)
        // 200 ms after display, the 100 ms timeout is over; this touch comes before the drain but
        // still does not count.
        touch()
        val missed = view.drainExpiredStimuli().single()
        assertFalse(missed.seen)
        // With no counted response, the timestamp keeps UNKNOWN, while stimulus data such as degX
        // is carried into the result.
        assertEquals(UNKNOWN, missed.responseTimestampNanos)
        assertEquals(3.0, missed.degX, 0.0)
    }

    @Test
    fun clicksQueueWhileNoStimulusIsShownAndANewRenderModeEmptiesIt() {
        touch()
        assertEquals(1, view.clicksQueueSize)
        view.renderMode = StimulusSurfaceView.RenderMode.STIMULUS
        // Setting renderMode empties the queue, including clicks made while nothing was shown.
        assertEquals(0, view.clicksQueueSize)
    }

    @Test
    fun volumeKeysRespondOnlyInVisualFieldModeAndKeysReachTheListeners() {
        val heard = mutableListOf<Int>()
        // Both listeners return false, so neither consumes a key. The code's sign in heard shows
        // which listener saw it and in what order.
        view.setOnKeyListener { _, code, _ -> heard.add(code); false }
        view.addKeyEventListener(object : KeyEvent.Callback {
            override fun onKeyDown(keyCode: Int, event: KeyEvent?) = heard.add(-keyCode).let { false }
            override fun onKeyLongPress(keyCode: Int, event: KeyEvent?) = false
            override fun onKeyUp(keyCode: Int, event: KeyEvent?) = false
            override fun onKeyMultiple(keyCode: Int, count: Int, event: KeyEvent?) = false
        })

        view.keyAction = StimulusSurfaceView.KeyAction.VISUAL_FIELD
        assertTrue(key(KeyEvent.KEYCODE_VOLUME_UP))
        assertEquals(1, view.clicksQueueSize)

        view.keyAction = StimulusSurfaceView.KeyAction.VOLUME_CHANGE
        assertFalse(key(KeyEvent.KEYCODE_VOLUME_DOWN)) // left to the system
        assertEquals(1, view.clicksQueueSize)
        // Enter still counts as a click in VOLUME_CHANGE mode, bringing the queue to 2.
        assertTrue(key(KeyEvent.KEYCODE_ENTER))
        assertEquals(2, view.clicksQueueSize)
        // Every key reaches the OnKeyListener first and then the added callback, even the volume
        // key left to the system.
        assertEquals(
            listOf(KeyEvent.KEYCODE_VOLUME_UP, -KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN,
                -KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent.KEYCODE_ENTER, -KeyEvent.KEYCODE_ENTER), heard
        )

        view.keyAction = StimulusSurfaceView.KeyAction.DISTORTION_ADJUST
        view.config = VisualFieldTestDisplaySystem(distortionCoefficientsGreen = listOf(0.2, 0.05))
        assertTrue(key(KeyEvent.KEYCODE_VOLUME_UP))
        // One press raises the first green coefficient by 0.001 (0.2 → 0.201), leaves the second
        // one alone, and queues no click.
        assertEquals(listOf(0.201, 0.05), view.config.distortionCoefficientsGreen)
        assertEquals(listOf(0.001), view.config.distortionCoefficientsRed)
        assertEquals(2, view.clicksQueueSize)
    }

    @Test
    fun adapterWaitEndsOnTheDeviceCalibrationWhileTheSurfaceThreadRuns() {
        val display = VisualFieldTestDisplaySystem(deviceManufacturer = Build.MANUFACTURER, deviceModel = Build.MODEL)
        val adapter = VisualFieldTestAndroidAdapter(VisualFieldTestConfig.DUMMY.copy(display = display), view)
        view.config = display
        val crashes = mutableListOf<Throwable>()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        // Uncaught exceptions from the surface thread are collected rather than lost. The old
        // handler is restored only after running is turned off.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes.add(e) }
        view.running = true // no surface under Robolectric: the thread spins without drawing
        val bright = adapter.getPossibleTrial(VisualFieldTestTrialRequestData(9.0, 3.0, 0.0, 3.0, 10_000_000, 50_000_000, side = VisualFieldTestSide.LEFT))
        val dim = adapter.getPossibleTrial(VisualFieldTestTrialRequestData(9.0, 3.0, 30.0, 3.0, 10_000_000, 50_000_000, side = VisualFieldTestSide.LEFT))
        // The low ARGB byte is the blue channel. The 0 dB request must set it higher than the 30
        // dB one, and even 30 dB stays above the background value.
        assertTrue(bright.displayARGB and 0xFF > dim.displayARGB and 0xFF)
        assertTrue(dim.displayARGB and 0xFF > adapter.backgroundValue)
        // No touch is made, so the trial ends unseen, keeping its side and colour.
        val result = adapter.displayTrial(dim)
        view.running = false
        Thread.setDefaultUncaughtExceptionHandler(handler)
        assertEquals(emptyList<Throwable>(), crashes)
        assertFalse(result.seen)
        assertEquals(VisualFieldTestSide.LEFT, result.side)
        assertEquals(dim.displayARGB, result.displayARGB)
    }
}
