package com.torvitia.filmilycamera.Utility;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import java.io.File;

public class AndroidUtils {

    /**
     * Neither side of a preview is decoded below this many pixels, where the image is that large;
     * the thumbnail it fills is small.
     */
    private static final int PREVIEW_SIZE = 256;

    /**
     * Decodes the image file subsampled by a power of two, so neither side drops below
     * PREVIEW_SIZE where the image is that large. For example, a 4000x3000 photo is read at 1/8,
     * 500x375. Returns null if there is no such file or it cannot be decoded.
     */
    public static Bitmap GetImagePreview(String filePath) {
        if (filePath == null || !new File(filePath).isFile())
            return null;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        // The bounds-only pass returns no bitmap; a file that cannot be decoded leaves the sizes
        // at -1 and ends here.
        if (options.outWidth <= 0 || options.outHeight <= 0)
            return null;

        int sampleSize = 1;
        // Doubles while both halved sides stay at least PREVIEW_SIZE, so a smaller side of 256 or
        // more ends between 256 and 511.
        while (options.outWidth / (sampleSize * 2) >= PREVIEW_SIZE
                && options.outHeight / (sampleSize * 2) >= PREVIEW_SIZE) {
            sampleSize *= 2;
        }

        // New options, so inJustDecodeBounds is off and this pass decodes the pixels.
        options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(filePath, options);
    }

    /**
     * A frame of the video as a mini thumbnail (at most 512x384). Returns null if there is no such
     * file, e.g. for the empty path GalleryImage passes when it finds no media, or it cannot be
     * read as a video.
     */
    @SuppressWarnings("deprecation")
    public static Bitmap GetVideoPreview(String filePath) {
        if (filePath == null || !new File(filePath).isFile())
            return null;

        return ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Images.Thumbnails.MINI_KIND);
    }
}
