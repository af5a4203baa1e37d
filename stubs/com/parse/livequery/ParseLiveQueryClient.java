/*
 * Part of the small working replacement of the Parse LiveQuery client (com.parse.livequery), written from the
 * app's callers (the real library is served nowhere reachable): only the members the app calls.
 */
package com.parse.livequery;

import com.parse.ParseObject;
import com.parse.ParseQuery;

public interface ParseLiveQueryClient {
    void registerListener(ParseLiveQueryClientCallbacks listener);

    /** Connects if not connected yet; the subscription is sent once the server has answered the connect. */
    <T extends ParseObject> SubscriptionHandling<T> subscribe(ParseQuery<T> query);

    /** Ends every subscription made with this query object. */
    <T extends ParseObject> void unsubscribe(ParseQuery<T> query);

    /** Ends the subscription of this handling (a null handling: every one made with this query object). */
    <T extends ParseObject> void unsubscribe(ParseQuery<T> query, SubscriptionHandling<T> subscriptionHandling);

    /** Closes the socket; a later subscribe() connects again and sends the subscriptions still held. */
    void disconnect();

    final class Factory {
        private Factory() {}

        /** A new client for the server that Parse was initialized with (http(s)://… becomes ws(s)://…). */
        public static ParseLiveQueryClient getClient() {
            return new OkHttpLiveQueryClient();
        }
    }
}
