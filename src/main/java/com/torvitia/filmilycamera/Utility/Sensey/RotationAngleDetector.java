package com.torvitia.filmilycamera.Utility.Sensey;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;

/**
 * Turns rotation vector readings into the device's azimuth, pitch and roll in degrees.
 */
public class RotationAngleDetector extends SensorDetector {

    public interface RotationAngleListener {
        /**
         * Azimuth is the angle from magnetic north around the vertical axis, -180..180, e.g. -30
         * for 30 degrees west of north; pitch is -90..90 and roll -180..180.
         */
        void onRotation(float azimuthDegrees, float pitchDegrees, float rollDegrees);
    }

    private final RotationAngleListener rotationAngleListener;
    /**
     * Buffers reused on every event; nine elements give the 3x3 matrix form that getOrientation
     * reads.
     */
    private final float[] rotationMatrix = new float[9];
    private final float[] orientation = new float[3];

    public RotationAngleDetector(RotationAngleListener rotationAngleListener) {
        super(Sensor.TYPE_ROTATION_VECTOR);
        this.rotationAngleListener = rotationAngleListener;
    }

    @Override
    protected void onSensorEvent(SensorEvent sensorEvent) {
        SensorManager.getRotationMatrixFromVector(rotationMatrix, sensorEvent.values);
        // Fills azimuth, pitch and roll in radians, in that order; they are converted to degrees
        // below.
        SensorManager.getOrientation(rotationMatrix, orientation);
        rotationAngleListener.onRotation(
                (float) Math.toDegrees(orientation[0]),
                (float) Math.toDegrees(orientation[1]),
                (float) Math.toDegrees(orientation[2]));
    }
}
