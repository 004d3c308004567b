package com.renveno.meghavani.chant;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** SKELETON: filled by the chants work. */
public class ChantAlarmReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) { }
}
