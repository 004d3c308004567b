/*
 * Runs lesson uploads as a foreground service. Each start request carries a course id, a title and
 * a content URI, raises a running-upload count and hands the work to LessonUploader on a new
 * thread. Progress updates redraw one shared ongoing notification, and each finished upload posts
 * its own result notification. When the count falls back to zero, the service leaves the
 * foreground and stops itself.
 */
package com.renveno.meghavani.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.renveno.meghavani.MeghavaniApp;
import com.renveno.meghavani.R;
import com.renveno.meghavani.net.LessonUploader;

/**
 * Uploads a lesson in the background with a progress notification, and posts
 * a completion or failure notification when done.
 */
public class LessonUploadService extends Service {

    private static final String EXTRA_COURSE_ID = "course_id";
    private static final String EXTRA_TITLE = "title";
    private static final String EXTRA_URI = "uri";
    /**
     * Progress uses this id and results use NOTIF_ID + 1, so removing the progress notification at
     * stopForeground leaves the result notification in place.
     */
    private static final int NOTIF_ID = 4501;
    /** Uploads still running; the last one to finish stops the service. */
    private int uploads;

    public static void start(Context ctx, String courseId, String title, Uri uri) {
        ctx.startForegroundService(new Intent(ctx, LessonUploadService.class)
                .putExtra(EXTRA_COURSE_ID, courseId)
                .putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_URI, uri));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) { stopSelf(); return START_NOT_STICKY; }
        String courseId = intent.getStringExtra(EXTRA_COURSE_ID);
        String title = intent.getStringExtra(EXTRA_TITLE);
        Uri uri = intent.getParcelableExtra(EXTRA_URI);
        // Only the course id and the URI are required, and the title may be null. A request
        // missing either one stops the service before it goes foreground.
        if (courseId == null || uri == null) { stopSelf(); return START_NOT_STICKY; }

        // Concurrent uploads share NOTIF_ID, so the bar shows whichever upload reported most
        // recently.
        startForeground(NOTIF_ID, notification(title, 0));
        uploads++;
        // The upload runs on its own thread, and the progress and done callbacks arrive on the
        // main thread.
        new Thread(() -> LessonUploader.upload(this, courseId, title, uri,
                new LessonUploader.Cb() {
                    @Override public void progress(int pct) {
                        getSystemService(NotificationManager.class)
                                .notify(NOTIF_ID, notification(title, pct));
                    }

                    @Override public void done(boolean ok, String message) {
                        finish(title, ok, message);
                    }
                })).start();
        // Not sticky, so if the process dies mid-upload, nothing restarts the service.
        return START_NOT_STICKY;
    }

    /**
     * A pct of 0 draws an indeterminate bar, while a pct of 40 draws a determinate bar at 40 of
     * 100.
     */
    private Notification notification(String title, int pct) {
        return new NotificationCompat.Builder(this, MeghavaniApp.CHANNEL_SERVICE)
                .setContentTitle(getString(R.string.uploading_lesson))
                .setContentText(title)
                .setSmallIcon(R.drawable.ic_launcher)
                .setOngoing(true)
                .setProgress(100, pct, pct == 0)
                .build();
    }

    /**
     * Example: two uploads raise the count to 2. The first finish drops it to 1 and keeps the
     * service in the foreground, and the second reaches 0, which removes the progress notification
     * and stops the service.
     */
    private void finish(String title, boolean ok, String message) {
        // While another upload runs, the service stays in the foreground with its progress.
        boolean last = --uploads == 0;
        if (last) stopForeground(STOP_FOREGROUND_REMOVE);
        // On failure, the message replaces the title as the notification text.
        getSystemService(NotificationManager.class).notify(NOTIF_ID + 1,
                new NotificationCompat.Builder(this, MeghavaniApp.CHANNEL_SERVICE)
                        .setContentTitle(getString(ok
                                ? R.string.upload_complete : R.string.upload_failed))
                        .setContentText(ok ? title : message)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setAutoCancel(true)
                        .build());
        if (last) stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
