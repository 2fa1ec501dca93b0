/*
 * Runnable for one LE scan result: it backdates the current TimeSource time by the result's age
 * and hands the result to BluetoothScanner.handleScanResult.
 */
package net.pelvevik.androidcolocator.observer.bluetooth;

import android.bluetooth.le.ScanResult;
import android.os.SystemClock;

import net.pelvevik.androidcolocator.common.TimeSource;

final class BeaconScanResultTask implements Runnable {
    final BeaconScanCallback callback;
    final ScanResult result;
    
    BeaconScanResultTask(final BeaconScanCallback callback, final ScanResult result) {
        this.callback = callback;
        this.result = result;
    }
    
    @Override
    public final void run() {
        // Integer division turns nanoseconds into whole milliseconds, so any sub-millisecond part
        // of the age is dropped.
        final long scanTimeMillis = TimeSource.currentTimeMillis(this.callback.scanner.context) - (SystemClock.elapsedRealtimeNanos() - this.result.getTimestampNanos()) / 1_000_000;
        final BluetoothScanner scanner = this.callback.scanner;
        BluetoothScanner.handleScanResult(scanner, this.result, scanTimeMillis);
    }
}
