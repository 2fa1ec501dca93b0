package net.pelvevik.androidcolocator.observer.bluetooth;

/**
 * Starts the next scan run once the minOffTime pause is over.
 */
final class ResumeScanTask implements Runnable {
    final BluetoothScanner scanner;
    
    ResumeScanTask(final BluetoothScanner scanner) {
        this.scanner = scanner;
    }
    
    @Override
    public final void run() {
        // This task holds no state of its own, so the same instance can be posted for every pause.
        this.scanner.startScanning();
    }
}
