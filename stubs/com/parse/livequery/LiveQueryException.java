/*
 * Part of the small working replacement of the Parse LiveQuery client (com.parse.livequery), written from the
 * app's callers (the real library is served nowhere reachable): the error given to the callbacks, for an
 * "error" frame of the server or a frame that cannot be read.
 */
package com.parse.livequery;

public class LiveQueryException extends Exception {
    LiveQueryException(String message, Throwable cause) {
        super(message, cause);
    }
}
