package net.pelvevik.androidcolocator.common;

import android.util.Log;

import net.pelvevik.androidcolocator.CoLocator;

/**
 * The calls carry no text, so each line names the place it was logged from. Plain log lines are
 * written only while CoLocator debugging is on; errors and failures always.
 */
public final class Logger {
    private static final String TAG = "CoLocator";

    private Logger() {
    }

    public static void log() {
        if (CoLocator.isDebugging()) {
            Log.d(TAG, caller());
        }
    }

    public static void logError() {
        Log.e(TAG, caller());
    }

    public static void logFailure() {
        Log.w(TAG, caller());
    }

    /**
     * The index assumes it is called straight from a Logger method; another helper in between
     * would name the wrong place.
     */
    private static String caller() {
        // 0 is this method, 1 the Logger method, 2 the code that logged.
        final StackTraceElement[] stack = new Throwable().getStackTrace();
        return stack.length > 2 ? stack[2].toString() : "";
    }
}
