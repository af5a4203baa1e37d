package ca.ixvanor.tpp22

import android.net.ConnectivityManager
import android.provider.Settings
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.google.android.material.R.id.snackbar_action
import com.google.android.material.R.id.snackbar_text
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Instant

@RunWith(RobolectricTestRunner::class)
class NetworkCheckTest {
    private lateinit var controller: ActivityController<MainActivity>

    @After
    fun tearDown() = AppHost.stop(controller)

    @Test
    fun withoutNetworkItPointsToWifiSettingsAndWithOneItSavesAReadyHeartbeatThenSaysConnected() {
        val since = Instant.now()
        val manager = ApplicationProvider.getApplicationContext<App>().getSystemService(ConnectivityManager::class.java)
        val network = manager.activeNetworkInfo
        shadowOf(manager).setActiveNetworkInfo(null)
        controller = AppHost.start()
        val activity = controller.get()
        assertEquals("No network connected.", activity.findViewById<TextView>(snackbar_text).text.toString())
        activity.findViewById<TextView>(snackbar_action).performClick()
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).nextStartedActivity.action)

        // The network comes back: the system tells the registered callback, and the next resume checks the server.
        shadowOf(manager).setActiveNetworkInfo(network)
        shadowOf(manager).networkCallbacks.single().onAvailable(manager.activeNetwork!!)
        assertEquals("Network available", ShadowToast.getTextOfLatestToast())
        controller.pause()
        assertEquals(0, shadowOf(manager).networkCallbacks.size)
        controller.resume()
        assertEquals(1, shadowOf(manager).networkCallbacks.size)
        AppHost.idleUntil { activity.findViewById<TextView>(snackbar_text)?.text.toString() == "\u2714 Connected." }
        val beats = AppHost.find("Heartbeat", """{"deviceId":"${AppHost.deviceId}","source":"StartTestViewModel"}""", since)
        assertEquals(listOf("READY"), beats.map { it.getString("status") })
    }
}
