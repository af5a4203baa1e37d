/*
 * Holds a ParseLiveQueryEventLiveData and re-exposes its error, subscribed and connected streams;
 * each getter reads through to the wrapped object.
 */
package com.rendatia.parseutil

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.parse.ParseObject

class ParseLiveQueryEventLiveDataWrapper <T : ParseObject> (
    val events: ParseLiveQueryEventLiveData<T>
) {
    val error: MutableLiveData<Throwable>
        get() = events.error

    val subscribed: MutableLiveData<Boolean>
        get() = events.subscribed

    val connected: LiveData<Boolean>
        get() = events.connected
}
