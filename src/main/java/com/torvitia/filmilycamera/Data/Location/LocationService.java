package com.torvitia.filmilycamera.Data.Location;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.torvitia.filmilycamera.Constants;

/**
 * Started service that follows the device's location through the GPS and network providers and
 * broadcasts every fix as a "VideoLocation" intent with the Location in the extra "location". The
 * broadcasts are limited to this app's package, so the capture screen's not-exported receiver gets
 * them and no other app does.
 */
public class LocationService extends Service {

    private static final String TAG = "LocationService";

    private LocationManager locationManager;

    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            broadcastLocation(location);
        }

        // Abstract before API 29, so they are implemented here for older devices.
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    /**
     * Requests updates once per service instance; later startService calls reach the running
     * service and change nothing.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        String[] providers = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
        Location lastKnown = null;
        for (String provider : providers) {
            // Providers the device lacks are skipped, since requestLocationUpdates throws for a
            // provider name it does not know.
            if (!locationManager.getAllProviders().contains(provider))
                continue;
            try {
                // A minimum distance of 0 means updates come at the interval whether or not the
                // device moves.
                locationManager.requestLocationUpdates(provider,
                        Constants.LOCATION_INTERVAL, 0, locationListener);
                // The newest fix any provider still holds is sent at once, so a recording started
                // before the first update already has a position.
                Location location = locationManager.getLastKnownLocation(provider);
                // Only the newest of the providers' cached fixes is kept, compared by fix time.
                if (location != null && (lastKnown == null || location.getTime() > lastKnown.getTime()))
                    lastKnown = location;
            } catch (SecurityException e) {
                // Without the location permission the service sends nothing.
                Log.e(TAG, "No location permission for " + provider);
            }
        }

        // Sent after the loop, so at most one cached fix goes out rather than one per provider.
        if (lastKnown != null)
            broadcastLocation(lastKnown);
    }

    private void broadcastLocation(Location location) {
        Intent intent = new Intent("VideoLocation");
        intent.putExtra("location", location);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        // Both providers share one listener, so this single call stops updates from both.
        if (locationManager != null)
            locationManager.removeUpdates(locationListener);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; clients start and stop the service instead.
        return null;
    }
}
