package net.pelvevik.androidcolocator.observer.location;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.google.android.gms.location.LocationResult;

import net.pelvevik.androidcolocator.common.Action;
import net.pelvevik.androidcolocator.common.ControlMessage;
import net.pelvevik.androidcolocator.common.MessageType;
import net.pelvevik.androidcolocator.messaging.AndroidGeoSettings;
import net.pelvevik.androidcolocator.messaging.LocationMessage;
import net.pelvevik.androidcolocator.server.ServerConnector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocationObserverTest {
    @Test
    public void geoSettingsRequestUpdatesAndLocationResultsBecomeLocationMessages()
            throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Both location permissions are granted before any settings arrive.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        List<Message> out = new ArrayList<>();
        ServerConnector host = new ServerConnector(app, null);
        host.handler = new Handler(Looper.getMainLooper(), out::add);
        LocationObserver observer = new LocationObserver(app, host);
        // No receiver is registered until geo settings arrive.
        assertEquals(0, shadowOf(app).getRegisteredReceivers().size());
        observer.getHandler().obtainMessage(ControlMessage.GEO_SETTINGS_MESSAGE.code,
                new AndroidGeoSettings.Builder().priority(AndroidGeoSettings.Priority.HIGH_ACCURACY)
                        .minTime(1000L).build()).sendToTarget();
        shadowOf(Looper.getMainLooper()).idle();

        // The settings register exactly one receiver.
        assertEquals(1, shadowOf(app).getRegisteredReceivers().size());
        // only this app can deliver: the receiver is not exported, the intent names the package
        assertEquals(Context.RECEIVER_NOT_EXPORTED,
                shadowOf(app).getRegisteredReceivers().get(0).flags & Context.RECEIVER_NOT_EXPORTED);

        // the fused provider delivers through the observer's PendingIntent; seen 2 s ago
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        Location location = new Location("fused");
        location.setLatitude(59.91);
        location.setLongitude(10.75);
        location.setAltitude(12);
        location.setAccuracy(5);
        location.setBearing(90);
        // Elapsed realtime was moved a minute forward above, so the fix can be dated 2 s back
        // without going below zero.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() - 2_000_000_000L);
        // FLAG_NO_CREATE finds only the observer's existing PendingIntent. If the action or
        // package differ it returns null and send fails.
        PendingIntent.getBroadcast(app, 0, new Intent(Action.GEO.toString()).setPackage(app.getPackageName()),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE).send(app, 0, new Intent().putExtra(
                "com.google.android.gms.location.EXTRA_LOCATION_RESULT",
                LocationResult.create(asList(location, new Location("fused")))));
        shadowOf(Looper.getMainLooper()).idle();

        // Both locations in the result become messages; only the first is checked.
        assertEquals(2, out.size());
        assertEquals(MessageType.LOCATION.code, out.get(0).what);
        LocationMessage message = (LocationMessage) out.get(0).obj;
        assertEquals(59.91, message.latitude, 0);
        assertEquals(10.75, message.longitude, 0);
        assertEquals(12, message.altitude, 0);
        assertEquals(5, message.horizontalAccuracy, 0);
        assertEquals(90, message.course, 0);
        // The timestamp is wall-clock time minus the fix's 2 s age, with 100 ms allowed for the
        // run.
        assertEquals(System.currentTimeMillis() - 2000, message.timestamp, 100);
    }
}

