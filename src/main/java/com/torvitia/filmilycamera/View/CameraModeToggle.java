/*
 * Shows a clickable photo/video switch whose icon slides 40dp sideways on each change of mode. A
 * click flips isVideo, starts the slide, then notifies the listener. setIsVideo moves the icon
 * only when the value differs. The slide is relative, so the icon's place stays tied to the flag
 * only while every change goes through animateToggle.
 */
package com.torvitia.filmilycamera.View;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class CameraModeToggle extends LinearLayout implements View.OnClickListener{
    private String TAG = "CameraModeToggle";

    private FrameLayout iconLayout;

    /**
     * Starts in video mode, so the first click switches to photo and slides the icon left.
     */
    private boolean isVideo = true;
    /**
     * Blocks only user clicks; setIsVideo still changes the mode and slides the icon while
     * disabled.
     */
    private boolean isDisabled = false;

    private OnToggleChangeListener onToggleChangeListener;

    public CameraModeToggle(Context context) {
        super(context);
        init(context);
    }

    public CameraModeToggle(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CameraModeToggle(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public CameraModeToggle(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRe){
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context){
        // Attaching to this view puts icon_layout here, whether the toggle is inflated from XML or
        // built in code.
        LayoutInflater.from(context).inflate(com.torvitia.filmilycamera.R.layout.camera_mode_toggle, this, true);
        iconLayout = (FrameLayout) findViewById(com.torvitia.filmilycamera.R.id.icon_layout);
        setOnClickListener(this);
    }

    public boolean isVideo(){
        return isVideo;
    }

    /**
     * Animates only when the value changes, so the icon stays aligned with the mode.
     */
    public void setIsVideo(boolean isVideo){
        if (this.isVideo == isVideo)
            return;
        this.isVideo = isVideo;
        animateToggle();
    }

    public void setOnToggleChangeListener(OnToggleChangeListener onToggleChangeListener){
        this.onToggleChangeListener = onToggleChangeListener;
    }

    public void setIsDisabled(boolean isDisabled)
    {
        this.isDisabled = isDisabled;
    }

    @Override
    public void onFinishInflate(){
        super.onFinishInflate();
        // Looks icon_layout up again once the XML children have been added, so animateToggle uses
        // the view found after full inflation.
        iconLayout = (FrameLayout) findViewById(com.torvitia.filmilycamera.R.id.icon_layout);
    }

    @Override
    public void onClick(View view){
        if (isDisabled)
            return;
        isVideo = !isVideo;
        // The animation starts before the listener is told; a listener that calls setIsVideo with
        // the new value adds no second shift.
        animateToggle();
        if (onToggleChangeListener != null){
            onToggleChangeListener.OnToggleChange(isVideo);
        }
    }

    /**
     * Video slides the icon right and photo slides it left by the same distance, so a round trip
     * ends where it began. On a 2.0 density screen 40dp is 80 px, which the conversion returns.
     */
    private void animateToggle(){
        float xBy;
        if (isVideo) {
            xBy = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
        }
        else {
            xBy =  TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -40, getResources().getDisplayMetrics());
        }

        // xBy offsets from the view's current x when the animation starts, rather than moving to a
        // fixed position.
        iconLayout.animate().xBy(xBy);
    }
}
