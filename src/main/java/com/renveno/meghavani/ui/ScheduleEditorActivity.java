/*
 * Edits one schedule the user owns. The schedule's id, name and public flag arrive as intent
 * extras. Each onResume reloads the schedule's timer items from the server, and render rebuilds
 * the rows and records the highest slnum for the add button. The public switch, rename and delete
 * each call the server, and only when the server accepts do they publish a schedule bump over
 * MQTT; delete then closes the screen. Timer rows and the add button open TimerEditorActivity, and
 * its changes appear when this screen resumes.
 */
package com.renveno.meghavani.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.materialswitch.MaterialSwitch;
import com.renveno.meghavani.R;
import com.renveno.meghavani.mqtt.MqttManager;
import com.renveno.meghavani.net.ApiClient;

import java.text.DateFormatSymbols;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One of my schedules: its timers (tap one to edit it, or add one), the public switch, and rename
 * and delete in the menu. Every change is announced to followers with a schedule bump.
 */
public class ScheduleEditorActivity extends AppCompatActivity {

    private static final String EXTRA_ID = "id";
    private static final String EXTRA_NAME = "name";
    private static final String EXTRA_PUBLIC = "public";

    /**
     * name holds the last name the server accepted, so a later rename dialog starts from it.
     */
    private String scheduleId, name;
    private ApiClient api;
    private LinearLayout timersContainer;
    private TextView timersEmpty;
    private MaterialSwitch publicSwitch;
    /** The highest slnum listed, so a new timer is offered the next one. */
    private int maxSlnum;

    public static Intent intent(Context c, String id, String name, boolean isPublic) {
        return new Intent(c, ScheduleEditorActivity.class)
                .putExtra(EXTRA_ID, id).putExtra(EXTRA_NAME, name).putExtra(EXTRA_PUBLIC, isPublic);
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_schedule_editor);
        scheduleId = getIntent().getStringExtra(EXTRA_ID);
        name = getIntent().getStringExtra(EXTRA_NAME);
        setTitle(name);
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        api = new ApiClient(this);

        timersContainer = findViewById(R.id.timers_container);
        timersEmpty = findViewById(R.id.timers_empty);
        publicSwitch = findViewById(R.id.public_switch);
        publicSwitch.setChecked(getIntent().getBooleanExtra(EXTRA_PUBLIC, false));
        // Attached after setChecked so the initial state sends nothing.
        publicSwitch.setOnCheckedChangeListener((b, on) -> setPublic(on));
        // The new timer is offered maxSlnum + 1 as read at tap time: 4 when the loaded timers go
        // up to 3, or 1 when there are none.
        findViewById(R.id.add_timer_btn).setOnClickListener(v ->
                startActivity(TimerEditorActivity.intent(this, scheduleId, null, maxSlnum + 1)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Also runs on the way back from the timer editor, so its save or delete shows.
        load();
    }

    /**
     * Fetches this schedule's items and passes the reply's items array to render; an error is only
     * toasted, and the rows already shown stay.
     */
    private void load() {
        api.scheduleItems(scheduleId, new ApiClient.Cb<JSONObject>() {
            @Override public void ok(JSONObject d) { render(d.optJSONArray("items")); }
            @Override public void err(String m) { toast(m); }
        });
    }

    private void render(JSONArray items) {
        // Rows are rebuilt from scratch on every load, and maxSlnum restarts at 0 so the count
        // follows the timers that still exist.
        timersContainer.removeAllViews();
        maxSlnum = 0;
        // A missing items array counts as empty and shows the empty-state view.
        int n = items == null ? 0 : items.length();
        timersEmpty.setVisibility(n == 0 ? View.VISIBLE : View.GONE);
        String[] days = new DateFormatSymbols().getShortWeekdays();
        for (int i = 0; i < n; i++) {
            JSONObject it = items.optJSONObject(i);
            // Entries that are not JSON objects are skipped and get no row.
            if (it == null) continue;
            maxSlnum = Math.max(maxSlnum, it.optInt("slnum"));
            // The weekday mask "-12----" becomes "Mon Tue"; DateFormatSymbols counts Sunday as 1.
            StringBuilder dayNames = new StringBuilder();
            String mask = it.optString("weekdays");
            // At most seven mask characters are read, and a shorter mask names fewer days; an
            // empty mask leaves the day list blank.
            for (int d = 0; d < mask.length() && d < 7; d++) {
                if (mask.charAt(d) == '-') continue;
                if (dayNames.length() > 0) dayNames.append(' ');
                dayNames.append(days[d + 1]);
            }
            String detail = getString(R.string.timer_row_detail, dayNames.toString(),
                    TimerEditorActivity.clock(it.optString("ontime")),
                    TimerEditorActivity.clock(it.optString("offtime")));
            // A timer whose activity is 0 or below gets the timer_off text appended after its
            // detail.
            if (it.optInt("activity") <= 0) detail += " · " + getString(R.string.timer_off);

            View row = getLayoutInflater().inflate(R.layout.item_schedule, timersContainer, false);
            ((TextView) row.findViewById(R.id.schedule_name)).setText(
                    getString(R.string.timer_row_title, it.optInt("slnum")));
            ((TextView) row.findViewById(R.id.schedule_detail)).setText(detail);
            // The click passes this item's JSON and reads maxSlnum at tap time, after render has
            // finished, so the editor receives the whole list's next number as its fallback slnum.
            row.setOnClickListener(v ->
                    startActivity(TimerEditorActivity.intent(this, scheduleId, it, maxSlnum + 1)));
            timersContainer.addView(row);
        }
    }

    /**
     * Sends the switch's new state; the bump goes out only after the server confirms, and on
     * failure the switch is set back.
     */
    private void setPublic(boolean on) {
        api.scheduleSetPublic(scheduleId, on, new ApiClient.Cb<JSONObject>() {
            @Override public void ok(JSONObject r) {
                MqttManager.get().publishScheduleBump();
                toast(getString(on ? R.string.public_label : R.string.private_label));
            }
            @Override public void err(String m) {
                toast(m);
                // Put the switch back without sending the change again.
                publicSwitch.setOnCheckedChangeListener(null);
                publicSwitch.setChecked(!on);
                // The same listener as in onCreate is reattached so later taps send changes again.
                publicSwitch.setOnCheckedChangeListener((b, checked) -> setPublic(checked));
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.schedule_editor_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_rename) {
            promptRename();
        } else if (id == R.id.action_delete) {
            confirmDelete();
        } else if (id == android.R.id.home) {
            finish();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private void promptRename() {
        EditText input = new EditText(this);
        input.setText(name);
        input.setHint(R.string.schedule_name_hint);
        // 16 dp converted to pixels: at density 2.0 the box gets 32 px side padding and 16 px top
        // padding.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout box = new LinearLayout(this);
        box.setPadding(pad, pad / 2, pad, 0);
        box.addView(input, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        new AlertDialog.Builder(this)
                .setTitle(R.string.rename_schedule)
                .setView(box)
                .setPositiveButton(R.string.save, (d, w) -> {
                    String newName = input.getText().toString().trim();
                    // A blank name closes the dialog without renaming.
                    if (newName.isEmpty()) return;
                    // The dialog has already closed when this request is sent; on failure the
                    // title and name stay unchanged and only a toast shows.
                    api.scheduleRename(scheduleId, newName, new ApiClient.Cb<JSONObject>() {
                        @Override public void ok(JSONObject r) {
                            MqttManager.get().publishScheduleBump();
                            name = newName;
                            setTitle(newName);
                        }
                        @Override public void err(String m) { toast(m); }
                    });
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Asks for confirmation first; the screen finishes only after the server confirms and the bump
     * is sent, so a failed delete leaves it open with a toast.
     */
    private void confirmDelete() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.delete_schedule)
                .setMessage(R.string.confirm_delete_schedule)
                .setPositiveButton(R.string.delete, (d, w) ->
                        api.scheduleDelete(scheduleId, new ApiClient.Cb<JSONObject>() {
                            @Override public void ok(JSONObject r) {
                                MqttManager.get().publishScheduleBump();
                                finish();
                            }
                            @Override public void err(String m) { toast(m); }
                        }))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Long toasts carry server error text and the public or private confirmation.
     */
    private void toast(String m) {
        Toast.makeText(this, m, Toast.LENGTH_LONG).show();
    }
}
