package com.torvitia.filmilycamera.View;

import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;

import com.torvitia.filmilycamera.R;
import com.torvitia.filmilycamera.Utility.OrientationManager.ScreenOrientation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    /** The device's media store: its files, newest first, as a query by date_added DESC gives. */
    public static class Media extends ContentProvider {
        /**
         * Static, so tests and the provider share one list; activity() clears it.
         */
        static final List<String> files = new ArrayList<>();
        public boolean onCreate() { return true; }
        /**
         * Ignores projection, selection and order and returns rows in insertion order, so tests
         * add the newest file first.
         */
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[] {MediaStore.Files.FileColumns.DATA});
            for (String f : files) c.addRow(new Object[] {f});
            return c;
        }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static Activity activity(int layout) {
        Media.files.clear();
        // Registered under the "media" authority, so MediaStore queries reach this provider.
        Robolectric.buildContentProvider(Media.class).create("media");
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        a.setContentView(layout);
        // Lets work posted during layout run.
        idle(1);
        return a;
    }

    private static float dp(View v, int dp) {
        return dp * v.getResources().getDisplayMetrics().density;
    }

    @Test
    public void recordButtonPassesClicksLocksAndResets() throws Exception {
        RecordButton button = activity(R.layout.activity_camera_capture).findViewById(R.id.record_button);
        View inside = button.findViewById(R.id.inside);
        View pad = button.findViewById(R.id.lockBackground);
        GradientDrawable shape = (GradientDrawable) inside.getBackground();
        final List<View> clicks = new ArrayList<>();
        button.setOnClickListener(clicks::add);
        // isRecording is private, so it is read by reflection.
        java.lang.reflect.Field recording = RecordButton.class.getDeclaredField("isRecording");
        recording.setAccessible(true);

        button.performClick();
        assertEquals(1, clicks.size());
        assertEquals(true, recording.get(button));
        button.startRecordingAnimation(true);
        idle(400);
        // 400 ms is enough for the start animation to widen the inside to 64 dp.
        assertEquals((int) dp(button, 64), inside.getLayoutParams().width);
        assertTrue(button.isClickable());

        button.setIsLocked(true);
        idle(600);
        assertEquals(View.VISIBLE, pad.getVisibility());
        // Locked: pad shown with a 76 dp right margin, inside 32 dp high with 4 dp corners.
        assertEquals((int) dp(button, 76), ((FrameLayout.LayoutParams) pad.getLayoutParams()).rightMargin);
        assertEquals((int) dp(button, 32), inside.getLayoutParams().height);
        assertEquals(dp(button, 4), shape.getCornerRadius(), 0.01);

        button.setIsLocked(false);
        idle(400);
        assertEquals(View.INVISIBLE, pad.getVisibility());
        assertEquals(0, ((FrameLayout.LayoutParams) pad.getLayoutParams()).rightMargin);
        assertEquals(dp(button, 16), shape.getCornerRadius(), 0.01);

        button.reset();
        // Clicks stay off until the reset animation has run.
        assertFalse(button.isClickable());
        idle(400);
        assertEquals(false, recording.get(button));
        assertEquals(0, inside.getLayoutParams().width);
        assertTrue(button.isClickable());
    }

    @Test
    public void recordTimerCountsAndCancels() {
        RecordTimer timer = activity(R.layout.activity_camera_capture).findViewById(R.id.timer);
        TextView minutes = timer.findViewById(R.id.minutes);
        TextView seconds = timer.findViewById(R.id.seconds);

        // Each tick is posted a second after the last ran; Robolectric's frames add 15 ms a tick.
        timer.start();
        // Five ticks at about 1015 ms end by 5075 ms, the sixth not until 6090 ms.
        idle(5100);
        assertEquals("00:05", minutes.getText() + ":" + seconds.getText());
        // 61.5 s in all: sixty ticks need 60.9 s, the sixty-first 61.915 s.
        idle(56400);
        assertEquals("01:00", minutes.getText() + ":" + seconds.getText());
        timer.cancel();
        assertEquals("00:00", minutes.getText() + ":" + seconds.getText());
        idle(3000);
        // After cancel no tick is left to run.
        assertEquals("00:00", minutes.getText() + ":" + seconds.getText());
    }

    @Test
    public void permissionButtonPassesClicksAndTurnsAccepted() {
        PermissionButton button = activity(R.layout.activity_filmily).findViewById(R.id.cameraButton);
        TextView text = button.findViewById(R.id.permisison_text);
        final List<View> clicks = new ArrayList<>();
        button.setOnClickListener(clicks::add);

        button.setText("Camera");
        button.performClick();
        assertEquals("Camera", text.getText().toString());
        assertEquals(1, clicks.size());

        // Accepted: tick shown, text white, clicks off.
        button.setAccepted();
        assertEquals(View.VISIBLE, button.findViewById(R.id.tick).getVisibility());
        assertEquals(Color.WHITE, text.getCurrentTextColor());
        assertFalse(button.isClickable());
    }

    @Test
    public void overlayTurnsTheTopBarAfterTheDebounce() {
        CameraOverlay overlay = activity(R.layout.activity_camera_capture).findViewById(R.id.camera_overlay);
        View topBar = overlay.findViewById(R.id.topBarInterface);
        overlay.isVideo(true);
        overlay.setOrientation(ScreenOrientation.PORTRAIT, false);

        // Two changes 500 ms apart: only the last counts, and it turns the bar 900 ms after it was
        // set, not after 500.
        overlay.setOrientation(ScreenOrientation.LANDSCAPE, false);
        idle(500);
        overlay.setOrientation(ScreenOrientation.REVERSED_LANDSCAPE, false);
        idle(500);
        assertEquals(0, topBar.getRotation(), 0);
        idle(400);
        assertEquals(-90, topBar.getRotation(), 0);
        assertEquals((int) dp(overlay, -60), ((FrameLayout.LayoutParams) topBar.getLayoutParams()).leftMargin);

        // While recording the change is only kept, until the overlay is told to animate.
        overlay.setOrientation(ScreenOrientation.LANDSCAPE, true);
        idle(1000);
        assertEquals(-90, topBar.getRotation(), 0);
        overlay.animateToCurrent();
        idle(1000);
        assertEquals(90, topBar.getRotation(), 0);
    }

    private static File jpeg(File dir, String name, int w, int h) throws Exception {
        dir.mkdirs();
        File f = new File(dir, name);
        // A blank JPEG of w by h pixels; each call counts as older than the one before.
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", f);
        Media.files.add(f.getPath());
        return f;
    }

    @Test
    public void galleryShowsTheNewestOwnFileTurnedUpright() throws Exception {
        CameraOverlay overlay = activity(R.layout.activity_camera_capture).findViewById(R.id.camera_overlay);
        File root = overlay.getContext().getFilesDir();
        // The newest file is outside the app's own folders, so the thumbnail comes from Filmily
        // Photos.
        jpeg(new File(root, "Camera"), "other.jpg", 20, 20);
        File photo = jpeg(new File(root, "Filmily Photos"), "new.jpg", 40, 30);
        jpeg(new File(root, "Filmily Movies"), "old.jpg", 50, 50);
        ExifInterface exif = new ExifInterface(photo.getPath());
        // A 90° EXIF rotation turns the 40×30 photo into a 30×40 thumbnail.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + ExifInterface.ORIENTATION_ROTATE_90);
        exif.saveAttributes();

        overlay.updateGallery();
        idle(400);
        ImageView image = overlay.findViewById(R.id.gallery_image_view);
        RoundedBitmapDrawable thumb = (RoundedBitmapDrawable) image.getDrawable();
        assertEquals(30, thumb.getBitmap().getWidth());
        assertEquals(40, thumb.getBitmap().getHeight());
    }

    @Test
    public void modeToggleTellsTheListenerUnlessDisabled() {
        ViewGroup overlay = activity(R.layout.activity_camera_capture).findViewById(R.id.camera_overlay);
        CameraModeToggle toggle = null;
        // The toggle is found by type among the overlay's children.
        for (int i = 0; i < overlay.getChildCount(); i++)
            if (overlay.getChildAt(i) instanceof CameraModeToggle) toggle = (CameraModeToggle) overlay.getChildAt(i);
        View icon = toggle.findViewById(R.id.icon_layout);
        final List<Boolean> told = new ArrayList<>();
        toggle.setOnToggleChangeListener(told::add);
        // It starts in video mode with the icon 40 dp in.
        assertEquals(dp(icon, 40), icon.getX(), 0.01);

        toggle.performClick();
        idle(500);
        assertFalse(toggle.isVideo());
        assertEquals("[false]", told.toString());
        assertEquals(0, icon.getX(), 0.01);

        // Disabled, a click changes neither the mode, the icon nor the listener.
        toggle.setIsDisabled(true);
        toggle.performClick();
        idle(500);
        assertFalse(toggle.isVideo());
        assertEquals(1, told.size());
        assertEquals(0, icon.getX(), 0.01);

        // One built in code toggles as well
        CameraModeToggle built = new CameraModeToggle(toggle.getContext());
        built.performClick();
        assertFalse(built.isVideo());
    }

    @Test
    public void orbitronIsThreeScreensWideAndSquare() {
        Activity a = activity(R.layout.activity_filmily);
        Orbitron orbitron = new Orbitron(a);
        // The given specs are ignored: both sides come out at three screen widths.
        orbitron.measure(makeMeasureSpec(100, EXACTLY), makeMeasureSpec(50, EXACTLY));
        int width = 3 * a.getResources().getDisplayMetrics().widthPixels;
        assertEquals(width, orbitron.getMeasuredWidth());
        assertEquals(width, orbitron.getMeasuredHeight());
    }
}
