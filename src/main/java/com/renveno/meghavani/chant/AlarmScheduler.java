package com.renveno.meghavani.chant;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Keeps one exact alarm set for the earliest start among the timers on disk. The alarm goes to
 * ChantAlarmReceiver with the timer's path and slnum; the receiver plays it and calls
 * reschedule again for the next one.
 */
public final class AlarmScheduler {

    static final String EXTRA_PATH = "path";
    static final String EXTRA_SLNUM = "slnum";

    /**
     * Cancels the pending alarm and, while chants are enabled, sets the next one. The next-alarm
     * line in ChantPrefs follows: "" when nothing is set.
     */
    public static void reschedule(Context ctx) {
        AlarmManager am = ctx.getSystemService(AlarmManager.class);
        Intent intent = new Intent(ctx, ChantAlarmReceiver.class);
        am.cancel(PendingIntent.getBroadcast(ctx, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        WeeklyTimer next = null;
        long at = -1;
        if (ChantPrefs.chantEnabled(ctx)) {
            long now = System.currentTimeMillis();
            // The strict < keeps the first timer loaded when two start at the same moment.
            for (WeeklyTimer t : ScheduleStore.loadAll(ctx)) {
                long when = t.nextTriggerAfter(now);
                if (when > 0 && (at < 0 || when < at)) { at = when; next = t; }
            }
        }
        if (next == null) {
            ChantPrefs.setNextAlarmInfo(ctx, "");
            return;
        }

        intent.putExtra(EXTRA_PATH, next.path.getAbsolutePath()).putExtra(EXTRA_SLNUM, next.slnum);
        PendingIntent pi = PendingIntent.getBroadcast(ctx, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Without the exact-alarm permission (API 31+) the alarm is still set, only inexactly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || am.canScheduleExactAlarms()) {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
        } else {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
        }
        ChantPrefs.setNextAlarmInfo(ctx,
                new SimpleDateFormat("EEE", Locale.getDefault()).format(at) + " " + next.timeString());
    }

    private AlarmScheduler() {}
}
