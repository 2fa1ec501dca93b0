/*
 * A plain View that draws the circle_shape drawable as its background and starts disabled. It
 * always measures itself as a square three times the screen width, whatever size its parent
 * offers.
 */
package com.torvitia.filmilycamera.View;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.torvitia.filmilycamera.R;

public class Orbitron extends View {
    private static String TAG = "Orbitron";

    private Context context;

    private GradientDrawable gradientDrawable;

    public Orbitron(final Context context) {
        super(context);
        init(context);
    }

    public Orbitron(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public Orbitron(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public Orbitron(
            final Context context, final AttributeSet attrs, final int defStyle, final int defResStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(final Context context) {
        // The cast needs circle_shape to inflate as a GradientDrawable, and the reference is kept
        // in the field.
        this.gradientDrawable = (GradientDrawable) ContextCompat.getDrawable(context, R.drawable.circle_shape);

        super.setBackground(this.gradientDrawable);
        this.setEnabled(false);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // getContext must be an Activity here or the cast throws. The display metrics give the
        // width in pixels, so a 1080-pixel-wide screen makes the view 3240 by 3240.
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) this.getContext()).getWindowManager().getDefaultDisplay().getMetrics(dm);

        // Square three times as wide as the screen
        int screenWidth = dm.widthPixels * 3;

        // Replaces the size super.onMeasure computed, so layout width and height attributes have
        // no effect on the final size.
        setMeasuredDimension(screenWidth, screenWidth);
    }

}
