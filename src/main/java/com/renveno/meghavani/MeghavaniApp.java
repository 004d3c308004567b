/*
 * Runs once at process start and registers the five notification channels that other code posts to
 * by the CHANNEL_ ids below. The calls and messages channels use high importance with vibration,
 * and only calls rings with the default ringtone.
 */
package com.renveno.meghavani;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.media.AudioAttributes;
import android.media.RingtoneManager;

/** Application class — registers the notification channels used app-wide. */
public class MeghavaniApp extends Application {

    /**
     * Each id is the key the system keeps a channel's user settings under, so changing one creates
     * a separate channel.
     */
    public static final String CHANNEL_CALLS = "calls";
    public static final String CHANNEL_SERVICE = "service";
    public static final String CHANNEL_BROADCAST = "broadcast";
    public static final String CHANNEL_CHANT = "chant";
    public static final String CHANNEL_MESSAGES = "messages";

    @Override
    public void onCreate() {
        super.onCreate();
        NotificationManager nm = getSystemService(NotificationManager.class);

        // Once the system has created a channel with this id, its importance, sound and vibration
        // stay fixed, so later runs of this code cannot change them.
        NotificationChannel calls = new NotificationChannel(CHANNEL_CALLS,
                getString(R.string.channel_calls), NotificationManager.IMPORTANCE_HIGH);
        calls.setDescription(getString(R.string.channel_calls_desc));
        // Ring + vibrate like a phone call.
        calls.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
                new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build());
        calls.enableVibration(true);
        nm.createNotificationChannel(calls);

        // These three channels get no description; service uses minimum importance, while
        // broadcast and chant use low importance.
        nm.createNotificationChannel(new NotificationChannel(CHANNEL_SERVICE,
                getString(R.string.channel_service), NotificationManager.IMPORTANCE_MIN));
        nm.createNotificationChannel(new NotificationChannel(CHANNEL_BROADCAST,
                getString(R.string.channel_broadcast), NotificationManager.IMPORTANCE_LOW));
        nm.createNotificationChannel(new NotificationChannel(CHANNEL_CHANT,
                getString(R.string.channel_chant), NotificationManager.IMPORTANCE_LOW));

        NotificationChannel messages = new NotificationChannel(CHANNEL_MESSAGES,
                getString(R.string.channel_messages), NotificationManager.IMPORTANCE_HIGH);
        messages.setDescription(getString(R.string.channel_messages_desc));
        messages.enableVibration(true);
        nm.createNotificationChannel(messages);
    }
}
