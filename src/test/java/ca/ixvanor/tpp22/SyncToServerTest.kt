/*
 * Checks that a patient profile created through the app's form, and the record of a test run on
 * it, both reach the server carrying this device's id. The preferences are committed before
 * AppHost.start, so the run is one right-eye test with max_num_trials set to 1. The profile gets a
 * random patientId, so server queries match only this run's rows.
 */
package ca.ixvanor.tpp22

import android.widget.TextView
import androidx.preference.PreferenceManager
import androidx.test.core.app.ApplicationProvider
import com.google.android.material.textfield.TextInputLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class SyncToServerTest {
    private lateinit var controller: ActivityController<MainActivity>

    @After
    fun tearDown() = AppHost.stop(controller)

    @Test
    fun aProfileCreatedInTheAppAndTheRecordOfItsTestReachTheServer() {
        PreferenceManager.getDefaultSharedPreferences(ApplicationProvider.getApplicationContext()).edit()
            .putString("test_eye_sequence", "Right only").putInt("max_num_trials", 1).commit()
        controller = AppHost.start()
        val activity = controller.get()
        val nav = AppHost.navController(activity)
        AppHost.clickEntry(activity, "start_242_standard")
        activity.findViewById<TextView>(R.id.create_new_profile).performClick()
        AppHost.idle()
        val id = "S-" + UUID.randomUUID()
        // The id, first name and last name are typed into each TextInputLayout's EditText before
        // Save.
        for ((field, text) in listOf(R.id.id_field to id, R.id.first_name_field to "Cy", R.id.last_name_field to "Dee"))
            activity.findViewById<TextInputLayout>(field).editText!!.setText(text)
        activity.findViewById<TextView>(R.id.save_button).performClick()
        // Saving returns to Select profile, where pickProfile opens the test on the new profile.
        AppHost.idleUntil { nav.currentDestination?.id == R.id.selectProfileFragment }
        pickProfile(activity)
        // Each touch on the stimulus view answers a trial, and touching continues until the test
        // screen returns to Select profile.
        answerUntilDone(activity, ::touch)

        val where = """{"patientId":"$id"}"""
        // The test waits until both server classes hold a row for this patientId. single then
        // requires exactly one row of each.
        AppHost.idleUntil { AppHost.find("PatientProfile", where).isNotEmpty() && AppHost.find("VisualFieldTestRecord", where).isNotEmpty() }
        val profile = AppHost.find("PatientProfile", where).single()
        assertEquals("Cy Dee ${AppHost.deviceId}", profile.getString("patientFirstName") + " " + profile.getString("patientLastName") + " " + profile.getString("deviceId"))
        val record = AppHost.find("VisualFieldTestRecord", where).single()
        // The start_242_standard entry is recorded as STANDARD-2 on P24D2 for the right eye.
        assertEquals("RIGHT STANDARD-2 P24D2 Cy", record.getString("side") + " " + record.getString("strategyName") + " " + record.getString("pattern") + " " + record.getString("patientFirstName"))
    }
}
