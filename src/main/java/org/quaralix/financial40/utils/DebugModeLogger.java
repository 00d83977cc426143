/*
 * Logging hooks with empty bodies, so every call to them does nothing.
 */
package org.quaralix.financial40.utils;

public class DebugModeLogger {
    public static void log(String tag, String body) {
    }

    public static void stacktrace(Throwable exception) {
    }
}
