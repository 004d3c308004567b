package com.renveno.meghavani.audio;

import android.content.Context;
import android.net.Uri;

/** SKELETON: filled by the broadcast work. */
public class FileSource {
    public FileSource(Context ctx) { }
    public void add(Uri uri) { }
    public void finish() { }
}
