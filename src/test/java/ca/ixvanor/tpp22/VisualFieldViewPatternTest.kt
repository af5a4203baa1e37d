/*
 * Opens each pattern-viewing setting in turn and checks that the stimulus view draws every point
 * of the pattern before Stop returns to settings. The point count comes from the testConfig in the
 * destination's arguments. DrawingSurfaceViewShadow, extracted from the stimulus view, counts the
 * circles drawn, which should come to three per point.
 */
package ca.ixvanor.tpp22

import android.widget.Button
import com.rendatia.ktvftestandroid.StimulusSurfaceView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow

@RunWith(RobolectricTestRunner::class)
class VisualFieldViewPatternTest {
    private val controller = AppHost.start()

    @After
    fun tearDown() = AppHost.stop(controller)

    @Test
    fun eachPatternViewDrawsAllItsPointsAndStopReturns() {
        val activity = controller.get()
        val nav = AppHost.navController(activity)
        // All four keys run in one app instance. Each must end back on the settings screen before
        // the next openSetting.
        for (key in listOf("view_pattern_242_right", "view_pattern_242_left", "view_pattern_grid", "view_pattern_circular")) {
            AppHost.openSetting(activity, key)
            assertEquals(key, R.id.visualFieldViewPatternFragment, nav.currentDestination?.id)
            val points = VisualFieldViewPatternFragmentArgs.fromBundle(nav.currentBackStackEntry!!.arguments!!).testConfig.testPoints.size
            // The view is looked up again on every pass, because each opening creates a new
            // fragment and view.
            val surface = Shadow.extract<DrawingSurfaceViewShadow>(activity.findViewById<StimulusSurfaceView>(R.id.stimulus_view))
            // Every point is drawn once per colour channel.
            AppHost.idleUntil { surface.circles == 3 * points }
            activity.findViewById<Button>(R.id.stop_button).performClick()
            AppHost.idle()
            assertEquals(key, R.id.appPreferenceFragment, nav.currentDestination?.id)
        }
    }
}
