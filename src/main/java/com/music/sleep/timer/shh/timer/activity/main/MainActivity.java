/*
 * Hosts the sleep timer screen. It turns taps into starts and stops of MusicOffService, and it
 * passes each remaining-seconds broadcast from that service to TimerUiComponent, which redraws the
 * countdown. The enabled state of the MinuteView decides whether the shared start/stop button
 * starts or stops. TimerUiComponent clears that state while a countdown is showing. Starting goes
 * through startService with a seconds extra, and stopping goes through an ACTION_STOP_TIMER
 * broadcast that the running service listens for.
 */
package com.music.sleep.timer.shh.timer.activity.main;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.music.sleep.timer.shh.timer.R;
import com.music.sleep.timer.shh.timer.service.MusicOffService;
import com.music.sleep.timer.shh.timer.ui.main.TimerUiComponent;
import com.music.sleep.timer.shh.timer.widgets.MinuteView;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    private TimerUiComponent timerUiComponent;

    private RelativeLayout minuteLayout;
    private RelativeLayout barButtonLayout;
    private MinuteView minuteView;
    private ImageView leftArrowImageView;
    private ImageView rightArrowImageView;
    /**
     * Registered from onCreate to onDestroy, so countdown ticks reach the UI even while the
     * activity is stopped. A missing extra reads as 0, which TimerUiComponent shows as the idle
     * state.
     */
    private BroadcastReceiver secondsLeftReceiverFromTimerService = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int leftSeconds = intent.getIntExtra(MusicOffService.EXTRA_LEFT_SECONDS, 0);
            timerUiComponent.refreshTimerRelatedUi(leftSeconds);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Must follow setContentView, because TimerUiComponent looks up its views through the
        // activity when it is constructed.
        this.timerUiComponent = new TimerUiComponent(this);
        registerReceiver(secondsLeftReceiverFromTimerService, new IntentFilter(MusicOffService
                .ACTION_LEFT_SECONDS_BROADCAST));
        initializeViews();
        initializeViewListeners();
        startTopArrowAnimations();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(secondsLeftReceiverFromTimerService);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.left_arrow_image_view:
            case R.id.right_arrow_image_view:

                // The arrows swap which of the two panels is visible. INVISIBLE keeps the hidden
                // panel's space in the layout.
                if (minuteLayout.getVisibility() == View.VISIBLE) {
                    minuteLayout.setVisibility(View.INVISIBLE);
                    barButtonLayout.setVisibility(View.VISIBLE);
                } else {
                    minuteLayout.setVisibility(View.VISIBLE);
                    barButtonLayout.setVisibility(View.INVISIBLE);
                }
                break;
            case R.id.rate_button:
                openApplicationInPlayStore();
                break;
            case R.id.timer_start_stop_button:
                // An enabled MinuteView means no countdown is showing, so this press starts one.
                // For example, 15 minutes gives 900 seconds, and the UI changes at once instead of
                // waiting for the service's first tick. A value of 0 minutes gives 0 seconds,
                // which the UI shows as idle and which the service finishes at once.
                if (minuteView.isEnabled()) {
                    int leftTimeSeconds = 60 * minuteView.getMinutesValue();
                    timerUiComponent.refreshTimerRelatedUi(leftTimeSeconds);
                    startTimerServiceWithSecondsSpecified(leftTimeSeconds);
                } else {
                    // The service answers the stop broadcast with a -1 tick. Resetting the UI here
                    // as well means the screen does not depend on that reply arriving.
                    stopTimerService();
                    timerUiComponent.stopAndRefreshUi();
                }
                break;
        }
    }

    public void startTimerServiceWithSecondsSpecified(int secondsToTimer) {
        Intent serviceIntent = new Intent(MainActivity.this, MusicOffService.class);
        serviceIntent.putExtra(MusicOffService.EXTRA_SECONDS, secondsToTimer);
        startService(serviceIntent);
    }

    private void stopTimerService() {
        Intent intent = new Intent(MusicOffService.ACTION_STOP_TIMER);
        sendBroadcast(intent);
    }

    private void openApplicationInPlayStore() {
        // Tries the store app's market scheme first. If no installed app handles it,
        // ActivityNotFoundException leads to the web address of the same listing.
        Uri uri = Uri.parse("market://details?id=" + getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" +
                            getPackageName())));
        }
    }

    private void initializeViews() {
        minuteView = findViewById(R.id.minute_view);
        leftArrowImageView = findViewById(R.id.left_arrow_image_view);
        rightArrowImageView = findViewById(R.id.right_arrow_image_view);
        minuteLayout = findViewById(R.id.minute_layout);
        barButtonLayout = findViewById(R.id.bar_button_layout);
    }

    private void initializeViewListeners() {
        findViewById(R.id.rate_button).setOnClickListener(this);
        findViewById(R.id.timer_start_stop_button).setOnClickListener(this);
        leftArrowImageView.setOnClickListener(this);
        rightArrowImageView.setOnClickListener(this);
    }

    private void startTopArrowAnimations() {
        // Both arrows share one animation object, so they fade in step.
        Animation alphaAnimation = createAlphaAnimation();
        leftArrowImageView.startAnimation(alphaAnimation);
        rightArrowImageView.startAnimation(alphaAnimation);
    }

    private Animation createAlphaAnimation() {
        // Fades from opaque to transparent over 1500 ms, then REVERSE runs it back. One full pulse
        // takes 3 seconds and repeats forever.
        AlphaAnimation alphaAnimation = new AlphaAnimation(1f, 0);
        alphaAnimation.setRepeatCount(Animation.INFINITE);
        alphaAnimation.setRepeatMode(Animation.REVERSE);
        alphaAnimation.setDuration(1500);
        return alphaAnimation;
    }
}
