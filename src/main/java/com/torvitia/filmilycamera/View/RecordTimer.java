/*
 * Minutes-and-seconds counter for a recording. start posts a runnable one second ahead on a
 * Handler bound to the thread that created the view. Each run adds a second, rolls over to the
 * next minute after 59, writes both fields padded to two digits and posts itself again. cancel
 * removes any queued run and shows 00:00 again.
 */
package com.torvitia.filmilycamera.View;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.torvitia.filmilycamera.R;

public class RecordTimer extends FrameLayout {
    private static String TAG = "RecordTimer";

    private Context context;


    private TextView txtMinutes;

    private TextView txtSeconds;

    private int minutes = 0;

    private int seconds = 0;

    private Handler secondCountHandler = new Handler();

    public RecordTimer(Context context) {
        super(context);
        this.init();
    }

    public RecordTimer(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init();
    }

    private void init() {
        this.context = this.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.record_timer, this, true);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        this.txtMinutes = this.findViewById(R.id.minutes);
        this.txtSeconds = this.findViewById(R.id.seconds);


    }

    private Runnable secondCountRunnable = new Runnable() {
        @Override
        public void run() {
            // After 59 seconds, the next run sets seconds to 0 and adds a minute, so 00:59 becomes
            // 01:00; minutes above 99 show three digits.
            seconds ++;
            if (seconds > 59) {
                seconds = 0;
                minutes ++;
            }
            String mins = String.valueOf(minutes);
            String secs = String.valueOf(seconds);
            if (minutes  < 10) {
                mins = "0" + mins;
            }
            if (seconds  < 10) {
                secs = "0" + secs;
            }
            txtMinutes.setText(mins);
            txtSeconds.setText(secs);
            secondCountHandler.postDelayed(secondCountRunnable, 1000);
        }
    };


    /**
     * Each call posts another run chain, so two calls without cancel advance twice a second. The
     * count continues from its current value.
     */
    public void start() {
        secondCountHandler.postDelayed(secondCountRunnable, 1000);

    }

    public void cancel() {
        // removeCallbacks drops every queued run of this runnable, ending all chains.
        secondCountHandler.removeCallbacks(secondCountRunnable);
        this.minutes = 0;
        this.seconds = 0;
        this.txtMinutes.setText("00");
        this.txtSeconds.setText("00");
    }
}
