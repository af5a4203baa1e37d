/*
 * Part of the small working replacement of the Parse LiveQuery client (com.parse.livequery), written from the
 * app's callers (the real library is served nowhere reachable). It sits in com.parse because Parse Android
 * 1.17.3 keeps what the client needs package-private: the configured server, app id and client key, a query's
 * class and constraints, and building a ParseObject (of the registered subclass) from a server JSON object.
 */
package com.parse;

import org.json.JSONException;
import org.json.JSONObject;

public final class LiveQueryAccess {
    private LiveQueryAccess() {}

    /** The server given to Parse.Configuration.Builder.server(), e.g. http://127.0.0.1:1337/parse/. */
    public static String server() {
        return ParsePlugins.get().configuration().server;
    }

    public static String applicationId() {
        return ParsePlugins.get().applicationId();
    }

    public static String clientKey() {
        return ParsePlugins.get().clientKey();
    }

    /** {"className": ..., "where": {...}}, the query as a LiveQuery subscribe frame carries it. */
    public static JSONObject query(ParseQuery<?> query) throws JSONException {
        ParseQuery.State<?> state = query.getBuilder().build();
        return new JSONObject().put("className", state.className())
                .put("where", PointerEncoder.get().encode(state.constraints()));
    }

    public static <T extends ParseObject> T object(JSONObject json, String className) {
        return ParseObject.fromJSON(json, className, ParseDecoder.get());
    }
}
