package com.torvitia.filmilycamera.Data.Clip.MetaData;

/**
 * One location sample: altitude in metres, latitude and longitude in degrees, speed in m/s,
 * stamped with videoTime in seconds since the clip started.
 */
public class VideoLocation {
    private double altitude;
    private double latitude;
    private double longitude;
    private double speed;
    private float videoTime;

    /**
     * Altitude comes first, before latitude and longitude, so arguments given in latitude,
     * longitude order would be swapped. Values are stored with no range check.
     */
    public VideoLocation(double altitude, double latitude, double longitude, double speed) {
        this.altitude = altitude;
        this.latitude = latitude;
        this.longitude = longitude;
        this.speed = speed;
    }

    public double getAltitude() {
        return altitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getSpeed() {
        return speed;
    }

    public float getVideoTime() {
        return videoTime;
    }

    public void setVideoTime(float videoTime) {
        this.videoTime = videoTime;
    }
}
