/*
 * Capture button built from the record_button layout: an outer ring (border), an inner shape
 * (inside) whose GradientDrawable background is morphed, and a lock pad that slides out by its
 * right margin. Taps go to onClick, which calls the caller's stored listener and then flips
 * isRecording. startRecordingAnimation and setIsLocked choose target sizes and corner radii in dp
 * and pass them to morphCenter. morphCenter animates radius, width and height together and blocks
 * clicks until it ends. The tap methods scale the ring and swap its drawable, while the long-press
 * flag and last-action time are only stored for callers.
 */
package com.torvitia.filmilycamera.View;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.torvitia.filmilycamera.R;

public class RecordButton extends FrameLayout implements View.OnClickListener {
    private static String TAG = "RecordButton";

    private Context context;

    private FrameLayout borderLayout;

    private LinearLayout insideLayout;

    private LinearLayout insidePhotoLayout;

    private LinearLayout lockBackground;

    private GradientDrawable gradientDrawable;

    /**
     * The morph now running or last run; morphCenter cancels it before starting a new one.
     */
    private AnimatorSet morphingAnimatorSet;

    /**
     * Null until the first morph, true while a morph runs, and false after it ends.
     */
    private Boolean isMorphingInProgress;

    /**
     * Flipped on each tap after the caller's listener has run; reset sets it back to false.
     */
    private Boolean isRecording = false;

    private boolean isButtonLongPressed = false;

    /**
     * Changed only by setIsLocked. It chooses the end radius in startRecordingAnimation when
     * recording stops.
     */
    private boolean isLocked = false;

    /**
     * Milliseconds since the epoch, initially the construction time, and only read or written
     * through the accessors.
     */
    private Long lastAction = System.currentTimeMillis();

    private ImageView lock;

    public RecordButton(final Context context) {
        super(context);
        init(context);
    }

    public RecordButton(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RecordButton(final Context context, final AttributeSet attrs,
                          final  int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public RecordButton(final Context context, final AttributeSet attrs,
                          final int defStyleAttr,  final int defStyleRes) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Child views are looked up in onFinishInflate, not here. Every method that touches
     * borderLayout, insideLayout, lockBackground or lock needs that callback to have run.
     */
    private void init(final Context context) {

        final LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.record_button, this, true);

        // super is used because the override below only stores listeners and would not register
        // this view.
        super.setOnClickListener(this);

        this.context = context;
    }


    @Override
    public void onFinishInflate() {

        super.onFinishInflate();

        this.borderLayout = this.findViewById(R.id.border);
        this.insideLayout = this.findViewById(R.id.inside);
        this.insidePhotoLayout = this.findViewById(R.id.photoInside);
        this.lockBackground = findViewById(R.id.lockBackground);
        // The inside layout's background must be a GradientDrawable. morphCenter animates the
        // corner radius of this same object, which changes what the inside layout draws.
        this.gradientDrawable = (GradientDrawable)this.insideLayout.getBackground();
        this.lock = this.findViewById(R.id.lockIcon);

    }

    private View.OnClickListener _wrappedOnClickListener;

    /**
     * The caller's listener runs before isRecording flips, so during that call isRecording still
     * holds the state from before this tap.
     */
    @Override
    public void onClick(View v) {
        if (this._wrappedOnClickListener != null) {
            this._wrappedOnClickListener.onClick(v);
        }
        isRecording = !isRecording;

    }

    /**
     * Stores the listener instead of registering it, so this view stays the registered listener
     * and onClick runs on every tap.
     */
    @Override
    public void setOnClickListener(final View.OnClickListener l) {
        this._wrappedOnClickListener = l;
    }

    /**
     * Clears animations on this view itself, not on its children, then morphs back as a stopped
     * recording. That means radius 16 dp and size 0 when unlocked, or 4 dp and size 0 when locked.
     */
    public void reset() {
        this.clearAnimation();

        this.isRecording = false;

        this.startRecordingAnimation(this.isRecording);
    }

    /**
     * Grows the ring to 116% about its center in 160 ms. REVERSE with one repeat then plays it
     * back, so the pulse takes 320 ms and ends at normal size with no fill.
     */
    public void tapPhotoAnimation() {
        ScaleAnimation scaleAnimation = new ScaleAnimation(
                1f, 1.16f, // Start and end values for the X axis scaling
                1f, 1.16f, // Start and end values for the Y axis scaling
                Animation.RELATIVE_TO_SELF, 0.5f, // Pivot point of X scaling
                Animation.RELATIVE_TO_SELF, 0.5f // Pivot point of Y scaling

        );
        scaleAnimation.setDuration(160);
        scaleAnimation.setRepeatMode(ScaleAnimation.REVERSE);
        scaleAnimation.setRepeatCount(1);
        scaleAnimation.setInterpolator(new DecelerateInterpolator());
        this.borderLayout.startAnimation(scaleAnimation);
    }

    /**
     * Grows the ring to 116% and keeps it there with fillAfter. The record_button_outside_red
     * drawable is set at once, not when the scale ends.
     */
    public void tapVideoAnimation() {
        ScaleAnimation scaleAnimation = new ScaleAnimation(
                1f, 1.16f, // Start and end values for the X axis scaling
                1f, 1.16f, // Start and end values for the Y axis scaling
                Animation.RELATIVE_TO_SELF, 0.5f, // Pivot point of X scaling
                Animation.RELATIVE_TO_SELF, 0.5f // Pivot point of Y scaling

        );
        scaleAnimation.setDuration(160);

        scaleAnimation.setInterpolator(new DecelerateInterpolator());
        scaleAnimation.setFillEnabled(true);
        scaleAnimation.setFillAfter(true);
        this.borderLayout.startAnimation(scaleAnimation);
        this.borderLayout.setBackground(this.getResources().getDrawable(R.drawable.record_button_outside_red));
    }

    /**
     * Shrinks the ring from 116% back to full size and sets the white ring drawable both at once
     * and when the scale ends. It slides the lock pad's right margin to 0 in 100 ms before hiding
     * the pad, and hides the lock icon.
     */
    public void resetTapAnimation() {
        ScaleAnimation scaleAnimation = new ScaleAnimation(
                1.16f, 1f, // Start and end values for the X axis scaling
                1.16f, 1f, // Start and end values for the Y axis scaling
                Animation.RELATIVE_TO_SELF, 0.5f, // Pivot point of X scaling
                Animation.RELATIVE_TO_SELF, 0.5f // Pivot point of Y scaling

        );
        scaleAnimation.setDuration(160);
        scaleAnimation.setInterpolator(new DecelerateInterpolator());
        scaleAnimation.setFillEnabled(true);
        scaleAnimation.setFillAfter(true);
        scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Clearing the finished animation drops the fillAfter scale, so the ring is drawn
                // at its laid-out size.
                borderLayout.clearAnimation();
                borderLayout.setBackground(getResources().getDrawable(R.drawable.record_button_outside_white));
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        this.borderLayout.startAnimation(scaleAnimation);
        this.borderLayout.setBackground(this.getResources().getDrawable(R.drawable.record_button_outside_white));
        // Zero dp, so the lock pad's margin slides from where it is to 0 and it is then hidden.
        final float endMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, this.getResources().getDisplayMetrics());
        // Read once before the animation starts, so each frame interpolates from the margin the
        // pad had when this method was called.
        final int startMargin = ((FrameLayout.LayoutParams) lockBackground.getLayoutParams()).rightMargin;
        Animation lockBackgroundAnimation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)lockBackground.getLayoutParams();
                // The right margin moves with time, e.g. from 76 dp to 0 it is half of 76 dp in
                // pixels at 0.5.
                params.rightMargin = (int) (startMargin + (endMargin - startMargin) * interpolatedTime);
                lockBackground.setLayoutParams(params);
            }
        };

        lockBackgroundAnimation.setDuration(100);
        Animation.AnimationListener lockBackgroundAnimationListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // INVISIBLE keeps the pad's space in the layout, unlike the GONE used for the lock
                // icon.
                lockBackground.setVisibility(INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        };
        lockBackgroundAnimation.setAnimationListener(lockBackgroundAnimationListener);
        this.lockBackground.startAnimation(lockBackgroundAnimation);
        this.setLockVisible(false);
    }

    /**
     * When recording, the inner shape grows to 64×64 dp with radius 32 dp (192×192 px with a 96 px
     * radius at density 3), and the ring grows. When not recording, the shape shrinks to 0×0 with
     * radius 4 dp if locked or 16 dp if not. The start radius is the value passed in, not the
     * drawable's current one.
     */
    public void startRecordingAnimation(final Boolean isRecording) {
        if (isRecording) {
            this.morphCenter(32, 32, 64, 64);
            this.tapVideoAnimation();
        } else {
            if (this.isLocked) {
                this.morphCenter(4, 4 , 0, 0);

            } else {
                this.morphCenter(16, 16, 0, 0 );

            }
        }

    }

    /**
     * Returns at once when the state is unchanged, so repeated calls don't restart the lock
     * animations.
     */
    public void setIsLocked(final boolean isLocked) {
        if (this.isLocked == isLocked) {
            return ;
        }
        this.isLocked = isLocked;
        if (this.isLocked) {
            // Locking slides the pad out to a 76 dp right margin in 500 ms, turns the ring white,
            // and morphs the inner shape to 32×32 dp with the radius going from 16 to 4 dp.
            final float endMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 76, this.getResources().getDisplayMetrics());
            Animation lockBackgroundAnimation = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)lockBackground.getLayoutParams();
                    // Starts from margin 0, not the current one. At interpolatedTime 0.5 the
                    // margin is 38 dp in pixels, and the overshoot interpolator's values above 1
                    // carry it past 76 dp before it settles.
                    params.rightMargin = (int) ( endMargin * interpolatedTime);
                    lockBackground.setLayoutParams(params);
                }
            };
            lockBackgroundAnimation.setDuration(500);
            lockBackgroundAnimation.setInterpolator(new OvershootInterpolator(1.1f));
            // Made visible before sliding, since unlocking leaves it INVISIBLE.
            this.lockBackground.setVisibility(VISIBLE);
            this.lockBackground.startAnimation(lockBackgroundAnimation);

            this.borderLayout.setBackground(this.getResources().getDrawable(R.drawable.record_button_outside_white));
            this.morphCenter(16, 4,  32, 32);
        } else {
            // Unlocking slides the margin from its current value back to 0 in 100 ms, then hides
            // the pad. It also turns the ring red and morphs the 32×32 dp shape from radius 4 back
            // to 16 dp.
            final float endMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, this.getResources().getDisplayMetrics());
            final int startMargin = ((FrameLayout.LayoutParams) lockBackground.getLayoutParams()).rightMargin;
            Animation lockBackgroundAnimation = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)lockBackground.getLayoutParams();
                    params.rightMargin = (int) (startMargin + (endMargin - startMargin) * interpolatedTime);
                    lockBackground.setLayoutParams(params);
                }
            };
            lockBackgroundAnimation.setDuration(100);
            Animation.AnimationListener lockBackgroundAnimationListener = new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    lockBackground.setVisibility(INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            };
            lockBackgroundAnimation.setAnimationListener(lockBackgroundAnimationListener);
            this.lockBackground.startAnimation(lockBackgroundAnimation);
            this.borderLayout.setBackground(this.getResources().getDrawable(R.drawable.record_button_outside_red));
            this.morphCenter(4, 16,  32, 32);
        }
    }

    /**
     * Radius and target size come in dp and are converted to pixels by the display density. The
     * start size is the inside layout's current width and height, which are 0 before its first
     * layout.
     */
    private void morphCenter(int from, int to, int width, int height){
        float fromRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, from, this.getResources().getDisplayMetrics());
        float toRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, to, this.getResources().getDisplayMetrics());

        float toWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width, this.getResources().getDisplayMetrics());
        float toHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height, this.getResources().getDisplayMetrics());


        int initialWidth = this.insideLayout.getWidth();
        int initialHeight = this.insideLayout.getHeight();

        // A morph still running is cancelled first, so its end can't re-enable clicks mid-morph.
        if (this.morphingAnimatorSet != null)
            this.morphingAnimatorSet.cancel();
        this.isMorphingInProgress = true;
        // Clicks stay off until the set ends and its listener turns them back on.
        this.setClickable(false);
        // The property name makes the animator call setCornerRadius on the shared drawable each
        // frame.
        final ObjectAnimator animCornerRadius = ObjectAnimator.ofFloat(this.gradientDrawable, "cornerRadius",
                fromRadius, toRadius);

        final ValueAnimator widthAnimator =
                ValueAnimator.ofFloat(initialWidth, toWidth);
        widthAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // The animated float is truncated to whole pixels and written into the layout
                // params, which requests a new layout each frame.
                int newWidth = (int) ((float) valueAnimator.getAnimatedValue());
                ViewGroup.LayoutParams layoutParams = insideLayout.getLayoutParams();
                layoutParams.width = newWidth;
                insideLayout.setLayoutParams(layoutParams);
            }
        });

        final ValueAnimator heightAnimator =
                ValueAnimator.ofFloat(initialHeight, toHeight);
        heightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int newHeight = (int) ((float) valueAnimator.getAnimatedValue());
                ViewGroup.LayoutParams layoutParams = insideLayout.getLayoutParams();
                layoutParams.height = newHeight;
                insideLayout.setLayoutParams(layoutParams);
            }
        });

        this.morphingAnimatorSet = new AnimatorSet();
        this.morphingAnimatorSet.setDuration(300);
        // All three animators share the set's 300 ms duration and run together.
        this.morphingAnimatorSet.playTogether(animCornerRadius, widthAnimator, heightAnimator);
        this.morphingAnimatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(final Animator animation) {
                isMorphingInProgress = false;
                setClickable(true);
            }
        });
        this.morphingAnimatorSet.start();


    }

    public boolean isLocked() {
        return isLocked;
    }

    public boolean isButtonLongPressed() {
        return isButtonLongPressed;
    }

    public void setButtonLongPressed(boolean buttonLongPressed) {
        isButtonLongPressed = buttonLongPressed;
    }

    public Long getLastAction() {
        return lastAction;
    }

    public void setLastAction(Long lastAction) {
        this.lastAction = lastAction;
    }

    /**
     * GONE removes the icon from layout, so it takes no space while hidden.
     */
    public void setLockVisible(final boolean visible) {
        if (visible) {

            this.lock.setVisibility(VISIBLE);
        } else {
            this.lock.setVisibility(GONE);

        }
    }
}
