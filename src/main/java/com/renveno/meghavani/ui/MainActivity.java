package com.renveno.meghavani.ui;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.renveno.meghavani.Config;
import com.renveno.meghavani.R;
import com.renveno.meghavani.model.ChatMessage;
import com.renveno.meghavani.mqtt.MqttManager;
import com.renveno.meghavani.net.ApiClient;
import com.renveno.meghavani.net.Session;
import com.renveno.meghavani.service.SignalingService;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The signed-in home: the tabs (chats, people, calls, chants, courses), the broadcast button and
 * the options menu. Starts the signaling service that keeps MQTT connected.
 */
public class MainActivity extends AppCompatActivity {

    /** Title typed in the broadcast dialog, kept while the microphone permission is asked. */
    private String pendingTitle = "";

    private final ActivityResultLauncher<String> micPermission =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
                if (granted) {
                    startActivity(new Intent(this, BroadcastActivity.class)
                            .putExtra(BroadcastActivity.EXTRA_TITLE, pendingTitle));
                } else {
                    toast(getString(R.string.mic_permission_needed));
                }
            });

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Not signed in (e.g. logged out from the service): back to the login screen.
        if (!Session.isLoggedIn(this)) { goLogin(); return; }
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(R.string.main_title);

        SignalingService.start(this);

        BottomNavigationView nav = findViewById(R.id.bottom_nav);
        nav.setOnItemSelectedListener(item -> {
            show(fragmentFor(item.getItemId()));
            return true;
        });
        // After a configuration change the fragment manager restores the current tab itself.
        if (state == null) show(new ChatListFragment());

        findViewById(R.id.broadcast_btn).setOnClickListener(v -> promptBroadcast());
    }

    private Fragment fragmentFor(int itemId) {
        if (itemId == R.id.nav_people) return new UserListFragment();
        if (itemId == R.id.nav_calls) return CallLogFragment.newInstance(null);
        if (itemId == R.id.nav_chants) return new ChantsFragment();
        if (itemId == R.id.nav_courses) return new CoursesFragment();
        return new ChatListFragment();
    }

    private void show(Fragment f) {
        getSupportFragmentManager().beginTransaction().replace(R.id.container, f).commit();
    }

    // ── Broadcast ──────────────────────────────────────────────────────────

    /** Title first, then the microphone permission, then the broadcast screen. */
    private void promptBroadcast() {
        View v = getLayoutInflater().inflate(R.layout.dialog_broadcast_title, null);
        EditText title = v.findViewById(R.id.title_input);
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.start_broadcast)
                .setView(v)
                .setPositiveButton(R.string.start_broadcast, (d, w) -> {
                    pendingTitle = title.getText().toString().trim();
                    // Answers at once, without asking, when the permission is already granted.
                    micPermission.launch(Manifest.permission.RECORD_AUDIO);
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    // ── Menu ───────────────────────────────────────────────────────────────

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_profile) {
            startActivity(new Intent(this, ProfileActivity.class));
        } else if (id == R.id.action_message_all) {
            promptMessageAll();
        } else if (id == R.id.action_ip_speaker) {
            openUrl(Config.IP_SPEAKER_URL);
        } else if (id == R.id.action_terms) {
            openUrl(Config.PRIVACY_URL);
        } else if (id == R.id.action_logout) {
            SignalingService.logOut(this);
            goLogin();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /** One message to every follower; the reply counts the followers it reached and holds each one's message. */
    private void promptMessageAll() {
        View v = getLayoutInflater().inflate(R.layout.dialog_message_all, null);
        EditText input = v.findViewById(R.id.message_input);
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.message_all_followers)
                .setMessage(R.string.message_all_confirm)
                .setView(v)
                .setPositiveButton(R.string.send, (d, w) -> {
                    String body = input.getText().toString().trim();
                    // An empty message closes the dialog without sending.
                    if (body.isEmpty()) return;
                    new ApiClient(this).sendAll(body, new ApiClient.Cb<JSONObject>() {
                        @Override public void ok(JSONObject r) {
                            int count = r.optInt("sent");
                            toast(count > 0 ? getString(R.string.message_all_sent, count)
                                    : getString(R.string.message_all_none));
                            // Each follower's message goes to their inbox live, as ChatActivity.send does;
                            // publish failures are ignored, the API has them.
                            JSONArray sent = r.optJSONArray("messages");
                            for (int i = 0; sent != null && i < sent.length(); i++) {
                                try { MqttManager.get().publishMessage(ChatMessage.fromApiJson(sent.getJSONObject(i))); }
                                catch (Exception ignored) { }
                            }
                        }
                        @Override public void err(String m) { toast(m); }
                    });
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void openUrl(String url) {
        // Catches the case where no app can open the link.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) { toast(getString(R.string.no_browser)); }
    }

    private void goLogin() {
        // Clears the task so Back from the login screen does not return here.
        startActivity(new Intent(this, LoginActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        finish();
    }

    private void toast(String m) { Toast.makeText(this, m, Toast.LENGTH_LONG).show(); }
}
