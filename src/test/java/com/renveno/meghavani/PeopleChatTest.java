/*
 * Tests of the people tab, chat list, chat screen and message notifications. This process plays
 * the receiver, and its connection is MqttManager.get(), opened by appOnline or by
 * SignalingService. Each other person is an extra MqttManager made by phone(). All actors share
 * one Session here, so send() signs in as the sender for the API call and then back in as the
 * receiver, and settle() gives replies still under way time to land. Inbox collects each
 * connection's messages and receipts, and tearDown removes the singleton's listeners and closes
 * every connection the test opened.
 */
package com.renveno.meghavani;

import static com.renveno.meghavani.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.renveno.meghavani.model.ChatMessage;
import com.renveno.meghavani.mqtt.MqttManager;
import com.renveno.meghavani.net.ApiClient;
import com.renveno.meghavani.net.Session;
import com.renveno.meghavani.service.SignalingService;
import com.renveno.meghavani.ui.CallLogFragment;
import com.renveno.meghavani.ui.ChatActivity;
import com.renveno.meghavani.ui.MainActivity;
import com.renveno.meghavani.ui.UserCallsActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/**
 * People, chat list, conversation, message notifications (message all is in MainActivityTest).
 * This process is one phone; the other person's phone is a second connection of the app's own
 * MqttManager to the real broker, and its API calls are made signed in as that person.
 */
@RunWith(RobolectricTestRunner.class)
public class PeopleChatTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Each connection made by phone(), closed in tearDown.
     */
    private final List<MqttManager> phones = new ArrayList<>();
    /**
     * Listeners that listen() added to the singleton; tearDown removes them before it disconnects
     * the singleton.
     */
    private final List<Inbox> appInboxes = new ArrayList<>();

    @After public void tearDown() {
        // Listeners are removed first, then the singleton is disconnected, then each other phone.
        for (Inbox in : appInboxes) MqttManager.get().removeMessageListener(in);
        MqttManager.get().disconnect();
        for (MqttManager m : phones) m.disconnect();
    }

    /**
     * acc is a register or login reply, whose user object holds the id and the username.
     */
    private static String uid(JSONObject acc) { return acc.optJSONObject("user").optString("id"); }
    private static String username(JSONObject acc) { return acc.optJSONObject("user").optString("username"); }

    /** What reaches one MQTT connection's inbox. */
    static class Inbox implements MqttManager.MessageListener {
        /**
         * CopyOnWriteArrayList, so a callback can add while a test iterates the list in has() or
         * contains() without ConcurrentModificationException.
         */
        final List<ChatMessage> messages = new CopyOnWriteArrayList<>();
        final List<String> receipts = new CopyOnWriteArrayList<>();
        @Override public void onMessage(ChatMessage m) { messages.add(m); }
        /**
         * Each id becomes its own "kind id" entry; for example, a read receipt for ids a and b
         * adds "read a" and "read b". The sender is dropped.
         */
        @Override public void onReceipt(String kind, String from, List<String> ids) {
            for (String id : ids) receipts.add(kind + " " + id);
        }
        boolean has(String body) {
            // The body must match exactly; any received message with it counts.
            for (ChatMessage m : messages) if (m.body.equals(body)) return true;
            return false;
        }
    }

    private Inbox listen(MqttManager m, String uid) {
        Inbox in = inbox(m, uid);
        // Only listeners on the singleton are remembered, because the phones' listeners go away
        // when their connections close.
        if (m == MqttManager.get()) appInboxes.add(in);
        return in;
    }

    /** Listens on m until a receipt it sends itself comes back, that is, until its inbox is subscribed. */
    static Inbox inbox(MqttManager m, String uid) {
        Inbox in = new Inbox();
        m.addMessageListener(in);
        // The ping is published again on every poll, so if one is sent before the subscription
        // takes hold and is lost, a later one still arrives.
        await(() -> {
            m.publishReceipt(uid, "ping", Collections.singletonList("0"));
            // onReceipt records the ping as "ping 0", the entry looked for here.
            return in.receipts.contains("ping 0");
        });
        return in;
    }

    /** Another person's phone: a second connection of the app's MqttManager, as uid. */
    private MqttManager phone(String uid) {
        // A new instance, separate from the singleton, connected as uid with the fixed session
        // "phone".
        MqttManager m = new MqttManager();
        phones.add(m);
        m.connect(uid, "phone");
        return m;
    }

    /** This phone's connection as the signed-in user, as SignalingService makes it. */
    private Inbox appOnline(JSONObject acc) {
        MqttManager.get().connect(uid(acc), Session.deviceSessionId(ctx));
        // Returns only once the singleton's inbox is subscribed, so messages sent after this call
        // reach it.
        return listen(MqttManager.get(), uid(acc));
    }

    /** Lets replies of requests still under way arrive before the session changes hands. */
    private static void settle() throws InterruptedException {
        // A fixed 300 ms pause, then one idle pass so callbacks posted to the main looper by then
        // get to run.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
    }

    /** from's phone as ChatActivity.send does it: the API stores the message, then from's MQTT publishes it. */
    private ChatMessage send(JSONObject from, MqttManager phone, JSONObject to, String body) throws Exception {
        // The API call is made as the sender; the session is then switched back to the receiver,
        // whom this phone plays.
        TestSupport.signIn(ctx, from);
        JSONObject r = TestSupport.<JSONObject>ok(cb -> new ApiClient(ctx).send(uid(to), body, cb));
        TestSupport.signIn(ctx, to);
        // The message is rebuilt from the reply's id and ts, the values the API stored; ts arrives
        // as a number and is cast to long.
        ChatMessage m = new ChatMessage(r.optString("id"), uid(from), "", username(from), uid(to), body,
                (long) r.optDouble("ts"));
        // With a null phone the message is only stored, as if it had been sent while the receiver
        // was offline.
        if (phone != null) phone.publishMessage(m);
        return m;
    }

    /** Row i of a RecyclerView, laid out. */
    private static View row(RecyclerView list, int i) {
        // RecyclerView makes its view holders only during layout, so it is measured and laid out
        // at 1080 by 1920 px first. findViewHolderForAdapterPosition gives null for a row outside
        // that area, so i must be a visible row.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(i).itemView;
    }

    private static String text(View v, int id) { return ((TextView) v.findViewById(id)).getText().toString(); }

    private MainActivity peopleTab() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) a.findViewById(R.id.bottom_nav)).setSelectedItemId(R.id.nav_people);
        ShadowLooper.idleMainLooper();
        return a;
    }

    /** Waits until list shows exactly one row whose handle is @username, and returns that row. */
    private static View onlyRow(RecyclerView list, String username) {
        // The list is laid out again on every poll, so the row checked is the one bound to the
        // adapter's latest data.
        await(() -> list.getAdapter().getItemCount() == 1
                && text(row(list, 0), R.id.user_handle).equals("@" + username));
        return row(list, 0);
    }

    @Test public void findFollowAndOpenUser() {
        JSONObject ann = TestSupport.newAccount("ann"), ben = TestSupport.newAccount("ben");
        TestSupport.signIn(ctx, ann);
        MainActivity a = peopleTab();
        RecyclerView list = a.findViewById(R.id.list);
        TextView empty = a.findViewById(R.id.empty);
        // A new account follows no one, so the following list starts empty and shows its message.
        await(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(ctx.getString(R.string.empty_following), empty.getText().toString());

        ((EditText) a.findViewById(R.id.search)).setText(username(ben));
        View r = onlyRow(list, username(ben));
        // newAccount registers with the prefix as the display name, so ben's name is "ben".
        assertEquals("ben", text(r, R.id.user_name));
        assertEquals(ctx.getString(R.string.follow), text(r, R.id.follow_btn));
        // Clears earlier recorded starts, so the next assertion sees only the start caused by
        // following.
        shadowOf((android.app.Application) ctx).clearStartedServices();
        r.findViewById(R.id.follow_btn).performClick();
        // The button turns to unfollow only after the API has answered, so the test polls for it.
        await(() -> text(row(list, 0), R.id.follow_btn).equals(ctx.getString(R.string.unfollow)));
        // The signaling service is started again, so it subscribes ben's call topic now.
        assertEquals(SignalingService.class.getName(),
                shadowOf((android.app.Application) ctx).getNextStartedService().getComponent().getClassName());

        // The toggle clears the search: ann has no followers, and her following list holds ben.
        a.findViewById(R.id.toggle_followers).performClick();
        await(() -> list.getAdapter().getItemCount() == 0 && empty.getVisibility() == View.VISIBLE);
        assertEquals(ctx.getString(R.string.empty_followers), empty.getText().toString());
        assertEquals("", ((EditText) a.findViewById(R.id.search)).getText().toString());
        a.findViewById(R.id.toggle_following).performClick();
        r = onlyRow(list, username(ben));

        // The message button opens ChatActivity for ben's uid, and a tap on the row itself opens
        // his calls.
        r.findViewById(R.id.message_btn).performClick();
        Intent chat = shadowOf(a).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(uid(ben), chat.getStringExtra("uid"));
        r.performClick();
        Intent calls = shadowOf(a).getNextStartedActivity();
        // The captured intent is built into an activity to check its title and the fragment it
        // shows.
        UserCallsActivity u = Robolectric.buildActivity(UserCallsActivity.class, calls).setup().get();
        assertEquals("ben", u.getTitle().toString());
        assertTrue(u.getSupportFragmentManager().findFragmentById(R.id.container) instanceof CallLogFragment);

        // Ben's search finds ann; among his followers she is offered a follow back.
        TestSupport.signIn(ctx, ben);
        // Same process, new session: this MainActivity reads ben's session, saved just above.
        MainActivity b = peopleTab();
        RecyclerView bList = b.findViewById(R.id.list);
        ((EditText) b.findViewById(R.id.search)).setText(username(ann));
        assertEquals(ctx.getString(R.string.follow), text(onlyRow(bList, username(ann)), R.id.follow_btn));
        b.findViewById(R.id.toggle_followers).performClick();
        // ann follows ben but ben does not follow her, so her row among his followers offers a
        // follow back.
        await(() -> text(row(bList, 0), R.id.follow_btn).equals(ctx.getString(R.string.follow_back)));
    }

    /**
     * Two messages are stored while ben is offline, then ben's chat list must show one row for
     * ann, with the latest text and an unread count of 2. A third message, published live, must
     * update the same row to 3 without rebuilding the activity.
     */
    @Test public void chatListShowsLastMessageAndUnreadAndReloads() throws Exception {
        JSONObject ann = TestSupport.newAccount("ann"), ben = TestSupport.newAccount("ben");
        MqttManager annPhone = phone(uid(ann));
        listen(annPhone, uid(ann));
        // A null phone stores these only, so ben's list must get them from the API.
        send(ann, null, ben, "first");
        send(ann, null, ben, "second");
        // Ben's phone: its connection, then the main screen on the chats tab.
        appOnline(ben);
        MainActivity b = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = b.findViewById(R.id.list);
        await(() -> list.getAdapter().getItemCount() == 1 && text(row(list, 0), R.id.chat_unread).equals("2"));
        View r = row(list, 0);
        assertEquals("ann", text(r, R.id.chat_name));
        assertEquals("second", text(r, R.id.chat_last_message));
        assertTrue(text(r, R.id.chat_time).length() > 0);

        // This one is also published on ann's phone, so it arrives while the list is open.
        send(ann, annPhone, ben, "third");
        await(() -> text(row(list, 0), R.id.chat_last_message).equals("third")
                && text(row(list, 0), R.id.chat_unread).equals("3"));
    }

    @Test public void sendTicksUpToReadAndBlankIsNotSent() throws Exception {
        JSONObject ann = TestSupport.newAccount("ann"), ben = TestSupport.newAccount("ben");
        MqttManager benPhone = phone(uid(ben));
        Inbox benIn = listen(benPhone, uid(ben));
        TestSupport.signIn(ctx, ann);
        appOnline(ann);
        ChatActivity a = Robolectric.buildActivity(ChatActivity.class,
                ChatActivity.intent(ctx, uid(ben), "ben", username(ben))).setup().get();
        RecyclerView list = a.findViewById(R.id.message_list);
        EditText input = a.findViewById(R.id.message_input);
        // Whitespace only: the click must send nothing, which the history count at the end
        // confirms.
        input.setText("   ");
        a.findViewById(R.id.send_btn).performClick();
        input.setText("Hello Ben");
        a.findViewById(R.id.send_btn).performClick();
        await(() -> benIn.has("Hello Ben"));
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Hello Ben", text(row(list, 0), R.id.message_body));
        // One check mark means sent, two mean delivered, and read changes only the colour of the
        // ticks.
        assertEquals("\u2713", text(row(list, 0), R.id.message_status));

        // Ben's phone reports it delivered, then read, as his SignalingService and ChatActivity do.
        String id = benIn.messages.get(0).id;
        // Receipts are addressed to ann's uid, since they are meant for her.
        benPhone.publishReceipt(uid(ann), "delivered", Collections.singletonList(id));
        await(() -> text(row(list, 0), R.id.message_status).equals("\u2713\u2713"));
        benPhone.publishReceipt(uid(ann), "read", Collections.singletonList(id));
        int readColour = ContextCompat.getColor(ctx, R.color.tick_read);
        await(() -> ((TextView) row(list, 0).findViewById(R.id.message_status)).getCurrentTextColor() == readColour);

        // The blank message reached neither the API nor the list.
        assertEquals(1, TestSupport.<List<ChatMessage>>ok(cb -> new ApiClient(ctx).history(uid(ben), "0", cb)).size());
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test public void liveMessageEntersOnlyItsOwnChat() throws Exception {
        JSONObject ann = TestSupport.newAccount("ann"), ben = TestSupport.newAccount("ben"),
                cat = TestSupport.newAccount("cat");
        MqttManager annPhone = phone(uid(ann)), catPhone = phone(uid(cat));
        Inbox annIn = listen(annPhone, uid(ann));
        listen(catPhone, uid(cat));
        // Stored only, and send leaves ben signed in, ready for appOnline.
        send(ann, null, ben, "earlier");
        Inbox benIn = appOnline(ben);
        ChatActivity b = Robolectric.buildActivity(ChatActivity.class,
                ChatActivity.intent(ctx, uid(ann), "ann", username(ann))).setup().get();
        RecyclerView list = b.findViewById(R.id.message_list);
        // Waits for the stored message to load, then settles so replies to the start cannot land
        // after the live messages.
        await(() -> list.getAdapter().getItemCount() == 1);
        settle();

        // cat's message is sent first, so it has had its chance to land wrongly in ann's chat
        // before the count of 2 is checked.
        send(cat, catPhone, ben, "from cat");
        ChatMessage hi = send(ann, annPhone, ben, "hi ben");
        await(() -> benIn.has("from cat") && list.getAdapter().getItemCount() == 2);
        // The start loads the history twice; "earlier" shows once, then the live one; cat's is not here.
        assertEquals("earlier", text(row(list, 0), R.id.message_body));
        assertEquals("hi ben", text(row(list, 1), R.id.message_body));
        // Because ann's chat is open on ben's phone, her live message must be marked read and the
        // receipt must reach her phone.
        await(() -> annIn.receipts.contains("read " + hi.id));
    }

    private static String notified(NotificationManager nm, int id) {
        Notification n = shadowOf(nm).getNotification(id);
        // Null when nothing is posted under id; after a cancel, a non-null result therefore means
        // a new notification.
        return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test public void notifiedOnceAndOnlyWhileTheChatIsClosed() throws Exception {
        JSONObject ann = TestSupport.newAccount("ann"), ben = TestSupport.newAccount("ben");
        MqttManager annPhone = phone(uid(ann));
        Inbox annIn = listen(annPhone, uid(ann));
        send(ann, null, ben, "while away");
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        // The id comes from the sender's uid, and every message from ann is checked under it.
        int id = SignalingService.messageNotifId(uid(ann));
        // Kept for the manual reconnect further down.
        String session = Session.deviceSessionId(ctx);
        ServiceController<SignalingService> s =
                Robolectric.buildService(SignalingService.class).create().startCommand(0, 1);
        try {
            // Connecting, it finds the message that came while ben was offline.
            await(() -> "while away".equals(notified(nm, id)));
            // Cancelled so the next check sees only a new notification.
            nm.cancel(id);
            // Waits until the service's connection, which is the singleton, is subscribed.
            listen(MqttManager.get(), uid(ben));
            settle();

            ChatMessage live = send(ann, annPhone, ben, "live one");
            // The live message must both be notified and be acknowledged to ann's phone as
            // delivered.
            await(() -> "live one".equals(notified(nm, id)) && annIn.receipts.contains("delivered " + live.id));
            // The live message's ts must be stored as the newest one notified; the reconnect check
            // below expects nothing up to it to be notified again.
            assertEquals(live.ts, Session.lastNotifiedMessageTs(ctx));
            nm.cancel(id);
            settle();
            // It was acked to the API as delivered (ann's view of the chat).
            TestSupport.signIn(ctx, ann);
            List<ChatMessage> h = TestSupport.ok(cb -> new ApiClient(ctx).history(uid(ben), "0", cb));
            // Index 1 is read as the live message, which must show as delivered in ann's history.
            assertEquals(ChatMessage.STATUS_DELIVERED, h.get(1).status);
            TestSupport.signIn(ctx, ben);

            // A new connection asks the API again; both messages were notified already.
            MqttManager.get().disconnect();
            MqttManager.get().connect(uid(ben), session);
            listen(MqttManager.get(), uid(ben));
            settle();
            // Null here means neither stored message was notified again.
            assertNull(notified(nm, id));

            // With ann's chat open, her message goes there and is not notified.
            ChatActivity open = Robolectric.buildActivity(ChatActivity.class,
                    ChatActivity.intent(ctx, uid(ann), "ann", username(ann))).setup().get();
            RecyclerView list = open.findViewById(R.id.message_list);
            // Both earlier messages must load before the live one is sent.
            await(() -> list.getAdapter().getItemCount() == 2);
            settle();
            ChatMessage seen = send(ann, annPhone, ben, "seen in the chat");
            // The read receipt shows that the open chat handled the message; the absence of a
            // notification is checked only after it.
            await(() -> annIn.receipts.contains("read " + seen.id));
            assertNull(notified(nm, id));
        } finally {
            // Runs even when an await times out.
            s.destroy();
        }
    }
}
