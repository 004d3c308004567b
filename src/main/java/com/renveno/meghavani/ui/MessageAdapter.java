package com.renveno.meghavani.ui;

import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.renveno.meghavani.R;
import com.renveno.meghavani.model.ChatMessage;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Rows of one conversation: the peer's messages on the left, ours on the right with a sent /
 * delivered / read tick mark.
 */
public class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.VH> {

    private static final int TYPE_IN = 0;
    private static final int TYPE_OUT = 1;

    private final List<ChatMessage> messages = new ArrayList<>();
    private final String myUid;

    public MessageAdapter(String myUid) { this.myUid = myUid; }

    /**
     * Appends a message. ChatActivity can hand over the same message twice (its history loads from
     * onCreate and onResume overlap, and a live message can also come back in a history reply), so
     * a message whose id is already shown is skipped.
     */
    public void add(ChatMessage m) {
        for (ChatMessage e : messages) if (e.id.equals(m.id)) return;
        messages.add(m);
        notifyItemInserted(messages.size() - 1);
    }

    /** Moves the given messages to status; a receipt never lowers a status already shown. */
    public void updateStatus(List<String> ids, int status) {
        for (int i = 0; i < messages.size(); i++) {
            ChatMessage m = messages.get(i);
            if (ids.contains(m.id) && m.status < status) {
                m.status = status;
                notifyItemChanged(i);
            }
        }
    }

    @Override
    public int getItemViewType(int pos) {
        return messages.get(pos).fromUid.equals(myUid) ? TYPE_OUT : TYPE_IN;
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        int layout = viewType == TYPE_OUT ? R.layout.item_message_out : R.layout.item_message_in;
        return new VH(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int pos) {
        ChatMessage m = messages.get(pos);
        holder.body.setText(m.body);
        // The time alone for today's messages, otherwise the date.
        holder.time.setText(DateUtils.formatSameDayTime(m.ts, System.currentTimeMillis(),
                DateFormat.SHORT, DateFormat.SHORT));
        // Only outgoing rows have a status view: one tick when sent, two when delivered, two in
        // the read colour when read.
        if (holder.status != null) {
            holder.status.setText(m.status == ChatMessage.STATUS_SENT ? "\u2713" : "\u2713\u2713");
            holder.status.setTextColor(ContextCompat.getColor(holder.itemView.getContext(),
                    m.status == ChatMessage.STATUS_READ ? R.color.tick_read : R.color.bubble_time));
        }
    }

    @Override
    public int getItemCount() { return messages.size(); }

    static class VH extends RecyclerView.ViewHolder {
        final TextView body;
        final TextView time;
        final TextView status;

        VH(@NonNull View item) {
            super(item);
            body = item.findViewById(R.id.message_body);
            time = item.findViewById(R.id.message_time);
            status = item.findViewById(R.id.message_status);
        }
    }
}
