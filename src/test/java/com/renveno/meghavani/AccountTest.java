package com.renveno.meghavani;

import static com.renveno.meghavani.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.renveno.meghavani.model.CallSignal;
import com.renveno.meghavani.mqtt.MqttManager;
import com.renveno.meghavani.net.ApiClient;
import com.renveno.meghavani.net.AvatarLoader;
import com.renveno.meghavani.net.Session;
import com.renveno.meghavani.service.SignalingService;
import com.renveno.meghavani.ui.LoginActivity;
import com.renveno.meghavani.ui.MainActivity;
import com.renveno.meghavani.ui.ProfileActivity;
import com.renveno.meghavani.ui.RegisterActivity;
import com.renveno.meghavani.ui.ResetPasswordActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The account screens against the API stand-in and the broker. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @After public void tearDown() { MqttManager.get().disconnect(); }

    /** The showing dialog whose title is the string titleRes, or null. */
    static AlertDialog dialog(int titleRes) {
        String title = RuntimeEnvironment.getApplication().getString(titleRes);
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (!(d instanceof AlertDialog) || !d.isShowing()) continue;
            TextView t = d.findViewById(androidx.appcompat.R.id.alertTitle);
            if (t != null && title.contentEquals(t.getText())) return (AlertDialog) d;
        }
        return null;
    }

    static void type(Activity a, int id, String text) { ((EditText) a.findViewById(id)).setText(text); }

    static String toast() { return ShadowToast.getTextOfLatestToast(); }

    /** Notes in connected[0] that MQTT connected and in takenOver[0] that the session was taken over. */
    private static MqttManager.Listener probe(boolean[] connected, boolean[] takenOver) {
        return new MqttManager.Listener() {
            @Override public void onCallStart(CallSignal s) { }
            @Override public void onCallEnd(String from) { }
            @Override public void onConnected(boolean reconnect) { connected[0] = true; }
            @Override public void onSessionTakenOver() { takenOver[0] = true; }
        };
    }

    /** Waits until a sends the user to MainActivity, signed in as acc. */
    private void awaitMain(Activity a, JSONObject acc) {
        await(() -> Session.isLoggedIn(ctx));
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(acc.optJSONObject("user").optString("id"), Session.uid(ctx));
        assertTrue(a.isFinishing());
    }

    @Test public void passwordLogin() {
        JSONObject acc = TestSupport.newAccount("pw");
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        a.findViewById(R.id.login_btn).performClick();
        assertEquals(ctx.getString(R.string.enter_email_password), toast());
        type(a, R.id.email, acc.optJSONObject("user").optString("username"));
        type(a, R.id.password, "wrong!");
        a.findViewById(R.id.login_btn).performClick();
        await(() -> "Wrong email/username or password".equals(toast()));
        type(a, R.id.password, "secret1");
        a.findViewById(R.id.login_btn).performClick();
        awaitMain(a, acc);
    }

    @Test public void otpLogin() {
        JSONObject acc = TestSupport.newAccount("otp");
        String email = acc.optJSONObject("user").optString("email");
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(a, R.id.email, email);
        a.findViewById(R.id.otp_btn).performClick();
        await(() -> a.findViewById(R.id.otp_code).getVisibility() == View.VISIBLE);
        String code = TestSupport.otpFor(email);
        type(a, R.id.otp_code, code.substring(1));
        a.findViewById(R.id.otp_btn).performClick();
        assertEquals(ctx.getString(R.string.otp_enter_code), toast());
        type(a, R.id.otp_code, code);
        a.findViewById(R.id.otp_btn).performClick();
        awaitMain(a, acc);
    }

    @Test public void failedSendOffersRetry() {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(a, R.id.email, "nobody" + System.nanoTime() + "@example.test");
        a.findViewById(R.id.otp_btn).performClick();
        await(() -> dialog(R.string.otp_send_failed_title) != null);
        AlertDialog first = dialog(R.string.otp_send_failed_title);
        assertEquals("No account with this email",
                ((TextView) first.findViewById(android.R.id.message)).getText().toString());
        first.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Retry sends again, and the second failure shows the dialog again.
        await(() -> dialog(R.string.otp_send_failed_title) != null
                && dialog(R.string.otp_send_failed_title) != first);
        assertEquals(View.GONE, a.findViewById(R.id.otp_code).getVisibility());
    }

    @Test public void register() {
        String uname = "reg" + System.nanoTime() % 1_000_000_000L;
        RegisterActivity a = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(a, R.id.name, "Reg User");
        type(a, R.id.username, "Jo");
        type(a, R.id.email, uname + "@example.test");
        type(a, R.id.password, "secret1");
        a.findViewById(R.id.register_btn).performClick();
        assertEquals(ctx.getString(R.string.username_invalid), toast());
        type(a, R.id.username, uname);
        a.findViewById(R.id.register_btn).performClick();
        await(() -> a.findViewById(R.id.otp).getVisibility() == View.VISIBLE);
        type(a, R.id.otp, TestSupport.otpFor(uname + "@example.test"));
        a.findViewById(R.id.register_btn).performClick();
        await(() -> Session.isLoggedIn(ctx));
        assertEquals(MainActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertEquals(uname, Session.username(ctx));
    }

    @Test public void resetPassword() {
        JSONObject acc = TestSupport.newAccount("rst");
        String email = acc.optJSONObject("user").optString("email");
        ResetPasswordActivity a = Robolectric.buildActivity(ResetPasswordActivity.class,
                new Intent(ctx, ResetPasswordActivity.class).putExtra("email", "")).setup().get();
        a.findViewById(R.id.action_btn).performClick();
        assertEquals(ctx.getString(R.string.otp_enter_email), toast());
        type(a, R.id.email, email);
        a.findViewById(R.id.action_btn).performClick();
        await(() -> a.findViewById(R.id.new_password).getVisibility() == View.VISIBLE);
        type(a, R.id.otp_code, TestSupport.otpFor(email));
        type(a, R.id.new_password, "newpass1");
        a.findViewById(R.id.action_btn).performClick();
        awaitMain(a, acc);
        ApiClient api = new ApiClient(ctx);
        TestSupport.<JSONObject>ok(cb -> api.login(email, "newpass1", cb));
    }

    @Test public void googleButtonHiddenWithoutClientId() {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(View.GONE, a.findViewById(R.id.google_btn).getVisibility());
    }

    @Test public void profile() throws Exception {
        JSONObject acc = TestSupport.newAccount("prof");
        TestSupport.signIn(ctx, acc);
        ProfileActivity a = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        assertEquals("@" + Session.username(ctx),
                ((TextView) a.findViewById(R.id.profile_handle)).getText().toString());
        TextView counts = a.findViewById(R.id.counts);
        await(() -> counts.getText().length() > 0);
        assertEquals(ctx.getString(R.string.follow_counts, 0, 0), counts.getText().toString());

        type(a, R.id.bio_input, "Sings at dawn");
        a.findViewById(R.id.save_bio_btn).performClick();
        await(() -> ctx.getString(R.string.profile_saved).equals(toast()));

        // A 1000x800 picture comes back from the picker; it is stored as a JPEG of at most 512 px.
        File png = new File(ctx.getCacheDir(), "pick.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(1000, 800, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        a.findViewById(R.id.change_photo_btn).performClick();
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        await(() -> ctx.getString(R.string.photo_updated).equals(toast()));
        assertEquals(View.VISIBLE, a.findViewById(R.id.remove_photo_btn).getVisibility());
        JSONObject me = TestSupport.<JSONObject>ok(cb -> new ApiClient(ctx).me(cb)).optJSONObject("user");
        assertEquals("Sings at dawn", me.optString("bio"));
        Bitmap stored;
        try (InputStream in = new URL(me.optString("photo_url")).openStream()) {
            stored = android.graphics.BitmapFactory.decodeStream(in);
        }
        assertEquals(512, stored.getWidth());
        assertEquals(410, stored.getHeight());

        // A row still loading this photo, bound again to a user with none, keeps no photo.
        AvatarLoader.evictAll();
        ImageView row = new ImageView(ctx);
        AvatarLoader.load(me.optString("photo_url"), row);
        AvatarLoader.load(null, row);
        long end = System.currentTimeMillis() + 1500;
        await(() -> System.currentTimeMillis() > end);
        assertNull(row.getDrawable());

        a.findViewById(R.id.remove_photo_btn).performClick();
        await(() -> a.findViewById(R.id.remove_photo_btn).getVisibility() == View.GONE);
    }

    @Test public void loginElsewhereLogsOut() {
        JSONObject acc = TestSupport.newAccount("two");
        TestSupport.signIn(ctx, acc);
        String uid = Session.uid(ctx);
        boolean[] connected = {false};
        MqttManager.Listener probe = probe(connected, new boolean[1]);
        MqttManager.get().addListener(probe);
        ServiceController<SignalingService> service =
                Robolectric.buildService(SignalingService.class).create().startCommand(0, 1);
        MqttManager otherDevice = new MqttManager();
        try {
            await(() -> connected[0]);
            // The same account connects from another device, over the real broker.
            otherDevice.connect(uid, "another-device-session");
            await(() -> !Session.isLoggedIn(ctx));
            assertEquals(ctx.getString(R.string.logged_in_elsewhere), toast());
            Intent next = shadowOf((android.app.Application) ctx).getNextStartedActivity();
            assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        } finally {
            MqttManager.get().removeListener(probe);
            service.destroy();
            otherDevice.disconnect();
        }
    }

    @Test public void reLoginOnTheSameDeviceIsNotTakenOver() {
        JSONObject acc = TestSupport.newAccount("again");
        String uid = acc.optJSONObject("user").optString("id");
        boolean[] connected = {false}, takenOver = {false};
        MqttManager.Listener probe = probe(connected, takenOver);
        MqttManager.get().addListener(probe);
        try {
            // The first login's retained claim stays on the broker after logging out.
            MqttManager.get().connect(uid, "first-login");
            await(() -> connected[0]);
            MqttManager.get().disconnect();
            connected[0] = false;
            MqttManager.get().connect(uid, "second-login");
            await(() -> connected[0]);
            long end = System.currentTimeMillis() + 1500;
            await(() -> System.currentTimeMillis() > end);
            assertFalse(takenOver[0]);
        } finally {
            MqttManager.get().removeListener(probe);
            MqttManager.get().disconnect();
        }
    }

    @Test public void firstConnectWithTheBrokerDown_isMadeByTheNextConnect() throws Exception {
        String uid = TestSupport.newAccount("down").optJSONObject("user").optString("id");
        boolean[] connected = {false};
        MqttManager.Listener probe = probe(connected, new boolean[1]);
        MqttManager.get().addListener(probe);
        try {
            // The broker is down for the first connect, and started again before the next.
            new ProcessBuilder("bash", "-c", "kill $(cat stubs/run/mosquitto.pid); "
                    + "while (echo > /dev/tcp/127.0.0.1/1883) 2>/dev/null; do sleep 0.1; done").start().waitFor();
            try {
                MqttManager.get().connect(uid, "phone");
                long end = System.currentTimeMillis() + 1500;
                await(() -> System.currentTimeMillis() > end);
            } finally {
                new ProcessBuilder("bash", "stubs/start").start().waitFor();
            }
            MqttManager.get().connect(uid, "phone");
            await(() -> connected[0]);
        } finally {
            MqttManager.get().removeListener(probe);
        }
    }

    @Test public void dailyUpdateCheck() throws Exception {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        await(() -> dialog(R.string.update_title) != null);
        dialog(R.string.update_title).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Config.WEB_BASE + "downloads/meghavani-1.1.apk", view.getDataString());

        // Once a day: a second login screen the same day asks nothing.
        Robolectric.buildActivity(LoginActivity.class).setup();
        long end = System.currentTimeMillis() + 1500;
        await(() -> System.currentTimeMillis() > end);
        assertNull(dialog(R.string.update_title));
    }
}
