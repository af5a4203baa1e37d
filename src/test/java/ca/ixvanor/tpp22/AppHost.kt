/*
 * Test helpers that run the app under Robolectric as a device would, and drive it. start readies
 * the process the way an install and launch would, and stop takes it down so the next start begins
 * fresh. The other helpers step the main looper, move through the bottom bar and preferences, and
 * query the app's Parse server over REST. DrawingSurfaceViewShadow gives every SurfaceView a
 * holder with a surface, so the render loop draws and the circles of each posted frame can be
 * counted. Tests call start and stop in pairs, since WorkManager and Parse outlive a single test
 * in the JVM.
 */
package ca.ixvanor.tpp22

import android.Manifest
import android.content.Context
import android.graphics.Canvas
import android.graphics.SurfaceTexture
import android.os.Looper
import android.provider.Settings
import android.speech.tts.TextToSpeech
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import androidx.lifecycle.ProcessLifecycleOwnerInitializer
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.impl.WorkManagerImpl
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.parse.ParseTestAccess
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSurfaceView
import org.robolectric.shadows.ShadowTextToSpeech
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.Duration
import java.time.Instant
import java.util.UUID

/**
 * Starts the app under Robolectric as Android would, doing the part of the start that Robolectric
 * leaves out: the manifest's providers (WorkManager through androidx.startup, and
 * ProcessLifecycleOwner) and normal permissions, the device's ANDROID_ID, and the speech engine
 * reporting that it is ready.
 */
object AppHost {
    /** One device per run, so the messages and records that a run leaves on the server stay apart. */
    val deviceId = "robolectric-" + UUID.randomUUID()

    fun start(): ActivityController<MainActivity> {
        val app = ApplicationProvider.getApplicationContext<App>()
        // Set before anything starts, so the app reads this run's id as the device id.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, deviceId)
        // The manifest's normal permissions, which Android grants at install.
        shadowOf(app).grantPermissions(
            Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.WAKE_LOCK,
            Manifest.permission.RECEIVE_BOOT_COMPLETED, Manifest.permission.FOREGROUND_SERVICE
        )
        // WorkManager is a JVM-wide singleton: each start initializes it afresh from the manifest.
        WorkManagerImpl.setDelegate(null)
        // With the WorkManager singleton cleared, the startup provider's initializers set it up
        // again, and ProcessLifecycleOwner is set up next.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "ca.ixvanor.tpp22.androidx-startup")
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer::class.java, "ca.ixvanor.tpp22.lifecycle-process")
        // A TextToSpeech must already exist at this point, before the activity is built; the most
        // recently created one is told that its engine initialised.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        // setup takes the activity through create, start and resume and makes it visible; idle
        // then runs what those steps posted to the main looper.
        return Robolectric.buildActivity(MainActivity::class.java).setup().also { idle() }
    }

    /** Takes the activity down as the user leaving would, and resets Parse for the next start. */
    fun stop(controller: ActivityController<MainActivity>) {
        // Follows the order Android uses when the user leaves, so the lifecycle callbacks see the
        // same sequence.
        controller.pause().stop().destroy()
        // ProcessLifecycleOwner reports the stop after a delay.
        idle(Duration.ofSeconds(1))
        ParseTestAccess.destroy()
    }

    /**
     * Runs the main looper's tasks that fall due within duration of virtual time; ZERO runs only
     * the tasks already due.
     */
    fun idle(duration: Duration = Duration.ZERO) = shadowOf(Looper.getMainLooper()).idleFor(duration)

    /** Runs the main looper until [done] holds, for work that other threads hand to it. */
    fun idleUntil(timeoutMillis: Long = 20_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        // Each round advances the looper by 50 ms and sleeps 10 ms of real time so other threads
        // can post. The deadline is wall-clock time, so a condition that never holds fails with
        // IllegalStateException after about timeoutMillis.
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            idle(Duration.ofMillis(50))
            Thread.sleep(10)
        }
    }

    /** Clicks the entry [key] of the preference screen shown. */
    fun clickEntry(activity: MainActivity, key: String) {
        (currentFragment(activity) as PreferenceFragmentCompat).findPreference<Preference>(key)!!.performClick()
        // Runs what the click posted before returning.
        idle()
    }

    /** Opens the Settings tab. */
    fun openSettings(activity: MainActivity): AppPreferenceFragment {
        // Setting the selected item goes through the bottom bar's listener as a tap would, so
        // navigation moves to that destination.
        activity.findViewById<BottomNavigationView>(R.id.bottom_nav).selectedItemId = R.id.appPreferenceFragment
        idle()
        return currentFragment(activity) as AppPreferenceFragment
    }

    /** Opens the Settings entry [key] from the start screen. */
    fun openSetting(activity: MainActivity, key: String) {
        openSettings(activity)
        clickEntry(activity, key)
    }

    fun navController(activity: MainActivity): NavController =
        (activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).navController

    /**
     * The NavHostFragment's primary navigation fragment, which is the destination it is showing.
     */
    fun currentFragment(activity: MainActivity) =
        (activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment)
            .childFragmentManager.primaryNavigationFragment

    /** Talks to the app's Parse server (its settings) over REST as another client would; returns the reply. */
    fun rest(method: String, path: String, body: String? = null): JSONObject {
        val app = ApplicationProvider.getApplicationContext<Context>()
        // The base URL and keys come from the app's own string resources, so tests reach the same
        // server the app uses; path is appended as it is given.
        val http = URL(app.getString(R.string.parse_server_url_ca_sashido) + path).openConnection() as HttpURLConnection
        http.requestMethod = method
        http.setRequestProperty("X-Parse-Application-Id", app.getString(R.string.parse_app_id_ca_sashido))
        http.setRequestProperty("X-Parse-Client-Key", app.getString(R.string.parse_client_key_ca_sashido))
        if (body != null) {
            http.setRequestProperty("Content-Type", "application/json")
            http.doOutput = true
            // doOutput must be set before the body is written.
            http.outputStream.use { it.write(body.toByteArray()) }
        }
        // Reading inputStream completes the request; an error status makes it throw IOException,
        // so a failed call ends the test rather than returning an error body.
        return JSONObject(http.inputStream.bufferedReader().use { it.readText() })
    }

    /** The server's objects of [className] matching [where] (JSON), created since [since], oldest first. */
    fun find(className: String, where: String, since: Instant = Instant.EPOCH): List<JSONObject> {
        // The createdAt bound is added to the caller's where, and replaces any createdAt the
        // caller gave; the default EPOCH takes every object.
        val query = JSONObject(where).put("createdAt", JSONObject().put("\$gte", JSONObject().put("__type", "Date").put("iso", since.toString())))
        // order=createdAt sorts oldest first, and the where object is URL-encoded as a single
        // query value.
        val results: JSONArray = rest("GET", "classes/$className?order=createdAt&where=" + URLEncoder.encode(query.toString(), "UTF-8")).getJSONArray("results")
        return (0 until results.length()).map { results.getJSONObject(it) }
    }
}

/**
 * The part of a SurfaceView that Robolectric leaves out: on Android the holder always has a
 * surface. Here it is valid and draws on a canvas that records each frame; the circles of the last
 * frame posted are counted for the tests. Every test's host has it (robolectric.properties).
 */
@Implements(SurfaceView::class)
class DrawingSurfaceViewShadow : ShadowSurfaceView() {
    /**
     * Written by the render thread when a frame is posted and read by the test thread, hence
     * volatile.
     */
    @Volatile
    var circles = 0
    private val drawingHolder = object : FakeSurfaceHolder() {
        // A real Surface object, so the render loop's check on holder.surface finds one.
        private val surface = Surface(SurfaceTexture(false))
        // One Canvas is reused for every frame; its recorded history is cleared after each post.
        private val canvas = Canvas()
        override fun getSurface() = surface
        override fun lockHardwareCanvas() = canvas
        override fun unlockCanvasAndPost(canvas: Canvas) {
            // Counts the circles recorded since the last reset, which are those of the frame just
            // posted, then clears the history for the next frame.
            circles = shadowOf(canvas).circlePaintHistoryCount
            shadowOf(canvas).resetCanvasHistory()
        }
    }

    @Implementation
    override fun getHolder(): SurfaceHolder = drawingHolder
}
