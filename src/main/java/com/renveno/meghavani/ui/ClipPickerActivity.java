/*
 * Lets the user search clips and tick any number of them, then returns the picks as a JSON array
 * in the order they were ticked. The starting selection arrives in the intent extra in the same
 * JSON format. It is unpacked into two parallel lists of ids and names, which the adapter reads to
 * show each row's check state and 1-based pick number. Each search edit calls load, which replaces
 * the shown clips with the server reply, and done packs the two lists back into JSON as the
 * activity result.
 */
package com.renveno.meghavani.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renveno.meghavani.R;
import com.renveno.meghavani.net.ApiClient;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Multi-select picker for clips, keeping the order in which they were chosen.
 * Typing in the search box reloads the list from the server.
 *
 * The selection is returned on "Done" as a JSON array of objects
 * [{"id":"12","name":"..."}, ...] in chosen order.
 */
public class ClipPickerActivity extends AppCompatActivity {

    /**
     * Key for both the incoming pre-selection and the returned selection, which share the same
     * JSON array format.
     */
    public static final String EXTRA_SELECTED = "selected";

    /**
     * Clips from the latest accepted search reply, kept in the order the server returned them;
     * rows bind straight from these objects.
     */
    private final List<JSONObject> clips = new ArrayList<>();
    /**
     * Parallel to selectedNames: index i of both lists describes the same pick, and list order is
     * pick order, so every add and remove must touch both lists at the same index.
     */
    private final List<String> selectedIds = new ArrayList<>();
    private final List<String> selectedNames = new ArrayList<>();
    private RecyclerView.Adapter<?> adapter;
    /** The latest query sent; replies to earlier ones are dropped. */
    private String query;

    /**
     * selectedJson should be a JSON array of id/name objects like the one done returns, so an
     * earlier result can be passed back in to reopen the picker with those picks.
     */
    public static Intent intent(Context c, String selectedJson) {
        return new Intent(c, ClipPickerActivity.class).putExtra(EXTRA_SELECTED, selectedJson);
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_clip_picker);
        setTitle(R.string.pick_clips);
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // A missing or malformed extra throws and is swallowed, so the picker opens with nothing
        // selected; array entries that are not objects are skipped.
        try {
            JSONArray pre = new JSONArray(getIntent().getStringExtra(EXTRA_SELECTED));
            for (int i = 0; i < pre.length(); i++) {
                JSONObject o = pre.optJSONObject(i);
                if (o == null) continue;
                selectedIds.add(o.optString("id"));
                selectedNames.add(o.optString("name"));
            }
        } catch (Exception ignore) {}

        RecyclerView rv = findViewById(R.id.clip_list);
        rv.setLayoutManager(new LinearLayoutManager(this));
        adapter = new ClipAdapter();
        rv.setAdapter(adapter);

        ((EditText) findViewById(R.id.clip_search)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) {
                // Every keystroke starts a request; stale replies are filtered in load rather than
                // cancelled here.
                load(s.toString().trim());
            }
        });
        findViewById(R.id.done_btn).setOnClickListener(v -> done());

        // Initial fill with an empty query, before the user types anything.
        load("");
    }

    private void load(String q) {
        // Recorded before the request so the reply check compares against the newest query. For
        // example, typing a then ab sends two requests; if the reply for a arrives second, query
        // is already ab and that reply is ignored.
        query = q;
        new ApiClient(this).clips(q, null, new ApiClient.Cb<JSONObject>() {
            @Override public void ok(JSONObject res) {
                if (!q.equals(query)) return;
                clips.clear();
                JSONArray a = res.optJSONArray("clips");
                for (int i = 0; a != null && i < a.length(); i++) {
                    JSONObject c = a.optJSONObject(i);
                    if (c != null) clips.add(c);
                }
                adapter.notifyDataSetChanged();
            }
            @Override public void err(String m) {
                Toast.makeText(ClipPickerActivity.this, m, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Removes the pick if present, else appends it at the end, so unticking and reticking a clip
     * moves it to the last position. Every row is rebound because removing one pick shifts the
     * order numbers shown on later picks.
     */
    private void toggle(String id, String name) {
        int at = selectedIds.indexOf(id);
        if (at >= 0) {
            selectedIds.remove(at);
            selectedNames.remove(at);
        } else {
            selectedIds.add(id);
            selectedNames.add(name);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * put is declared to throw JSONException; if it does, the items built so far are still
     * returned.
     */
    private void done() {
        JSONArray a = new JSONArray();
        try {
            for (int i = 0; i < selectedIds.size(); i++) {
                JSONObject item = new JSONObject();
                item.put("id", selectedIds.get(i));
                item.put("name", selectedNames.get(i));
                a.put(item);
            }
        } catch (Exception ignore) {}
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_SELECTED, a.toString()));
        finish();
    }

    /**
     * Finishes without setResult, so the caller receives RESULT_CANCELED and no selection extra.
     */
    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    private class ClipAdapter extends RecyclerView.Adapter<ClipAdapter.VH> {

        @Override
        public VH onCreateViewHolder(ViewGroup parent, int viewType) {
            return new VH(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_clip, parent, false));
        }

        @Override
        public void onBindViewHolder(VH h, int position) {
            JSONObject clip = clips.get(position);
            // Selection ids are held as strings, so the numeric id is converted before lookup; a
            // clip with no id becomes "0".
            String id = String.valueOf(clip.optInt("id"));
            String name = clip.optString("name");
            h.name.setText(name);

            String category = clip.optString("category");
            // Whole kilobytes by integer division: a size of 1536 bytes shows 1, and anything
            // under 1024 shows 0.
            long kb = clip.optLong("size") / 1024L;
            h.detail.setText(category.isEmpty()
                    ? getString(R.string.clip_size_kb, kb)
                    : category + " · " + getString(R.string.clip_size_kb, kb));

            // Selection order, not library order.
            int at = selectedIds.indexOf(id);
            // Cleared before setChecked so that setting a recycled row's state in code cannot fire
            // a listener left on the checkbox.
            h.check.setOnCheckedChangeListener(null);
            h.check.setChecked(at >= 0);
            h.order.setText(at >= 0 ? String.valueOf(at + 1) : "");

            // Row and checkbox both route to toggle. The checkbox flips itself on click, and the
            // rebind that toggle triggers then sets it to match selectedIds.
            View.OnClickListener tap = v -> toggle(id, name);
            h.itemView.setOnClickListener(tap);
            h.check.setOnClickListener(tap);
        }

        @Override
        public int getItemCount() {
            return clips.size();
        }

        class VH extends RecyclerView.ViewHolder {
            final TextView name, detail, order;
            final CheckBox check;

            VH(View v) {
                super(v);
                name = v.findViewById(R.id.clip_name);
                detail = v.findViewById(R.id.clip_detail);
                order = v.findViewById(R.id.clip_order);
                check = v.findViewById(R.id.clip_check);
            }
        }
    }
}
