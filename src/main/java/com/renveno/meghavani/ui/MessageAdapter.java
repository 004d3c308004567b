package com.renveno.meghavani.ui;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.renveno.meghavani.model.ChatMessage;

import java.util.List;

/** SKELETON: filled by the chat work. */
public class MessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public MessageAdapter(String myUid) { }
    public void add(ChatMessage m) { }
    public void updateStatus(List<String> ids, int status) { }
    @NonNull @Override public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup p, int t) { return new RecyclerView.ViewHolder(new View(p.getContext())) {}; }
    @Override public void onBindViewHolder(@NonNull RecyclerView.ViewHolder h, int i) { }
    @Override public int getItemCount() { return 0; }
}
