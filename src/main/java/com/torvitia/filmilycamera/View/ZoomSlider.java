package com.torvitia.filmilycamera.View;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;

/**
 * Holder of the zoom seekbar from the layout. showView brings it up on each zoom change, and it
 * fades away again once zooming has stopped for HIDE_DELAY.
 */
public class ZoomSlider extends FrameLayout {
    private static String TAG = "ZoomSlider";

    /**
     * Both times are in milliseconds.
     */
    private static final int HIDE_DELAY = 2000;
    private static final int FADE_DURATION = 150;

    /**
     * Bound to the thread that creates the view, which is expected to be the UI thread.
     */
    private Handler hideHandler = new Handler();

    public ZoomSlider(Context context) {
        super(context);
    }

    public ZoomSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            AlphaAnimation fade = new AlphaAnimation(1, 0);
            fade.setDuration(FADE_DURATION);
            startAnimation(fade);
            // Set at once: the fade only animates drawing, so the view would otherwise stay
            // visible after it.
            setVisibility(View.INVISIBLE);
        }
    };

    /**
     * Fades the slider in if it is hidden. Every call restarts the hide delay, so the slider stays
     * while zoom keeps changing.
     */
    public void showView() {
        // Drops a pending hide, so hides cannot stack and an old one cannot cut the new delay
        // short.
        hideHandler.removeCallbacks(hideRunnable);
        if (getVisibility() != View.VISIBLE) {
            setVisibility(View.VISIBLE);
            AlphaAnimation fade = new AlphaAnimation(0, 1);
            fade.setDuration(FADE_DURATION);
            startAnimation(fade);
        }
        hideHandler.postDelayed(hideRunnable, HIDE_DELAY);
    }
}
