package com.torvitia.filmilycamera.Connection.ion;

import android.widget.ImageView;

import com.torvitia.filmilycamera.Connection.ion.bitmap.BitmapInfo;

/**
 * Object which contains references to an ImageView and the BitmapInfo loaded into it.
 */
public class ImageViewBitmapInfo {
    /**
     * Package-private fields are filled in by the loader, and the getters only read them.
     */
    Exception exception;

    public Exception getException() {
        return exception;
    }

    public ImageView getImageView() {
        return imageView;
    }

    public BitmapInfo getBitmapInfo() {
        return info;
    }

    ImageView imageView;
    BitmapInfo info;
}
