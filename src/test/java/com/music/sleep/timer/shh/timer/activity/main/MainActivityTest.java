/*
 * Robolectric tests open MainActivity through the package's launcher intent and then drive it by
 * touching the minute dial, clicking views and sending time-left broadcasts. Each check reads back
 * TextView text, view visibility or the intents the activity started. Every test gets a fresh
 * activity from the @Before method. Clicks and broadcasts are followed by idling the main looper,
 * so work the activity posts has finished before anything is asserted.
 */
package com.music.sleep.timer.shh.timer.activity.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.music.sleep.timer.shh.timer.R;
import com.music.sleep.timer.shh.timer.service.MusicOffService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;

    @Before
    public void openTheApp() {
        Context context = RuntimeEnvironment.getApplication();
        // The package manager's launch intent is used rather than a bare class, so the test also
        // checks that MainActivity is the launcher entry.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        // setup() takes the activity through create, start and resume, so views are laid out and
        // have sizes before the dial is touched.
        activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    @Test
    public void opensInItsStartState() {
        assertEquals("--:--", text(R.id.time_left_text_view));
        assertEquals("Start", text(R.id.timer_start_stop_button));
        assertEquals("0", text(R.id.minute_text_view));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.minute_layout).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.bar_button_layout).getVisibility());
        assertNotNull(activity.findViewById(R.id.rate_button));
        // At start each arrow already has an animation attached.
        assertNotNull(activity.findViewById(R.id.left_arrow_image_view).getAnimation());
        assertNotNull(activity.findViewById(R.id.right_arrow_image_view).getAnimation());
    }

    @Test
    public void touchingTheDialPicksMinutes() {
        // 100 px right of the centre is three o'clock on the dial, which is a quarter of 60
        // minutes, or 15.
        touchDial(100, 0);
        assertEquals("15", text(R.id.minute_text_view));
    }

    @Test
    public void dialGivesTheMinuteOfEachQuarterAndPinsWhenCrossingTwelve() {
        // Each row is an x and y offset from the dial centre, then the expected minute. Screen y
        // grows downward, so (100, -50) is up and to the right. The minute is the clockwise angle
        // from twelve divided by 6 degrees and rounded down: atan2(100, 50) gives 63.4 degrees, so
        // 10.
        int[][] touchesAndMinutes = {
                {100, -50, 10}, {100, 50, 19}, {-100, 50, 40}, {-100, -50, 49},
                {10, -100, 60}, // 49 to 0 crossed 12 clockwise
                {10, 100, 29}, {100, -50, 10},
                {-10, -100, 0}, // 10 to 59 crossed 12 backwards
        };
        // Order matters, because pinning depends on the minute the previous touch left behind.
        for (int[] touch : touchesAndMinutes) {
            touchDial(touch[0], touch[1]);
            assertEquals(String.valueOf(touch[2]), text(R.id.minute_text_view));
        }
    }

    @Test
    public void startButtonStartsTheTimerAndLocksTheDial() {
        touchDial(100, 0);
        click(R.id.timer_start_stop_button);

        // The shadow records the service intent instead of running the service, so its extras can
        // be read here.
        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(MusicOffService.class.getName(), service.getComponent().getClassName());
        // 15 minutes at 60 seconds each gives 900.
        assertEquals(900, service.getIntExtra(MusicOffService.EXTRA_SECONDS, -1));
        assertEquals("15:00", text(R.id.time_left_text_view));
        assertNotNull(activity.findViewById(R.id.time_left_text_view).getAnimation());
        assertEquals("Stop", text(R.id.timer_start_stop_button));
        // A touch at six o'clock would pick 30, but while the timer runs the dial keeps 15.
        touchDial(0, 100);
        assertEquals("15", text(R.id.minute_text_view));
    }

    @Test
    public void startWithZeroMinutesKeepsTheStartState() {
        // No dial touch was made, so the minute is still 0.
        click(R.id.timer_start_stop_button);
        assertEquals("--:--", text(R.id.time_left_text_view));
        assertEquals("Start", text(R.id.timer_start_stop_button));
    }

    @Test
    public void timeLeftIsPaddedMinutesAndSeconds() {
        int[] secondsLeft = {65, 3599};
        String[] shown = {"01:05", "59:59"};
        for (int i = 0; i < secondsLeft.length; i++) {
            // This broadcast stands for the service reporting time left. 65 seconds is 1 minute
            // and 5 seconds, so "01:05", and 3599 is "59:59".
            activity.sendBroadcast(new Intent(MusicOffService.ACTION_LEFT_SECONDS_BROADCAST)
                    .putExtra(MusicOffService.EXTRA_LEFT_SECONDS, secondsLeft[i]));
            // The receiver runs on the main looper, so idling is needed before the text changes.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(shown[i], text(R.id.time_left_text_view));
        }
    }

    @Test
    public void eitherArrowSwapsThePanels() {
        View minutes = activity.findViewById(R.id.minute_layout);
        View bar = activity.findViewById(R.id.bar_button_layout);
        // Either arrow toggles both layouts at once, so clicking left and then right returns to
        // the start state.
        click(R.id.left_arrow_image_view);
        assertEquals(View.INVISIBLE, minutes.getVisibility());
        assertEquals(View.VISIBLE, bar.getVisibility());
        click(R.id.right_arrow_image_view);
        assertEquals(View.VISIBLE, minutes.getVisibility());
        assertEquals(View.INVISIBLE, bar.getVisibility());
    }

    @Test
    public void rateOpensTheMarketOrElseTheWebPage() {
        String page = "details?id=" + activity.getPackageName();
        click(R.id.rate_button);
        // Without activity checks, any intent counts as started, so the first click shows the
        // market: address is tried first.
        assertEquals("market://" + page, shadowOf(activity).getNextStartedActivity().getDataString());

        // Nothing handles market: now, only the web address.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        String web = "http://play.google.com/store/apps/" + page;
        // Only the web address gets a resolving activity, so the market: intent now fails and the
        // activity has to fall back.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        click(R.id.rate_button);
        assertEquals(web, shadowOf(activity).getNextStartedActivity().getDataString());
    }

    private void touchDial(float fromCenterX, float fromCenterY) {
        // Coordinates are relative to the dial view's own origin. Width and height are halved with
        // integer division, so the offsets are measured from the centre.
        View dial = activity.findViewById(R.id.minute_view);
        long now = SystemClock.uptimeMillis();
        // Only ACTION_DOWN is sent, so the dial must pick its minute on the down event alone.
        dial.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN,
                dial.getWidth() / 2 + fromCenterX, dial.getHeight() / 2 + fromCenterY, 0));
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Idling runs anything the click posted to the main looper before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
