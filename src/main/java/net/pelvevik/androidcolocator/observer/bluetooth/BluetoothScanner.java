/*
 * Runs BLE scanning on a duty cycle set by settings messages and turns what it hears into IBeacon,
 * EddystoneBeacon and Bluetooth messages for the host's handler. Control messages reach
 * handleMessage through this scanner's own handler. startScanning opens scans whose callbacks post
 * result tasks back onto that same handler, and those tasks call handleScanResult,
 * handleIBeaconData or handleBluetoothData. A pause task stops scanning after maxRunTime and posts
 * ResumeScanTask after minOffTime. With a valid filter, observations wait in three queues and a
 * flush every windowSize milliseconds sends a capped, deduplicated set; otherwise each one is
 * dispatched at once. Because stopScanning empties the handler, every timer has to be posted again
 * after it.
 */
package net.pelvevik.androidcolocator.observer.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelUuid;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.pelvevik.androidcolocator.common.ControlMessage;
import net.pelvevik.androidcolocator.common.Logger;
import net.pelvevik.androidcolocator.common.MessageType;
import net.pelvevik.androidcolocator.messaging.AndroidBeaconSettings;
import net.pelvevik.androidcolocator.messaging.BeaconRegion;
import net.pelvevik.androidcolocator.messaging.Bluetooth;
import net.pelvevik.androidcolocator.messaging.EddystoneBeacon;
import net.pelvevik.androidcolocator.messaging.IBeacon;
import net.pelvevik.androidcolocator.observer.ConnectionObserver;
import net.pelvevik.androidcolocator.server.ServerConnector;

import okio.ByteString;

public final class BluetoothScanner implements Handler.Callback, ConnectionObserver {
    /**
     * Used for the Bluetooth system service in the constructor and as the argument to TimeSource
     * when result tasks stamp their times.
     */
    @NonNull
    final Context context;
    
    /**
     * Null on a device without a Bluetooth adapter; stopScanning checks for that before touching
     * it.
     */
    private final BluetoothAdapter bluetoothAdapter;
    @NonNull
    final ServerConnector host;
    /**
     * Bound to the constructing thread's Looper. It carries control messages, scan result tasks,
     * the pause and resume timers and the flush, so clearing it cancels all of them together.
     */
    @NonNull
    final Handler handler;
    
    /**
     * Used both as an Eddystone scan filter and as the key for reading Eddystone service data out
     * of a scan record.
     */
    static final ParcelUuid EDDYSTONE_SERVICE_UUID = ParcelUuid.fromString("0000feaa-0000-1000-8000-00805f9b34fb");
    
    /**
     * Filled by result handling only while hasValidFilter is true and drained only by
     * flushObservations; the concurrent queues allow offers and polls from different threads.
     */
    private final Queue<IBeacon> pendingIBeacons = new ConcurrentLinkedQueue<>();
    final Queue<Bluetooth> pendingBluetooth = new ConcurrentLinkedQueue<>();
    final Queue<EddystoneBeacon> pendingEddystone = new ConcurrentLinkedQueue<>();
    
    /**
     * Each start replaces these, and stopScanning stops whichever was created last, so scans must
     * be stopped before startScanning overwrites them, as handleMessage does.
     */
    private ScanCallback beaconScanCallback;
    private ScanCallback nonBeaconScanCallback;
    private BluetoothAdapter.LeScanCallback beaconLeScanCallback;
    @SuppressWarnings("deprecation")
    private BluetoothAdapter.LeScanCallback nonBeaconLeScanCallback;
    
    /**
     * Set only from a BT_SETTINGS_MESSAGE; while it is null, isSettingsValid and hasValidFilter
     * are both false.
     */
    private AndroidBeaconSettings settings;
    
    /** Marks the posted flush, so scheduleObservationFlush can replace it alone. */
    private final Object flushToken = new Object();
    
    /**
     * Must run on a thread with a Looper, since new Handler(this) binds to the current thread's
     * Looper. API 18 and later get the adapter from BluetoothManager; older versions use the
     * deprecated default adapter.
     */
    public BluetoothScanner(@NonNull final Context context, @NonNull final ServerConnector host) {
        this.context = context;
        this.host = host;
        this.handler = new Handler(this);
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            final BluetoothManager bluetoothManager;
            bluetoothManager = (BluetoothManager)context.getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
            bluetoothAdapter = bluetoothManager.getAdapter();
        } else {
            @SuppressWarnings("deprecation") final BluetoothAdapter adapter;
            adapter = BluetoothAdapter.getDefaultAdapter();
            bluetoothAdapter = adapter;
        }
        this.host.addListener(this);
    }
    
    @Override
    public final boolean handleMessage(@NonNull final Message message) {
        // New settings always restart scanning, because the filters and the duty cycle both depend
        // on them. The flush is scheduled after stopScanning because that clears every pending
        // callback on the handler.
        if (message.what == ControlMessage.BT_SETTINGS_MESSAGE.code) {
    
            Logger.log();
            
            //noinspection ConstantConditions
            this.settings = (AndroidBeaconSettings)message.obj;
            this.stopScanning();
            this.startScanning();
            if (hasValidFilter() == true) {
                scheduleObservationFlush();
            }
            
        } else if (message.what == ControlMessage.STOP_BT.code || message.what == ControlMessage.STOP_ALL.code) {
            this.stopScanning();
        }
        // Every message is reported as handled, unknown codes included, so none falls through to
        // the Handler's own handleMessage.
        return true;
    }
    
    /**
     * The null token matches everything on the handler: queued result tasks, the pause and resume
     * timers and the flush are all removed. Scans are then stopped with the callbacks created
     * last. Any exception is logged and swallowed, so a caller always continues past this call.
     */
    @Override
    public final void stopScanning() {
        try {
            handler.removeCallbacksAndMessages(null);
            if (bluetoothAdapter != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    bluetoothAdapter.getBluetoothLeScanner().stopScan(beaconScanCallback);
                    bluetoothAdapter.getBluetoothLeScanner().stopScan(nonBeaconScanCallback);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    bluetoothAdapter.stopLeScan(beaconLeScanCallback);
                    //noinspection deprecation
                    bluetoothAdapter.stopLeScan(nonBeaconLeScanCallback);
                }
            }
        } catch (Exception e) {
            Logger.log();
        }
        
    }
    
    @Override
    @NonNull
    public final Handler getHandler() {
        return handler;
    }
    
    /**
     * Does nothing unless maxRunTime and minOffTime are set and the adapter is on. On Lollipop and
     * later the beacon scan gets region, generic iBeacon and optional Eddystone filters, but no
     * filters at all when nonBeaconScan is true, when a second unfiltered scan also runs. Any
     * exception, such as from a malformed region UUID, is logged and the rest of the method is
     * skipped.
     */
    final void startScanning() {
        try {
            if (isSettingsValid() && bluetoothAdapter.isEnabled()) {
                // Beacon Scanning
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    
                    beaconScanCallback = new BeaconScanCallback(this);
                    
                    BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
                    List<ScanFilter> filters = new ArrayList<>();
                    if (settings.ranging.nonBeaconScan == null
                            || !settings.ranging.nonBeaconScan) {
                        filters.addAll(buildScanFilters());
                        if (settings.ranging.eddystoneScan != null && settings.ranging.eddystoneScan) {
                            filters.add(new ScanFilter.Builder()
                                    .setServiceUuid(EDDYSTONE_SERVICE_UUID)
                                    .build());
                        }
                    }
                    scanner.startScan(filters, buildScanSettings(), beaconScanCallback);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    
                    beaconLeScanCallback = new LegacyBeaconScanCallback(this);
                    
                    // The legacy API filters only on advertised service UUIDs, which iBeacons do
                    // not carry, so API 18 to 20 scan unfiltered and handleIBeaconData picks the
                    // iBeacons out. Eddystone is never scanned on those versions.
                    bluetoothAdapter.startLeScan(null, beaconLeScanCallback);
                }
                
                if (settings.ranging.nonBeaconScan != null && settings.ranging.nonBeaconScan) {
                    // Unfiltered scan for all nearby devices
                    
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        nonBeaconScanCallback = new NonBeaconScanCallback(this);
                        
                        BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
                        scanner.startScan(null, buildScanSettings(), nonBeaconScanCallback);
                        
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        nonBeaconLeScanCallback = new LegacyNonBeaconScanCallback(this);
                        
                        bluetoothAdapter.startLeScan(null, nonBeaconLeScanCallback);
                    }
                }
                
                // Posted last, so an exception while starting the scans leaves no pause timer
                // behind.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        pauseScanning(BluetoothScanner.this);
                    }
                }, settings.ranging.maxRunTime);
            }
        } catch (Exception e) {
            Logger.log();
        }
        
    }
    
    // Stops scanning after maxRunTime and restarts it after minOffTime
    static void pauseScanning(final BluetoothScanner scanner) {
        scanner.stopScanning();
        
        if (scanner.isSettingsValid()) {
            // Resume is scheduled only while the settings still hold both timings; otherwise
            // scanning stays stopped until new settings arrive.
            scanner.handler.postDelayed(new ResumeScanTask(scanner), scanner.settings.ranging.minOffTime);
        }
        // stopScanning also cleared the flush, which goes on through the pause
        if (scanner.hasValidFilter() == true) {
            // Rescheduling restarts the window, so the next flush comes windowSize after the pause
            // rather than after the previous flush.
            scanner.scheduleObservationFlush();
        }
    }
    
    /**
     * Builds one Bluetooth observation from a raw advertisement: the MAC is the address string's
     * UTF-8 bytes and scanData holds the whole record. With a valid filter it waits in
     * pendingBluetooth for the next flush; otherwise dispatchMessage runs the host's handler
     * synchronously on the current thread. Nothing is built when the host has no handler.
     */
    static void handleBluetoothData(final BluetoothScanner scanner, final int rssi, final byte[] scanRecord,
                                    final String address, final long timeMillis) {
        if (scanner.host.handler != null) {
            final Bluetooth bluetoothMsg = new Bluetooth.Builder()
                    .mac(ByteString.encodeUtf8(address))
                    .rssi(rssi)
                    .timestamp(timeMillis)
                    .scanData(new ArrayList<ByteString>(Collections
                            .singletonList(ByteString.of(scanRecord))))
                    .build();
            
            if (scanner.hasValidFilter() == true) {
                scanner.pendingBluetooth.offer(bluetoothMsg);
            } else {
                scanner.host.handler.dispatchMessage(Message.obtain(scanner.host.handler,
                        MessageType.BLUETOOTH.code,
                        bluetoothMsg));
            }
        }
    }
    
    /**
     * Every result is first given to the iBeacon parser, which returns quietly for non-iBeacons,
     * and then checked for Eddystone service data, so one result can produce both kinds of
     * message.
     */
    static void handleScanResult(final BluetoothScanner scanner, final ScanResult result, final long timeMillis) {
        scanner.handleIBeaconData(result.getRssi(), result.getScanRecord().getBytes(), timeMillis);
        ScanRecord scanRecord = result.getScanRecord();
        try {
            if (scanRecord.getServiceData(EDDYSTONE_SERVICE_UUID) != null) {
                if (scanner.host.handler != null) {
                    byte[] eddystoneData = scanRecord.getServiceData(EDDYSTONE_SERVICE_UUID);
                    byte[] eid;
                    final byte tx;
                    
                    // The frame type byte and the tx byte must both be present before anything is
                    // read.
                    if (eddystoneData.length < 2) {
                        return;
                    }
                    
                    // Frame type 0x00 takes 16 identifier bytes after tx and 0x30 takes 8; any
                    // other frame type is dropped. copyOfRange pads with zeros when the data is
                    // shorter, so a 10-byte 0x00 frame yields 8 real bytes followed by 8 zeros.
                    switch (eddystoneData[0]) {
                        case 0x00:
                            tx = eddystoneData[1];
                            eid = Arrays.copyOfRange(eddystoneData, 2, 18);
                            break;
                        case 0x30:
                            tx = eddystoneData[1];
                            eid = Arrays.copyOfRange(eddystoneData, 2, 10);
                            break;
                        default:
                            return;
                    }
                    
                    // tx is a signed byte widened to int, so 0xEB becomes -21. The MAC is stored
                    // as UTF-8 text, the same as in handleBluetoothData.
                    final EddystoneBeacon eddystoneBeacon = new EddystoneBeacon.Builder()
                            .eid(ByteString.of(eid))
                            .mac(ByteString.encodeUtf8(result.getDevice().getAddress()))
                            .rssi(result.getRssi())
                            .timestamp(timeMillis)
                            .tx((int)tx)
                            .build();
                    
                    if (scanner.hasValidFilter() == true) {
                        scanner.pendingEddystone.offer(eddystoneBeacon);
                    } else {
                        scanner.host.handler.dispatchMessage(Message.obtain(scanner.host.handler,
                                MessageType.EDDYSTONE.code, eddystoneBeacon));
                    }
                }
            }
        } catch (NullPointerException npe) {
            // Incomplete scan record, ignored
        }
    }
    
    /**
     * Walks the record's length-prefixed structures looking for type 0xFF followed by 4C 00 02 15.
     * When they are found, startByte moves past those six bytes to the 16-byte UUID, which is
     * followed by a big-endian major and minor. A truncated record raises
     * ArrayIndexOutOfBoundsException, which is logged, and the result is dropped.
     */
    final void handleIBeaconData(final int rssi, final byte[] scanRecord, final long timeMillis) {
        
        if (host.handler != null) {
            final IBeacon iBeacon;
            
            try {
                int startByte = 0;
                boolean patternFound = false;
                // The bound keeps all six bytes tested by the next condition inside the array.
                while (!patternFound && startByte + 6 < scanRecord.length) {
                    if (scanRecord[startByte + 1] == (byte)0xff && scanRecord[startByte + 2] == (byte)0x4c
                            && scanRecord[startByte + 3] == (byte)0x00 && scanRecord[startByte + 4] == (byte)0x02
                            && scanRecord[startByte + 5] == (byte)0x15) { //Identifies an iBeacon
                        patternFound = true;
                        startByte += 6;
                    } else {
                        // The length byte is unsigned, so the walk always moves forward: a zero
                        // length advances by 1 and 0xFF by 256.
                        startByte += (scanRecord[startByte] & 0xff) + 1;
                    }
                }
                if (patternFound) {
                    // Two bytes big-endian: 0x01 0x02 gives 258. Masking with 0xff keeps bytes
                    // above 0x7F from turning negative.
                    final int major = (scanRecord[startByte + 16] & 0xff) * 0x100 + (scanRecord[startByte + 17] & 0xff);
                    final int minor = (scanRecord[startByte + 18] & 0xff) * 0x100 + (scanRecord[startByte + 19] & 0xff);
                    
                    iBeacon = new IBeacon.Builder()
                            .rssi(rssi)
                            .uuid(ByteString.of(Arrays.copyOfRange(scanRecord, startByte, startByte + 16)))
                            .major(major)
                            .minor(minor)
                            .timestamp(timeMillis)
                            .build();
                } else {
                    // This is not an iBeacon
                    return;
                }
                
                boolean oktoAdd = true;
                // An exclude region matches on its UUID, and a null major or minor acts as a
                // wildcard. The region's UUID string is compared, dashes dropped, with the hex of
                // the iBeacon's UUID bytes.
                if (settings.ranging.filter != null && settings.ranging.filter.excludeRegions != null) {
                    for (BeaconRegion beaconRegion : settings.ranging.filter.excludeRegions) {
                        // A region with a null UUID compares as the text null, which never equals
                        // a 32-digit hex string, so such a region excludes nothing.
                        if (iBeacon.uuid.hex().equalsIgnoreCase(String.valueOf(beaconRegion.UUID).replace("-", ""))) {
                            if (beaconRegion.major == null || iBeacon.major.equals(beaconRegion.major)) {
                                if (beaconRegion.minor == null || iBeacon.minor.equals(beaconRegion.minor)) {
                                    oktoAdd = false;
                                    break;
                                } else {
                                    continue;
                                }
                            } else {
                                continue;
                            }
                        } else {
                            continue;
                        }
                    }
                }
                
                if (!oktoAdd) {
                    return;
                }
                
                // A beacon that passed exclusion is queued for the next flush, or dispatched
                // synchronously to the host when there is no valid filter.
                if (hasValidFilter() == true) {
                    pendingIBeacons.offer(iBeacon);
                } else {
                    host.handler.dispatchMessage(Message.obtain(host.handler,
                            MessageType.IBEACON.code,
                            iBeacon));
                }
            } catch (ArrayIndexOutOfBoundsException e) {
                Logger.log();
            }
            
        }
    }
    
    /**
     * Checks only what the duty cycle needs; regions and filter are not checked here, and a false
     * result is logged.
     */
    private boolean isSettingsValid() {
        if (settings == null || settings.ranging == null || settings.ranging.maxRunTime == null
                || settings.ranging.minOffTime == null) {
            Logger.log();
            return false;
        }
        return true;
    }
    
    /**
     * Batching is on only when maxObservations and windowSize are both set and nonzero. This
     * single test chooses between queueing and immediate dispatch everywhere, and decides whether
     * flushes keep being scheduled.
     */
    final boolean hasValidFilter() {
        return settings != null && settings.ranging != null && settings.ranging.filter != null
                && settings.ranging.filter.maxObservations != null
                && settings.ranging.filter.maxObservations != 0
                && settings.ranging.filter.windowSize != null
                && settings.ranging.filter.windowSize != 0;
    }
    
    /**
     * Removes a pending flush, leaving the scan pause and resume tasks, before posting the flush.
     * It reschedules itself every windowSize milliseconds while the filter stays valid.
     */
    private void scheduleObservationFlush() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(flushToken);
            // Passing flushToken to postAtTime tags this runnable, so
            // removeCallbacksAndMessages(flushToken) drops only it. The target time is on the
            // uptime clock, which is the clock postAtTime uses.
            handler.postAtTime(new Runnable() {
                @Override
                public void run() {
                    // If new settings turned the filter off while this was waiting, the flush does
                    // nothing and the chain ends here.
                    flushObservations(BluetoothScanner.this);
                    
                    // Schedule recursive flush
                    if (hasValidFilter() == true) {
                        scheduleObservationFlush();
                    }
                }
            }, flushToken, SystemClock.uptimeMillis() + settings.ranging.filter.windowSize);
        }
    }
    
    /**
     * Drains all three queues completely, including what goes over the cap, so nothing carries
     * into the next window. Each kind is deduplicated by key, with the later-queued observation
     * replacing the earlier one, then sorted with its comparator and cut to the first
     * maxObservations: 12 distinct iBeacons with a cap of 5 send 5 and discard 7.
     */
    static void flushObservations(final BluetoothScanner scanner) {
        if (scanner.hasValidFilter() == true) {
                
            // Keep one observation per device and dispatch at most maxObservations of each kind
            
            // Unique key = UUID:major:minor
            Map<String, IBeacon> uniqueIBeaconMap = new HashMap<>();
            IBeacon beacon;
            while ((beacon = scanner.pendingIBeacons.poll()) != null){
                // The key joins the UUID's ByteString string form with major and minor, so a
                // beacon heard several times in a window keeps only its last sighting.
                uniqueIBeaconMap.put(beacon.uuid + ":" + beacon.major + ":" + beacon.minor, beacon);
            }
            
            List<IBeacon> sortedList = new ArrayList<>();
            sortedList.addAll(uniqueIBeaconMap.values());
            Collections.sort(sortedList, new IBeaconComparator(scanner));
            
            // Dispatch at most maxObservations
            int dispatchLimit = sortedList.size() > scanner.settings.ranging.filter.maxObservations ?
                    scanner.settings.ranging.filter.maxObservations : sortedList.size();
            for (int i = 0; i < dispatchLimit; i++) {
                scanner.host.handler.dispatchMessage(Message.obtain(scanner.host.handler,
                        MessageType.IBEACON.code,
                        sortedList.get(i)));
            }
            

            Map<String, Bluetooth> bluetoothMap = new HashMap<>();
            Bluetooth deviceData;
            while ((deviceData = scanner.pendingBluetooth.poll()) != null){
                // Keyed by MAC text, so each device contributes at most one observation per
                // window.
                bluetoothMap.put(deviceData.mac.toString(), deviceData);
            }
            
            List<Bluetooth> sortedBleDevices = new ArrayList<>();
            sortedBleDevices.addAll(bluetoothMap.values());
            Collections.sort(sortedBleDevices, new BluetoothComparator(scanner));

            // Dispatch at most maxObservations
            dispatchLimit = sortedBleDevices.size() > scanner.settings.ranging.filter.maxObservations ?
                    scanner.settings.ranging.filter.maxObservations : sortedBleDevices.size();
            for (int i = 0; i < dispatchLimit; i++) {
                scanner.host.handler.dispatchMessage(Message.obtain(scanner.host.handler,
                        MessageType.BLUETOOTH.code,
                        sortedBleDevices.get(i)));
            }
            
            
            Map<String, EddystoneBeacon> uniqueEddyMap = new HashMap<>();
            EddystoneBeacon eddyBeacon;
            while ((eddyBeacon = scanner.pendingEddystone.poll()) != null){
                // Also keyed by MAC alone, so different Eddystone frames from one device collapse
                // into the last one queued.
                uniqueEddyMap.put(eddyBeacon.mac.toString(), eddyBeacon);
            }
            
            List<EddystoneBeacon> sortedEddyBeacons = new ArrayList<>();
            sortedEddyBeacons.addAll(uniqueEddyMap.values());
            Collections.sort(sortedEddyBeacons, new EddystoneComparator(scanner));
            
            // Dispatch at most maxObservations
            dispatchLimit = sortedEddyBeacons.size() > scanner.settings.ranging.filter.maxObservations ?
                    scanner.settings.ranging.filter.maxObservations : sortedEddyBeacons.size();
            for (int j = 0; j < dispatchLimit; j++) {
                scanner.host.handler.dispatchMessage(Message.obtain(scanner.host.handler,
                        MessageType.EDDYSTONE.code, sortedEddyBeacons.get(j)));
            }
            
        }
    }
    
    /**
     * Builds one manufacturer-data filter per region that has a UUID, matching the iBeacon prefix
     * and UUID, plus major when it is set and minor only when major is also set. A region with a
     * minor but no major therefore filters on UUID alone.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private List<ScanFilter> buildScanFilters() {
        
        ArrayList<ScanFilter> scanFilters = new ArrayList<>();
        
        for (BeaconRegion beaconRegion : settings.ranging.regions) {
            if (beaconRegion.UUID != null) {
                ScanFilter.Builder builder = new ScanFilter.Builder();
                
                // iBeacon manufacturer data under company identifier 0x004C (Apple):
                // type 0x02, length 0x15, then UUID, major and minor
                ByteBuffer manufacturerData = ByteBuffer.allocate(23);
                ByteBuffer manufacturerDataMask = ByteBuffer.allocate(23);
                
                manufacturerData.put(0, (byte)0x02); //Beacon Identifier
                manufacturerData.put(1, (byte)0x15); //Beacon Identifier
                
                for (int i = 2; i <= 17; i++) {
                    manufacturerData.put(i, uuidStringToBytes(beaconRegion.UUID)[i - 2]);
                }
                // The data is written by index, but the mask is written with relative puts from
                // position 0, so its 0xFF bytes cover indices 0 to 17, then 18 to 19 and 20 to 21
                // as major and minor are added. Mask bytes left at zero are ignored in the match.
                for (int i = 0; i <= 17; i++) {
                    manufacturerDataMask.put((byte)0xFF);
                }
                
                if (beaconRegion.major != null) {
                    // Big-endian split: major 258 gives 0x01 then 0x02. Values above 65535 lose
                    // their high bits, so 70000 is matched as 4464.
                    manufacturerData.put(18, (byte)(beaconRegion.major >>> 8));
                    manufacturerData.put(19, (byte)((int)beaconRegion.major));
                    manufacturerDataMask.put((byte)0xFF);
                    manufacturerDataMask.put((byte)0xFF);
                    if (beaconRegion.minor != null) {
                        manufacturerData.put(20, (byte)(beaconRegion.minor >>> 8));
                        manufacturerData.put(21, (byte)((int)beaconRegion.minor));
                        manufacturerDataMask.put((byte)0xFF);
                        manufacturerDataMask.put((byte)0xFF);
                    }
                }
                
                builder.setManufacturerData(0x4c, manufacturerData.array(), manufacturerDataMask.array());
                scanFilters.add(builder.build());
            }
        }
        
        // Fall back to the generic iBeacon filter when no region filter was built
        // and iBeaconScan is true
        if (settings.ranging.iBeaconScan != null) {
            if (scanFilters.size() == 0 && settings.ranging.iBeaconScan == true) {
                scanFilters.add(buildIBeaconFilter());
            }
        }
        
        return scanFilters;
    }
    
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private static ScanFilter buildIBeaconFilter() {
        // Matches any iBeacon by its 0x02 0x15 prefix
        ScanFilter.Builder builder = new ScanFilter.Builder();
        ByteBuffer manufacturerData = ByteBuffer.allocate(23);
        ByteBuffer manufacturerDataMask = ByteBuffer.allocate(23);
    
        manufacturerData.put(0, (byte)0x02); //Beacon Identifier
        manufacturerData.put(1, (byte)0x15); //Beacon Identifier
    
        // Only the first two mask bytes are set, so UUID, major and minor can take any value.
        for (int i = 0; i <= 1; i++) {
            manufacturerDataMask.put((byte)0xFF);
        }
    
        builder.setManufacturerData(0x4c, manufacturerData.array(), manufacturerDataMask.array());
        return builder.build();
    }
    
    private UUID[] getRegionUuids() {
        final UUID[] uuids = new UUID[settings.ranging.regions.size()];
        int i = 0;
        for (BeaconRegion beaconRegion : settings.ranging.regions) {
            uuids[i] = UUID.fromString(beaconRegion.UUID);
            i++;
        }
        return uuids;
    }
    
    /**
     * Low-latency scanning with a 1000 ms report delay, which asks for results to be delivered in
     * batches through onBatchScanResults where the hardware supports it. API 23 and later also ask
     * for every matching advertisement, aggressive matching and the maximum number of matches.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private static ScanSettings buildScanSettings() {
        final ScanSettings.Builder builder = new ScanSettings.Builder();
        
        builder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).setReportDelay(1000);
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            builder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
            builder.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE);
            builder.setNumOfMatches(ScanSettings.MATCH_NUM_MAX_ADVERTISEMENT);
        }
        return builder.build();
    }
    
    /**
     * ByteBuffer writes big-endian, so the bytes follow the textual order:
     * 00112233-4455-6677-8899-aabbccddeeff gives 00 11 22 through ff. A malformed string makes
     * UUID.fromString throw IllegalArgumentException, which startScanning catches.
     */
    static private byte[] uuidStringToBytes(@NonNull final String uuid) {
        final ByteBuffer byteBuffer = ByteBuffer.wrap(new byte[16]);
        final UUID parsedUuid = UUID.fromString(uuid);
        byteBuffer.putLong(parsedUuid.getMostSignificantBits());
        byteBuffer.putLong(parsedUuid.getLeastSignificantBits());
        return byteBuffer.array();
    }
    
}
