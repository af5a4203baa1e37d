/*
 * Exposes one static call, and the private constructor stops any instance from being made.
 */
package com.parse;

/** Test-side bridge: resets Parse (package-private Parse.destroy()) so each test initializes it afresh. */
public final class ParseTestAccess {
    private ParseTestAccess() {}

    public static void destroy() {
        Parse.destroy();
    }
}
