package com.renveno.meghavani.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.renveno.meghavani.Config;
import com.renveno.meghavani.MeghavaniApp;
import com.renveno.meghavani.R;
import com.renveno.meghavani.audio.FileSource;
import com.renveno.meghavani.audio.IcecastStreamer;
import com.renveno.meghavani.chant.ChantService;
import com.renveno.meghavani.model.CallSignal;
import com.renveno.meghavani.mqtt.MqttManager;
import com.renveno.meghavani.net.ApiClient;
import com.renveno.meghavani.net.Session;
import com.renveno.meghavani.ui.BroadcastActivity;

import org.json.JSONObject;

/**
 * Foreground service that keeps a live call running: it streams the microphone
 * (or selected music files) to Icecast, signals the call over MQTT and polls the
 * audience while live.
 *
 * <p>State is exposed to the UI through static fields (one call at a time) plus
 * {@link #ACTION_STATE} broadcasts. Stopping a call sends the call-analytics row
 * to the backend.</p>
 */
public class BroadcastService extends Service {

    public static final String ACTION_STATE = "com.renveno.meghavani.BROADCAST_STATE";
    public static final String EXTRA_STATE = "state";
    public static final String EXTRA_LISTENERS = "listeners";
    public static final String EXTRA_ERROR = "error";

    public static final String STATE_CONNECTING = "connecting";
    public static final String STATE_LIVE = "live";
    public static final String STATE_STOPPED = "stopped";
    public static final String STATE_HELD = "held";
    public static final String STATE_RESUMED = "resumed";
    public static final String STATE_LISTENERS = "listeners";
    public static final String STATE_ERROR = "error";

    public static final String ACTION_STOP = "com.renveno.meghavani.STOP_BROADCAST";
    public static final String ACTION_HOLD = "com.renveno.meghavani.HOLD_BROADCAST";

    /** True while a call is streaming (live or held). */
    public static volatile boolean running = false;
    /** True while the stream is on hold. */
    public static volatile boolean held = false;
    /** Title of the live call, or "" if none. */
    public static volatile String currentTitle = "";
    /** Most recent audience reading. */
    public static volatile int listeners = 0;

    private static final int NOTIF_ID = 2;
    public static final String EXTRA_TITLE = "title";

    private IcecastStreamer streamer;
    private AudienceMonitor monitor;
    private String title = "";
    /** Wall-clock start of the live stream, or 0 before it connects. */
    public static volatile long startedAtMs;

    /** File-mode music source of the running call, or null when it streams the mic. */
    private FileSource fileSource;
    /**
     * Set only once a call really starts. activeFileSource() also gates it on running.
     */
    private static volatile FileSource liveFileSource;
    /**
     * Handoff from startFiles() to onStartCommand(). It is set before the start intent is sent and
     * cleared as soon as the service takes it.
     */
    private static volatile FileSource pendingSource;

    public static final String EXTRA_FROM_FILES = "from_files";

    public static void start(Context ctx, String title) {
        ctx.startForegroundService(new Intent(ctx, BroadcastService.class)
                .putExtra(EXTRA_TITLE, title == null ? "" : title));
    }

    /** Starts a call that streams the selected music files instead of the microphone. */
    public static FileSource startFiles(Context ctx, String title) {
        // Created synchronously, so the caller can queue files on the returned source before the
        // service has even started.
        FileSource source = pendingSource = new FileSource(ctx);
        ctx.startForegroundService(new Intent(ctx, BroadcastService.class)
                .putExtra(EXTRA_TITLE, title == null ? "" : title)
                .putExtra(EXTRA_FROM_FILES, true));
        return source;
    }

    /** The live file source of the running call, or null when it streams the mic. */
    public static FileSource activeFileSource() {
        return running ? liveFileSource : null;
    }

    /** Ends the current call. */
    public static void stopBroadcast(Context ctx) {
        ctx.startService(new Intent(ctx, BroadcastService.class).setAction(ACTION_STOP));
    }

    /** Toggles the stream's hold state while a call is live. */
    public static void toggleHold(Context ctx) {
        ctx.startService(new Intent(ctx, BroadcastService.class).setAction(ACTION_HOLD));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled even when no call runs, because finishBroadcast() always drops the foreground
        // state and stops the service.
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            finishBroadcast();
            return START_NOT_STICKY;
        }
        if (intent != null && ACTION_HOLD.equals(intent.getAction())) {
            // A hold request is ignored while the token is still being fetched, because streamer
            // is set only after the token arrives.
            if (running && streamer != null) {
                held = !held;
                streamer.setOnHold(held);
                getSystemService(NotificationManager.class).notify(NOTIF_ID, notification());
                sendState(held ? STATE_HELD : STATE_RESUMED, null);
            }
            return START_STICKY;
        }

        // Already live: a repeated start request changes nothing.
        if (running) return START_STICKY;

        String userId = Session.uid(this);
        // A sticky restart after the process died comes with a null intent: no call was asked for.
        if (userId == null || intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // Set before the asynchronous token fetch, so that repeated starts are ignored and a stop
        // during the fetch makes ok() bail out.
        running = true;
        held = false;
        fileSource = intent != null && intent.getBooleanExtra(EXTRA_FROM_FILES, false)
                ? pendingSource : null;
        // Cleared so that a later microphone call cannot pick up a stale file source.
        pendingSource = null;
        // Published only now the call is really about to start.
        liveFileSource = fileSource;
        // Stop any chant playback before going live.
        ChantService.stop(this);
        title = intent == null ? "" : intent.getStringExtra(EXTRA_TITLE);
        if (title == null) title = "";
        currentTitle = title;
        listeners = 0;

        // File mode runs as media playback, otherwise as a microphone service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Runs before any network work because a service started with startForegroundService()
            // must enter the foreground promptly. The type must match the work: media playback in
            // file mode, microphone otherwise.
            startForeground(NOTIF_ID, notification(),
                    fileSource != null ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
                            : ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
        } else {
            startForeground(NOTIF_ID, notification());
        }
        sendState(STATE_CONNECTING, null);

        final String mount = Config.mountFor(userId);
        String streamName = "Meghavani – " + Session.name(this)
                + (title.isEmpty() ? "" : " — " + title);

        // Fetch the source token first; streaming only starts once it arrives.
        new ApiClient(this).broadcastToken(new ApiClient.Cb<JSONObject>() {
            @Override public void ok(JSONObject d) {
                if (!running) return; // cancelled while fetching the token
                // A missing token is passed on as an empty string instead of failing here.
                startStreamer(userId, mount, streamName, d.optString("token", ""));
            }
            @Override public void err(String message) {
                sendState(STATE_ERROR, "Could not start broadcast: " + message);
                finishBroadcast();
            }
        });
        return START_STICKY;
    }

    /** Opens the stream + audience once the ingest token is available. */
    private void startStreamer(String userId, String mount, String streamName, String token) {
        IcecastStreamer.Callback callback = new IcecastStreamer.Callback() {
            @Override public void onConnected() {
                try {
                    // startedAtMs is set only on connect, so logCall() skips calls that never
                    // reached the server.
                    startedAtMs = System.currentTimeMillis();
                    MqttManager.get().publishCallStart(new CallSignal(
                            userId, Session.username(BroadcastService.this),
                            Session.name(BroadcastService.this), title, mount, startedAtMs));
                    MqttManager.get().subscribeComments(userId);

                    // Audience poll for the notification and the call log.
                    monitor = new AudienceMonitor(mount, BroadcastService.this::onListeners);
                    // The first reading arrives PERIOD_SECS after this call.
                    monitor.start();

                    sendState(STATE_LIVE, null);
                } catch (Exception e) {
                    // A signaling failure tears the call down instead of leaving it streaming.
                    sendState(STATE_ERROR, "Signaling failed: " + e.getMessage());
                    finishBroadcast();
                }
            }
            @Override public void onError(String message) {
                sendState(STATE_ERROR, message);
                finishBroadcast();
            }
            @Override public void onSourceFinished() {
                finishBroadcast();
            }
        };
        if (fileSource != null) {
            streamer = new IcecastStreamer(mount, streamName, token, callback, fileSource);
        } else {
            streamer = new IcecastStreamer(mount, streamName, token, callback);
        }
        streamer.start();
    }

    /** Reports the fresh audience count to the notification and to any open screen. */
    private void onListeners(int count) {
        if (!running) return; // a late reading after the call already ended
        // Runs on the monitor's worker thread. The state broadcast goes out on every poll. The
        // notification is rebuilt only when the count changes and not while held, since the held
        // notification shows no count.
        boolean changed = listeners != count;
        listeners = count;
        // Reuse the state broadcast so open screens pick this up too.
        Intent i = new Intent(ACTION_STATE).setPackage(getPackageName());
        i.putExtra(EXTRA_STATE, STATE_LISTENERS);
        i.putExtra(EXTRA_LISTENERS, count);
        sendBroadcast(i);
        if (changed && !held) {
            getSystemService(NotificationManager.class).notify(NOTIF_ID, notification());
        }
    }

    private void finishBroadcast() {
        // This guard makes repeated calls from the error callbacks, the stop action and
        // onDestroy() harmless. Foreground removal and stopSelf() below still run every time.
        if (running) {
            // Cleared first so that late token, connect or audience callbacks see the call as
            // over.
            running = false;
            held = false;
            currentTitle = "";
            listeners = 0;

            // A failed end signal must not block the streamer shutdown or the call log.
            try { MqttManager.get().publishCallEnd(); } catch (Exception ignored) {}
            MqttManager.get().unsubscribeComments();

            if (streamer != null) {
                streamer.stop();
                streamer = null;
            }

            // Log the call's analytics to the backend (best effort), then release
            // the file-mode source.
            logCall();
            // Cleared only after logCall() has run.
            fileSource = null;
            liveFileSource = null;
            sendState(STATE_STOPPED, null);
        }
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    /** POST this call's analytics to the backend (best effort). */
    private void logCall() {
        // With no monitor or no start time, the stream never connected, so nothing is logged.
        if (monitor == null || startedAtMs <= 0) return;
        // Stopped first so that no further sample changes the figures read below.
        monitor.stop();
        // Whole seconds, truncated: 125,900 ms elapsed gives 125.
        int durationSec = (int) ((System.currentTimeMillis() - startedAtMs) / 1000);
        new ApiClient(this).logCall(startedAtMs, durationSec, title,
                monitor.avgListeners(), monitor.maxListeners(),
                new ApiClient.Cb<JSONObject>() {
                    @Override public void ok(JSONObject d) {}
                    @Override public void err(String message) {}
                });
        // Reset so that the same call cannot be logged twice.
        monitor = null;
        startedAtMs = 0;
    }

    private void sendState(String state, String error) {
        Intent i = new Intent(ACTION_STATE).setPackage(getPackageName());
        i.putExtra(EXTRA_STATE, state);
        if (error != null) i.putExtra(EXTRA_ERROR, error);
        sendBroadcast(i);
    }

    private Notification notification() {
        PendingIntent openIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, BroadcastActivity.class),
                PendingIntent.FLAG_IMMUTABLE);
        // The request codes 0, 1 and 2 keep the open, stop and hold PendingIntents apart.
        PendingIntent stopIntent = PendingIntent.getService(this, 1,
                new Intent(this, BroadcastService.class).setAction(ACTION_STOP),
                PendingIntent.FLAG_IMMUTABLE);
        PendingIntent holdIntent = PendingIntent.getService(this, 2,
                new Intent(this, BroadcastService.class).setAction(ACTION_HOLD),
                PendingIntent.FLAG_IMMUTABLE);
        String liveTitle = title == null || title.isEmpty()
                ? getString(R.string.broadcast_live)
                : getString(R.string.broadcast_live) + " — " + title;
        // Rebuilt on every update. setOnlyAlertOnce keeps the repeats silent.
        return new NotificationCompat.Builder(this, MeghavaniApp.CHANNEL_BROADCAST)
                .setSmallIcon(R.drawable.ic_mic)
                .setContentTitle(held ? getString(R.string.status_on_hold) : liveTitle)
                .setContentText(held ? getString(R.string.broadcast_held_text)
                        : getString(R.string.listeners_count, listeners))
                .setOnlyAlertOnce(true)
                .setContentIntent(openIntent)
                .addAction(R.drawable.ic_mic, getString(held ? R.string.resume : R.string.hold), holdIntent)
                .addAction(R.drawable.ic_call_end, getString(R.string.end_broadcast), stopIntent)
                .setOngoing(true)
                .build();
    }

    @Override
    public void onDestroy() {
        // Covers the system destroying the service mid-call, so the end signal and the call log
        // are still sent.
        if (running) finishBroadcast();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
