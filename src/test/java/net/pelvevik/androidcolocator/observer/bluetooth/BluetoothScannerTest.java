package net.pelvevik.androidcolocator.observer.bluetooth;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import net.pelvevik.androidcolocator.common.ControlMessage;
import net.pelvevik.androidcolocator.common.MessageType;
import net.pelvevik.androidcolocator.messaging.AndroidBeaconSettings;
import net.pelvevik.androidcolocator.messaging.BeaconFilter;
import net.pelvevik.androidcolocator.messaging.BeaconRanging;
import net.pelvevik.androidcolocator.messaging.BeaconRegion;
import net.pelvevik.androidcolocator.messaging.EddystoneBeacon;
import net.pelvevik.androidcolocator.messaging.IBeacon;
import net.pelvevik.androidcolocator.server.ServerConnector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import okio.ByteString;

@RunWith(RobolectricTestRunner.class)
public class BluetoothScannerTest {
    static final String U1 = "f7826da6-4fa2-4e98-8024-bc5b71e0893e";
    static final String U2 = "e2c56db5-dffb-48d2-b060-d0f5a71096e0";

    /**
     * Every message the scanner hands to the host handler collects here, in the order it was
     * handled.
     */
    final List<Message> out = new ArrayList<>();
    BluetoothScanner scanner;
    ShadowBluetoothLeScanner le;

    void start() {
        ServerConnector host = new ServerConnector(RuntimeEnvironment.getApplication(), null);
        // Swapping the host's handler makes the scanner's outgoing observations land in the list,
        // not in the connector.
        host.handler = new Handler(Looper.getMainLooper(), m -> out.add(m));
        scanner = new BluetoothScanner(RuntimeEnvironment.getApplication(), host);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // getBluetoothLeScanner returns null while the adapter is off, so the adapter is enabled
        // before the scanner shadow is taken.
        shadowOf(adapter).setEnabled(true);
        le = shadowOf(adapter.getBluetoothLeScanner());
    }

    void send(ControlMessage what, Object obj) {
        scanner.getHandler().obtainMessage(what.code, obj).sendToTarget();
        // Idling the main looper runs the scanner's step and any messages it posts before the test
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static AndroidBeaconSettings settings(BeaconFilter filter) {
        // Scans run for 10000 ms and then pause for 5000 ms; the on/off test depends on these two
        // figures.
        return new AndroidBeaconSettings.Builder().ranging(new BeaconRanging.Builder()
                .maxRunTime(10000L).minOffTime(5000L).iBeaconScan(true).eddystoneScan(true)
                .filter(filter).build()).build();
    }

    static ScanResult result(String mac, byte[] record, int rssi) {
        return new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac),
                ScanRecord.parseFromBytes(record), rssi, SystemClock.elapsedRealtimeNanos());
    }

    static ScanResult iBeacon(String mac, String uuid, int minor, int rssi) {
        UUID u = UUID.fromString(uuid);
        // 30 bytes in all: a 9-byte header, 16 UUID bytes, 2 for major, 2 for minor and one last
        // byte.
        ByteBuffer b = ByteBuffer.allocate(30).put(new byte[] {2, 1, 6, 0x1a, -1, 0x4c, 0, 2, 0x15});
        b.putLong(u.getMostSignificantBits()).putLong(u.getLeastSignificantBits());
        // Major is always 258, so each test can check that it comes back unchanged.
        b.putShort((short) 258).putShort((short) minor).put((byte) -59);
        return result(mac, b.array(), rssi);
    }

    static ScanResult eddystone(String mac, int rssi) {
        // 29 bytes in all: a 13-byte header, then the 16 bytes 1 to 16 that the first test expects
        // back as the eid.
        ByteBuffer b = ByteBuffer.allocate(29)
                .put(new byte[] {2, 1, 6, 3, 3, -86, -2, 0x15, 0x16, -86, -2, 0, -20});
        for (int i = 1; i <= 16; i++) b.put((byte) i);
        return result(mac, b.array(), rssi);
    }

    List<Object> sent(MessageType type) {
        List<Object> list = new ArrayList<>();
        // Keeps only the payloads of the given type, in the order they arrived.
        for (Message m : out) if (m.what == type.code) list.add(m.obj);
        return list;
    }

    @Test
    public void beaconSettingsScanForBeaconsOutsideExcludedRegionsUntilStopBt() {
        start();
        // These results are queued before any settings arrive and are reported once a scan starts.
        le.addScanResult(iBeacon("00:00:00:00:00:01", U1, 3, -60));
        le.addScanResult(iBeacon("00:00:00:00:00:02", U2, 3, -60));
        le.addScanResult(eddystone("00:00:00:00:00:03", -70));
        // The region names only a UUID, so the U2 beacon is dropped whatever its major and minor.
        BeaconRegion excluded = new BeaconRegion.Builder().UUID(U2).build();
        send(ControlMessage.BT_SETTINGS_MESSAGE,
                settings(new BeaconFilter.Builder().excludeRegions(asList(excluded)).build()));
        assertEquals(1, le.getActiveScans().size());

        List<Object> iBeacons = sent(MessageType.IBEACON);
        assertEquals(1, iBeacons.size());
        IBeacon iBeacon = (IBeacon) iBeacons.get(0);
        assertEquals(ByteString.decodeHex(U1.replace("-", "")), iBeacon.uuid);
        assertEquals(258, (int) iBeacon.major);
        assertEquals(3, (int) iBeacon.minor);
        EddystoneBeacon eddystone = (EddystoneBeacon) sent(MessageType.EDDYSTONE).get(0);
        assertEquals(ByteString.decodeHex("0102030405060708090a0b0c0d0e0f10"), eddystone.eid);
        assertEquals(-20, (int) eddystone.tx);
        // The rssi comes from the ScanResult (-70), not from the advertised bytes.
        assertEquals(-70, (int) eddystone.rssi);

        send(ControlMessage.STOP_BT, null);
        assertTrue(le.getActiveScans().isEmpty());
    }

    @Test
    public void filterWindowCollapsesRepeatsAndSendsAtMostMaxObservationsOfEachKind() {
        start();
        send(ControlMessage.BT_SETTINGS_MESSAGE, settings(new BeaconFilter.Builder()
                .windowSize(1000L).maxObservations(2).build()));
        // The batch goes straight to the registered callback: two repeats from :01, two repeats
        // from :04, and two more distinct devices of each kind.
        le.getScanCallbacks().iterator().next().onBatchScanResults(asList(
                iBeacon("00:00:00:00:00:01", U1, 1, -50), iBeacon("00:00:00:00:00:01", U1, 1, -50),
                iBeacon("00:00:00:00:00:02", U1, 2, -60), iBeacon("00:00:00:00:00:03", U1, 3, -70),
                eddystone("00:00:00:00:00:04", -50), eddystone("00:00:00:00:00:04", -50),
                eddystone("00:00:00:00:00:05", -60), eddystone("00:00:00:00:00:06", -70)));
        shadowOf(Looper.getMainLooper()).idle();
        // Nothing is sent until the 1000 ms window closes.
        assertTrue(out.isEmpty());

        // The repeats collapse into one, and with maxObservations 2 only the first two distinct
        // devices of each kind go out (minor 1 and 2, rssi -50 and -60).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        List<Object> iBeacons = sent(MessageType.IBEACON);
        assertEquals(2, iBeacons.size());
        assertEquals(1, (int) ((IBeacon) iBeacons.get(0)).minor);
        assertEquals(2, (int) ((IBeacon) iBeacons.get(1)).minor);
        List<Object> eddystones = sent(MessageType.EDDYSTONE);
        assertEquals(2, eddystones.size());
        assertEquals(-50, (int) ((EddystoneBeacon) eddystones.get(0)).rssi);
        assertEquals(-60, (int) ((EddystoneBeacon) eddystones.get(1)).rssi);
    }

    @Test
    public void withAFilterScansStillPauseForMinOffTimeAndTheWindowIsStillFlushed() {
        start();
        send(ControlMessage.BT_SETTINGS_MESSAGE, settings(new BeaconFilter.Builder()
                .windowSize(1000L).maxObservations(2).build()));
        // Once maxRunTime of 10000 ms has passed the scan stops, even with a filter set.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10000));
        assertTrue(le.getActiveScans().isEmpty());
        // After minOffTime of 5000 ms a new scan starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertEquals(1, le.getActiveScans().size());
        le.getScanCallbacks().iterator().next().onBatchScanResults(
                asList(iBeacon("00:00:00:00:00:01", U1, 1, -50)));
        // The window opened in the second run still flushes after 1000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(1, sent(MessageType.IBEACON).size());
    }

    @Test
    public void aRecordWithLengthByte0xffDoesNotHangTheWalk() throws Exception {
        start();
        // The length byte 0xff claims 255 bytes of data, but only 8 follow it.
        byte[] record = {2, 1, 6, (byte) 0xff, 0, 0, 0, 0, 0, 0, 0, 0};
        // The walk runs on its own thread so that a loop that never ends fails the join instead of
        // hanging the test.
        Thread walk = new Thread(() -> scanner.handleIBeaconData(-60, record, 0));
        // As a daemon, a stuck thread does not keep the JVM from exiting.
        walk.setDaemon(true);
        walk.start();
        walk.join(5000);
        assertFalse(walk.isAlive());
    }
}
