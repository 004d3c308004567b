package com.renveno.meghavani.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.renveno.meghavani.MeghavaniApp;
import com.renveno.meghavani.R;
import com.renveno.meghavani.chant.ChantSyncManager;
import com.renveno.meghavani.model.CallSignal;
import com.renveno.meghavani.model.Chat;
import com.renveno.meghavani.model.ChatMessage;
import com.renveno.meghavani.model.User;
import com.renveno.meghavani.mqtt.MqttManager;
import com.renveno.meghavani.net.ApiClient;
import com.renveno.meghavani.net.Session;
import com.renveno.meghavani.ui.ChatActivity;
import com.renveno.meghavani.ui.IncomingCallActivity;
import com.renveno.meghavani.ui.LoginActivity;
import com.renveno.meghavani.ui.MainActivity;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * Keeps the MQTT connection of the signed-in user alive in the foreground: call signals of
 * followed users become call notifications, chat messages for a chat that is not open become
 * message notifications, and a newer login of the same account elsewhere logs this one out.
 */
public class SignalingService extends Service
        implements MqttManager.Listener, MqttManager.MessageListener {

    private static final int NOTIF_ID = 4401;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /** Uid of the peer whose ChatActivity is in front, or null. */
    private static volatile String activePeer;

    private ApiClient api;

    public static void start(Context ctx) {
        ctx.startForegroundService(new Intent(ctx, SignalingService.class));
    }

    /** ChatActivity sets its peer while resumed, so that peer's messages are not notified. */
    public static void setActivePeer(String uid) { activePeer = uid; }

    /**
     * Stable per uid. Message ids are even and call ids odd, so the two kinds never share an id.
     */
    public static int messageNotifId(String uid) { return uid.hashCode() << 1; }
    public static int callNotifId(String uid) { return (uid.hashCode() << 1) | 1; }

    /** Ends this device's session: clears Session, drops MQTT and stops the service. */
    public static void logOut(Context ctx) {
        Session.clear(ctx);
        MqttManager.get().disconnect();
        ctx.stopService(new Intent(ctx, SignalingService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it enters the foreground before anything else.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIF_ID, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(NOTIF_ID, notification());
        }
        String uid = Session.uid(this);
        // Signed out meanwhile (a sticky restart after logout): nothing to keep connected.
        if (uid == null) { stopSelf(); return START_NOT_STICKY; }
        api = new ApiClient(this);
        MqttManager mqtt = MqttManager.get();
        mqtt.addListener(this);
        mqtt.addMessageListener(this);
        // A no-op when already connected with this uid and session; then a repeated start (after a
        // follow or unfollow) refreshes the followed users, which onConnected does otherwise.
        mqtt.connect(uid, Session.deviceSessionId(this));
        if (mqtt.isConnected()) refreshFollowing();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        MqttManager.get().removeListener(this);
        MqttManager.get().removeMessageListener(this);
        super.onDestroy();
    }

    private Notification notification() {
        PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(this, MeghavaniApp.CHANNEL_SERVICE)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.signaling_running))
                .setContentIntent(open)
                .setOngoing(true)
                .build();
    }

    // ── Connection ─────────────────────────────────────────────────────────

    /** Runs on MQTT's thread; replies of the API arrive on the main thread. */
    @Override
    public void onConnected(boolean reconnect) {
        refreshFollowing();
        notifyMissedMessages();
    }

    /** The followed users' call and schedule topics are subscribed from this list. */
    private void refreshFollowing() {
        api.following(new ApiClient.Cb<List<User>>() {
            @Override public void ok(List<User> users) {
                Set<String> ids = new HashSet<>();
                for (User u : users) ids.add(u.id);
                MqttManager.get().setFollowedUsers(ids);
            }
            @Override public void err(String m) { }
        });
    }

    /**
     * Messages that arrived while this device was offline: each chat whose last message is from
     * the peer, unread and newer than the last notified time is notified once.
     */
    private void notifyMissedMessages() {
        api.chats(new ApiClient.Cb<List<Chat>>() {
            @Override public void ok(List<Chat> chats) {
                String me = Session.uid(SignalingService.this);
                long last = Session.lastNotifiedMessageTs(SignalingService.this);
                long newest = last;
                for (Chat c : chats) {
                    if (c.lastTs <= last) continue;
                    newest = Math.max(newest, c.lastTs);
                    if (c.unread == 0 || c.lastFromUid.equals(me) || c.user.id.equals(activePeer)) continue;
                    notifyMessage(c.user.id, c.user.name, c.user.username, c.lastBody);
                }
                if (newest > last) Session.setLastNotifiedMessageTs(SignalingService.this, newest);
            }
            @Override public void err(String m) { }
        });
    }

    @Override
    public void onSessionTakenOver() {
        // Arrives on MQTT's callback thread, where the client must not be closed.
        MAIN.post(() -> {
            logOut(this);
            Toast.makeText(this, R.string.logged_in_elsewhere, Toast.LENGTH_LONG).show();
            startActivity(new Intent(this, LoginActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        });
    }

    // ── Messages ───────────────────────────────────────────────────────────

    @Override
    public void onMessage(ChatMessage m) {
        // The open chat shows the message itself and sends the "read" receipt.
        if (m.fromUid.equals(activePeer)) return;
        notifyMessage(m.fromUid, m.fromName, m.fromUsername, m.body);
        // Counted as notified, so the next reconnect does not notify it again.
        if (m.ts > Session.lastNotifiedMessageTs(this)) Session.setLastNotifiedMessageTs(this, m.ts);
        List<String> ids = Collections.singletonList(m.id);
        MqttManager.get().publishReceipt(m.fromUid, "delivered", ids);
        api.ack(ids, new ApiClient.Cb<JSONObject>() {
            @Override public void ok(JSONObject data) { }
            @Override public void err(String msg) { }
        });
    }

    private void notifyMessage(String uid, String name, String username, String body) {
        Intent open = ChatActivity.intent(this, uid, name, username)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pi = PendingIntent.getActivity(this, messageNotifId(uid), open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification n = new NotificationCompat.Builder(this, MeghavaniApp.CHANNEL_MESSAGES)
                .setSmallIcon(R.drawable.ic_nav_chats)
                .setContentTitle(name != null && !name.isEmpty() ? name : "@" + username)
                .setContentText(body)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pi)
                .setAutoCancel(true)
                .build();
        getSystemService(NotificationManager.class).notify(messageNotifId(uid), n);
    }

    // ── Calls and schedules ────────────────────────────────────────────────

    /** Only followed users' call topics are subscribed, so every signal is from one of them. */
    @Override
    public void onCallStart(CallSignal s) {
        Intent open = IncomingCallActivity.intent(this, s).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pi = PendingIntent.getActivity(this, callNotifId(s.callerUid), open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification n = new NotificationCompat.Builder(this, MeghavaniApp.CHANNEL_CALLS)
                .setSmallIcon(R.drawable.ic_nav_calls)
                .setContentTitle(getString(R.string.incoming_call_from_title, s.displayName()))
                .setContentText(s.title.isEmpty() ? getString(R.string.incoming_broadcast)
                        : getString(R.string.quoted_title, s.title))
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setFullScreenIntent(pi, true)
                .setContentIntent(pi)
                .setAutoCancel(true)
                .build();
        getSystemService(NotificationManager.class).notify(callNotifId(s.callerUid), n);
    }

    @Override
    public void onCallEnd(String fromUid) {
        getSystemService(NotificationManager.class).cancel(callNotifId(fromUid));
    }

    @Override
    public void onScheduleBump(String fromUid) {
        // A followed user changed a schedule: fetch the schedules and their clips again.
        MAIN.post(() -> ChantSyncManager.syncAll(this, new ChantSyncManager.Cb() {
            @Override public void progress(String label) { }
            @Override public void done(boolean ok, String summary) { }
        }));
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }
}
