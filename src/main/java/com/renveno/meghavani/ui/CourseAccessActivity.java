/*
 * Manages which users can open one paid course, listing current students and letting the user add
 * and remove them and reset their device access. The student list is fetched in load on every
 * resume and again after each successful grant, invite or revoke, so rows come from the server
 * rather than being edited locally. Students can be added by typed username, by picking from
 * followers, or through a name plus email or mobile invite. Each row offers revoke after
 * confirmation, sharing an access link through the system share sheet, and a menu to reset device
 * access.
 */
package com.renveno.meghavani.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renveno.meghavani.R;
import com.renveno.meghavani.model.User;
import com.renveno.meghavani.net.ApiClient;

import org.json.JSONObject;

/**
 * Paid-course access list.
 * Lets the user add students (by username, from followers, or by email/mobile invite),
 * see who has access, revoke it, share an access link, and unlock a new device.
 */
public class CourseAccessActivity extends AppCompatActivity {

    /**
     * Extra holding the id of the course whose access list is managed; it is read once in onCreate
     * and sent with every request.
     */
    private static final String EXTRA_COURSE_ID = "course_id";

    public static Intent intent(Context c, String courseId) {
        return new Intent(c, CourseAccessActivity.class).putExtra(EXTRA_COURSE_ID, courseId);
    }

    private String courseId;
    private ApiClient api;
    private StudentAdapter adapter;
    /**
     * Visible only when the last loaded student list was empty.
     */
    private TextView empty;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_course_access);
        setTitle(R.string.manage_paid_list);

        courseId = getIntent().getStringExtra(EXTRA_COURSE_ID);
        api = new ApiClient(this);
        empty = findViewById(R.id.students_empty);
        adapter = new StudentAdapter();
        RecyclerView rv = findViewById(R.id.students);
        rv.setLayoutManager(new LinearLayoutManager(this));
        rv.setAdapter(adapter);

        EditText uname = findViewById(R.id.username_input);
        findViewById(R.id.grant_btn).setOnClickListener(v -> {
            // Strips one leading @, so @name and name refer to the same user; input that is empty
            // after trimming sends nothing.
            String u = uname.getText().toString().trim().replaceFirst("^@", "");
            if (u.isEmpty()) return;
            grant(null, u);
            // Cleared as soon as the request is sent, before the reply, so a failed grant leaves
            // the field empty and the error only in a toast.
            uname.setText("");
        });
        findViewById(R.id.pick_follower_btn).setOnClickListener(v -> pickFollower());
        findViewById(R.id.invite_email_btn).setOnClickListener(v -> promptInvite());
    }

    @Override
    protected void onResume() {
        super.onResume();
        load();
    }

    private void load() {
        // Replaces the whole list with the server reply; on error the previous rows stay on
        // screen.
        api.courseStudents(courseId, new ApiClient.Cb<java.util.List<User>>() {
            @Override public void ok(java.util.List<User> res) {
                adapter.set(res);
                empty.setVisibility(res.isEmpty() ? View.VISIBLE : View.GONE);
            }
            @Override public void err(String message) {
                Toast.makeText(CourseAccessActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Callers here pass one of userId and username and null for the other: the username box passes
     * a name, the follower picker passes an id.
     */
    private void grant(String userId, String username) {
        api.courseGrant(courseId, userId, username, new ApiClient.Cb<JSONObject>() {
            @Override public void ok(JSONObject res) {
                JSONObject student = res.optJSONObject("user");
                // A missing following flag counts as true, so only an explicit false shows the
                // not-following notice; either outcome reloads the list.
                if (student != null && !student.optBoolean("following", true)) {
                    Toast.makeText(CourseAccessActivity.this,
                            getString(R.string.granted_not_following, student.optString("username")),
                            Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(CourseAccessActivity.this, R.string.added_to_paid_list, Toast.LENGTH_SHORT).show();
                }
                load();
            }
            @Override public void err(String message) {
                Toast.makeText(CourseAccessActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * The display name falls back to the username when the name is empty, so name must not be
     * null. The list reloads only after the server confirms the removal.
     */
    private void confirmRevoke(User u) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.remove_access)
                .setMessage(getString(R.string.remove_access_confirm, u.name.isEmpty() ? u.username : u.name))
                .setPositiveButton(R.string.remove, (d, w) -> api.courseRevoke(courseId, u.id,
                        new ApiClient.Cb<JSONObject>() {
                            @Override public void ok(JSONObject res) { load(); }
                            @Override public void err(String m) {
                                Toast.makeText(CourseAccessActivity.this, m, Toast.LENGTH_LONG).show();
                            }
                        }))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Asks the server for a link for this student and hands it to a text share chooser; a reply
     * with no url shares an empty string in its place.
     */
    private void shareLink(User u) {
        api.courseShareLink(courseId, u.id, new ApiClient.Cb<JSONObject>() {
            @Override public void ok(JSONObject res) {
                String url = res.optString("url");
                String name = u.name.isEmpty() ? u.username : u.name;
                Intent send = new Intent(Intent.ACTION_SEND)
                        .setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, getString(R.string.share_link_text, name, url));
                startActivity(Intent.createChooser(send, getString(R.string.share_link)));
            }
            @Override public void err(String m) {
                Toast.makeText(CourseAccessActivity.this, m, Toast.LENGTH_LONG).show();
            }
        });
    }

    /** Overflow menu on each student row - currently just the one "unlock new device" item. */
    private void shareMenu(View anchor, User u) {
        // Menu id 1 exists only in this popup and is checked in the listener below; any other id
        // is reported as unhandled.
        PopupMenu menu = new PopupMenu(this, anchor);
        menu.getMenu().add(0, 1, 0, R.string.unlock_new_device);
        menu.setOnMenuItemClickListener(item -> {
            if (item.getItemId() != 1) return false;
            String name = u.name.isEmpty() ? u.username : u.name;
            // The reset is sent only after the user confirms. Success just shows a toast and does
            // not reload, because the student list itself is unchanged.
            new AlertDialog.Builder(this)
                    .setTitle(R.string.unlock_new_device)
                    .setMessage(getString(R.string.unlock_new_device_help, name))
                    .setPositiveButton(R.string.unlock_new_device, (d, w) -> api.courseShareReset(courseId, u.id,
                            new ApiClient.Cb<JSONObject>() {
                                @Override public void ok(JSONObject res) {
                                    Toast.makeText(CourseAccessActivity.this, R.string.unlock_new_device_done, Toast.LENGTH_LONG).show();
                                }
                                @Override public void err(String m) {
                                    Toast.makeText(CourseAccessActivity.this, m, Toast.LENGTH_LONG).show();
                                }
                            }))
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
            return true;
        });
        menu.show();
    }

    private void pickFollower() {
        api.followers(new ApiClient.Cb<java.util.List<User>>() {
            @Override public void ok(java.util.List<User> users) {
                // An empty follower list shows a message instead of opening an empty chooser.
                if (users.isEmpty()) {
                    Toast.makeText(CourseAccessActivity.this, R.string.no_followers_yet, Toast.LENGTH_LONG).show();
                    return;
                }
                String[] labels = new String[users.size()];
                for (int i = 0; i < users.size(); i++) {
                    User u = users.get(i);
                    // Labels read as name (@username), or repeat the username when no name is set.
                    labels[i] = (u.name.isEmpty() ? u.username : u.name) + " (@" + u.username + ")";
                }
                // The chosen index maps back into the same users list, and grant is called by id
                // with no username.
                new AlertDialog.Builder(CourseAccessActivity.this)
                        .setTitle(R.string.choose_from_followers)
                        .setItems(labels, (d, which) -> grant(users.get(which).id, null))
                        .show();
            }
            @Override public void err(String m) {
                Toast.makeText(CourseAccessActivity.this, m, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void promptInvite() {
        EditText name = new EditText(this);
        name.setHint(R.string.invite_name_hint);
        EditText email = new EditText(this);
        email.setHint(R.string.invite_email_hint);
        email.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        EditText mobile = new EditText(this);
        mobile.setHint(R.string.invite_mobile_hint);
        mobile.setInputType(android.text.InputType.TYPE_CLASS_PHONE);

        // Converts 16dp to pixels: at density 2.0 this gives 32px side padding and a 16px top
        // inset.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(pad, pad / 2, pad, 0);
        form.addView(name, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        form.addView(email, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        form.addView(mobile, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        new AlertDialog.Builder(this)
                .setTitle(R.string.invite_by_email)
                .setMessage(R.string.invite_by_email_help)
                .setView(form)
                .setPositiveButton(R.string.invite, (d, w) -> {
                    String nameText = name.getText().toString().trim();
                    String emailText = email.getText().toString().trim();
                    String mobileText = mobile.getText().toString().trim();
                    // An empty name closes the dialog with no message. Otherwise at least one of
                    // email and mobile is required, and either one alone is enough.
                    if (nameText.isEmpty()) return;
                    if (emailText.isEmpty() && mobileText.isEmpty()) {
                        Toast.makeText(this, R.string.invite_email_or_mobile_required, Toast.LENGTH_LONG).show();
                        return;
                    }
                    invite(nameText, emailText, mobileText);
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * All three fields arrive trimmed; an empty email or mobile is passed as an empty string, not
     * null.
     */
    private void invite(String name, String email, String mobile) {
        api.courseInvite(courseId, name, email, mobile, new ApiClient.Cb<JSONObject>() {
            @Override public void ok(JSONObject res) {
                // A false or missing created flag selects the existing-account message, which
                // shows the returned username; if there is no user object, the name shown is
                // empty.
                boolean created = res.optBoolean("created", false);
                JSONObject u = res.optJSONObject("user");
                Toast.makeText(CourseAccessActivity.this,
                        created ? getString(R.string.invited_new_account)
                                : getString(R.string.invited_existing_account, u == null ? "" : u.optString("username")),
                        Toast.LENGTH_LONG).show();
                load();
            }
            @Override public void err(String message) {
                Toast.makeText(CourseAccessActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    private class StudentAdapter extends RecyclerView.Adapter<StudentHolder> {
        /**
         * Holds its own copy, so later changes to the list passed to set do not reach the rows
         * until set is called again.
         */
        private final java.util.List<User> items = new java.util.ArrayList<>();

        void set(java.util.List<User> users) {
            items.clear();
            items.addAll(users);
            notifyDataSetChanged();
        }

        @Override public StudentHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new StudentHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_student, parent, false));
        }

        @Override public void onBindViewHolder(StudentHolder h, int pos) {
            User u = items.get(pos);
            h.name.setText(u.name.isEmpty() ? u.username : u.name);
            h.username.setText(getString(R.string.at_username, u.username));
            // Click handlers are rebound on every bind so that a recycled row acts on the user it
            // now shows.
            h.revoke.setOnClickListener(v -> confirmRevoke(u));
            h.share.setOnClickListener(v -> shareLink(u));
            h.shareMenu.setOnClickListener(v -> shareMenu(v, u));
        }

        @Override public int getItemCount() { return items.size(); }
    }

    /**
     * Static and holding only views; the adapter wires all behaviour at bind time.
     */
    static class StudentHolder extends RecyclerView.ViewHolder {
        final TextView name, username;
        final View revoke;
        final View share;
        final View shareMenu;
        StudentHolder(View v) {
            super(v);
            name = v.findViewById(R.id.student_name);
            username = v.findViewById(R.id.student_username);
            revoke = v.findViewById(R.id.revoke_btn);
            share = v.findViewById(R.id.share_btn);
            shareMenu = v.findViewById(R.id.share_menu_btn);
        }
    }
}
