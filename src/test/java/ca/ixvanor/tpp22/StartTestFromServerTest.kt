/*
 * Drives the remote-mode screen against the server reached through AppHost.rest and AppHost.find.
 * profile writes a PatientProfile with the fields the app reads and returns its objectId. send
 * posts a TEST Message aimed at AppHost.deviceId, and order builds that message's JSON content.
 * The single test walks the screen through its states in sequence: an order for an unknown
 * profile, a valid order that a key starts, the state after that test, an unknown eye order, and
 * withdrawn orders. After each state it checks that Enter starts a test only when one is offered.
 */
package ca.ixvanor.tpp22

import android.view.KeyEvent
import android.widget.TextView
import androidx.preference.PreferenceManager
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import java.time.Duration
import java.time.Instant
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class StartTestFromServerTest {
    private lateinit var controller: ActivityController<MainActivity>

    @After
    fun tearDown() = AppHost.stop(controller)

    /** A profile on the server, as PatientProfileParseObject.fromPatient writes it; returns its objectId. */
    private fun profile(first: String, last: String) = AppHost.rest("POST", "classes/PatientProfile", JSONObject()
        .put("version", "2022.01").put("patientUuid", UUID.randomUUID().toString()).put("patientId", "R-$first")
        .put("patientFirstName", first).put("patientLastName", last).put("patientDobMillis", 0).toString()).getString("objectId")

    /** The server sends this device a test order; returns the Message's objectId. */
    private fun send(content: String) = AppHost.rest("POST", "classes/Message", JSONObject()
        .put("targetDevice", AppHost.deviceId).put("messageType", "TEST").put("content", content).toString()).getString("objectId")

    /**
     * Values are interpolated as they stand, so they must contain no quotes or backslashes for the
     * JSON to stay valid. addTraining goes in unquoted as a JSON boolean, and the pattern is P10D2
     * in every order.
     */
    private fun order(profile: String, eyes: String, strategy: String, training: Boolean, language: String = "en") =
        """{"patientObjectId":"$profile","pattern":"P10D2","testEyeSequence":"$eyes","strategyName":"$strategy","addTraining":$training,"patientLanguage":"$language"}"""

    @Test
    fun aServerOrderShowsItsPatientAKeyStartsItAndTheNextOrderIsPickedUpAfterTheTest() {
        // Heartbeat searches start from this instant, so heartbeats saved before this run do not
        // count.
        val since = Instant.now()
        // This order is sent before the app starts and names a profile objectId that does not
        // exist, so the screen's first state is ERROR.
        send(order("no-such-profile", "Left & Right", "FAST", true))
        controller = AppHost.start()
        val activity = controller.get()
        val nav = AppHost.navController(activity)
        AppHost.clickEntry(activity, "start_remote_mode")
        fun shown(id: Int) = activity.findViewById<TextView>(id).text.toString()
        AppHost.idleUntil { shown(R.id.text_right) == "ERROR" }
        // While ERROR is shown, Enter leaves the app on the remote screen.
        press(activity, KeyEvent.KEYCODE_ENTER)
        assertEquals(R.id.startTestFromServerFragment, nav.currentDestination?.id)

        // "fr" is the patient language. The test later expects it to be stored as the user_locale
        // preference.
        val first = send(order(profile("Ada", "Byron"), "Left & Right", "FAST", true, "fr"))
        // For a left-first order the prompt and the patient's first and last names appear on the
        // left text view.
        AppHost.idleUntil { shown(R.id.text_left) == "PRESS TO START:\n\nAda\nByron" }
        // The device acknowledges the message by writing its own id into receivedByDevice.
        AppHost.idleUntil { AppHost.rest("GET", "classes/Message/$first").optString("receivedByDevice") == AppHost.deviceId }
        // While it waits, the screen tells the server every 5 s that the device is ready.
        AppHost.idle(Duration.ofSeconds(5))
        AppHost.idleUntil { AppHost.find("Heartbeat", """{"deviceId":"${AppHost.deviceId}","source":"StartTestFromServerFragment","status":"READY"}""", since).isNotEmpty() }
        press(activity, KeyEvent.KEYCODE_ENTER)
        assertEquals(R.id.visualFieldTestFragment, nav.currentDestination?.id)
        // Left for the test, the remote screen sends no more READY heartbeats (each save stamps its time).
        val left = System.currentTimeMillis()
        // Six idle seconds exceed the 5 s heartbeat period. The real sleep gives any background
        // save time to finish before the count is taken.
        AppHost.idle(Duration.ofSeconds(6))
        Thread.sleep(1_000)
        assertEquals(0, AppHost.find("Heartbeat", """{"deviceId":"${AppHost.deviceId}","status":"READY","timestamp":{"${'$'}gt":$left}}""").size)
        assertEquals("fr", PreferenceManager.getDefaultSharedPreferences(activity).getString("user_locale", null))
        // The session arrives in the test screen's arguments. It holds training on P24D2 for the
        // first eye, then the ordered FAST strategy, stored as FAST-2, on P10D2 for left and
        // right, all for the ordered patient.
        val session = VisualFieldTestFragmentArgs.fromBundle(nav.currentBackStackEntry!!.arguments!!).testSession
        assertEquals(
            listOf("LEFT TRAIN P24D2 Ada", "LEFT FAST-2 P10D2 Ada", "RIGHT FAST-2 P10D2 Ada"),
            session.tests.map { "${it.side} ${it.strategyName} ${it.pattern} ${it.patient.firstName}" }
        )

        // The test ends (Stop); back on the remote screen, the order already run is not offered again.
        activity.findViewById<TextView>(R.id.stop_button).performClick()
        AppHost.idleUntil { nav.currentDestination?.id == R.id.startTestFromServerFragment }
        // The order that already ran is not offered again, so the screen asks for the next one and
        // Enter starts nothing.
        AppHost.idleUntil { shown(R.id.text_left) == "PLEASE SEND\nNEXT TEST" }
        press(activity, KeyEvent.KEYCODE_ENTER)
        assertEquals(R.id.startTestFromServerFragment, nav.currentDestination?.id)
        // An eye order that the app does not know is an error, and a key starts nothing.
        val bo = profile("Bo", "Chen")
        // "Both" is not an eye order this screen accepts, so the screen shows ERROR.
        send(order(bo, "Both", "STANDARD-1", false))
        AppHost.idleUntil { shown(R.id.text_left) == "ERROR" }
        press(activity, KeyEvent.KEYCODE_ENTER)
        assertEquals(R.id.startTestFromServerFragment, nav.currentDestination?.id)
        send(order(bo, "Right only", "STANDARD-1", false))
        // A Right only order for the same profile is shown on the right text view.
        AppHost.idleUntil { shown(R.id.text_right) == "PRESS TO START:\n\nBo\nChen" }

        // The server withdraws its orders: no test is offered, and a key starts none.
        AppHost.find("Message", """{"targetDevice":"${AppHost.deviceId}"}""").forEach { AppHost.rest("DELETE", "classes/Message/${it.getString("objectId")}") }
        AppHost.idleUntil { shown(R.id.text_right) == "NO TEST\nAVAILABLE" }
        press(activity, KeyEvent.KEYCODE_ENTER)
        assertEquals(R.id.startTestFromServerFragment, nav.currentDestination?.id)
    }
}
