/*
 * Playback starts through play(), which delivers the path and slnum to onStartCommand. There the
 * service goes foreground, drops any running player, and lists the clips to play. playNext then
 * chains the clips through each player's completion listener. The static currentLabel and active
 * fields let other code see what is playing without binding, and onDestroy resets them.
 */
package com.renveno.meghavani.chant;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import com.renveno.meghavani.MeghavaniApp;
import com.renveno.meghavani.R;
import com.renveno.meghavani.ui.MainActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Foreground service that plays one timer: its clip file, or every clip of its folder in name
 * order, one after the other with MediaPlayer. It stops itself after the last clip.
 */
public class ChantService extends Service {

    private static final int NOTIF_ID = 4601;
    private static final String EXTRA_PATH = "path";
    private static final String EXTRA_SLNUM = "slnum";

    /** What is playing, shown on the Chants tab; "" when nothing is. */
    public static volatile String currentLabel = "";
    /**
     * Set on each start command and cleared only in onDestroy, so it stays true while the service
     * exists, even between clips.
     */
    private static volatile boolean active;

    private final List<File> queue = new ArrayList<>();
    private MediaPlayer player;

    /** Starts playing the timer at path (a clip file or a timer folder), replacing any playback. */
    public static void play(Context ctx, String path, String slnum) {
        // A service started this way must call startForeground soon, which is why onStartCommand
        // does that before any other work.
        ctx.startForegroundService(new Intent(ctx, ChantService.class)
                .putExtra(EXTRA_PATH, path).putExtra(EXTRA_SLNUM, slnum));
    }

    public static void stop(Context ctx) {
        ctx.stopService(new Intent(ctx, ChantService.class));
    }

    public static boolean isActive() { return active; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or a missing path gives an empty label and an empty queue, so playNext
        // stops the service at once.
        String path = intent == null ? null : intent.getStringExtra(EXTRA_PATH);
        String slnum = intent == null ? null : intent.getStringExtra(EXTRA_SLNUM);
        currentLabel = label(path, slnum);
        active = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIF_ID, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            startForeground(NOTIF_ID, notification());
        }

        // Releasing first means a new play() replaces the current clip, and the old player's
        // completion listener cannot advance the fresh queue.
        release();
        queue.clear();
        if (path != null) {
            File f = new File(path);
            // Subfolders are left out. A path that is not a folder is queued as is, even if it
            // does not exist; it then fails in playNext and is skipped.
            File[] clips = f.isDirectory() ? f.listFiles(File::isFile) : new File[]{f};
            if (clips != null) {
                // Files sort by pathname, so the numbered prefixes ("01-", "02-", ...) set the
                // play order.
                Arrays.sort(clips);
                queue.addAll(Arrays.asList(clips));
            }
        }
        playNext();
        return START_NOT_STICKY;
    }

    /** Plays the head of the queue; a clip that fails is skipped. An empty queue ends the service. */
    private void playNext() {
        release();
        while (!queue.isEmpty()) {
            File clip = queue.remove(0);
            MediaPlayer mp = new MediaPlayer();
            try {
                mp.setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build());
                mp.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
                mp.setDataSource(clip.getAbsolutePath());
                // Each finished clip starts the next one, so the whole queue plays from a single
                // start command.
                mp.setOnCompletionListener(p -> playNext());
                // prepare() is synchronous. Any failure here or above is caught, the player is
                // released, and the loop tries the next clip.
                mp.prepare();
                mp.start();
                player = mp;
                return;
            } catch (Exception e) {
                mp.release();
            }
        }
        // Reached once the queue is empty, including when every clip failed.
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /** Schedule name from the synced meta, then the timer's slnum: "Morning · 001". */
    private String label(String path, String slnum) {
        if (path == null) return "";
        // The name of the path's parent folder is used as the schedule id for the meta lookup.
        String scheduleId = new File(path).getParentFile().getName();
        String name = ChantPrefs.scheduleMeta(this, scheduleId).optString("name");
        // With meta name "Morning" and no slnum the label is "Morning"; with no stored name and
        // slnum "001" it is just "001".
        if (slnum == null || slnum.isEmpty()) return name;
        return name.isEmpty() ? slnum : name + " · " + slnum;
    }

    private Notification notification() {
        PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(this, MeghavaniApp.CHANNEL_CHANT)
                .setSmallIcon(R.drawable.ic_nav_chants)
                .setContentTitle(getString(R.string.chant_playing))
                .setContentText(currentLabel)
                .setContentIntent(open)
                .setOngoing(true)
                .build();
    }

    @Override
    public void onDestroy() {
        release();
        queue.clear();
        active = false;
        currentLabel = "";
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) { return null; }
}
