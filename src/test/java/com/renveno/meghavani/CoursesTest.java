/*
 * Drives the courses feature end to end under Robolectric: screens are built, clicked and polled
 * with TestSupport.await until replies from the server at Config.API_BASE show up in their views.
 * Tests also call ApiClient directly, plus raw HTTP for upload chunks and share links. The fields
 * owner and courseId are set first, by ownerWithCourse or by the courses-tab flow, and the helpers
 * read them. Each ApiClient call runs as whichever account TestSupport.signIn last signed in, so
 * switching accounts mid-test changes what the same call returns. Files reach the app as content
 * URIs served by the nested Picked provider from the cache dir.
 */
package com.renveno.meghavani;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.renveno.meghavani.TestSupport.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.media3.common.Player;
import androidx.media3.ui.PlayerControlView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.renveno.meghavani.net.ApiClient;
import com.renveno.meghavani.net.LessonUploader;
import com.renveno.meghavani.net.Session;
import com.renveno.meghavani.service.LessonUploadService;
import com.renveno.meghavani.ui.ChatActivity;
import com.renveno.meghavani.ui.CourseAccessActivity;
import com.renveno.meghavani.ui.CourseActivity;
import com.renveno.meghavani.ui.LessonPlayerActivity;
import com.renveno.meghavani.ui.MainActivity;
import com.renveno.meghavani.ui.PdfLessonActivity;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Courses through the app's screens and classes, against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CoursesTest {
    /**
     * Authority under which setUp registers Picked; file() and the upload tests build content URIs
     * with it.
     */
    private static final String AUTH = "com.renveno.meghavani.test.files";
    /** A one-page PDF. */
    private static final String PDF = "%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>> endobj\n"
            + "2 0 obj<</Type/Pages/Kids[3 0 R]/Count 1>> endobj\n3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 200 100]>> endobj\n"
            + "xref\n0 4\n0000000000 65535 f \n0000000009 00000 n \n0000000053 00000 n \n0000000103 00000 n \n"
            + "trailer<</Size 4/Root 1 0 R>>\nstartxref\n167\n%%EOF\n";

    /** Picked files: content://AUTH/name is the cache dir's file name; ?size=N makes it report N bytes. */
    public static class Picked extends ContentProvider {
        private File cachedFile(Uri u) { return new File(getContext().getCacheDir(), u.getLastPathSegment()); }
        @Override public boolean onCreate() { return true; }
        /**
         * Answers with a single row holding the two OpenableColumns a document picker client
         * reads; projection, selection and sort are ignored.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            // An explicit size lets a test report a length that differs from the real file, for
            // example 100000 for a 204844-byte WAV.
            String size = u.getQueryParameter("size");
            c.addRow(new Object[] {cachedFile(u).getName(), size != null ? Long.parseLong(size) : cachedFile(u).length()});
            return c;
        }
        /**
         * Read only, whatever mode is asked for; a missing cache file surfaces as
         * FileNotFoundException from ParcelFileDescriptor.open.
         */
        @Override public ParcelFileDescriptor openFile(Uri u, String mode) throws java.io.FileNotFoundException {
            return ParcelFileDescriptor.open(cachedFile(u), ParcelFileDescriptor.MODE_READ_ONLY);
        }
        /**
         * The remaining operations are not used by the tests, so they do nothing and report no
         * type, no row and no change.
         */
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Application context from Robolectric; ApiClient, Session and the upload service are all
     * handed this same context.
     */
    private Context ctx;
    private ApiClient api;
    /**
     * Sign-in reply of the course owner; uid() reads user.id from it, and tests sign it back in
     * before owner-only calls.
     */
    private JSONObject owner;
    /**
     * Set by ownerWithCourse or from the CourseActivity intent, and read by course(),
     * courseScreen(), upload() and init().
     */
    private String courseId;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        api = new ApiClient(ctx);
        // The provider is registered again before each test, so content URIs built by file()
        // resolve in every test.
        Robolectric.setupContentProvider(Picked.class, AUTH);
    }

    /**
     * Owner makes a paid course from the new-course dialog; after publishing, a follower sees it
     * on the courses tab with the lock icon shown.
     */
    @Test
    public void coursesTabCreatesAPaidCourseThatFollowersSeeLocked() {
        owner = TestSupport.newAccount("own");
        TestSupport.signIn(ctx, owner);
        MainActivity main = coursesTab();
        main.findViewById(R.id.new_course_btn).performClick();
        AlertDialog d = dialog();
        ((EditText) d.findViewById(R.id.course_title_input)).setText("Ragas");
        ((MaterialSwitch) d.findViewById(R.id.course_paid_switch)).setChecked(true);
        positive(d);
        // Saving the dialog opens CourseActivity, and the test takes the new course id from the
        // "course_id" extra.
        Intent open = started(main, CourseActivity.class);
        courseId = open.getStringExtra("course_id");
        LinearLayout mine = main.findViewById(R.id.my_container);
        // The list fills after an API reply, so the test polls until the single row appears.
        await(() -> mine.getChildCount() == 1);
        assertEquals("Ragas", text(mine.getChildAt(0), R.id.course_title));
        assertTrue(course().optBoolean("is_paid"));

        // Published directly through the API, because followers only see the course once it is
        // published.
        ok(cb -> api.coursePublish(courseId, true, cb));
        follower();
        LinearLayout following = coursesTab().findViewById(R.id.following_container);
        await(() -> following.getChildCount() == 1);
        assertEquals(View.VISIBLE, following.getChildAt(0).findViewById(R.id.course_lock).getVisibility());
    }

    /**
     * The upload goes through LessonUploader before the screen opens, so the first lesson list
     * already holds it.
     */
    @Test
    public void courseScreenPublishesRenamesAndDeletesLessons() {
        ownerWithCourse();
        assertEquals("Lesson added", upload(file("alap.wav", wav(204_800)), "Alap"));
        CourseActivity a = courseScreen();
        LinearLayout lessons = a.findViewById(R.id.lessons_container);
        await(() -> lessons.getChildCount() == 1);
        // 204800 sample bytes at 16000 bytes per second make 12.8 s, shown as 0:13; 204844 bytes
        // divided by 1024 is about 200, shown as 200 KB.
        assertEquals("Audio · 0:13 · 200 KB", text(lessons.getChildAt(0), R.id.lesson_detail));
        a.findViewById(R.id.published_switch).performClick();
        await(() -> "Saved".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(course().optBoolean("is_published"));

        // Popup menu item 0 opens the rename dialog and item 1 the delete confirmation.
        popupItem(a, lessons.getChildAt(0).findViewById(R.id.lesson_menu), 0);
        AlertDialog d = dialog();
        edits(d).get(0).setText("Intro");
        positive(d);
        // The list is rebuilt after the rename reply, so the test polls for the new title instead
        // of reading it once.
        await(() -> lessons.getChildCount() == 1 && "Intro".equals(text(lessons.getChildAt(0), R.id.lesson_title)));
        popupItem(a, lessons.getChildAt(0).findViewById(R.id.lesson_menu), 1);
        positive(dialog());
        await(() -> lessons.getChildCount() == 0);
        assertEquals(0, course().optJSONArray("lessons").length());
    }

    /**
     * Follows the full picker flow: title dialog, ACTION_OPEN_DOCUMENT result, then
     * LessonUploadService started with the picked URI.
     */
    @Test
    public void addLessonUploadsThePickedFileInTheBackground() {
        ownerWithCourse();
        CourseActivity a = courseScreen();
        View add = a.findViewById(R.id.add_lesson_btn);
        // The add button stays hidden until the owner's access reply arrives, so clicking earlier
        // would do nothing.
        await(() -> add.getVisibility() == View.VISIBLE);
        add.performClick();
        AlertDialog d = dialog();
        edits(d).get(0).setText("Alap");
        positive(d);
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        // Robolectric does not run the picker, so the test delivers a RESULT_OK whose data is the
        // Picked URI of the WAV.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(file("alap.wav", wav(204_800))));
        Intent svc = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The service is built by hand from the intent the activity started, and this intent is
        // delivered with start id 1.
        ServiceController<LessonUploadService> s =
                Robolectric.buildService(LessonUploadService.class, svc).create().startCommand(0, 1);
        // A second, empty file fails at once; the first upload keeps the service in the foreground.
        LessonUploadService.start(ctx, courseId, "Empty", file("empty.wav", new byte[0]));
        // Start id 2 carries the empty file, so the service holds two jobs at once.
        s.withIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).startCommand(0, 2);
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        // Notification 4502 carries the service's status title; the empty file's failure is posted
        // while the first upload is still running.
        await(() -> shadowOf(nm).getNotification(4502) != null);
        assertEquals("Lesson upload failed", shadowOf(nm).getNotification(4502).extras.getString(Notification.EXTRA_TITLE));
        // A failed job must not stop the service while another job is still running.
        assertFalse(shadowOf(s.get()).isStoppedBySelf());
        await(() -> "Lesson uploaded".equals(shadowOf(nm).getNotification(4502).extras.getString(Notification.EXTRA_TITLE)));
        // Once the last job ends the service stops itself.
        assertTrue(shadowOf(s.get()).isStoppedBySelf());
        // Size 204844 is the 44-byte header plus 204800 samples, and 12.8 s is stored as 13 whole
        // seconds.
        JSONObject l = course().optJSONArray("lessons").optJSONObject(0);
        assertEquals("Alap audio 204844 13", l.optString("title") + " " + l.optString("kind") + " "
                + l.optLong("size") + " " + l.optInt("duration_secs"));
    }

    /**
     * Locked state for a follower, then unlocked after the owner grants access, ending with the
     * player reaching the real audio length.
     */
    @Test
    public void followerSeesTheLessonLockedUntilGrantedThenPlaysIt() {
        ownerWithCourse();
        assertEquals("Lesson added", upload(file("alap.wav", wav(204_800)), "Alap"));
        ok(cb -> api.coursePublish(courseId, true, cb));
        JSONObject fan = follower();
        CourseActivity a = courseScreen();
        LinearLayout lessons = a.findViewById(R.id.lessons_container);
        await(() -> lessons.getChildCount() == 1);
        assertEquals(View.VISIBLE, a.findViewById(R.id.locked_box).getVisibility());
        lessons.getChildAt(0).performClick();
        // A locked lesson only shows a toast; the null check confirms no player activity was
        // started.
        assertEquals("This lesson is locked", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
        a.findViewById(R.id.message_owner_btn).performClick();
        started(a, ChatActivity.class);

        TestSupport.signIn(ctx, owner);
        // Grant is made as the owner; the third argument is passed as null here.
        ok(cb -> api.courseGrant(courseId, uid(fan), null, cb));
        TestSupport.signIn(ctx, fan);
        // A fresh screen is built because the first one loaded the access state before the grant.
        CourseActivity b = courseScreen();
        View locked = b.findViewById(R.id.locked_box);
        await(() -> locked.getVisibility() == View.GONE);
        ((LinearLayout) b.findViewById(R.id.lessons_container)).getChildAt(0).performClick();
        Intent play = started(b, LessonPlayerActivity.class);
        LessonPlayerActivity p = Robolectric.buildActivity(LessonPlayerActivity.class, play).setup().get();
        Player player = ((PlayerControlView) p.findViewById(R.id.player_controls)).getPlayer();
        // Each poll idles the main looper for 10 ms of clock time so the player can finish
        // preparing; 12.8 s of audio reports 12800 ms.
        await(() -> { ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.MILLISECONDS);
            return player.getDuration() == 12_800; });
    }

    /**
     * PDF lessons are fetched by the app itself with the session token, and the result lands in
     * the cache dir.
     */
    @Test
    public void pdfLessonDownloadsWithTheBearerHeader() throws Exception {
        ownerWithCourse();
        assertEquals("Lesson added", upload(file("notes.pdf", PDF.getBytes(StandardCharsets.US_ASCII)), "Notes"));
        CourseActivity a = courseScreen();
        LinearLayout lessons = a.findViewById(R.id.lessons_container);
        await(() -> lessons.getChildCount() == 1);
        lessons.getChildAt(0).performClick();
        Intent read = started(a, PdfLessonActivity.class);
        // The renderer is the host's (Robolectric has none): this checks the status and the download.
        PdfLessonActivity p = Robolectric.buildActivity(PdfLessonActivity.class, read).create().get();
        TextView status = p.findViewById(R.id.pdf_status);
        assertEquals("Loading document…", status.getText().toString());
        // The reader window sets FLAG_SECURE, which stops screenshots of the document.
        assertTrue((p.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        // The status leaves its loading text once the download has finished or failed.
        await(() -> !status.getText().toString().equals("Loading document…"));
        // Files named lesson-* in the cache dir are the downloaded copies; the first one must
        // match the uploaded PDF byte for byte.
        File[] got = ctx.getCacheDir().listFiles((dir, n) -> n.startsWith("lesson-"));
        assertEquals(PDF, new String(Files.readAllBytes(got[0].toPath()), StandardCharsets.US_ASCII));

        // Without a session the stand-in refuses the file, and the status says so.
        Session.clear(ctx);
        // The same intent, run with the session cleared, gets a 401 from the server, and the
        // reader shows it as a playback error.
        TextView refused = Robolectric.buildActivity(PdfLessonActivity.class, read).setup().get().findViewById(R.id.pdf_status);
        await(() -> refused.getText().toString().equals("Playback error: Server error 401"));
    }

    /**
     * Covers the access screen: grant by username, invite by email, share link bound to one
     * device, reset of the binding, lesson download through the link, revoke.
     */
    @Test
    public void accessScreenGrantsInvitesSharesAndRevokes() throws Exception {
        JSONObject fan = TestSupport.newAccount("fan");
        ownerWithCourse();
        upload(file("one.wav", wav(1000)), "One");
        ok(cb -> api.coursePublish(courseId, true, cb));
        CourseAccessActivity a = Robolectric.buildActivity(CourseAccessActivity.class,
                CourseAccessActivity.intent(ctx, courseId)).setup().get();
        RecyclerView students = a.findViewById(R.id.students);
        ((EditText) a.findViewById(R.id.username_input)).setText("@" + fan.optJSONObject("user").optString("username"));
        a.findViewById(R.id.grant_btn).performClick();
        // Granting to an account that does not follow the owner still adds a row, and the toast
        // only warns about it.
        await(() -> students.getChildCount() == 1);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("does not follow you"));

        // An invite with neither email nor mobile is refused on the spot.
        a.findViewById(R.id.invite_email_btn).performClick();
        AlertDialog d = dialog();
        edits(d).get(0).setText("Asha");
        positive(d);
        assertEquals("Give an email or a mobile number", ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.invite_email_btn).performClick();
        d = dialog();
        List<EditText> form = edits(d);
        form.get(0).setText("Asha");
        // nanoTime makes the address unique, so each run creates a new account for the invite.
        form.get(1).setText("asha" + System.nanoTime() + "@example.test");
        positive(d);
        await(() -> students.getChildCount() == 2);
        assertEquals("Invitation sent: a new account was made", ShadowToast.getTextOfLatestToast());

        View row = students.getChildAt(0);
        row.findViewById(R.id.share_btn).performClick();
        // Share opens a chooser, whose EXTRA_INTENT holds the text with the link.
        Intent chooser = started(a, null);
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // Takes everything from the link's start to the end of the text, so the link must come
        // last in the shared message.
        String link = text.substring(text.indexOf(Config.WEB_BASE + "course_link.php?t="));
        // The first device that opens the link is bound to it; a second one is refused.
        String[] first = browse(link, null);
        assertTrue(first[0] + first[2], first[2].contains("<h1>Ragas</h1>") && first[2].contains(">One</a>"));
        // A second cookieless browser is refused, while the first one, sending back its cookie, is
        // let in again.
        assertEquals("403", browse(link, null)[0]);
        assertEquals("200", browse(link, first[1])[0]);
        // Share menu item 0, after confirming, clears the binding so another device can claim the
        // link.
        popupItem(a, row.findViewById(R.id.share_menu_btn), 0);
        positive(dialog());
        await(() -> "The next device they open the course on is unlocked".equals(ShadowToast.getTextOfLatestToast()));
        String[] second = browse(link, null);
        assertEquals("200", second[0]);
        // After the reset the old device's cookie is refused and the new one holds the link.
        assertEquals("403", browse(link, first[1])[0]);
        String lesson = link + "&lesson=" + course().optJSONArray("lessons").optJSONObject(0).optString("id");
        // The body was decoded as ISO-8859-1, which maps each char back to one byte, so it
        // compares exactly with the WAV.
        assertArrayEquals(wav(1000), browse(lesson, second[1])[2].getBytes(StandardCharsets.ISO_8859_1));
        row.findViewById(R.id.revoke_btn).performClick();
        positive(dialog());
        await(() -> students.getChildCount() == 1);
        // After revoke the remaining row is the other student, and the bound browser is refused.
        assertEquals("403", browse(link, second[1])[0]);
    }

    /**
     * Calls made straight through ApiClient: update, reorder, access checks by role, delete.
     */
    @Test
    public void apiCallsWithoutAScreen() {
        ownerWithCourse();
        upload(file("one.wav", wav(1000)), "One");
        upload(file("two.wav", wav(2000)), "Two");
        ok(cb -> api.courseUpdate(courseId, "Ragas II", "Deeper", cb));
        JSONArray l = course().optJSONArray("lessons");
        // The two lesson ids are swapped, so lesson "Two" comes first in the next courseGet.
        ok(cb -> api.lessonsReorder(courseId, Arrays.asList(
                l.optJSONObject(1).optString("id"), l.optJSONObject(0).optString("id")), cb));
        JSONObject c = course();
        assertEquals("Ragas II Deeper Two", c.optString("title") + " " + c.optString("description") + " "
                + c.optJSONArray("lessons").optJSONObject(0).optString("title"));
        assertEquals("owner", ok(cb -> api.courseAccessCheck(courseId, cb)).optString("access"));
        ok(cb -> api.coursePublish(courseId, true, cb));
        follower();
        // Same call, now as a follower without a grant, gives "locked" instead of "owner".
        assertEquals("locked", ok(cb -> api.courseAccessCheck(courseId, cb)).optString("access"));
        TestSupport.signIn(ctx, owner);
        ok(cb -> api.courseDelete(courseId, cb));
        assertEquals(0, ok(cb -> api.coursesList(cb)).optJSONArray("mine").length());
    }

    /**
     * Sets up a half-done upload on the server, then checks that the uploader recovers from the
     * offset conflict, and that it aborts when the provider sends more bytes than it announced.
     */
    @Test
    public void uploadResyncsToTheServersOffsetAndAbortsOnARejection() throws Exception {
        ownerWithCourse();
        byte[] bytes = wav(204_800);
        // An earlier run stopped after one 64 KB chunk: the server holds 65536 bytes, the app starts at 0.
        String id = init("alap.wav", bytes.length).optString("upload_id");
        // Sends the first 65536 bytes as chunk 0, so the server's offset no longer matches an
        // uploader that starts at 0.
        http(Config.API_BASE + "course_upload.php?action=chunk&upload_id=" + id + "&offset=0", Arrays.copyOf(bytes, 65536));
        assertEquals("Lesson added", upload(file("alap.wav", bytes), "Alap"));
        // Reads the server's request log to confirm that the uploader's chunk at offset 0 for this
        // upload id got a 409 before it resumed.
        assertTrue(Files.readString(new File("stubs/run/api.log").toPath()).contains("upload_id=" + id + "&offset=0 409"));
        // The stored lesson downloads equal to the source, so no byte was lost or repeated across
        // the resync.
        assertArrayEquals(bytes, http(course().optJSONArray("lessons").optJSONObject(0).optString("url"), null));

        // The provider says 100000 bytes but gives more: the server rejects the 2nd chunk and the app aborts.
        assertEquals("failed: More data than announced", upload(Uri.parse("content://" + AUTH + "/alap.wav?size=100000"), "Cut"));
        // A new init for the same name and size reports nothing received, so the aborted upload is
        // not offered for resuming.
        assertEquals(0, init("alap.wav", 100_000).optLong("received"));
    }

    // ── helpers ────────────────────────────────────────────────────────────

    private void ownerWithCourse() {
        // Creates a signed-in owner with a paid course titled Ragas described as Basics, and
        // stores the id in courseId.
        owner = TestSupport.newAccount("own");
        TestSupport.signIn(ctx, owner);
        courseId = ok(cb -> api.courseCreate("Ragas", "Basics", true, cb)).optString("id");
    }

    /** A fresh account, signed in, following the owner. */
    private JSONObject follower() {
        // Leaves the follower signed in, so later API calls and screens run as the follower until
        // the owner is signed in again.
        JSONObject fan = TestSupport.newAccount("fan");
        TestSupport.signIn(ctx, fan);
        ok(cb -> api.setFollowing(uid(owner), true, cb));
        return fan;
    }

    /**
     * Builds MainActivity, switches the bottom navigation to the courses tab and idles the looper
     * so the tab's views and first requests exist.
     */
    private MainActivity coursesTab() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.bottom_nav)).setSelectedItemId(R.id.nav_courses);
        ShadowLooper.idleMainLooper();
        return main;
    }

    private CourseActivity courseScreen() {
        // Builds the screen for courseId, passing an empty string as the third argument of
        // CourseActivity.intent.
        return Robolectric.buildActivity(CourseActivity.class, CourseActivity.intent(ctx, courseId, "")).setup().get();
    }

    /**
     * Current course JSON as the signed-in account sees it, including the "lessons" array.
     */
    private JSONObject course() { return ok(cb -> api.courseGet(courseId, cb)); }

    private static String uid(JSONObject account) { return account.optJSONObject("user").optString("id"); }

    /** LessonUploader's result: its message, after "failed: " when it failed. */
    private String upload(Uri uri, String title) {
        // The callback may arrive on another thread, so the result goes through an AtomicReference
        // and is polled until it is set.
        AtomicReference<String> done = new AtomicReference<>();
        LessonUploader.upload(ctx, courseId, title, uri, new LessonUploader.Cb() {
            // Progress is ignored; only the final outcome is returned, such as "Lesson added" or
            // "failed: More data than announced".
            @Override public void progress(int pct) {}
            @Override public void done(boolean ok, String message) { done.set((ok ? "" : "failed: ") + message); }
        });
        await(() -> done.get() != null);
        return done.get();
    }

    /**
     * Returns the JSONObject reply of the given ApiClient call, run through TestSupport.ok.
     */
    private static JSONObject ok(Consumer<ApiClient.Cb<JSONObject>> call) { return TestSupport.ok(call); }

    /** An upload begun straight on course_upload.php, as an earlier run of the app left it. */
    private JSONObject init(String name, long size) throws Exception {
        // JSON body with action, course_id, filename and total_size; the reply gives upload_id and
        // a received count.
        String b = new JSONObject().put("action", "init").put("course_id", courseId).put("filename", name).put("total_size", size).toString();
        return new JSONObject(new String(http(Config.API_BASE + "course_upload.php", b.getBytes()), StandardCharsets.UTF_8));
    }

    /** GET (body null) or POST with the bearer token; the reply. */
    private byte[] http(String url, byte[] body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Sends the current session token; after Session.clear the header carries whatever
        // Session.token now returns.
        c.setRequestProperty("Authorization", "Bearer " + Session.token(ctx));
        if (body != null) {
            c.setDoOutput(true);
            // Setting doOutput makes HttpURLConnection send a POST; the try block closes the
            // stream, which ends the request body.
            try (OutputStream os = c.getOutputStream()) { os.write(body); }
        }
        // Replies of 400 and above are read from the error stream, so callers get the body of a
        // refusal instead of an IOException.
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) { return in.readAllBytes(); }
    }

    /** Opens url in a browser holding cookie (null: a device that never opened it): status, cookie, body. */
    private static String[] browse(String url, String cookie) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // With no cookie, the request looks like a device opening the link for the first time.
        if (cookie != null) c.setRequestProperty("Cookie", cookie);
        // Reading a header makes the connection send the request, so the reply is already in hand
        // when the status is read below.
        String set = c.getHeaderField("Set-Cookie");
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            // Only the name=value part of Set-Cookie is kept; with no new cookie the one sent is
            // returned, so callers can chain calls.
            return new String[] {String.valueOf(c.getResponseCode()), set == null ? cookie : set.split(";")[0],
                    new String(in.readAllBytes(), StandardCharsets.ISO_8859_1)};
        }
    }

    /** A mono 16-bit 8 kHz WAV with n bytes of samples (204800 bytes: 12.8 s). */
    private static byte[] wav(int n) {
        // 44 header bytes come before the samples; WAV fields are little-endian.
        ByteBuffer b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
        // RIFF size is 36 + n (the whole file minus 8), then a 16-byte PCM fmt chunk: format 1,
        // one channel, 8000 Hz, 16000 bytes per second, block align 2, 16 bits.
        b.put("RIFF".getBytes()).putInt(36 + n).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(n);
        // Fills the samples with a repeating pattern instead of zeros, so a shifted or repeated
        // chunk would change the bytes that are compared.
        for (int i = 0; i < n; i++) b.put((byte) (i * 7));
        return b.array();
    }

    /** Puts bytes in the cache dir and returns the provider's uri for them. */
    private Uri file(String name, byte[] bytes) {
        // Overwrites any earlier file with the same name; failures become AssertionError so
        // callers need not declare exceptions.
        try { Files.write(new File(ctx.getCacheDir(), name).toPath(), bytes); } catch (Exception e) { throw new AssertionError(e); }
        return Uri.parse("content://" + AUTH + "/" + name);
    }

    private static String text(View row, int id) { return ((TextView) row.findViewById(id)).getText().toString(); }

    /**
     * Idles the main looper first so a dialog posted by a click is showing, then returns the
     * latest dialog shown.
     */
    private static AlertDialog dialog() {
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Clicks the dialog's positive button; its listener runs from the main looper. */
    private static void positive(AlertDialog d) {
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Returns the dialog's EditTexts in layout order, so index 0 is the first field, for example a
     * title or a name.
     */
    private static List<EditText> edits(AlertDialog d) { return find(d.getWindow().getDecorView(), EditText.class); }

    /** The views of class cls in v's tree, in order. */
    private static <T> List<T> find(View v, Class<T> cls) {
        List<T> out = new ArrayList<>();
        // A matching view is not searched further, so a match nested inside another match is left
        // out.
        if (cls.isInstance(v)) out.add(cls.cast(v));
        else if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(find(((ViewGroup) v).getChildAt(i), cls));
        return out;
    }

    /** The next activity a started (of class cls when given), waiting for the API reply that starts it. */
    private static Intent started(Activity a, Class<?> cls) {
        // Waits without consuming, then takes the intent, so it is not returned again by a later
        // call.
        await(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent i = shadowOf(a).getNextStartedActivity();
        // A null cls skips the component check, as for the share chooser.
        if (cls != null) assertEquals(cls.getName(), i.getComponent().getClassName());
        return i;
    }

    /** Opens the popup menu of button and clicks its item i. */
    private static void popupItem(Activity a, View button, int i) {
        button.performClick();
        ShadowLooper.idleMainLooper();
        // The popup is the newest window added to the activity's window manager, and its list is
        // the first ListView inside it.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(a.getWindowManager())).getViews();
        ListView lv = find(windows.get(windows.size() - 1), ListView.class).get(0);
        // Builds the item view from the adapter and clicks it, which sends the same click a tap on
        // the menu row would.
        lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, lv.getAdapter().getItemId(i));
        ShadowLooper.idleMainLooper();
    }
}
