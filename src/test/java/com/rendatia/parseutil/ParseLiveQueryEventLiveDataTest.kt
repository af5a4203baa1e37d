/*
 * Runs ParseLiveQueryEventLiveData and RemoteMessageRepository against a running Parse server,
 * creating and changing messages over REST for a per-test device id. Parse is initialized before
 * each test and torn down after it. await pumps Robolectric's paused main looper so that posted
 * LiveData values and Parse callbacks actually run. The live data makes a first fetch, subscribes
 * while observed and delivers create and update events as values. When its last observer leaves,
 * it unsubscribes and disconnects. Failures go to its error stream.
 */
package com.rendatia.parseutil

import android.app.Application
import android.os.Looper
import androidx.lifecycle.Observer
import androidx.test.core.app.ApplicationProvider
import ca.ixvanor.tpp22.AppHost
import ca.ixvanor.tpp22.R
import ca.ixvanor.tpp22.RemoteMessageRepository
import com.parse.Parse
import com.parse.ParseObject
import com.parse.ParseQuery
import com.parse.ParseTestAccess
import com.parse.livequery.LiveQueryException
import com.parse.livequery.SubscriptionHandling
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.util.UUID

/**
 * Against the local parse-server (`bash backend/parse-local.sh start`), reached through the app's Parse settings.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ParseLiveQueryEventLiveDataTest {
    /**
     * A fresh random id per test instance, so each query matches only the messages that test
     * creates.
     */
    private val device = "dev-" + UUID.randomUUID()
    private val events = mutableListOf<ParseLiveQueryEvent<ParseObject>>()
    /**
     * A single observer is shared by every live data in a test, so events holds whatever any of
     * them delivered.
     */
    private val observer = Observer<ParseLiveQueryEvent<ParseObject>> { events += it }

    @Before
    fun initParse() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        Parse.initialize(
            Parse.Configuration.Builder(app)
                .applicationId(app.getString(R.string.parse_app_id_ca_sashido))
                .clientKey(app.getString(R.string.parse_client_key_ca_sashido))
                .server(app.getString(R.string.parse_server_url_ca_sashido))
                .enableLocalDataStore()
                .build()
        )
    }

    @After
    fun resetParse() = ParseTestAccess.destroy()

    private fun messages() = ParseQuery.getQuery<ParseObject>("Message").whereEqualTo("targetDevice", device)

    /**
     * Creates the message over REST, outside the live query, and returns its objectId.
     */
    private fun message(): String =
        AppHost.rest("POST", "classes/Message", """{"targetDevice":"$device","messageType":"TEST","content":"{}"}""")
            .getString("objectId")

    /** Runs the paused main looper (postValue, Parse callbacks) until done() or the timeout; done() then. */
    private fun await(millis: Long = 10_000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + millis
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        // The condition is checked once more after the loop, so one that turns true right at the
        // deadline still passes. Each pass idles the looper and sleeps 20 ms, about 500 passes in
        // the default 10 s.
        return done()
    }

    @Test
    fun showsMessagesCreatedAndUpdatedForTheDeviceAsTheyHappenUntilNoLongerObserved() {
        // Its observer leaves before the first fetch ends: it never subscribes.
        val left = ParseLiveQueryEventLiveData(messages())
        left.observeForever(observer)
        left.removeObserver(observer)
        val live = ParseLiveQueryEventLiveData(messages())
        live.observeForever(observer)
        assertTrue("subscribed", await { live.subscribed.value == true })
        assertEquals(true, live.connected.value)

        val id = message()
        assertTrue("create event", await { events.isNotEmpty() })
        // single also shows that left delivered nothing into the shared events.
        val create = events.single()
        assertEquals(SubscriptionHandling.Event.CREATE, create.event)
        assertEquals(id, create.obj.objectId)
        assertEquals("Message", create.obj.className)
        assertEquals(device, create.obj.getString("targetDevice"))
        assertNotNull(create.obj.createdAt)

        AppHost.rest("PUT", "classes/Message/$id", """{"receivedByDevice":"$device"}""")
        assertTrue("update event", await { events.size == 2 })
        assertEquals(SubscriptionHandling.Event.UPDATE, events[1].event)
        assertEquals(device, events[1].obj.getString("receivedByDevice"))

        // No longer observed: unsubscribed and disconnected; a later message is not delivered.
        live.removeObserver(observer)
        assertTrue("unsubscribed", await { live.subscribed.value == false && live.connected.value == false })
        val later = message()
        // The later message gets one second to appear as the value; await returning false means it
        // never did.
        assertFalse("event after unsubscribe", await(1_000) { live.value?.obj?.objectId == later })
        assertEquals(null, live.error.value)
        assertEquals(false, left.subscribed.value)
        assertEquals(false, left.connected.value)
    }

    @Test
    fun aFirstFetchThatFailsIsTriedAgainAfterAPauseNotAtOnce() {
        val errors = mutableListOf<Throwable>()
        // The server rejects this key, so the first fetch fails.
        val live = ParseLiveQueryEventLiveData(messages().whereEqualTo("no such key!", 1))
        live.error.observeForever { errors += it }
        live.observeForever(observer)
        assertTrue("fetch error", await { errors.isNotEmpty() })
        // One more second of looper time; an immediate retry would add a second error within it.
        await(1_000) { false }
        assertEquals(1, errors.size)
        live.removeObserver(observer)
    }

    @Test
    fun theRepositoryPostsEachEventsOwnObject() {
        val first = message()
        // first exists before the repository subscribes and must arrive through existingEventData.
        // next is made afterwards and must arrive only through createEventData.
        val repository = RemoteMessageRepository(messages())
        val created = mutableListOf<ParseObject?>()
        repository.createEventData.observeForever { created += it }
        repository.subscribe()
        assertTrue("first object", await { repository.existingEventData.value?.objectId == first })
        val next = message()
        assertTrue("create event", await { created.isNotEmpty() })
        assertEquals(next, created.single()?.objectId)
        repository.unsubscribe()
    }

    @Test
    fun errorFramesOfTheServerReachTheErrorStream() {
        // The first fetch (Postgres) takes the regex option "x"; the LiveQuery server (JavaScript) refuses it.
        val live = ParseLiveQueryEventLiveData(messages().whereMatches("content", "[{]", "x"))
        live.observeForever(observer)
        assertTrue("subscription error", await { live.error.value is LiveQueryException })
        assertEquals(false, live.subscribed.value)

        // The server never held that subscription: it answers the unsubscribe with an error whose requestId is null.
        live.removeObserver(observer)
        assertTrue("client error", await { live.error.value?.message?.startsWith("code 2:") == true })
        // The observer received no event at any point in this test.
        assertTrue(events.isEmpty())
    }
}
