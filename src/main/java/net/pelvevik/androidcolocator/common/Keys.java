package net.pelvevik.androidcolocator.common;

/**
 * The preference file, its keys and the log tags. toString() gives the name.
 */
public enum Keys {
    // Holds the server URI, the notification settings, the device id and the last server settings.
    // Aliases are kept apart, in the file named after the package.
    PREFERENCE_FILE("net.pelvevik.androidcolocator.settings"),
    /**
     * Keys inside PREFERENCE_FILE; changing a string loses the value stored under the old one.
     */
    URI("uri"),
    NOTIFICATION_TEXT("notificationText"),
    NOTIFICATION_ICON("notificationIcon"),
    NOTIFICATION_CHANNEL_ID("notificationChannelId"),
    COLOCATOR_ID("colocatorId"),
    STORED_SETTINGS("storedSettings"),

    /**
     * Log tags, not preference keys; keeping them in this enum lets toString give the tag the same
     * way.
     */
    CONN_TAG("CoLoConnector"),
    SOCKET_TAG("CoLoSocket"),
    SERVICE_MANAGER("CoLoService"),
    GPS_TAG("CoLoGps"),
    WIFI_TAG("CoLoWifi"),
    BT_OBSERVER_TAG("CoLoBtObserver"),
    BT_ADVERTISER_TAG("CoLoBtAdvertiser");

    private final String name;

    Keys(final String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
