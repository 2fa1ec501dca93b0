/*
 * Runnable that handles a batch of LE scan results on whatever thread runs it, skipping null
 * results and results without a scan record, and passes each one to
 * BluetoothScanner.handleScanResult with an estimated wall-clock time of sighting.
 */
package net.pelvevik.androidcolocator.observer.bluetooth;

import android.bluetooth.le.ScanResult;
import android.os.SystemClock;

import java.util.List;

import net.pelvevik.androidcolocator.common.TimeSource;

final class BeaconBatchResultTask implements Runnable {
    final BeaconScanCallback callback;
    final List results;
    
    BeaconBatchResultTask(final BeaconScanCallback callback, final List results) {
        this.callback = callback;
        this.results = results;
    }
    
    @Override
    @SuppressWarnings("unchecked")
    public final void run() {
        for (final ScanResult result : (List<ScanResult>) this.results) {
            if (result != null && result.getScanRecord() != null) {
                // The result's age on the elapsed-realtime clock is subtracted from the current
                // time. A result seen 1,500,000,000 ns ago at 10,000,000 ms gives 9,998,500.
                final long scanTimeMillis = TimeSource.currentTimeMillis(this.callback.scanner.context) - (SystemClock.elapsedRealtimeNanos() - result.getTimestampNanos()) / 1_000_000;
                final BluetoothScanner scanner = this.callback.scanner;
                BluetoothScanner.handleScanResult(scanner, result, scanTimeMillis);
            }
        }
    }
}
