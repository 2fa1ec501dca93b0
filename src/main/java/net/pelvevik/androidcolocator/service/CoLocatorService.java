package net.pelvevik.androidcolocator.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import java.util.Collections;

import net.pelvevik.androidcolocator.common.Logger;
import net.pelvevik.androidcolocator.common.MessageType;
import net.pelvevik.androidcolocator.messaging.UserInputLocationMessage;
import net.pelvevik.androidcolocator.server.ServerConnector;

/**
 * Runs the ServerConnector thread for as long as the service lives. Every call is posted to that
 * thread, so it runs after the connector has set up its handler, cache and observers, and never
 * races the connector's own work.
 */
public final class CoLocatorService extends Service {
    /**
     * The preferences file ServerConnector reads its aliases from at start.
     */
    private static final String ALIAS_FILE = "net.pelvevik.androidcolocator";

    private final IBinder binder = new LocalBinder();
    public ServerConnector connector;
    private Handler connectorThread;

    public final class LocalBinder extends Binder {
        public CoLocatorService getService() {
            return CoLocatorService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.log();
        connector = new ServerConnector(this, this);
        // getLooper waits until the started thread has created its looper, so start must come
        // first.
        connector.start();
        // Messages posted here are handled only once onLooperPrepared has returned.
        connectorThread = new Handler(connector.getLooper());
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        Logger.log();
        // Teardown runs on the connector thread after every call already posted. super.onDestroy
        // below does not wait for it.
        connectorThread.post(new Runnable() {
            @Override
            public void run() {
                connector.locationObserver.stop();
                connector.bluetoothAdvertiser.stop();
                connector.bluetoothScanner.stop();
                connector.wifiObserver.stop();
                // This is tried even if the observer never registered. The exception for that case
                // is swallowed.
                try {
                    unregisterReceiver(connector.wifiObserver);
                } catch (IllegalArgumentException e) {
                    // Not registered
                }
                // The handler is null until the observer creates it, so there may be no looper to
                // quit.
                if (connector.wifiObserver.handler != null) {
                    connector.wifiObserver.handler.getLooper().quitSafely();
                }
                // Pending reconnects are cancelled before the socket closes, so nothing reopens
                // the connection after shutdown.
                connector.reconnector.cancelReconnect();
                if (connector.socket != null) {
                    // Without its listener the closing socket schedules no reconnect.
                    connector.socket.clearListeners();
                    connector.socket.disconnect();
                }
                // This must come last. quitSafely takes no new messages, so any step posted after
                // it would never run.
                connector.quitSafely();
            }
        });
        super.onDestroy();
    }

    public void sendUserLocation(final double latitude, final double longitude,
                                 final double accuracy, final long timestamp) {
        final UserInputLocationMessage location = new UserInputLocationMessage.Builder()
                .latitude(latitude)
                .longitude(longitude)
                .accuracy(accuracy)
                .timestamp(timestamp)
                .build();
        connectorThread.post(new Runnable() {
            @Override
            public void run() {
                // dispatchMessage handles the message at once on this thread, rather than queueing
                // it behind the connector's own messages.
                connector.handler.dispatchMessage(Message.obtain(connector.handler,
                        MessageType.USER_LOCATION.code, location));
            }
        });
    }

    /**
     * The alias is kept for every later connection and start. While connected it is sent at once;
     * otherwise the next connection sends it with the others.
     */
    public void sendAlias(final String key, final String value) {
        connectorThread.post(new Runnable() {
            @Override
            public void run() {
                // The map is updated at once. apply writes the preferences file in the background,
                // so a failed write only loses the alias on the next start.
                connector.aliases.put(key, value);
                getSharedPreferences(ALIAS_FILE, Context.MODE_PRIVATE).edit()
                        .putString(key, value)
                        .apply();
                if (connector.connected) {
                    connector.sendAliases(Collections.singletonMap(key, value));
                }
            }
        });
    }

    public void setExpiryTime(final long expiryTime) {
        // The field is written on the connector thread, in order with the other posted calls.
        connectorThread.post(new Runnable() {
            @Override
            public void run() {
                connector.expiryTime = expiryTime;
            }
        });
    }

    public void setSurveyMode(final boolean surveyMode) {
        connectorThread.post(new Runnable() {
            @Override
            public void run() {
                connector.surveyMode = surveyMode;
            }
        });
    }
}
