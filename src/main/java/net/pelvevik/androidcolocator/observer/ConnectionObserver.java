package net.pelvevik.androidcolocator.observer;

import android.os.Handler;

import net.pelvevik.androidcolocator.common.ControlMessage;

/**
 * An observer registered with the ServerConnector. The connector sends ControlMessage codes to
 * its handler, which delivers them to handleMessage on the observer's own thread.
 */
public interface ConnectionObserver extends Handler.Callback {

    Handler getHandler();

    /**
     * Each observer overrides the stop it has; the others fall through to it.
     */
    default void stop() {
        stopAll();
    }

    default void stopAll() {
        stopScanning();
    }

    default void stopScanning() {
    }

    /**
     * Called once the server has been unreachable for a day. Nothing observed can be delivered,
     * so the observer is told to stop everything; new settings from the server start it again.
     */
    default void onDisconnectTimeout() {
        final Handler handler = getHandler();
        // With no handler, the timeout is dropped.
        if (handler != null) {
            // Sent through the handler rather than called directly, so the stop runs in
            // handleMessage on the observer's own thread.
            handler.sendEmptyMessage(ControlMessage.STOP_ALL.code);
        }
    }
}
