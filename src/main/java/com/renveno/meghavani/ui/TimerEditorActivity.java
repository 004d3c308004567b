/*
 * Edits or creates one timer of a schedule. The intent carries the schedule id, the timer's listed
 * JSON (absent for a new timer) and a fallback slnum, and onCreate fills the form from them. The
 * on and off times are kept as hour and minute fields, and the clip choice as a JSON string. The
 * time pickers, the seven day toggles and the clip picker update that state, and save packs it
 * into a weekday mask and HHMM strings for scheduleItemSave. Save and delete share done, which
 * publishes a schedule bump and closes the screen only on success.
 */
package com.renveno.meghavani.ui;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.renveno.meghavani.R;
import com.renveno.meghavani.mqtt.MqttManager;
import com.renveno.meghavani.net.ApiClient;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Edits one timer of a schedule: slnum, enabled, weekdays, on and off time, and its clips in the
 * order chosen in ClipPickerActivity. Save creates or updates it; the menu deletes it.
 */
public class TimerEditorActivity extends AppCompatActivity {

    private static final String EXTRA_SCHEDULE = "schedule_id";
    private static final String EXTRA_ITEM = "item";
    private static final String EXTRA_SLNUM = "slnum";

    /**
     * itemId stays null for a new timer or one whose JSON failed to parse; a null itemId hides the
     * delete menu and is passed to scheduleItemSave as is.
     */
    private String scheduleId, itemId;
    private ApiClient api;
    private EditText slnumInput;
    private MaterialSwitch enabledSwitch;
    private final MaterialButton[] dayToggles = new MaterialButton[7];
    private Button onTimeBtn, offTimeBtn;
    private TextView clipsSummary;
    /**
     * Defaults for a new timer: on at 05:00, off at 06:00.
     */
    private int onHour = 5, onMin = 0, offHour = 6, offMin = 0;
    /** The chosen clips as ClipPickerActivity returns them: [{"id","name"}, ...] in order. */
    private String clipsJson = "[]";

    /**
     * Registered as a field initializer so it exists before the activity starts, which the
     * Activity Result API requires.
     */
    private final ActivityResultLauncher<Intent> pickClips = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), res -> {
                // Leaving the picker with Up returns no result, and the selection stays as it was.
                if (res.getResultCode() == RESULT_OK && res.getData() != null) {
                    clipsJson = res.getData().getStringExtra(ClipPickerActivity.EXTRA_SELECTED);
                    showClips();
                }
            });

    /** item is the timer as schedule_items lists it, or null for a new one numbered slnum. */
    public static Intent intent(Context c, String scheduleId, JSONObject item, int slnum) {
        // The item is passed as its JSON text, and onCreate parses it back.
        return new Intent(c, TimerEditorActivity.class).putExtra(EXTRA_SCHEDULE, scheduleId)
                .putExtra(EXTRA_ITEM, item == null ? null : item.toString()).putExtra(EXTRA_SLNUM, slnum);
    }

    /** "0530" -> "05:30". */
    static String clock(String hhmm) {
        // Only a four-character value is split; anything else, such as an empty string, comes back
        // unchanged.
        return hhmm.length() == 4 ? hhmm.substring(0, 2) + ":" + hhmm.substring(2) : hhmm;
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_timer_editor);
        setTitle(R.string.timer_title);
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        api = new ApiClient(this);
        scheduleId = getIntent().getStringExtra(EXTRA_SCHEDULE);

        slnumInput = findViewById(R.id.timer);
        enabledSwitch = findViewById(R.id.enabled_switch);
        onTimeBtn = findViewById(R.id.on_time_btn);
        offTimeBtn = findViewById(R.id.off_time_btn);
        clipsSummary = findViewById(R.id.clips_summary);
        LinearLayout daysRow = findViewById(R.id.days_row);
        // The row's seven toggles run from Sunday, as the weekday mask does; DateFormatSymbols counts
        // Sunday as 1.
        String[] names = new DateFormatSymbols().getShortWeekdays();
        for (int i = 0; i < 7; i++) {
            // The first seven children of days_row must be MaterialButtons in Sunday-first order;
            // toggle i gets the label names[i + 1].
            dayToggles[i] = (MaterialButton) daysRow.getChildAt(i);
            dayToggles[i].setText(names[i + 1]);
        }

        String json = getIntent().getStringExtra(EXTRA_ITEM);
        JSONObject item = null;
        // JSON that fails to parse is treated like no item, so the form opens as a new timer.
        try { if (json != null) item = new JSONObject(json); } catch (Exception ignored) { }
        if (item == null) {
            // A new timer takes the suggested slnum and starts enabled, with no days checked, the
            // default times and no clips.
            slnumInput.setText(String.valueOf(getIntent().getIntExtra(EXTRA_SLNUM, 1)));
            enabledSwitch.setChecked(true);
        } else {
            itemId = item.optString("id");
            slnumInput.setText(String.valueOf(item.optInt("slnum")));
            enabledSwitch.setChecked(item.optInt("activity") > 0);
            String mask = item.optString("weekdays");
            // A mask shorter than seven characters leaves the remaining days unchecked.
            for (int i = 0; i < 7 && i < mask.length(); i++) dayToggles[i].setChecked(mask.charAt(i) != '-');
            String on = item.optString("ontime"), off = item.optString("offtime");
            // A time is read only when it has exactly four characters, so "0530" sets 5 and 30;
            // any other length keeps the default.
            if (on.length() == 4) { onHour = Integer.parseInt(on.substring(0, 2)); onMin = Integer.parseInt(on.substring(2)); }
            if (off.length() == 4) { offHour = Integer.parseInt(off.substring(0, 2)); offMin = Integer.parseInt(off.substring(2)); }
            JSONArray clips = item.optJSONArray("clips");
            // Listed clips are cut down to id and name, the same shape ClipPickerActivity returns,
            // so clipIds and showClips read either source the same way.
            JSONArray chosen = new JSONArray();
            for (int i = 0; clips != null && i < clips.length(); i++) {
                JSONObject c = clips.optJSONObject(i);
                if (c == null) continue;
                try { chosen.put(new JSONObject().put("id", c.optString("id")).put("name", c.optString("name"))); }
                catch (Exception ignored) { }
            }
            clipsJson = chosen.toString();
        }
        showTimes();
        showClips();

        // Each picker opens at the current time in 24-hour mode and redraws both buttons once a
        // time is set.
        onTimeBtn.setOnClickListener(v -> new TimePickerDialog(this, (p, h, m) -> {
            onHour = h; onMin = m; showTimes();
        }, onHour, onMin, true).show());
        offTimeBtn.setOnClickListener(v -> new TimePickerDialog(this, (p, h, m) -> {
            offHour = h; offMin = m; showTimes();
        }, offHour, offMin, true).show());
        findViewById(R.id.pick_clips_btn).setOnClickListener(v ->
                pickClips.launch(ClipPickerActivity.intent(this, clipsJson)));
        findViewById(R.id.save_btn).setOnClickListener(v -> save());
    }

    private void showTimes() {
        // Locale.US keeps the digits ASCII whatever the device locale, so 5 and 7 show as 05:07.
        onTimeBtn.setText(getString(R.string.on_time) + "  " + String.format(Locale.US, "%02d:%02d", onHour, onMin));
        offTimeBtn.setText(getString(R.string.off_time) + "  " + String.format(Locale.US, "%02d:%02d", offHour, offMin));
    }

    /**
     * Collects clip ids in the chosen order; if clipsJson fails partway, the ids read so far are
     * returned.
     */
    private List<String> clipIds() {
        List<String> ids = new ArrayList<>();
        try {
            JSONArray a = new JSONArray(clipsJson);
            for (int i = 0; i < a.length(); i++) ids.add(a.getJSONObject(i).optString("id"));
        } catch (Exception ignored) { }
        return ids;
    }

    /** "1. Name, 2. Name" in the chosen order, or no_clips_selected. */
    private void showClips() {
        StringBuilder sb = new StringBuilder();
        try {
            JSONArray a = new JSONArray(clipsJson);
            for (int i = 0; i < a.length(); i++) {
                if (sb.length() > 0) sb.append(", ");
                // Numbering starts at 1, so clips named Rain and Birds read "1. Rain, 2. Birds".
                sb.append(i + 1).append(". ").append(a.getJSONObject(i).optString("name"));
            }
        } catch (Exception ignored) { }
        clipsSummary.setText(sb.length() == 0 ? getString(R.string.no_clips_selected) : sb.toString());
    }

    private void save() {
        // The mask has a day's digit where it is on and '-' where off: Monday and Wednesday give "-1-3---".
        StringBuilder mask = new StringBuilder();
        // Position i holds the digit i, with Sunday at 0.
        for (int i = 0; i < 7; i++) mask.append(dayToggles[i].isChecked() ? (char) ('0' + i) : '-');
        // With no day checked, a short toast shows and nothing is sent.
        if (mask.toString().equals("-------")) {
            Toast.makeText(this, R.string.no_days_selected, Toast.LENGTH_SHORT).show();
            return;
        }
        int slnum;
        // A blank or non-numeric slnum falls back to the number this editor was opened with.
        try { slnum = Integer.parseInt(slnumInput.getText().toString().trim()); }
        catch (NumberFormatException e) { slnum = getIntent().getIntExtra(EXTRA_SLNUM, 1); }
        // Times are sent as HHMM, so 5:07 goes out as "0507", which clock turns back into "05:07"
        // for the schedule's rows.
        api.scheduleItemSave(itemId, scheduleId, slnum, enabledSwitch.isChecked() ? 1 : 0, mask.toString(),
                String.format(Locale.US, "%02d%02d", onHour, onMin),
                String.format(Locale.US, "%02d%02d", offHour, offMin), clipIds(), done(true));
    }

    /** Bumps and closes on success (saying "saved" after a save); shows the error otherwise. */
    private ApiClient.Cb<JSONObject> done(boolean saved) {
        // On error the screen stays open with its edits, so the user can try again.
        return new ApiClient.Cb<JSONObject>() {
            @Override public void ok(JSONObject r) {
                MqttManager.get().publishScheduleBump();
                if (saved) Toast.makeText(TimerEditorActivity.this, R.string.saved, Toast.LENGTH_SHORT).show();
                finish();
            }
            @Override public void err(String m) {
                Toast.makeText(TimerEditorActivity.this, m, Toast.LENGTH_LONG).show();
            }
        };
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only a saved timer can be deleted.
        if (itemId != null) getMenuInflater().inflate(R.menu.timer_editor_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_delete) {
            // Deletion needs confirmation and reuses done(false), so a successful delete closes
            // the screen without the saved toast.
            new AlertDialog.Builder(this)
                    .setTitle(R.string.delete_timer)
                    .setMessage(R.string.confirm_delete_timer)
                    .setPositiveButton(R.string.delete, (d, w) -> api.scheduleItemDelete(itemId, done(false)))
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
            return true;
        }
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
