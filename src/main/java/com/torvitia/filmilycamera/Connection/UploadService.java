package com.torvitia.filmilycamera.Connection;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.Nullable;

import com.torvitia.filmilycamera.Activity.CameraCaptureAPI;
import com.torvitia.filmilycamera.Connection.ion.Ion;
import com.torvitia.filmilycamera.Constants;
import com.torvitia.filmilycamera.Data.Clip.Clip;
import com.torvitia.filmilycamera.Data.Clip.ClipBuffer;

import java.util.Objects;

/**
 * Foreground service that uploads buffered clips one at a time, always the buffer's first clip,
 * and shows progress in notification 101.
 */
public class UploadService extends Service implements APIResponseListener {
    private Context context;
    private ClipBuffer clipBuffer;
    private static String TAG = "Upload Service";
    private API api;
    private NotificationManager mNotificationManager;
    private Handler handler = new Handler();
    /**
     * Delay in milliseconds before retrying a failed clip: 30000 ms is 30 seconds.
     */
    private static int UPLOAD_DELAY = 30000;
    private Notification.Builder builder = null;
    /**
     * uploadNumber is the one-based position shown as "N of total". uploadsComplete counts clips
     * removed from the buffer, including ones dropped on error.
     */
    private int uploadNumber = 1;
    private int uploadsComplete = 0;
    private int uploadTotal;
    private int progressUpdateCount = 0;
    /**
     * Retries the buffer's first clip. videoResponse posts it after a failure; Cancel and Restart
     * remove it, so an earlier retry never runs under a later upload.
     */
    private final Runnable retry = new Runnable() {
        @Override
        public void run() {
            api.retryUpload(context, clipBuffer.first());
            Log.d(TAG, "Retrying Upload");
        }
    };

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "Upload Service Created");

        context = getApplicationContext();
        clipBuffer = new ClipBuffer(context);
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent comes from the system restarting a sticky service. Nothing is started in
        // that case.
        if(intent == null) {
            return Service.START_STICKY;
        }

        if (Objects.equals(intent.getAction(), Constants.FOREGROUND_SERVICE.STARTFOREGROUND_ACTION)) {

            Log.i(TAG, "Received Start Foreground Intent ");
            // The total is clips already done plus clips still buffered, so a repeated start keeps
            // "N of total" consistent. For example, 2 done and 3 left gives 5.
            uploadTotal = clipBuffer.count() + uploadsComplete;

            // Only the first start creates the API and begins the upload chain. Later starts only
            // rebuild the notification.
            if(api == null) {
                api = API.getInstance();
                api.setOnResponseListener(this);

                // The handler belongs to the main thread, so this runs after onStartCommand
                // returns, once createNotification has called startForeground.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        api.uploadClip(context, clipBuffer.first());
                    }
                });
            }

            createNotification();

        } else if (intent.getAction().equals(
                Constants.FOREGROUND_SERVICE.STOPFOREGROUND_ACTION)) {
            Log.i(TAG, "Received Stop Foreground Intent");

            // Cancels in-flight requests tied to this context and any pending retry before the
            // service stops.
            handler.removeCallbacks(retry);
            Ion.getDefault(context).cancelAll(context);
            stopForeground(true);
            stopSelf();

        } else if (intent.getAction().equals(
                Constants.FOREGROUND_SERVICE.RESTART_UPLOAD_ACTION)) {
            Log.i(TAG, "Received Restart Foreground Intent");

            handler.removeCallbacks(retry);
            api.restartUpload();

        }
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "Upload Service Destroyed");
        // A pending retry or next clip must not start an upload for a destroyed service.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void videoResponse(boolean success, Clip clip) {
        // A failure with a null clip drops the current clip and moves on. A failure with a clip
        // keeps it first in the buffer and retries it after UPLOAD_DELAY.
        if (!success) {
            if (clip == null) {
                uploadNext();
                Log.d(TAG, "Removed clip due to Error");
            } else {
                handler.postDelayed(retry, UPLOAD_DELAY);
            }
        } else {
            uploadNext();
        }
    }

    /**
     * Removes the first clip whether it uploaded or was dropped. Then it stops the service if the
     * buffer is empty, or starts the next clip.
     */
    private void uploadNext() {
        uploadsComplete++;
        clipBuffer.removeFirst();

        if(clipBuffer.count() == 0) {
            Log.d(TAG, "Upload Finished");
            stopForeground(true);
            stopSelf();
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Incremented only when another clip is actually started.
                    uploadNumber++;
                    api.uploadClip(context, clipBuffer.first());
                    createNotification();
                }
            });
        }
    }

    public void progressChange() {
        // Updates the notification once per getNoOfParts() progress callbacks to limit notify
        // calls. With 4 parts, calls 0, 4 and 8 update it.
        if(progressUpdateCount % api.getNoOfParts() == 0) {
            Log.i("UPLOAD PROGRESS",Double.toString(this.api.getProgress()));
            builder.setProgress(100, (int) this.api.getProgress(), false);
            mNotificationManager.notify(Constants.FOREGROUND_SERVICE.NOTIFICATION_ID, builder.build());
        }
        progressUpdateCount++;
    }

    /**
     * Rebuilds the notification with the current count and progress and reposts it as foreground
     * notification 101. progressChange later reuses this builder.
     */
    public void createNotification() {
        Intent notificationIntent = new Intent(this, CameraCaptureAPI.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, 0);

        // Both service PendingIntents use request code 0, but their actions differ, so Cancel and
        // Restart stay distinct.
        Intent stopSelf = new Intent(this, UploadService.class);
        stopSelf.setAction(Constants.FOREGROUND_SERVICE.STOPFOREGROUND_ACTION);
        PendingIntent pendingIntentStop = PendingIntent.getService(this, 0,
                stopSelf, 0);

        Intent restartSelf = new Intent(this, UploadService.class);
        restartSelf.setAction(Constants.FOREGROUND_SERVICE.RESTART_UPLOAD_ACTION);
        PendingIntent pendingIntentRestart = PendingIntent.getService(this, 0,
                restartSelf, 0);

        // API 26 and later need a channel. Creating a channel whose ID already exists does not add
        // a duplicate.
        if (Build.VERSION.SDK_INT>=26) {
            Notification notification;
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel mChannel = new NotificationChannel(Constants.FOREGROUND_SERVICE.CHANNEL_ID, "Uploading Clips", NotificationManager.IMPORTANCE_LOW);
            mChannel.setDescription("Your filmily moments are uploading in the background");
            mChannel.setVibrationPattern(null);
            notificationManager.createNotificationChannel(mChannel);
            Notification.Action restartAction = new Notification.Action.Builder(0, "Restart",
                    pendingIntentRestart).build();

            Notification.Action cancelAction = new Notification.Action.Builder(0, "Cancel",
                    pendingIntentStop).build();

            builder = new Notification.Builder(getApplicationContext(), Constants.FOREGROUND_SERVICE.CHANNEL_ID)
                    .setContentTitle("Uploading Clip")
                    .setTicker("Uploading Clip")
                    .setSmallIcon(Constants.serviceIcon)
                    .setContentText(uploadNumber + " of " + uploadTotal)
                    .setContentIntent(pendingIntent)
                    .setWhen(0)
                    .setOnlyAlertOnce(true)
                    .setProgress(100, (int) this.api.getProgress(), false)
                    .addAction(restartAction)
                    .addAction(cancelAction)
                    .setOngoing(true);

            notification = builder.build();
            startForeground(Constants.FOREGROUND_SERVICE.NOTIFICATION_ID, notification);
        } else {
            Notification notification;
            builder = new Notification.Builder(getApplicationContext())
                    .setContentTitle("Uploading Clip")
                    .setTicker("Uploading Clip")
                    .setSmallIcon(Constants.serviceIcon)
                    .setContentText(uploadNumber + " of " + uploadTotal)
                    .setContentIntent(pendingIntent)
                    .setPriority(Notification.PRIORITY_MAX)
                    .setWhen(0)
                    .setOnlyAlertOnce(true)
                    .setProgress(100, (int) this.api.getProgress(), false)
                    .addAction(0, "Restart",
                            pendingIntentRestart)
                    .addAction(0, "Cancel",
                            pendingIntentStop)
                    .setOngoing(true);
            notification = builder.build();
            startForeground(Constants.FOREGROUND_SERVICE.NOTIFICATION_ID, notification);
        }
    }
}
