package com.torvitia.filmilycamera.Utility.Sensey;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Sensor;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
// Instrumented, so the detectors' System.currentTimeMillis reads Robolectric's clock.
@Config(instrumentedPackages = "com.torvitia.filmilycamera.Utility.Sensey")
public class DetectorsTest {

    private int fired;

    /** Advances the device's clock by ms, then delivers a reading of the given sensor type. */
    private static void read(SensorDetector detector, int type, long ms, float... values) {
        // The looper's clock is the one the instrumented detectors read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        detector.onSensorChanged(SensorEventBuilder.newBuilder()
                .setSensor(ShadowSensor.newInstance(type)).setValues(values)
                .setTimestamp(System.nanoTime()).build());
    }

    @Test
    public void waveFiresOnNearThenFarWithinTheThreshold() {
        WaveDetector wave = new WaveDetector(() -> fired++);
        int p = Sensor.TYPE_PROXIMITY;
        // Far readings alone never fire; near then far 600 ms later fires once, near then far 1200
        // ms later does not.
        read(wave, p, 0, 5f);
        read(wave, p, 100, 5f);
        assertEquals(0, fired);
        read(wave, p, 100, 0f);
        read(wave, p, 600, 5f);
        assertEquals(1, fired);
        read(wave, p, 100, 0f);
        read(wave, p, 1200, 5f);
        assertEquals(1, fired);
    }

    @Test
    public void wristTwistFiresOnceAfterThePoseIsHeldPastItsTime() {
        WristTwistDetector twist = new WristTwistDetector(() -> fired++);
        int a = Sensor.TYPE_ACCELEROMETER;
        // Twisted pose at 0 and 500 ms, then flat: no fire at 1400 ms, one at 1600 ms, none again
        // at 3600 ms.
        read(twist, a, 0, -10f, 0f, -16f);
        read(twist, a, 500, -10f, 0f, -16f);
        read(twist, a, 900, 0f, 0f, 9.8f);
        assertEquals(0, fired);
        read(twist, a, 200, 0f, 0f, 9.8f);
        assertEquals(1, fired);
        read(twist, a, 2000, 0f, 0f, 9.8f);
        assertEquals(1, fired);
    }
}
