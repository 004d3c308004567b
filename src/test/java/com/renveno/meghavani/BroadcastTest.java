package com.renveno.meghavani;

import static com.renveno.meghavani.AccountTest.dialog;
import static com.renveno.meghavani.AccountTest.toast;
import static com.renveno.meghavani.TestSupport.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.SystemClock;
import android.view.View;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerControlView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.renveno.meghavani.audio.FileSource;
import com.renveno.meghavani.audio.IcecastStreamer;
import com.renveno.meghavani.model.CallLog;
import com.renveno.meghavani.model.CallSignal;
import com.renveno.meghavani.model.Comment;
import com.renveno.meghavani.mqtt.MqttManager;
import com.renveno.meghavani.net.ApiClient;
import com.renveno.meghavani.net.Session;
import com.renveno.meghavani.service.AudienceMonitor;
import com.renveno.meghavani.service.BroadcastService;
import com.renveno.meghavani.service.ExternalBroadcastService;
import com.renveno.meghavani.service.ListenerService;
import com.renveno.meghavani.service.SignalingService;
import com.renveno.meghavani.ui.BroadcastActivity;
import com.renveno.meghavani.ui.IncomingCallActivity;
import com.renveno.meghavani.ui.MainActivity;
import com.renveno.meghavani.ui.ReplayActivity;
import com.renveno.meghavani.ui.UserCallsActivity;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodec.CodecConfig;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;

/** Going live to Icecast, the live link, file calls, incoming broadcasts, the call log. */
@RunWith(RobolectricTestRunner.class)
public class BroadcastTest {
    /** Bytes of one AAC-LC frame at 64 kbit/s (1024 samples at 44.1 kHz). */
    private static final int FRAME = 186;

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private int startId;

    /** The phone's microphone, AAC encoder and decoders, as a device has them. */
    @Before public void device() {
        // The microphone delivers in real time: a ramp 0, 1, 2, ... in every read.
        ShadowAudioRecord.setSourceProvider(r -> new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInShortArray(short[] a, int off, int n, boolean blocking) {
                sleep(n * 1000L / Config.SAMPLE_RATE);
                for (int i = 0; i < n; i++) a[off + i] = (short) i;
                return n;
            }
        });
        // AAC-LC encoder: a FRAME-byte frame (here the input's first bytes) per 1024 samples.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new CodecConfig(2048, 2048, (in, out) -> {
            for (int i = 0; i < FRAME && in.hasRemaining(); i++) out.put(in.get());
            in.position(in.limit());
        }));
        // The AAC decoder ExoPlayer finds: a frame back to 1024 samples.
        MediaFormat aac = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, Config.SAMPLE_RATE, 1);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.android.aac.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(aac).setIsEncoder(false).build()).build());
        ShadowMediaCodec.addDecoder("c2.android.aac.decoder", new CodecConfig(4096, 4096, (in, out) -> {
            in.position(in.limit());
            out.put(new byte[2048]);
        }));
        // MP3 decoder: the test files hold their PCM as is.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_MPEG, new CodecConfig(4096, 4096, (in, out) -> out.put(in)));
    }

    @After public void tearDown() {
        if (BroadcastService.running) BroadcastService.stopBroadcast(app);
        deliver();
        for (ActivityController<?> a : screens) a.pause().stop().destroy();
        for (ServiceController<? extends Service> s : services.values()) s.destroy();
        MqttManager.get().disconnect();
    }

    @Test public void goLive_signalCommentsAudienceHold_endLogsTheCall() throws Exception {
        String uid = signedIn("caster");
        JSONObject fanAcc = TestSupport.newAccount("fan");
        MqttManager fan = new MqttManager();
        Ears heard = connect(fan, id(fanAcc), "fan-phone");
        fan.setFollowedUsers(Collections.singleton(uid));

        BroadcastActivity a = open(BroadcastActivity.class, new Intent().putExtra(BroadcastActivity.EXTRA_TITLE, "Morning talk"));
        TextView status = a.findViewById(R.id.status);
        await(() -> text(status).equals(app.getString(R.string.status_live)) && icecast().contains("/" + uid));
        await(() -> heard.start != null);
        assertEquals("Morning talk", heard.start.title);
        assertEquals("/" + uid, heard.start.mount);

        fan.publishComment(uid, new Comment(id(fanAcc), "fan", "Fan", "Namaste", 1L));
        RecyclerView comments = a.findViewById(R.id.comments);
        await(() -> comments.getAdapter().getItemCount() == 1);
        // A listener tunes in: the audience count follows.
        TextView listeners = a.findViewById(R.id.listeners);
        try (InputStream ear = new URL("http://127.0.0.1:" + Config.ICECAST_PORT + "/" + uid).openStream()) {
            await(() -> text(listeners).equals(app.getString(R.string.listeners_count, 1)));
        }
        // Reopened mid-call, the screen's timer counts from the broadcast's start.
        Chronometer timer = open(BroadcastActivity.class, new Intent()).findViewById(R.id.timer);
        assertTrue(SystemClock.elapsedRealtime() - timer.getBase() >= 1000);
        click(a, R.id.hold_btn);
        await(() -> text(status).equals(app.getString(R.string.status_on_hold)));
        click(a, R.id.hold_btn);
        await(() -> text(status).equals(app.getString(R.string.status_live)));

        click(a, R.id.end_btn);
        await(a::isFinishing);
        await(() -> uid.equals(heard.end));
        CallLog c = calls().get(0);
        assertEquals("Morning talk", c.title);
        assertTrue(c.durationSecs >= 5);
        assertEquals(1, c.maxListeners);
        await(() -> !icecast().contains("/" + uid));
        fan.disconnect();
    }

    @Test public void shareLiveLink_leadsToTheMountWhileLive() throws Exception {
        String uid = signedIn("sharer");
        BroadcastActivity a = open(BroadcastActivity.class, new Intent().putExtra(BroadcastActivity.EXTRA_TITLE, "Satsang"));
        click(a, R.id.share_btn);
        Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        String link = "https://streaming-host.example/meghavani/live.php?u=" + Session.username(app);
        assertEquals(app.getString(R.string.share_live_text_titled, "Satsang", link), share.getStringExtra(Intent.EXTRA_TEXT));

        // Followed while the broadcast is live, the link sends the listener to its mount.
        await(() -> icecast().contains("/" + uid));
        HttpURLConnection c = (HttpURLConnection) new URL(link).openConnection();
        c.setInstanceFollowRedirects(false);
        assertEquals(302, c.getResponseCode());
        assertEquals(Config.streamUrlFor(uid), c.getHeaderField("Location"));
        try (InputStream ear = new URL(c.getHeaderField("Location")).openStream()) { assertTrue(ear.read() >= 0); }
        click(a, R.id.end_btn);
        await(() -> !icecast().contains("/" + uid));
        try (InputStream page = new URL(link).openStream()) {
            assertTrue(new String(page.readAllBytes()).contains("sharer is not live"));
        }
    }

    @Test public void fileCall_playsQueuedAndAppendedFiles_thenEndsAndLogs() {
        String uid = signedIn("bells");
        FileSource source = BroadcastService.startFiles(app, "Bells");
        source.add(track("bell1"));
        deliver();
        await(() -> icecast().contains("/" + uid));
        BroadcastService.activeFileSource().add(track("bell2"));
        await(() -> !BroadcastService.running);
        CallLog c = calls().get(0);
        assertEquals("Bells", c.title);
        // Two 2 s stereo files at 22.05 kHz, resampled: about 4 s on air.
        assertTrue("duration " + c.durationSecs, c.durationSecs >= 3 && c.durationSecs <= 6);
    }

    @Test public void incomingBroadcast_acceptListenCommentHold_callerEndClosesScreen() throws Exception {
        JSONObject caster = TestSupport.newAccount("host");
        JSONObject me = TestSupport.newAccount("listener");
        String host = id(caster);
        // The caster's phone: its token, stream and call signal.
        TestSupport.signIn(app, caster);
        IcecastStreamer stream = streamer("/" + host, token(), new AtomicReference<>());
        MqttManager hostPhone = new MqttManager();
        connect(hostPhone, host, "host-phone");
        AtomicReference<Comment> heard = new AtomicReference<>();
        hostPhone.subscribeComments(host);
        hostPhone.addCommentListener(heard::set);
        await(() -> icecast().contains("/" + host));
        hostPhone.publishCallStart(new CallSignal(host, "host", "Host", "Evening", "/" + host, 1L));

        TestSupport.signIn(app, me);
        TestSupport.<JSONObject>ok(cb -> new ApiClient(app).setFollowing(host, true, cb));
        SignalingService.start(app);
        deliver();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        await(() -> shadowOf(nm).getNotification(SignalingService.callNotifId(host)) != null);
        IncomingCallActivity a = open(IncomingCallActivity.class,
                shadowOf(shadowOf(nm).getNotification(SignalingService.callNotifId(host)).contentIntent).getSavedIntent());
        TextView status = a.findViewById(R.id.call_status);
        click(a, R.id.accept_btn);
        playing(() -> text(status).equals(app.getString(R.string.status_listening)));
        AtomicInteger audience = new AtomicInteger(-1);
        AudienceMonitor monitor = new AudienceMonitor("/" + host, audience::set);
        monitor.start();
        await(() -> audience.get() == 1);

        hostPhone.publishComment(host, new Comment(host, "host", "Host", "Welcome", 2L));
        RecyclerView comments = a.findViewById(R.id.comments);
        await(() -> comments.getAdapter().getItemCount() == 1);
        ((EditText) a.findViewById(R.id.comment_input)).setText("Thank you");
        a.findViewById(R.id.send_btn).performClick();
        await(() -> heard.get() != null && heard.get().text.equals("Thank you"));

        click(a, R.id.accept_btn);
        await(() -> text(status).equals(app.getString(R.string.status_on_hold)));
        await(() -> audience.get() == 0);
        monitor.stop();
        click(a, R.id.accept_btn);
        playing(() -> text(status).equals(app.getString(R.string.status_listening)));

        hostPhone.publishCallEnd();
        await(a::isFinishing);
        assertFalse(ListenerService.running);
        assertEquals(app.getString(R.string.call_ended), toast());
        stream.stop();
        hostPhone.disconnect();
    }

    @Test public void callLog_replayPrivateDeleteAudio_othersSeeOnlyPublic() {
        String uid = signedIn("logger");
        BroadcastService.start(app, "Talk");
        deliver();
        // Live once the service has handled the stream's connect, which comes on the main looper.
        await(() -> icecast().contains("/" + uid) && shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> BroadcastService.STATE_LIVE.equals(i.getStringExtra(BroadcastService.EXTRA_STATE))));
        sleep(2500);
        BroadcastService.stopBroadcast(app);
        deliver();
        calls(); // logged

        MainActivity m = open(MainActivity.class, new Intent());
        ((BottomNavigationView) m.findViewById(R.id.bottom_nav)).setSelectedItemId(R.id.nav_calls);
        ShadowLooper.idleMainLooper();
        RecyclerView list = m.getSupportFragmentManager().findFragmentById(R.id.container).requireView().findViewById(R.id.list);
        await(() -> list.getChildCount() == 1);
        assertEquals("Talk", text(list.getChildAt(0).findViewById(R.id.call_title)));
        list.getChildAt(0).findViewById(R.id.play_btn).performClick();
        Intent replay = shadowOf(m).getNextStartedActivity();
        assertEquals(ReplayActivity.class.getName(), replay.getComponent().getClassName());
        ReplayActivity r = open(ReplayActivity.class, replay);
        Player player = ((PlayerControlView) r.findViewById(R.id.player_controls)).getPlayer();
        playing(() -> player.getPlaybackState() == Player.STATE_READY);

        list.getChildAt(0).findViewById(R.id.more_btn).performClick();
        dialog(R.string.call_options).getListView().performItemClick(null, 0, 0);
        await(() -> app.getString(R.string.call_updated).equals(toast()) && calls().get(0).isPrivate);
        await(() -> list.getChildAt(0).findViewById(R.id.call_private).getVisibility() == View.VISIBLE);
        list.getChildAt(0).findViewById(R.id.more_btn).performClick();
        dialog(R.string.call_options).getListView().performItemClick(null, 1, 1);
        dialog(R.string.delete_audio).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> calls().get(0).recordingUrl == null);
        await(() -> list.getChildAt(0).findViewById(R.id.play_btn).getVisibility() == View.GONE);

        TestSupport.signIn(app, TestSupport.newAccount("other"));
        UserCallsActivity u = open(UserCallsActivity.class, UserCallsActivity.intent(app, uid, "Logger", "logger"));
        TextView empty = u.findViewById(R.id.empty);
        await(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.empty_user_calls), text(empty));
    }

    @Test public void refusedSource_reportsTheErrorAndStopsTheService() throws Exception {
        String uid = signedIn("busy");
        String token = token();
        AtomicReference<String> err = new AtomicReference<>();
        streamer("/" + uid, "wrong", err);
        await(() -> err.get() != null);
        assertEquals("Icecast refused the stream: HTTP/1.0 401 Authentication Required", err.get());
        // The same account is live on another device: Icecast refuses the mount.
        try (Socket other = new Socket("127.0.0.1", Config.ICECAST_PORT)) {
            OutputStream out = other.getOutputStream();
            out.write(("PUT /" + uid + " HTTP/1.0\r\nContent-Type: audio/aac\r\nAuthorization: Basic "
                    + Base64.getEncoder().encodeToString(("source:" + token).getBytes()) + "\r\n\r\n").getBytes());
            other.getInputStream().read();
            BroadcastActivity a = open(BroadcastActivity.class, new Intent());
            await(() -> {
                try { out.write(new byte[64]); } catch (Exception e) { throw new AssertionError(e); }
                return a.isFinishing();
            });
            assertEquals(app.getString(R.string.broadcast_error, "Icecast refused the stream: HTTP/1.0 403 Forbidden"), toast());
            assertFalse(BroadcastService.running);
        }
    }

    @Test public void stickyRestartWithoutAnIntent_startsNoCall() {
        TestSupport.signIn(app, TestSupport.newAccount("restart"));
        ServiceController<BroadcastService> s = Robolectric.buildService(BroadcastService.class).create();
        services.put(BroadcastService.class.getName(), s);
        // The system restarts a killed sticky service with a null intent.
        s.get().onStartCommand(null, Service.START_FLAG_RETRY, 1);
        assertFalse(BroadcastService.running);
    }

    @Test public void holdBeforeTheToken_isIgnored() {
        String uid = signedIn("early");
        BroadcastService.start(app, "");
        BroadcastService.toggleHold(app);
        deliver();
        assertFalse(BroadcastService.held);
        await(() -> icecast().contains("/" + uid));
        assertFalse(BroadcastService.held);
    }

    @Test public void externalBroadcast_rejectsACallerNotPinned() {
        signedIn("ext");
        SigningInfo otherKey = Shadow.newInstanceOf(SigningInfo.class);
        shadowOf(otherKey).setSignatures(new Signature[] {new Signature("30820122")});
        PackageInfo bell = new PackageInfo();
        bell.packageName = "com.renveno.roboticbell";
        bell.signingInfo = otherKey;
        shadowOf(app.getPackageManager()).installPackage(bell);
        // The pinned package name, signed with another key.
        PendingIntent caller = PendingIntent.getBroadcast(app, 0, new Intent("reply"), PendingIntent.FLAG_IMMUTABLE);
        shadowOf(caller).setCreatorPackage(bell.packageName);
        Robolectric.buildService(ExternalBroadcastService.class, new Intent(ExternalBroadcastService.ACTION_BEGIN)
                .putExtra(ExternalBroadcastService.EXTRA_CALLER, caller)
                .putParcelableArrayListExtra(ExternalBroadcastService.EXTRA_URIS, new ArrayList<>(List.of(track("x")))))
                .create().startCommand(0, 1);
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
    }

    @Test public void streamer_sendsEachFrameInAnAdtsHeader() throws Exception {
        String uid = signedIn("adts");
        IcecastStreamer s = streamer("/" + uid, token(), new AtomicReference<>());
        await(() -> icecast().contains("/" + uid));
        byte[] heard = new byte[40 * (FRAME + 7)];
        try (InputStream in = new URL("http://127.0.0.1:" + Config.ICECAST_PORT + "/" + uid).openStream()) {
            new DataInputStream(in).readFully(heard);
        }
        s.stop();
        byte[] payload = new byte[FRAME];
        ByteBuffer ramp = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < FRAME / 2; i++) ramp.putShort((short) i);
        // Icecast starts a listener anywhere in the stream: find the first header.
        int at = 0;
        while (!(heard[at] == (byte) 0xFF && heard[at + 1] == (byte) 0xF1 && heard[at + FRAME + 7] == (byte) 0xFF)) at++;
        for (int f = 0; f < 20; f++, at += FRAME + 7) {
            long h = 0;
            for (int i = 0; i < 7; i++) h = h << 8 | (heard[at + i] & 0xFF);
            // sync, MPEG-4, layer 0, no CRC, AAC-LC, 44.1 kHz, mono, length with header, VBR fullness, 1 block.
            assertEquals("fff 0 0 1 1 4 1 193 7ff 0", String.format("%x %d %d %d %d %d %d %d %x %d", h >>> 44,
                    h >>> 43 & 1, h >>> 41 & 3, h >>> 40 & 1, h >>> 38 & 3, h >>> 34 & 15, h >>> 30 & 7,
                    h >>> 13 & 0x1FFF, h >>> 2 & 0x7FF, h & 3));
            assertArrayEquals(payload, Arrays.copyOfRange(heard, at + 7, at + 7 + FRAME));
        }
    }

    // ── Helpers ────────────────────────────────────────────────────────────

    /** Signs a fresh account in and connects its MQTT, as SignalingService does; returns its id. */
    private String signedIn(String prefix) {
        JSONObject acc = TestSupport.newAccount(prefix);
        TestSupport.signIn(app, acc);
        MqttManager.get().removeListener(connect(MqttManager.get(), id(acc), Session.deviceSessionId(app)));
        return id(acc);
    }

    /** What a phone's MQTT connection hears: its connect, the last call start and call end. */
    private static final class Ears implements MqttManager.Listener {
        volatile boolean up;
        volatile CallSignal start;
        volatile String end;
        @Override public void onConnected(boolean reconnect) { up = true; }
        @Override public void onCallStart(CallSignal s) { start = s; }
        @Override public void onCallEnd(String uid) { end = uid; }
    }

    private static Ears connect(MqttManager m, String uid, String session) {
        Ears e = new Ears();
        m.addListener(e);
        m.connect(uid, session);
        await(() -> e.up);
        return e;
    }

    private String token() throws Exception {
        return TestSupport.<JSONObject>ok(cb -> new ApiClient(app).broadcastToken(cb)).getString("token");
    }

    private static IcecastStreamer streamer(String mount, String token, AtomicReference<String> err) {
        IcecastStreamer s = new IcecastStreamer(mount, "Test", token, new IcecastStreamer.Callback() {
            @Override public void onConnected() {}
            @Override public void onError(String message) { err.set(message); }
            @Override public void onSourceFinished() {}
        });
        s.start();
        return s;
    }

    /** Opens a screen and hands the services it starts their requests. */
    private <T extends Activity> T open(Class<T> c, Intent i) {
        ActivityController<T> a = Robolectric.buildActivity(c, i.setClass(app, c)).setup();
        screens.add(a);
        deliver();
        return a.get();
    }

    private void click(Activity a, int id) {
        a.findViewById(id).performClick();
        deliver();
    }

    /** Hands the services their start requests, as the system would. */
    @SuppressWarnings("unchecked")
    private void deliver() {
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            String cls = i.getComponent().getClassName();
            ServiceController<? extends Service> s = services.get(cls);
            try {
                if (s == null) services.put(cls, s = Robolectric.buildService((Class<? extends Service>) Class.forName(cls), i).create());
            } catch (ClassNotFoundException e) { throw new AssertionError(e); }
            s.withIntent(i).startCommand(0, ++startId);
        }
    }

    /** A 2 s stereo MP3 at 22.05 kHz on the device. */
    private Uri track(String name) {
        Uri uri = Uri.parse("content://com.renveno.roboticbell/" + name + ".mp3");
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(app, uri, null),
                MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_MPEG, 22050, 2), new byte[2 * 22050 * 2 * 2]);
        return uri;
    }

    /** The signed-in user's call log, once log_call has landed. */
    private List<CallLog> calls() {
        AtomicReference<List<CallLog>> got = new AtomicReference<>();
        await(() -> !got.updateAndGet(x -> TestSupport.<List<CallLog>>ok(cb -> new ApiClient(app).calls(null, cb))).isEmpty());
        return got.get();
    }

    /** Waits with the players' clock running: Robolectric's system clock moves only when told. */
    private static void playing(BooleanSupplier cond) {
        await(() -> {
            ShadowSystemClock.advanceBy(Duration.ofMillis(20));
            return cond.getAsBoolean();
        });
    }

    /** Icecast's status page, which names every live mount. */
    private static String icecast() {
        try (InputStream in = new URL("http://127.0.0.1:" + Config.ICECAST_PORT + "/status-json.xsl").openStream()) {
            return new String(in.readAllBytes());
        } catch (Exception e) { throw new AssertionError(e); }
    }

    private static String id(JSONObject acc) { return acc.optJSONObject("user").optString("id"); }

    private static String text(View v) { return ((TextView) v).getText().toString(); }

    private static void sleep(long ms) {
        try { Thread.sleep(ms); } catch (InterruptedException e) { throw new AssertionError(e); }
    }
}
