/*
 * Records timed sensor and camera metadata while a clip is filmed. The constructor seeds
 * placeholder current values, posts five self-rescheduling samplers on Handlers of the
 * constructing thread, registers accelerometer and magnetometer listeners on a background
 * HandlerThread, and starts Sensey rotation detection. Sensor callbacks, onRotation and the
 * setLocation, setZoom and setOrientation setters replace the current values, and each sampler
 * tick copies one of them, with its seconds since construction, into a list. getMetaData turns the
 * lists into JSON, and stop cancels the samplers and releases the sensors.
 */
package com.torvitia.filmilycamera.Data.Clip;

import android.content.Context;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.util.Log;
import android.view.WindowManager;

import com.torvitia.filmilycamera.Constants;
import com.torvitia.filmilycamera.Data.Clip.MetaData.Acceleration;
import com.torvitia.filmilycamera.Data.Clip.MetaData.Direction;
import com.torvitia.filmilycamera.Data.Clip.MetaData.Heading;
import com.torvitia.filmilycamera.Data.Clip.MetaData.Recording;
import com.torvitia.filmilycamera.Data.Clip.MetaData.VideoLocation;
import com.torvitia.filmilycamera.Utility.Sensey.RotationAngleDetector;
import com.torvitia.filmilycamera.Utility.Sensey.Sensey;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClipDataRecorder implements SensorEventListener, RotationAngleDetector.RotationAngleListener {

    /**
     * Wall-clock milliseconds at construction. Each sample's videoTime is (now − startTime) /
     * 1000, so a tick 2500 ms later is stamped 2.5 seconds.
     */
    private long startTime;
    /**
     * Both throttle timestamps start at 0, so the first sensor event always passes the
     * more-than-100-ms check.
     */
    private long accelLastUpdate;
    private long directLastUpdate;
    private File file;
    private ArrayList<Recording> recordings = new ArrayList<>();
    private ArrayList<VideoLocation> videoLocations = new ArrayList<>();
    private ArrayList<Direction> directions = new ArrayList<>();
    private ArrayList<Acceleration> accelerations = new ArrayList<>();
    /**
     * Setters and sensor callbacks replace these current values with new objects rather than
     * changing them in place; samplers copy them into the lists above.
     */
    private VideoLocation currentVideoLocation;
    private Recording currentRecording;
    private Direction currentDirection;
    private Acceleration currentAcceleration;
    private ClipBuffer clipBuffer;
    private static SensorManager mSensorManager;
    private static Sensor accelerometer;
    private static Sensor magnetometer;
    private static float[] mAccelerometer;
    private float[] mGravity;
    private float[] mGeomagnetic;
    /**
     * Read only when setZoom builds a new Recording; it stays 1 until setOrientation is called.
     */
    private int orientation = 1;
    private int zoom;
    private int noOfParts;
    private Context context;
    private double duration;
    private final static String TAG = "ClipDataRecorder";
    private HandlerThread mSensorThread;
    private Handler mSensorHandler;
    private Heading currentHeading;
    private ArrayList<Heading> headings = new ArrayList<>();

    public long getStartTime() {
        return startTime;
    }

    /**
     * Handler() binds to the looper of the thread running the constructor, so all five samplers
     * run on that thread.
     */
    private Handler recordingHandler = new Handler();
    private Handler locationHandler = new Handler();
    private Handler directionHandler = new Handler();
    private Handler accelerationHandler = new Handler();
    private Handler headingHandler = new Handler();

    /**
     * Builds one object with the arrays recording, location, heading, direction and acceleration,
     * holding one entry per sample in list order, each with its videoTime; empty lists give empty
     * arrays. Any JSONException yields null, so callers must handle a null result.
     */
    public JSONObject getMetaData() {
        JSONObject metaDataObject = new JSONObject();
        try {
            JSONArray recordingArray = new JSONArray();
            for (int i = 0; i < recordings.size(); i++) {
                JSONObject recordingObject = new JSONObject();
                recordingObject.put("orientation", recordings.get(i).getOrientation());
                recordingObject.put("zoom", recordings.get(i).getZoom());
                recordingObject.put("videoTime", recordings.get(i).getVideoTime());
                recordingArray.put(recordingObject);
            }
            metaDataObject.put("recording", recordingArray);
            JSONArray locationArray = new JSONArray();
            for (int i = 0; i < videoLocations.size(); i++) {
                JSONObject locationObject = new JSONObject();
                locationObject.put("altitude", videoLocations.get(i).getAltitude());
                locationObject.put("latitude", videoLocations.get(i).getLatitude());
                locationObject.put("longitude", videoLocations.get(i).getLongitude());
                locationObject.put("speed", videoLocations.get(i).getSpeed());
                locationObject.put("videoTime", videoLocations.get(i).getVideoTime());
                locationArray.put(locationObject);
            }
            metaDataObject.put("location", locationArray);

            JSONArray headingArray = new JSONArray();
            for (int i = 0; i < headings.size(); i++) {
                JSONObject headingJsonObject = new JSONObject();
                headingJsonObject.put("degrees", headings.get(i).getDegrees());
                headingJsonObject.put("videoTime", headings.get(i).getVideoTime());
                headingArray.put(headingJsonObject);
            }
            metaDataObject.put("heading", headingArray);

            JSONArray directionArray = new JSONArray();
            for (int i = 0; i < directions.size(); i++) {
                JSONObject directionObject = new JSONObject();
                directionObject.put("pitch", directions.get(i).getPitch());
                directionObject.put("roll", directions.get(i).getRoll());
                directionObject.put("yaw", directions.get(i).getYaw());
                directionObject.put("videoTime", directions.get(i).getVideoTime());
                directionArray.put(directionObject);
            }
            metaDataObject.put("direction", directionArray);
            JSONArray accelerationArray = new JSONArray();
            for (int i = 0; i < accelerations.size(); i++) {
                JSONObject accelerationObject = new JSONObject();
                accelerationObject.put("x", accelerations.get(i).getX());
                accelerationObject.put("y", accelerations.get(i).getY());
                accelerationObject.put("z", accelerations.get(i).getZ());
                accelerationObject.put("videoTime", accelerations.get(i).getVideoTime());
                accelerationArray.put(accelerationObject);
            }
            metaDataObject.put("acceleration", accelerationArray);

            // toString(2) indents by two spaces for the debug log only; the returned object is
            // unaffected.
            Log.d("output", metaDataObject.toString(2));

            return metaDataObject;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public void setDirection(double yaw, double pitch, double roll) {
        this.currentDirection = new Direction(yaw, pitch, roll);
    }

    public void setAcceleration(double x, double y, double z) {
        this.currentAcceleration = new Acceleration(x, y, z);
    }

    private Runnable fetchRecordingData = new Runnable() {
        @Override
        public void run() {
            // Copying orientation and zoom keeps earlier samples unchanged when setZoom later
            // replaces currentRecording.
            Recording recording = new Recording(currentRecording.getOrientation(), currentRecording.getZoom());
            float time = (System.currentTimeMillis() - startTime) / 1000.0f;
            recording.setVideoTime(time);
            recordings.add(recording);
            // Each sampler reposts itself after every tick, so it keeps running until
            // removeCallbacks cancels it.
            recordingHandler.postDelayed(this, Constants.RECORDING_INTERVAL);
        }
    };

    private Runnable fetchLocationData = new Runnable() {
        @Override
        public void run() {
            // A zero latitude or longitude covers the constructor's (0, 0, 0, 0) placeholder, so
            // no location is recorded until setLocation supplies a fix. A real fix lying exactly
            // on the equator or the prime meridian is skipped too.
            if (currentVideoLocation == null || currentVideoLocation.getLatitude() == 0 ||
                    currentVideoLocation.getLongitude() == 0) {
                locationHandler.postDelayed(this, Constants.LOCATION_INTERVAL);
                return;
            }
            VideoLocation location = new VideoLocation(
                    currentVideoLocation.getAltitude(),
                    currentVideoLocation.getLatitude(),
                    currentVideoLocation.getLongitude(),
                    currentVideoLocation.getSpeed()
            );
            float time = (System.currentTimeMillis() - startTime) / 1000.0f;
            location.setVideoTime(time);
            videoLocations.add(location);
            locationHandler.postDelayed(this, Constants.LOCATION_INTERVAL);
        }
    };

    private Runnable fetchDirectionData = new Runnable() {
        @Override
        public void run() {
            // Until the first sensor reading arrives, this copies the (0, 0, 0) placeholder, so
            // early direction samples are zeros; acceleration samples behave the same way.
            Direction direction = new Direction(currentDirection.getYaw(),
                    currentDirection.getPitch(), currentDirection.getRoll());
            float time = (System.currentTimeMillis() - startTime) / 1000.0f;
            direction.setVideoTime(time);
            directions.add(direction);
            directionHandler.postDelayed(this, Constants.DIRECTION_INTERVAL);
        }
    };

    private Runnable fetchAccelerationData = new Runnable() {
        @Override
        public void run() {
            Acceleration acceleration = new Acceleration(currentAcceleration.getX(),
                    currentAcceleration.getY(), currentAcceleration.getZ());
            acceleration.setVideoTime((System.currentTimeMillis() - startTime) / 1000.0f);
            accelerations.add(acceleration);
            accelerationHandler.postDelayed(this, Constants.ACCELERATION_INTERVAL);
        }
    };

    private Runnable fetchHeadingData = new Runnable() {
        @Override
        public void run() {
            // A tick without a heading records nothing, but polling continues.
            if (currentHeading != null && currentHeading.getDegrees() != -1) {
                // currentHeading stays null until the first onRotation, and a value of -1 is
                // treated as no heading.
                Heading heading = new Heading(currentHeading.getDegrees());
                heading.setVideoTime((System.currentTimeMillis() - startTime) / 1000.0f);
                headings.add(heading);
                headingHandler.postDelayed(this, Constants.HEADING_INTERVAL);
                Log.d(TAG, Double.toString(currentHeading.getDegrees()));
            } else {
                Log.d(TAG, "No Heading");
                headingHandler.postDelayed(this, Constants.HEADING_INTERVAL);
            }
        }
    };

    public ClipDataRecorder(Context context, File file) {

        this.context = context;
        this.file = file;
        this.startTime = System.currentTimeMillis();
        // The placeholders are set before the samplers are posted so their first ticks never
        // dereference null; heading alone has no placeholder and is checked in its own sampler.
        this.currentVideoLocation = new VideoLocation(0, 0, 0, 0);
        this.currentRecording = new Recording(context.getResources().getConfiguration().orientation, 0);
        this.currentDirection = new Direction(0, 0, 0);
        this.currentAcceleration = new Acceleration(0, 0, 0);

        recordingHandler.postDelayed(fetchRecordingData, Constants.RECORDING_INTERVAL);
        locationHandler.postDelayed(fetchLocationData, Constants.LOCATION_INTERVAL);
        directionHandler.postDelayed(fetchDirectionData, Constants.DIRECTION_INTERVAL);
        accelerationHandler.postDelayed(fetchAccelerationData, Constants.ACCELERATION_INTERVAL);
        headingHandler.postDelayed(fetchHeadingData, Constants.HEADING_INTERVAL);

        this.clipBuffer = new ClipBuffer(context);

        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnetometer = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

        // A background HandlerThread with its own looper receives sensor events, so
        // onSensorChanged runs off the constructing thread.
        mSensorThread = new HandlerThread("Sensor thread",
                Process.THREAD_PRIORITY_BACKGROUND);
        mSensorThread.start();
        mSensorHandler = new Handler(mSensorThread.getLooper());

        // SENSOR_DELAY_FASTEST delivers events as often as the hardware allows; the 100 ms checks
        // in onSensorChanged thin out what is stored.
        mSensorManager.registerListener(this, accelerometer,
                SensorManager.SENSOR_DELAY_FASTEST, mSensorHandler);
        mSensorManager.registerListener(this, magnetometer,
                SensorManager.SENSOR_DELAY_FASTEST, mSensorHandler);

        // Sensey delivers the onRotation callbacks, which update currentHeading.
        Sensey.getInstance().init(context);
        Sensey.getInstance().startRotationAngleDetection(this);
    }

    public void setLocation(Location location) {
        // A null location is ignored, and the previous fix is kept.
        if (location == null)
            return;
        Log.v(TAG, "IN ON LOCATION CHANGE, lat=" + location.getLatitude() + ", lon=" + location.getLongitude());
        this.currentVideoLocation = new VideoLocation(
                location.getAltitude(),
                location.getLatitude(),
                location.getLongitude(),
                location.getSpeed()
        );
    }

    /**
     * Pairs the new zoom with the last orientation passed to setOrientation. setOrientation alone
     * does not change currentRecording until the next setZoom.
     */
    public void setZoom(int zoom) {
        currentRecording = new Recording(orientation, zoom);
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    /**
     * Cancels every pending sampler tick so the lists stop growing, then releases the sensors; the
     * recorded lists remain available to getMetaData.
     */
    public void stop() throws JSONException {

        recordingHandler.removeCallbacks(fetchRecordingData);
        directionHandler.removeCallbacks(fetchDirectionData);
        locationHandler.removeCallbacks(fetchLocationData);
        accelerationHandler.removeCallbacks(fetchAccelerationData);
        headingHandler.removeCallbacks(fetchHeadingData);

        destroySensors();
    }

    public void destroySensors() {
        // The sensor fields are nulled after unregistering, so a second call skips the unregister
        // step.
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this, accelerometer);
            mSensorManager.unregisterListener(this, magnetometer);
        }

        mSensorManager = null;
        accelerometer = null;
        magnetometer = null;

        recordingHandler.removeCallbacks(fetchRecordingData);
        directionHandler.removeCallbacks(fetchDirectionData);
        locationHandler.removeCallbacks(fetchLocationData);
        accelerationHandler.removeCallbacks(fetchAccelerationData);

        // quit stops the sensor thread's looper, so sensor events still pending on it are dropped.
        mSensorThread.quit();
        mSensorHandler.removeCallbacks(mSensorThread);
        Sensey.getInstance().stopRotationAngleDetection(this);
        Sensey.getInstance().stop();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        return;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        long curTime = System.currentTimeMillis();

        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // The raw accelerometer array is kept for the rotation matrix. Acceleration samples
            // store the raw x, y and z, not the display-adjusted copy.
            mGravity = event.values;
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            mAccelerometer = adjustAccelOrientation(wm.getDefaultDisplay().getOrientation(), event.values);

            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];

            // Stores at most one acceleration per gap of more than 100 ms; events in between are
            // dropped.
            if ((curTime - this.accelLastUpdate) > 100) {

                this.setAcceleration(x, y, z);
                this.accelLastUpdate = curTime;
            }
        }

        if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
            mGeomagnetic = event.values;

        // The rotation matrix needs a reading from each sensor, so direction is computed only
        // after both have reported at least once.
        if (mGravity != null && mGeomagnetic != null) {
            float R[] = new float[9];
            float I[] = new float[9];
            // getRotationMatrix returns false when the readings cannot give a rotation, such as
            // near free fall, and that event then leaves direction unchanged.
            boolean success = SensorManager.getRotationMatrix(R, I, mGravity, mGeomagnetic);
            if (success) {
                float orientation[] = new float[3];
                SensorManager.getOrientation(R, orientation);

                // getOrientation gives azimuth, pitch and roll in radians; multiplying by 180/π
                // converts them, so 1.5708 radians becomes about 90 degrees.
                double yaw = orientation[0] * (180 / Math.PI);
                double pitch = orientation[1] * (180 / Math.PI);
                double roll = orientation[2] * (180 / Math.PI);

                if ((curTime - this.directLastUpdate) > 100) {
                    this.setDirection(yaw, pitch, roll);
                    this.directLastUpdate = curTime;
                }
            }
        }
    }

    /**
     * Remaps the x and y axes for display rotations 0 to 3 and keeps z unchanged; a rotation
     * outside that range throws ArrayIndexOutOfBoundsException. With rotation 1 and values (2, 5,
     * 9): x = −1 × values[1] = −5 and y = −1 × values[0] = −2, giving (−5, −2, 9).
     */
    public static float[] adjustAccelOrientation(int rotation, float[] values) {

        // per rotation: sign of x, sign of y, source index for x, source index for y
        int[][] axisMap = {
                {
                        1, -1, 0, 1
                },
                {
                        -1, -1, 1, 0
                },
                {
                        -1, 1, 0, 1
                },
                {
                        1, 1, 1, 0
                }
        };

        final float[] adjustedValues = new float[3];
        final int axisX = axisMap[rotation][0];
        final int axisY = axisMap[rotation][1];
        final int sourceX = axisMap[rotation][2];
        final int sourceY = axisMap[rotation][3];
        adjustedValues[0] = axisX * values[sourceX];
        adjustedValues[1] = axisY * values[sourceY];
        adjustedValues[2] = values[2];

        return adjustedValues;
    }

    @Override
    public void onRotation(float azimuthDegrees, float pitchDegrees, float rollDegrees) {
        // Adding 360 before the modulo maps negative azimuths into range: −90 becomes 270, while
        // 45 stays 45.
        float bearing = (azimuthDegrees + 360) % 360;

        if (currentVideoLocation != null) {
            // The declination is computed for the current location and time; before any fix, the
            // placeholder coordinates (0, 0, 0) are used.
            GeomagneticField geomagneticField = new GeomagneticField(
                    (float) (currentVideoLocation.getLatitude()),
                    (float) (currentVideoLocation.getLongitude()),
                    (float) (currentVideoLocation.getAltitude()),
                    System.currentTimeMillis()
            );
            bearing += geomagneticField.getDeclination();
        }
        // Declination can push the bearing below zero or past 360, which is why it is wrapped
        // again.
        if (bearing < 0) {
            bearing += 360;
        }
        // For example, an azimuth of −10 gives 350; a declination of 15 then makes 365, which
        // wraps to 5.
        if (bearing >= 360) {
            bearing -= 360;
        }
        currentHeading = new Heading(bearing);
    }
}
