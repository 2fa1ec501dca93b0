package net.pelvevik.androidcolocator.observer.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

/**
 * Receives results from the unfiltered scan on API 18 to 20 and posts them to the scanner's
 * handler.
 */
final class LegacyNonBeaconScanCallback implements BluetoothAdapter.LeScanCallback {
    final BluetoothScanner scanner;
    
    LegacyNonBeaconScanCallback(final BluetoothScanner scanner) {
        this.scanner = scanner;
    }
    
    @Override
    public final void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
        // The task needs both the device and the record, so a result missing either is dropped and
        // never posted.
        if (device != null && scanRecord != null) {
            this.scanner.handler.post(new LegacyNonBeaconScanTask(this, rssi, scanRecord, device));
        }
    }
}
