package net.pelvevik.androidcolocator.observer.wifi;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.MacAddress;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.net.wifi.rtt.RangingResult;
import android.net.wifi.rtt.WifiRttManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import net.pelvevik.androidcolocator.common.ControlMessage;
import net.pelvevik.androidcolocator.common.MessageType;
import net.pelvevik.androidcolocator.messaging.AndroidWifiSettings;
import net.pelvevik.androidcolocator.messaging.WifiMessage;
import net.pelvevik.androidcolocator.messaging.WifiRTTMessage;
import net.pelvevik.androidcolocator.server.ServerConnector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.RangingResultBuilder;
import org.robolectric.shadows.WifiScanResultBuilder;

import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class WifiObserverTest {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * This is a blocking queue because the observer works on its own thread.
     */
    final BlockingQueue<Message> out = new LinkedBlockingQueue<>();

    static ScanResult ap(String bssid, String ssid, int secondsAgo) {
        // SSIDs are quoted the way WifiManager reports them, and the message is expected to carry
        // them unquoted.
        ScanResult ap = new WifiScanResultBuilder().setBssid(bssid).setSsid("\"" + ssid + "\"")
                .setRssi(-40).setFrequency(5180).setIs80211McRttResponder(true).build();
        // Example: elapsedRealtime 60000 ms, 9 s ago, gives (60000 - 9000) * 1000 = 51000000 µs.
        ap.timestamp = (SystemClock.elapsedRealtime() - secondsAgo * 1000L) * 1000; // µs since boot
        return ap;
    }

    /** Starts the observer on its own thread, as ServerConnector does, and sends it settings. */
    WifiObserver start(AndroidWifiSettings settings) throws InterruptedException {
        ServerConnector host = new ServerConnector(app, null);
        host.handler = new Handler(Looper.getMainLooper(), out::add);
        WifiObserver observer = new WifiObserver(app, host);
        // The handler stays null until the thread has prepared its looper, so the loop below waits
        // for it.
        new Thread(observer).start();
        while (observer.getHandler() == null) {
            Thread.sleep(5);
        }
        observer.getHandler().obtainMessage(ControlMessage.WIFI_SETTINGS_MESSAGE.code, settings)
                .sendToTarget();
        // First the observer's looper handles the settings, then the main looper delivers what it
        // sent to the host.
        shadowOf(observer.getHandler().getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
        return observer;
    }

    @Test
    public void wifiSettingsScanAndSendFreshResults() throws Exception {
        // The clock moves a minute forward so that results 9 s and 11 s old still fall after boot.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        // Only the 9 s old result is sent; the 11 s old one counts as stale.
        shadowOf(app.getSystemService(WifiManager.class)).setScanResults(asList(
                ap("aa:bb:cc:dd:ee:01", "fresh", 9), ap("aa:bb:cc:dd:ee:02", "stale", 11)));
        start(new AndroidWifiSettings.Builder().enabled(true).interval(30000L).build());

        Message message = out.poll();
        assertEquals(MessageType.WIFI.code, message.what);
        WifiMessage wifi = (WifiMessage) message.obj;
        assertEquals("aa:bb:cc:dd:ee:01", wifi.bssid);
        assertEquals("fresh", wifi.ssid);
        assertEquals(-40, (int) wifi.rssi);
        assertEquals(5180, (int) wifi.frequency);
        // The stale result produces no message.
        assertNull(out.poll());
    }

    @Test
    public void rttResultsBecomeWifiRttMessagesUntilStopWifi() throws Exception {
        // Declares Wi-Fi RTT support on the device for this test.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WIFI_RTT, true);
        shadowOf(app.getSystemService(WifiManager.class)).setScanResults(
                asList(ap("aa:bb:cc:dd:ee:01", "rtt", 1)));
        // The expected message carries distance 2500 and deviation 100 unchanged.
        RangingResult range = new RangingResultBuilder(RangingResult.STATUS_SUCCESS,
                MacAddress.fromString("aa:bb:cc:dd:ee:01"), 0, 2500)
                .setDistanceStandardDeviation(100).setRssi(-45)
                .setNumAttemptedMeasurements(8).setNumSuccessfulMeasurements(7).build();
        shadowOf(app.getSystemService(WifiRttManager.class)).setRangeResults(asList(range));
        WifiObserver observer =
                start(new AndroidWifiSettings.Builder().rttEnabled(true).rttInterval(5000L).build());

        // Waits up to 10 s, since the ranging result comes in through the observer's thread.
        Message message = out.poll(10, TimeUnit.SECONDS);
        assertEquals(MessageType.WIFI_RTT.code, message.what);
        WifiRTTMessage rtt = (WifiRTTMessage) message.obj;
        assertEquals("aa:bb:cc:dd:ee:01", rtt.accessPoint.bssid);
        assertEquals(-45, (int) rtt.accessPoint.rssi);
        assertEquals(2500, (int) rtt.distance);
        assertEquals(100, (int) rtt.distanceStdDev);
        assertEquals(8, (int) rtt.attemptedMeasurements);
        assertEquals(7, (int) rtt.successfulMeasurements);

        observer.getHandler().sendEmptyMessage(ControlMessage.STOP_WIFI.code);
        // 10 s of observer time is twice the 5000 ms rttInterval, yet after STOP_WIFI nothing may
        // arrive.
        shadowOf(observer.getHandler().getLooper()).idleFor(Duration.ofSeconds(10));
        assertNull(out.poll(2, TimeUnit.SECONDS));
    }

    @Test
    public void settingsAgainWhileTheScanLoopIsArmedKeepOneLoop() throws Exception {
        shadowOf(app.getSystemService(WifiManager.class)).setScanResults(
                asList(ap("aa:bb:cc:dd:ee:01", "ap", 1)));
        AndroidWifiSettings settings =
                new AndroidWifiSettings.Builder().enabled(true).interval(30000L).build();
        WifiObserver observer = start(settings);
        // 10 s into the 30 s interval, the same settings arrive again.
        shadowOf(observer.getHandler().getLooper()).idleFor(Duration.ofSeconds(10));
        observer.getHandler().obtainMessage(ControlMessage.WIFI_SETTINGS_MESSAGE.code, settings)
                .sendToTarget();
        // Settings again at 10 s re-arm the one loop for 40 s, and the next scan after that would
        // be at 70 s, past this 65 s. A second loop would have added a scan at 30 s and one at 60
        // s.
        shadowOf(observer.getHandler().getLooper()).idleFor(Duration.ofSeconds(55));
        shadowOf(Looper.getMainLooper()).idle();
        int scans = 0;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            scans += WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent.getAction()) ? 1 : 0;
        }
        assertEquals(2, scans); // at 0 s and 40 s
    }
}
