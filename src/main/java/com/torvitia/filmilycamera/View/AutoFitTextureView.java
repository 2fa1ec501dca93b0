package com.torvitia.filmilycamera.View;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

/**
 * The texture view of the capture layout. The capture screen previews on its SurfaceView and keeps
 * this view hidden.
 */
public class AutoFitTextureView extends TextureView {

    /**
     * The three constructors match View's, so the layout inflater can create it from XML with
     * attributes and a style.
     */
    public AutoFitTextureView(Context context) {
        super(context);
    }

    public AutoFitTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoFitTextureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
