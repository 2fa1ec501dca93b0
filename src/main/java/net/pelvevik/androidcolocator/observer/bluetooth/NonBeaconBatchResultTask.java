/*
 * Runnable that walks a batch of results from the unfiltered scan and turns each result with a
 * scan record into a Bluetooth observation through handleBluetoothData, passing RSSI, raw record
 * bytes and device address. Null entries and entries without a record are skipped.
 */
package net.pelvevik.androidcolocator.observer.bluetooth;

import android.bluetooth.le.ScanResult;
import android.os.SystemClock;

import java.util.List;

import net.pelvevik.androidcolocator.common.TimeSource;

final class NonBeaconBatchResultTask implements Runnable {
    final NonBeaconScanCallback callback;
    final List results;
    
    NonBeaconBatchResultTask(final NonBeaconScanCallback callback, final List results) {
        this.callback = callback;
        this.results = results;
    }
    
    @Override
    @SuppressWarnings("unchecked")
    public final void run() {
        for (final ScanResult result : (List<ScanResult>) this.results) {
            if (result != null && result.getScanRecord() != null) {
                // Same backdating as the beacon tasks: the current time minus the result's age on
                // the elapsed-realtime clock, truncated to whole milliseconds.
                final long scanTimeMillis = TimeSource.currentTimeMillis(this.callback.scanner.context) - (SystemClock.elapsedRealtimeNanos() - result.getTimestampNanos()) / 1_000_000;
                BluetoothScanner.handleBluetoothData(this.callback.scanner, result.getRssi(),
                        result.getScanRecord().getBytes(), result.getDevice().getAddress(), scanTimeMillis);
            }
        }
    }
}
