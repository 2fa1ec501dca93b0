package net.pelvevik.androidcolocator.server;

import static android.os.Looper.getMainLooper;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;

import com.example.filmilyflutter.Device;
import com.neovisionaries.ws.client.WebSocket;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import net.pelvevik.androidcolocator.CoLocator;
import net.pelvevik.androidcolocator.common.ControlMessage;
import net.pelvevik.androidcolocator.common.Keys;
import net.pelvevik.androidcolocator.common.MessageType;
import net.pelvevik.androidcolocator.messaging.AndroidGeoSettings;
import net.pelvevik.androidcolocator.messaging.AndroidSettings;
import net.pelvevik.androidcolocator.messaging.ClientMessage;
import net.pelvevik.androidcolocator.messaging.GlobalSettings;
import net.pelvevik.androidcolocator.messaging.IBeacon;
import net.pelvevik.androidcolocator.messaging.LocationMessage;
import net.pelvevik.androidcolocator.messaging.ServerMessage;
import net.pelvevik.androidcolocator.messaging.WifiMessage;
import net.pelvevik.androidcolocator.observer.ConnectionObserver;
import net.pelvevik.androidcolocator.service.CoLocatorService;

import okio.ByteString;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import stubs.PositioningServer;

@RunWith(RobolectricTestRunner.class)
public class ServerConnectorTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences(Keys.PREFERENCE_FILE.toString(), 0);
    private CoLocatorService service;
    private ServerConnector connector;
    private PositioningServer server;

    /** The device starts the app while the server is out of reach: the connector retries in a second. */
    @Before
    public void startOffline() {
        Device.install(app);
        // No server is listening yet, so the first connect fails and a retry is scheduled.
        CoLocator.init(app, "testkey.colocator.net:443/socket", "testkey");
        shadowOf(getMainLooper()).idle();
        service = ReflectionHelpers.getField(CoLocator.instance(), "service");
        connector = service.connector;
        // Runs the connector thread's queued work so that the first attempt has happened.
        shadowOf(connector.getLooper()).idle();
    }

    @After
    public void stop() throws Exception {
        service.onDestroy();
        // Waits for the connector thread to end before the stub server is closed.
        connector.join(10000);
        if (server != null) {
            server.close();
        }
    }

    /** Waits, for ten seconds at most, while the device's clock runs and its main looper turns. */
    private static void until(BooleanSupplier condition) throws InterruptedException {
        // 200 rounds at most: 40 s of device clock in 200 ms steps, and about 10 s of real time.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(200));
            shadowOf(getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    private void serverComesUp() throws Exception {
        server = PositioningServer.start();
        // A retryDelay back at 1000 shows that a successful connect has reset the backoff.
        until(() -> connector.connected && connector.reconnector.retryDelay == 1000);
    }

    @Test
    public void rowsQueuedOfflineGoOutInOneClientMessageAndTheAnswerRemovesThem() throws Exception {
        WifiMessage wifi = new WifiMessage.Builder().bssid("02:00:00:00:00:01").rssi(-60).build();
        // These are queued before any server exists, so they wait in the cache.
        connector.handler.sendMessage(Message.obtain(connector.handler, MessageType.WIFI.code, wifi));
        CoLocator.instance().setAlias("user", "u1");
        CoLocator.instance().sendUserLocation(51.5, -0.12, 8, 1000);
        CoLocator.instance().setSurveyMode(true);
        CoLocator.instance().setExpiryTime(new Date(System.currentTimeMillis() + 3600000));
        shadowOf(connector.getLooper()).idle();
        MessageCache cache = ReflectionHelpers.getField(connector, "messageBuffer");
        // Two rows are cached while offline.
        assertEquals(2, cache.loadBatch().size());

        serverComesUp();
        ClientMessage sent = server.received.poll(10, SECONDS);
        assertEquals(Arrays.asList(wifi), sent.wifiMessage);
        assertEquals("u1", sent.alias.get(0).value);
        assertEquals(51.5, sent.userInputLocationMessage.get(0).latitude, 0);
        assertTrue(sent.sentTime > 0 && sent.surveryMode);
        assertEquals(connector.expiryTime, sent.capability.expiryTime);
        // The server's answer removes the sent rows from the cache.
        until(() -> cache.loadBatch().isEmpty());

        // later observations wait for the next batch, two minutes on
        IBeacon beacon = new IBeacon.Builder().major(1).minor(2).rssi(-70).build();
        connector.handler.sendMessage(Message.obtain(connector.handler, MessageType.IBEACON.code, beacon));
        // Moving the clock two minutes on fires the next batch.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
        assertEquals(Arrays.asList(beacon), server.received.poll(10, SECONDS).ibeaconMessage);
    }

    @Test
    public void serverMessagesSetTheDeviceIdAndTheObserversSettings() throws Exception {
        final List<Integer> codes = new CopyOnWriteArrayList<>();
        // Each control message the connector hands to listeners has its code recorded here.
        connector.addListener(new ConnectionObserver() {
            public Handler getHandler() {
                return new Handler(getMainLooper(), this);
            }

            public boolean handleMessage(Message message) {
                return codes.add(message.what);
            }
        });
        serverComesUp();
        UUID id = UUID.randomUUID();
        ByteBuffer bytes = ByteBuffer.allocate(16).putLong(id.getMostSignificantBits()).putLong(id.getLeastSignificantBits());
        // a message that carries the device id applies its radio silence and settings as well
        server.send(new ServerMessage.Builder()
                .globalSettings(new GlobalSettings.Builder().id(ByteString.of(bytes.array())).radioSilence(0L).build())
                .androidSettings(new AndroidSettings.Builder().geoSettings(new AndroidGeoSettings.Builder()
                        .priority(AndroidGeoSettings.Priority.HIGH_ACCURACY).build()).build()).build());
        until(() -> id.toString().equals(prefs.getString(Keys.COLOCATOR_ID.toString(), null)));
        assertEquals(id.toString(), CoLocator.instance().getDeviceId());
        until(() -> {
            shadowOf(getMainLooper()).idle();
            // ONLINE comes first. Settings that hold only geo settings also bring STOP_BT and
            // STOP_WIFI.
            return codes.size() == 4;
        });
        assertEquals(Arrays.asList(ControlMessage.ONLINE_MESSAGE.code, ControlMessage.GEO_SETTINGS_MESSAGE.code,
                ControlMessage.STOP_BT.code, ControlMessage.STOP_WIFI.code), codes);
        // no radio silence: each observation goes out at once
        LocationMessage location = new LocationMessage.Builder().latitude(1.0).longitude(2.0).build();
        connector.handler.sendMessage(Message.obtain(connector.handler, MessageType.LOCATION.code, location));
        // No clock advance is needed: with radioSilence 0 the observation is sent at once.
        assertEquals(Arrays.asList(location), server.received.poll(10, SECONDS).locationMessage);
    }

    @Test
    public void aDroppedConnectionIsRetriedWithADelayGrowingBy1point2UpToAnHour() throws Exception {
        serverComesUp();
        ReconnectManager reconnector = connector.reconnector;
        // The first drop is retried at the short delay.
        server.drop();
        until(() -> server.opened.size() > 1 && connector.connected);
        // from two seconds on an alarm wakes the retry, and the delay stops at an hour
        reconnector.retryDelay = 3500000;
        // Example: 3500000 * 1.2 = 4200000 ms, which is capped at INTERVAL_HOUR, 3600000 ms.
        server.drop();
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        until(() -> reconnector.retryDelay == AlarmManager.INTERVAL_HOUR
                && shadowOf(alarms).peekNextScheduledAlarm() != null);
        // Firing the alarm runs the retry without waiting out the hour.
        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
        until(() -> server.opened.size() > 2 && connector.connected && reconnector.retryDelay == 1000);
        // Each retry multiplies the delay by 1.2: 1000, 1200, 1440.
        reconnector.reconnect();
        assertEquals(1200, reconnector.retryDelay);
        reconnector.reconnect();
        assertEquals(1440, reconnector.retryDelay);
    }

    @Test
    public void aBatchCachedWholeAfterAFailedSendGoesOutAgain() throws Exception {
        WifiMessage wifi = new WifiMessage.Builder().bssid("02:00:00:00:00:01").rssi(-60).build();
        // A whole ClientMessage cached before the connection exists must be sent once the server
        // is up.
        connector.handler.sendMessage(Message.obtain(connector.handler, MessageType.CLIENT.code,
                new ClientMessage.Builder().wifiMessage(Arrays.asList(wifi)).build()));
        shadowOf(connector.getLooper()).idle();
        serverComesUp();
        assertEquals(Arrays.asList(wifi), server.received.poll(10, SECONDS).wifiMessage);
    }

    @Test
    public void anObservationQueuedBehindTheSendTimerIsKept() throws Exception {
        serverComesUp();
        // With the looper paused, the observation is queued behind the send timer that the
        // two-minute advance makes due.
        shadowOf(connector.getLooper()).pause();
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
        IBeacon beacon = new IBeacon.Builder().major(1).minor(2).rssi(-70).build();
        connector.handler.sendMessage(Message.obtain(connector.handler, MessageType.IBEACON.code, beacon));
        shadowOf(connector.getLooper()).unPause();
        shadowOf(connector.getLooper()).idle();
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
        assertEquals(Arrays.asList(beacon), server.received.poll(10, SECONDS).ibeaconMessage);
    }

    @Test
    public void dozeIsHandledOnTheConnectorThreadAndLeavingItClosesTheOldSocket() throws Exception {
        serverComesUp();
        WebSocket old = connector.socket;
        PowerManager power = app.getSystemService(PowerManager.class);
        // The broadcast is received on the main looper but must not act there; the connection
        // stays up until the connector thread runs.
        shadowOf(connector.getLooper()).pause();
        shadowOf(power).setIsDeviceIdleMode(true);
        app.sendBroadcast(new Intent(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED));
        shadowOf(getMainLooper()).idle();
        assertTrue(connector.connected);
        shadowOf(connector.getLooper()).unPause();
        shadowOf(connector.getLooper()).idle();
        assertFalse(connector.connected);

        shadowOf(power).setIsDeviceIdleMode(false);
        app.sendBroadcast(new Intent(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED));
        // Leaving doze opens a new socket, and the old one must be closed as well.
        until(() -> connector.connected && connector.socket != old);
        until(() -> !old.isOpen());
    }
}
