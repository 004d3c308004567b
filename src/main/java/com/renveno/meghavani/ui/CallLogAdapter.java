/*
 * RecyclerView adapter that keeps its own list of CallLog entries and binds each one to an
 * item_call row. A row shows the formatted start time, an optional title, and the duration, with
 * listener stats when present. Its play and more buttons are shown depending on recordingUrl and
 * id. Button clicks are passed to the Actions host given in the constructor.
 */
package com.renveno.meghavani.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.renveno.meghavani.R;
import com.renveno.meghavani.model.CallLog;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** Rows of the call log: date/time, broadcast title and audio stats. */
public class CallLogAdapter extends RecyclerView.Adapter<CallLogAdapter.Holder> {

    /** Row actions, implemented by the host. */
    public interface Actions {
        void onPlayRecording(CallLog call);
        void onCallOptions(CallLog call);
    }

    /**
     * Filled only by setCalls, which copies the entries in, so later changes to the caller's list
     * do not show until setCalls is called again.
     */
    private final List<CallLog> calls = new ArrayList<>();
    /**
     * Medium date and short time, in the device's default locale.
     */
    private final DateFormat dateFormat = DateFormat.getDateTimeInstance(
            DateFormat.MEDIUM, DateFormat.SHORT);
    private final Actions actions;

    public CallLogAdapter(Actions actions) {
        this.actions = actions;
    }

    /**
     * Replaces the whole contents and redraws every row.
     */
    public void setCalls(List<CallLog> list) {
        calls.clear();
        calls.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_call, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder h, int position) {
        CallLog c = calls.get(position);
        // startedAt is used as epoch milliseconds.
        h.time.setText(dateFormat.format(new Date(c.startedAt)));
        // Both branches set visibility, because recycled holders may carry the previous row's
        // state.
        if (c.title.isEmpty()) {
            h.title.setVisibility(View.GONE);
        } else {
            h.title.setVisibility(View.VISIBLE);
            h.title.setText(c.title);
        }
        String duration = duration(c.durationSecs);
        // With stats, an average of 2.46 is shown as "2.5"; Locale.US always uses a dot as the
        // decimal separator.
        h.stats.setText(c.hasStats
                ? h.stats.getContext().getString(R.string.call_stats, duration,
                        String.format(Locale.US, "%.1f", c.avgListeners), c.maxListeners)
                : duration);
        h.playBtn.setVisibility(c.recordingUrl == null ? View.GONE : View.VISIBLE);
        // Setting the listener to null clears one left over from a recycled row that had a
        // recording.
        h.playBtn.setOnClickListener(c.recordingUrl == null ? null
                : v -> actions.onPlayRecording(c));
        h.privateTag.setVisibility(c.isPrivate ? View.VISIBLE : View.GONE);
        // The options button appears only for calls with an id, which updateCall needs.
        h.moreBtn.setVisibility(c.id == null ? View.GONE : View.VISIBLE);
        h.moreBtn.setOnClickListener(c.id == null ? null
                : v -> actions.onCallOptions(c));
    }

    @Override
    public int getItemCount() {
        return calls.size();
    }

    /**
     * 3725 s gives "1:02:05" and 125 s gives "2:05"; under an hour the minutes are not
     * zero-padded.
     */
    private static String duration(int totalSecs) {
        if (totalSecs >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d",
                    totalSecs / 3600, (totalSecs % 3600) / 60, totalSecs % 60);
        }
        return String.format(Locale.US, "%d:%02d", totalSecs / 60, totalSecs % 60);
    }

    /**
     * Looks up the row's views once so binding does not search for them again.
     */
    static class Holder extends RecyclerView.ViewHolder {
        final TextView time, title, stats, privateTag;
        final MaterialButton playBtn, moreBtn;

        Holder(View v) {
            super(v);
            time = v.findViewById(R.id.call_time);
            title = v.findViewById(R.id.call_title);
            stats = v.findViewById(R.id.call_stats);
            privateTag = v.findViewById(R.id.call_private);
            playBtn = v.findViewById(R.id.play_btn);
            moreBtn = v.findViewById(R.id.more_btn);
        }
    }
}
