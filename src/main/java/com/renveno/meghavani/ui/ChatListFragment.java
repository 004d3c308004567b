/*
 * Shows the user's chats in a list fetched from the server, and opens a ChatActivity for the peer
 * of the chat that is tapped. The fragment listens to MqttManager only while resumed, and any
 * incoming message from any peer triggers a full reload, so the last message, time and unread
 * counts follow live traffic. Every server result checks isAdded before it touches views.
 */
package com.renveno.meghavani.ui;

import android.content.Intent;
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

import com.renveno.meghavani.R;
import com.renveno.meghavani.model.Chat;
import com.renveno.meghavani.model.ChatMessage;
import com.renveno.meghavani.mqtt.MqttManager;
import com.renveno.meghavani.net.ApiClient;

import java.util.List;

public class ChatListFragment extends Fragment implements MqttManager.MessageListener {

    private ApiClient api;
    private ChatListAdapter adapter;
    private TextView emptyView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_chat_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        api = new ApiClient(requireContext());
        // Passes the peer's id, name and username from the tapped chat to the chat screen.
        adapter = new ChatListAdapter(chat -> {
            Intent i = ChatActivity.intent(requireContext(), chat.user.id, chat.user.name, chat.user.username);
            startActivity(i);
        });
        emptyView = view.findViewById(R.id.empty);
        RecyclerView list = view.findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(requireContext()));
        list.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is registered on resume and removed on pause, so messages only trigger
        // reloads while the list is visible.
        MqttManager.get().addMessageListener(this);
        load();
    }

    @Override
    public void onPause() {
        super.onPause();
        MqttManager.get().removeMessageListener(this);
    }

    private void load() {
        api.chats(new ApiClient.Cb<List<Chat>>() {
            @Override public void ok(List<Chat> data) {
                if (!isAdded()) return;
                adapter.setChats(data);
                // An empty list shows the empty-state view instead of blank space.
                emptyView.setVisibility(data.isEmpty() ? View.VISIBLE : View.GONE);
            }
            @Override public void err(String m) {
                if (isAdded()) Toast.makeText(requireContext(), m, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onMessage(ChatMessage m) {
        // Any message, from any sender, refetches the whole list on the main thread; the message
        // itself is not read.
        if (isAdded()) requireActivity().runOnUiThread(this::load);
    }
}
