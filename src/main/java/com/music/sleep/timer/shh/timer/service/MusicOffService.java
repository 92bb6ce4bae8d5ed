/*
 * Runs the sleep countdown as a foreground service with an ongoing notification. onStartCommand
 * stores the seconds and starts a worker thread. Once a second that thread rewrites the
 * notification, broadcasts the seconds left and counts down. Over the last seconds it scales the
 * music volume down, then at zero it takes audio focus, puts the volume back and stops the
 * service. The fields leftSeconds, am and volumeLevel are shared between that thread and the stop
 * receiver, which can cut the loop short.
 */
package com.music.sleep.timer.shh.timer.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;

import com.music.sleep.timer.shh.timer.R;
import com.music.sleep.timer.shh.timer.activity.main.MainActivity;

public class MusicOffService extends Service {
    public static final String EXTRA_SECONDS = "extra.seconds";

    public static final String ACTION_LEFT_SECONDS_BROADCAST = "action.left.seconds.broadcast";
    public static final String EXTRA_LEFT_SECONDS = "extra.left.seconds";
    public static final String ACTION_STOP_TIMER = "action.stop.timer";
    public static final int NOTIFICATION_ID = 5412;
    PendingIntent pendingIntent;
    Notification notification;
    NotificationCompat.Builder builder;
    NotificationManager notificationManager;
    Thread timerThread;
    /**
     * Stays null unless the count passes through 10, so after the loop it tells whether a fade
     * took place.
     */
    AudioManager am;
    private int leftSeconds = 0;
    /**
     * Music stream volume sampled when ten seconds remain. The fade scales from it, and it is
     * restored when the timer ends or is stopped.
     */
    int volumeLevel = 0;

    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
                // A negative value makes the timer loop's condition fail. The interrupt wakes the
                // thread from its sleep and ends its loop, even if the thread has just overwritten
                // the value.
                leftSeconds = -10;
                timerThread.interrupt();
                timerThread = null;
                Intent leftSecondsIntent = new Intent(ACTION_LEFT_SECONDS_BROADCAST);
                leftSecondsIntent.putExtra(EXTRA_LEFT_SECONDS, -1);
                sendBroadcast(leftSecondsIntent);
                stopSelf();

        }
    };

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
         // 60 seconds is used when the extra is missing, or the intent is, as on a sticky restart.
         this.leftSeconds = intent == null ? 60 : intent.getIntExtra(EXTRA_SECONDS, 60);
        startTimer();
        registerReceiver(receiver,new IntentFilter(ACTION_STOP_TIMER));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Builds the notification once with a 00:00 title and makes the service foreground under
        // NOTIFICATION_ID. updateNotification reuses the same builder and id, so each tick
        // replaces this notification instead of adding another.
        notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        builder = new NotificationCompat.Builder(this);
        builder.setOngoing(true);
        pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        String timer = getResources().getString(R.string.music_will_stoop_in)+"    ";
        builder.setContentTitle(timer + "00:00");
        builder.setContentText(getResources().getString(R.string.app_name));
        builder.setWhen(0);
        builder.setContentIntent(pendingIntent);
        builder.setSmallIcon(R.mipmap.ic_launcher);
        notification = builder.build();
        startForeground(NOTIFICATION_ID, notification);
    }

    private void startTimer() {
        timerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Each pass shows and broadcasts the value before sleeping. A start of 900
                // therefore shows 900 first, and the last value shown inside the loop is 1. The
                // value 0 goes out only after the loop.
                while (leftSeconds > 0 && !Thread.currentThread().isInterrupted()) {
                    updateNotification();
                    Intent intent = new Intent(ACTION_LEFT_SECONDS_BROADCAST);
                    intent.putExtra(EXTRA_LEFT_SECONDS, leftSeconds);
                    sendBroadcast(intent);
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                    leftSeconds--;
                    // The volume is sampled only when a decrement lands on exactly 10, which
                    // happens only for starts above 10 seconds. Shorter timers leave am null and
                    // get no fade.
                    if (leftSeconds == 10) {
                        am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                        volumeLevel = am.getStreamVolume(AudioManager.STREAM_MUSIC);
                    } else if (leftSeconds < 10 && am != null) {
                        // Integer scaling over the last nine seconds. With a sampled level of 15:
                        // 9 left gives 135/10 = 13, 5 gives 7, 1 gives 1 and 0 gives 0.
                        am.setStreamVolume(AudioManager.STREAM_MUSIC, volumeLevel * leftSeconds / 10, 0);
                    }
                }
                // A stop ends the timer here, with no final broadcast and no focus request, so the
                // music plays on. Either way the volume that the fade lowered is given back.
                boolean faded = am != null;
                if (Thread.currentThread().isInterrupted()) {
                    if (faded) {
                        am.setStreamVolume(AudioManager.STREAM_MUSIC, volumeLevel, 0);
                    }
                    return;
                }
                // Natural end. The 0 broadcast puts the screen back in its idle state.
                Intent intent = new Intent(ACTION_LEFT_SECONDS_BROADCAST);
                intent.putExtra(EXTRA_LEFT_SECONDS, leftSeconds);
                sendBroadcast(intent);
                am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                // Requests lasting focus with no listener, which tells other players that honour
                // focus loss to give up playback. The volume is put back only after this request.
                am.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                if (faded) {
                    am.setStreamVolume(AudioManager.STREAM_MUSIC, volumeLevel, 0);
                }
                stopSelf();
            }
        });
        timerThread.start();
    }

    void updateNotification() {
        // Formats mm:ss with zero padding. For example, 125 seconds splits into 2 and 5 and shows
        // as 02:05, and 100 minutes or more shows three minute digits. This runs on the timer
        // thread each second.
        int minute = leftSeconds / 60;
        int second = leftSeconds % 60;
        String timer = getResources().getString(R.string.music_will_stoop_in)+"    ";

        String time = "";
        if (minute < 10) {
            time = "0" + minute;
        } else {
            time = String.valueOf(minute);
        }
        time += ":";
        if (second < 10) {
            time += "0" + second;
        } else {
            time += String.valueOf(second);
        }
        Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        builder.setOngoing(true);
        pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        builder.setContentTitle(timer + time);
        builder.setContentText(getResources().getString(R.string.app_name));
        builder.setWhen(0);
        builder.setContentIntent(pendingIntent);
        builder.setSmallIcon(R.mipmap.ic_launcher);
        notification = builder.build();
        notificationManager.notify(NOTIFICATION_ID, notification);
    }
}
