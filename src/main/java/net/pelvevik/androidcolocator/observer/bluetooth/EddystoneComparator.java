package net.pelvevik.androidcolocator.observer.bluetooth;

import java.util.Comparator;

import net.pelvevik.androidcolocator.messaging.EddystoneBeacon;

/**
 * Orders a window's observations strongest signal first, and at equal signal the latest first, so
 * the flush keeps the nearest devices.
 */
final class EddystoneComparator implements Comparator<EddystoneBeacon> {
    final BluetoothScanner scanner;
    
    EddystoneComparator(final BluetoothScanner scanner) {
        this.scanner = scanner;
    }
    
    @Override
    public final int compare(final EddystoneBeacon a, final EddystoneBeacon b) {
        // b is compared before a so the higher RSSI sorts first: -55 before -90. Integer.compare
        // cannot overflow as a subtraction could.
        final int byRssi = Integer.compare(b.rssi, a.rssi);
        // On equal RSSI, the later timestamp sorts first.
        return byRssi != 0 ? byRssi : Long.compare(b.timestamp, a.timestamp);
    }
}
