/*
 * Shows a rounded, faded-in preview of the newest image or video in the shared media store whose
 * parent folder is "Filmily Photos" or "Filmily Movies", and opens the system image viewer when
 * tapped. init inflates the layout and makes the view its own click listener. onFinishInflate
 * finds the ImageView and calls refresh. refresh takes the path from getFirstMedia, picks an image
 * or video preview by file extension, rotates images by their EXIF orientation, rounds the corners
 * and passes the drawable to imageViewAnimatedChange. refresh is public and can be called again to
 * show newer media, but it needs galleryImage, which onFinishInflate sets.
 */
package com.torvitia.filmilycamera.View;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.torvitia.filmilycamera.R;
import com.torvitia.filmilycamera.Utility.AndroidUtils;

import java.io.File;
import java.io.IOException;

public class GalleryImage extends FrameLayout implements View.OnClickListener {
    private String TAG = "GalleryImage";

    /**
     * Context kept from init, used for the fade animations in refresh and to start the viewer
     * activity in onClick.
     */
    private Context context;

    private ImageView galleryImage;


    public GalleryImage( final Context context) {
        super(context);
        this.init(context);
    }

    public GalleryImage( final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.init(context);
    }

    public GalleryImage( final Context context, final AttributeSet attrs,
                          final  int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.init(context);
    }

    public GalleryImage( final Context context, final AttributeSet attrs,
                          final int defStyleAttr,  final int defStyleRes) {
        super(context, attrs, defStyleAttr);
        this.init(context);
    }

    /**
     * Inflating with attachToRoot true puts the layout's children under this frame. Registering
     * this as the listener routes every tap to onClick.
     */
    private void init(final Context context) {

        final LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.gallery_image, this, true);

        super.setOnClickListener(this);

        this.context = context;
    }


    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        this.galleryImage = this.findViewById(R.id.gallery_image_view);
        this.refresh();

    }

    /**
     * Each early return leaves the current drawable in place, so a missing file, failed preview or
     * unreadable EXIF data keeps the old thumbnail.
     */
    public void refresh() {

        Resources res = this.getResources();
        Bitmap imageBmp ;
        String filePath = this.getFirstMedia();
        // getFirstMedia returns an empty string, not null, when nothing matches.
        if (filePath == null || filePath.isEmpty()) {
            return ;
        }

        Log.d(TAG, "Image displaying from Gallery: " + filePath );

        // The extension decides the branch, and any path that isImage rejects goes to the video
        // preview.
        if(isImage(filePath)) {
            Bitmap bmp = AndroidUtils.GetImagePreview(filePath);

            if (bmp == null)
               return;
            try {
            ExifInterface exif = new ExifInterface(filePath);
            // A file with no orientation tag reads as ORIENTATION_NORMAL, which exifToDegrees maps
            // to 0.
            int exifOrientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            int rotate = exifToDegrees(exifOrientation);
            Matrix matrix = new Matrix();
            if (exifOrientation != 0.0f) {
                matrix.preRotate(rotate);
            }
            // createBitmap with the matrix returns a rotated copy with filtering on. For
            // ORIENTATION_ROTATE_90, a 400×300 preview comes out 300×400.
            imageBmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
            } catch (IOException ex) {
            Log.e(TAG, "Failed to get Exif data", ex);
            return;
            }
        } else {
            // The path here comes from a second getFirstMedia query, not from filePath.
            imageBmp = AndroidUtils.GetVideoPreview(getFirstMedia());
        }

        if (imageBmp == null) {
            return;
        }
        // Create rounded corner Bitmap object
        RoundedBitmapDrawable rb = RoundedBitmapDrawableFactory.create(res, imageBmp);

        // Set corner radius
        rb.setCornerRadius(5f);

        // Fade the new preview into the image view
        this.imageViewAnimatedChange(this.context, galleryImage, rb);


    }

    /**
     * Returns the data path of the newest image or video row, ordered by date added, whose
     * second-to-last path segment is one of the two folder names. For "/x/Filmily Photos/a.jpg",
     * that segment is "Filmily Photos". Returns an empty string when no row matches.
     */
    private String getFirstMedia() {
        String pathToReturn = "";
        final String[] projection = {MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.DATA,
                MediaStore.Files.FileColumns.DATE_ADDED,
                MediaStore.Files.FileColumns.MEDIA_TYPE,
                MediaStore.Files.FileColumns.MIME_TYPE,
                MediaStore.Files.FileColumns.TITLE};


// images and videos

        Uri uri = MediaStore.Files.getContentUri("external");

        final String selection = MediaStore.Files.FileColumns.MEDIA_TYPE + "="
                + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                + " OR "
                + MediaStore.Files.FileColumns.MEDIA_TYPE + "="
                + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;

        final String order = MediaStore.Files.FileColumns.DATE_ADDED + " DESC";

        Cursor cursor = this.getContext().getContentResolver().query(uri, projection, selection, null, order);

        // On an empty result the cursor reports isAfterLast at once, so the loop is skipped and
        // the empty string is returned.
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            // A row that throws is logged and skipped, and the scan moves on. One example is a
            // path that splits into a single segment, so index length - 2 is -1.
            try {
                final String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA));
                final String[] segments = path.split("/");
                if (segments[segments.length - 2].equals("Filmily Photos") || segments[segments.length - 2].equals("Filmily Movies")) {
                    pathToReturn = path;
                    break;
                }
            } catch (Exception e) {
                Log.e(TAG, e.getLocalizedMessage());
            }
            cursor.moveToNext();
        }
        cursor.close();

        return pathToReturn;
    }


    /**
     * Case-insensitive suffix check against the four extensions, so "IMG.JPG" counts as an image.
     */
    private boolean isImage(String filePath) {
        String[] extension_list = {"jpg", "png", "gif", "jpeg"};
        for (String ext : extension_list) {
            if (filePath.toLowerCase().endsWith(ext)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fades out, swaps in the new drawable only when the fade-out ends, then fades in, so the new
     * image is never shown during the fade-out. It is static and uses only its arguments.
     */
    public static void imageViewAnimatedChange(Context c, ImageView imageView, final Drawable new_image) {
        final Animation anim_out = AnimationUtils.loadAnimation(c, R.anim.fade_out);
        final Animation anim_in  = AnimationUtils.loadAnimation(c, R.anim.fade_in);
        anim_out.setAnimationListener(new Animation.AnimationListener()
        {
            @Override public void onAnimationStart(Animation animation) {}
            @Override public void onAnimationRepeat(Animation animation) {}
            @Override public void onAnimationEnd(Animation animation)
            {
                imageView.setImageDrawable(new_image);
                anim_in.setAnimationListener(new Animation.AnimationListener() {
                    @Override public void onAnimationStart(Animation animation) {}
                    @Override public void onAnimationRepeat(Animation animation) {}
                    @Override public void onAnimationEnd(Animation animation) {}
                });
                imageView.startAnimation(anim_in);
            }
        });
        imageView.startAnimation(anim_out);
    }

    /**
     * True only when the path exists and is a directory; a regular file at that path gives false.
     */
    public boolean dirExists(String dirPath) {
        boolean dirExists = false;
        File dir = new File(dirPath);
        if (dir.exists() && dir.isDirectory()) {
            dirExists = true;
        }
        return dirExists;
    }

    @Override
    public void onClick(View v) {
        // Opens the viewer on the whole external images collection, not on the file being shown.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("content://media/external/images/media"));
        context.startActivity(intent);
    }

    /**
     * Only the three pure rotation values map to degrees; normal, flipped and transposed
     * orientations give 0.
     */
    private static int exifToDegrees(int exifOrientation) {
        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
            return 90;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
            return 180;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
            return 270;
        }
        return 0;
    }

}
