/*
 * Wraps one Parse query in a live-query subscription and republishes what it sees as separate
 * LiveData streams. subscribe registers the query with the live-query client, and when the server
 * confirms, initLiveQuery fetches the first current match into existingEventData. Only after that
 * fetch returns does it attach the event handler that routes each create, delete, update, enter
 * and leave event to its own stream. The subscriptionHandling field is shared by these steps and
 * unsubscribe, so unsubscribe is meant to follow subscribe. Values are posted, so observers get
 * them on the main thread, and a fast burst may reach them only as its latest value.
 */
package ca.ixvanor.tpp22

import android.util.Log

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.parse.ParseObject
import com.parse.ParseQuery
import com.parse.livequery.ParseLiveQueryClient
import com.parse.livequery.SubscriptionHandling

class RemoteMessageRepository(
    private val parseQuery: ParseQuery<ParseObject>
) {
    private val TAG: String = "RemoteMessageRepository"
    /**
     * The client comes from the live-query library's factory when the repository is built.
     */
    private val parseLiveQueryClient: ParseLiveQueryClient = ParseLiveQueryClient.Factory.getClient()

    /**
     * Each event kind has its own mutable holder, exposed below only as read-only LiveData so
     * callers cannot post into it.
     */
    private val _existingEventData: MutableLiveData<ParseObject?> = MutableLiveData()
    private val _createEventData: MutableLiveData<ParseObject?> = MutableLiveData()
    private val _deleteEventData: MutableLiveData<ParseObject?> = MutableLiveData()
    private val _updateEventData: MutableLiveData<ParseObject?> = MutableLiveData()
    private val _enterEventData: MutableLiveData<ParseObject?> = MutableLiveData()
    private val _leaveEventData: MutableLiveData<ParseObject?> = MutableLiveData()

    /**
     * Stays null until subscribe runs; unsubscribe passes whatever is here.
     */
    private var subscriptionHandling: SubscriptionHandling<ParseObject>? = null

    val existingEventData: LiveData<ParseObject?>
        get() = _existingEventData

    val createEventData: LiveData<ParseObject?>
        get() = _createEventData

    val deleteEventData: LiveData<ParseObject?>
        get() = _deleteEventData

    val updateEventData: LiveData<ParseObject?>
        get() = _updateEventData

    val enterEventData: LiveData<ParseObject?>
        get() = _enterEventData

    val leaveEventData: LiveData<ParseObject?>
        get() = _leaveEventData

    fun subscribe() {
        parseLiveQueryClient.apply {
            subscriptionHandling = subscribe(parseQuery)
            // The callback fires later, when the server confirms the subscription, not during this
            // call, hence the waiting log that follows.
            subscriptionHandling?.handleSubscribe {
                initLiveQuery()
            }
            Log.i(TAG, "setupLiveQuery: Waiting for handleSubscribe")
        }
    }

    private fun initLiveQuery() {
        // The error argument is ignored, so whatever object the callback receives, possibly null,
        // is posted as the existing value.
        parseQuery.getFirstInBackground { parseObject, _ ->
            _existingEventData.postValue(parseObject)
            // The handler is registered only once the initial fetch has completed, so the snapshot
            // is posted before any change event is routed.
            subscriptionHandling?.handleEvents { _, event, parseObject ->
                when (event) {
                    SubscriptionHandling.Event.CREATE ->
                        _createEventData.postValue(parseObject)
                    SubscriptionHandling.Event.DELETE ->
                        _deleteEventData.postValue(parseObject)
                    SubscriptionHandling.Event.UPDATE ->
                        _updateEventData.postValue(parseObject)
                    SubscriptionHandling.Event.ENTER ->
                        _enterEventData.postValue(parseObject)
                    SubscriptionHandling.Event.LEAVE ->
                        _leaveEventData.postValue(parseObject)
                    else -> {}
                }
            }
        }
    }

    fun unsubscribe() {
        // If subscribe was never called, the handling passed here is null.
        parseLiveQueryClient.unsubscribe(parseQuery, subscriptionHandling)
    }

}
