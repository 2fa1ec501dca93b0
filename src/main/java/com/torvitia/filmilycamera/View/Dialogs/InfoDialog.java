package com.torvitia.filmilycamera.View.Dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

/**
 * The capture screen's portrait warning: a message asking to turn the device to landscape. A tap
 * on it or beside it closes it.
 */
public class InfoDialog extends Dialog {

    public InfoDialog(Activity activity) {
        super(activity);
        // Must come before setContentView; requesting a window feature after content is added
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        TextView message = new TextView(activity);
        message.setText("Turn your device to landscape for the best video.");
        message.setTextColor(Color.WHITE);
        message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        message.setGravity(Gravity.CENTER);
        // 24 dp converted to pixels for this screen, e.g. 72 px at density 3.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24,
                activity.getResources().getDisplayMetrics());
        message.setPadding(padding, padding, padding, padding);
        message.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // cancel rather than dismiss, so a cancel listener set by the caller also runs.
                cancel();
            }
        });
        setContentView(message);

        // Translucent black behind the message, as on the camera overlay.
        getWindow().setBackgroundDrawable(new ColorDrawable(0xCC000000));
        setCancelable(true);
        setCanceledOnTouchOutside(true);
    }
}
