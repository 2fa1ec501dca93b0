package net.pelvevik.androidcolocator.common;

import android.content.Context;

/**
 * The one clock for every timestamp the library sends: the device's wall clock, in milliseconds
 * since the epoch. The three names are the same time.
 */
public final class TimeSource {

    private TimeSource() {
    }

    /**
     * The context is not read; the value follows the wall clock, so it jumps when the device's
     * time is changed.
     */
    public static long currentTimeMillis(final Context context) {
        return System.currentTimeMillis();
    }

    public static long now(final Context context) {
        return currentTimeMillis(context);
    }

    public static long getTime(final Context context) {
        return currentTimeMillis(context);
    }
}
