/*
 * Runs the chants tab: it lists the user's own and followed schedules from the server, starts or
 * stops a local chant, runs a full schedule sync and shows the exact-alarm permission button. On
 * each resume it reloads the list, refreshes the next-alarm line and starts a one-second ticker
 * that redraws the now-playing card until onPause stops it. Server calls report back through
 * callbacks that first check isAdded, so a result that arrives after the fragment has left does
 * not touch its views. The stopRequested flag is shared by chantNow, stopChant and updateChantNow
 * so that the card hides as soon as Stop is tapped.
 */
package com.renveno.meghavani.ui;

import android.app.AlarmManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.materialswitch.MaterialSwitch;
import com.renveno.meghavani.R;
import com.renveno.meghavani.chant.AlarmScheduler;
import com.renveno.meghavani.chant.ChantPrefs;
import com.renveno.meghavani.chant.ChantService;
import com.renveno.meghavani.chant.ChantSyncManager;
import com.renveno.meghavani.chant.ScheduleStore;
import com.renveno.meghavani.chant.WeeklyTimer;
import com.renveno.meghavani.mqtt.MqttManager;
import com.renveno.meghavani.net.ApiClient;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * "Chants" tab: schedules (mine + following), sync, the now-playing card and
 * the exact-alarm permission status.
 */
public class ChantsFragment extends Fragment {

    private TextView nextAlarm, syncStatus, nowPlayingLabel, myEmpty, followingEmpty;
    private Button chantNowBtn, alarmPermBtn;
    private View nowPlaying;
    private LinearLayout myContainer, followingContainer;
    /**
     * Set by stopChant so the card hides at once, even while ChantService still reports itself
     * active; cleared by chantNow, or by updateChantNow once playback has actually ended.
     */
    private boolean stopRequested;

    private final Handler ticker = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself every 1000 ms on the main looper, so it keeps running until onPause removes
     * it; posting it again without removing it would start a second loop.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            updateChantNow();
            ticker.postDelayed(this, 1000);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_chants, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        nextAlarm = view.findViewById(R.id.next_alarm);
        syncStatus = view.findViewById(R.id.sync_status);
        chantNowBtn = view.findViewById(R.id.chant_now_btn);
        alarmPermBtn = view.findViewById(R.id.alarm_perm_btn);
        nowPlaying = view.findViewById(R.id.now_playing);
        nowPlayingLabel = view.findViewById(R.id.now_playing_label);
        myContainer = view.findViewById(R.id.my_container);
        followingContainer = view.findViewById(R.id.following_container);
        myEmpty = view.findViewById(R.id.my_empty);
        followingEmpty = view.findViewById(R.id.following_empty);

        MaterialSwitch sw = view.findViewById(R.id.chant_enabled_switch);
        sw.setChecked(ChantPrefs.chantEnabled(requireContext()));
        // Saves the choice, then reschedules alarms from the stored preference, then redraws the
        // next-alarm text; the order matters because the text is read from ChantPrefs after the
        // reschedule.
        sw.setOnCheckedChangeListener((b, on) -> {
            ChantPrefs.setChantEnabled(requireContext(), on);
            AlarmScheduler.reschedule(requireContext());
            updateNextAlarm();
        });

        chantNowBtn.setOnClickListener(v -> chantNow());
        view.findViewById(R.id.chant_stop_btn).setOnClickListener(v -> stopChant());
        view.findViewById(R.id.new_schedule_btn).setOnClickListener(v -> promptNewSchedule());
        view.findViewById(R.id.sync_btn).setOnClickListener(v -> sync());
        alarmPermBtn.setOnClickListener(v -> openExactAlarmSettings());
    }

    @Override
    public void onResume() {
        super.onResume();
        loadSchedules();
        updateNextAlarm();
        AlarmManager am = requireContext().getSystemService(AlarmManager.class);
        // The button is shown only while the system refuses exact alarms, so it reappears after
        // the user revokes the permission and returns to the tab.
        alarmPermBtn.setVisibility(am.canScheduleExactAlarms() ? View.GONE : View.VISIBLE);
        // Refresh the now-playing card every second while the tab is visible.
        ticker.post(tick);
    }

    @Override
    public void onPause() {
        ticker.removeCallbacks(tick);
        super.onPause();
    }

    private void openExactAlarmSettings() {
        // If no activity can handle this settings intent, startActivity throws; the catch makes
        // the tap do nothing instead of crashing.
        try {
            startActivity(new Intent(
                    Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                    Uri.parse("package:" + requireContext().getPackageName())));
        } catch (Exception ignored) { }
    }

    /**
     * Picks the stored timer whose window contains the current time and whose startedTodayAt value
     * is largest. For example, two active timers returning 360 and 420 give the 420 one. On a tie
     * the first one loaded is kept. Because bestStart begins at -1, a timer returning -1 or less
     * is never chosen, and null means nothing is due.
     */
    private WeeklyTimer dueNow() {
        long now = System.currentTimeMillis();
        WeeklyTimer best = null;
        int bestStart = -1;
        for (WeeklyTimer t : ScheduleStore.loadAll(requireContext())) {
            if (!t.isInWindow(now)) continue;
            int start = t.startedTodayAt(now);
            if (start > bestStart) { bestStart = start; best = t; }
        }
        return best;
    }

    private void chantNow() {
        WeeklyTimer t = dueNow();
        if (t == null) {
            Toast.makeText(requireContext(), R.string.nothing_to_chant, Toast.LENGTH_SHORT).show();
            return;
        }
        // Cleared before playing so that a stop requested earlier does not hide the card for this
        // new chant.
        stopRequested = false;
        ChantService.play(requireContext(), t.path.getAbsolutePath(), t.slnum);
        updateChantNow();
    }

    private void stopChant() {
        stopRequested = true;
        ChantService.stop(requireContext());
        updateChantNow();
    }

    /** Show/hide the now-playing card; refreshed every second by the ticker. */
    private void updateChantNow() {
        if (!isAdded()) return;
        boolean playing = ChantService.isActive();
        // Once the service is idle, a pending stop request is spent. Example: Stop tapped gives
        // show false straight away; a later tick sees isActive false and resets the flag, so the
        // next chant shows normally.
        if (!playing) stopRequested = false;
        boolean show = playing && !stopRequested;
        nowPlaying.setVisibility(show ? View.VISIBLE : View.GONE);
        chantNowBtn.setVisibility(show ? View.GONE : View.VISIBLE);
        if (show) {
            String label = ChantService.currentLabel;
            // An empty label from the service falls back to the generic playing string.
            nowPlayingLabel.setText(label.isEmpty() ? getString(R.string.chant_playing) : label);
        }
        updateNextAlarm();
    }

    private void updateNextAlarm() {
        if (!isAdded()) return;
        String info = ChantPrefs.nextAlarmInfo(requireContext());
        // An empty info string from ChantPrefs means no alarm is pending; otherwise the string is
        // formatted into the next-chant template.
        nextAlarm.setText(info.isEmpty()
                ? getString(R.string.no_upcoming_chant)
                : getString(R.string.next_chant, info));
    }

    private void loadSchedules() {
        new ApiClient(requireContext()).schedulesList(new ApiClient.Cb<JSONObject>() {
            @Override public void ok(JSONObject d) {
                // The request may finish after the user has left the tab; rendering then would use
                // detached views.
                if (!isAdded()) return;
                renderMine(d.optJSONArray("mine"));
                renderFollowing(d.optJSONArray("following"));
            }
            @Override public void err(String m) {
                // Load errors are shown in the sync status line rather than as a toast.
                if (isAdded()) syncStatus.setText(m);
            }
        });
    }

    private void renderMine(JSONArray arr) {
        // Rows are rebuilt from scratch on each load, so clearing first keeps repeated loads from
        // stacking duplicates.
        myContainer.removeAllViews();
        // A missing array is treated as empty, which shows the empty label; entries that are not
        // objects are skipped but still count toward n.
        int n = arr == null ? 0 : arr.length();
        myEmpty.setVisibility(n == 0 ? View.VISIBLE : View.GONE);
        for (int i = 0; i < n; i++) {
            JSONObject s = arr.optJSONObject(i);
            if (s == null) continue;
            View row = getLayoutInflater().inflate(R.layout.item_schedule, myContainer, false);
            ((TextView) row.findViewById(R.id.schedule_name)).setText(s.optString("name"));
            ((TextView) row.findViewById(R.id.schedule_detail)).setText(getString(
                    s.optBoolean("is_public") ? R.string.schedule_detail_public : R.string.schedule_detail_private,
                    s.optInt("items")));
            // Opens the editor with this row's id, name and visibility; the lambda captures this
            // row's JSON object.
            row.setOnClickListener(v -> startActivity(ScheduleEditorActivity.intent(requireContext(),
                    s.optString("id"), s.optString("name"), s.optBoolean("is_public"))));
            myContainer.addView(row);
        }
    }

    private void renderFollowing(JSONArray arr) {
        followingContainer.removeAllViews();
        int n = arr == null ? 0 : arr.length();
        followingEmpty.setVisibility(n == 0 ? View.VISIBLE : View.GONE);
        for (int i = 0; i < n; i++) {
            JSONObject s = arr.optJSONObject(i);
            if (s == null) continue;
            View row = getLayoutInflater().inflate(R.layout.item_schedule, followingContainer, false);
            ((TextView) row.findViewById(R.id.schedule_name)).setText(s.optString("name"));
            String owner = s.optString("owner_name");
            // With no display name, the owner is shown as "@" plus the username; org.json returns
            // "" for a missing key, so both missing yield just "@".
            if (owner.isEmpty()) owner = "@" + s.optString("owner_username");
            ((TextView) row.findViewById(R.id.schedule_detail)).setText(
                    getString(R.string.schedule_by, owner, s.optInt("items")));
            MaterialSwitch sw = row.findViewById(R.id.subscribe_switch);
            sw.setVisibility(View.VISIBLE);
            // The checked state is set before the listener is attached, so filling the row does
            // not send a subscribe request.
            sw.setChecked(s.optBoolean("subscribed"));
            String scheduleId = s.optString("id");
            sw.setOnCheckedChangeListener((b, checked) -> setSubscribed(scheduleId, checked));
            followingContainer.addView(row);
        }
    }

    private void setSubscribed(String scheduleId, boolean on) {
        // The switch has already moved when this runs; a successful call is followed by a sync,
        // and a failed one reloads the list so the switch goes back to the server's state.
        new ApiClient(requireContext()).scheduleSubscribe(scheduleId, on, new ApiClient.Cb<JSONObject>() {
            @Override public void ok(JSONObject r) {
                // A sync follows a subscription change so that local schedules and alarms match
                // it; sync then reloads the list. It needs the screen, so not once it has left.
                if (isAdded()) sync();
            }
            @Override public void err(String m) {
                if (!isAdded()) return;
                Toast.makeText(requireContext(), m, Toast.LENGTH_LONG).show();
                // Reloading rebuilds the rows with the server's subscribed flag, which undoes the
                // switch flip that failed.
                loadSchedules();
            }
        });
    }

    private void promptNewSchedule() {
        EditText input = new EditText(requireContext());
        input.setHint(R.string.schedule_name_hint);
        // Converts 16 dp to pixels; at density 2.0 that is 32 px on the sides and 16 px on top.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout box = new LinearLayout(requireContext());
        box.setPadding(pad, pad / 2, pad, 0);
        box.addView(input, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.new_schedule)
                .setView(box)
                .setPositiveButton(R.string.create, (d, w) -> {
                    String name = input.getText().toString().trim();
                    // A blank name creates nothing; the dialog still closes because AlertDialog
                    // buttons dismiss it by default.
                    if (name.isEmpty()) return;
                    new ApiClient(requireContext()).scheduleCreate(name, new ApiClient.Cb<JSONObject>() {
                        @Override public void ok(JSONObject r) {
                            // Announce the schedule change over MQTT.
                            MqttManager.get().publishScheduleBump();
                            if (!isAdded()) return;
                            loadSchedules();
                            // Opens the editor for the new schedule using the id from the server's
                            // reply; new schedules start as not public.
                            startActivity(ScheduleEditorActivity.intent(requireContext(),
                                    r.optString("id"), name, false));
                        }
                        @Override public void err(String m) {
                            if (isAdded()) Toast.makeText(requireContext(), m, Toast.LENGTH_LONG).show();
                        }
                    });
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void sync() {
        // Shows the running text at once; progress labels replace it until done shows the summary.
        syncStatus.setText(R.string.sync_running);
        ChantSyncManager.syncAll(requireContext(), new ChantSyncManager.Cb() {
            @Override public void progress(String label) {
                if (isAdded()) syncStatus.setText(label);
            }
            // The ok flag is not checked: the summary is shown and the alarm line and list are
            // refreshed after both success and failure.
            @Override public void done(boolean ok, String summary) {
                if (!isAdded()) return;
                syncStatus.setText(summary);
                updateNextAlarm();
                loadSchedules();
            }
        });
    }
}
