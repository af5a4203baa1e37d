package ca.ixvanor.tpp22

import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import java.time.Duration
import java.time.Instant

@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["androidx.work"])
class HeartbeatTest {
    private lateinit var controller: ActivityController<MainActivity>

    @After
    fun tearDown() = AppHost.stop(controller)

    private fun beats(since: Instant) = AppHost.find("Heartbeat", """{"deviceId":"${AppHost.deviceId}"}""", since)
        .map { it.getString("source") + " " + it.getString("status") + " " + it.getString("tppVersionName") }

    @Test
    fun foregroundAndBackgroundAreReportedAndTheWorkerBeatsInTheBackground() {
        val since = Instant.now()
        controller = AppHost.start()
        val work = WorkManager.getInstance(ApplicationProvider.getApplicationContext())
        AppHost.idleUntil { "AppLifecycleListener START 2023.05-Beta" in beats(since) }

        // The user leaves the app: STOP, and the worker comes 3 minutes later, beats and schedules the next.
        controller.pause().stop()
        AppHost.idle(Duration.ofSeconds(1))
        AppHost.idleUntil { "AppLifecycleListener STOP 2023.05-Beta" in beats(since) }
        val first = work.getWorkInfosForUniqueWork("HeartbeatWorker").get().single()
        assertEquals(WorkInfo.State.ENQUEUED, first.state)
        AppHost.idle(Duration.ofMinutes(3))
        AppHost.idleUntil { "HeartbeatWorker_0 STOP 2023.05-Beta" in beats(since) }
        // The worker replaces itself under the same unique name: the next run waits.
        AppHost.idleUntil { work.getWorkInfosForUniqueWork("HeartbeatWorker").get().single().id != first.id }
        val next = work.getWorkInfosForUniqueWork("HeartbeatWorker").get().single()
        assertEquals(WorkInfo.State.ENQUEUED, next.state)

        // Back in front: START again, and no heartbeat work waits.
        controller.start().resume()
        AppHost.idleUntil { work.getWorkInfoById(next.id).get().state == WorkInfo.State.CANCELLED }
        AppHost.idleUntil { beats(since).count { it.startsWith("AppLifecycleListener START") } == 2 }
    }
}
