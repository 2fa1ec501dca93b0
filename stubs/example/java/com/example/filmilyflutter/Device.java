// Plays the device's part under Robolectric (the device itself can't be had): the permissions
// that installing the app grants, and the binding that Android makes to the app's own service.
package com.example.filmilyflutter;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import net.pelvevik.androidcolocator.service.CoLocatorService;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

public final class Device {

    /** The normal permissions of the manifest: granted as the app is installed. */
    public static final String[] INSTALL_PERMISSIONS = {
            Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS, Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.FOREGROUND_SERVICE};

    private Device() {
    }

    public static void install(Application app) {
        shadowOf(app).grantPermissions(INSTALL_PERMISSIONS);
        // a device has an id and, when online, a named network
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(wifi);
        Intent intent = new Intent(app, CoLocatorService.class);
        CoLocatorService service = Robolectric.buildService(CoLocatorService.class, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(app, CoLocatorService.class), service.onBind(intent));
    }
}
