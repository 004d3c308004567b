/*
 * Shows one conversation with a single peer. Messages arrive two ways: history pages fetched from
 * the server through ApiClient, and live messages pushed by MqttManager while the screen is
 * resumed. Messages sent from here are posted to the server first and then published over MQTT.
 * Every message handled here sets lastMessageId, which is what the next history request passes.
 * Incoming messages from the peer trigger read receipts, and receipts from the peer update message
 * status marks in the adapter.
 */
package com.renveno.meghavani.ui;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renveno.meghavani.R;
import com.renveno.meghavani.model.ChatMessage;
import com.renveno.meghavani.mqtt.MqttManager;
import com.renveno.meghavani.net.ApiClient;
import com.renveno.meghavani.net.Session;
import com.renveno.meghavani.service.SignalingService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class ChatActivity extends AppCompatActivity implements MqttManager.MessageListener {

    private static final String EXTRA_UID = "uid";
    private static final String EXTRA_NAME = "name";
    private static final String EXTRA_USERNAME = "username";

    private ApiClient api;
    private MessageAdapter adapter;
    private RecyclerView list;
    private String peerUid;
    /**
     * Starts at "0" and is overwritten with the id of each message added, in the order they
     * arrive; loadHistory passes it to the server.
     */
    private String lastMessageId = "0";

    public static Intent intent(Context ctx, String uid, String name, String username) {
        return new Intent(ctx, ChatActivity.class)
                .putExtra(EXTRA_UID, uid)
                .putExtra(EXTRA_NAME, name)
                .putExtra(EXTRA_USERNAME, username);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        api = new ApiClient(this);

        peerUid = getIntent().getStringExtra(EXTRA_UID);
        String name = getIntent().getStringExtra(EXTRA_NAME);
        String username = getIntent().getStringExtra(EXTRA_USERNAME);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Falls back to "@username" when no display name is given; the subtitle below is added
        // only when a username exists.
        getSupportActionBar().setTitle(name != null && !name.isEmpty() ? name : "@" + username);
        if (username != null && !username.isEmpty()) getSupportActionBar().setSubtitle("@" + username);
        toolbar.setNavigationOnClickListener(v -> finish());

        list = findViewById(R.id.message_list);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        // Stacking from the end keeps a short conversation pinned to the bottom, next to the
        // input.
        llm.setStackFromEnd(true);
        list.setLayoutManager(llm);
        adapter = new MessageAdapter(Session.uid(this));
        list.setAdapter(adapter);

        EditText input = findViewById(R.id.message_input);
        findViewById(R.id.send_btn).setOnClickListener(v -> {
            String body = input.getText().toString().trim();
            if (body.isEmpty()) return;
            // The field is cleared before the request starts, so a failed send leaves only the
            // error toast and not the typed text.
            input.setText("");
            send(body);
        });

        loadHistory();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Mark this peer as the active chat and clear its message notification.
        SignalingService.setActivePeer(peerUid);
        getSystemService(NotificationManager.class)
                .cancel(SignalingService.messageNotifId(peerUid));
        MqttManager.get().addMessageListener(this);
        // Runs on every resume, including the first one right after onCreate, to fetch whatever
        // arrived while the screen was not visible.
        loadHistory();
    }

    @Override
    protected void onPause() {
        super.onPause();
        SignalingService.setActivePeer(null);
        MqttManager.get().removeMessageListener(this);
    }

    private void loadHistory() {
        api.history(peerUid, lastMessageId, new ApiClient.Cb<List<ChatMessage>>() {
            @Override public void ok(List<ChatMessage> data) {
                List<String> markRead = new ArrayList<>();
                for (ChatMessage m : data) {
                    adapter.add(m);
                    lastMessageId = m.id;
                    // Only messages written by the peer are marked read; the user's own messages
                    // in the page are left out of the receipt.
                    if (m.fromUid.equals(peerUid)) markRead.add(m.id);
                }
                if (!data.isEmpty()) scrollToBottom();
                if (!markRead.isEmpty()) {
                    MqttManager.get().publishReceipt(peerUid, "read", markRead);
                }
            }
            @Override public void err(String m) { toast(m); }
        });
    }

    private void send(String body) {
        api.send(peerUid, body, new ApiClient.Cb<JSONObject>() {
            @Override public void ok(JSONObject data) {
                ChatMessage m = new ChatMessage(
                        data.optString("id"),
                        Session.uid(ChatActivity.this),
                        Session.name(ChatActivity.this),
                        Session.username(ChatActivity.this),
                        peerUid, body,
                        (long) data.optDouble("ts", System.currentTimeMillis()));
                adapter.add(m);
                lastMessageId = m.id;
                scrollToBottom();
                // Any exception from publishing is swallowed, so the message stays in the list
                // even if the live push fails.
                try { MqttManager.get().publishMessage(m); } catch (Exception ignored) { }
            }
            @Override public void err(String m) { toast(m); }
        });
    }

    @Override
    public void onMessage(ChatMessage m) {
        // Messages from other conversations are ignored here.
        if (!m.fromUid.equals(peerUid)) return;
        // The adapter and the RecyclerView are changed on the main thread through runOnUiThread.
        runOnUiThread(() -> {
            adapter.add(m);
            lastMessageId = m.id;
            scrollToBottom();
            // Query history past this message; the result is ignored.
            api.history(peerUid, lastMessageId, new ApiClient.Cb<List<ChatMessage>>() {
                @Override public void ok(List<ChatMessage> data) { }
                @Override public void err(String m) { }
            });
            // Each live message is acknowledged as read on its own, since the peer is on screen.
            MqttManager.get().publishReceipt(peerUid, "read", Collections.singletonList(m.id));
        });
    }

    @Override
    public void onReceipt(String kind, String from, List<String> ids) {
        if (!from.equals(peerUid)) return;
        // "read" maps to STATUS_READ; any other receipt kind maps to STATUS_DELIVERED.
        int status = "read".equals(kind) ? ChatMessage.STATUS_READ : ChatMessage.STATUS_DELIVERED;
        runOnUiThread(() -> adapter.updateStatus(ids, status));
    }

    private void scrollToBottom() {
        // Guards the empty case, where position -1 would be passed.
        if (adapter.getItemCount() > 0) list.scrollToPosition(adapter.getItemCount() - 1);
    }

    private void toast(String m) { Toast.makeText(this, m, Toast.LENGTH_LONG).show(); }
}
