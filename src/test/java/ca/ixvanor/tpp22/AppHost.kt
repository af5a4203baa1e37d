package ca.ixvanor.tpp22

import android.Manifest
import android.os.Looper
import android.provider.Settings
import android.speech.tts.TextToSpeech
import androidx.lifecycle.ProcessLifecycleOwnerInitializer
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.impl.WorkManagerImpl
import com.parse.ParseTestAccess
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowTextToSpeech
import java.time.Duration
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
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, deviceId)
        // The manifest's normal permissions, which Android grants at install.
        shadowOf(app).grantPermissions(
            Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.WAKE_LOCK,
            Manifest.permission.RECEIVE_BOOT_COMPLETED, Manifest.permission.FOREGROUND_SERVICE
        )
        // WorkManager is a JVM-wide singleton: each start initializes it afresh from the manifest.
        WorkManagerImpl.setDelegate(null)
        Robolectric.setupContentProvider(InitializationProvider::class.java, "ca.ixvanor.tpp22.androidx-startup")
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer::class.java, "ca.ixvanor.tpp22.lifecycle-process")
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        return Robolectric.buildActivity(MainActivity::class.java).setup().also { idle() }
    }

    /** Takes the activity down as the user leaving would, and resets Parse for the next start. */
    fun stop(controller: ActivityController<MainActivity>) {
        controller.pause().stop().destroy()
        // ProcessLifecycleOwner reports the stop after a delay.
        idle(Duration.ofSeconds(1))
        ParseTestAccess.destroy()
    }

    fun idle(duration: Duration = Duration.ZERO) = shadowOf(Looper.getMainLooper()).idleFor(duration)

    /** Runs the main looper until [done] holds, for work that other threads hand to it. */
    fun idleUntil(timeoutMillis: Long = 20_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            idle(Duration.ofMillis(50))
            Thread.sleep(10)
        }
    }

    fun navController(activity: MainActivity): NavController =
        (activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).navController

    fun currentFragment(activity: MainActivity) =
        (activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment)
            .childFragmentManager.primaryNavigationFragment
}
