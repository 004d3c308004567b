package com.renveno.meghavani.chant;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** The chant alarm went off: plays the timer it names and sets the alarm for the next one. */
public class ChantAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String path = intent.getStringExtra(AlarmScheduler.EXTRA_PATH);
        if (path != null) ChantService.play(context, path, intent.getStringExtra(AlarmScheduler.EXTRA_SLNUM));
        AlarmScheduler.reschedule(context);
    }
}
