/*
 * Inflates the camera_overlay layout into this frame, caches its child views once inflation
 * finishes, and turns them to follow the screen orientation. setOrientation and isVideo record
 * state and call animateToCurrent, which coalesces requests on a Handler and runs UIRunnable 700
 * ms after the last one. The runnable fades the top bar out in video mode, waits 150 ms, rotates
 * the icons from previousRotation to the new angle, repositions the top bar and fades it back in.
 * The child views are null until onFinishInflate runs, so isVideo, updateGallery and flashScreen
 * need it to have run first.
 */
package com.torvitia.filmilycamera.View;

import android.content.Context;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.torvitia.filmilycamera.R;
import com.torvitia.filmilycamera.Utility.OrientationManager;
import com.torvitia.filmilycamera.View.Dialogs.TimeOut;
import com.torvitia.filmilycamera.View.Dialogs.TimeOutListener;

public class CameraOverlay extends FrameLayout{

    private static String TAG = "CameraOverlay";

    /**
     * Tied to the looper of the thread that constructs the view, so UIRunnable and its animations
     * run on that thread.
     */
    private Handler UIChangeHandler = new Handler();

    public CameraOverlay(Context context) {
        super(context);
        init(context);
    }

    public CameraOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CameraOverlay(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public CameraOverlay(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRe){
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context){
        LayoutInflater.from(context).inflate(R.layout.camera_overlay, this, true);
        this.context = context;
    }

    @Override
    public void onFinishInflate(){
        super.onFinishInflate();
        filmilyLogo = (ImageView) findViewById(R.id.filmilyLogo);
        topBar = (LinearLayout) findViewById(R.id.topBarInterface);
        timeOutDialog = (TimeOut) findViewById(R.id.timeOutDialog);
        back = (ImageView) findViewById(R.id.back);
        galleryImage = (GalleryImage) findViewById(R.id.galleryImage);
        cameraDeviceToggle = (ImageView) findViewById(R.id.camera_device_toggle);
        photoCameraIcon = (ImageView) findViewById(R.id.photo_camera_icon);
        videoCameraIcon = (ImageView) findViewById(R.id.video_camera_icon);
        recordButton = (RecordButton) findViewById(R.id.record_button);
        flashScreen = (FrameLayout) findViewById(R.id.flash_screen);
        lockIcon = (ImageView) findViewById(R.id.lockIcon);
        // Schedules a first layout pass, but the runnable returns early until setOrientation has
        // stored an orientation.
        animateToCurrent();
    }

    private OrientationManager.ScreenOrientation screenOrientation;
    private int previousRotation = 0;
    private ImageView filmilyLogo;
    private LinearLayout topBar;
    private TimeOut timeOutDialog;
    private ImageView back;
    private GalleryImage galleryImage;
    private ImageView cameraDeviceToggle;
    private ImageView photoCameraIcon;
    private ImageView videoCameraIcon;
    private RecordButton recordButton;
    private FrameLayout flashScreen;
    private ImageView lockIcon;

    public OrientationManager.ScreenOrientation getScreenOrientation(){
        if(screenOrientation != null){
            return screenOrientation;
        }
        // Reports PORTRAIT until setOrientation has been called once.
        return OrientationManager.ScreenOrientation.PORTRAIT;
    }

    public void setTimeOutListener(TimeOutListener timeOutListener){
        if(timeOutDialog != null){
            timeOutDialog.setTimeOutListener(timeOutListener);
        }
    }

    public void setOrientation(OrientationManager.ScreenOrientation screenOrientation, Boolean immediate){
        // The first call only records the orientation and returns at the equality check below, so
        // no animation is scheduled for the starting orientation.
        if(this.screenOrientation == null){
            this.screenOrientation = screenOrientation;
        }
        if(this.screenOrientation == screenOrientation){
            return;
        }
        this.screenOrientation = screenOrientation;
        // With immediate true the new orientation is stored without scheduling anything. A run
        // that is already pending still picks it up, because the runnable reads the field when it
        // runs.
        if(!immediate){
            animateToCurrent();
        }
    }

    private boolean isVideo = false;
    public void isVideo(boolean isVideo){
        this.isVideo = isVideo;
        if(isVideo) {
            topBar.setVisibility(View.VISIBLE);
            animateToCurrent();
        }
        else {
            // Photo mode hides the bar with GONE and does not reschedule, so icon rotation waits
            // for the next orientation change.
            topBar.setVisibility(View.GONE);
        }
    }

    public void animateToCurrent(){
        // Debounces requests: calls at 0 ms and 500 ms cancel the first post and give a single run
        // at 1200 ms.
        UIChangeHandler.removeCallbacks(UIRunnable);
        UIChangeHandler.postDelayed(UIRunnable, 700);
    }

    private Runnable UIRunnable = new Runnable() {
        @Override
        public void run() {
        // Guards the early call from onFinishInflate, which happens before any orientation is
        // known.
        if(screenOrientation == null) return;
        if(isVideo) {
            AlphaAnimation fade = new AlphaAnimation(1, 0);
            fade.setInterpolator(new AccelerateInterpolator());
            fade.setDuration(150);
            topBar.startAnimation(fade);
        }
        // Used only as a 150 ms delay matching the fade-out, so the bar is moved and rotated while
        // it is invisible. onTick has nothing to do.
        new CountDownTimer(150, 150){

            @Override
            public void onTick(long l){
            }

            @Override
            public void onFinish(){
                // Fresh params on each run make sure a margin set for one orientation, such as
                // rightMargin in LANDSCAPE, does not carry into the next.
                FrameLayout.LayoutParams topBarParam = new FrameLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.topBar_width), getResources().getDimensionPixelSize(R.dimen.topBar_height));
                FrameLayout.LayoutParams buttonParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                switch (screenOrientation){
                    case PORTRAIT:
                        topBar.setRotation(0);

                        // Each rotation starts from previousRotation, so these calls must come
                        // before previousRotation is updated at the end of the case.
                        rotateToDegree(filmilyLogo, 0);
                        rotateToDegree(back, 0);
                        rotateToDegree(galleryImage, 0);
                        rotateToDegree(cameraDeviceToggle, 0);
                        rotateToDegree(photoCameraIcon, 0);
                        rotateToDegree(videoCameraIcon, 0);
                        // The lock icon and time-out dialog jump to the new angle instead of
                        // animating.
                        lockIcon.setRotation(0);
                        timeOutDialog.setRotation(0);

                        topBarParam.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
                        topBarParam.topMargin = getResources().getDimensionPixelSize(R.dimen.topBar_margin);

                        topBar.setLayoutParams(topBarParam);
                        previousRotation = 0;
                        break;

                    // The bar turns -90 and sits on the start edge, with topBar_minus_margin as
                    // its left margin.
                    case REVERSED_LANDSCAPE:
                        topBar.setRotation(-90);

                        rotateToDegree(filmilyLogo, -90);
                        rotateToDegree(back, -90);
                        rotateToDegree(galleryImage, -90);
                        rotateToDegree(cameraDeviceToggle, -90);
                        rotateToDegree(photoCameraIcon, -90);
                        rotateToDegree(videoCameraIcon, -90);
                        lockIcon.setRotation(-90);
                        timeOutDialog.setRotation(-90);

                        topBarParam.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
                        topBarParam.leftMargin = getResources().getDimensionPixelSize(R.dimen.topBar_minus_margin);

                        topBar.setLayoutParams(topBarParam);
                        previousRotation = -90;
                        break;

                    // Mirrors the reversed case: the bar turns 90 and sits on the end edge, with
                    // the margin on the right.
                    case LANDSCAPE:
                        topBar.setRotation(90);

                        rotateToDegree(filmilyLogo, 90);
                        rotateToDegree(back, 90);
                        rotateToDegree(galleryImage, 90);
                        rotateToDegree(cameraDeviceToggle, 90);
                        rotateToDegree(photoCameraIcon, 90);
                        rotateToDegree(videoCameraIcon, 90);
                        lockIcon.setRotation(90);
                        timeOutDialog.setRotation(90);

                        topBarParam.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
                        topBarParam.rightMargin = getResources().getDimensionPixelSize(R.dimen.topBar_minus_margin);

                        topBar.setLayoutParams(topBarParam);
                        previousRotation = 90;
                        break;

                    // Any other orientation leaves the views and previousRotation unchanged.
                    default:
                        break;
                }
                if(isVideo) {
                    AlphaAnimation fade = new AlphaAnimation(0, 1);
                    fade.setInterpolator(new DecelerateInterpolator());
                    fade.setDuration(150);
                    topBar.startAnimation(fade);
                }
            }
        }.start();
        }
    };

    public void rotateToDegree(View view, int degree){
        // Rotates about the view's centre. Going from LANDSCAPE to REVERSED_LANDSCAPE animates 90
        // to -90, a half turn.
        RotateAnimation rotate = new RotateAnimation(previousRotation, degree, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(150);
        rotate.setInterpolator(new LinearInterpolator());
        rotate.setFillEnabled(true);
        // Fill-after keeps the final angle drawn once the animation ends, although the view's own
        // rotation property stays unchanged.
        rotate.setFillAfter(true);
        view.startAnimation(rotate);
    }

    public void updateGallery(){
        // Delegates to GalleryImage.refresh.
        galleryImage.refresh();
    }

    public void flashScreen(){
        // Fades the flash view from 0.8 alpha to 0 over 250 ms. Without fill-after, the view draws
        // with its own alpha again once the animation ends.
        AlphaAnimation fade = new AlphaAnimation(0.8f, 0);
        fade.setDuration(250);
        flashScreen.startAnimation(fade);
    }

    private Context context;
}
