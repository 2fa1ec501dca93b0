/*
 * Configures the shared Constants and returns an Intent that opens PermissionsActivity. Each
 * constructor picks the development or live base URL from the production flag and stores it with
 * the token as Constants.RELEASE_TYPE. A constructor must therefore run before Constants.ENDPOINT
 * is first read. The email and service icon are also written to Constants, so they apply
 * process-wide.
 */
package com.torvitia.filmilycamera;

import android.content.Context;
import android.content.Intent;

import com.torvitia.filmilycamera.Activity.PermissionsActivity;
import com.torvitia.filmilycamera.Data.Settings.ReleaseType;

public class Filmily {
    private static final String BASE_URL_DEV = "https://dev-api.camera.example";
    private static final String BASE_URL_LIVE = "https://api.camera.example";

    private final String token;

    private Context context;

    public Filmily(final Context context,final String token, final boolean production) {
        this.context = context;
        this.token = token;

        if (!production) {
            Constants.RELEASE_TYPE = new ReleaseType(BASE_URL_DEV, token);
        } else {
            Constants.RELEASE_TYPE = new ReleaseType(BASE_URL_LIVE, token);
        }


    }

    public Filmily(final Context context,final String token, final boolean production, final int serviceIcon) {
        this.context = context;
        this.token = token;
        // Overrides the default R.drawable.yellow_logo, which the other constructor leaves in
        // place.
        Constants.serviceIcon = serviceIcon;

        if (!production) {
            Constants.RELEASE_TYPE = new ReleaseType(BASE_URL_DEV, token);
        } else {
            Constants.RELEASE_TYPE = new ReleaseType(BASE_URL_LIVE, token);
        }

    }

    public Intent cameraInstance() {
        Intent intent = new Intent(context, PermissionsActivity.class);
        return intent;
    }

    public Intent cameraInstance(String email) {
        // The email stays in Constants afterwards, so a later cameraInstance() call without an
        // argument keeps it.
        Constants.EMAIL = email;
        Intent intent = new Intent(context, PermissionsActivity.class);
        return intent;
    }

    public void setServiceIcon(int icon) {
        Constants.serviceIcon = icon;
    }

    public int getServiceIcon() {
        return Constants.serviceIcon;
    }
}
