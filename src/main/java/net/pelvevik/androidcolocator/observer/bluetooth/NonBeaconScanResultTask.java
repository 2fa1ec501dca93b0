/*
 * Runnable for one result of the unfiltered scan: it backdates the current time by the result's
 * age and passes RSSI, raw record bytes and device address to handleBluetoothData. The record must
 * be non-null, which NonBeaconScanCallback checks before posting.
 */
package net.pelvevik.androidcolocator.observer.bluetooth;

import android.os.SystemClock;
import android.bluetooth.le.ScanResult;

import net.pelvevik.androidcolocator.common.TimeSource;

final class NonBeaconScanResultTask implements Runnable {
    final NonBeaconScanCallback callback;
    final ScanResult result;
    
    NonBeaconScanResultTask(final NonBeaconScanCallback callback, final ScanResult result) {
        this.callback = callback;
        this.result = result;
    }
    
    @Override
    public final void run() {
        final long scanTimeMillis = TimeSource.currentTimeMillis(this.callback.scanner.context) - (SystemClock.elapsedRealtimeNanos() - this.result.getTimestampNanos()) / 1_000_000;
        BluetoothScanner.handleBluetoothData(this.callback.scanner, this.result.getRssi(),
                this.result.getScanRecord().getBytes(), this.result.getDevice().getAddress(), scanTimeMillis);
    }
}
