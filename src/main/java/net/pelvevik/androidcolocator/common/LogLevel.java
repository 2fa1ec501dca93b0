package net.pelvevik.androidcolocator.common;

import android.util.Log;

/**
 * Log priorities, the same numbers as android.util.Log. Some names are spelt more than one way.
 */
public final class LogLevel {
    public static final int DEBUG = Log.DEBUG;
    public static final int INFO = Log.INFO;
    public static final int WARN = Log.WARN;
    /**
     * Same value as WARN; info and error below likewise equal INFO and ERROR.
     */
    public static final int WARNING = Log.WARN;
    public static final int ERROR = Log.ERROR;
    public static final int info = Log.INFO;
    public static final int error = Log.ERROR;

    private LogLevel() {
    }
}
