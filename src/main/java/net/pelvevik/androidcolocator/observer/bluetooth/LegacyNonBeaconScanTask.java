/*
 * Runnable for a hit from the unfiltered pre-Lollipop scan: it forwards the RSSI, raw record and
 * device address to handleBluetoothData, using the time the task runs as the observation time. The
 * device must be non-null, since its address is read unconditionally.
 */
package net.pelvevik.androidcolocator.observer.bluetooth;

import android.bluetooth.BluetoothDevice;

import net.pelvevik.androidcolocator.common.TimeSource;

final class LegacyNonBeaconScanTask implements Runnable {
    final LegacyNonBeaconScanCallback callback;
    final int rssi;
    final byte[] bytes;
    final BluetoothDevice device;
    
    LegacyNonBeaconScanTask(final LegacyNonBeaconScanCallback callback, final int rssi, final byte[] bytes, final BluetoothDevice device) {
        this.callback = callback;
        this.rssi = rssi;
        this.bytes = bytes;
        this.device = device;
    }
    
    @Override
    public final void run() {
        BluetoothScanner.handleBluetoothData(this.callback.scanner, this.rssi, this.bytes, this.device.getAddress(),
                TimeSource.currentTimeMillis(this.callback.scanner.context));
    }
}
