package com.torvitia.filmilycamera.Utility.Sensey;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide entry point for the sensor detectors: init it with a context, then start and stop
 * a detector per listener.
 */
public class Sensey {

    /**
     * Created eagerly; nothing can start until init has supplied the sensor manager.
     */
    private static final Sensey INSTANCE = new Sensey();

    private SensorManager sensorManager;
    /**
     * The running detector of each listener, so a stop call can find it again.
     */
    private final Map<Object, SensorDetector> detectors = new HashMap<>();

    private Sensey() {
    }

    public static Sensey getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        // The application context, so the process-wide instance holds on to no activity.
        sensorManager = (SensorManager) context.getApplicationContext()
                .getSystemService(Context.SENSOR_SERVICE);
    }

    public void startRotationAngleDetection(RotationAngleDetector.RotationAngleListener listener) {
        startDetector(listener, new RotationAngleDetector(listener));
    }

    public void stopRotationAngleDetection(RotationAngleDetector.RotationAngleListener listener) {
        stopDetector(listener);
    }

    /**
     * Unregisters every running detector.
     */
    public synchronized void stop() {
        for (SensorDetector detector : detectors.values()) {
            unregister(detector);
        }
        detectors.clear();
    }

    /**
     * A listener that is already running keeps its detector. A device without one of the sensors
     * simply gets no events from it.
     */
    private synchronized void startDetector(Object listener, SensorDetector detector) {
        // Before init, a start does nothing and the listener is not recorded, so a later start
        // after init still works.
        if (sensorManager == null || detectors.containsKey(listener))
            return;
        for (int type : detector.getSensorTypes()) {
            Sensor sensor = sensorManager.getDefaultSensor(type);
            if (sensor != null)
                sensorManager.registerListener(detector, sensor, SensorManager.SENSOR_DELAY_GAME);
        }
        // Recorded even when no sensor was found, so the stop call for this listener still finds
        // it.
        detectors.put(listener, detector);
    }

    private synchronized void stopDetector(Object listener) {
        SensorDetector detector = detectors.remove(listener);
        if (detector != null)
            unregister(detector);
    }

    /**
     * Not synchronized itself; both callers already hold the lock.
     */
    private void unregister(SensorDetector detector) {
        if (sensorManager != null)
            sensorManager.unregisterListener(detector);
    }
}
