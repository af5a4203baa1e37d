/*
 * Part of the small working replacement of the Parse LiveQuery client (com.parse.livequery), written from the
 * app's callers (the real library is served nowhere reachable): the client, over okhttp's WebSocket, speaking
 * the parse-server LiveQuery protocol (ops connect, subscribe, unsubscribe; the server's connected, subscribed,
 * unsubscribed, error and the five event frames). okhttp answers the server's pings itself.
 */
package com.parse.livequery;

import com.parse.LiveQueryAccess;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

final class OkHttpLiveQueryClient implements ParseLiveQueryClient {
    private static final OkHttpClient HTTP = new OkHttpClient();

    private final List<ParseLiveQueryClientCallbacks> listeners = new CopyOnWriteArrayList<>();
    /** By requestId; guarded by this, as are the fields below. */
    private final Map<Integer, SubscriptionHandling<?>> subscriptions = new LinkedHashMap<>();
    private int nextRequestId = 1;
    /** null while disconnected. */
    private WebSocket socket;
    /** The server answered the connect frame on socket. */
    private boolean connected;

    @Override
    public void registerListener(ParseLiveQueryClientCallbacks listener) {
        listeners.add(listener);
    }

    @Override
    public synchronized <T extends ParseObject> SubscriptionHandling<T> subscribe(ParseQuery<T> query) {
        SubscriptionHandling<T> handling = new SubscriptionHandling<>(query, nextRequestId++);
        subscriptions.put(handling.requestId, handling);
        if (connected) {
            send(socket, subscribeFrame(handling));
        } else if (socket == null) {
            String url = LiveQueryAccess.server().replaceFirst("^http", "ws");
            socket = HTTP.newWebSocket(new Request.Builder().url(url).build(), new Listener());
        }
        return handling;
    }

    @Override
    public <T extends ParseObject> void unsubscribe(ParseQuery<T> query) {
        unsubscribe(query, null);
    }

    @Override
    public synchronized <T extends ParseObject> void unsubscribe(ParseQuery<T> query, SubscriptionHandling<T> handling) {
        for (Iterator<SubscriptionHandling<?>> it = subscriptions.values().iterator(); it.hasNext(); ) {
            SubscriptionHandling<?> s = it.next();
            if (s.query != query || (handling != null && s != handling)) continue;
            if (connected) {
                s.leaving = true;
                send(socket, frame("unsubscribe", s.requestId));
            } else {
                it.remove();
            }
        }
    }

    @Override
    public synchronized void disconnect() {
        if (socket != null) socket.close(1000, null);
        socket = null;
        connected = false;
    }

    private static JSONObject frame(String op, Integer requestId) {
        try {
            return new JSONObject().put("op", op).put("requestId", requestId);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject subscribeFrame(SubscriptionHandling<?> s) {
        try {
            return frame("subscribe", s.requestId).put("query", LiveQueryAccess.query(s.query));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(WebSocket ws, JSONObject frame) {
        ws.send(frame.toString());
    }

    private void onFrame(WebSocket ws, JSONObject frame) throws JSONException {
        String op = frame.getString("op");
        Object requestId = frame.opt("requestId"); // JSONObject.NULL in connect-level errors
        SubscriptionHandling<?> s;
        synchronized (this) {
            s = subscriptions.get(requestId);
            if (op.equals("unsubscribed")) subscriptions.remove(requestId);
            if (op.equals("connected")) {
                if (ws != socket) return;
                connected = true;
                subscriptions.values().removeIf(it -> it.leaving);
                for (SubscriptionHandling<?> it : subscriptions.values()) send(ws, subscribeFrame(it));
            }
        }
        switch (op) {
            case "connected":
                for (ParseLiveQueryClientCallbacks l : listeners) l.onLiveQueryClientConnected(this);
                break;
            case "subscribed":
                if (s != null) s.onSubscribed();
                break;
            case "unsubscribed":
                if (s != null) s.onUnsubscribed();
                break;
            case "error":
                LiveQueryException e = new LiveQueryException(
                        "code " + frame.optInt("code") + ": " + frame.optString("error"), null);
                if (s != null) {
                    s.onError(e);
                } else {
                    for (ParseLiveQueryClientCallbacks l : listeners) l.onLiveQueryError(this, e);
                }
                break;
            default: // create, enter, update, leave, delete
                if (s != null) s.onEvent(SubscriptionHandling.Event.valueOf(op.toUpperCase(Locale.ROOT)),
                        frame.getJSONObject("object"));
        }
    }

    /** The end of ws: by disconnect() (ws is no longer the socket), by the server, or by a failure. */
    private void onEnd(WebSocket ws, Throwable failure) {
        boolean userInitiated;
        synchronized (this) {
            userInitiated = ws != socket;
            if (!userInitiated) {
                socket = null;
                connected = false;
            }
        }
        if (failure != null) for (ParseLiveQueryClientCallbacks l : listeners) l.onSocketError(this, failure);
        for (ParseLiveQueryClientCallbacks l : listeners) l.onLiveQueryClientDisconnected(this, userInitiated);
    }

    private final class Listener extends WebSocketListener {
        @Override
        public void onOpen(WebSocket ws, Response response) {
            try {
                send(ws, new JSONObject().put("op", "connect").put("applicationId", LiveQueryAccess.applicationId())
                        .put("clientKey", LiveQueryAccess.clientKey()));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public void onMessage(WebSocket ws, String text) {
            try {
                onFrame(ws, new JSONObject(text));
            } catch (JSONException | IllegalArgumentException e) {
                LiveQueryException reason = new LiveQueryException("unreadable frame: " + text, e);
                for (ParseLiveQueryClientCallbacks l : listeners) l.onLiveQueryError(OkHttpLiveQueryClient.this, reason);
            }
        }

        @Override
        public void onClosing(WebSocket ws, int code, String reason) {
            ws.close(1000, null);
        }

        @Override
        public void onClosed(WebSocket ws, int code, String reason) {
            onEnd(ws, null);
        }

        @Override
        public void onFailure(WebSocket ws, Throwable t, Response response) {
            onEnd(ws, t);
        }
    }
}
