/*
 * Adapts a list of chats to RecyclerView rows that show the peer's name, last message, relative
 * time and unread count. setChats replaces the whole list, and each row's click hands its Chat to
 * the OnChatClick callback given in the constructor.
 */
package com.renveno.meghavani.ui;

import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.renveno.meghavani.R;
import com.renveno.meghavani.model.Chat;

import java.util.ArrayList;
import java.util.List;

public class ChatListAdapter extends RecyclerView.Adapter<ChatListAdapter.VH> {

    public interface OnChatClick { void onClick(Chat chat); }

    private final List<Chat> chats = new ArrayList<>();
    private final OnChatClick onClick;

    public ChatListAdapter(OnChatClick onClick) { this.onClick = onClick; }

    public void setChats(List<Chat> data) {
        chats.clear();
        chats.addAll(data);
        // Notifies a full data change because the list is replaced as a whole rather than diffed.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new VH(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int pos) {
        Chat c = chats.get(pos);
        // An empty display name falls back to "@username".
        holder.name.setText(c.user.name.isEmpty() ? "@" + c.user.username : c.user.name);
        holder.lastMessage.setText(c.lastBody);
        // A timestamp of 0 or less is shown as blank; otherwise it is a relative span such as "5
        // minutes ago", rounded to whole minutes.
        holder.time.setText(c.lastTs > 0 ? DateUtils.getRelativeTimeSpanString(
                c.lastTs, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS) : "");
        // The badge is hidden explicitly when there are no unread messages, because recycled
        // holders may still show an earlier count.
        if (c.unread > 0) {
            holder.unread.setVisibility(View.VISIBLE);
            holder.unread.setText(String.valueOf(c.unread));
        } else {
            holder.unread.setVisibility(View.GONE);
        }
        // The listener captures the Chat bound at this position, so a click after the list is
        // replaced still reports the chat that was shown.
        holder.itemView.setOnClickListener(v -> onClick.onClick(c));
    }

    @Override
    public int getItemCount() { return chats.size(); }

    static class VH extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView lastMessage;
        final TextView time;
        final TextView unread;

        VH(@NonNull View item) {
            super(item);
            name = item.findViewById(R.id.chat_name);
            lastMessage = item.findViewById(R.id.chat_last_message);
            time = item.findViewById(R.id.chat_time);
            unread = item.findViewById(R.id.chat_unread);
        }
    }
}
