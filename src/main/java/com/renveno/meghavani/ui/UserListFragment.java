/*
 * Lists users in one of three modes: search results while the box has text, otherwise the
 * followers or following list chosen by the toggle. load reads the box and the toggle, calls the
 * matching endpoint, and, if the reply still matches both, passes it to UserAdapter and sets the
 * empty-state text. Typing, switching the toggle and each resume all lead to load. Follow buttons
 * call toggleFollow, which flips the user's flag in place, redraws that row and starts the
 * signaling service.
 */
package com.renveno.meghavani.ui;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.renveno.meghavani.R;
import com.renveno.meghavani.model.User;
import com.renveno.meghavani.net.ApiClient;
import com.renveno.meghavani.net.AvatarLoader;
import com.renveno.meghavani.service.SignalingService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The people tab: a search box over all users and, while it is empty, the users this one follows
 * or the users who follow this one. Each row can follow / unfollow, open a chat, and its tap opens
 * that user's calls.
 */
public class UserListFragment extends Fragment {

    private ApiClient api;
    private UserAdapter adapter;
    private EditText search;
    private MaterialButtonToggleGroup toggle;
    private TextView emptyView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_user_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        api = new ApiClient(requireContext());
        adapter = new UserAdapter();
        emptyView = view.findViewById(R.id.empty);
        RecyclerView list = view.findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(requireContext()));
        list.setAdapter(adapter);

        search = view.findViewById(R.id.search);
        // Every edit reloads, so each keystroke sends its own request; load drops the replies that
        // no longer match.
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override public void afterTextChanged(Editable s) { load(); }
        });

        toggle = view.findViewById(R.id.people_toggle);
        toggle.addOnButtonCheckedListener((group, checkedId, isChecked) -> {
            // The listener also fires for the button being unchecked; ignoring that call means one
            // switch causes one reload.
            if (!isChecked) return;
            // Choosing a list leaves the search; clearing the box reloads through the watcher.
            if (search.length() > 0) search.setText("");
            else load();
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume picks up follows changed elsewhere.
        load();
    }

    private void load() {
        // The query and list choice are captured now so the reply can be checked against what the
        // screen shows when it arrives.
        String q = search.getText().toString().trim();
        boolean followers = toggle.getCheckedButtonId() == R.id.toggle_followers;
        ApiClient.Cb<List<User>> cb = new ApiClient.Cb<List<User>>() {
            @Override public void ok(List<User> users) {
                // A reply that arrives after the fragment is detached changes nothing.
                if (!isAdded()) return;
                // Replies can arrive out of order: one for a query the box no longer holds, or for
                // the other list, is dropped.
                if (!q.equals(search.getText().toString().trim())
                        || followers != (toggle.getCheckedButtonId() == R.id.toggle_followers)) return;
                // Follow back is offered only in the plain followers list, never in search
                // results.
                adapter.setUsers(users, followers && q.isEmpty());
                // Any non-empty query shows the search empty text, whichever list the toggle
                // holds.
                emptyView.setText(!q.isEmpty() ? R.string.empty_search
                        : followers ? R.string.empty_followers : R.string.empty_following);
                emptyView.setVisibility(users.isEmpty() ? View.VISIBLE : View.GONE);
            }
            @Override public void err(String m) {
                if (isAdded()) Toast.makeText(requireContext(), m, Toast.LENGTH_SHORT).show();
            }
        };
        // A query takes priority over the toggle: text goes to search, and an empty box goes to
        // followers or following.
        if (!q.isEmpty()) api.search(q, cb);
        else if (followers) api.followers(cb);
        else api.following(cb);
    }

    /**
     * Requests the opposite of the flag shown; the row changes only after the server confirms.
     */
    private void toggleFollow(User u, int pos) {
        boolean follow = !u.isFollowing;
        api.setFollowing(u.id, follow, new ApiClient.Cb<JSONObject>() {
            @Override public void ok(JSONObject data) {
                if (!isAdded()) return;
                // u is the same object the adapter holds, so setting its flag here is what the
                // rebind at pos shows.
                u.isFollowing = follow;
                adapter.notifyItemChanged(pos);
                // The signaling service subscribes the followed users' call and schedule topics.
                SignalingService.start(requireContext());
            }
            @Override public void err(String m) {
                if (isAdded()) Toast.makeText(requireContext(), m, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private class UserAdapter extends RecyclerView.Adapter<UserHolder> {
        private final List<User> users = new ArrayList<>();
        /** True while the followers list is shown: a follower not followed back gets "follow back". */
        private boolean followersList;

        /**
         * Copies the given list into the adapter's own list and redraws every row at once.
         */
        void setUsers(List<User> data, boolean followersList) {
            users.clear();
            users.addAll(data);
            this.followersList = followersList;
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public UserHolder onCreateViewHolder(@NonNull ViewGroup p, int viewType) {
            return new UserHolder(LayoutInflater.from(p.getContext()).inflate(R.layout.item_user, p, false));
        }

        @Override
        public void onBindViewHolder(@NonNull UserHolder h, int pos) {
            User u = users.get(pos);
            // An empty display name falls back to the handle with "@".
            h.name.setText(u.name.isEmpty() ? "@" + u.username : u.name);
            h.handle.setText(getString(R.string.at_username, u.username));
            h.bio.setText(u.bio);
            h.bio.setVisibility(u.bio.isEmpty() ? View.GONE : View.VISIBLE);
            // A recycled row shows the placeholder until this user's photo arrives.
            h.photo.setImageResource(R.drawable.avatar_placeholder);
            AvatarLoader.load(u.photoUrl, h.photo);
            h.follow.setText(u.isFollowing ? R.string.unfollow
                    : followersList ? R.string.follow_back : R.string.follow);
            // The position is read at click time rather than taken from the bind-time pos, so it
            // follows the row if the list has shifted since binding.
            h.follow.setOnClickListener(v -> toggleFollow(u, h.getBindingAdapterPosition()));
            h.message.setOnClickListener(v ->
                    startActivity(ChatActivity.intent(requireContext(), u.id, u.name, u.username)));
            // Listeners are set on every bind, so a recycled row acts on the user it now shows.
            h.itemView.setOnClickListener(v ->
                    startActivity(UserCallsActivity.intent(requireContext(), u.id, u.name, u.username)));
        }

        @Override
        public int getItemCount() { return users.size(); }
    }

    static class UserHolder extends RecyclerView.ViewHolder {
        final ImageView photo;
        final TextView name, handle, bio;
        final MaterialButton follow, message;

        UserHolder(@NonNull View v) {
            super(v);
            photo = v.findViewById(R.id.user_photo);
            name = v.findViewById(R.id.user_name);
            handle = v.findViewById(R.id.user_handle);
            bio = v.findViewById(R.id.user_bio);
            follow = v.findViewById(R.id.follow_btn);
            message = v.findViewById(R.id.message_btn);
        }
    }
}
