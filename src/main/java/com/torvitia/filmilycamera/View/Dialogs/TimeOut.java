package com.torvitia.filmilycamera.View.Dialogs;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The time-out view of the camera overlay, turned with the overlay's orientation. It keeps the
 * listener that CameraOverlay gives it.
 */
public class TimeOut extends FrameLayout {

    private TimeOutListener timeOutListener;

    /**
     * Both constructors are needed: code creates it with a context, the layout inflater with
     * attributes.
     */
    public TimeOut(Context context) {
        super(context);
    }

    public TimeOut(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTimeOutListener(TimeOutListener timeOutListener) {
        this.timeOutListener = timeOutListener;
    }
}
