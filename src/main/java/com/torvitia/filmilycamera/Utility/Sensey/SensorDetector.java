package com.torvitia.filmilycamera.Utility.Sensey;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

/**
 * Base of the gesture detectors: it names the sensor types a detector needs and passes each event
 * from one of those sensors to onSensorEvent.
 */
public abstract class SensorDetector implements SensorEventListener {

    private final int[] sensorTypes;

    public SensorDetector(int... sensorTypes) {
        this.sensorTypes = sensorTypes;
    }

    /**
     * The sensor types that Sensey registers this detector for.
     */
    int[] getSensorTypes() {
        return sensorTypes;
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        for (int type : sensorTypes) {
            // Events from sensor types the detector did not name are ignored, and each event is
            // delivered at most once.
            if (sensorEvent.sensor != null && sensorEvent.sensor.getType() == type) {
                onSensorEvent(sensorEvent);
                return;
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    protected abstract void onSensorEvent(SensorEvent sensorEvent);
}
