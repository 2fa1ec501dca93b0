package net.pelvevik.androidcolocator.common;

/**
 * The what codes of the messages sent to the observers' handlers: connection changes and settings
 * from the ServerConnector, and the timers each observer posts to itself. The codes lie apart from
 * the MessageType codes, which go the other way.
 */
public enum ControlMessage {
    /**
     * Start at 100, so no code here ever equals a MessageType code, which runs 1 to 11.
     */
    ONLINE_MESSAGE(100),
    OFFLINE_MESSAGE(101),
    GEO_SETTINGS_MESSAGE(102),
    BT_SETTINGS_MESSAGE(103),
    WIFI_SETTINGS_MESSAGE(104),
    STOP_GEO(105),
    STOP_BT(106),
    STOP_WIFI(107),
    STOP_ALL(108),
    WIFI_TRIGGER(109),
    WIFI_RTT_TRIGGER(110),
    BT_TRIGGER_ON(111),
    BT_TRIGGER_OFF(112);

    public final int code;

    ControlMessage(final int code) {
        this.code = code;
    }
}
