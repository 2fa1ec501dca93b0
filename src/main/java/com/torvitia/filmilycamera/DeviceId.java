/*
 * Returns a device identifier string for a stored Context, creating a new UniqueIdentifier on
 * every getDeviceId call and returning its getString result.
 */
package com.torvitia.filmilycamera;

import android.content.Context;

import com.torvitia.filmilycamera.Data.Settings.UniqueIdentifier;

public class DeviceId {
    final Context context;

    public DeviceId(Context context) {
        this.context = context;
    }

    public String getDeviceId() {
        UniqueIdentifier uniqueIdentifier = new UniqueIdentifier(context);
        return uniqueIdentifier.getString();
    }
}
