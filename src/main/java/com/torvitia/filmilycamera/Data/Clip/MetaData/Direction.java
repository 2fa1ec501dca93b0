package com.torvitia.filmilycamera.Data.Clip.MetaData;

/**
 * One device direction sample: yaw, pitch and roll in degrees, stamped with videoTime in seconds
 * since the clip started.
 */
public class Direction {
    private double yaw;
    private double pitch;
    private double roll;
    private float videoTime;

    /**
     * The constructor leaves videoTime at 0; without a later setVideoTime call the sample reads as
     * taken when the clip started.
     */
    public Direction(double yaw, double pitch, double roll) {
        this.yaw = yaw;
        this.pitch = pitch;
        this.roll = roll;
    }

    public double getYaw() {
        return yaw;
    }

    public double getPitch() {
        return pitch;
    }

    public double getRoll() {
        return roll;
    }

    public float getVideoTime() {
        return videoTime;
    }

    public void setVideoTime(float videoTime) {
        this.videoTime = videoTime;
    }
}
