/*
 * Schedules reconnect attempts for a ServerConnector with a delay that grows by a factor of 1.2
 * per attempt, capped at one hour. Delays under INTERVAL_FIFTEEN_MINUTES / 450, which is 2000 ms,
 * are posted to a Handler. Longer delays, or a dead looper, use a wakeup alarm whose broadcast
 * reaches ReconnectReceiver, which then posts the connect to that same handler. reconnectPending
 * marks an attempt that is scheduled and not yet run. cancelReconnect clears both the handler
 * callbacks and the alarm.
 */
package net.pelvevik.androidcolocator.server;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.SystemClock;
import androidx.core.content.ContextCompat;

import net.pelvevik.androidcolocator.common.Action;
import net.pelvevik.androidcolocator.common.Logger;
import net.pelvevik.androidcolocator.observer.ConnectionObserver;

public final class ReconnectManager {

  final ServerConnector connector;
  private final Context context;
  final Handler handler;
  private final AlarmManager alarmManager;
  private final ReconnectReceiver reconnectReceiver;
  int retryDelay;
  Long firstDisconnectTime;
  boolean expiryNotified;
  boolean reconnectPending;


  ReconnectManager(ServerConnector connector, Context context) {
    expiryNotified = false;
    reconnectPending = false;
    retryDelay = 1000;
    this.connector = connector;
    this.context = context;
    // The no-argument Handler binds to the constructing thread's looper, so the constructor needs
    // a thread with a looper.
    handler = new Handler();
    alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    reconnectReceiver = new ReconnectReceiver();
    // Not exported: only this app's own alarm can deliver to it.
    ContextCompat.registerReceiver(context, reconnectReceiver,
        new IntentFilter(Action.ACTION_RECONNECT.toString()), ContextCompat.RECEIVER_NOT_EXPORTED);
  }

  final void reconnect() {
    Logger.log();
    // Set only on the first reconnect after it is null; nothing in this class resets it.
    if (firstDisconnectTime == null) {
      firstDisconnectTime = System.currentTimeMillis();
    }
    reconnectPending = true;
    boolean handlerIsRunning = true;
    // Setup the reconnection
    if (retryDelay < AlarmManager.INTERVAL_FIFTEEN_MINUTES / 450) {
      // Short retry delay, we use a handler
      // check the handler is running correctly
      if (handler == null || handler.getLooper() == null
          || !handler.getLooper().getThread().isAlive()) {
        Logger.log();
        handlerIsRunning = false;
      }
      if (handlerIsRunning) {
        Logger.log();
        handler.postDelayed(new Runnable() {
          public void run() {
            reconnectPending = false;
            connector.connect();
          }
        }, retryDelay);
        // Increase the retry delay
        retryDelay = (int) Math.min(retryDelay * 1.2f, AlarmManager.INTERVAL_HOUR);
        return;
      }
    }
    // Long retry delay or no running handler, we use an alarm
    try {
      Logger.log();
      Intent reconnectIntent = new Intent(Action.ACTION_RECONNECT.toString())
          .setPackage(context.getPackageName());
      PendingIntent alarmSender = PendingIntent.getBroadcast(context, 0, reconnectIntent, 0);
      // Cancelling before setting keeps at most one reconnect alarm pending for this intent.
      alarmManager.cancel(alarmSender);
      alarmManager
          .set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + retryDelay,
              alarmSender);
    } catch (Exception e) {
      Logger.log();
      // No alarm is set, so the next ensureConnected may ask for a reconnect again.
      reconnectPending = false;
    }
    // Increase the retry delay
    retryDelay = (int) Math.min(retryDelay * 1.2f, AlarmManager.INTERVAL_HOUR);
  }

  /**
   * Does not reset retryDelay, reconnectPending or firstDisconnectTime, so the next reconnect
   * continues from the grown delay.
   */
  public void cancelReconnect() {
    Logger.log();
    if (alarmManager != null) {
      final Intent intent = new Intent(
          Action.ACTION_RECONNECT.toString()).setPackage(context.getPackageName());
      final PendingIntent pendingIntent = PendingIntent
          .getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
      alarmManager.cancel(pendingIntent);
    }
    if (handler != null) {
      handler.removeCallbacksAndMessages(null);
    }
  }

  private final class ReconnectReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(final Context context, Intent intent) {
      // Alarm has gone off, attempt to reconnect
      Logger.log();
      // Posted instead of called directly, so connect runs on the handler's thread rather than
      // inside onReceive.
      handler.post(new Runnable() {
        public void run() {
          reconnectPending = false;
          connector.connect();
        }
      });

      Logger.log();
      if (firstDisconnectTime == null) {
        Logger.log();
        firstDisconnectTime = System.currentTimeMillis();
      }
      // Fires once, when more than 24 hours have passed since the first disconnect; nothing in
      // this class clears expiryNotified afterwards.
      if (!expiryNotified
          && System.currentTimeMillis() - firstDisconnectTime > AlarmManager.INTERVAL_DAY) {
        for (ConnectionObserver listener : connector.listeners) {
          listener.onDisconnectTimeout();
        }
        expiryNotified = true;
      }
    }
  }
}
