/*
 * Robolectric tests start MusicOffService from the Intent that MainActivity's start helper sends,
 * using seconds so runs stay short. The service's timer thread then runs in real time while the
 * test polls. Polling sleeps and idles the main looper so the thread's broadcasts reach the
 * activity's time display. The checks cover the foreground notification, the activity's text, the
 * music stream volume, audio focus and whether the service stopped itself. The service field is
 * set by start(), so start() must run before any check on the service or its notification.
 */
package com.music.sleep.timer.shh.timer.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.widget.TextView;

import com.music.sleep.timer.shh.timer.R;
import com.music.sleep.timer.shh.timer.activity.main.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class MusicOffServiceTest {

    private MainActivity activity;
    private MusicOffService service;

    @Before
    public void openTheApp() {
        // Each test gets a fresh activity whose views show what the service broadcasts.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void countsDownInTheForeground() throws Exception {
        // A 2-second timer should show "00:02" and then "00:01" before stopping.
        start(2);
        assertEquals(MusicOffService.NOTIFICATION_ID, shadowOf(service).getLastForegroundNotificationId());
        for (String time : new String[] {"00:02", "00:01"}) {
            waitUntilShown(time);
            // The title puts four spaces between the text and the time.
            assertEquals("Music will stop in    " + time,
                    notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
            // Tapping the notification reopens MainActivity.
            assertEquals(MainActivity.class.getName(), shadowOf(notification().contentIntent)
                    .getSavedIntent().getComponent().getClassName());
        }
        // The service stops itself once the countdown runs out.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(service).isStoppedBySelf();
            }
        });
    }

    @Test
    public void fadesTheMusicOutAndTakesAudioFocusAtZero() throws Exception {
        final AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 10, 0);
        // The list is seeded with the starting volume, and the loop records only changes, so it
        // holds the sequence of distinct volumes seen.
        final List<Integer> volumes = new ArrayList<>(Arrays.asList(10));
        // 11 seconds leaves room for the ten-step fade before zero.
        start(11);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
                if (volume != volumes.get(volumes.size() - 1)) {
                    volumes.add(volume);
                }
                return shadowOf(service).isStoppedBySelf();
            }
        });
        // The volume must step down by one each time from 10 to 1. subList(0, 10) also fails if
        // fewer than ten values were seen.
        assertEquals(Arrays.asList(10, 9, 8, 7, 6, 5, 4, 3, 2, 1), volumes.subList(0, 10));
        // After the focus request has paused the players, the volume goes back for later playback.
        assertEquals(10, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // The focus request used to pause the players is a permanent gain on the music stream.
        ShadowAudioManager.AudioFocusRequest focus = shadowOf(audio).getLastAudioFocusRequest();
        assertEquals(AudioManager.STREAM_MUSIC, focus.streamType);
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, focus.durationHint);
        // The final broadcast is delivered here, after which the activity is back in its start
        // state.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("--:--", text(R.id.time_left_text_view));
        assertEquals("Start", text(R.id.timer_start_stop_button));
    }

    @Test
    public void stopButtonEndsTheTimerEarly() throws Exception {
        // 659 seconds is 10 minutes 59 seconds.
        start(659);
        waitUntilShown("10:59"); // two-digit minutes and seconds, unpadded
        assertEquals("Music will stop in    10:59",
                notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The thread is kept so it can be joined after the stop button has run.
        Thread timerThread = service.timerThread;
        activity.findViewById(R.id.timer_start_stop_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("--:--", text(R.id.time_left_text_view));
        assertEquals("Start", text(R.id.timer_start_stop_button));

        assertTrue(shadowOf(service).isStoppedBySelf());
        // Waits up to 2 seconds for the thread to end. It must not still be counting after a stop.
        timerThread.join(2000);
        assertFalse(timerThread.isAlive());
        boolean sentMinusOne = false;
        for (Intent intent : shadowOf(activity).getBroadcastIntents()) {
            // The default of 0 means intents without the extra are not counted. Only an explicit
            // -1 sets the flag.
            sentMinusOne |= intent.getIntExtra(MusicOffService.EXTRA_LEFT_SECONDS, 0) == -1;
        }
        assertTrue(sentMinusOne);
    }

    @Test
    public void stopInTheLastTenSecondsGivesTheVolumeBackAndKeepsTheMusicPlaying() throws Exception {
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 10, 0);
        start(11);
        // Five seconds left is inside the final ten-second fade window.
        waitUntilShown("00:05");
        Thread timerThread = service.timerThread;
        activity.findViewById(R.id.timer_start_stop_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        timerThread.join(2000);
        assertFalse(timerThread.isAlive());
        // Stopping mid-fade requests no audio focus and restores the volume to 10, so the music
        // keeps playing.
        assertNull(shadowOf(audio).getLastAudioFocusRequest());
        assertEquals(10, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    /** Starts the service as MainActivity's start button does, with seconds instead of minutes. */
    private void start(int seconds) {
        // The activity records the service intent without running it, so the service is built here
        // with that same intent. create() runs first, then startCommand() with flags 0 and start
        // id 1.
        activity.startTimerServiceWithSecondsSpecified(seconds);
        Intent intent = shadowOf(activity).getNextStartedService();
        service = Robolectric.buildService(MusicOffService.class, intent).create().startCommand(0, 1).get();
    }

    private Notification notification() {
        NotificationManager notifications =
                (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(notifications).getNotification(MusicOffService.NOTIFICATION_ID);
    }

    private void waitUntilShown(final String timeLeft) throws Exception {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return timeLeft.equals(text(R.id.time_left_text_view));
            }
        });
    }

    /** Lets the timer thread run, delivering its broadcasts, until the condition holds. */
    private static void waitUntil(Callable<Boolean> condition) throws Exception {
        // The deadline is in real time, because the timer thread is a real thread.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The sleep gives the timer thread time to progress. The idle that follows delivers
            // any broadcasts it queued to the activity's receiver.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
