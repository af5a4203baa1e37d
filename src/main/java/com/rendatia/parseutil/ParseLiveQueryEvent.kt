/*
 * Pairs a Parse object with its query and event kind, both nullable.
 */
package com.rendatia.parseutil

import com.parse.ParseObject
import com.parse.ParseQuery
import com.parse.livequery.SubscriptionHandling

data class ParseLiveQueryEvent <T : ParseObject> (
    val query: ParseQuery<T>?,
    val event: SubscriptionHandling.Event?,
    val obj: T
)
