package com.renveno.meghavani.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.renveno.meghavani.audio.FileSource;
import com.renveno.meghavani.net.Session;

import java.security.MessageDigest;
import java.util.ArrayList;

/**
 * Programmatic entry point for other apps to start a music-file lesson, with
 * no visible UI of this app involved.
 *
 * <p>Launch with one of the actions below. Every request carries
 * {@link #EXTRA_CALLER} (a {@code PendingIntent} used to report back) and, for
 * BEGIN and APPEND, {@link #EXTRA_URIS}.</p>
 *
 * <p>Results are reported back over {@code EXTRA_CALLER} as boolean
 * {@link #EXTRA_ACCEPTED} plus a short {@link #EXTRA_REASON}:
 * {@code ended}, {@code started}, {@code appended}, {@code already_live},
 * {@code not_live}, {@code no_files}, {@code not_logged_in}.</p>
 *
 * <p>Only the single caller package + signing certificate pinned below is
 * accepted — checked against the {@code PendingIntent}'s creator identity.
 * Nothing is replied to a caller that fails this check.</p>
 */
public class ExternalBroadcastService extends Service {
    private static final String TAG = "ExtBroadcast";

    public static final String ACTION_BEGIN = "com.renveno.meghavani.external.BEGIN";
    public static final String ACTION_APPEND = "com.renveno.meghavani.external.APPEND";
    public static final String ACTION_END = "com.renveno.meghavani.external.END";

    public static final String EXTRA_CALLER = "caller";
    public static final String EXTRA_URIS = "uris";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_ACCEPTED = "accepted";
    public static final String EXTRA_REASON = "reason";

    // The one and only caller allowed to drive this service — pinned by the
    // SHA-256 of its signing certificate.
    private static final String ALLOWED_PACKAGE = "com.renveno.roboticbell";
    /**
     * Lowercase hex SHA-256 of the caller's signing certificate, compared case-insensitively.
     */
    private static final String ALLOWED_SIGNATURE_SHA256 =
            "87b03b372eb4f7ec95811317badfdc5632ce8580b760250957d03ab59d1c3d6b";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // Throwable is caught so that a malformed request is logged instead of crashing the
            // app.
            handle(intent);
        } catch (Throwable t) {
            Log.e(TAG, "external broadcast request failed", t);
        }
        // One-shot: the work above is best-effort, there is no retry/redelivery.
        stopSelf(startId);
        // Together with stopSelf(startId), the service stops only after its latest request, and a
        // killed request is not redelivered.
        return START_NOT_STICKY;
    }

    private void handle(Intent intent) {
        if (intent == null || intent.getAction() == null) return;
        PendingIntent caller = intent.getParcelableExtra(EXTRA_CALLER);
        // Reject before acting on — or even echoing — anything about an
        // untrusted caller's request.
        if (!isTrustedCaller(caller)) {
            Log.w(TAG, "rejected " + intent.getAction() + " from an unverified caller");
            return;
        }
        String action = intent.getAction();

        // END needs neither a login nor files. It replies "ended" whether or not a file call was
        // running.
        if (ACTION_END.equals(action)) {
            FileSource source = BroadcastService.activeFileSource();
            if (source != null) source.finish();
            reply(caller, true, "ended");
            return;
        }

        if (!Session.isLoggedIn(this)) {
            reply(caller, false, "not_logged_in");
            return;
        }

        ArrayList<Uri> uris = intent.getParcelableArrayListExtra(EXTRA_URIS);
        if (uris == null || uris.isEmpty()) {
            reply(caller, false, "no_files");
            return;
        }

        if (ACTION_BEGIN.equals(action)) {
            // Any running call blocks BEGIN, a microphone call included.
            if (BroadcastService.running) {
                reply(caller, false, "already_live");
                return;
            }
            String title = intent.getStringExtra(EXTRA_TITLE);
            FileSource source = BroadcastService.startFiles(this, title == null ? "" : title);
            // startFiles() returns the source at once, so files are queued while the service is
            // still starting.
            for (Uri uri : uris) source.add(uri);
            reply(caller, true, "started");
        } else if (ACTION_APPEND.equals(action)) {
            // APPEND works only on a file-mode call. A live microphone call replies not_live.
            FileSource source = BroadcastService.activeFileSource();
            if (source == null) {
                reply(caller, false, "not_live");
                return;
            }
            for (Uri uri : uris) source.add(uri);
            reply(caller, true, "appended");
        }
    }

    /**
     * True only for the pinned caller package signed with the pinned
     * certificate. Reads the signers from PackageManager and compares their
     * SHA-256 against {@link #ALLOWED_SIGNATURE_SHA256}, using
     * {@code SigningInfo} on API 28+ and the legacy {@code GET_SIGNATURES}
     * list on older API levels.
     */
    private boolean isTrustedCaller(PendingIntent caller) {
        if (caller == null) return false;
        // The system records the creator package of a PendingIntent. It is not a value the sender
        // of this intent chooses.
        String pkg = caller.getCreatorPackage();
        if (!ALLOWED_PACKAGE.equals(pkg)) return false;
        try {
            android.content.pm.PackageManager pm = getPackageManager();
            android.content.pm.Signature[] signers;
            if (Build.VERSION.SDK_INT >= 28) {
                android.content.pm.SigningInfo info = pm
                        .getPackageInfo(pkg, android.content.pm.PackageManager.GET_SIGNING_CERTIFICATES)
                        .signingInfo;
                if (info == null) return false;
                signers = info.hasMultipleSigners()
                        ? info.getApkContentsSigners()
                        : info.getSigningCertificateHistory();
            } else {
                signers = pm.getPackageInfo(pkg, android.content.pm.PackageManager.GET_SIGNATURES).signatures;
            }
            // A package whose signers cannot be read is rejected.
            if (signers == null) return false;
            // One matching signer is enough to accept.
            for (android.content.pm.Signature sig : signers) {
                if (ALLOWED_SIGNATURE_SHA256.equalsIgnoreCase(sha256(sig.toByteArray()))) return true;
            }
        } catch (Exception e) {
            Log.w(TAG, "could not verify caller " + pkg, e);
        }
        // Lookup failures, such as the package not being installed, end in rejection.
        return false;
    }

    private static String sha256(byte[] data) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(data);
        StringBuilder hex = new StringBuilder(digest.length * 2);
        // Two lowercase hex digits per byte, which gives 64 characters in the same form as the
        // pinned value.
        for (byte b : digest) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    private void reply(PendingIntent caller, boolean accepted, String reason) {
        if (caller == null) return;
        try {
            // The reply is a fill-in intent. Its extras are added to the caller's intent when it
            // is sent.
            caller.send(this, 0, new Intent()
                    .putExtra(EXTRA_ACCEPTED, accepted)
                    .putExtra(EXTRA_REASON, reason));
        } catch (PendingIntent.CanceledException ignored) {
            // The calling app no longer listens for this result — nothing to do.
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
