package com.renveno.meghavani.ui;

import android.app.Activity;

/** SKELETON: filled by the account work. */
public final class OtpErrorDialog {
    public static void show(Activity activity, String message, Runnable retry) { }
    private OtpErrorDialog() {}
}
