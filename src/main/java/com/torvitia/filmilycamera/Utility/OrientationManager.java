package com.torvitia.filmilycamera.Utility;

import android.content.Context;
import android.view.OrientationEventListener;

/**
 * Turns the device's physical orientation into one of four screen orientations and tells the
 * listener each time that changes, even while the activity itself is locked to portrait. Start
 * and stop it with enable and disable.
 */
public class OrientationManager extends OrientationEventListener {

    public enum ScreenOrientation {
        PORTRAIT,
        REVERSED_PORTRAIT,
        LANDSCAPE,
        REVERSED_LANDSCAPE
    }

    public interface OrientationListener {
        void onOrientationChange(ScreenOrientation screenOrientation);
    }

    /**
     * Null until the first known reading, so that reading always reaches the listener.
     */
    private ScreenOrientation screenOrientation;
    private OrientationListener listener;

    /**
     * rate is the sensor delay handed on to OrientationEventListener.
     */
    public OrientationManager(Context context, int rate, OrientationListener listener) {
        super(context, rate);
        this.listener = listener;
    }

    /**
     * Degrees run clockwise from the natural portrait position. Each orientation owns the 90
     * degrees around its angle: 350 and 10 are portrait, 90 is the device turned clockwise
     * (reversed landscape) and 270 turned counter-clockwise (landscape).
     */
    @Override
    public void onOrientationChanged(int orientation) {
        // Flat on a table the angle is unknown, and the last orientation stays.
        if (orientation == ORIENTATION_UNKNOWN)
            return;

        ScreenOrientation newOrientation;
        // Each range includes its lower edge: 45 is already reversed landscape, 135 reversed
        // portrait, 225 landscape and 315 portrait.
        if (orientation >= 315 || orientation < 45)
            newOrientation = ScreenOrientation.PORTRAIT;
        else if (orientation < 135)
            newOrientation = ScreenOrientation.REVERSED_LANDSCAPE;
        else if (orientation < 225)
            newOrientation = ScreenOrientation.REVERSED_PORTRAIT;
        else
            newOrientation = ScreenOrientation.LANDSCAPE;

        if (newOrientation != screenOrientation) {
            screenOrientation = newOrientation;
            if (listener != null)
                listener.onOrientationChange(screenOrientation);
        }
    }
}
