/*
 * Shows a full-screen camera preview on a SurfaceView through the legacy Camera API and records
 * video clips with MediaRecorder. The static camera is opened in onResume and attached to the
 * preview in surfaceCreated. Each recording unlocks it for a freshly prepared recorder, and
 * stopping reconnects it. When a clip ends, finishClip adds it to the ClipBuffer with its
 * duration, part count and ClipDataRecorder metadata, then starts UploadService. Pinch gestures
 * and the seek bar both set zoom, single taps set a focus area, and location broadcasts and
 * orientation changes feed the data recorder and the overlay.
 */
package com.torvitia.filmilycamera.Activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.hardware.SensorManager;
import android.hardware.display.DisplayManager;
import android.location.Location;
import android.media.CamcorderProfile;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.torvitia.filmilycamera.Connection.UploadService;
import com.torvitia.filmilycamera.Constants;
import com.torvitia.filmilycamera.Data.Clip.Clip;
import com.torvitia.filmilycamera.Data.Clip.ClipBuffer;
import com.torvitia.filmilycamera.Data.Clip.ClipDataRecorder;
import com.torvitia.filmilycamera.Data.Location.LocationService;
import com.torvitia.filmilycamera.Data.Settings.ClientSettings;
import com.torvitia.filmilycamera.R;
import com.torvitia.filmilycamera.Utility.OrientationManager;
import com.torvitia.filmilycamera.View.AutoFitTextureView;
import com.torvitia.filmilycamera.View.CameraOverlay;
import com.torvitia.filmilycamera.View.Dialogs.InfoDialog;
import com.torvitia.filmilycamera.View.RecordButton;
import com.torvitia.filmilycamera.View.RecordTimer;
import com.torvitia.filmilycamera.View.ZoomSlider;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the surface, touch, seek-bar, display, orientation and autofocus callbacks on one
 * object, so every one of them acts on the shared static camera and this activity's recording
 * state.
 */
public class CameraCaptureAPI extends AppCompatActivity implements
        SurfaceHolder.Callback, View.OnTouchListener,
        SeekBar.OnSeekBarChangeListener,
        DisplayManager.DisplayListener,
        OrientationManager.OrientationListener,
        Camera.AutoFocusCallback {

    public static final String TAG = "CameraCaptureAPI";

    /**
     * Type tag for getOutputMediaFile, which returns null for any other value.
     */
    private static int VIDEO_MEDIA = 10;
    /**
     * Static, so the open camera outlives a single activity instance. onResume opens it only while
     * the field is null, and surfaceDestroyed releases it and sets it back to null.
     */
    private static Camera camera;

    private SurfaceView cameraView;
    private Context context;
    private SurfaceHolder holder;
    private MediaRecorder recorder;
    private ClipBuffer clipBuffer;
    private ClipDataRecorder clipDataRecorder;
    private ClientSettings clientSettings;
    private InfoDialog infoDialog;

    private CamcorderProfile camcorderProfile;

    private OrientationManager orientationManager;

    private CameraOverlay cameraOverlay;
    private RecordTimer timer;
    private ImageButton back;
    private RecordButton recordButton;
    private ZoomSlider zoomSlider;
    private SeekBar seekbar;
    private ImageView recordCircle;
    private ImageView focusImage;

    private GestureDetector detector;
    /**
     * Finger spacing in pixels from the previous pinch event. It is set when the second pointer
     * goes down and refreshed after every zoom step.
     */
    private float dist;
    /**
     * Parameters read when onResume opens the camera. onTouch checks zoom support here, while the
     * other handlers fetch fresh parameters from the camera.
     */
    private Parameters cParams;
    /**
     * Output file of the most recently prepared recorder. upload, ClipDataRecorder and the media
     * scanner broadcast all read it after prepareRecorder sets it.
     */
    private File file = null;

    /**
     * True between recorder.start and recorder.stop. onRecord, onPause, surfaceChanged,
     * surfaceDestroyed and setCameraOrientation all branch on it.
     */
    boolean isRecordingVideo = false;
    /**
     * Gates each camera step on the recording path. When false, recorders are built without
     * setCamera and the preview is not attached.
     */
    boolean usecamera = true;
    boolean previewRunning = false;
    boolean flash = false;

    private Location currentLocation;
    private LocationUpdateReceiver locationUpdateReceiver;

    private Animation flashanim;
    private int width;
    /**
     * Side length of a tap focus square in the camera's -1000..1000 area coordinates, so 300 spans
     * 15% of each axis.
     */
    private static final int FOCUS_AREA_SIZE = 300;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        context = getApplicationContext();
        clipBuffer = new ClipBuffer(context);
        clientSettings = new ClientSettings();
        infoDialog = new InfoDialog(this);
        // Orientation callbacks arrive in onOrientationChange. onPause disables the manager and
        // onResume enables it again.
        orientationManager = new OrientationManager(this,
                SensorManager.SENSOR_DELAY_NORMAL, this);
        orientationManager.enable();
        startService(new Intent(context, LocationService.class));

        // Make a "fullscreen" activity
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Lock orientation to portrait
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Cross-fade on rotation
        Window window = getWindow();
        WindowManager.LayoutParams layoutParams =
                window.getAttributes();
        layoutParams.rotationAnimation =
                WindowManager.LayoutParams.ROTATION_ANIMATION_CROSSFADE;
        window.setAttributes(layoutParams);

        // Let the window extend beyond the screen bounds
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
           getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        // The window features and flags above have to come before setContentView, because
        // requestWindowFeature throws once content has been added.
        setContentView(R.layout.activity_camera_capture);

        // Layout
        cameraOverlay = (CameraOverlay) findViewById(R.id.camera_overlay);
        timer = (RecordTimer) findViewById(R.id.timer);
        recordButton = (RecordButton) findViewById(R.id.record_button);
        back = (ImageButton) findViewById(R.id.back);
        zoomSlider = (ZoomSlider) findViewById(R.id.zoom_slider);
        seekbar = (SeekBar) findViewById(R.id.seekbar);
        recordCircle = (ImageView) findViewById(R.id.record_circle);
        focusImage = (ImageView) findViewById(R.id.focus_view);
        flashanim = new AlphaAnimation(1.0f, 0.0f); //to change visibility from visible to invisible
        flashanim.setDuration(500); //half a second duration for each animation cycle
        flashanim.setInterpolator(new LinearInterpolator());
        flashanim.setRepeatCount(Animation.INFINITE); //repeating indefinitely
        flashanim.setRepeatMode(Animation.REVERSE);

        // set OnClickListener for record button
        recordButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                onRecord(view);
            }
        });

        // set OnClickListener for back button
        back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // A running recording is stopped first, so finishClip queues the clip before the
                // activity finishes.
                if (isRecordingVideo) {
                    recordButton.reset();
                    stopRecordingVideo();
                }

                finish();
            }
        });

        // Use the SurfaceView and hide the texture view
        cameraView = (SurfaceView) findViewById(R.id.SurfaceView);
        cameraView.setVisibility(View.VISIBLE);

        AutoFitTextureView textureView = (AutoFitTextureView)
                findViewById(R.id.textureview);
        textureView.setVisibility(View.GONE);

        // Set up camera preview
        holder = cameraView.getHolder();
        holder.addCallback(this);
        // Push-buffer surfaces were required for camera preview on old Android versions; newer
        // versions ignore this call and set the type automatically.
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        // Set up video quality
        camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_1080P);
        // Replaces the 1080p profile's bit rate with 8,000,000 bits per second. prepareRecorder
        // applies this one profile object to every new recorder.
        camcorderProfile.videoBitRate = 8000000;

        // Set the SeekBar listener
        seekbar.setOnSeekBarChangeListener(this);

        // Set the Touch listener
        cameraView.setOnTouchListener(this);
        // onTouch passes single-pointer events to this detector, and GestureTap turns confirmed
        // taps into focus requests.
        detector = new GestureDetector(this, new GestureTap());

        // Set up display listener
        width = Resources.getSystem().getDisplayMetrics().widthPixels;
        DisplayManager displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        // The Handler is created on the main thread, so onDisplayChanged also runs there.
        displayManager.registerDisplayListener(this, new Handler());
    }

    @Override
    protected void onResume() {

        super.onResume();

        if (cameraView == null) {
            cameraView = (SurfaceView) findViewById(R.id.SurfaceView);
            cameraView.setOnTouchListener(this);
        }

        // Runs on the first start and again after surfaceDestroyed has released the camera.
        // Camera.open() with no argument opens the first back-facing camera.
        if (camera == null) {
            camera = Camera.open();
            cParams = camera.getParameters();
            // Uses whichever preview size the camera lists first. The flash, zoom and focus
            // handlers repeat the same choice each time they rewrite parameters.
            Size size = cParams.getSupportedPreviewSizes().get(0);
            cParams.setPreviewSize(size.width, size.height);
            cParams.setFocusMode(Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            if (cParams.isVideoStabilizationSupported())
                cParams.setVideoStabilization(true);

            // SeekBar for zoom
            seekbar.setMax(cParams.getMaxZoom());
            // Reapplies the seek bar's current progress, so a reopened camera starts at the zoom
            // index the bar still shows.
            cParams.setZoom(seekbar.getProgress());

            camera.setParameters(cParams);
            previewRunning = true;
        }

        // onStop sets holder to null, so after a stop and restart the holder is fetched again and
        // this activity is added back as its callback.
        if (holder == null) {
            holder = cameraView.getHolder();
            holder.addCallback(this);
            holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }

        orientationManager.enable();

        // onPause and onStop unregister the display listener, so it is registered again here.
        DisplayManager displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        displayManager.registerDisplayListener(this, new Handler());

        if (locationUpdateReceiver == null) {
            locationUpdateReceiver =
                    new LocationUpdateReceiver();
        }

        // The receiver only gets broadcasts with the "VideoLocation" action. Because it is
        // registered as not exported, broadcasts from other apps do not reach it.
        IntentFilter filter = new IntentFilter(
                "VideoLocation");
        ContextCompat.registerReceiver(this, locationUpdateReceiver,
                filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onStop() {

        super.onStop();
        // Clearing holder makes onResume fetch it again and re-add the surface callback.
        holder = null;

        // Stops sensor collection for a data recorder that is still alive.
        if (clipDataRecorder != null) {
            clipDataRecorder.destroySensors();
            clipDataRecorder = null;
        }

        // Unregister the display listener
        DisplayManager displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        displayManager.unregisterDisplayListener(this);
    }

    /**
     * If no recording is running, only the preview stops. If one is running, it stops, the camera
     * is reconnected, the clip is queued for upload and a recorder for the next clip is prepared.
     */
    @Override
    protected void onPause() {

        super.onPause();

        // Stop camera preview when not recording
        if (!isRecordingVideo) {
            // While idle, the preview is stopped only when the camera is in use and its preview
            // was marked as running.
            if (usecamera && previewRunning)
                camera.stopPreview();
        }

        // Stop an ongoing recording
        if (isRecordingVideo) {
            // Stopping the recorder frees the camera, and reconnect then takes the lock back for
            // this process so the preview handlers can use it again.
            recorder.stop();

            if (usecamera) {
                try {
                    camera.reconnect();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            isRecordingVideo = false;
            Log.v(TAG, "Recording Stopped");
            finishClip();
            // Releases the stopped recorder before preparing the next one.
            prepareRecorder();
        }

        if (clipDataRecorder != null) {
            clipDataRecorder.destroySensors();
            clipDataRecorder = null;
        }

        // Orientation events stop while the activity is paused; onResume enables them again.
        orientationManager.disable();

        // Unregister the display listener
        DisplayManager displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        displayManager.unregisterDisplayListener(this);

        // The receiver object is kept after it is unregistered, so onResume registers the same
        // instance again.
        if (locationUpdateReceiver != null)
            unregisterReceiver(locationUpdateReceiver);
    }

    /**
     * Builds a new MediaRecorder for the next clip. The steps follow MediaRecorder's required
     * order: orientation hint and preview, then camera, then sources, then profile and output
     * file, then prepare. If the surface is gone, it returns false and leaves the old recorder in
     * place; it also returns false when prepare fails.
     */
    private boolean prepareRecorder() {

        if (holder.getSurface() == null) {
            return false;
        }

        // A recorder prepared earlier, e.g. in surfaceChanged, and never started is released here.
        if (recorder != null)
            recorder.release();
        recorder = new MediaRecorder();
        // The orientation hint has to be set before prepare. setCameraOrientation also locks the
        // camera, and it does nothing while a recording runs.
        setCameraOrientation(this, 0, recorder);

        recorder.setPreviewDisplay(holder.getSurface());

        if (usecamera) {
            // MediaRecorder can only take the camera after unlock. The camera stays unlocked until
            // a lock or reconnect call.
            camera.unlock();
            recorder.setCamera(camera);
        }

        // Set sources
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        // setProfile sets the output format, encoders, frame size, frame rate and bit rate in one
        // call, and it has to come after the audio and video sources are set.
        recorder.setProfile(camcorderProfile);

        // A previous output file with zero length never received a recording, so it is deleted
        // before a new name is chosen. A recorded clip keeps its file.
        if (file != null && file.length() == 0) {
            file.delete();
        }

        // Each prepare gets a new path whose name carries the current time down to the second.
        file = getOutputMediaFile(VIDEO_MEDIA);

        recorder.setOutputFile(file.getAbsolutePath());

        // Prepare configured MediaRecorder
        try {
            recorder.prepare();
        } catch (IllegalStateException e) {
            Log.e(TAG, e.getLocalizedMessage());
            return false;
        } catch (IOException e) {
            Log.e(TAG, e.getLocalizedMessage());
            return false;
        }
        return true;
    }

    /**
     * Builds a path in a subfolder of the shared Pictures directory and creates the folder if it
     * is missing. Returns null when the folder cannot be made or when type is not VIDEO_MEDIA. The
     * file itself is not created here.
     */
    private File getOutputMediaFile(int type) {

        File mediaStorageDir = new File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Filmily");

        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                Log.d(TAG, "Failed to create directory FilmlyVideo.");
                return null;
            }
        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
                .format(new Date().getTime());

        File mediaFile = null;

        if (type == VIDEO_MEDIA) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator
                    + "VID_" + timeStamp + ".mp4");
        } else
            return null;

        return mediaFile;
    }

    /**
     * Toggles recording from the record button and disables the button for 1.5 seconds after each
     * press, so quick taps cannot start and stop a clip back to back. Nothing happens until a
     * recorder exists, and the first one is created when surfaceChanged calls prepareRecorder.
     */
    public void onRecord(final View v) {

        v.setClickable(false);

        // The Handler belongs to the main thread, so the button is re-enabled on the UI thread.
        new Handler().postDelayed(new Runnable() {

            public void run() {

                v.setClickable(true);
            }
        }, 1500);

        if (recorder != null) {
            if (isRecordingVideo) {

                // Stop recording video
                stopRecordingVideo();

            } else {

                // Start recording video
                startRecordingVideo();
            }
        }
    }

    /**
     * Prepares a fresh recorder, then starts it, starts the timer and begins collecting clip data
     * for this file. Nothing starts if the recorder could not be prepared.
     */
    void startRecordingVideo() {

        if (!prepareRecorder())
            return;

        camera.lock();
        camera.unlock();

        // Start recording
        isRecordingVideo = true;
        recorder.start();

        timer.start();
        Log.v(TAG, "Recording Started");

        // The data recorder is tied to this clip's file and gets the last known location at once.
        // Later broadcasts update it through LocationUpdateReceiver.
        clipDataRecorder = new ClipDataRecorder(context, file);
        clipDataRecorder.setLocation(currentLocation);

        // Asks the media scanner to index the new output file.
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri uri = Uri.fromFile(file);
        intent.setData(uri);
        CameraCaptureAPI.this.sendBroadcast(intent);

        // The record indicator blinks through flashanim until finishClip clears the animation and
        // hides it.
        recordCircle.setVisibility(View.VISIBLE);
        recordCircle.startAnimation(flashanim);
    }

    /**
     * Ends the current clip. It stops the recorder, reconnects the camera to this process, frees
     * the recorder and hands off to finishClip. The released recorder stays in the field, and the
     * next start replaces it through prepareRecorder.
     */
    void stopRecordingVideo() {

        isRecordingVideo = false;

        // Stop recording and reconnect camera
        recorder.stop();

        if (usecamera)
        try {
            camera.reconnect();
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        // reset returns the recorder to its idle state before release frees its resources.
        recorder.reset();
        recorder.release();
        Log.v(TAG, "Recording Stopped");

        cameraOverlay.animateToCurrent();
        finishClip();
    }

    /**
     * Stops the clip's timer and recording dot, queues the clip for upload and stops its data
     * recorder, for stopRecordingVideo and for a pause during recording.
     */
    private void finishClip() {
        timer.cancel();
        recordCircle.clearAnimation();
        recordCircle.setVisibility(View.GONE);

        // upload has to run before the data recorder is stopped and cleared, because it reads that
        // recorder's metadata and start time.
        upload();

        try {
            clipDataRecorder.stop();
            // The field is cleared only when stop succeeds. After a JSONException the recorder
            // stays referenced, and onPause or onStop later destroy its sensors.
            clipDataRecorder = null;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the duration and size of the finished file, appends a Clip record to the ClipBuffer,
     * then starts UploadService with the foreground start action.
     */
    public void upload() {

        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        mmr.setDataSource(context, Uri.fromFile(file));
        String durationStr = mmr
                .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        try {
            mmr.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The duration metadata is in milliseconds and is rounded up to whole seconds, so 12,300
        // ms becomes 13.0. The part count below is the file size divided by SNIPPET_SIZE, plus
        // one: a file just under one snippet gives 1, and a file of exactly one snippet gives 2.
        double duration = Math.ceil(Double.parseDouble(durationStr) / 1000.0);
        // One chunk per started 5 MB
        int numberOfParts = (int) (file.length() / Constants.CLIP.SNIPPET_SIZE) + 1;
        JSONObject metaData = clipDataRecorder.getMetaData();

        // The clip carries the absolute file path, the device model from Build.MODEL and the data
        // recorder's start time along with the metadata JSON as text.
        clipBuffer.append(new Clip(null, Constants.RELEASE_TYPE.TOKEN,
                file.getAbsolutePath(), duration, numberOfParts,
                Build.MODEL, clipDataRecorder.getStartTime(), false,
                metaData.toString()));

        Intent uploadIntent = new Intent(context, UploadService.class);
        uploadIntent.setAction(Constants.FOREGROUND_SERVICE.STARTFOREGROUND_ACTION);
        context.startService(uploadIntent);
    }

    /**
     * Toggles the torch from a button click and swaps the button icon. Both branches rewrite the
     * same preview size, continuous video focus and stabilization, so only the flash mode differs,
     * and both then restart the preview.
     */
    public void onFlash(View v) {

        ImageButton imageButton = (ImageButton) v;
        flash = !flash;
        Log.d(TAG, Boolean.toString(flash));

        if (flash) {
            imageButton.setBackground(getResources().getDrawable(
                    R.drawable.flash_icon_highlighted));
            // The camera is locked back to this process before its parameters change, since
            // prepareRecorder leaves it unlocked for the recorder.
            camera.lock();

            Parameters p = camera.getParameters();
            Size size = p.getSupportedPreviewSizes().get(0);
            p.setPreviewSize(size.width, size.height);
            p.setFocusMode(Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            p.setFlashMode(Parameters.FLASH_MODE_TORCH);
            if (p.isVideoStabilizationSupported())
                p.setVideoStabilization(true);

            camera.setParameters(p);
            camera.startPreview();

        } else {
            imageButton.setBackground(getResources()
                    .getDrawable(R.drawable.flash_icon));
            camera.lock();

            Parameters p = camera.getParameters();
            Size size = p.getSupportedPreviewSizes().get(0);
            p.setPreviewSize(size.width, size.height);
            p.setFocusMode(Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            p.setFlashMode(Parameters.FLASH_MODE_OFF);
            if (p.isVideoStabilizationSupported())
                p.setVideoStabilization(true);

            camera.setParameters(p);
            camera.startPreview();
        }
    }

    /**
     * Sets the recorder's orientation hint from the overlay's screen orientation and keeps the
     * preview display at 90 degrees, which matches the portrait lock. It is skipped while
     * recording, when the camera is in the recorder's hands. cameraId selects the sensor whose
     * mounting angle is used.
     */
    public void setCameraOrientation(Activity activity, int cameraId,
                                     MediaRecorder recorder) {

        if (isRecordingVideo)
            return;

        camera.lock();
        int rotation = getRotation(activity, cameraId);

        recorder.setOrientationHint(rotation);
        camera.setDisplayOrientation(90);
    }

    /**
     * Combines the sensor's mounting angle with the overlay's screen orientation: landscape counts
     * as 90, reversed landscape as 270 and anything else as 0. For a back camera mounted at 90,
     * portrait gives 90, landscape gives 0 and reversed landscape gives (90 - 270 + 360) % 360 =
     * 180.
     */
    private int getRotation(Activity activity, int cameraId) {

        CameraInfo info = new CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int rotation = 0;

        OrientationManager.ScreenOrientation screenOrientation =
                cameraOverlay.getScreenOrientation();

        switch (screenOrientation) {
            case LANDSCAPE:
                rotation = 90;
                break;

            case REVERSED_LANDSCAPE:
                rotation = 270;
                break;

            default:
                break;
        }


        // Front camera example: mounted at 270 in landscape, (270 + 90) % 360 = 0, and then (360 -
        // 0) % 360 = 0.
        if (info.facing == CameraInfo.CAMERA_FACING_FRONT) {
            rotation = (info.orientation + rotation) % 360;
            rotation = (360 - rotation) % 360; // compensate the mirror
        } else { // back-facing
            rotation = (info.orientation - rotation + 360) % 360;
        }


        return rotation;
    }

    /**
     * Moves the zoom index by 2 on each move event in the direction of the pinch and clamps it to
     * 0..maxZoom. Equal spacing leaves it unchanged. The seek bar follows the new index, and the
     * data recorder receives zoom as a percentage of the maximum, so zoom 30 of 60 gives 50.
     */
    public void handleZoom(MotionEvent event) {

        if (camera != null) {
            zoomSlider.showView();
            camera.lock();

            Parameters params = camera.getParameters();
            Size size = params.getSupportedPreviewSizes().get(0);
            params.setPreviewSize(size.width, size.height);
            params.setFocusMode(Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            if (params.isVideoStabilizationSupported())
                params.setVideoStabilization(true);
            int maxZoom = params.getMaxZoom();
            int zoom = params.getZoom();
            float newDist = getFingerSpacing(event);

            if (newDist > dist) {
                // zoom in
                zoom += 2;
                if (zoom >= maxZoom) {
                    zoom = maxZoom;
                }
            } else if (newDist < dist) {
                // zoom out
                zoom -= 2;
                if (zoom <= 0) {
                    zoom = 0;
                }
            }

            // The spacing is saved on every move, so each step compares with the previous event
            // rather than with the start of the pinch.
            dist = newDist;
            params.setZoom(zoom);
            // Setting progress from code reaches onProgressChanged with fromUser false, so zoom is
            // not applied a second time there.
            seekbar.setProgress(zoom);

            Log.d(TAG, Integer.toString(zoom));

            Double factor = ((double) zoom / maxZoom) * 100;

            if (clipDataRecorder != null)
                clipDataRecorder.setZoom(factor.intValue());

            camera.setParameters(params);
            camera.startPreview();
        }
    }

    /**
     * Straight-line distance in pixels between the first two pointers. onTouch calls handleZoom,
     * and so this method, only when exactly two pointers are down.
     */
    private float getFingerSpacing(MotionEvent event) {

        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Handles confirmed single taps by moving the focus marker to the tap. When the camera reports
     * metering areas, it sets one focus area around the tap in auto focus mode before calling
     * autoFocus; otherwise it calls autoFocus alone.
     */
    class GestureTap extends SimpleOnGestureListener {

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {

            if (camera != null) {

                // Start AutoFocus
                focusImage.setX(e.getRawX() - focusImage.getWidth() / 2);
                // The marker is centred on the tap in raw screen coordinates, while the focus
                // rectangle below uses view-relative coordinates.
                focusImage.setY(e.getRawY() - focusImage.getHeight() / 2);
                focusImage.setPivotX(0);
                focusImage.setPivotY(0);
                showFocusView();

                camera.lock();

                Parameters params = camera.getParameters();
                if (params.getMaxNumMeteringAreas() > 0) {

                    // Calculate the Focus Area
                    Rect focusRect = calculateFocusArea(e.getX(), e.getY());

                    // Set the Focus Area
                    Size size = params.getSupportedPreviewSizes().get(0);
                    params.setPreviewSize(size.width, size.height);
                    params.setFocusMode(Parameters.FOCUS_MODE_AUTO);
                    List<Camera.Area> focusAreas = new ArrayList<Camera.Area>();
                    // A single area with weight 800, within the API's 1..1000 weight range.
                    focusAreas.add(new Camera.Area(focusRect, 800));
                    params.setFocusAreas(focusAreas);
                    camera.setParameters(params);
                    // The result arrives in onAutoFocus, which only logs failures.
                    camera.autoFocus(CameraCaptureAPI.this);

                } else {

                    camera.autoFocus(CameraCaptureAPI.this);

                }
            }

            return true;
        }
    }

    /**
     * Attaches the preview to the new surface and starts it. If that throws, the error is logged
     * and previewRunning keeps its previous value.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {

        Log.v(TAG, "surfaceCreated");

        if (usecamera) {

            try {
                camera.setPreviewDisplay(holder);
                camera.startPreview();
                previewRunning = true;

            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Prepares a recorder on every surface change while idle, so the first record tap finds one in
     * place. startRecordingVideo still prepares a fresh recorder before it starts.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {

        Log.v(TAG, "surfaceChanged");

        if (!isRecordingVideo) {
            if (usecamera) {
                prepareRecorder();
            }
        }

        // With the setting on, a portrait configuration shows the dialog when it is not already
        // showing. Every other case cancels it, including portrait while the dialog is already up.
        if (clientSettings.isPortraitWarning()) {
            if (getResources().getConfiguration().orientation
                    == Configuration.ORIENTATION_PORTRAIT
                    && !infoDialog.isShowing()) {
                infoDialog.show();
            }
            else
                infoDialog.cancel();
        }
    }

    /**
     * Tears down everything tied to the surface. It stops a running recording, frees the recorder
     * and releases the camera. It then clears the static field so the next onResume opens the
     * camera again, and finishes the activity.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

        Log.v(TAG, "surfaceDestroyed");

        if (isRecordingVideo) {
            recorder.stop();
            isRecordingVideo = false;
        }

        recorder.release();

        if (usecamera) {
            previewRunning = false;
            holder.removeCallback(this);
        }

        camera.lock();
        camera.release();
        camera = null;

        finish();
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        if (!success) {
            Log.d(TAG, "Focused Failed");
        }
    }

    /**
     * Two-pointer events drive pinch zoom: the second finger's down event records the starting
     * spacing, and move events zoom when the camera supports it. Events with any other pointer
     * count go to the gesture detector. The event is always consumed.
     */
    @Override
    public boolean onTouch(View view, final MotionEvent event) {

        int action = event.getActionMasked();

        if (event.getPointerCount() == 2) {
            if (action == MotionEvent.ACTION_POINTER_DOWN) {
                dist = getFingerSpacing(event);
            }

            if (action == MotionEvent.ACTION_MOVE
                    && cParams.isZoomSupported()) {
                handleZoom(event);
            }
        }
        else {
            detector.onTouchEvent(event);
        }

        return true;
    }

    /**
     * Maps a view-relative tap into the camera's -1000..1000 space and returns a FOCUS_AREA_SIZE
     * square starting half a size above and left of the tap, shifted inward near the edges. On a
     * 1080-pixel-wide view, x = 540 maps to 0, and clamp gives a left of -150 and a right of 150.
     * A tap at the right edge maps to 1000 and gives a left of 850, and the right of 1150 is
     * capped at 1000.
     */
    private Rect calculateFocusArea(float x, float y) {

        int left = clamp(Float.valueOf((x / cameraView.getWidth()) * 2000 - 1000).intValue(),
                FOCUS_AREA_SIZE);
        int top = clamp(Float.valueOf((y / cameraView.getHeight()) * 2000 - 1000).intValue(),
                FOCUS_AREA_SIZE);

        int left_check = checkCoordinate(left);
        int top_check = checkCoordinate(top);
        int right_check = checkCoordinate(left + FOCUS_AREA_SIZE);
        int bottom_check = checkCoordinate(top + FOCUS_AREA_SIZE);

        return new Rect(left_check, top_check, right_check, bottom_check);
    }

    /**
     * Limits a value to the -1000..1000 range used for camera areas.
     */
    private int checkCoordinate(int coordinate) {

        if (coordinate > 1000)
            return 1000;
        else if (coordinate < -1000)
            return -1000;
        else
            return coordinate;
    }

    /**
     * Returns x minus half the size. When |x| plus half the size goes past 1000, it returns 1000 -
     * size/2 for positive x and -1000 + size/2 otherwise. With size 300, x = 200 gives 50, x = 900
     * gives 850 and x = -900 gives -850.
     */
    private int clamp(int x, int size) {
        if (Math.abs(x) + size / 2 > 1000) {
            if (x > 0) {
                return 1000 - size / 2;
            } else {
                return -1000 + size / 2;
            }
        } else {
            return x - size / 2;
        }
    }

    /**
     * Shows the focus marker with the pop_out animation and hides it again about a second later,
     * on the view's animation timing.
     */
    public void showFocusView() {

        focusImage.setVisibility(View.VISIBLE);
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.pop_out);
        ScaleAnimation scaleAnimation = new ScaleAnimation(1.5f, 1.0f, 1.5f, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        focusImage.startAnimation(anim);

        focusImage.postOnAnimationDelayed(new Runnable() {

            @Override
            public void run() {
                focusImage.setVisibility(View.INVISIBLE);
            }
        }, 1000);
    }

    /**
     * Applies user drags on the seek bar as zoom, using the same parameter rewrite as pinch zoom;
     * updates made from code are ignored. Progress above maxZoom returns before any parameters are
     * set. The data recorder gets a percentage, so progress 15 of 60 gives 25.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
                                  boolean fromUser) {

        if (camera != null && fromUser) {
            zoomSlider.showView();
            camera.lock();

            Parameters params = camera.getParameters();
            Size size = params.getSupportedPreviewSizes().get(0);
            params.setPreviewSize(size.width, size.height);
            params.setFocusMode(Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);

            if (params.isVideoStabilizationSupported())
                params.setVideoStabilization(true);

            int maxZoom = params.getMaxZoom();

            if (progress > maxZoom)
                return;

            params.setZoom(progress); // seekbar progress

            Double factor = ((double) progress / maxZoom) * 100;

            if (clipDataRecorder != null)
                clipDataRecorder.setZoom(factor.intValue());

            Log.d(TAG, Integer.toString(factor.intValue()));
            camera.setParameters(params);
            camera.startPreview();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onDisplayAdded(int i) {

    }

    @Override
    public void onDisplayRemoved(int i) {

    }

    /**
     * On any display change, the preview's display orientation is set to getRotation's result,
     * which follows the overlay's orientation, and the preview restarts. setCameraOrientation sets
     * 90 instead whenever it prepares a recorder.
     */
    @Override
    public void onDisplayChanged(int i) {

        int rotation = 0;

        if (camera != null) {
            camera.lock();

            rotation = getRotation(this, 0);
            camera.setDisplayOrientation(rotation);
            camera.startPreview();
        }
    }

    /**
     * Passes the sensed orientation and the recording flag to the overlay. getRotation later reads
     * the orientation back from the overlay.
     */
    @Override
    public void onOrientationChange(OrientationManager.ScreenOrientation screenOrientation) {

        cameraOverlay.setOrientation(screenOrientation, isRecordingVideo);
    }

    /**
     * Receives "VideoLocation" broadcasts while the activity is resumed and reads the location
     * from the "location" extra. It keeps the location for the next clip and passes it to a
     * running clip's data recorder.
     */
    private class LocationUpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            Location location = intent.getExtras().getParcelable(
                    "location");

            currentLocation = location;
            if (clipDataRecorder != null)
                clipDataRecorder.setLocation(location);
        }
    }

}
