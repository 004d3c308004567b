/*
 * Shows one course fetched from the server, lets the viewer open its lessons, and adds owner
 * controls or a locked preview depending on the "access" field. onResume calls load, which fetches
 * the course and hands it to bind. bind fills the shared fields, shows or hides views, and calls
 * renderLessons to rebuild every lesson row. Rename and delete reload the course after they
 * succeed, while the publish and paid switches reload only after they fail. Adding a lesson takes
 * two steps: a dialog stores pendingLessonTitle, then the file picker's result passes that title
 * and the chosen Uri to LessonUploadService.
 */
package com.renveno.meghavani.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;

import com.google.android.material.materialswitch.MaterialSwitch;
import com.renveno.meghavani.R;
import com.renveno.meghavani.net.ApiClient;
import com.renveno.meghavani.service.LessonUploadService;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One course and its lessons, or a locked preview when access == "locked".
 * Owner-only bits (renaming, deleting, uploading, publishing) appear
 * only when access == "owner".
 */
public class CourseActivity extends AppCompatActivity {
    /**
     * intent() writes these keys and onCreate reads them, so both must use the same constants.
     */
    private static final String EXTRA_ID = "course_id";
    private static final String EXTRA_TITLE = "title";

    /** Opens a course; {@code title} shows before load so the bar isn't blank. */
    public static Intent intent(Context c, String id, String title) {
        return new Intent(c, CourseActivity.class)
                .putExtra(EXTRA_ID, id)
                .putExtra(EXTRA_TITLE, title);
    }

    private ApiClient api;
    private String courseId;
    private String access = "";
    private boolean isPaid;
    private boolean isPublished;
    private String ownerId, ownerName, ownerUsername;
    private boolean binding;     // suppress switch callbacks while we set state

    private LinearLayout lessonsContainer;
    private TextView lessonsEmpty, ownerLine, descriptionView;
    private View lockedBox, ownerBox, addLessonBtn;
    private TextView lockedMessage;
    private MaterialSwitch publishedSwitch, paidSwitch;

    /** The title the user typed for the lesson they're uploading. */
    private String pendingLessonTitle;

    /**
     * Registered as a field initializer so registration happens before the activity starts, as the
     * Activity Result API requires; a null uri means the picker was cancelled and nothing is
     * uploaded.
     */
    private final ActivityResultLauncher<String[]> pickFile = registerForActivityResult(
            new ActivityResultContracts.OpenDocument(), uri -> {
                if (uri != null) startUpload(uri);
            });

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_course);
        courseId = getIntent().getStringExtra(EXTRA_ID);
        // The picker may outlive this instance: its result then needs the title typed before.
        if (b != null) pendingLessonTitle = b.getString("pending_lesson_title");
        setTitle(getIntent().getStringExtra(EXTRA_TITLE));
        api = new ApiClient(this);

        lessonsContainer = findViewById(R.id.lessons_container);
        lessonsEmpty = findViewById(R.id.lessons_empty);
        ownerLine = findViewById(R.id.course_owner);
        descriptionView = findViewById(R.id.course_description);
        lockedBox = findViewById(R.id.locked_box);
        lockedMessage = findViewById(R.id.locked_message);
        ownerBox = findViewById(R.id.owner_box);
        addLessonBtn = findViewById(R.id.add_lesson_btn);
        publishedSwitch = findViewById(R.id.published_switch);
        paidSwitch = findViewById(R.id.paid_switch);

        addLessonBtn.setOnClickListener(v -> promptAddLesson());
        findViewById(R.id.manage_access_btn).setOnClickListener(v ->
                startActivity(CourseAccessActivity.intent(this, courseId)));
        findViewById(R.id.message_owner_btn).setOnClickListener(v -> messageOwner());

        // Because of the binding check, only user toggles reach the server, and the setChecked
        // calls in bind send nothing; if the request fails, the toast callback reloads and the
        // switch returns to the server's value.
        publishedSwitch.setOnCheckedChangeListener((btn, checked) -> {
            if (binding) return;
            api.coursePublish(courseId, checked, toast(R.string.saved));
        });
        paidSwitch.setOnCheckedChangeListener((btn, checked) -> {
            if (binding) return;
            api.courseSetPaid(courseId, checked, toast(R.string.saved));
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // Pairs with the restore in onCreate; without it, a recreated activity would hand a null
        // title to startUpload when the picker result arrives.
        out.putString("pending_lesson_title", pendingLessonTitle);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so returning from CourseAccessActivity, a lesson screen or the
        // file picker re-reads the course.
        load();
    }

    private void load() {
        api.courseGet(courseId, new ApiClient.Cb<JSONObject>() {
            @Override public void ok(JSONObject course) { bind(course); }
            @Override public void err(String m) {
                Toast.makeText(CourseActivity.this, m, Toast.LENGTH_LONG).show();
                // A failed fetch closes the screen instead of leaving it half-filled with the
                // placeholder title.
                finish();
            }
        });
    }

    private void bind(JSONObject c) {
        // Stays true until the last line of bind, so the setChecked calls below fire the switch
        // listeners but are ignored.
        binding = true;
        access = c.optString("access");
        isPaid = c.optBoolean("is_paid");
        isPublished = c.optBoolean("is_published");
        ownerId = c.optString("owner_id");
        ownerName = c.optString("owner_name");
        ownerUsername = c.optString("owner_username");

        boolean owner = "owner".equals(access);
        // Falls back to the username when the display name is empty; for example, an empty
        // owner_name with username "abc" gives "@abc".
        String who = ownerName.isEmpty() ? "@" + ownerUsername : ownerName;

        setTitle(c.optString("title"));
        ownerLine.setText(owner
                ? getString(R.string.your_course) : getString(R.string.published_by, who));

        String desc = c.optString("description");
        descriptionView.setVisibility(desc.isEmpty() ? View.GONE : View.VISIBLE);
        descriptionView.setText(desc);

        ownerBox.setVisibility(owner ? View.VISIBLE : View.GONE);
        addLessonBtn.setVisibility(owner ? View.VISIBLE : View.GONE);
        // Both switches are set even for non-owners, because ownerBox hides them anyway; the
        // binding flag keeps these calls from being sent to the server.
        publishedSwitch.setChecked(isPublished);
        paidSwitch.setChecked(isPaid);

        boolean locked = "locked".equals(access);
        lockedBox.setVisibility(locked ? View.VISIBLE : View.GONE);
        if (locked) {
            lockedMessage.setText(getString(R.string.course_locked_message, who));
        }

        // Any access value other than "locked", including "owner", counts as unlocked here; owner
        // only decides whether the lesson menus appear.
        renderLessons(c.optJSONArray("lessons"), owner, !locked);
        binding = false;
    }

    /**
     * Lessons render for everyone able to see this screen; only the owner can
     * act on them. A locked viewer can't even open what's there.
     */
    private void renderLessons(JSONArray lessons, boolean owner, boolean unlocked) {
        lessonsContainer.removeAllViews();
        // A missing "lessons" array is treated as zero lessons, so the empty message shows instead
        // of a crash.
        int n = lessons == null ? 0 : lessons.length();
        lessonsEmpty.setVisibility(n == 0 ? View.VISIBLE : View.GONE);
        // Owners are prompted that nothing has been added yet, and everyone else is told nothing
        // is published.
        lessonsEmpty.setText(owner ? R.string.no_lessons_yet : R.string.no_lessons_published);

        for (int i = 0; i < n; i++) {
            JSONObject l = lessons.optJSONObject(i);
            // Entries that are not JSON objects are skipped, so n can exceed the number of rows
            // shown.
            if (l == null) continue;
            // Passing the container but not attaching gives the row its layout params; the row is
            // added explicitly at the end of the loop.
            View row = getLayoutInflater().inflate(R.layout.item_lesson, lessonsContainer, false);
            String kind = l.optString("kind");

            ((ImageView) row.findViewById(R.id.lesson_icon)).setImageResource(iconFor(kind));
            ((TextView) row.findViewById(R.id.lesson_title)).setText(l.optString("title"));
            ((TextView) row.findViewById(R.id.lesson_detail)).setText(
                    detailFor(kind, l.optLong("size"), l.optInt("duration_secs", 0)));

            // A row opens only when the course is unlocked and the lesson has a non-empty url; any
            // other row, including an unlocked lesson without a url, just shows the lesson_locked
            // toast.
            String url = l.optString("url", "");
            if (unlocked && !url.isEmpty()) {
                row.setOnClickListener(v -> open(l, kind, url));
            } else {
                row.setOnClickListener(v ->
                        Toast.makeText(this, R.string.lesson_locked, Toast.LENGTH_SHORT).show());
            }

            View menu = row.findViewById(R.id.lesson_menu);
            // For non-owners the menu keeps whatever visibility the item layout inflates with and
            // gets no click listener.
            if (owner) {
                menu.setVisibility(View.VISIBLE);
                menu.setOnClickListener(v -> lessonMenu(v, l));
            }
            lessonsContainer.addView(row);
        }
    }

    private void open(JSONObject lesson, String kind, String url) {
        // Only "pdf" goes to the PDF screen; every other kind goes to the player, with the video
        // flag true only for "video", so audio and unknown kinds play as non-video.
        if ("pdf".equals(kind)) {
            startActivity(PdfLessonActivity.intent(this, lesson.optString("title"), url));
        } else {
            startActivity(LessonPlayerActivity.intent(
                    this, lesson.optString("title"), url, "video".equals(kind)));
        }
    }

    private static int iconFor(String kind) {
        if ("video".equals(kind)) return R.drawable.ic_lesson_video;
        if ("pdf".equals(kind))   return R.drawable.ic_lesson_pdf;
        // Any kind that is neither "video" nor "pdf", including an empty one, gets the audio icon,
        // which matches the fallback label in detailFor.
        return R.drawable.ic_lesson_audio;
    }

    private String detailFor(String kind, long size, int secs) {
        String kindLabel = getString("video".equals(kind) ? R.string.kind_video
                : "pdf".equals(kind) ? R.string.kind_pdf : R.string.kind_audio);
        // Sizes of 1,048,576 bytes and up show one decimal in MB, so 5,767,168 bytes gives "5.5
        // MB"; smaller sizes show whole KB with a floor of 1, so 300 bytes and 0 bytes both give
        // "1 KB".
        String sizeLabel = size >= 1_048_576
                ? String.format(Locale.getDefault(), "%.1f MB", size / 1_048_576.0)
                : String.format(Locale.getDefault(), "%d KB", Math.max(1, size / 1024));
        // Duration shown as m:ss when known.
        if (secs > 0) {
            // Seconds are split into minutes and zero-padded seconds, so 125 gives "2:05"; a
            // missing or zero duration leaves this part out.
            String len = String.format(Locale.getDefault(), "%d:%02d", secs / 60, secs % 60);
            return kindLabel + " · " + len + " · " + sizeLabel;
        }
        return kindLabel + " · " + sizeLabel;
    }

    private void lessonMenu(View anchor, JSONObject lesson) {
        PopupMenu menu = new PopupMenu(this, anchor);
        // Item ids 1 and 2 are the values the click listener below matches on.
        menu.getMenu().add(0, 1, 0, R.string.rename);
        menu.getMenu().add(0, 2, 1, R.string.delete);
        menu.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == 1) {
                promptRename(lesson);
                return true;
            } else if (item.getItemId() == 2) {
                confirmDelete(lesson);
                return true;
            }
            // Any other id is reported as unhandled.
            return false;
        });
        menu.show();
    }

    private void promptRename(JSONObject lesson) {
        EditText input = new EditText(this);
        input.setText(lesson.optString("title"));
        new AlertDialog.Builder(this)
                .setTitle(R.string.rename)
                .setView(pad(input))
                .setPositiveButton(R.string.save, (d, w) -> {
                    String t = input.getText().toString().trim();
                    // A blank title closes the dialog without sending anything.
                    if (t.isEmpty()) return;
                    // On success reload() fetches the course again, so the new title comes from
                    // the server.
                    api.lessonRename(lesson.optString("id"), t, reload());
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void confirmDelete(JSONObject lesson) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.delete_lesson)
                .setMessage(getString(R.string.delete_lesson_confirm, lesson.optString("title")))
                .setPositiveButton(R.string.delete, (d, w) ->
                        api.lessonDelete(lesson.optString("id"), reload()))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void promptAddLesson() {
        EditText input = new EditText(this);
        input.setHint(R.string.lesson_title_hint);
        new AlertDialog.Builder(this)
                .setTitle(R.string.add_lesson)
                .setMessage(R.string.add_lesson_help)
                .setView(pad(input))
                .setPositiveButton(R.string.choose_file, (d, w) -> {
                    // Kept in a field because the title is needed later in the picker callback,
                    // not in this dialog; a blank entry becomes the untitled_lesson string.
                    pendingLessonTitle = input.getText().toString().trim();
                    if (pendingLessonTitle.isEmpty()) {
                        pendingLessonTitle = getString(R.string.untitled_lesson);
                    }
                    // The picker allows any audio type, MP4 video and PDF, which match the three
                    // kinds handled in iconFor and open.
                    pickFile.launch(new String[]{"audio/*", "video/mp4", "application/pdf"});
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void startUpload(Uri uri) {
        // Nothing reloads here; the toast only confirms that the file was handed to the service.
        LessonUploadService.start(this, courseId, pendingLessonTitle, uri);
        Toast.makeText(this, R.string.upload_started, Toast.LENGTH_LONG).show();
    }

    /** Opens a DM with the owner. */
    private void messageOwner() {
        // ownerId stays null until the first bind, and may be empty if the server omits it; in
        // either case the tap does nothing.
        if (ownerId == null || ownerId.isEmpty()) return;
        startActivity(ChatActivity.intent(this, ownerId, ownerName, ownerUsername));
    }

    private View pad(View content) {
        // Converts 16dp to pixels, so a density of 2.0 gives 32px on the sides, 16px on top and
        // nothing at the bottom.
        int p = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout box = new LinearLayout(this);
        box.setPadding(p, p / 2, p, 0);
        box.addView(content, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return box;
    }

    /**
     * Used by rename and delete: success reloads the course, while failure only shows the message
     * and leaves the screen as it was.
     */
    private ApiClient.Cb<JSONObject> reload() {
        return new ApiClient.Cb<JSONObject>() {
            @Override public void ok(JSONObject o) { load(); }
            @Override public void err(String m) {
                Toast.makeText(CourseActivity.this, m, Toast.LENGTH_LONG).show();
            }
        };
    }

    /**
     * Used by the switches: success shows okMsg without reloading, because the switch already
     * shows the new state.
     */
    private ApiClient.Cb<JSONObject> toast(int okMsg) {
        return new ApiClient.Cb<JSONObject>() {
            @Override public void ok(JSONObject o) {
                Toast.makeText(CourseActivity.this, okMsg, Toast.LENGTH_SHORT).show();
            }
            @Override public void err(String m) {
                Toast.makeText(CourseActivity.this, m, Toast.LENGTH_LONG).show();
                load();   // snap the switches back to truth
            }
        };
    }
}
