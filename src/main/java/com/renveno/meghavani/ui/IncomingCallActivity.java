/*
 * Shows a caller's incoming broadcast and, once the user accepts, becomes the control screen for
 * the listening session. The caller arrives as intent extras built by intent(), which onCreate
 * turns back into a CallSignal; Accept starts ListenerService, and after that the same two buttons
 * drive hold and hang-up. Playback state reaches the screen through the
 * ListenerService.ACTION_STATE broadcast, while MqttManager callbacks deliver the caller's end
 * signal and live comments. The accepted flag is shared by these paths and decides whether a
 * button press, end signal or comment is handled as pre-call or in-call.
 */
package com.renveno.meghavani.ui;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.renveno.meghavani.Config;
import com.renveno.meghavani.R;
import com.renveno.meghavani.model.CallSignal;
import com.renveno.meghavani.model.Comment;
import com.renveno.meghavani.mqtt.MqttManager;
import com.renveno.meghavani.net.AvatarLoader;
import com.renveno.meghavani.net.Session;
import com.renveno.meghavani.service.ListenerService;
import com.renveno.meghavani.service.SignalingService;

/**
 * Incoming-broadcast screen. Before accepting it shows an "Incoming broadcast"
 * prompt; after accepting it starts the listener service and switches to an
 * in-call view with Hold/Hang-up and the streamer's live comments.
 */
public class IncomingCallActivity extends AppCompatActivity
        implements MqttManager.Listener, MqttManager.CommentListener {

    private static final String EXTRA_UID = "uid";
    private static final String EXTRA_USERNAME = "username";
    private static final String EXTRA_NAME = "name";
    private static final String EXTRA_TITLE = "title";
    private static final String EXTRA_MOUNT = "mount";

    private CallSignal signal;
    /**
     * Set true only by showInCallUi and never reset. Once true, the two buttons act as hold and
     * hang-up, the pre-accept end signal is ignored and incoming comments are shown.
     */
    private boolean accepted = false;

    private TextView statusView;
    private MaterialButton acceptBtn;
    private MaterialButton declineBtn;
    private CommentAdapter comments;
    private RecyclerView commentsList;
    private View commentRow;
    private EditText commentInput;

    public static Intent intent(Context ctx, CallSignal s) {
        return new Intent(ctx, IncomingCallActivity.class)
                .putExtra(EXTRA_UID, s.callerUid)
                .putExtra(EXTRA_USERNAME, s.callerUsername)
                .putExtra(EXTRA_NAME, s.callerName)
                .putExtra(EXTRA_TITLE, s.title)
                .putExtra(EXTRA_MOUNT, s.mount)
                // Reuse the instance already on top instead of stacking a second one.
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Lets the prompt appear over the lock screen and wake the display, so a broadcast that
        // arrives while the phone is locked is still seen.
        setShowWhenLocked(true);
        setTurnScreenOn(true);
        setContentView(R.layout.activity_incoming_call);

        // The last argument is passed as 0L because intent() does not put that value into the
        // extras.
        signal = new CallSignal(
                getIntent().getStringExtra(EXTRA_UID),
                getIntent().getStringExtra(EXTRA_USERNAME),
                getIntent().getStringExtra(EXTRA_NAME),
                getIntent().getStringExtra(EXTRA_TITLE),
                getIntent().getStringExtra(EXTRA_MOUNT),
                0L);

        TextView nameView = findViewById(R.id.caller_name);
        TextView unameView = findViewById(R.id.caller_username);
        TextView titleView = findViewById(R.id.call_title);
        statusView = findViewById(R.id.call_status);
        acceptBtn = findViewById(R.id.accept_btn);
        declineBtn = findViewById(R.id.decline_btn);

        nameView.setText(signal.callerName);
        // A missing or empty handle hides the username line instead of formatting an empty value
        // into it.
        if (signal.callerUsername == null || signal.callerUsername.isEmpty()) {
            unameView.setVisibility(View.GONE);
        } else {
            unameView.setText(getString(R.string.at_username, signal.callerUsername));
        }
        if (signal.title.isEmpty()) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setText(getString(R.string.quoted_title, signal.title));
        }
        AvatarLoader.load(Config.avatarUrlFor(signal.callerUid),
                findViewById(R.id.caller_photo));

        // One button serves both phases: before acceptance it accepts, afterwards it toggles hold
        // in ListenerService. Its label is kept in step by showInCallUi and stateReceiver.
        acceptBtn.setOnClickListener(v -> {
            if (accepted) ListenerService.toggleHold(this);
            else accept();
        });
        declineBtn.setOnClickListener(v -> {
            // After acceptance the screen does not finish here; it closes when stateReceiver gets
            // the ended state from the service.
            if (accepted) ListenerService.hangup(this);
            else finish();   // not accepted: just dismiss the screen
        });

        comments = new CommentAdapter();
        commentsList = findViewById(R.id.comments);
        commentRow = findViewById(R.id.comment_row);
        commentInput = findViewById(R.id.comment_input);
        LinearLayoutManager lm = new LinearLayoutManager(this);
        // Stacking from the end keeps the newest comments at the bottom, next to the input row.
        lm.setStackFromEnd(true);
        commentsList.setLayoutManager(lm);
        commentsList.setAdapter(comments);
        findViewById(R.id.send_btn).setOnClickListener(v -> sendComment());

        // Not exported, so other apps cannot send it state broadcasts. It is unregistered in
        // onDestroy.
        ContextCompat.registerReceiver(this, stateReceiver,
                new IntentFilter(ListenerService.ACTION_STATE), ContextCompat.RECEIVER_NOT_EXPORTED);

        // Removed again in onDestroy, which matters because recreate() runs onDestroy before the
        // next onCreate adds them again.
        MqttManager.get().addListener(this);
        MqttManager.get().addCommentListener(this);

        // This screen stands in for the call notification for this caller, so that notification is
        // cancelled as soon as the screen is created.
        cancelCallNotification();

        // If the listener service is already playing this caller, show the
        // in-call view directly instead of asking the user to accept again.
        if (ListenerService.running
                && signal.callerUid.equals(ListenerService.callerUid)) {
            showInCallUi();
        } else {
            statusView.setText(R.string.incoming_broadcast);
        }
    }

    /** A second caller's broadcast reaches this screen (single top): it is rebuilt for that caller. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the new caller's extras. recreate then tears this
        // instance down through onDestroy and reruns onCreate, which builds a fresh signal,
        // receiver registration and listener set.
        setIntent(intent);
        recreate();
    }

    private void accept() {
        // showInCallUi sets a listening or held status from the service's static held flag, so the
        // status is overwritten with connecting until stateReceiver reports otherwise.
        showInCallUi();
        statusView.setText(R.string.status_connecting);
        ListenerService.start(this, signal);
    }

    /**
     * Shared by accept and by onCreate when the service already plays this caller. Reading
     * ListenerService.held makes a rejoined, held session show Resume rather than Hold, and
     * MqttManager's comment log fills in comments received earlier.
     */
    private void showInCallUi() {
        accepted = true;
        boolean held = ListenerService.held;
        statusView.setText(held ? R.string.status_on_hold : R.string.status_listening);
        acceptBtn.setText(held ? R.string.resume : R.string.hold);
        declineBtn.setText(R.string.hang_up);
        comments.setComments(MqttManager.get().commentLog());
        commentsList.setVisibility(View.VISIBLE);
        commentRow.setVisibility(View.VISIBLE);
    }

    private void sendComment() {
        // Whitespace-only input is dropped. If publishing throws, the text stays in the box so the
        // user can retry.
        String text = commentInput.getText().toString().trim();
        if (text.isEmpty()) return;
        try {
            MqttManager.get().publishComment(signal.callerUid, new Comment(
                    Session.uid(this), Session.username(this), Session.name(this),
                    text, System.currentTimeMillis()));
            commentInput.setText("");
        } catch (Exception e) {
            Toast.makeText(this, R.string.comment_send_failed, Toast.LENGTH_SHORT).show();
        }
    }

    private void cancelCallNotification() {
        // SignalingService derives the notification ID from the caller's uid, so only this
        // caller's notification is removed.
        getSystemService(NotificationManager.class).cancel(SignalingService.callNotifId(signal.callerUid));
    }

    /**
     * Nothing to do here: this screen follows one caller, and a different caller's intent arrives
     * through onNewIntent.
     */
    @Override public void onCallStart(CallSignal s) {}

    @Override
    public void onCallEnd(String callerUid) {
        // Only the pre-accept prompt reacts to the caller ending; once accepted, the end comes
        // through the service's ended state instead. The toast and finish are posted with
        // runOnUiThread, since this callback may not run on the main thread.
        if (!accepted && callerUid.equals(signal.callerUid)) {
            runOnUiThread(() -> {
                Toast.makeText(this, R.string.call_ended, Toast.LENGTH_LONG).show();
                finish();
            });
        }
    }

    @Override
    public void onComment(Comment comment) {
        // Before acceptance, comments are not shown. After it, each one is appended and the list
        // scrolls to the index that add returns, so the newest stays visible.
        runOnUiThread(() -> {
            if (accepted) {
                commentsList.scrollToPosition(comments.add(comment));
            }
        });
    }

    /**
     * Copies the service's state extra onto the status text and the hold/resume label, and ignores
     * unknown or missing states. For example, a held broadcast sets On hold and Resume, and a
     * later listening broadcast restores Hold.
     */
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String state = intent.getStringExtra("state");
            if ("connecting".equals(state)) {
                statusView.setText(R.string.status_connecting);
                acceptBtn.setText(R.string.hold);
            } else if ("listening".equals(state)) {
                statusView.setText(R.string.status_listening);
                acceptBtn.setText(R.string.hold);
            } else if ("held".equals(state)) {
                statusView.setText(R.string.status_on_hold);
                acceptBtn.setText(R.string.resume);
            } else if ("ended".equals(state)) {
                Toast.makeText(IncomingCallActivity.this, R.string.call_ended,
                        Toast.LENGTH_LONG).show();
                finish();
            }
        }
    };

    @Override
    protected void onDestroy() {
        // The listeners and the receiver are detached before super.onDestroy, so MqttManager and
        // the service stop calling into a destroyed screen. This also runs on every recreate.
        MqttManager.get().removeListener(this);
        MqttManager.get().removeCommentListener(this);
        unregisterReceiver(stateReceiver);
        super.onDestroy();
    }
}
