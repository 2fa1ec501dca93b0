package com.torvitia.filmilycamera.Data.Clip.MetaData;

/**
 * One sample of the screen orientation and the zoom percentage, stamped with videoTime in seconds
 * since the clip started.
 */
public class Recording {
    private int orientation;
    private int zoom;
    /**
     * Left at 0 by the constructor; without a setVideoTime call the sample lands at the clip's
     * start.
     */
    private float videoTime;

    public Recording(int orientation, int zoom) {
        this.orientation = orientation;
        this.zoom = zoom;
    }

    public int getOrientation() {
        return orientation;
    }

    public int getZoom() {
        return zoom;
    }

    public float getVideoTime() {
        return videoTime;
    }

    public void setVideoTime(float videoTime) {
        this.videoTime = videoTime;
    }
}
