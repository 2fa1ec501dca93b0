/*
 * Runnable carrying the RSSI and raw record bytes from a pre-Lollipop LE scan. It passes them to
 * handleIBeaconData stamped with the time the task runs, because the legacy callback gives no
 * sighting timestamp.
 */
package net.pelvevik.androidcolocator.observer.bluetooth;

import net.pelvevik.androidcolocator.common.TimeSource;

final class LegacyBeaconScanTask implements Runnable {
    final LegacyBeaconScanCallback callback;
    final int rssi;
    final byte[] bytes;
    
    LegacyBeaconScanTask(final LegacyBeaconScanCallback callback, final int rssi, final byte[] bytes) {
        this.callback = callback;
        this.rssi = rssi;
        this.bytes = bytes;
    }
    
    @Override
    public final void run() {
        this.callback.scanner.handleIBeaconData(this.rssi, this.bytes, TimeSource.currentTimeMillis(this.callback.scanner.context));
    }
}
