/*
 * Drives the countdown part of the main screen from a seconds value that the activity pushes in.
 * Each update stores the value and posts a message to a Handler bound to the thread that built the
 * component. The handler then switches between a running look and an idle look. The running look
 * has pulsing time text, a disabled minute picker and a stop label. The idle look is used for any
 * value of 0 or less. MainActivity reads the picker's enabled state set here to choose between
 * start and stop.
 */
package com.music.sleep.timer.shh.timer.ui.main;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import com.music.sleep.timer.shh.timer.R;
import com.music.sleep.timer.shh.timer.widgets.MinuteView;

public class TimerUiComponent {
    private static final int HANDLER_REFRESH_LEFT_TIME = 0;
    private final Activity activity;
    private TextView timeLeftTextView;
    private TextView minuteTextView;
    private MinuteView minuteView;
    private Button timerStartStopButton;
    private int secondsLeftToStop;
    /**
     * Reads secondsLeftToStop when the message is handled, not when it was posted, so several
     * quick updates all show the latest value.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == HANDLER_REFRESH_LEFT_TIME) {
                if (secondsLeftToStop <= 0) {
                    setTimerToInitialState();
                } else {
                    refreshTimerTextAndState();
                }
            }
            return true;
        }
    });

    public TimerUiComponent(Activity activity) {
        this.activity = activity;
        initializeViews();
        initializeListeners();
    }

    public void stopAndRefreshUi() {
        refreshTimerRelatedUi(0);
    }

    public void refreshTimerRelatedUi(int leftSeconds) {
        this.secondsLeftToStop = leftSeconds;
        handler.sendEmptyMessage(HANDLER_REFRESH_LEFT_TIME);
    }

    private void initializeViews() {
        timeLeftTextView = this.activity.findViewById(R.id.time_left_text_view);
        minuteView = this.activity.findViewById(R.id.minute_view);
        minuteTextView = this.activity.findViewById(R.id.minute_text_view);
        timerStartStopButton = this.activity.findViewById(R.id.timer_start_stop_button);
    }

    private void initializeListeners() {
        // Copies each picker change into the minute label.
        minuteView.setOnMinuteValueChangeListener(new MinuteView.OnMinuteViewChangeListener() {
            @Override
            public void onMinuteViewValueChanged(int value) {
                minuteTextView.setText(String.valueOf(value));
            }
        });
    }

    private void refreshTimerTextAndState() {
        turnTimeLeftViewAnimation();
        timeLeftTextView.setText(getFormattedLeftTimeText());
        minuteView.setEnabled(false);
        String stopTimerText = this.activity.getResources().getString(R.string.stop_timer);
        timerStartStopButton.setText(stopTimerText);
    }

    private String getFormattedLeftTimeText() {
        int leftSeconds = this.secondsLeftToStop;
        int minutesInt = leftSeconds / 60;
        // For example, 900 gives 15:00 and 65 gives 01:05. Each part is padded with a 0 only when
        // it is below 10.
        int secondsInt = leftSeconds % 60;
        return String.format("%s:%s", minutesInt < 10 ? "0" + minutesInt : String.valueOf(minutesInt),
                secondsInt < 10 ? "0" + secondsInt : String.valueOf(secondsInt));
    }

    private void setTimerToInitialState() {
        timeLeftTextView.setText("--:--");
        // Clearing the animation lets turnTimeLeftViewAnimation start a fresh one on the next
        // countdown.
        timeLeftTextView.setAnimation(null);
        minuteView.setEnabled(true);
        String startTimerText = this.activity.getResources().getString(R.string.start_timer);
        timerStartStopButton.setText(startTimerText);
    }

    private void turnTimeLeftViewAnimation() {
        // Starts the pulse only when none is attached, so the refreshes each second do not restart
        // it.
        if (timeLeftTextView.getAnimation() == null) {
            Animation animation = AnimationUtils.loadAnimation(this.activity, R.anim.scal_animation);
            timeLeftTextView.startAnimation(animation);
        }
    }
}
