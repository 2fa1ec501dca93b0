package com.torvitia.filmilycamera.Connection;

import android.content.Context;

/**
 * Base class that holds a context and a device ID for subclasses.
 */
public class Wrapper {
    protected Context context;
    protected String deviceId;

    public Wrapper(Context context, String deviceId) {
        this.context = context;
        this.deviceId = deviceId;
    }
}
