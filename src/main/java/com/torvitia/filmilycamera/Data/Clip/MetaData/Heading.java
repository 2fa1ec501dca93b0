package com.torvitia.filmilycamera.Data.Clip.MetaData;

/**
 * One compass heading sample in degrees from true north, stamped with videoTime in seconds since
 * the clip started.
 */
public class Heading {
    private double degrees;
    /**
     * Stays 0 until setVideoTime is called, as the constructor does not take it.
     */
    private float videoTime;

    public Heading(double degrees) {
        this.degrees = degrees;
    }

    public double getDegrees() {
        return degrees;
    }

    public float getVideoTime() {
        return videoTime;
    }

    public void setVideoTime(float videoTime) {
        this.videoTime = videoTime;
    }
}
