/*
 * Exposes a Parse query as LiveData that first emits the newest matching object and then each
 * live-query event on it. When the first observer arrives, onActive runs init. init registers for
 * client callbacks, fetches the newest match by updatedAt, emits it with a null event, and only
 * then subscribes. onInactive runs destroy, which cancels a pending retry, unsubscribes and
 * disconnects. Side streams report errors, subscription state and client connection state. A
 * disconnect not marked user-initiated triggers a full destroy-then-init cycle.
 */
package com.rendatia.parseutil

import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.parse.GetCallback
import com.parse.ParseObject
import com.parse.ParseQuery
import com.parse.livequery.LiveQueryException
import com.parse.livequery.ParseLiveQueryClient
import com.parse.livequery.ParseLiveQueryClientCallbacks
import com.parse.livequery.SubscriptionHandling

class ParseLiveQueryEventLiveData<T : ParseObject>(
    private val parseQuery: ParseQuery<T>
) : LiveData<ParseLiveQueryEvent<T>>(),
    SubscriptionHandling.HandleEventsCallback<T>, SubscriptionHandling.HandleErrorCallback<T>,
    SubscriptionHandling.HandleSubscribeCallback<T>, SubscriptionHandling.HandleUnsubscribeCallback<T>,
    ParseLiveQueryClientCallbacks {

    /**
     * Assigned in init and read by destroy, so destroy depends on init having run first.
     */
    private lateinit var parseLiveQueryClient: ParseLiveQueryClient

    private val TAG = this::class.qualifiedName

    /**
     * Handler on the main looper, used here only to schedule the delayed retry of init.
     */
    private val handler = Handler(Looper.getMainLooper())

    private fun init() {
        Log.d(TAG, "connect: ")
        parseLiveQueryClient = ParseLiveQueryClient.Factory.getClient()
        parseLiveQueryClient.registerListener(this)

        // This is a copy, so the ordering added for the one-off fetch leaves the subscribed query
        // unchanged. The local name shadows the field, hence this.parseQuery below.
        val parseQuery = ParseQuery(parseQuery).orderByDescending("updatedAt")
        parseQuery.getFirstInBackground(GetCallback<T> { obj, e ->
            // The last observer may have left while the fetch ran: destroy() has then run, and
            // nothing is reopened.
            if (!hasActiveObservers()) return@GetCallback
            // A "no results found for query" message, in any letter case, counts as an empty
            // result. obj is then null, onEvents posts nothing, and the subscription still goes
            // ahead.
            if (e != null && e.message?.lowercase() != "no results found for query") {
                // Parse returns an error if no result is found
                error.postValue(e)
                // Any other failure is posted to error, then the whole connect sequence is torn
                // down and restarted after RETRY_DELAY_MILLIS.
                Log.e(TAG, "init: failed", e)
                destroy()
                handler.postDelayed({ init() }, RETRY_DELAY_MILLIS)
                return@GetCallback
            }

            Log.d(TAG, "connect: got initial value")
            // The initial value carries a null event, unlike values that come from the
            // subscription.
            onEvents(parseQuery, null, obj)

            Log.d(TAG, "connect: initiating subscription")
            // Subscribes the original, unsorted query, with this object handling its events,
            // errors and subscribe and unsubscribe notices.
            parseLiveQueryClient.subscribe(this.parseQuery)
                .handleEvents(this)
                .handleError(this)
                .handleSubscribe(this)
                .handleUnsubscribe(this)
        })
    }

    private fun destroy() {
        Log.d(TAG, "disconnect: removing subscription")
        // A restart still waiting is dropped; the next onActive connects anew.
        handler.removeCallbacksAndMessages(null)
        parseLiveQueryClient.unsubscribe(this.parseQuery)
        parseLiveQueryClient.disconnect()
    }

    private val _error: MutableLiveData<Throwable> = MutableLiveData()
    /**
     * Receives failures from the initial fetch, subscription errors, client errors and socket
     * errors.
     */
    val error: MutableLiveData<Throwable>
        get() = _error

    private val _subscribed: MutableLiveData<Boolean> = MutableLiveData(false)
    /**
     * Starts false, becomes true in onSubscribe and false again in onUnsubscribe.
     */
    val subscribed: MutableLiveData<Boolean>
        get() = _subscribed

    private val _connected: MutableLiveData<Boolean> = MutableLiveData(false)
    /**
     * Starts false and follows the client's connect and disconnect callbacks.
     */
    val connected: LiveData<Boolean>
        get() = _connected

    /**
     * LiveData calls this when the active observer count goes from zero to one, so each active
     * period connects once.
     */
    override fun onActive() {
        super.onActive()
        Log.d(TAG, "onActive: ")
        init()
    }

    override fun onInactive() {
        super.onInactive()
        Log.d(TAG, "onInactive: ")
        destroy()
    }

    /**
     * Null objects are dropped. postValue allows calls from any thread; if several posts happen
     * before the main thread runs, only the last one is delivered.
     */
    override fun onEvents(query: ParseQuery<T>?, event: SubscriptionHandling.Event?, o: T?) {
        if (o != null) {
            postValue(ParseLiveQueryEvent(query, event, o))
        }
    }

    override fun onError(query: ParseQuery<T>?, exception: LiveQueryException?) {
        Log.e(TAG, "onError: ", exception)
        if (exception != null) _error.postValue(exception)
    }

    override fun onSubscribe(query: ParseQuery<T>?) {
        Log.d(TAG, "handleSubscribe: subscribed to query = $parseQuery")
        _subscribed.postValue(true)
    }

    override fun onUnsubscribe(query: ParseQuery<T>?) {
        Log.d(TAG, "handleUnsubscribe: unsubscribed from query = $parseQuery")
        _subscribed.postValue(false)
    }

    override fun onLiveQueryClientConnected(client: ParseLiveQueryClient?) {
        _connected.postValue(true)
    }

    override fun onLiveQueryClientDisconnected(client: ParseLiveQueryClient?, userInitiated: Boolean) {
        _connected.postValue(false)

        Log.d(TAG, "onLiveQueryClientDisconnected: userInitiated = $userInitiated")

        // Only a disconnect that is not user-initiated, with a non-null client, leads to a
        // teardown and a fresh init.
        if (client != null && !userInitiated) {
            destroy()
            Log.d(TAG, "onLiveQueryClientDisconnected: re-init")
            init()
        }
    }

    override fun onLiveQueryError(client: ParseLiveQueryClient?, reason: LiveQueryException?) {
        Log.e(TAG, "onLiveQueryError: ", reason)

        if (reason != null) _error.postValue(reason)
    }

    override fun onSocketError(client: ParseLiveQueryClient?, reason: Throwable?) {
        Log.e(TAG, "onSocketError: ", reason)

        if (reason != null) _error.postValue(reason)
    }

    companion object {
        /**
         * Wait before init is retried after a failed initial fetch: 5,000 ms, or 5 seconds.
         */
        private const val RETRY_DELAY_MILLIS = 5_000L
    }
}
