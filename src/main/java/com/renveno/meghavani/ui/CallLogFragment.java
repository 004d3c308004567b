/*
 * Fragment that lists broadcast calls. It reads an optional user id from its arguments and fetches
 * calls through ApiClient on every onResume, then hands the result to CallLogAdapter and shows the
 * empty view when nothing comes back. As the adapter's Actions host it opens ReplayActivity for
 * recordings and offers a dialog to toggle privacy or delete audio. Each change goes through
 * updateCall, which reloads the list on success. Every network callback returns early once the
 * fragment is no longer added.
 */
package com.renveno.meghavani.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.renveno.meghavani.R;
import com.renveno.meghavani.model.CallLog;
import com.renveno.meghavani.net.ApiClient;

import java.util.List;

import org.json.JSONObject;

/**
 * The broadcast call log: the user's own calls when no user id is given,
 * otherwise the calls of the given user.
 */
public class CallLogFragment extends Fragment implements CallLogAdapter.Actions {

    private static final String ARG_USER_ID = "user_id";

    private CallLogAdapter adapter;
    private ApiClient api;
    private TextView emptyView;
    private String userId;

    /**
     * A null userId is stored as null, so getString returns null in onViewCreated and the user's
     * own calls are loaded.
     */
    public static CallLogFragment newInstance(@Nullable String userId) {
        CallLogFragment f = new CallLogFragment();
        Bundle b = new Bundle();
        b.putString(ARG_USER_ID, userId);
        f.setArguments(b);
        return f;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_call_log, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        userId = getArguments() == null ? null : getArguments().getString(ARG_USER_ID);
        api = new ApiClient(requireContext());
        adapter = new CallLogAdapter(this);
        emptyView = view.findViewById(R.id.empty);
        // The empty message differs between the user's own log and another user's log.
        emptyView.setText(userId == null ? R.string.empty_calls : R.string.empty_user_calls);
        RecyclerView list = view.findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(requireContext()));
        list.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on each resume, so returning from replay or another screen shows fresh data.
        load();
    }

    private void load() {
        api.calls(userId, new ApiClient.Cb<List<CallLog>>() {
            @Override public void ok(List<CallLog> calls) {
                // The response can arrive after the fragment is detached, and requireContext would
                // throw then, so it is dropped.
                if (!isAdded()) return;
                adapter.setCalls(calls);
                emptyView.setVisibility(calls.isEmpty() ? View.VISIBLE : View.GONE);
            }

            @Override public void err(String msg) {
                if (isAdded()) {
                    Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public void onPlayRecording(CallLog call) {
        startActivity(ReplayActivity.intent(requireContext(), call));
    }

    @Override
    public void onCallOptions(CallLog call) {
        String togglePrivacy = getString(call.isPrivate ? R.string.make_public : R.string.make_private);
        // Index 0 is always the privacy toggle; the delete entry exists only when there is a
        // recording, so any other index means delete.
        String[] items = call.recordingUrl != null
                ? new String[]{togglePrivacy, getString(R.string.delete_audio)}
                : new String[]{togglePrivacy};
        new MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.call_options)
                .setItems(items, (dialog, which) -> {
                    if (which == 0) {
                        // Sends the flipped privacy value without deleting audio.
                        updateCall(call, !call.isPrivate, false);
                    } else {
                        confirmDeleteAudio(call);
                    }
                })
                .show();
    }

    /**
     * Deletion needs a second confirmation; on confirm it passes null for privacy and true for
     * deleteAudio.
     */
    private void confirmDeleteAudio(CallLog call) {
        new MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.delete_audio)
                .setMessage(R.string.delete_audio_confirm)
                .setPositiveButton(R.string.delete_audio, (d, w) -> updateCall(call, null, true))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * On success it shows a toast and reloads, so the list reflects the server's state; on failure
     * the server message is shown in a toast if the fragment is still added.
     */
    private void updateCall(CallLog call, @Nullable Boolean isPrivate, boolean deleteAudio) {
        api.updateCall(call.id, isPrivate, deleteAudio, new ApiClient.Cb<JSONObject>() {
            @Override public void ok(JSONObject json) {
                if (!isAdded()) return;
                Toast.makeText(requireContext(), R.string.call_updated, Toast.LENGTH_SHORT).show();
                load();
            }

            @Override public void err(String msg) {
                if (isAdded()) Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
