/*
 * Holds the helpers shared by the app's session tests, plus one end-to-end run of the Toronto
 * protocol. startWithProfile writes preferences, starts MainActivity and pins one profile under
 * LOCAL_PROFILES. pickProfile then opens the test on that profile, and answerUntilDone keeps
 * responding until the screen returns to Select profile. savedRecords reads what the run pinned
 * under TEST_RECORD, and spoken reads what the latest TextToSpeech instance said, which is how the
 * tests follow announcements.
 */
package ca.ixvanor.tpp22

import android.content.Context
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.TextView
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.parse.ParseQuery
import com.rendatia.ktvflib.core.config.VisualFieldTestPatient
import com.rendatia.ktvftestandroid.StimulusSurfaceView
import com.rendatia.tpp22.parse.PatientProfileParseObject
import com.rendatia.tpp22.parse.VisualFieldTestRecordParseObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowTextToSpeech

/** Starts the app with [prefs] and one patient profile, on the Start test tab. */
internal fun startWithProfile(vararg prefs: Pair<String, Any>): ActivityController<MainActivity> {
    PreferenceManager.getDefaultSharedPreferences(ApplicationProvider.getApplicationContext<Context>()).edit().apply {
        // Int and Boolean values keep their types. Every other value is stored as its string form,
        // so a Double would be saved as text.
        prefs.forEach { (key, value) -> if (value is Int) putInt(key, value) else if (value is Boolean) putBoolean(key, value) else putString(key, "$value") }
    }.commit()
    val controller = AppHost.start()
    // The profile carries a middle name and a display name, so records can be checked for the
    // whole name.
    PatientProfileParseObject.fromPatient(VisualFieldTestPatient(id = "P7", firstName = "Ann", middleName = "Q", lastName = "Lee", displayName = "Ann Q. Lee")).pin("LOCAL_PROFILES")
    return controller
}

/** Picks the profile on Select profile, which opens the test screen. */
internal fun pickProfile(activity: MainActivity) {
    val list = activity.findViewById<RecyclerView>(R.id.profiles_recycler_view)
    // The wait lasts until the list has at least one row. The first row is then taken as the
    // single stored profile.
    AppHost.idleUntil { list.childCount > 0 }
    (list.getChildAt(0) as TextView).performClick()
    AppHost.idle()
    assertEquals(R.id.visualFieldTestFragment, AppHost.navController(activity).currentDestination?.id)
}

/** Answers on the stimulus view with [respond] until the test screen leaves by itself. */
internal fun answerUntilDone(activity: MainActivity, respond: (StimulusSurfaceView) -> Unit) {
    val view = activity.findViewById<StimulusSurfaceView>(R.id.stimulus_view)
    // Each pass gives one response before checking whether navigation has left the test screen.
    AppHost.idleUntil(60_000) {
        respond(view)
        AppHost.navController(activity).currentDestination?.id == R.id.selectProfileFragment
    }
}

internal fun touch(view: StimulusSurfaceView) {
    val t = SystemClock.uptimeMillis()
    // A single ACTION_DOWN at (1, 1), using the same value for down time and event time.
    view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
}

internal fun spoken(): List<String> = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).spokenTextList

/**
 * Sorting by start time puts the records in the order their tests ran.
 */
internal fun savedRecords(): List<VisualFieldTestRecordParseObject> =
    ParseQuery.getQuery(VisualFieldTestRecordParseObject::class.java).fromPin("TEST_RECORD").find()
        .sortedBy { it.startTimestampMillis }

@RunWith(RobolectricTestRunner::class)
class VisualFieldTestSessionTest {
    private lateinit var controller: ActivityController<MainActivity>

    @After
    fun tearDown() = AppHost.stop(controller)

    private fun text(id: Int) = controller.get().getString(id)

    @Test
    fun torontoProtocolTrainsAndTestsBothEyesToSavedRecordsShownOnResults() {
        // Two eyes with one trial per point, for both the regular and the screening limits.
        controller = startWithProfile("test_eye_sequence" to "Right & Left", "max_num_trials" to 1, "max_num_trials_screen" to 1)
        val activity = controller.get()
        AppHost.clickEntry(activity, "toronto_screening_protocol")
        pickProfile(activity)
        answerUntilDone(activity, ::touch)

        val records = savedRecords()
        // Five records are expected: training only for the right eye, then SCREEN and STANDARD for
        // each eye, each with one seen trial.
        assertEquals(
            listOf("RIGHT TRAIN 1 true", "RIGHT SCREEN 1 true", "RIGHT STANDARD 1 true", "LEFT SCREEN 1 true", "LEFT STANDARD 1 true"),
            records.map { r -> r.dataObject!!.output.trials.let { "${r.side} ${r.strategyName} ${it.size} ${it.all { t -> t.seen }}" } }
        )
        // The profile's whole name reaches each record.
        assertTrue(records.all { it.patientId == "P7" && it.dataObject!!.input.patient.let { p -> p.middleName == "Q" && p.displayName == "Ann Q. Lee" } })
        // Preparation prompts the headset for the first eye and again after the switch.
        val said = spoken()
        // The headset prompt is expected twice, once before the first eye and once after the
        // switch to the second.
        assertEquals(2, said.count { it == text(R.string.instruction_put_headset) })
        val milestones = listOf(
            R.string.instruction_training_starting_pt1, R.string.instruction_training_starting_pt4, R.string.instruction_training_click,
            R.string.instruction_training_completed, R.string.instruction_test_one_third, R.string.instruction_test_switching,
            R.string.instruction_test_one_third, R.string.instruction_test_finished
        ).map(::text)
        // Only the milestone sentences are compared, in order, so other speech between them does
        // not matter. instruction_test_one_third appears once for each eye, with the switching
        // prompt between.
        assertEquals(milestones, said.filter { it in milestones })

        // The Results tab lists the four tests, training left out.
        activity.findViewById<BottomNavigationView>(R.id.bottom_nav).selectedItemId = R.id.viewResultsFragment
        AppHost.idle()
        val list = activity.findViewById<RecyclerView>(R.id.results_recycler_view)
        // Results list four items because the training record is left out.
        AppHost.idleUntil { list.adapter!!.itemCount == 4 }
        // The row title is the first and last name, without the middle name.
        assertEquals("Ann Lee", list.getChildAt(0).findViewById<TextView>(R.id.title).text.toString())
    }
}
