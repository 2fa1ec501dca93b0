package net.pelvevik.androidcolocator.service;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.os.Build;
import android.service.notification.StatusBarNotification;

/**
 * What the ServerConnector needs to put the service in the foreground: the service, and the
 * notification's text, icon and channel as the app set them (null, -1 or null when unset).
 */
public final class ForegroundNotifier {
    /**
     * The id ServerConnector starts the foreground notification with.
     */
    public static final int NOTIFICATION_ID = 1;

    public final Service service;
    public final Context context;
    public final String text;
    public final int icon;
    public final String channelId;

    public ForegroundNotifier(final Service service, final Context context, final String text,
                              final int icon, final String channelId) {
        this.service = service;
        this.context = context;
        this.text = text;
        this.icon = icon;
        this.channelId = channelId;
    }

    /**
     * Whether the service now runs in the foreground, as the system reports it: its notification
     * is showing with the foreground-service flag, or, before API 23, the running service is
     * marked foreground.
     */
    @SuppressWarnings("deprecation")
    public boolean isForeground() {
        // getActiveNotifications exists only from API 23, so older versions fall back to the
        // running-service list.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final NotificationManager manager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            for (StatusBarNotification notification : manager.getActiveNotifications()) {
                // A matching id without the flag means the notification shows but the service is
                // not in the foreground.
                if (notification.getId() == NOTIFICATION_ID
                        && (notification.getNotification().flags
                        & Notification.FLAG_FOREGROUND_SERVICE) != 0) {
                    return true;
                }
            }
            return false;
        }
        final ActivityManager manager =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE removes the limit on the list, so this service cannot be left out of
        // it.
        for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
            // The first entry for this class decides. With no entry, the service counts as not in
            // the foreground.
            if (info.service.getClassName().equals(service.getClass().getName())) {
                return info.foreground;
            }
        }
        return false;
    }
}
