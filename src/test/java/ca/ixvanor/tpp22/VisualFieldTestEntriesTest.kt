/*
 * Runs real test sessions through the test screen. One case runs one test per Start-tab strategy
 * to a saved record, another pauses and resumes during a trial, and the last presses Back
 * mid-test. startTestAtFirstTrial opens an entry for the stored profile and touches the stimulus
 * view until the starting announcement is spoken. It then idles half a second, so a trial is
 * running when it returns. Records, speech and preferences are read back through the shared
 * helpers startWithProfile, pickProfile, answerUntilDone, spoken and savedRecords.
 */
package ca.ixvanor.tpp22

import android.view.KeyEvent
import android.widget.Button
import androidx.preference.Preference
import com.rendatia.ktvftestandroid.StimulusSurfaceView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import java.time.Duration
import java.time.Instant

@RunWith(RobolectricTestRunner::class)
class VisualFieldTestEntriesTest {
    private lateinit var controller: ActivityController<MainActivity>

    @After
    fun tearDown() = AppHost.stop(controller)

    @Test
    fun everyStartEntryStrategyRunsToASavedRecordWithKeyResponses() {
        // Every strategy is limited to one trial, with the Toronto screening limits given as
        // strings. Volume keys count as responses, and no calibration runs between tests.
        controller = startWithProfile(
            "test_eye_sequence" to "Right & Left", "override_volume_buttons" to true, "skip_inter_test_calibration" to true,
            "max_num_trials" to 1, "max_num_trials_screen" to 1, "min_num_trials_toronto_screen_str" to "0", "max_num_trials_toronto_screen_str" to "1"
        )
        val activity = controller.get()
        val nav = AppHost.navController(activity)
        val start = AppHost.currentFragment(activity) as StartTestFragment
        // One test of each entry's session, the eyes taking turns.
        val entries = listOf("standard", "fast", "standard_1", "fast_1", "screen", "toronto_screen", "toronto_faster")
        // Each entry's session is built by clicking the entry and reading it back from Select
        // profile's arguments. i % 2 takes the right-eye test for even i and the left-eye test for
        // odd i, so the combined session alternates eyes: standard right, fast left, standard_1
        // right, and so on.
        val tests = entries.mapIndexed { i, entry ->
            start.findPreference<Preference>("start_242_$entry")!!.performClick()
            AppHost.idle()
            val session = SelectProfileFragmentArgs.fromBundle(nav.currentBackStackEntry!!.arguments!!).testSession!!
            nav.popBackStack()
            AppHost.idle()
            session.tests[i % 2]
        }
        // The seven chosen tests go to Select profile as one session, through the same action the
        // Start entries use.
        nav.navigate(StartTestFragmentDirections.actionStartTestFragmentToSelectProfileFragment(VisualFieldTestSessionConfig(tests)))
        AppHost.idle()
        pickProfile(activity)
        // Every volume-up press counts as seen, so each record should hold one seen trial.
        answerUntilDone(activity) { press(activity, KeyEvent.KEYCODE_VOLUME_UP) }

        // The expected strings follow the same alternation: even indices RIGHT and odd indices
        // LEFT, each with one trial, all seen.
        assertEquals(
            listOf("STANDARD-2", "FAST-2", "STANDARD-1", "FAST-1", "SCREEN", "TORONTO-SCREEN", "TORONTO-FASTER").mapIndexed { i, name ->
                "${if (i % 2 == 0) "RIGHT" else "LEFT"} $name 1 true"
            },
            savedRecords().map { r -> r.dataObject!!.output.trials.let { "${r.side} ${r.strategyName} ${it.size} ${it.all { t -> t.seen }}" } }
        )
        // Switching eyes without calibration: the headset prompt only before the first test.
        assertEquals(1, spoken().count { it == activity.getString(R.string.instruction_put_headset) })
    }

    /** Starts the Start-tab entry [key] for the profile and clicks through preparation to the first trial. */
    private fun startTestAtFirstTrial(key: String): MainActivity {
        controller = startWithProfile("test_eye_sequence" to "Right & Left")
        val activity = controller.get()
        AppHost.clickEntry(activity, key)
        pickProfile(activity)
        val view = activity.findViewById<StimulusSurfaceView>(R.id.stimulus_view)
        // Each pass touches once and then checks the spoken list, so preparation keeps getting
        // responses until the test announces it is starting.
        AppHost.idleUntil { touch(view); spoken().contains(activity.getString(R.string.instruction_test_starting)) }
        // The announcement ends and the first trial starts.
        AppHost.idle(Duration.ofMillis(500))
        return activity
    }

    @Test
    fun afterAQuickPauseOneWorkerGoesOnAndStopEndsTheTest() {
        val activity = startTestAtFirstTrial("start_242_standard")
        // Paused and resumed while its trial runs: the worker goes on alone, no second one starts.
        fun workers() = Thread.getAllStackTraces().filterValues { trace ->
            trace.any { it.className == VisualFieldTestFragment::class.java.name && it.methodName == "run" }
        }.keys
        // Threads whose stack shows a method named run in VisualFieldTestFragment are counted.
        // Those that existed before the pause are subtracted, so the assertion catches only a
        // worker started by resume, and the 300 ms sleep gives such a thread time to appear.
        val before = workers()
        controller.pause().resume()
        Thread.sleep(300)
        assertEquals(setOf<Thread>(), workers() - before)
        activity.findViewById<Button>(R.id.stop_button).performClick()
        // Stop should bring the app back to Select profile within the 5_000 limit.
        AppHost.idleUntil(5_000) { AppHost.navController(activity).currentDestination?.id == R.id.selectProfileFragment }
        // A test stopped early never reaches the finished announcement, and no left-eye record
        // exists because the session ended during its first, right-eye test.
        assertTrue(activity.getString(R.string.instruction_test_finished) !in spoken())
        assertTrue(savedRecords().all { it.side == "RIGHT" })
    }

    @Test
    fun backDuringATestLeavesItAndItsThreadEndsWithItsLastHeartbeat() {
        // Uncaught exceptions on any thread are collected instead of ending the run, so a crash in
        // the worker after Back appears in crashes.
        val crashes = mutableListOf<Throwable>()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes += e }
        val since = Instant.now()
        val activity = startTestAtFirstTrial("start_242_screen")
        activity.onBackPressed()
        AppHost.idle()
        assertEquals(R.id.selectProfileFragment, AppHost.navController(activity).currentDestination?.id)
        // The worker's ALL TESTS FINISHED heartbeat, stamped after since, marks the end of its
        // thread before crashes is checked.
        AppHost.idleUntil {
            AppHost.find("Heartbeat", """{"deviceId":"${AppHost.deviceId}","status":"ALL TESTS FINISHED"}""", since).isNotEmpty()
        }
        assertEquals(listOf<Throwable>(), crashes)
    }
}
