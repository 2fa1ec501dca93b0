package com.torvitia.filmilycamera.Connection.ion;

import android.graphics.Bitmap;

import com.torvitia.filmilycamera.Connection.ion.async.future.TransformFuture;
import com.torvitia.filmilycamera.Connection.ion.bitmap.BitmapInfo;

/**
 * Unwraps a loaded BitmapInfo into its Bitmap, or completes with the BitmapInfo's exception.
 */
class BitmapInfoToBitmap extends TransformFuture<Bitmap, BitmapInfo> {
    IonContext contextReference;
    public BitmapInfoToBitmap(IonContext contextReference) {
        this.contextReference = contextReference;
    }

    @Override
    protected void transform(BitmapInfo result) throws Exception {
        // When isAlive() returns non-null, the future is cancelled and neither a bitmap nor an
        // exception is delivered.
        if (contextReference.isAlive() != null) {
            cancel();
            return;
        }
        if (result.exception != null) {
            setComplete(result.exception);
        } else {
            setComplete(result.bitmap);
        }
    }
}
