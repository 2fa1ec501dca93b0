package com.torvitia.filmilycamera.Utility.Sensey;

import android.hardware.Sensor;
import android.hardware.SensorEvent;

/**
 * Fires a wave when the proximity sensor goes from near to far within threshold milliseconds of
 * the previous reading.
 */
public class WaveDetector extends SensorDetector{
    public interface WaveListener{
        public void onWave();
    }

    private final float threshold;
    private final WaveListener waveListener;
    private long lastProximityEventTime = 0;
    private int lastProximityState;

    /**
     * Constructor
     * @param threshold - the threshold waiting time between wave
     *                  default is 1000 milliseconds
     */
    public WaveDetector(float threshold, WaveListener wl){
        super(Sensor.TYPE_PROXIMITY);
        waveListener = wl;
        this.threshold = threshold;
    }

    public WaveDetector(WaveListener wl){
        this(1000, wl);
    }

    @Override
    protected void onSensorEvent(SensorEvent e){
        //a reading of 0 means an object is near the sensor (state 1), anything else is state 0
        int currentProximityState = (e.values[0] == 0)? 1:0;
        long currentTime = System.currentTimeMillis();
        // Both the near and the far reading must arrive within the window. Example: near at 0 ms
        // and far at 600 ms fires with the default 1000; far at 1200 ms does not.
        if(currentTime - lastProximityEventTime < threshold && lastProximityState == 1 && currentProximityState == 0){
            waveListener.onWave();
        }
        // Updated on every event, so each reading restarts the timing window.
        lastProximityEventTime = currentTime;
        lastProximityState = currentProximityState;
    }
}
