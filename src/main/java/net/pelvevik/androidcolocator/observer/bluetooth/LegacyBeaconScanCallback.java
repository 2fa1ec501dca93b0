package net.pelvevik.androidcolocator.observer.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

/**
 * Receives results from the region scan on API 18 to 20 and posts them to the scanner's handler.
 */
final class LegacyBeaconScanCallback implements BluetoothAdapter.LeScanCallback {
    final BluetoothScanner scanner;
    
    LegacyBeaconScanCallback(final BluetoothScanner scanner) {
        this.scanner = scanner;
    }
    
    @Override
    public final void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
        // A result without a scan record is dropped. The work is posted, so it runs on the
        // scanner's handler thread rather than in this callback.
        if (scanRecord != null) {
            this.scanner.handler.post(new LegacyBeaconScanTask(this, rssi, scanRecord));
        }
    }
}
