package com.torvitia.filmilycamera.Data.Clip.MetaData;

/**
 * One accelerometer sample in m/s² along the device's x, y and z axes, stamped with videoTime in
 * seconds since the clip started.
 */
public class Acceleration {
    private double x;
    private double y;
    private double z;
    /**
     * Not set by the constructor, so it stays 0 until setVideoTime is called and the sample reads
     * as taken at the clip's start.
     */
    private float videoTime;

    public Acceleration(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public float getVideoTime() {
        return videoTime;
    }

    public void setVideoTime(float videoTime) {
        this.videoTime = videoTime;
    }
}
