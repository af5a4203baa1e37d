package ca.ixvanor.tpp22

import android.app.AppOpsManager
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Process
import android.provider.Settings
import android.widget.TextView
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceManager
import androidx.test.core.app.ApplicationProvider
import com.parse.LiveQueryAccess
import com.parse.ParseTestAccess
import com.rendatia.ktvflib.core.config.VisualFieldTestPattern
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.SensorEventBuilder

@RunWith(RobolectricTestRunner::class)
class AppPreferenceFragmentTest {
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()

    @After
    fun tearDown() = AppHost.stop(controller)

    private fun openSettings(): AppPreferenceFragment {
        controller = AppHost.start()
        return AppHost.openSettings(activity)
    }

    private fun click(key: String) = AppHost.clickEntry(activity, key)

    @Test
    fun entriesOpenTheirScreensAndBack() {
        openSettings()
        val nav = AppHost.navController(activity)
        val screens = listOf(
            "live_query_test" to R.id.calibLiveQueryFragment,
            "luminance_calibration" to R.id.brightnessFragment,
            "binocular_calibration" to R.id.visualFieldCalibrationFragment,
            "view_pattern_242_right" to R.id.visualFieldViewPatternFragment,
            "view_pattern_242_left" to R.id.visualFieldViewPatternFragment,
            "view_pattern_grid" to R.id.visualFieldViewPatternFragment,
            "view_pattern_circular" to R.id.visualFieldViewPatternFragment,
            "open_source_licenses" to R.id.textFragment,
        )
        for ((key, destination) in screens) {
            click(key)
            assertEquals(key, destination, nav.currentDestination?.id)
            if (key == "open_source_licenses") {
                assertEquals(activity.getString(R.string.open_source_licenses), (AppHost.currentFragment(activity)!!.view as TextView).text.toString())
            }
            if (key == "view_pattern_grid") {
                val config = VisualFieldViewPatternFragmentArgs.fromBundle(nav.currentBackStackEntry!!.arguments!!).testConfig
                assertEquals(VisualFieldTestPattern.P24D2, config.pattern)
                assertEquals(67 * 12 * 2, config.testPoints.size)
            }
            activity.onBackPressed()
            AppHost.idle()
            assertEquals(key, R.id.appPreferenceFragment, nav.currentDestination?.id)
        }
    }

    @Test
    fun sensorsSystemInfoShortcutsAndBrightness() {
        val sensors = ApplicationProvider.getApplicationContext<Context>().getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT)
        shadowOf(sensors).addSensor(light)
        val fragment = openSettings()
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(light, floatArrayOf(12.5f)).build())
        AppHost.idle()
        assertEquals("12.50", fragment.findPreference<Preference>("light_sensor")!!.summary.toString())

        assertEquals(BuildConfig.VERSION_NAME, fragment.findPreference<Preference>("app_version")!!.summary)
        assertEquals(AppHost.deviceId, fragment.findPreference<Preference>("android_id")!!.summary)

        for ((key, action) in listOf(
            "system_wifi_settings" to Settings.ACTION_WIFI_SETTINGS,
            "system_bluetooth_settings" to Settings.ACTION_BLUETOOTH_SETTINGS,
            "system_settings" to Settings.ACTION_SETTINGS,
        )) {
            click(key)
            assertEquals(action, shadowOf(activity).nextStartedActivity.action)
        }

        click("max_brightness_window")
        assertEquals(1F, activity.window.attributes.screenBrightness)
        // Without the grant to write system settings, as after install, the entry asks for it.
        val appOps = shadowOf(activity.getSystemService(AppOpsManager::class.java))
        appOps.setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), activity.packageName, AppOpsManager.MODE_DEFAULT)
        click("max_brightness_system")
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        appOps.setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), activity.packageName, AppOpsManager.MODE_ALLOWED)
        click("max_brightness_system")
        assertEquals(255, Settings.System.getInt(activity.contentResolver, Settings.System.SCREEN_BRIGHTNESS))
        assertEquals(
            Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL,
            Settings.System.getInt(activity.contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE)
        )
    }

    @Test
    fun serverSelectionIsStoredAndUsedAtTheNextStart() {
        val fragment = openSettings()
        val app = activity.application as App
        assertEquals(app.getString(R.string.parse_server_url_ca_sashido), LiveQueryAccess.server())

        fragment.findPreference<ListPreference>("server_name")!!.value = "US SERVER"
        assertEquals("US SERVER", PreferenceManager.getDefaultSharedPreferences(app).getString("server_name", null))
        // The next start of the process runs App.onCreate again.
        ParseTestAccess.destroy()
        app.onCreate()
        assertEquals(app.getString(R.string.parse_server_url_us_b4a), LiveQueryAccess.server())
        assertTrue(app.getString(R.string.parse_server_url_us_b4a) != app.getString(R.string.parse_server_url_ca_sashido))
    }
}
