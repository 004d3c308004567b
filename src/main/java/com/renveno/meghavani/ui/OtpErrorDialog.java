package com.renveno.meghavani.ui;

import android.app.Activity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.renveno.meghavani.R;

/**
 * Shown when an emailed code could not be sent: the server's message, a Retry button that runs
 * the caller's retry, and Cancel.
 */
public final class OtpErrorDialog {

    public static void show(Activity activity, String message, Runnable retry) {
        new MaterialAlertDialogBuilder(activity)
                .setTitle(R.string.otp_send_failed_title)
                .setMessage(message)
                .setPositiveButton(R.string.retry, (d, w) -> retry.run())
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private OtpErrorDialog() {}
}
