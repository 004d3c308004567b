package com.renveno.meghavani.chant;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/** SKELETON: filled by the chants work. */
public class ChantService extends Service {
    public static volatile String CURRENT_LABEL;
    public static void play(Context ctx, String path, String slnum) { }
    public static void stop(Context ctx) { }
    public static boolean isActive() { return false; }
    @Override public IBinder onBind(Intent intent) { return null; }
}
