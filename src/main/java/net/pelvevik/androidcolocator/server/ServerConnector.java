package net.pelvevik.androidcolocator.server;

import android.Manifest;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Base64;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.neovisionaries.ws.client.HostnameUnverifiedException;
import com.neovisionaries.ws.client.OpeningHandshakeException;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;
import com.squareup.wire.Message;
import com.squareup.wire.Wire;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.SSLContext;

import net.pelvevik.androidcolocator.CoLocator;
import net.pelvevik.androidcolocator.common.Action;
import net.pelvevik.androidcolocator.common.ControlMessage;
import net.pelvevik.androidcolocator.common.Keys;
import net.pelvevik.androidcolocator.common.Logger;
import net.pelvevik.androidcolocator.common.MessageType;
import net.pelvevik.androidcolocator.common.TimeSource;
import net.pelvevik.androidcolocator.messaging.AliasMessage;
import net.pelvevik.androidcolocator.messaging.AndroidWifiSettings;
import net.pelvevik.androidcolocator.messaging.Battery;
import net.pelvevik.androidcolocator.messaging.Bluetooth;
import net.pelvevik.androidcolocator.messaging.Capability;
import net.pelvevik.androidcolocator.messaging.ClientMessage;
import net.pelvevik.androidcolocator.messaging.EddystoneBeacon;
import net.pelvevik.androidcolocator.messaging.IBeacon;
import net.pelvevik.androidcolocator.messaging.LocationMessage;
import net.pelvevik.androidcolocator.messaging.ServerMessage;
import net.pelvevik.androidcolocator.messaging.UserInputLocationMessage;
import net.pelvevik.androidcolocator.messaging.WifiMessage;
import net.pelvevik.androidcolocator.messaging.WifiRTTMessage;
import net.pelvevik.androidcolocator.observer.ConnectionObserver;
import net.pelvevik.androidcolocator.observer.bluetooth.BluetoothScanner;
import net.pelvevik.androidcolocator.observer.location.LocationObserver;
import net.pelvevik.androidcolocator.observer.bluetooth2.BluetoothObserver;
import net.pelvevik.androidcolocator.observer.wifi.WifiObserver;
import net.pelvevik.androidcolocator.service.ForegroundNotifier;

import org.altbeacon.beacon.BeaconTransmitter;

/**
 * The main structure and thread for the library that receives messages from the observers and
 * determines if they need to be sent to the server. This class also takes dynamic scan settings
 * from the server and distributes them to the various observers that they effect. It takes care
 * of buffering messages if it is unable to get through to the server and restoring them if the
 * connection returns.
 */
public final class ServerConnector extends HandlerThread {
    /**
     * Aliases are read from a preferences file named after the package, which is separate from the
     * file used for settings and the device id.
     */
    private final String aliasFile = "net.pelvevik.androidcolocator";

    public final Context context;
    private Uri serverUri;

    final PowerManager powerManager;
    private boolean deviceIdle = false;
    private int messagesSent = 0;

    public ReconnectManager reconnector;
    public WebSocket socket;
    public boolean connected = false;
    public final Map<String, String> aliases = new HashMap<>();
    final Set<ConnectionObserver> listeners = new HashSet<>();
    public Handler handler;
    /**
     * This holds the cache keys sent in the last batch, which wait for the server's reply before
     * removal.
     */
    private List<Integer> pendingKeys = new ArrayList<>();
    private final Intent statsIntent = new Intent(Action.BROADCAST_ACTION_STATS.toString());

    private MessageCache messageBuffer;
    private Wire messageCodec;
    public LocationObserver locationObserver;
    public BluetoothObserver bluetoothAdvertiser;
    public BluetoothScanner bluetoothScanner;
    public WifiObserver wifiObserver;

    /**
     * By default batches are sent every 120000 ms, which is two minutes, until the server sends
     * its own radio silence value.
     */
    private Long radioSilenceMillis = 120000L;
    private Long lastExpiryTime;
    public UUID deviceId;
    public Long expiryTime;
    public boolean surveyMode = false;

    // The latest battery level of the device
    private int batteryLevel = -1;

    private Boolean hasBle;
    private Boolean canAdvertise;
    private Boolean isBtOn;
    private Boolean hasLocationPermission;
    private Boolean isGpsOn;
    private Boolean foregroundServiceOn;
    private Boolean rttSupported;

    private ForegroundNotifier foregroundNotifier;

    /**
     * The main connector constructor
     *
     * @param context The context for the connector
     */
    public ServerConnector(final Context context, final Service service) {
        super("Server_Connector");
        this.context = context;

        powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        foregroundNotifier = new ForegroundNotifier(service, context, getNotificationText(),
                getNotificationIcon(), getNotificationChannelId());

        try {
            SharedPreferences pref =
                    context.getSharedPreferences(aliasFile, Context.MODE_PRIVATE);

            Map<String, ?> aliasPrefs = pref.getAll();

            if (aliasPrefs != null) {
                for (Map.Entry<String, ?> entry : aliasPrefs.entrySet()) {
                    // Every entry in that file is taken as an alias, and each value is converted
                    // to a string.
                    aliases.put(entry.getKey(), entry.getValue().toString());
                }
            }

        } catch (Exception e1) {
            Logger.log();
        }
    }

    /**
     * Encodes a String to be added to a Uri
     *
     * @param value The String to encode.
     * @return The encoded String.
     */
    private static String encodeValue(String value) {
        // These characters are removed rather than escaped before URL encoding. For example, "a
        // b#c" becomes "abc".
        char[] specials = new char[]{'"', '<', '>', '#', '%', '{', '}', '|', '^', '~', '[', ']',
                '`', ' '};

        for (char aSpecial : specials) {
            value = value.replace(String.valueOf(aSpecial), "");
        }

        value = value.replace("'", "");

        String encodedValue = "";

        try {
            encodedValue = URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Logger.logError();
        }

        return encodedValue;
    }

    /**
     * Builds the Uri used to connect to the server from the initial starting Uri and the device id
     *
     * @param serverUri The device Uri where messages should be sent.
     * @param deviceId  The device id if one has been given.
     * @return A Uri containing the Uri of the server, the device id and the phone type.
     * @throws URISyntaxException The Uri is not possible to connect to the server.
     */
    private URI buildUri(Uri serverUri, UUID deviceId) throws URISyntaxException {
        // Spaces in the model name become dashes before encoding, so a model such as "Pixel 3" is
        // sent as "Pixel-3" rather than losing its space.
        String model = Build.MODEL.replace(" ", "-");
        String version = Integer.toString(Build.VERSION.SDK_INT);
        String androidId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        String queryString = "model=" + encodeValue(model)
                + "&os=" + encodeValue("android")
                + "&version=" + encodeValue(version)
                + "&androidid=" + encodeValue(androidId);

        if (deviceId != null) {
            // The id is added only when one has been stored or received. Its absence presumably
            // lets the server issue one.
            queryString += "&id=" + deviceId;
        }

        // Add the network information as a query parameter
        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // The network type is omitted when no network is active.
        queryString += activeNetworkInfo != null
                ? "&networkType=" + encodeValue(activeNetworkInfo.getTypeName())
                : "";

        // Add the library's version parameter
        queryString += "&libVersion=" + encodeValue("2.1.2-2-g5765d58");

        // The scheme is always wss. The host, port and path come from the stored URI, and any user
        // info or fragment is dropped. The query is already encoded, so it is appended as it is
        // rather than quoted a second time.
        return URI.create(new URI("wss",
                null, serverUri.getHost(), serverUri.getPort(), serverUri.getPath(), null,
                null).toString() + "?" + queryString);
    }

    /**
     * Sends a message on to any listening observers
     *
     * @param what    The type of control message from @ControlMessage
     * @param message A message to be sent on.
     */
    private void notifyListeners(int what, Message message) {
        for (ConnectionObserver listener : listeners) {
            Handler h = listener.getHandler();

            // Each listener gets its own obtained Message because one android.os.Message cannot be
            // queued on two handlers.
            android.os.Message messageToSend = android.os.Message.obtain(listener.getHandler(), what,
                    message);

            // Listeners whose handler thread has died are skipped, so a send never goes to a dead
            // looper.
            if (h != null && h.getLooper() != null && h.getLooper().getThread().isAlive() &&
                    messageToSend != null) {
                h.sendMessage(messageToSend);
            } else {
                Logger.log();
            }
        }
    }

    /**
     * Handles the server messages received from the server and calls various other methods
     * to action different parts of it if necessary.
     *
     * @param serverMessage The received server message.
     */
    private void handleServerMessage(ServerMessage serverMessage) {
        if (serverMessage != null) {
            // Store the server message
            final SharedPreferences pref =
                    context.getSharedPreferences(Keys.PREFERENCE_FILE.toString(),
                            Context.MODE_PRIVATE);

            final SharedPreferences.Editor editor = pref.edit();
            final String serverMessageEncoded =
                    Base64.encodeToString(serverMessage.toByteArray(), Base64.DEFAULT);
            // The raw server message is saved so onLooperPrepared can replay it on the next start.
            // The settings then apply before any connection exists.
            editor.putString(Keys.STORED_SETTINGS.toString(), serverMessageEncoded);
            editor.apply();

            Logger.log();

            if (serverMessage.globalSettings != null
                    || serverMessage.androidSettings != null) {
                Logger.log();
            }

            if (serverMessage.globalSettings != null) {
                if (serverMessage.globalSettings.id != null
                        && serverMessage.globalSettings.id != null) {
                    ByteBuffer idBuffer =
                            ByteBuffer.wrap(serverMessage.globalSettings.id.toByteArray());

                    // The id must hold at least 16 bytes: the first 8 become the most significant
                    // half of the UUID and the next 8 the least significant half. A shorter id
                    // makes ByteBuffer throw BufferUnderflowException, and nothing in this method
                    // catches it.
                    UUID uuid = new UUID(idBuffer.getLong(), idBuffer.getLong());
                    Logger.log();
                    deviceId = uuid;

                    //Persist the id received from the server.
                    Logger.log();
                    final SharedPreferences sharedPreferences =
                            context.getSharedPreferences(Keys.PREFERENCE_FILE.toString(),
                                    Context.MODE_PRIVATE);

                    final SharedPreferences.Editor sharedPreferenceEditor =
                            sharedPreferences.edit();

                    sharedPreferenceEditor.putString(Keys.COLOCATOR_ID.toString(),
                            uuid.toString());

                    sharedPreferenceEditor.apply();
                }
                // A message that carries a device id has its radio silence and android settings
                // applied as well, both when received and when replayed at startup.
                if (serverMessage.globalSettings.radioSilence != null) {
                    radioSilenceMillis = serverMessage.globalSettings.radioSilence;

                    // A zero value is stored without calling scheduleSend. Any timer already
                    // posted keeps running until it fires once more and scheduleSend sees the
                    // zero.
                    if (radioSilenceMillis != 0) {
                        scheduleSend();
                    }
                }
            }

            if (serverMessage.androidSettings != null) {
                if (serverMessage.androidSettings.geoSettings != null) {
                    // Every settings category is always sent to the listeners. A missing category
                    // sends its STOP code, so observers shut down whatever the server no longer
                    // configures.
                    notifyListeners(ControlMessage.GEO_SETTINGS_MESSAGE.code,
                            serverMessage.androidSettings.geoSettings);
                } else {
                    notifyListeners(ControlMessage.STOP_GEO.code, null);
                }

                if (serverMessage.androidSettings.beaconSettings != null) {
                    notifyListeners(ControlMessage.BT_SETTINGS_MESSAGE.code,
                            serverMessage.androidSettings.beaconSettings);
                } else {
                    notifyListeners(ControlMessage.STOP_BT.code, null);
                }

                int wifiCtrlMsg = ControlMessage.STOP_WIFI.code;
                AndroidWifiSettings wifiSettings = null;
                    if (serverMessage.androidSettings.wifiSettings != null) {
                        wifiCtrlMsg = ControlMessage.WIFI_SETTINGS_MESSAGE.code;
                        wifiSettings = serverMessage.androidSettings.wifiSettings;
                    }
                notifyListeners(wifiCtrlMsg, wifiSettings);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // A foreground notification needs an icon, text and channel id. Without all
                    // three, the foreground change is skipped, and so is any later work in this
                    // method.
                    if (foregroundNotifier.icon == -1 || foregroundNotifier.text == null ||
                            foregroundNotifier.channelId == null) {
                        Logger.log();
                        return;
                    }

                    // A missing foregroundService flag counts as false, which stops foreground
                    // mode if it is on.
                    boolean foreground = serverMessage.androidSettings.foregroundService != null &&
                            serverMessage.androidSettings.foregroundService;
                    // startForeground or stopForeground is called only when the wanted state
                    // differs from the current one. A repeated message therefore does not re-post
                    // the notification.
                    if (foregroundNotifier.isForeground() != foreground) {
                        if (foreground) {
                            final NotificationCompat.Builder notificationBuilder =
                                    new NotificationCompat.Builder(foregroundNotifier.context,
                                            foregroundNotifier.channelId)
                                            .setSmallIcon(foregroundNotifier.icon)
                                            .setContentText(foregroundNotifier.text)
                                            .setOngoing(true)
                                            .setCategory(NotificationCompat.CATEGORY_SERVICE);

                            // The same notification id is reused, so a later startForeground replaces
                            // this notification rather than adding one.
                            foregroundNotifier.service.startForeground(
                                    ForegroundNotifier.NOTIFICATION_ID, notificationBuilder.build());
                        } else {
                            foregroundNotifier.service.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Schedule the sends to happen at the interval specified by the server
     */
    private void scheduleSend() {
        // This clears only the timer Runnable, posted with this connector as its token; observer
        // messages still waiting for handleMessage stay queued.
        handler.removeCallbacksAndMessages(this);

        // A radio silence of zero turns the timer off. In that mode queueMessage sends straight
        // away instead of batching.
        if (radioSilenceMillis != 0) {
            handler.postAtTime(new Runnable() {
                @Override
                public void run() {
                    sendMessages();
                    // The task reschedules itself, so there is only ever one pending send. That
                    // holds because scheduleSend always clears the pending timer first.
                    scheduleSend();
                }
            }, this, SystemClock.uptimeMillis() + radioSilenceMillis);
        }
    }

    /**
     * Builds a client message ready to be and then sends the message on to the server
     */
    private void sendMessages() {
        if (ensureConnected()) {
            List<LocationMessage> locationMessages = new ArrayList<>();
            List<Bluetooth> bluetoothMessages = new ArrayList<>();
            List<IBeacon> ibeaconMessages = new ArrayList<>();
            List<WifiMessage> wifiMessages = new ArrayList<>();
            List<AliasMessage> aliasMessages = new ArrayList<>();
            List<UserInputLocationMessage> userInputLocationMessages = new ArrayList<>();
            List<WifiRTTMessage> wifiRttMessages = new ArrayList<>();
            List<EddystoneBeacon> eddystoneMessages = new ArrayList<>();

            // Keys taken from this batch are kept in pendingKeys. The cache removes them only when
            // onFrame sees the server reply, so unacknowledged data stays cached.
            Map<Integer, android.os.Message> messages = messageBuffer.loadBatch();
            Capability unsentCapability = null;
            if (messages.isEmpty()) {
                // An empty cache sends nothing at all, not even battery or capability changes.
                // Those wait until there is data to send.
                return;
            }

            for (Map.Entry<Integer, android.os.Message> entry : messages.entrySet()) {
                try {
                    android.os.Message nextMessage = entry.getValue();
                    if (nextMessage != null) {
                        int type = nextMessage.what;
                        switch (MessageType.fromCode(type)) {
                            case LOCATION:
                                locationMessages.add((LocationMessage) nextMessage.obj);
                                break;
                            case BLUETOOTH:
                                bluetoothMessages.add((Bluetooth) nextMessage.obj);
                                break;
                            case IBEACON:
                                ibeaconMessages.add((IBeacon) nextMessage.obj);
                                break;
                            case WIFI:
                                wifiMessages.add((WifiMessage) nextMessage.obj);
                                break;
                            case ALIAS:
                                aliasMessages.add((AliasMessage) nextMessage.obj);
                                break;
                            case USER_LOCATION:
                                userInputLocationMessages.add((UserInputLocationMessage) nextMessage.obj);
                                break;
                            case WIFI_RTT:
                                wifiRttMessages.add((WifiRTTMessage) nextMessage.obj);
                                break;
                            case EDDYSTONE:
                                eddystoneMessages.add((EddystoneBeacon) nextMessage.obj);
                                break;
                            case CLIENT:
                                // A batch whose send failed was stored whole; its observations
                                // go out again with this batch.
                                ClientMessage unsent = (ClientMessage) nextMessage.obj;
                                locationMessages.addAll(unsent.locationMessage);
                                bluetoothMessages.addAll(unsent.bluetoothMessage);
                                ibeaconMessages.addAll(unsent.ibeaconMessage);
                                wifiMessages.addAll(unsent.wifiMessage);
                                aliasMessages.addAll(unsent.alias);
                                userInputLocationMessages.addAll(unsent.userInputLocationMessage);
                                wifiRttMessages.addAll(unsent.wifiRttMessage);
                                eddystoneMessages.addAll(unsent.eddystonemessage);
                                unsentCapability = unsent.capability;
                        }
                        // Store the key of the message to be removed on success
                        pendingKeys.add(entry.getKey());
                    }
                } catch (IllegalArgumentException e) {
                    Logger.logError();
                }
            }

            // Build the single message for transmission to the server
            ClientMessage.Builder builder = new ClientMessage.Builder();
            // A newer capability below replaces the one of a batch whose send failed.
            builder.capability(unsentCapability);

            // Attach the collected messages to the client message if there are any
            if((locationMessages.size() + bluetoothMessages.size()
                    + ibeaconMessages.size() + wifiMessages.size()
                    + aliasMessages.size()
                    + userInputLocationMessages.size() + wifiRttMessages.size() + eddystoneMessages.size()) > 0) {
                builder.locationMessage(locationMessages)
                        .bluetoothMessage(bluetoothMessages)
                        .ibeaconMessage(ibeaconMessages)
                        .wifiMessage(wifiMessages)
                        .userInputLocationMessage(userInputLocationMessages)
                        .alias(aliasMessages)
                        .wifiRttMessage(wifiRttMessages)
                        .eddystonemessage(eddystoneMessages)
                        .sentTime(TimeSource.getTime(context))
                        .surveryMode(surveyMode);
            }

            // Get the status of the battery
            IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            // Passing a null receiver to registerReceiver registers nothing. It only returns the
            // last sticky battery intent, or null if there is none.
            Intent batteryStatus = context.registerReceiver(null, filter);
            if (batteryStatus != null) {

                // Get the battery details from the intent
                int newBatteryLevel = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);

                // The battery level is sent only when it has changed. Because the field starts at
                // -1, the first reading is always sent unless the level itself reads -1.
                if (newBatteryLevel != batteryLevel) {
                    batteryLevel = newBatteryLevel;
                    builder.battery(new Battery.Builder()
                            .battery(batteryLevel)
                            .build())
                            .sentTime(TimeSource.getTime(context));
                }
            }

            boolean newHasBle =
                    context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
            boolean newCanAdvertise =
                    BeaconTransmitter.checkTransmissionSupported(context) == 0;
            final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            boolean newIsBtOn = adapter != null && adapter.isEnabled();
            // Location permission counts as granted only when both fine and coarse location are
            // granted.
            boolean newHasLocationPermission =
                    ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
                            PackageManager.PERMISSION_GRANTED &&
                            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                                    PackageManager.PERMISSION_GRANTED;
            final LocationManager locationManager =
                    (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            boolean newIsGpsOn = locationManager.isProviderEnabled(
                    LocationManager.GPS_PROVIDER);
            // This uses the same three notification values that handleServerMessage requires
            // before entering foreground mode.
            boolean newForegroundServiceOn = getNotificationText() != null &&
                    getNotificationIcon() != -1 && getNotificationChannelId() != null;
            boolean newRtt = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
                    context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WIFI_RTT);

            // Capabilities are sent only on the first pass (while the fields are still null) or
            // when any value or the expiry time changes. This keeps repeat messages small.
            if (hasBle == null
                    || hasBle != newHasBle
                    || canAdvertise == null
                    || canAdvertise != newCanAdvertise
                    || isBtOn == null
                    || isBtOn != newIsBtOn
                    || hasLocationPermission == null
                    || hasLocationPermission != newHasLocationPermission
                    || isGpsOn == null
                    || isGpsOn != newIsGpsOn
                    || foregroundServiceOn == null
                    || foregroundServiceOn != newForegroundServiceOn
                    || (expiryTime != null && !expiryTime.equals(lastExpiryTime))
                    || rttSupported == null
                    || rttSupported != newRtt) {
                hasBle = newHasBle;
                canAdvertise = newCanAdvertise;
                isBtOn = newIsBtOn;
                hasLocationPermission = newHasLocationPermission;
                isGpsOn = newIsGpsOn;
                foregroundServiceOn = newForegroundServiceOn;
                lastExpiryTime = expiryTime;
                rttSupported = newRtt;

                Capability capability = new Capability.Builder()
                        .hasBle(hasBle)
                        .canAdvertise(canAdvertise)
                        .isBTOn(isBtOn)
                        .hasLocationPermission(hasLocationPermission)
                        .isGPSOn(isGpsOn)
                        .foregroundService(foregroundServiceOn)
                        .expiryTime(expiryTime)
                        .rtt(rttSupported)
                        .build();

                builder.capability(capability);
            }

            // Check if connected before sending any messages
            ClientMessage client = builder.build();

            // The connection is checked again because building the message and reading device
            // state may take place after the socket has dropped.
            if (ensureConnected() && client != null) {
                try {
                    if (CoLocator.isDebugging()) {
                        messagesSent += 1;
                        statsIntent.putExtra("messagesSent", messagesSent);
                        context.sendBroadcast(statsIntent);
                    }
                    Logger.log();
                    socket.sendBinary(client.toByteArray());
                } catch (Exception e) {
                    Logger.logError();
                    // When the send fails, the whole client message goes back into the cache as a
                    // CLIENT entry so that it can be retried later. It now carries the batch, so
                    // the batch's own entries are removed and nothing goes out twice.
                    messageBuffer.store(android.os.Message.obtain(handler,
                            MessageType.CLIENT.code, client));
                    messageBuffer.remove(pendingKeys);
                    pendingKeys.clear();
                }
            } else {
                if (client != null) {
                    Logger.log();
                    messageBuffer.store(android.os.Message.obtain(handler,
                            MessageType.CLIENT.code, client));
                    messageBuffer.remove(pendingKeys);
                    pendingKeys.clear();
                }
            }
        }
    }

    /**
     * Ensures that the service is connected to the server.
     *
     * @return Connection to the server is currently in place.
     */
    private boolean ensureConnected() {
        // On Android 6.0 and later, entering Doze marks the connection down. Leaving Doze
        // reconnects at once instead of waiting for a backoff.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean idle = powerManager.isDeviceIdleMode();
            if (deviceIdle != idle) {
                deviceIdle = idle;
                if (deviceIdle) {
                    connected = false;
                } else {
                    connect();
                }
            }
        }
        // A null socket means connect has never succeeded in creating one, so a fresh attempt is
        // made here.
        if (socket == null) {
            Logger.log();
            connected = false;
            connect();
        } else if (!socket.isOpen()) {
            connected = false;
        }
        // A reconnect is asked for only when none is already pending, which keeps retries from
        // stacking up.
        if (!connected && !reconnector.reconnectPending) {
            reconnector.reconnect();
        }
        // The result reflects the connected field, which onConnected sets and onDisconnected
        // clears. A connect call made above may not yet have changed it.
        return connected;
    }

    private String getNotificationText() {
        return context.getSharedPreferences(Keys.PREFERENCE_FILE.toString(), Context.MODE_PRIVATE)
                .getString(Keys.NOTIFICATION_TEXT.toString(), null);
    }

    private int getNotificationIcon() {
        return context.getSharedPreferences(Keys.PREFERENCE_FILE.toString(), Context.MODE_PRIVATE)
                .getInt(Keys.NOTIFICATION_ICON.toString(), -1);
    }

    private String getNotificationChannelId() {
        return context.getSharedPreferences(Keys.PREFERENCE_FILE.toString(), Context.MODE_PRIVATE)
                .getString(Keys.NOTIFICATION_CHANNEL_ID.toString(), null);
    }

    /**
     * Attempts to connect the socket to the server
     */
    public final void connect() {
        try {
            // Check to see if the security provider is current
            try {
                // If the provider update fails, the error is logged and the connection still goes
                // ahead with the existing provider.
                ProviderInstaller.installIfNeeded(context);
            } catch (GooglePlayServicesRepairableException
                    | GooglePlayServicesNotAvailableException e) {
                Logger.log();
            }

            Logger.log();

            // Create the websocket and send our device identification
            URI socketUri = buildUri(serverUri, deviceId);

            // Calling init with nulls uses the platform's default key and trust managers, while
            // TLS 1.2 is forced for the socket.
            SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
            sslContext.init(null, null, null);

            WebSocketFactory factory = new WebSocketFactory();
            factory.setSSLContext(sslContext);
            // Hostname verification makes the handshake fail with HostnameUnverifiedException when
            // the certificate does not match the host.
            factory.setVerifyHostname(true);

            // A socket still open, as after Doze, is closed first; without its listener it
            // schedules no reconnect.
            if (socket != null) {
                socket.clearListeners();
                socket.disconnect();
            }
            socket = factory.createSocket(socketUri);
            socket.addListener(new SocketListener());

            // This local flag only tracks whether connect() returned normally. The shared field is
            // set in onConnected.
            boolean connected = false;
            try {
                socket.connect();
                connected = true;
                reconnector.cancelReconnect();
                // After a successful connection the reconnect backoff is reset: the delay goes
                // back to 1000 ms and the disconnect and expiry tracking are cleared.
                reconnector.retryDelay = 1000;
                reconnector.firstDisconnectTime = null;
                reconnector.expiryNotified = false;
            } catch (OpeningHandshakeException e) {
                    /*
                     * A violation against the WebSocket protocol was detected during
                     * the opening handshake.
                     */

                Logger.logError();
            } catch (HostnameUnverifiedException e) {
                Logger.logError();
            } catch (WebSocketException e) {
                Logger.logError();
            }
            // Any handshake or socket failure falls through to a reconnect. URI, TLS and IO errors
            // in the outer catch do not schedule one.
            if (!connected) {
                reconnector.reconnect();
            }
        } catch (URISyntaxException | NoSuchAlgorithmException | KeyManagementException | IOException e) {
            Logger.logError();
        }
    }

    /**
     * Messages are buffered first so that nothing is lost while the connection is down. With zero
     * radio silence a send is attempted right away.
     */
    public final void queueMessage(android.os.Message message) {
        if (messageBuffer != null) {
            messageBuffer.store(message);
        } else {
            Logger.log();
        }

        if (radioSilenceMillis == 0) {
            sendMessages();
        }
    }

    public final void sendAliases(Map<String, String> aliases) {
        for (Map.Entry<String, String> entry : aliases.entrySet()) {
            // Alias entries with a null key or value are skipped.
            if (entry.getKey() != null && entry.getValue() != null) {
                AliasMessage alias = new AliasMessage.Builder()
                        .key(entry.getKey())
                        .value(entry.getValue())
                        .build();

                queueMessage(android.os.Message.obtain(handler,
                        MessageType.ALIAS.code, alias));
            }
        }
    }

    /**
     * Adds a new listener to receive messages from the various received messages
     *
     * @param listener The listener to be added.
     */
    public final void addListener(ConnectionObserver listener) {
        listeners.add(listener);
    }

    /**
     * The override method for the start of the thread for the ServerConnector
     */
    @Override
    protected final void onLooperPrepared() {
        Logger.log();
        // Start any of the current observers required by this iteration of the process.

        locationObserver = new LocationObserver(context, this);
        bluetoothAdvertiser = new BluetoothObserver(context, this);
        bluetoothScanner = new BluetoothScanner(context, this);
        wifiObserver = new WifiObserver(context, this);
        Thread wifiThread =  new Thread(wifiObserver);
        wifiThread.setName("Colocator_WIFI");
        wifiThread.start();


        // Every message posted to this thread's handler is treated as an observation to buffer.
        handler = new Handler(getLooper()) {
            @Override
            public void handleMessage(final android.os.Message msg) {
                queueMessage(msg);
            }
        };


        final SharedPreferences pref =
                context.getSharedPreferences(Keys.PREFERENCE_FILE.toString(), Context.MODE_PRIVATE);

        final String storedId = pref.getString(Keys.COLOCATOR_ID.toString(), "");
        final String storedSettings = pref.getString(Keys.STORED_SETTINGS.toString(), null);

        messageCodec = new Wire();

        // If a server message has been stored, apply it as a saved state
        if (storedSettings != null) {
            try {
                final byte[] storedSettingsBytes = Base64.decode(storedSettings, Base64.DEFAULT);
                final ServerMessage settings =
                        messageCodec.parseFrom(storedSettingsBytes, ServerMessage.class);
                handleServerMessage(settings);
            } catch (Exception e) {
                Logger.logError();
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);
            // Delivered on this thread, because ensureConnected may connect the socket.
            context.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(final Context context, final Intent intent) {
                    ServerConnector.this.ensureConnected();
                }
            }, filter, null, handler);
        }

        // An empty stored id means no device id has been issued yet.
        deviceId = !storedId.isEmpty() ? UUID.fromString(storedId) : null;

        Logger.log();

        serverUri = Uri.parse(pref.getString(Keys.URI.toString(), ""));

        // Create the message cache
        messageBuffer = new MessageCache(context, handler);

        // Create the object that will reconnect to the server if necessary
        reconnector = new ReconnectManager(this, context);

        connect();
    }

    /**
     * The main bulk of the socket handling for the server connector.
     */
    private final class SocketListener extends WebSocketAdapter {
        /**
         * Called on receipt of binary message from server. Decode it
         * into a ServerMessage object.
         *
         * @param socket  The WebSocket object.
         * @param content The binary message.
         */
        @Override
        public void onBinaryMessage(WebSocket socket, byte[] content) {
            try {
                ServerMessage msg = messageCodec.parseFrom(content, ServerMessage.class);
                handleServerMessage(msg);
            } catch (IOException e) {
                Logger.logError();
            }
        }

        /**
         * Called after the WebSocket opening handshake has been
         * finished and the {@link WebSocket} is now connected.
         *
         * @param socket  The WebSocket object.
         * @param headers HTTP headers included in the response
         *                from the server.
         */
        @Override
        public void onConnected(WebSocket socket, Map<String, List<String>> headers) {
            Logger.log();

            if (CoLocator.isDebugging()) {
                Logger.log();
                statsIntent.putExtra("connected", true ? "true" : "false");
                context.sendBroadcast(statsIntent);
            }

            // ONLINE is sent only on a change from offline, so repeated onConnected callbacks do
            // not notify listeners again.
            if (!connected) {
                notifyListeners(ControlMessage.ONLINE_MESSAGE.code, null);

            }
            connected = true;

            // Aliases are re-sent on every connection so the server always has them.
            if (!aliases.isEmpty()) {
                sendAliases(aliases);
            }

            // Send any messages that are currently in the message buffer
            sendMessages();

            // Start the timer to send batches of messages
            scheduleSend();
        }

        /**
         * Called after the WebSocket connection has been closed.
         *
         * @param socket         The WebSocket object.
         * @param serverCloseFrame
         * @param clientCloseFrame
         * @param closedByServer
         */
        @Override
        public void onDisconnected(WebSocket socket, WebSocketFrame serverCloseFrame,
                                   WebSocketFrame clientCloseFrame, boolean closedByServer) {
            Logger.log();

            if (CoLocator.isDebugging()) {
                statsIntent.putExtra("connected", false ? "true" : "false");
                context.sendBroadcast(statsIntent);
            }

            // OFFLINE is sent only on a change from online.
            if (connected) {
                notifyListeners(ControlMessage.OFFLINE_MESSAGE.code, null);
            }
            connected = false;

            reconnector.reconnect();
        }

        /**
         * Called when an error occurred.
         *
         * @param socket    The WebSocket object.
         * @param exception
         */
        @Override
        public void onError(WebSocket socket, WebSocketException exception) {
            Logger.logError();
        }

        /**
         * Called after a WebSocket frame has been received.
         *
         * @param websocket The WebSocket object.
         * @param frame     The WebSocket frame that was received.
         */
        @Override
        public void onFrame(WebSocket websocket, WebSocketFrame frame) {
            Logger.log();
            // Any received frame is taken as acknowledgement of the last batch. Its cached entries
            // are removed and the next batch goes out.
            messageBuffer.remove(pendingKeys);
            pendingKeys.clear();

            sendMessages();
        }

        /**
         * Called after an error in write operation.
         *
         * @param socket        The WebSocket object.
         * @param cause
         * @param clientFrame
         */
        @Override
        public void onSendError(WebSocket socket, WebSocketException cause, WebSocketFrame clientFrame) {
            Logger.logError();
            // After a send error, the keys are forgotten but the entries stay in the cache, so the
            // next sendMessages loads and resends them.
            pendingKeys.clear();

            sendMessages();
        }
    }
}
