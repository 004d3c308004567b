/*
 * Screen that drives a live broadcast. On creation it wires the end, hold and share buttons to
 * static calls on BroadcastService, fills the comment list from MqttManager's log, then listens
 * for new comments and registers a receiver for the service's state broadcasts. If the service's
 * static running flag is false it starts the service with the title from the launching intent;
 * otherwise it rebuilds the status, hold label and timer from the service's static fields. State
 * broadcasts then update the status text, listener count and timer, and close the screen on error
 * or stop, while onDestroy removes both listeners.
 */
package com.renveno.meghavani.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.Chronometer;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.renveno.meghavani.Config;
import com.renveno.meghavani.R;
import com.renveno.meghavani.model.Comment;
import com.renveno.meghavani.mqtt.MqttManager;
import com.renveno.meghavani.net.Session;
import com.renveno.meghavani.service.BroadcastService;

/**
 * Shown while broadcasting. Starts BroadcastService, or reattaches to it
 * when it is already running, and reflects its state and incoming comments.
 */
public class BroadcastActivity extends AppCompatActivity implements MqttManager.CommentListener {

    /**
     * Intent extra key for the broadcast title; it is read only when this screen is the one
     * starting the service.
     */
    public static final String EXTRA_TITLE = "title";

    private TextView status;
    private TextView titleView;
    private TextView listenersView;
    private Chronometer timer;
    private MaterialButton holdBtn;
    private RecyclerView commentsList;
    private CommentAdapter comments;

    /**
     * Handles ACTION_STATE broadcasts; the state string picks exactly one branch, and a state that
     * matches none of them is ignored.
     */
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String state = intent.getStringExtra(BroadcastService.EXTRA_STATE);
            if (BroadcastService.STATE_LIVE.equals(state)) {
                status.setText(R.string.status_live);
                // When this screen started the service, nothing else in this class enables hold
                // before the live state arrives.
                holdBtn.setEnabled(true);
                // The timer restarts from zero at the moment the live state is received.
                timer.setBase(SystemClock.elapsedRealtime());
                timer.start();
            } else if (BroadcastService.STATE_LISTENERS.equals(state)) {
                // The count falls back to 0 when the broadcast carries no listener extra.
                listenersView.setText(getString(R.string.listeners_count,
                        intent.getIntExtra(BroadcastService.EXTRA_LISTENERS, 0)));
            } else if (BroadcastService.STATE_HELD.equals(state)) {
                status.setText(R.string.status_on_hold);
                holdBtn.setText(R.string.resume);
            } else if (BroadcastService.STATE_RESUMED.equals(state)) {
                status.setText(R.string.status_live);
                holdBtn.setText(R.string.hold);
            } else if (BroadcastService.STATE_ERROR.equals(state)) {
                // Shows the service's error text in a long toast, then closes the screen.
                Toast.makeText(BroadcastActivity.this,
                        getString(R.string.broadcast_error, intent.getStringExtra(BroadcastService.EXTRA_ERROR)),
                        Toast.LENGTH_LONG).show();
                finish();
            } else if (BroadcastService.STATE_STOPPED.equals(state)) {
                finish();
            }
        }
    };

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_broadcast);
        status = findViewById(R.id.status);
        titleView = findViewById(R.id.broadcast_title);
        listenersView = findViewById(R.id.listeners);
        timer = findViewById(R.id.timer);

        findViewById(R.id.end_btn).setOnClickListener(v -> BroadcastService.stopBroadcast(this));
        holdBtn = findViewById(R.id.hold_btn);
        holdBtn.setOnClickListener(v -> BroadcastService.toggleHold(this));
        findViewById(R.id.share_btn).setOnClickListener(v -> shareLink());

        comments = new CommentAdapter();
        commentsList = findViewById(R.id.comments);
        LinearLayoutManager lm = new LinearLayoutManager(this);
        // Keeps rows anchored at the bottom, where onComment scrolls each new comment.
        lm.setStackFromEnd(true);
        commentsList.setLayoutManager(lm);
        commentsList.setAdapter(comments);
        // Show comments that arrived before this screen opened.
        comments.setComments(MqttManager.get().commentLog());
        // From here on, each new comment reaches onComment instead of coming from the stored log.
        MqttManager.get().addCommentListener(this);

        // Not exported, so only broadcasts sent from inside the app reach this receiver.
        ContextCompat.registerReceiver(this, stateReceiver,
                new IntentFilter(BroadcastService.ACTION_STATE),
                ContextCompat.RECEIVER_NOT_EXPORTED);

        // Start the service unless it is already running; otherwise restore its state.
        String title;
        if (!BroadcastService.running) {
            title = getIntent().getStringExtra(EXTRA_TITLE);
            // A missing title becomes empty, which keeps the isEmpty check below working and hides
            // the title view.
            if (title == null) title = "";
            status.setText(R.string.status_connecting);
            BroadcastService.start(this, title);
        } else {
            title = BroadcastService.currentTitle;
            boolean held = BroadcastService.held;
            status.setText(held ? R.string.status_on_hold : R.string.status_live);
            holdBtn.setEnabled(true);
            holdBtn.setText(held ? R.string.resume : R.string.hold);
            // The timer counts from the broadcast's start, not from this screen's opening.
            if (BroadcastService.startedAtMs > 0) timer.setBase(SystemClock.elapsedRealtime()
                    - (System.currentTimeMillis() - BroadcastService.startedAtMs));
            // If startedAtMs is 90 s in the past, the base is set 90,000 ms before now on the
            // elapsed-realtime clock, so the chronometer shows 1:30; when startedAtMs is 0, the
            // base is not set before starting.
            timer.start();
        }
        titleView.setText(getString(R.string.quoted_title, title));
        titleView.setVisibility(title.isEmpty() ? View.GONE : View.VISIBLE);
        // Both branches show the service's static count; later STATE_LISTENERS broadcasts replace
        // it.
        listenersView.setText(getString(R.string.listeners_count, BroadcastService.listeners));
    }

    // Shares the live link, with the broadcast title if one is set.
    private void shareLink() {
        String username = Session.username(this);
        // The link is built from the username stored in the session.
        String link = Config.liveLinkFor(username);
        String title = BroadcastService.currentTitle;
        String text = title.isEmpty()
                ? getString(R.string.share_live_text, link)
                : getString(R.string.share_live_text_titled, title, link);
        Intent share = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, text);
        startActivity(Intent.createChooser(share,
                getString(R.string.share_live_link)));
    }

    @Override public void onComment(Comment c) {
        // Adding to the adapter is posted to the UI thread, and the value add returns is used as
        // the position to scroll to.
        runOnUiThread(() -> commentsList.scrollToPosition(comments.add(c)));
    }

    @Override protected void onDestroy() {
        // Detaches from the MqttManager singleton and the state receiver so neither calls into a
        // destroyed activity.
        MqttManager.get().removeCommentListener(this);
        unregisterReceiver(stateReceiver);
        super.onDestroy();
    }
}
