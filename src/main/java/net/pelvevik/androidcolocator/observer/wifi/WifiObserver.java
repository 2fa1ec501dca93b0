/*
 * Collects Wi-Fi scan results and, on Android P and later, Wi-Fi RTT ranging results, and forwards
 * each one as a message to the server connector's handler. run turns a thread into a looper whose
 * handler feeds handleMessage. A settings message sets the enable flags and intervals and starts
 * two self-rearming loops, which send WIFI_TRIGGER every scanIntervalMs and WIFI_RTT_TRIGGER every
 * rttIntervalMs. Scan results come back through onReceive, which builds one WifiMessage per recent
 * access point. Ranging uses the latest scan results and reports through MyRangingResultCallback
 * on a single-thread executor.
 */
package net.pelvevik.androidcolocator.observer.wifi;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.net.wifi.rtt.RangingRequest;
import android.net.wifi.rtt.RangingResult;
import android.net.wifi.rtt.RangingResultCallback;
import android.net.wifi.rtt.WifiRttManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import androidx.annotation.Keep;
import androidx.annotation.RequiresApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import net.pelvevik.androidcolocator.server.ServerConnector;
import net.pelvevik.androidcolocator.common.Logger;
import net.pelvevik.androidcolocator.common.MessageType;
import net.pelvevik.androidcolocator.common.ControlMessage;
import net.pelvevik.androidcolocator.common.TimeSource;
import net.pelvevik.androidcolocator.messaging.AndroidWifiSettings;
import net.pelvevik.androidcolocator.messaging.WifiMessage;
import net.pelvevik.androidcolocator.messaging.WifiRTTMessage;
import net.pelvevik.androidcolocator.observer.ConnectionObserver;

public final class WifiObserver extends BroadcastReceiver implements
    Runnable, ConnectionObserver {

  /**
   * Created in run on the observer's own looper thread and null until then. Every trigger and
   * delayed runnable is posted here, so startWifiScan and startRttScan need run to have happened
   * first.
   */
  public Handler handler;

  private final Context context;

  private final WifiManager wifiManager;

  private WifiRttManager rttManager;

  private final ServerConnector observerHost;

  /**
   * Set only by settings messages and cleared by stop messages. It is false until the first
   * settings message, so no scan loop runs before then.
   */
  private boolean wifiEnabled;

  private boolean rttEnabled;

  private long scanIntervalMs = 30000;

  private long rttIntervalMs = 5000;

  /**
   * Set when a scan is started and cleared only by the delayed runnable, so at most one scan
   * starts per interval. The flags are touched both on the looper thread and in onReceive, which
   * runs on the main thread.
   */
  boolean scanInProgress = false;

  boolean rttInProgress = false;

  /**
   * Set when this object starts a scan and cleared once non-empty results are handled. Result
   * broadcasts that arrive while it is false are read but nothing is forwarded.
   */
  private boolean scanPending;

  /**
   * Runs the ranging callbacks, so MyRangingResultCallback runs on neither the main thread nor the
   * looper thread.
   */
  private Executor executor = Executors.newSingleThreadExecutor();

  /**
   * Registers for broadcasts at once, so onReceive can run before run has created the handler.
   * rttManager stays null below P or when the device lacks the RTT feature, and startRanging and
   * startRttScan check for that.
   */
  public WifiObserver(Context appContext, ServerConnector observerHost) {
    this.observerHost = observerHost;
    wifiManager = (WifiManager) appContext.getApplicationContext().
        getSystemService(Context.WIFI_SERVICE);
    this.context = appContext;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && this.context.getPackageManager().
        hasSystemFeature(PackageManager.FEATURE_WIFI_RTT)) {
      rttManager = this.context.getApplicationContext().getSystemService(WifiRttManager.class);
    }
    appContext.registerReceiver(this, new IntentFilter(
        WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
    appContext.registerReceiver(this, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
    appContext.registerReceiver(this, new IntentFilter(WifiRttManager.
        ACTION_WIFI_RTT_STATE_CHANGED));
  }

  /**
   * Maps the ScanResult channel-width code, 0 through 4, to the message enum. Any other code gives
   * null.
   */
  private static WifiMessage.ChannelWidth channelWidthFromCode(int channel) {
    switch (channel) {
      case 0:
        return WifiMessage.ChannelWidth.CHANNEL_WIDTH_20MHZ;
      case 1:
        return WifiMessage.ChannelWidth.CHANNEL_WIDTH_40MHZ;
      case 2:
        return WifiMessage.ChannelWidth.CHANNEL_WIDTH_80MHZ;
      case 3:
        return WifiMessage.ChannelWidth.CHANNEL_WIDTH_160MHZ;
      case 4:
        return WifiMessage.ChannelWidth.CHANNEL_WIDTH_80MHZ_PLUS_MHZ;
      default:
        return null;
    }
  }

  /**
   * Keeps only 802.11mc responders, keyed by BSSID so that an access point listed twice is ranged
   * once. The same map goes to the callback, which uses it to turn each result's MAC address back
   * into its scan result. With no responders, no request is made and no callback follows.
   */
  @TargetApi(Build.VERSION_CODES.P)
  private void startRanging(List<ScanResult> results) {
    //loop through all results, get the unique ones and ranging capable ones
    Map<String, ScanResult> map = new HashMap<String, ScanResult>();
    for (ScanResult res : results) {
      if (res.is80211mcResponder()) {
        map.put(res.BSSID, res);
      }
    }

    List<ScanResult> uniques = new ArrayList<ScanResult>(map.values());
    if (rttManager != null && !uniques.isEmpty()) {
      RangingRequest.Builder builder = new RangingRequest.Builder();
      builder.addAccessPoints(uniques);
      rttManager.startRanging(builder.build(), executor, new MyRangingResultCallback(map));
    }
  }

  /**
   * Starts a platform scan at most once per interval. The results arrive later as a
   * SCAN_RESULTS_AVAILABLE_ACTION broadcast handled in onReceive. If startScan throws, the error
   * is logged and scanInProgress stays true until the runnable clears it.
   */
  private void startWifiScan() {
    if (!scanInProgress && wifiEnabled) {
      if (wifiManager != null) {
        try {
          Logger.log();
          scanInProgress = true;
          scanPending = true;
          wifiManager.startScan();
        } catch (Exception e) {
          Logger.log();
        }
      }
    }

    // Re-arms even when no scan was started, so the loop runs every scanIntervalMs for as long as
    // wifiEnabled stays true. A runnable already armed is replaced, so only one loop runs.
    if (wifiEnabled) {
      handler.removeCallbacksAndMessages(ControlMessage.WIFI_TRIGGER);
      // The runnable clears scanInProgress and then sends WIFI_TRIGGER, which leads back to
      // startWifiScan. For example, with scanIntervalMs at 30000 a scan starts at most every 30
      // seconds.
      handler.postAtTime(new Runnable() {
        public void run() {
          scanInProgress = false;
          if (handler != null) {
            handler.sendMessage(Message.obtain(handler,
                ControlMessage.WIFI_TRIGGER.code));
          }
        }
      }, ControlMessage.WIFI_TRIGGER, SystemClock.uptimeMillis() + scanIntervalMs);
    }
  }

  /**
   * Ranges against the last scan results held by WifiManager, copied into a new list. Unlike the
   * scan loop, this re-arms only when ranging was started, so it stops by itself once rttEnabled
   * is false or rttManager is null.
   */
  @TargetApi(Build.VERSION_CODES.P)
  private void startRttScan() {
    if (!rttInProgress && rttEnabled) {
      if (rttManager != null && wifiManager != null) {
        Logger.log();
        rttInProgress = true;

        List<ScanResult> scanResults = new ArrayList<ScanResult>(wifiManager.getScanResults());
        startRanging(scanResults);

        // rttInProgress is cleared only here, so each interval starts at most one ranging request,
        // whether or not the earlier results have come back.
        handler.postDelayed(new Runnable() {
          public void run() {
            rttInProgress = false;
            if (handler != null) {
              handler.sendMessage(Message.obtain(handler,
                  ControlMessage.WIFI_RTT_TRIGGER.code));
            }
          }
        }, rttIntervalMs);
      }
    }
  }

  @Override
  public final Handler getHandler() {
    return this.handler;
  }

  @Override
  public final void stopAll() {
    Logger.log();
    stopWifiTrigger();
    stopRttTrigger();
  }

  /**
   * Removes queued WIFI_TRIGGER messages but leaves wifiEnabled as it is, so a later trigger or
   * state change can start the loop again.
   */
  public final void stopWifiTrigger() {
    Logger.log();
    if (handler != null) {
      try {
        this.handler.removeMessages(ControlMessage.WIFI_TRIGGER.code);
      } catch (Exception e) {
        // Ignored
      }
    }
  }

  public final void stopRttTrigger() {
    Logger.log();
    if (handler != null) {
      try {
        this.handler.removeMessages(ControlMessage.WIFI_RTT_TRIGGER.code);
      } catch (Exception e) {
        // Ignored
      }
    }
  }

  @Override
  public final boolean handleMessage(Message msg) {
    if (msg.what == ControlMessage.OFFLINE_MESSAGE.code) {
      Logger.log();
    } else if (msg.what == ControlMessage.ONLINE_MESSAGE.code) {
      Logger.log();

    } else if (msg.what == ControlMessage.WIFI_SETTINGS_MESSAGE.code) {

      // A settings message must carry AndroidWifiSettings in obj.
      AndroidWifiSettings settings = (AndroidWifiSettings) msg.obj;

      Logger.log();

      // Stop anything in progress
      stopWifiTrigger();
      stopRttTrigger();

      // Populate settings
      wifiEnabled = (settings.enabled == null) ? false : settings.enabled;
      rttEnabled = (settings.rttEnabled == null) ? false : settings.rttEnabled;

      if (settings.interval == null) {
        wifiEnabled = false;
        scanIntervalMs = 30000;
      } else {
        scanIntervalMs = settings.interval;
      }

      if (settings.rttInterval == null) {
        rttEnabled = false;
        rttIntervalMs = 5000;
      } else {
        rttIntervalMs = settings.rttInterval;
      }

      // Start scans
      if (wifiManager != null && wifiManager.isWifiEnabled() && wifiEnabled) {
        startWifiScan();
      }

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && rttManager != null &&
          rttManager.isAvailable() && rttEnabled) {
        startRttScan();
      }

    } else if (msg.what == ControlMessage.WIFI_TRIGGER.code) {
      startWifiScan();
    } else if (msg.what == ControlMessage.WIFI_RTT_TRIGGER.code) {
      startRttScan();
    } else if (msg.what == ControlMessage.STOP_WIFI.code || msg.what == ControlMessage.STOP_ALL.code) {
      stopAll();
      // Clearing the flags ends the loops. A delayed runnable that is already posted may still
      // send WIFI_TRIGGER or WIFI_RTT_TRIGGER, but startWifiScan neither scans nor re-arms while
      // wifiEnabled is false, nor startRttScan while rttEnabled is false.
      wifiEnabled = false;
      rttEnabled = false;
    }

    return true;
  }

  @Override
  public final void onReceive(Context context, Intent intent) {
    try {
      // Any exception in the branches below is logged and dropped, including the one a null action
      // causes in the switch.
      switch (intent.getAction()) {
        case WifiManager.SCAN_RESULTS_AVAILABLE_ACTION:
          List<ScanResult> results = wifiManager.getScanResults();
          Logger.log();
          // With an empty or null list, scanPending stays true, so the next non-empty results are
          // still forwarded.
          if (results != null && !results.isEmpty()) {
            for (ScanResult scanResult : results) {
              if (scanPending) {
                Logger.log();

                // Results older than ten seconds are skipped
                boolean recent = true;
                // ScanResult.timestamp is in microseconds since boot, so dividing by 1000 matches
                // elapsedRealtime. For example, with now at 100000 ms and a timestamp of 85000000
                // µs, the age is 15000 ms and the result is skipped.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 &&
                    SystemClock.elapsedRealtime() - (scanResult.timestamp / 1000) >= 10000) {
                  recent = false;
                }

                if (recent) {
                  // The message timestamp is the TimeSource wall time when the result is read, not
                  // when the access point was seen.
                  WifiMessage.Builder builder =
                      new WifiMessage.Builder().
                          bssid(scanResult.BSSID).
                          ssid(scanResult.SSID).
                          rssi(scanResult.level).
                          frequency(scanResult.frequency).
                          timestamp(TimeSource.currentTimeMillis(this.context)).
                          centerFreq0(scanResult.centerFreq0).
                          centerFreq1(scanResult.centerFreq1).
                          channelWidth(channelWidthFromCode(scanResult.channelWidth));

                  //if on marshmallow and above, save also the ranging capable flag
                  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    builder.rttResponder(scanResult.is80211mcResponder());
                  }

                  //sends the message
                  Message msg = Message.obtain(observerHost.handler,
                      MessageType.WIFI.code, builder.build());

                  if (observerHost.handler != null && msg != null) {
                    // dispatchMessage runs the host's handling at once on this thread instead of
                    // queueing the message.
                    observerHost.handler.dispatchMessage(msg);
                  }
                }
              }
            }
            // Cleared only after the whole list, so the results of one scan are forwarded once.
            scanPending = false;
          }
          break;

        case WifiManager.WIFI_STATE_CHANGED_ACTION:
          Logger.log();
          // Wi-Fi turning on starts the loop again if wifiEnabled allows it. Turning it off
          // removes queued triggers but keeps the flags.
          if (wifiManager.isWifiEnabled()) {
            startWifiScan();
          } else {
            stopWifiTrigger();
          }
          break;
        case WifiRttManager.ACTION_WIFI_RTT_STATE_CHANGED:
          Logger.log();

          if (rttManager.isAvailable()) {
            startRttScan();
          } else {
            stopRttTrigger();
          }
          break;
        default:
          break;
      }
    } catch (Exception e) {
      Logger.log();
    }
  }

  /**
   * Meant to run on its own thread. It makes that thread a looper, creates the handler that calls
   * handleMessage, registers with the host and then blocks in Looper.loop.
   */
  @Override
  public final void run() {
    Logger.log();
    Looper.prepare();

    handler = new Handler(this);
    observerHost.addListener(this);

    Looper.loop();
  }

  @Keep
  @RequiresApi(api = Build.VERSION_CODES.P)
  private class MyRangingResultCallback extends RangingResultCallback {

    /**
     * The same map startRanging built, used to look up each ranged access point by its address.
     */
    private Map<String, ScanResult> scanResults = new HashMap<String, ScanResult>();

    MyRangingResultCallback(Map<String, ScanResult> scans) {
      this.scanResults = scans;
    }

    @Override
    public void onRangingFailure(int reason) {
      // Failures are ignored
    }

    @Override
    public void onRangingResults(List<RangingResult> results) {

      //loop through the ranging results
      for (RangingResult result : results) {
        // Only successful results are sent. Other statuses, like onRangingFailure, are dropped
        // without a message.
        if (result.getStatus() == RangingResult.STATUS_SUCCESS) {
          //get the access point
          ScanResult accessPoint = scanResults.get(result.getMacAddress().toString());

          // The ranging time is in elapsedRealtime milliseconds, so it is moved to wall time by
          // adding now minus elapsed. For example, now 1000000, elapsed 50000 and ranging 49000
          // give 999000, one second before now.
          Logger.log();

          //build it
          WifiMessage wifiMessage = new WifiMessage.Builder().bssid(accessPoint.BSSID).
              ssid(accessPoint.SSID).
              rssi(result.getRssi()).
              frequency(accessPoint.frequency).
              timestamp((TimeSource.currentTimeMillis(context) -
                  SystemClock.elapsedRealtime() + result.getRangingTimestampMillis())).
              centerFreq0(accessPoint.centerFreq0).
              centerFreq1(accessPoint.centerFreq1).
              channelWidth(channelWidthFromCode(accessPoint.channelWidth)).
              rttResponder(accessPoint.is80211mcResponder()).
              build();

          // Distance and its standard deviation are in millimetres, as RangingResult gives them,
          // alongside the attempted and successful measurement counts.
          WifiRTTMessage message = new WifiRTTMessage.Builder().
              accessPoint(wifiMessage).
              distance(result.getDistanceMm()).
              distanceStdDev(result.getDistanceStdDevMm()).
              attemptedMeasurements(result.getNumAttemptedMeasurements()).
              successfulMeasurements(result.getNumSuccessfulMeasurements()).
              build();

          Message msg = Message.obtain(observerHost.handler,
              MessageType.WIFI_RTT.code, message);

          //send it to the server connector
          if (observerHost.handler != null && msg != null) {
            // Called on the executor thread, so the host's handling of the RTT message runs there.
            observerHost.handler.dispatchMessage(msg);
          }
        }
      }
    }
  }
}
