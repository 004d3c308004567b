package com.renveno.meghavani.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.renveno.meghavani.chant.AlarmScheduler;
import com.renveno.meghavani.net.Session;

/**
 * Restores broadcaster state after boot, app update, or a system clock/time-zone
 * change (which invalidates the scheduled chant alarms).
 *
 * <ul>
 *   <li>Always re-schedules the chant alarms.</li>
 *   <li>After boot or an app update, if the broadcaster is still logged in,
 *       restarts the signaling service.</li>
 * </ul>
 */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        boolean boot = Intent.ACTION_BOOT_COMPLETED.equals(action)
                || Intent.ACTION_MY_PACKAGE_REPLACED.equals(action);
        boolean timeChange = Intent.ACTION_TIME_CHANGED.equals(action)
                || Intent.ACTION_TIMEZONE_CHANGED.equals(action);
        // The receiver may be handed other actions, and these are ignored.
        if (!boot && !timeChange) return;

        AlarmScheduler.reschedule(context);
        // Signaling is restarted only after boot or an app update. A clock or time-zone change
        // only needs the alarms rescheduled.
        if (boot && Session.isLoggedIn(context)) {
            SignalingService.start(context);
        }
    }
}
