/*
 * A process-wide singleton checks that the app holds the permissions it needs, writes the server
 * socket URI into the private preference file, and starts and binds CoLocatorService. Aliases,
 * user locations, expiry time and survey mode are always recorded here and forwarded to the
 * service only while bound; ServiceConnector replays everything recorded once the connection comes
 * up. setExpiryTime also schedules a wakeup alarm whose broadcast ExpiryReceiver turns into
 * destroy(), which unbinds and stops the service and unregisters that receiver. init must run
 * first, because instance() returns null until then.
 */
package net.pelvevik.androidcolocator;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.pelvevik.androidcolocator.common.Action;
import net.pelvevik.androidcolocator.common.Keys;
import net.pelvevik.androidcolocator.common.Logger;
import net.pelvevik.androidcolocator.service.CoLocatorService;

public class CoLocator {

  /**
   * Replaced by every init call, so only the latest instance is reachable through instance().
   */
  private static CoLocator sInstance;
  private static boolean debugEnabled = false;
  private final Application application;
  /**
   * Holds only the latest value per key, because a repeated key overwrites the earlier value
   * before the replay.
   */
  private final Map<String, String> aliases = new HashMap<>();
  /**
   * Nothing here ever clears this list, so each new connection resends every location recorded
   * since init.
   */
  private final List<UserLocation> userLocations = new ArrayList<>();
  private final ServiceConnector serviceConnection;
  private final ExpiryReceiver expiryReceiver;
  /**
   * Assigned when the connection comes up and kept after a disconnect, which is why getDeviceId
   * checks it for null instead of checking bound.
   */
  private CoLocatorService service;
  private boolean bound;
  /**
   * Boxed so that null means never set, which tells onServiceConnected to skip replaying the
   * value.
   */
  private Long expiryTime;
  private Boolean surveyMode;

  private CoLocator(Application application) {
    this.application = application;
    serviceConnection = new ServiceConnector();
    expiryReceiver = new ExpiryReceiver();
  }

  /**
   * Throws an unchecked SecurityException, which aborts init before the URI is written or the
   * service is started.
   */
  private static void checkPermission(Application application, String permission) {
    if (application.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
      throw new SecurityException("Permission " + permission + " is required");
    }
  }

  public static void init(Application application, String providerId) {
    init(application, providerId+".positioning.example:443/socket", providerId);
  }

  @SuppressWarnings("ResultOfMethodCallIgnored")
  public static void init(Application application, String hostname, String providerId) {

    // Assigned before the permission checks, so instance() is non-null even when a check throws
    // and the service is never bound.
    sInstance = new CoLocator(application);

    checkPermission(application, Manifest.permission.INTERNET);
    checkPermission(application, Manifest.permission.ACCESS_NETWORK_STATE);
    checkPermission(application, Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS);
    checkPermission(application, Manifest.permission.BLUETOOTH);
    checkPermission(application, Manifest.permission.BLUETOOTH_ADMIN);
    checkPermission(application, Manifest.permission.ACCESS_WIFI_STATE);
    checkPermission(application, Manifest.permission.CHANGE_WIFI_STATE);

    final SharedPreferences.Editor editor = sInstance.application.getSharedPreferences(
        Keys.PREFERENCE_FILE.toString(), Context.MODE_PRIVATE).edit();
    editor.putString(Keys.URI.toString(), "wss://" + hostname + "/" + providerId);
    editor.apply();

    try {
      Intent serviceIntent = new Intent(application, CoLocatorService.class);
      // The service is started as well as bound, so unbinding alone does not stop it; destroy()
      // calls stopService for that reason. It is bound first, so a start refused while the app is
      // in the background still leaves it bound.
      application.bindService(serviceIntent, sInstance.serviceConnection, Context.BIND_AUTO_CREATE);
      application.startService(serviceIntent);
    } catch (IllegalStateException e) {
      Logger.log();
    }
  }

  public static CoLocator instance() {
    return sInstance;
  }

  public static boolean isDebugging() {
    return debugEnabled;
  }

  public static void setDebugging(boolean debugging) {
    debugEnabled = debugging;
  }

  /**
   * This is static and writes to the same preference file, so it can be called before init. A null
   * channelId leaves any earlier stored channel id in place. commit writes synchronously, unlike
   * the apply used in init.
   */
  public static void setServiceNotificationInfo(Application app, String notificationText, int iconResourceID, String channelId) {
    final SharedPreferences prefs = app.getSharedPreferences(Keys.PREFERENCE_FILE.toString(),
            Context.MODE_PRIVATE);
    final SharedPreferences.Editor e = prefs.edit();
    e.putString(Keys.NOTIFICATION_TEXT.toString(), notificationText);
    e.putInt(Keys.NOTIFICATION_ICON.toString(), iconResourceID);
    if(channelId != null) {
      e.putString(Keys.NOTIFICATION_CHANNEL_ID.toString(), channelId);
    }
    e.commit();
  }

  /**
   * Leaves sInstance, the recorded aliases and locations, and the stored expiry and survey values
   * untouched.
   */
  public void destroy() {
    try {
      application.unbindService(serviceConnection);
    } catch (IllegalArgumentException e) {
      // Service was not bound
    }
    // Later calls are kept in the lists instead of going to the stopped service.
    bound = false;
    Intent serviceIntent = new Intent(application, CoLocatorService.class);
    application.stopService(serviceIntent);

    try {
      application.unregisterReceiver(expiryReceiver);
    } catch (IllegalArgumentException e) {
      // Receiver was not registered
    }
  }

  /**
   * Returns an empty string both before the first connection and when the connector has no id yet.
   */
  public String getDeviceId() {
    final UUID id = service != null ? service.connector.deviceId : null;
    return id == null ? "" : id.toString();
  }

  public void sendUserLocation(double latitude, double longitude, double accuracy,
      long timestamp) {
    // The location is recorded even when it is also sent right away, so a later reconnect sends it
    // a second time.
    userLocations.add(new UserLocation(latitude, longitude, accuracy, timestamp));
    if (bound) {
      service.sendUserLocation(latitude, longitude, accuracy, timestamp);
    }
  }

  public void setAlias(String key, String value) {
    aliases.put(key, value);
    if (bound) {
      service.sendAlias(key, value);
    }
  }

  public void setExpiryTime(Date expiryTime) {
    // A date already in the past is clamped to a zero delay, so the alarm fires at once. For a
    // date 30 s ahead the alarm is set for elapsedRealtime() + 30000; using elapsed time means
    // changes to the wall clock do not move it.
    long delay = Math.max(0, expiryTime.getTime() - System.currentTimeMillis());
    final AlarmManager alarmService = (AlarmManager) application.getSystemService(
        Context.ALARM_SERVICE);
    final IntentFilter intentFilter = new IntentFilter(Action.EXPIRE.toString());
    final Intent gracefulShutdownIntent = new Intent(
        Action.EXPIRE.toString());
    application.registerReceiver(expiryReceiver, intentFilter);
    // Request code 0 and the same action give the same PendingIntent on every call, so setting the
    // alarm again replaces the earlier one.
    final PendingIntent pendingIntent = PendingIntent.getBroadcast(application, 0,
        gracefulShutdownIntent,
        PendingIntent.FLAG_UPDATE_CURRENT);

    alarmService.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
        SystemClock.elapsedRealtime() + delay, pendingIntent);

    this.expiryTime = expiryTime.getTime();
    if (bound) {
      service.setExpiryTime(expiryTime.getTime());
    }
  }

  public void setSurveyMode(boolean mode) {
    surveyMode = mode;
    if (bound) {
      service.setSurveyMode(mode);
    }
  }

  private class ServiceConnector implements ServiceConnection {

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
      final CoLocatorService.LocalBinder binder
          = (CoLocatorService.LocalBinder) iBinder;
      // The expiry and survey values are pushed before bound turns true, and the recorded aliases
      // and locations are pushed after it.
      service = binder.getService();

      if (expiryTime != null) {
        service.setExpiryTime(expiryTime);
      }
      if (surveyMode != null) {
        service.setSurveyMode(surveyMode);
      }

      bound = true;

      if (!aliases.isEmpty()) {
        for (Map.Entry<String, String> entry : aliases.entrySet()) {
          service.sendAlias(entry.getKey(), entry.getValue());
        }
      }
      if (!userLocations.isEmpty()) {
        for (UserLocation location : userLocations) {
          service.sendUserLocation(location.latitude, location.longitude, location.accuracy,
              location.timestamp);
        }
      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName arg0) {
      // From here until the next onServiceConnected, public calls only record their values.
      bound = false;
    }
  }

  /**
   * Snapshot of one sendUserLocation call, kept so it can be replayed on connect.
   */
  private final class UserLocation {

    double latitude, longitude, accuracy;
    long timestamp;

    UserLocation(double latitude, double longitude, double accuracy,
        long timestamp) {
      this.latitude = latitude;
      this.longitude = longitude;
      this.accuracy = accuracy;
      this.timestamp = timestamp;
    }

  }

  /**
   * Registered dynamically in setExpiryTime; destroy() unregisters it, so it handles one expiry
   * broadcast per registration.
   */
  private class ExpiryReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
      Logger.log();
      destroy();
    }
  }
}
