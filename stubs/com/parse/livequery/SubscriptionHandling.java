/*
 * Part of the small working replacement of the Parse LiveQuery client (com.parse.livequery), written from the
 * app's callers (the real library is served nowhere reachable): one subscription and its callbacks. Callbacks
 * may be added at any time and each one added gets every later call; they run on the web socket's thread.
 */
package com.parse.livequery;

import com.parse.LiveQueryAccess;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SubscriptionHandling<T extends ParseObject> {
    /** The server's event kinds: the frames "create", "enter", "update", "leave", "delete". */
    public enum Event { CREATE, ENTER, UPDATE, LEAVE, DELETE }

    public interface HandleEventsCallback<T extends ParseObject> {
        void onEvents(ParseQuery<T> query, Event event, T object);
    }

    public interface HandleErrorCallback<T extends ParseObject> {
        void onError(ParseQuery<T> query, LiveQueryException exception);
    }

    public interface HandleSubscribeCallback<T extends ParseObject> {
        void onSubscribe(ParseQuery<T> query);
    }

    public interface HandleUnsubscribeCallback<T extends ParseObject> {
        void onUnsubscribe(ParseQuery<T> query);
    }

    final ParseQuery<T> query;
    final int requestId;
    /** An unsubscribe frame was sent; the subscription goes when the server confirms it or the socket ends. */
    boolean leaving;
    private final List<HandleEventsCallback<T>> events = new CopyOnWriteArrayList<>();
    private final List<HandleErrorCallback<T>> errors = new CopyOnWriteArrayList<>();
    private final List<HandleSubscribeCallback<T>> subscribes = new CopyOnWriteArrayList<>();
    private final List<HandleUnsubscribeCallback<T>> unsubscribes = new CopyOnWriteArrayList<>();

    SubscriptionHandling(ParseQuery<T> query, int requestId) {
        this.query = query;
        this.requestId = requestId;
    }

    public SubscriptionHandling<T> handleEvents(HandleEventsCallback<T> callback) {
        events.add(callback);
        return this;
    }

    public SubscriptionHandling<T> handleError(HandleErrorCallback<T> callback) {
        errors.add(callback);
        return this;
    }

    public SubscriptionHandling<T> handleSubscribe(HandleSubscribeCallback<T> callback) {
        subscribes.add(callback);
        return this;
    }

    public SubscriptionHandling<T> handleUnsubscribe(HandleUnsubscribeCallback<T> callback) {
        unsubscribes.add(callback);
        return this;
    }

    /** object: the server's JSON of the object, made into the ParseObject (subclass) of the query's class. */
    void onEvent(Event event, JSONObject object) {
        T parseObject = LiveQueryAccess.object(object, query.getClassName());
        for (HandleEventsCallback<T> c : events) c.onEvents(query, event, parseObject);
    }

    void onError(LiveQueryException exception) {
        for (HandleErrorCallback<T> c : errors) c.onError(query, exception);
    }

    void onSubscribed() {
        for (HandleSubscribeCallback<T> c : subscribes) c.onSubscribe(query);
    }

    void onUnsubscribed() {
        for (HandleUnsubscribeCallback<T> c : unsubscribes) c.onUnsubscribe(query);
    }
}
