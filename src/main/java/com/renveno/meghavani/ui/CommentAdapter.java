package com.renveno.meghavani.ui;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.renveno.meghavani.model.Comment;

import java.util.List;

/** SKELETON: filled by the broadcast work. */
public class CommentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public void setComments(List<Comment> list) { }
    public int add(Comment c) { return 0; }
    @NonNull @Override public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup p, int t) { return new RecyclerView.ViewHolder(new View(p.getContext())) {}; }
    @Override public void onBindViewHolder(@NonNull RecyclerView.ViewHolder h, int i) { }
    @Override public int getItemCount() { return 0; }
}
