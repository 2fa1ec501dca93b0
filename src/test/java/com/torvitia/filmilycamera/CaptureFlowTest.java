package com.torvitia.filmilycamera;

import static android.Manifest.permission.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.CamcorderProfile;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.example.filmilyflutter.Device;
import com.torvitia.filmilycamera.Activity.CameraCaptureAPI;
import com.torvitia.filmilycamera.Activity.PermissionsActivity;
import com.torvitia.filmilycamera.Connection.UploadService;
import com.torvitia.filmilycamera.Data.Clip.Clip;
import com.torvitia.filmilycamera.Data.Clip.ClipBuffer;
import com.torvitia.filmilycamera.Data.Clip.ClipDataRecorder;
import com.torvitia.filmilycamera.Data.Location.LocationService;
import com.torvitia.filmilycamera.Utility.OrientationManager.ScreenOrientation;
import com.torvitia.filmilycamera.View.CameraOverlay;
import com.torvitia.filmilycamera.View.Dialogs.InfoDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.RandomAccessFile;

/** The capture flow from Filmily through the permission screen to a queued clip; Robolectric's shadows are the device. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CaptureFlowTest.DeviceCamera.class, CaptureFlowTest.DeviceRecorder.class, Device.PreviewSurfaceView.class})
public class CaptureFlowTest {

    // Both the upload intents in these tests are expected to carry this action.
    static final String START = Constants.FOREGROUND_SERVICE.STARTFOREGROUND_ACTION;
    // assertArrayEquals compares order, so these must list the permissions in the order the screen
    // requests them.
    static final String[] CAMERA_GROUP = {CAMERA, RECORD_AUDIO, WRITE_EXTERNAL_STORAGE};
    static final String[] LOCATION_GROUP = {ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION};

    /** The device's camera reports zoom 0..30, one metering area and video snapshots but no stabilization, as a real one reports its own. */
    @Implements(Camera.class)
    public static class DeviceCamera extends ShadowCamera {
        @Implementation
        @Override
        protected Camera.Parameters getParameters() {
            Camera.Parameters p = super.getParameters();
            // The defaults are added only once. Parameters that already say zoom-supported are
            // returned unchanged.
            if (p.get("zoom-supported") == null) {
                p.set("zoom-supported", "true");
                // 30 is the upper bound the seek bar and pinch zoom are expected to stop at.
                p.set("max-zoom", 30);
                p.set("video-snapshot-supported", "true");
                ((ShadowCamera.ShadowParameters) Shadow.extract(p)).setMaxNumMeteringAreas(1);
            }
            return p;
        }
    }

    /** The device's recorder: prepare fails while the camera is busy, and start needs a prepared recorder. */
    @Implements(MediaRecorder.class)
    public static class DeviceRecorder extends ShadowMediaRecorder {
        /**
         * This is static, so it applies to every recorder instance. device() resets it before each
         * test.
         */
        static boolean busy;

        @Implementation
        @Override
        protected void prepare() {
            if (busy) throw new IllegalStateException("camera busy");
            super.prepare();
        }

        @Implementation
        @Override
        protected void start() {
            // Starting without prepare throws, as on a device, so the code under test has to
            // prepare first.
            if (getState() != STATE_PREPARED) throw new IllegalStateException("not prepared");
            super.start();
        }
    }

    Application app;
    SensorManager sensors;
    ActivityController<CameraCaptureAPI> controller;

    @Before
    public void device() {
        app = RuntimeEnvironment.getApplication();
        DeviceRecorder.busy = false;
        // camera is a static field that outlives a test. Clearing it makes each test open its own
        // camera.
        ReflectionHelpers.setStaticField(CameraCaptureAPI.class, "camera", null);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        // The arguments are 30 s, 1080p, MPEG-4/H.264 at 17 Mbit/s, 30 fps, 1920x1080, then AAC at
        // 96 kbit/s, 48 kHz, 2 channels.
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_1080P, ShadowCamcorderProfile.createProfile(
                30, CamcorderProfile.QUALITY_1080P, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264,
                17000000, 30, 1920, 1080, MediaRecorder.AudioEncoder.AAC, 96000, 48000, 2));
        sensors = app.getSystemService(SensorManager.class);
        // Without these sensors, getDefaultSensor returns null and sense() has nothing to send to.
        for (int type : new int[]{Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_ROTATION_VECTOR})
            shadowOf(sensors).addSensor(ShadowSensor.newInstance(type));
        // MediaStore URIs use the "media" authority, so the app's media queries reach this
        // provider.
        Robolectric.setupContentProvider(Device.EmptyMediaStore.class, "media");
    }

    @Test
    public void permissionScreenMarksEachGroupAndHandsOverOnceBothAreGranted() {
        PermissionsActivity screen = openPermissionScreen();
        View cameraButton = screen.findViewById(R.id.cameraButton);
        View locationButton = screen.findViewById(R.id.locationButton);
        assertFalse(accepted(cameraButton));
        assertFalse(accepted(locationButton));

        cameraButton.performClick();
        assertArrayEquals(CAMERA_GROUP, shadowOf(screen).getLastRequestedPermission().requestedPermissions);
        // Requests 100 and 101 must match the codes the screen uses for the camera and location
        // groups.
        grant(screen, 100, CAMERA_GROUP);
        assertTrue(accepted(cameraButton));
        assertFalse(accepted(locationButton));
        // A second passes with only the camera granted, and the screen must still not hand over.
        idle(1000);
        assertFalse(startedCapture(screen));
        assertFalse(screen.isFinishing());

        locationButton.performClick();
        assertArrayEquals(LOCATION_GROUP, shadowOf(screen).getLastRequestedPermission().requestedPermissions);
        grant(screen, 101, LOCATION_GROUP);
        assertTrue(accepted(locationButton));
        idle(500);
        // The upload service is expected to be the first service started.
        Intent upload = shadowOf(app).getNextStartedService();
        assertEquals(UploadService.class.getName(), upload.getComponent().getClassName());
        assertEquals(START, upload.getAction());
        assertTrue(startedCapture(screen));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void exitButtonClosesThePermissionScreen() {
        PermissionsActivity screen = openPermissionScreen();
        screen.findViewById(R.id.exit).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void recordingQueuesOneClipWithItsMetadataAndStartsTheUpload() throws Exception {
        CameraCaptureAPI capture = openCapture();
        // The fix is given before recording starts, so the clip's first location entry must equal
        // it.
        Location fix = startLocationServiceAndFix(capture);
        View record = capture.findViewById(R.id.record_button);

        // A tap while the camera is busy starts nothing; the recorder surfaceChanged prepared is released
        MediaRecorder prepared = ReflectionHelpers.getField(capture, "recorder");
        DeviceRecorder.busy = true;
        record.performClick();
        // The recorder that surfaceChanged prepared is released even though the start failed.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(prepared).getState());
        assertFalse(ReflectionHelpers.<Boolean>getField(capture, "isRecordingVideo"));
        DeviceRecorder.busy = false;
        idle(1500);

        record.performClick();
        MediaRecorder recorder = ReflectionHelpers.getField(capture, "recorder");
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder).getState());
        // 5 * 1024 * 1024 + 1 = 5 242 881 bytes, one byte over 5 MiB. The clip below is expected
        // to have 2 parts.
        String path = writeClip(recorder, 5 * 1024 * 1024 + 1, "4200");
        // 4.5 s of recording, during which two location and two recording entries are expected.
        idle(4500);
        record.performClick();

        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
        ClipBuffer buffer = new ClipBuffer(app);
        assertEquals(1, buffer.count());
        Clip clip = buffer.first();
        assertEquals(path, clip.getFile());
        assertEquals(5.0, clip.getDuration(), 0);
        assertEquals(2, clip.getNumberOfParts());
        // The token comes from the Filmily instance in openPermissionScreen.
        assertEquals("t0k", clip.getFilmilyToken());
        JSONObject meta = new JSONObject(clip.getMetaData());
        JSONArray locations = meta.getJSONArray("location");
        assertEquals(2, locations.length());
        assertEquals(fix.getLatitude(), locations.getJSONObject(0).getDouble("latitude"), 1e-9);
        assertEquals(fix.getLongitude(), locations.getJSONObject(0).getDouble("longitude"), 1e-9);
        assertEquals(fix.getAltitude(), locations.getJSONObject(0).getDouble("altitude"), 1e-9);
        assertEquals(2, meta.getJSONArray("recording").length());
        Intent upload = lastStartedService();
        assertEquals(UploadService.class.getName(), upload.getComponent().getClassName());
        assertEquals(START, upload.getAction());
    }

    @Test
    public void clipDataRecorderSamplesEveryKindIntoTheMetaData() throws Exception {
        ClipDataRecorder data = new ClipDataRecorder(app, new File(app.getFilesDir(), "c.mp4"));
        // (0, 0, -0.7071, 0.7071) is a rotation of -90 degrees about z: z is -sin(45 deg) and w is
        // cos(45 deg). The yaw below is expected at -90.
        sense(Sensor.TYPE_ROTATION_VECTOR, 0, 0, -0.70710678f, 0.70710678f); // facing east
        sense(Sensor.TYPE_ACCELEROMETER, 0.5f, 0.25f, 9.8f);
        sense(Sensor.TYPE_MAGNETIC_FIELD, 30, 0, -40);
        idle(2000);
        // No fix has been given yet, so 2 s of sampling adds no location entry.
        assertEquals(0, data.getMetaData().getJSONArray("location").length());

        Location fix = location(59.9, 10.7);
        data.setLocation(fix);
        // The zoom set here shows up in the second recording entry. The first entry keeps 0.
        data.setZoom(50);
        idle(2000);
        data.stop();
        // The counts below are read 4 s after stop, so any sampling after stop would show up in
        // them.
        idle(4000);

        JSONObject meta = data.getMetaData();
        JSONArray recording = meta.getJSONArray("recording");
        assertEquals(2, recording.length());
        assertEquals(app.getResources().getConfiguration().orientation, recording.getJSONObject(0).getInt("orientation"));
        assertEquals(0, recording.getJSONObject(0).getInt("zoom"));
        assertEquals(50, recording.getJSONObject(1).getInt("zoom"));
        JSONArray locations = meta.getJSONArray("location");
        assertEquals(1, locations.length());
        assertEquals(59.9, locations.getJSONObject(0).getDouble("latitude"), 1e-9);
        assertEquals(10.7, locations.getJSONObject(0).getDouble("longitude"), 1e-9);
        // 1.5 is the speed that location() sets on every fix.
        assertEquals(1.5, locations.getJSONObject(0).getDouble("speed"), 1e-6);
        JSONArray heading = meta.getJSONArray("heading");
        assertEquals(4, heading.length());
        // The declination is taken at 0, 0, 0 because the first heading sample comes before any
        // fix. East gives 90 + declination, within 0.5.
        float declination = new GeomagneticField(0, 0, 0, System.currentTimeMillis()).getDeclination();
        assertEquals(90 + declination, heading.getJSONObject(0).getDouble("degrees"), 0.5);
        JSONArray direction = meta.getJSONArray("direction");
        assertEquals(2, direction.length());
        assertEquals(-90, direction.getJSONObject(0).getDouble("yaw"), 3);
        assertEquals(0, direction.getJSONObject(0).getDouble("pitch"), 3);
        JSONArray acceleration = meta.getJSONArray("acceleration");
        assertEquals(2, acceleration.length());
        assertEquals(0.5, acceleration.getJSONObject(1).getDouble("x"), 1e-6);
        assertEquals(9.8, acceleration.getJSONObject(1).getDouble("z"), 1e-6);
        assertFalse(shadowOf(sensors).hasListener(data));
    }

    @Test
    public void flashTogglesTorchAndButton() {
        CameraCaptureAPI capture = openCapture();
        ImageButton flash = firstImageButton(capture.findViewById(R.id.topBarInterface));
        // The device reports no stabilization, and switching the torch on or off must not turn it
        // on.
        assertFalse(camera().getParameters().getVideoStabilization());
        flash.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera().getParameters().getFlashMode());
        assertFalse(camera().getParameters().getVideoStabilization());
        // Each getDrawable returns a new instance, so the shared constant state is compared
        // instead.
        assertSame(capture.getDrawable(R.drawable.flash_icon_highlighted).getConstantState(),
                flash.getBackground().getConstantState());
        flash.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera().getParameters().getFlashMode());
        assertSame(capture.getDrawable(R.drawable.flash_icon).getConstantState(),
                flash.getBackground().getConstantState());
    }

    @Test
    public void sliderAndPinchZoomStayWithinRangeAndAreRecorded() throws Exception {
        CameraCaptureAPI capture = openCapture();
        SeekBar seekbar = capture.findViewById(R.id.seekbar);
        // 30 is the max-zoom that DeviceCamera reports.
        assertEquals(30, seekbar.getMax());
        View record = capture.findViewById(R.id.record_button);
        record.performClick();
        writeClip(ReflectionHelpers.getField(capture, "recorder"), 1000, "2000");

        // Taps past either end of the bar must clamp the zoom to 30 and to 0.
        tap(seekbar, seekbar.getWidth() + 100, 0);
        assertEquals(30, camera().getParameters().getZoom());
        // Each zoom is held for 2 s so that it is recorded as its own entry.
        idle(2000);
        tap(seekbar, -100, 0);
        assertEquals(0, camera().getParameters().getZoom());
        idle(2000);

        View preview = capture.findViewById(R.id.SurfaceView);
        // A phone sends the second finger's down with its pointer index in the action
        int secondDown = MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        pinch(preview, secondDown, 100);
        // The spacing grows from 100 to 500 in twenty 20 px steps. The zoom would pass 30, but it
        // must stay clamped there.
        for (int i = 1; i <= 20; i++) pinch(preview, MotionEvent.ACTION_MOVE, 100 + 20 * i);
        assertEquals(30, camera().getParameters().getZoom());
        assertEquals(30, seekbar.getProgress());
        idle(2000);
        // Five closing steps of 20 px take the zoom from 30 to 20, which is 2 per step.
        for (int i = 1; i <= 5; i++) pinch(preview, MotionEvent.ACTION_MOVE, 500 - 20 * i);
        assertEquals(20, camera().getParameters().getZoom());
        // A new pinch put down wider than the last one ended: every step closes
        pinch(preview, secondDown, 700);
        // Ten closing steps of 2 each take the zoom from 20 to 0.
        for (int i = 1; i <= 10; i++) pinch(preview, MotionEvent.ACTION_MOVE, 700 - 20 * i);
        assertEquals(0, camera().getParameters().getZoom());
        idle(2000);
        record.performClick();

        JSONArray recording = new JSONObject(new ClipBuffer(app).first().getMetaData()).getJSONArray("recording");
        // Zoom is recorded as a percentage of max-zoom: 30 of 30 gives 100. The brief zoom of 20
        // is not among the entries.
        int[] zooms = {100, 0, 100, 0};
        assertEquals(zooms.length, recording.length());
        for (int i = 0; i < zooms.length; i++) assertEquals(zooms[i], recording.getJSONObject(i).getInt("zoom"));
    }

    @Test
    public void tapSetsOneFocusArea() {
        CameraCaptureAPI capture = openCapture();
        View preview = capture.findViewById(R.id.SurfaceView);
        tap(preview, preview.getWidth() / 2f, preview.getHeight() / 2f);
        // Focus is checked only after 400 ms of posted work has run.
        idle(400);
        Camera.Parameters params = camera().getParameters();
        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, params.getFocusMode());
        assertEquals(1, params.getFocusAreas().size());
        // The focus area is expected to be 300 units wide in the camera's focus-area coordinates.
        assertEquals(300, params.getFocusAreas().get(0).rect.width());
        assertTrue(shadowOf(camera()).hasRequestedAutoFocus());
        assertEquals(View.VISIBLE, capture.findViewById(R.id.focus_view).getVisibility());
    }

    @Test
    public void orientationChangeReachesTheOverlay() {
        CameraCaptureAPI capture = openCapture();
        CameraOverlay overlay = capture.findViewById(R.id.camera_overlay);
        // Gravity along y must read as portrait, and along x as landscape.
        sense(Sensor.TYPE_ACCELEROMETER, 0, 9.8f, 0);
        assertEquals(ScreenOrientation.PORTRAIT, overlay.getScreenOrientation());
        sense(Sensor.TYPE_ACCELEROMETER, 9.8f, 0, 0);
        assertEquals(ScreenOrientation.LANDSCAPE, overlay.getScreenOrientation());
        idle(1000);
        // The top bar's rotation is read after 1 s of idling.
        assertEquals(90, capture.findViewById(R.id.topBarInterface).getRotation(), 0);
    }

    @Test
    public void backDuringRecordingStopsItAndCloses() throws Exception {
        CameraCaptureAPI capture = openCapture();
        capture.findViewById(R.id.record_button).performClick();
        MediaRecorder recorder = ReflectionHelpers.getField(capture, "recorder");
        writeClip(recorder, 1000, "1000");
        capture.findViewById(R.id.back).performClick();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
        assertEquals(1, new ClipBuffer(app).count());
        assertTrue(capture.isFinishing());
    }

    @Test
    public void pauseDuringRecordingQueuesTheClipAndStopsTheTimer() throws Exception {
        CameraCaptureAPI capture = openCapture();
        capture.findViewById(R.id.record_button).performClick();
        MediaRecorder recorder = ReflectionHelpers.getField(capture, "recorder");
        writeClip(recorder, 1000, "1000");
        idle(1000);
        controller.pause();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
        assertEquals(1, new ClipBuffer(app).count());
        assertEquals(UploadService.class.getName(), lastStartedService().getComponent().getClassName());
        idle(3000);
        // 3 s after the pause, the seconds counter must still read "00".
        assertEquals("00", ((TextView) capture.findViewById(R.id.seconds)).getText().toString());
        controller.resume();
    }

    @Test
    public void portraitInfoDialogShowsWhenTheSettingsAskForIt() {
        openCapture();
        assertTrue(ShadowDialog.getLatestDialog() instanceof InfoDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    // --- the flow and the device's part ---

    PermissionsActivity openPermissionScreen() {
        // These are the token, production flag and email the capture flow is expected to carry
        // through.
        Intent intent = new Filmily(app, "t0k", false).cameraInstance("a@b.c");
        return Robolectric.buildActivity(PermissionsActivity.class, intent).setup().get();
    }

    /** Both groups granted at once: the permission screen passes straight on to capture, whose surface the device then creates. */
    CameraCaptureAPI openCapture() {
        // Both groups are granted before the screen opens, so it hands over to capture without any
        // clicks.
        shadowOf(app).grantPermissions(CAMERA_GROUP);
        shadowOf(app).grantPermissions(LOCATION_GROUP);
        PermissionsActivity screen = openPermissionScreen();
        Intent next = shadowOf(screen).getNextStartedActivity();
        controller = Robolectric.buildActivity(CameraCaptureAPI.class, next).setup();
        CameraCaptureAPI capture = controller.get();
        SurfaceView view = capture.findViewById(R.id.SurfaceView);
        SurfaceHolder holder = view.getHolder();
        // The loop runs over a copy, so a callback that adds or removes callbacks cannot disturb
        // it.
        for (SurfaceHolder.Callback c : ((ShadowSurfaceView.FakeSurfaceHolder) holder).getCallbacks().toArray(new SurfaceHolder.Callback[0])) {
            c.surfaceCreated(holder);
            // A 1080 x 1920 portrait surface.
            c.surfaceChanged(holder, PixelFormat.OPAQUE, 1080, 1920);
        }
        return capture;
    }

    /** Runs the LocationService that the capture screen started, as Android would, and gives it a fix. */
    Location startLocationServiceAndFix(CameraCaptureAPI capture) {
        Intent service = null;
        // This drains every started service and keeps the last one for LocationService.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
            if (i.getComponent().getClassName().equals(LocationService.class.getName())) service = i;
        assertNotNull(service);
        // The start command is sent with flags 0 and start id 1.
        Robolectric.buildService(LocationService.class, service).create().startCommand(0, 1);
        Location fix = location(59.91, 10.75);
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        // The fix is delivered through the main looper, so the looper is run before the fix is
        // returned.
        ShadowLooper.idleMainLooper();
        return fix;
    }

    static boolean startedCapture(PermissionsActivity screen) {
        boolean started = false;
        // This drains all started activities. Any one of them for the capture screen counts.
        for (Intent i; (i = shadowOf(screen).getNextStartedActivity()) != null; )
            started |= i.getComponent() != null && i.getComponent().getClassName().equals(CameraCaptureAPI.class.getName());
        return started;
    }

    Intent lastStartedService() {
        Intent last = null;
        // This drains the queue and returns null when no service was started.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) last = i;
        return last;
    }

    /** What the recorder writes and what the device's retriever then reports for the file. */
    static String writeClip(MediaRecorder recorder, long bytes, String durationMs) throws Exception {
        String path = shadowOf(recorder).getOutputPath();
        try (RandomAccessFile f = new RandomAccessFile(path, "rw")) {
            // setLength gives the file its size without writing any content.
            f.setLength(bytes);
        }
        // The retriever reports this duration only for this file's data source.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                Uri.fromFile(new File(path))), MediaMetadataRetriever.METADATA_KEY_DURATION, durationMs);
        return path;
    }

    static Location location(double lat, double lon) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAltitude(20);
        l.setSpeed(1.5f);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    static Camera camera() {
        return ReflectionHelpers.getStaticField(CameraCaptureAPI.class, "camera");
    }

    void grant(PermissionsActivity screen, int code, String[] group) {
        shadowOf(app).grantPermissions(group);
        // new int[n] is all 0, which is PackageManager.PERMISSION_GRANTED for every permission.
        screen.onRequestPermissionsResult(code, group, new int[group.length]);
    }

    static boolean accepted(View button) {
        // A group counts as accepted only when its tick shows and its button no longer takes
        // clicks.
        return button.findViewById(R.id.tick).getVisibility() == View.VISIBLE && !button.isClickable();
    }

    void sense(int type, float... values) {
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(sensors.getDefaultSensor(type), values).build());
    }

    static ImageButton firstImageButton(View v) {
        // The search is depth first and returns the first ImageButton found, or null if there is
        // none.
        if (v instanceof ImageButton) return (ImageButton) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ImageButton b = firstImageButton(((ViewGroup) v).getChildAt(i));
                if (b != null) return b;
            }
        return null;
    }

    static void tap(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up comes 50 ms after the down, at the same point.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Two fingers spread apart horizontally by the given distance. */
    static void pinch(View v, int action, float spacing) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            // The fingers are centred on x = 300. A spacing of 100 puts them at 250 and 350.
            coords[i].x = 300 + (i == 0 ? -spacing : spacing) / 2;
            coords[i].y = 500;
        }
        long t = SystemClock.uptimeMillis();
        // Two pointers, with meta state 0, buttons 0, precision 1 x 1, and device, edge flags,
        // source and flags all 0.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }
}
