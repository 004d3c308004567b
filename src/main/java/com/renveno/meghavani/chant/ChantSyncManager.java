package com.renveno.meghavani.chant;

import android.content.Context;

/** SKELETON: filled by the chants work. */
public final class ChantSyncManager {
    public interface Cb { void progress(String label); void done(boolean ok, String summary); }
    public static void syncAll(Context ctx, Cb cb) { }
    private ChantSyncManager() {}
}
