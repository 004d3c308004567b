package com.renveno.meghavani.chant;

import android.content.Context;

/** SKELETON: filled by the chants work. */
public final class AlarmScheduler {
    public static void reschedule(Context ctx) { }
    private AlarmScheduler() {}
}
