/*
 * Lists the courses the user owns and the courses they follow, opens CourseActivity when a row is
 * tapped, and creates new courses. onViewCreated finds the containers, and onResume calls load,
 * which fetches both lists in one request and rebuilds them. The new-course dialog calls create,
 * which on success reloads the list and opens the new course. Each server callback checks isAdded
 * first, because the response can arrive after the fragment has been detached.
 */
package com.renveno.meghavani.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.materialswitch.MaterialSwitch;
import com.renveno.meghavani.R;
import com.renveno.meghavani.net.ApiClient;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Courses: what I own, and what I follow.
 *
 * Following courses that need an unlock are marked with a lock.
 */
public class CoursesFragment extends Fragment {

    /**
     * Found in onViewCreated and used by the render methods, which run only after the isAdded
     * check in load.
     */
    private LinearLayout myContainer, followingContainer;
    private TextView myEmpty, followingEmpty;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inf, @Nullable ViewGroup parent,
                             @Nullable Bundle saved) {
        return inf.inflate(R.layout.fragment_courses, parent, false);
    }

    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle saved) {
        myContainer = v.findViewById(R.id.my_container);
        followingContainer = v.findViewById(R.id.following_container);
        myEmpty = v.findViewById(R.id.my_empty);
        followingEmpty = v.findViewById(R.id.following_empty);
        v.findViewById(R.id.new_course_btn).setOnClickListener(x -> promptNewCourse());
    }

    @Override
    public void onResume() {
        super.onResume();
        load();   // comes back here after opening a course, so re-read
    }

    private void load() {
        new ApiClient(requireContext()).coursesList(new ApiClient.Cb<JSONObject>() {
            @Override public void ok(JSONObject r) {
                // Without this check, requireContext, getString and getLayoutInflater in the
                // render methods would fail once the fragment has been detached.
                if (!isAdded()) return;
                renderMine(r.optJSONArray("mine"));
                renderFollowing(r.optJSONArray("following"));
            }
            @Override public void err(String m) {
                if (isAdded()) Toast.makeText(requireContext(), m, Toast.LENGTH_LONG).show();
            }
        });
    }

    // ── My courses ─────────────────────────────────────────────────────────

    private void renderMine(JSONArray courses) {
        myContainer.removeAllViews();
        // A missing array counts as empty and shows myEmpty.
        int n = courses == null ? 0 : courses.length();
        myEmpty.setVisibility(n == 0 ? View.VISIBLE : View.GONE);

        for (int i = 0; i < n; i++) {
            JSONObject c = courses.optJSONObject(i);
            if (c == null) continue;
            View row = getLayoutInflater().inflate(R.layout.item_course, myContainer, false);

            ((TextView) row.findViewById(R.id.course_title)).setText(c.optString("title"));

            int lessons = c.optInt("lessons");
            // An unpublished course shows as a draft whether or not it is paid; a published course
            // shows as paid or public according to is_paid.
            String state = getString(c.optBoolean("is_published")
                    ? (c.optBoolean("is_paid") ? R.string.course_state_paid
                                               : R.string.course_state_public)
                    : R.string.course_state_draft);
            // The plural resource picks its wording from the count and also inserts the count as
            // the format argument.
            String detail = getResources()
                    .getQuantityString(R.plurals.lesson_count, lessons, lessons) + " · " + state;
            // The enrolled count appears for every paid course, including drafts.
            if (c.optBoolean("is_paid")) {
                int students = c.optInt("students");
                detail += " · " + getResources().getQuantityString(
                        R.plurals.enrolled_count, students, students);
            }
            ((TextView) row.findViewById(R.id.course_detail)).setText(detail);

            // Passing the title lets CourseActivity show it in the bar before its own load
            // finishes.
            row.setOnClickListener(v -> startActivity(CourseActivity.intent(
                    requireContext(), c.optString("id"), c.optString("title"))));
            myContainer.addView(row);
        }
    }

    // ── Followed users' courses ────────────────────────────────────────────

    private void renderFollowing(JSONArray courses) {
        followingContainer.removeAllViews();
        int n = courses == null ? 0 : courses.length();
        followingEmpty.setVisibility(n == 0 ? View.VISIBLE : View.GONE);

        for (int i = 0; i < n; i++) {
            JSONObject c = courses.optJSONObject(i);
            if (c == null) continue;
            View row = getLayoutInflater().inflate(R.layout.item_course, followingContainer, false);

            ((TextView) row.findViewById(R.id.course_title)).setText(c.optString("title"));

            // Name the owner, falling back to their username.
            String owner = c.optString("owner_name");
            // For example, an empty owner_name with username "abc" shows the owner as "@abc".
            if (owner.isEmpty()) owner = "@" + c.optString("owner_username");
            int lessons = c.optInt("lessons");
            ((TextView) row.findViewById(R.id.course_detail)).setText(
                    getString(R.string.course_by, owner,
                            getResources().getQuantityString(R.plurals.lesson_count, lessons, lessons)));

            // Mark courses that still need an unlock.
            row.findViewById(R.id.course_lock).setVisibility(
                    "locked".equals(c.optString("access")) ? View.VISIBLE : View.GONE);

            row.setOnClickListener(v -> startActivity(CourseActivity.intent(
                    requireContext(), c.optString("id"), c.optString("title"))));
            followingContainer.addView(row);
        }
    }

    // ── Creating ───────────────────────────────────────────────────────────

    private void promptNewCourse() {
        // A null parent is used because the dialog supplies the container through setView.
        View v = getLayoutInflater().inflate(R.layout.dialog_new_course, null);
        EditText title = v.findViewById(R.id.course_title_input);
        EditText desc = v.findViewById(R.id.course_description_input);
        MaterialSwitch paid = v.findViewById(R.id.course_paid_switch);

        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.new_course)
                .setView(v)
                .setPositiveButton(R.string.create, (d, w) -> {
                    String t = title.getText().toString().trim();
                    // A blank title closes the dialog without creating anything, while an empty
                    // description is sent as is.
                    if (t.isEmpty()) return;
                    create(t, desc.getText().toString().trim(), paid.isChecked());
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void create(String title, String description, boolean paid) {
        new ApiClient(requireContext()).courseCreate(title, description, paid, new ApiClient.Cb<JSONObject>() {
            @Override public void ok(JSONObject r) {
                if (!isAdded()) return;
                // The list is refreshed now and again by onResume when the user comes back from
                // the new course.
                load();
                // Open the new course straight away.
                startActivity(CourseActivity.intent(requireContext(), r.optString("id"), title));
            }
            @Override public void err(String m) {
                if (isAdded()) Toast.makeText(requireContext(), m, Toast.LENGTH_LONG).show();
            }
        });
    }
}
