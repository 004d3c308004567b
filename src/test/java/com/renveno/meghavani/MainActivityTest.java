/*
 * Robolectric tests of the app's launch and of MainActivity. They cover the notification channels,
 * the launcher landing on the login form, a signed-out main screen sending the user to login, the
 * bottom tabs swapping fragments, the toolbar menu, the broadcast button's title dialog and
 * microphone check, and "message all" reaching a follower's live MQTT connection. Tests that need
 * a user register a fresh account through TestSupport and save its session before MainActivity is
 * built. MqttManager.get() is shared by the tests that connect it, so tearDown disconnects it
 * after every test.
 */
package com.renveno.meghavani;

import static com.renveno.meghavani.AccountTest.dialog;
import static com.renveno.meghavani.AccountTest.toast;
import static com.renveno.meghavani.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.renveno.meghavani.model.ChatMessage;
import com.renveno.meghavani.mqtt.MqttManager;
import com.renveno.meghavani.net.ApiClient;
import com.renveno.meghavani.net.Session;
import com.renveno.meghavani.service.SignalingService;
import com.renveno.meghavani.ui.BroadcastActivity;
import com.renveno.meghavani.ui.CallLogFragment;
import com.renveno.meghavani.ui.ChantsFragment;
import com.renveno.meghavani.ui.ChatListFragment;
import com.renveno.meghavani.ui.CoursesFragment;
import com.renveno.meghavani.ui.LoginActivity;
import com.renveno.meghavani.ui.MainActivity;
import com.renveno.meghavani.ui.ProfileActivity;
import com.renveno.meghavani.ui.UserListFragment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/** The app's start and the main screen's tabs, service, broadcast button, menu and message all. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * The same object as ctx, held as Application so that shadowOf gives the application shadow,
     * which records started and stopped services and granted permissions.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Disconnects the shared singleton so that a connection made in one test is not left open for
     * the next.
     */
    @After public void tearDown() { MqttManager.get().disconnect(); }

    /**
     * The intent must be explicit; for an implicit one getComponent() is null and this throws.
     */
    private static String started(Intent i) { return i.getComponent().getClassName(); }

    /**
     * setup() takes the activity through create, start and resume, so MainActivity starts with the
     * session saved just before.
     */
    private MainActivity signedInMain(String prefix) {
        TestSupport.signIn(ctx, TestSupport.newAccount(prefix));
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test public void start_channelsAndLoginForm() {
        Set<String> channels = new HashSet<>();
        for (NotificationChannel c : ctx.getSystemService(NotificationManager.class).getNotificationChannels())
            channels.add(c.getId());
        // The set must match exactly, so an added, missing or renamed channel fails here; no
        // activity has been built at this point.
        assertEquals(new HashSet<>(Arrays.asList("calls", "service", "broadcast", "chant", "messages")), channels);
        // The launcher intent comes from the manifest, so this checks which activity the app opens
        // with.
        Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        assertEquals(LoginActivity.class.getName(), started(launch));
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        assertFalse(a.isFinishing());
        assertEquals(View.VISIBLE, a.findViewById(R.id.email).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.login_btn).getVisibility());
    }

    @Test public void notSignedInGoesToLogin() {
        // No session was saved in this test, so the activity must finish itself and hand over to
        // login.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(a.isFinishing());
        assertEquals(LoginActivity.class.getName(), started(shadowOf(a).getNextStartedActivity()));
    }

    @Test public void tabsServiceAndMenu() {
        MainActivity a = signedInMain("main");
        // getNextStartedService removes the oldest recorded start, so building the signed-in main
        // screen must have started SignalingService first.
        assertEquals(SignalingService.class.getName(), started(shadowOf(app).getNextStartedService()));
        assertNotNull(a.getSupportActionBar());

        BottomNavigationView nav = a.findViewById(R.id.bottom_nav);
        int[] items = {R.id.nav_people, R.id.nav_calls, R.id.nav_chants, R.id.nav_courses, R.id.nav_chats};
        Class<?>[] tabs = {UserListFragment.class, CallLogFragment.class, ChantsFragment.class,
                CoursesFragment.class, ChatListFragment.class};
        // Chats is shown before any tab has been selected.
        assertEquals(ChatListFragment.class, a.getSupportFragmentManager().findFragmentById(R.id.container).getClass());
        // items and tabs are paired by index; idling the main looper lets the fragment transaction
        // commit before the container is read.
        for (int i = 0; i < items.length; i++) {
            nav.setSelectedItemId(items[i]);
            ShadowLooper.idleMainLooper();
            assertEquals(tabs[i], a.getSupportFragmentManager().findFragmentById(R.id.container).getClass());
        }

        ShadowActivity sa = shadowOf(a);
        sa.clickMenuItem(R.id.action_profile);
        assertEquals(ProfileActivity.class.getName(), started(sa.getNextStartedActivity()));
        sa.clickMenuItem(R.id.action_ip_speaker);
        // The link items start activities whose data is the configured URL, and the test checks
        // only that URL.
        assertEquals(Config.IP_SPEAKER_URL, sa.getNextStartedActivity().getDataString());
        sa.clickMenuItem(R.id.action_terms);
        assertEquals(Config.PRIVACY_URL, sa.getNextStartedActivity().getDataString());
        // Logout must clear the session, stop SignalingService, open login and finish this screen,
        // all from one menu click.
        sa.clickMenuItem(R.id.action_logout);
        assertFalse(Session.isLoggedIn(ctx));
        assertEquals(SignalingService.class.getName(), started(shadowOf(app).getNextStoppedService()));
        assertEquals(LoginActivity.class.getName(), started(sa.getNextStartedActivity()));
        assertTrue(a.isFinishing());
    }

    @Test public void broadcastButtonAsksTitleThenMicrophone() {
        MainActivity a = signedInMain("live");
        // The first pass runs without RECORD_AUDIO and denies the request. The second pass grants
        // the permission first, and the same dialog then leads straight to BroadcastActivity.
        for (boolean granted : new boolean[] {false, true}) {
            if (granted) shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
            a.findViewById(R.id.broadcast_btn).performClick();
            AlertDialog d = dialog(R.string.start_broadcast);
            ((EditText) d.findViewById(R.id.title_input)).setText("Morning raga");
            d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Runs the work that the positive button posted, such as the permission request or the
            // activity start.
            ShadowLooper.idleMainLooper();
            if (!granted) {
                ShadowActivity.PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
                assertEquals(Manifest.permission.RECORD_AUDIO, req.requestedPermissions[0]);
                // Feeds the denial back with the request code the activity used, as the system
                // would after its prompt.
                a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions,
                        new int[] {PackageManager.PERMISSION_DENIED});
                assertEquals(ctx.getString(R.string.mic_permission_needed), toast());
            }
        }
        // The denied pass must start no activity, or this would read that activity instead of
        // BroadcastActivity.
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(BroadcastActivity.class.getName(), started(next));
        assertEquals("Morning raga", next.getStringExtra(BroadcastActivity.EXTRA_TITLE));
    }

    @Test public void messageAllReachesAnOnlineFollowerLive() {
        JSONObject star = TestSupport.newAccount("star"), fan = TestSupport.newAccount("fan");
        String starId = star.optJSONObject("user").optString("id"), fanId = fan.optJSONObject("user").optString("id");
        TestSupport.signIn(ctx, fan);
        // The follow is made while signed in as fan, so the API records fan as a follower of star.
        TestSupport.<JSONObject>ok(cb -> new ApiClient(ctx).setFollowing(starId, true, cb));
        // The follower's phone is online; this one is the star's, connected as SignalingService connects it.
        MqttManager fanPhone = new MqttManager();
        fanPhone.connect(fanId, "phone");
        // inbox returns only once fan's connection is subscribed, so nothing sent later can be
        // missed.
        PeopleChatTest.Inbox fanInbox = PeopleChatTest.inbox(fanPhone, fanId);
        TestSupport.signIn(ctx, star);
        MqttManager.get().connect(starId, Session.deviceSessionId(ctx));
        // inbox is used here only to wait until star's connection is subscribed; its listener is
        // removed at once.
        MqttManager.get().removeMessageListener(PeopleChatTest.inbox(MqttManager.get(), starId));

        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(a).clickMenuItem(R.id.action_message_all);
        AlertDialog d = dialog(R.string.message_all_followers);
        ((EditText) d.findViewById(R.id.message_input)).setText("Concert at six");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        try {
            // The count 1 in the toast holds because fan is star's only follower, since both
            // accounts are new.
            await(() -> ctx.getString(R.string.message_all_sent, 1).equals(toast()) && fanInbox.has("Concert at six"));
            ChatMessage m = fanInbox.messages.get(0);
            // Sender and receiver are compared as one string, so a failure shows both.
            assertEquals(starId + " " + fanId, m.fromUid + " " + m.toUid);
            assertFalse(m.id.isEmpty());
        } finally {
            // fanPhone is not the singleton, so tearDown would leave it open; the finally block
            // disconnects it even when the wait times out.
            fanPhone.disconnect();
        }
    }
}
