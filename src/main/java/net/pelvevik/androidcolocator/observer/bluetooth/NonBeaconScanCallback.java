/*
 * Hands results of the unfiltered LE scan to the scanner's handler as tasks, so parsing and
 * queueing run on that handler's thread rather than inside the callback. Scan failures are only
 * logged.
 */
package net.pelvevik.androidcolocator.observer.bluetooth;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

import androidx.annotation.Nullable;

import java.util.List;

import net.pelvevik.androidcolocator.common.Logger;

final class NonBeaconScanCallback extends ScanCallback {
    final BluetoothScanner scanner;
    
    NonBeaconScanCallback(final BluetoothScanner scanner) {
        this.scanner = scanner;
    }
    
    @Override
    public final void onScanResult(final int callbackType, @Nullable final ScanResult result) {
        if (result != null && result.getScanRecord() != null) {
            this.scanner.handler.post(new NonBeaconScanResultTask(this, result));
        }
    }
    
    @Override
    public final void onBatchScanResults(final List<ScanResult> list) {
        // The whole list goes into one task, and null entries are filtered only when it runs. A
        // stopScanning before then removes it along with every other pending task.
        this.scanner.handler.post(new NonBeaconBatchResultTask(this, list));
    }
    
    @Override
    public final void onScanFailed(final int errorCode) {
        Logger.log();
    }
}
