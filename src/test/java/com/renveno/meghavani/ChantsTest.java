/*
 * Robolectric tests that drive the Chants tab, the schedule, timer and clip-picker screens, sync,
 * alarms and playback. They act through ApiClient as accounts made by TestSupport, then check
 * server lists, files on disk, the shadow AlarmManager and MediaPlayer. Helpers build a schedule
 * on the server (morning), subscribe a second account to it, run a full sync, open the Chants tab
 * and work the latest dialog. Before each test the default zone becomes UTC, and afterwards it is
 * restored with the signaling service and both MQTT clients shut down. A timer is a folder or clip
 * file named "slnum,activity,weekdays,on,off", and WeeklyTimer parses these names.
 */
package com.renveno.meghavani;

import static com.renveno.meghavani.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.renveno.meghavani.chant.AlarmScheduler;
import com.renveno.meghavani.chant.ChantPrefs;
import com.renveno.meghavani.chant.ChantService;
import com.renveno.meghavani.chant.ChantSyncManager;
import com.renveno.meghavani.chant.ScheduleStore;
import com.renveno.meghavani.chant.WeeklyTimer;
import com.renveno.meghavani.model.ChatMessage;
import com.renveno.meghavani.mqtt.MqttManager;
import com.renveno.meghavani.net.ApiClient;
import com.renveno.meghavani.service.BootReceiver;
import com.renveno.meghavani.service.SignalingService;
import com.renveno.meghavani.ui.ClipPickerActivity;
import com.renveno.meghavani.ui.MainActivity;
import com.renveno.meghavani.ui.ScheduleEditorActivity;
import com.renveno.meghavani.ui.TimerEditorActivity;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The Chants tab, schedule and timer editors, sync and alarms, then the rules they rest on.
 * Times are UTC so that a week has no DST shift.
 */
@RunWith(RobolectricTestRunner.class)
public class ChantsTest {
    /**
     * The folder name that sync gives the timer morning() saves: slnum 1 padded to "001", activity
     * 1, a seven-character weekday mask with only index 1 (Monday) set, on 0530 and off 0700.
     */
    private static final String MONDAY = "001,1,-1-----,0530,0700";
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final AlarmManager am = ctx.getSystemService(AlarmManager.class);
    /**
     * Field initializers run before utc(), so this holds the zone in force before the test, and
     * tearDown puts it back.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private MqttManager phone;
    private ServiceController<SignalingService> signaling;

    @Before public void utc() { TimeZone.setDefault(TimeZone.getTimeZone("UTC")); }

    @After public void tearDown() {
        TimeZone.setDefault(zone);
        // Only the bump test starts the signaling service, so it is null elsewhere; the shared
        // MqttManager.get() client is disconnected every time.
        if (signaling != null) signaling.destroy();
        MqttManager.get().disconnect();
        if (phone != null) phone.disconnect();
    }

    /**
     * Reads user.id from the account JSON that TestSupport.newAccount returns.
     */
    private static String uid(JSONObject acc) { return acc.optJSONObject("user").optString("id"); }

    /**
     * Signing in changes the account stored for ctx, so every later new ApiClient(ctx) also acts
     * as this account until the next signIn; the tests rely on that order.
     */
    private ApiClient as(JSONObject acc) {
        TestSupport.signIn(ctx, acc);
        return new ApiClient(ctx);
    }

    /**
     * Turns a callback-style ApiClient call into its JSONObject result through TestSupport.ok, so
     * callers can read fields straight off it.
     */
    private static JSONObject call(Consumer<ApiClient.Cb<JSONObject>> c) { return TestSupport.ok(c); }

    /** owner's "Morning" with the Monday 05:30-07:00 timer playing clip 3 then clip 1; its id. */
    private String morning(JSONObject owner, boolean isPublic) {
        ApiClient api = as(owner);
        // Each call runs in turn, so the id is known before the public flag and the timer are
        // saved.
        String id = call(cb -> api.scheduleCreate("Morning", cb)).optString("id");
        // Only a public schedule is listed to followers, which the subscribe flows need.
        if (isPublic) call(cb -> api.scheduleSetPublic(id, true, cb));
        // The null item id makes a new item; 1 and 1 are slnum and activity (the editor test reads
        // them back the same way), and the clip ids are in play order, so sync names the files
        // 01-3.wav and 02-1.wav.
        call(cb -> api.scheduleItemSave(null, id, 1, 1, "-1-----", "0530", "0700", Arrays.asList("3", "1"), cb));
        return id;
    }

    /** ben follows owner and subscribes to schedule id. */
    private void subscribe(JSONObject ben, JSONObject owner, String id) {
        ApiClient api = as(ben);
        call(cb -> api.setFollowing(uid(owner), true, cb));
        call(cb -> api.scheduleSubscribe(id, true, cb));
    }

    private void sync() {
        // A one-off array lets the anonymous callback write results that the lambda can capture:
        // index 0 is done, index 1 is success.
        boolean[] doneAndSuccess = new boolean[2];
        ChantSyncManager.syncAll(ctx, new ChantSyncManager.Cb() {
            @Override public void progress(String label) { }
            @Override public void done(boolean success, String summary) { doneAndSuccess[0] = true; doneAndSuccess[1] = success; }
        });
        // await polls until done() has run; only then is the success flag meaningful.
        await(() -> doneAndSuccess[0]);
        assertTrue(doneAndSuccess[1]);
    }

    private MainActivity chantsTab() {
        // setup() runs the activity up to resumed; idling the main looper after the nav switch
        // lets the chants fragment commit and start its loads.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) a.findViewById(R.id.bottom_nav)).setSelectedItemId(R.id.nav_chants);
        ShadowLooper.idleMainLooper();
        return a;
    }

    /**
     * A depth-first search for the first EditText under v. Non-groups skip the loop, and null
     * comes back when the tree has none.
     */
    private static EditText field(View v) {
        if (v instanceof EditText) return (EditText) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText e = field(((ViewGroup) v).getChildAt(i));
            if (e != null) return e;
        }
        return null;
    }

    private static void typeInDialog(String s) {
        // Assumes the latest dialog holds an EditText; without one, field returns null and setText
        // throws.
        field(ShadowDialog.getLatestDialog().getWindow().getDecorView()).setText(s);
    }

    private static void clickPositive() {
        // android.R.id.button1 is the dialog's positive button. Idling runs the handlers the click
        // posts.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static String text(View v, int id) { return ((TextView) v.findViewById(id)).getText().toString(); }

    private static String text(Activity a, int id) { return text(a.getWindow().getDecorView(), id); }

    /** Row i of a RecyclerView, laid out. */
    private static View row(RecyclerView list, int i) {
        // The list is measured and laid out at a fixed 1080x1920 so view holders exist;
        // findViewHolderForAdapterPosition returns null for rows not laid out.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(i).itemView;
    }

    /** A timer folder made on disk as sync would, with one-byte clips. */
    private File timerFolder(String schedule, String name, String... clips) throws Exception {
        // One-byte clips are enough here, because these tests read only the names and their order,
        // not the audio.
        File f = new File(ScheduleStore.scheduleDir(ctx, schedule), name);
        f.mkdirs();
        for (String c : clips) Files.write(new File(f, c).toPath(), new byte[] {1});
        return f;
    }

    /** Day dow (Calendar.SUNDAY..SATURDAY) of the week of Sunday 2026-01-04, at h:m. */
    private static long at(int dow, int h, int m) {
        Calendar c = Calendar.getInstance();
        c.clear();
        // Calendar.SUNDAY is 1, so dow - SUNDAY is a 0..6 offset from Sunday the 4th. For example,
        // at(MONDAY, 6, 0) is the 5th at 06:00 in the default zone; clear() zeros seconds and
        // millis so results compare exactly.
        c.set(2026, Calendar.JANUARY, 4 + dow - Calendar.SUNDAY, h, m);
        return c.getTimeInMillis();
    }

    @Test public void chantsTabCreatesAndSubscribes() {
        JSONObject ann = TestSupport.newAccount("ann"), ben = TestSupport.newAccount("ben");
        TestSupport.signIn(ctx, ann);
        MainActivity a = chantsTab();
        LinearLayout mine = a.findViewById(R.id.my_container);
        // With no schedules yet, the empty-state view must show before the first one is made.
        await(() -> a.findViewById(R.id.my_empty).getVisibility() == View.VISIBLE);
        a.findViewById(R.id.new_schedule_btn).performClick();
        typeInDialog("Evening");
        clickPositive();
        await(() -> mine.getChildCount() == 1);
        assertEquals("Evening", text(mine.getChildAt(0), R.id.schedule_name));
        // Creating a schedule also opens its editor.
        assertEquals(ScheduleEditorActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // ctx is still signed in as ann, so "mine" holds only the schedule just made.
        String id = call(cb -> new ApiClient(ctx).schedulesList(cb)).optJSONArray("mine").optJSONObject(0).optString("id");
        call(cb -> new ApiClient(ctx).scheduleSetPublic(id, true, cb));

        // Ben follows ann: her public schedule is listed with a switch; turning it on subscribes and syncs.
        call(cb -> as(ben).setFollowing(uid(ann), true, cb));
        MainActivity b = chantsTab();
        LinearLayout following = b.findViewById(R.id.following_container);
        await(() -> following.getChildCount() == 1);
        MaterialSwitch sw = following.getChildAt(0).findViewById(R.id.subscribe_switch);
        assertFalse(sw.isChecked());
        sw.performClick();
        // The subscribe switch starts a sync, and the status text reports how many schedules it
        // fetched.
        await(() -> text(b, R.id.sync_status).startsWith("Synced 1 schedules"));
        assertEquals(Collections.singletonList(id), ScheduleStore.localScheduleIds(ctx));
        JSONObject listed = call(cb -> new ApiClient(ctx).schedulesList(cb)).optJSONArray("following").optJSONObject(0);
        assertTrue(listed.optBoolean("subscribed"));
        // The schedule has no timers, so nothing is scheduled and the placeholder text shows.
        assertEquals(ctx.getString(R.string.no_upcoming_chant), text(b, R.id.next_alarm));

        // Exact alarms not allowed: the button shows and opens the system's page for them.
        View perm = b.findViewById(R.id.alarm_perm_btn);
        assertEquals(View.VISIBLE, perm.getVisibility());
        perm.performClick();
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, shadowOf(b).getNextStartedActivity().getAction());

        // Turned off, then the tab is left before the server replies.
        sw.performClick();
        ((BottomNavigationView) b.findViewById(R.id.bottom_nav)).setSelectedItemId(R.id.nav_people);
        // Committing the tab change at once removes the chants fragment while the unsubscribe is
        // still in flight; the await then shows the request still reaches the server.
        b.getSupportFragmentManager().executePendingTransactions();
        await(() -> !call(cb -> new ApiClient(ctx).schedulesList(cb)).optJSONArray("following")
                .optJSONObject(0).optBoolean("subscribed"));
    }

    @Test public void scheduleEditorListsTimersMakesPublicRenamesDeletes() {
        JSONObject ann = TestSupport.newAccount("ann");
        String id = morning(ann, false);
        // The boolean passes the schedule's public state, false as morning(ann, false) made it.
        ScheduleEditorActivity e = Robolectric.buildActivity(ScheduleEditorActivity.class,
                ScheduleEditorActivity.intent(ctx, id, "Morning", false)).setup().get();
        LinearLayout timers = e.findViewById(R.id.timers_container);
        await(() -> timers.getChildCount() == 1);
        // Row titles number timers by slnum, here 1.
        assertEquals(ctx.getString(R.string.timer_row_title, 1), text(timers.getChildAt(0), R.id.schedule_name));
        // The mask "-1-----" renders as the single day "Mon".
        assertEquals(ctx.getString(R.string.timer_row_detail, "Mon", "05:30", "07:00"),
                text(timers.getChildAt(0), R.id.schedule_detail));
        timers.getChildAt(0).performClick();
        assertEquals(TimerEditorActivity.class.getName(), shadowOf(e).getNextStartedActivity().getComponent().getClassName());

        e.findViewById(R.id.public_switch).performClick();
        // The toast with the public label confirms the server accepted the change before the list
        // is checked.
        await(() -> ctx.getString(R.string.public_label).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(call(cb -> new ApiClient(ctx).schedulesList(cb)).optJSONArray("mine").optJSONObject(0).optBoolean("is_public"));

        shadowOf(e).clickMenuItem(R.id.action_rename);
        typeInDialog("Dawn");
        clickPositive();
        // The title changes only after the rename has gone through, so the test waits for it.
        await(() -> "Dawn".contentEquals(e.getTitle()));
        assertEquals("Dawn", call(cb -> new ApiClient(ctx).schedulesList(cb)).optJSONArray("mine").optJSONObject(0).optString("name"));

        shadowOf(e).clickMenuItem(R.id.action_delete);
        // Delete asks for confirmation; the positive button confirms it, and the editor closes.
        clickPositive();
        await(e::isFinishing);
        assertEquals(0, call(cb -> new ApiClient(ctx).schedulesList(cb)).optJSONArray("mine").length());
    }

    @Test public void timerEditorSavesDaysTimesAndClipsInOrderThenDeletes() {
        JSONObject ann = TestSupport.newAccount("ann");
        ApiClient api = as(ann);
        String id = call(cb -> api.scheduleCreate("Morning", cb)).optString("id");
        // A null item opens a blank editor for a new timer, with 1 as its slnum.
        TimerEditorActivity t = Robolectric.buildActivity(TimerEditorActivity.class,
                TimerEditorActivity.intent(ctx, id, null, 1)).setup().get();
        t.findViewById(R.id.save_btn).performClick();
        // With no day chosen, save is refused with a toast and nothing is sent.
        assertEquals(ctx.getString(R.string.no_days_selected), ShadowToast.getTextOfLatestToast());

        ((ViewGroup) t.findViewById(R.id.days_row)).getChildAt(1).performClick();
        t.findViewById(R.id.on_time_btn).performClick();
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(5, 30);
        clickPositive();
        t.findViewById(R.id.off_time_btn).performClick();
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(7, 0);
        clickPositive();

        // The real picker: tap "Tone 440 Hz" then "Tone 220 Hz", Done, and its result comes back.
        t.findViewById(R.id.pick_clips_btn).performClick();
        // Robolectric does not run the started activity, so the test builds the picker from the
        // same intent and feeds its result back by hand.
        Intent pick = shadowOf(t).getNextStartedActivityForResult().intent;
        ClipPickerActivity p = Robolectric.buildActivity(ClipPickerActivity.class, pick).setup().get();
        RecyclerView list = p.findViewById(R.id.clip_list);
        // The picker loads its clips asynchronously; six is the size of the list the server
        // returns.
        await(() -> list.getAdapter().getItemCount() == 6);
        // Tap order sets play order: row 2 first, row 0 second, saved below as clip ids 3 and 1.
        row(list, 2).performClick();
        row(list, 0).performClick();
        p.findViewById(R.id.done_btn).performClick();
        shadowOf(t).receiveResult(pick, Activity.RESULT_OK, shadowOf(p).getResultIntent());
        assertEquals("1. Tone 440 Hz, 2. Tone 220 Hz", text(t, R.id.clips_summary));

        t.findViewById(R.id.save_btn).performClick();
        await(t::isFinishing);
        JSONObject item = call(cb -> api.scheduleItems(id, cb)).optJSONArray("items").optJSONObject(0);
        JSONArray clips = item.optJSONArray("clips");
        // Packs slnum, activity, mask, times and clip ids into one string so a single assert shows
        // every field.
        assertEquals("1 1 -1----- 0530 0700 3,1", item.optInt("slnum") + " " + item.optInt("activity") + " "
                + item.optString("weekdays") + " " + item.optString("ontime") + " " + item.optString("offtime")
                + " " + clips.optJSONObject(0).optInt("id") + "," + clips.optJSONObject(1).optInt("id"));

        TimerEditorActivity again = Robolectric.buildActivity(TimerEditorActivity.class,
                TimerEditorActivity.intent(ctx, id, item, 2)).setup().get();
        // Reopening the saved item shows its clips in the saved order.
        assertEquals("1. Tone 440 Hz, 2. Tone 220 Hz", text(again, R.id.clips_summary));
        shadowOf(again).clickMenuItem(R.id.action_delete);
        clickPositive();
        await(again::isFinishing);
        assertEquals(0, call(cb -> api.scheduleItems(id, cb)).optJSONArray("items").length());
    }

    @Test public void followedUsersBumpSyncsTheSubscribedScheduleIntoTimerFolders() {
        JSONObject ann = TestSupport.newAccount("ann"), ben = TestSupport.newAccount("ben");
        String id = morning(ann, true);
        subscribe(ben, ann, id);
        // The running signaling service is what listens for bumps and starts ben's sync.
        signaling = Robolectric.buildService(SignalingService.class).create().startCommand(0, 1);

        // Ann's phone announces her change, as her editors do.
        phone = new MqttManager();
        List<String> pings = new ArrayList<>();
        phone.addMessageListener(new MqttManager.MessageListener() {
            @Override public void onMessage(ChatMessage m) { }
            @Override public void onReceipt(String kind, String from, List<String> ids) { pings.add(kind); }
        });
        phone.connect(uid(ann), "phone-" + System.nanoTime());
        // The ping receipt is republished until this client hears its own, proving the broker link
        // works before the bump is sent.
        await(() -> {
            phone.publishReceipt(uid(ann), "ping", Collections.singletonList("0"));
            return !pings.isEmpty();
        });
        // The bump should make ben's device sync ann's schedule, because ben follows her and is
        // subscribed.
        phone.publishScheduleBump();

        File folder = new File(ScheduleStore.scheduleDir(ctx, id), MONDAY);
        // The next-alarm text changes only after sync has written the folder and rescheduled, so
        // it serves as the wait condition.
        await(() -> "Mon 05:30".equals(ChantPrefs.nextAlarmInfo(ctx)));
        String[] files = folder.list();
        Arrays.sort(files);
        // Files are named by play position, then clip id.
        assertEquals("[01-3.wav, 02-1.wav]", Arrays.toString(files));
        // A length far above the one-byte test clips shows the real clip was downloaded.
        assertEquals(48044, new File(folder, "01-3.wav").length());
    }

    @Test public void alarmAtNextMondayPlaysTheTimersClipsInOrder() throws Exception {
        // The clips are written out of order, so the play order below must come from the names,
        // not from write order.
        File folder = timerFolder("s1", MONDAY, "02-1.wav", "01-3.wav");
        // Exact alarms are allowed here, so reschedule can set the exact alarm checked below.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        AlarmScheduler.reschedule(ctx);
        Calendar next = Calendar.getInstance();
        next.set(Calendar.HOUR_OF_DAY, 5);
        next.set(Calendar.MINUTE, 30);
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);
        // Steps forward one day at a time from today's 05:30 until it is a Monday strictly after
        // now; that is the trigger reschedule should pick.
        while (next.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY || next.getTimeInMillis() <= System.currentTimeMillis()) {
            next.add(Calendar.DAY_OF_MONTH, 1);
        }
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).peekNextScheduledAlarm();
        assertEquals(next.getTimeInMillis(), alarm.getTriggerAtMs());
        assertEquals("Mon 05:30", ChantPrefs.nextAlarmInfo(ctx));

        List<DataSource> played = new ArrayList<>();
        // Every clip the player opens is recorded and given a 1000 ms duration, so both clips
        // finish within the three seconds idled below.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            played.add(ds);
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        shadowOf(am).fireAlarm(alarm);
        ShadowLooper.idleMainLooper();
        // The fired alarm starts ChantService; the test builds the service from that same intent.
        Intent start = shadowOf((Application) ctx).getNextStartedService();
        ServiceController<ChantService> s = Robolectric.buildService(ChantService.class, start).create().startCommand(0, 1);
        assertTrue(ChantService.isActive());
        // The label is the playing timer's slnum.
        assertEquals("001", ChantService.currentLabel);
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(Arrays.asList(DataSource.toDataSource(new File(folder, "01-3.wav").getAbsolutePath()),
                DataSource.toDataSource(new File(folder, "02-1.wav").getAbsolutePath())), played);
        // The service stops itself after the last clip, and destroying it clears isActive.
        assertTrue(shadowOf(s.get()).isStoppedBySelf());
        s.destroy();
        assertFalse(ChantService.isActive());
    }

    @Test public void weeklyTimerParsesNamesAndFindsWindowsAndNextStarts() throws Exception {
        WeeklyTimer t = WeeklyTimer.parse(new File("001,1,-1-2---,0530,0700"));
        // days is indexed from Sunday = 0, so "-1-2---" sets Monday (1) and Wednesday (3).
        assertEquals("001 true false true", t.slnum + " " + t.days[1] + " " + t.days[2] + " " + t.days[3]);
        // A six-character mask is rejected, and so is the 2460 on-time below; parse returns null
        // for both.
        assertNull(WeeklyTimer.parse(new File("001,1,-1-2--,0530,0700")));
        assertNull(WeeklyTimer.parse(new File("001,1,-1-2---,2460,0700")));
        // Monday's 05:30 has passed by 06:00, so the next start is Wednesday's.
        assertEquals(at(Calendar.WEDNESDAY, 5, 30), t.nextTriggerAfter(at(Calendar.MONDAY, 6, 0)));
        // Activity 0 never triggers, even with every day set: -1 means no start.
        assertEquals(-1, WeeklyTimer.parse(new File("003,0,1111111,0500,0600")).nextTriggerAfter(0));

        // A clip file is a timer too, its extension dropped; Sunday and Saturday 22:00 to 02:00.
        File night = ScheduleStore.scheduleDir(ctx, "s2");
        night.mkdirs();
        Files.write(new File(night, "002,1,1-----1,2200,0200.wav").toPath(), new byte[] {1});
        WeeklyTimer n = WeeklyTimer.parse(new File(night, "002,1,1-----1,2200,0200.wav"));
        assertFalse(n.isFolder);
        // For a window past midnight: Sunday 23:00 and Saturday 01:30 fall inside, while Monday
        // 01:30 (a day not set) and Sunday noon (between off and on) do not.
        assertTrue(n.isInWindow(at(Calendar.SUNDAY, 23, 0)));
        assertTrue(n.isInWindow(at(Calendar.SATURDAY, 1, 30)));
        assertFalse(n.isInWindow(at(Calendar.MONDAY, 1, 30)));
        assertFalse(n.isInWindow(at(Calendar.SUNDAY, 12, 0)));
        // Starting exactly at Sunday 22:00 skips that start, because only a strictly later one
        // counts; the next is Saturday 22:00.
        assertEquals(at(Calendar.SATURDAY, 22, 0), n.nextTriggerAfter(at(Calendar.SUNDAY, 22, 0)));

        // On the day summer time begins, the start keeps its clock time.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2026, Calendar.MARCH, 29, 5, 30);
        long sunday = c.getTimeInMillis();
        // Clocks jump forward on this Sunday in Berlin, so searching from 24 h earlier must still
        // return local 05:30 as Calendar computes it; tearDown restores the zone.
        assertEquals(sunday, WeeklyTimer.parse(new File("004,1,1------,0530,0700")).nextTriggerAfter(sunday - 86_400_000L));
    }

    @Test public void chantSwitchOffCancelsTheAlarmAndBootSetsItAgain() throws Exception {
        timerFolder("s1", MONDAY, "01-1.wav");
        // With one Monday timer on disk, reschedule sets an alarm before the switch is touched.
        AlarmScheduler.reschedule(ctx);
        assertTrue(shadowOf(am).peekNextScheduledAlarm() != null);
        TestSupport.signIn(ctx, TestSupport.newAccount("ann"));
        MainActivity a = chantsTab();
        // Turning the switch off clears the preference, cancels the alarm and resets the
        // next-alarm text.
        a.findViewById(R.id.chant_enabled_switch).performClick();
        assertFalse(ChantPrefs.chantEnabled(ctx));
        assertNull(shadowOf(am).peekNextScheduledAlarm());
        assertEquals(ctx.getString(R.string.no_upcoming_chant), text(a, R.id.next_alarm));

        ChantPrefs.setChantEnabled(ctx, true);
        // The receiver treats a time change like boot and reschedules from the folders still on
        // disk.
        new BootReceiver().onReceive(ctx, new Intent(Intent.ACTION_TIME_CHANGED));
        assertEquals("Mon 05:30", ChantPrefs.nextAlarmInfo(ctx));
        assertTrue(shadowOf(am).peekNextScheduledAlarm() != null);
    }

    @Test public void syncDeletesAScheduleThatLeftTheListWithItsMeta() {
        JSONObject ann = TestSupport.newAccount("ann"), ben = TestSupport.newAccount("ben");
        String id = morning(ann, true);
        subscribe(ben, ann, id);
        sync();
        // Sync records each schedule's meta under "meta_" + id in the "chant" preferences.
        assertTrue(ctx.getSharedPreferences("chant", Context.MODE_PRIVATE).contains("meta_" + id));
        assertEquals("Mon 05:30", ChantPrefs.nextAlarmInfo(ctx));

        // ctx is still ben's after subscribe(), so this unsubscribes ben.
        call(cb -> new ApiClient(ctx).scheduleSubscribe(id, false, cb));
        sync();
        assertFalse(ScheduleStore.scheduleDir(ctx, id).exists());
        assertFalse(ctx.getSharedPreferences("chant", Context.MODE_PRIVATE).contains("meta_" + id));
        // With no schedules left, the next-alarm info is empty.
        assertEquals("", ChantPrefs.nextAlarmInfo(ctx));
    }
}
