/*
 * Tappable permission row that inflates permission_button, holds its text and tick views, and
 * forwards taps to a caller's listener. The view registers itself as its own click listener in
 * init. setOnClickListener only stores the caller's listener, which onClick then calls.
 * setAccepted switches the row to the accepted look, shows the tick and stops further clicks.
 */
package com.torvitia.filmilycamera.View;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.torvitia.filmilycamera.R;

public class PermissionButton extends FrameLayout implements View.OnClickListener {
    private static final String TAG = "PermissionButton";

    private Context context;

    private TextView text;

    private ImageView tick;

    private GradientDrawable gradientDrawable;


    private enum State {
        ACCEPTED,
        NOT_ACCEPTED
    }

    private State state = State.NOT_ACCEPTED;

    public PermissionButton(final Context context) {
        super(context);
        init(context);
    }

    public PermissionButton(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PermissionButton(final Context context, final AttributeSet attrs,
                          final  int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public PermissionButton(final Context context, final AttributeSet attrs,
                          final int defStyleAttr,  final int defStyleRes) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(final Context context) {

        final LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.permission_button, this, true);
        // Found here too, so a button built in code has them without onFinishInflate.
        this.text = this.findViewById(R.id.permisison_text);
        this.tick = this.findViewById(R.id.tick);

        // super is used because the overridden setOnClickListener below would only store this
        // instead of registering it.
        super.setOnClickListener(this);

        this.context = context;
    }


    @Override
    public void onFinishInflate() {

        super.onFinishInflate();

        // Looks the views up again after XML inflation, although init has already set them.
        this.text = this.findViewById(R.id.permisison_text);
        this.tick = this.findViewById(R.id.tick);
    }

    /**
     * The caller's listener; while it is null, taps reach onClick and do nothing.
     */
    private View.OnClickListener _wrappedOnClickListener;

    @Override
    public void onClick(View v) {
        if (this._wrappedOnClickListener != null) {
            this._wrappedOnClickListener.onClick(v);
        }
    }

    /**
     * Does not call super, so the view itself stays the registered listener and every tap passes
     * through onClick.
     */
    @Override
    public void setOnClickListener(final View.OnClickListener l) {
        this._wrappedOnClickListener = l;
    }

    public void setText(final String text) {
        this.text.setText(text);
    }

    /**
     * The background is a freshly loaded permission_button_accepted drawable. setClickable(false)
     * afterwards stops taps from reaching onClick.
     */
    public void setAccepted() {

        this.gradientDrawable = (GradientDrawable)
                ContextCompat.getDrawable(this.context, R.drawable.permission_button_accepted);

        this.setBackground(this.gradientDrawable);
        this.text.setTextColor(Color.parseColor("#FFFFFF"));

        this.tick.setVisibility(VISIBLE);
        this.setClickable(false);
    }
}
