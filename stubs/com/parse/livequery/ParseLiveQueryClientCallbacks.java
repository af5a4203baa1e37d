/*
 * Part of the small working replacement of the Parse LiveQuery client (com.parse.livequery), written from the
 * app's callers (the real library is served nowhere reachable): the client-level listener. The callbacks run
 * on the web socket's thread.
 */
package com.parse.livequery;

public interface ParseLiveQueryClientCallbacks {
    /** The server answered the connect frame. */
    void onLiveQueryClientConnected(ParseLiveQueryClient client);

    /** The socket closed or failed; userInitiated when disconnect() closed it. */
    void onLiveQueryClientDisconnected(ParseLiveQueryClient client, boolean userInitiated);

    /** An error frame without a subscription ("requestId": null), or an unreadable frame. */
    void onLiveQueryError(ParseLiveQueryClient client, LiveQueryException reason);

    void onSocketError(ParseLiveQueryClient client, Throwable reason);
}
