package net.pelvevik.androidcolocator.common;

/**
 * The kinds of message sent to the ServerConnector. code is the what of the android.os.Message an
 * observer sends, id is the number MessageCache stores with the body. The cache hands a stored
 * message back with what set to its id, so each type's code and id are the same number.
 */
public enum MessageType {
    LOCATION(1),
    BLUETOOTH(2),
    WIFI(3),
    CLIENT(4),
    CAPABILITY(5),
    IBEACON(6),
    MARKER(7),
    ALIAS(8),
    USER_LOCATION(9),
    WIFI_RTT(10),
    EDDYSTONE(11);

    public final int code;
    public final int id;

    /**
     * One number fills both fields, keeping code and id equal as the cache requires.
     */
    MessageType(final int id) {
        this.code = id;
        this.id = id;
    }

    /**
     * @throws IllegalArgumentException when no type has that code.
     */
    public static MessageType fromCode(final int code) {
        // A scan over all values; a number that no type has throws, so callers must only pass
        // codes from this enum.
        for (MessageType type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        throw new IllegalArgumentException("No message type with code " + code);
    }

    /**
     * @throws IllegalArgumentException when no type has that id.
     */
    public static MessageType fromId(final int id) {
        for (MessageType type : values()) {
            if (type.id == id) {
                return type;
            }
        }
        throw new IllegalArgumentException("No message type with id " + id);
    }
}
