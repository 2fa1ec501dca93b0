/*
 * Turns accelerometer readings into a one-shot wrist-twist callback. A reading counts as the twist
 * pose when x is below -9.8, y above -3 and z below minus the threshold. Each such reading stamps
 * the time and marks a gesture in progress. The listener fires once, on the first reading outside
 * the pose that arrives more than timeForWristTwistGesture ms after the last in-pose reading.
 */
package com.torvitia.filmilycamera.Utility.Sensey;

import android.hardware.Sensor;
import android.hardware.SensorEvent;

public class WristTwistDetector extends SensorDetector{
    public interface WristTwistListener{
        public void onWristTwist();
    }

    private final float threshold;
    private final WristTwistListener wristTwistListener;

    private long lastTimeWristTwistDetected = System.currentTimeMillis();
    private boolean isGestureInProgress = false;
    private final long timeForWristTwistGesture;
    /**
     * Constructor
     * @param threshold threshold of the Z-axis to be passed
     */
    public WristTwistDetector(float threshold, long timeForWristTwistGesture, WristTwistListener wt){
        super(Sensor.TYPE_ACCELEROMETER);
        wristTwistListener = wt;
        this.threshold = threshold;
        this.timeForWristTwistGesture = timeForWristTwistGesture;
    }

    public WristTwistDetector(WristTwistListener wt){
        this(15, 1000, wt);
    }

    @Override
    protected void onSensorEvent(SensorEvent e){
        float xAxis = e.values[0];
        float yAxis = e.values[1];
        float zAxis = e.values[2];
        // With the defaults (15, 1000), a reading of x -10, y 0, z -16 is in the pose, while z -14
        // is not, because z must stay below -15.
        if (xAxis < -9.8 && yAxis > -3 && zAxis < -threshold){
            lastTimeWristTwistDetected = System.currentTimeMillis();
            isGestureInProgress = true;
        }else if(System.currentTimeMillis() - lastTimeWristTwistDetected > timeForWristTwistGesture && isGestureInProgress){
            isGestureInProgress = false;
            wristTwistListener.onWristTwist();
        }
    }

}
