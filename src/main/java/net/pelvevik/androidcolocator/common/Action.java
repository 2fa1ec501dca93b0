package net.pelvevik.androidcolocator.common;

/**
 * Broadcast actions used inside the library. toString() gives the action string for Intents and
 * IntentFilters.
 */
public enum Action {
    ACTION_RECONNECT("net.pelvevik.androidcolocator.action.RECONNECT"),
    BROADCAST_ACTION_STATS("net.pelvevik.androidcolocator.action.STATS"),
    EXPIRE("net.pelvevik.androidcolocator.action.EXPIRE"),
    GEO("net.pelvevik.androidcolocator.action.GEO");

    private final String action;

    Action(final String action) {
        this.action = action;
    }

    /**
     * Intents and filters must use this string; name() would give only the constant, e.g. GEO.
     */
    @Override
    public String toString() {
        return action;
    }
}
