package com.renveno.meghavani.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.renveno.meghavani.R;
import com.renveno.meghavani.model.Comment;

import java.util.ArrayList;
import java.util.List;

/** Rows of the live comments of a call: the author's display name above the text. */
public class CommentAdapter extends RecyclerView.Adapter<CommentAdapter.VH> {

    private final List<Comment> comments = new ArrayList<>();

    /** Replaces the whole list, e.g. with the comment log received before the screen opened. */
    public void setComments(List<Comment> list) {
        comments.clear();
        comments.addAll(list);
        notifyDataSetChanged();
    }

    /** Appends one comment and returns its position, so the caller can scroll to it. */
    public int add(Comment c) {
        comments.add(c);
        int position = comments.size() - 1;
        notifyItemInserted(position);
        return position;
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new VH(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_comment, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int pos) {
        Comment c = comments.get(pos);
        holder.author.setText(c.displayName());
        holder.text.setText(c.text);
    }

    @Override
    public int getItemCount() { return comments.size(); }

    static class VH extends RecyclerView.ViewHolder {
        final TextView author;
        final TextView text;

        VH(@NonNull View item) {
            super(item);
            author = item.findViewById(R.id.comment_author);
            text = item.findViewById(R.id.comment_text);
        }
    }
}
