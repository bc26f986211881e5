/*
 * Drives the app under Robolectric against a stub chat server and the Firebase database, covering
 * calls, call history, message pushes and sharing from other apps. The helpers post requests the
 * way another user's phone would and poll the server's push queue. They hand pushes to the app as
 * broadcasts and read database paths by waiting on single-value listeners. Reading the push queue
 * empties it, so each test reads it once before acting, and nextPush then sees only pushes that
 * test caused. Call screens built here are kept in a static list. After each test, closeScreens
 * destroys them and resets the open-chat id, so static state does not carry over into the next
 * test.
 */
package com.miderel.wowchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.miderel.wowchat.Chat.Group.Group_Chat_F;
import com.miderel.wowchat.Chat.Share.Share_F;
import com.miderel.wowchat.Chat.Usesrs_Chat.Call_history;
import com.miderel.wowchat.Chat.Usesrs_Chat.ChatandGroup;
import com.miderel.wowchat.Chat.Usesrs_Chat.Chat_Activity;
import com.miderel.wowchat.Chat.Usesrs_Chat.Videos.Chat_Send_file_Service;
import com.miderel.wowchat.CodeClass.Variables;
import com.miderel.wowchat.Inbox.Inbox_F;
import com.miderel.wowchat.Main_Menu.MainActivity;
import com.miderel.wowchat.Profile.Profile_dialog_F;
import com.miderel.wowchat.Video_Calling.VideoActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

/** Calls, call history, push handling and sharing into the app. Alice, Bob and Chloe are the server's seed users. */
public class CallsAndPushTest extends Harness {

    /**
     * Ids of the server's seed users. The names asserted below ("Alice Carter", "Bob Nguyen",
     * "Chloe Smith") are the ones the server holds for these ids.
     */
    static final String ALICE = "5f1a00000000000000000001", BOB = "5f1a00000000000000000002", CHLOE = "5f1a00000000000000000003";
    static final String API = "https://api.example/chat/";

    // ---- helpers

    static String http(String url, JSONObject body) throws Exception {
        // With a body the request is a POST. Without one it is a GET whose whole reply is read:
        // "\\A" matches only at the start of input, so next() returns everything.
        if (body != null) return SignInTest.post(url, body);
        try (Scanner s = new Scanner(new URL(url).openStream(), "UTF-8")) {
            return s.useDelimiter("\\A").next();
        }
    }

    /** The pushes the server queued for a user since the last look. */
    static JSONArray pushes(String user) throws Exception {
        // Each call drains the user's queue, which is why tests call this once before acting.
        return new JSONObject(http("https://api.example/stub/pushes/" + user, null)).getJSONArray("pushes");
    }

    /** The first push the server queues for the user from now on (the app's requests are asynchronous). */
    static JSONObject nextPush(String user) {
        // The one-element array lets the lambda hand back what it fetched, since a lambda may only
        // capture effectively final locals.
        JSONArray[] p = {null};
        // Every poll drains the queue, and only the first push of the batch that ends the wait is
        // returned. Any push fetched in the same poll after it is dropped.
        waitFor("a push to " + user, () -> quietly(() -> (p[0] = pushes(user)).length() > 0));
        return p[0].optJSONObject(0);
    }

    /**
     * Any exception counts as "not yet", so a failed request or unparsable reply makes waitFor
     * retry instead of failing the test.
     */
    static boolean quietly(java.util.concurrent.Callable<Boolean> check) {
        try {
            return check.call();
        } catch (Exception e) {
            return false;
        }
    }

    /** Hands a push to the app as the phone's push service does. */
    static void deliver(JSONObject push) {
        // This is the intent action that push messages arrive with. The app reads the push's JSON
        // from the "data" extra, and idle() then runs the main looper so the receiver's work is
        // done before returning.
        app().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("data", push.toString()));
        idle();
    }

    static String me() {
        // Returns null once the preferences are cleared, which is how the tests model being logged
        // out.
        return app().getSharedPreferences(Variables.pref, Context.MODE_PRIVATE).getString(Variables.u_id, null);
    }

    static DatabaseReference db() {
        return FirebaseDatabase.getInstance().getReference();
    }

    static Object read(String path) {
        // v[1] marks that the callback ran, because v[0] is legitimately null for a path with no
        // data. onCancelled sets neither slot, so a cancelled read leaves waitFor waiting.
        Object[] v = {null, null};
        db().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            public void onDataChange(DataSnapshot s) {
                v[0] = s.getValue();
                v[1] = true;
            }

            public void onCancelled(DatabaseError e) {
            }
        });
        waitFor(path, () -> v[1] != null);
        return v[0];
    }

    /**
     * Takes alternating keys and values. An odd number of arguments throws
     * ArrayIndexOutOfBoundsException at kv[i + 1].
     */
    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** The inbox row the other side's app writes for me when it sends a message. */
    static void inboxRow(String owner, String id, String name, String type, String count) throws InterruptedException {
        // Two rows written in the same millisecond would get equal "sort" values.
        Thread.sleep(2); // the newest row sorts first
        String now = Variables.df.format(new Date());
        // The row is keyed by the other party's id under the owner, and count is a string such as
        // "0" or "3" that sets the starting unread badge.
        db().child("Inbox").child(owner).child(id).setValue(map("rid", id, "name", name, "pic", "https://web.example/images/alice.png",
                "msg", "hello", "type", type, "count", count, "status", "0", "read", "0", "block", "0", "date", now, "timestamp", now,
                "sort", System.currentTimeMillis()));
        idle();
    }

    /** Signed in, with a chat from Alice in the inbox and the device permissions granted. */
    static MainActivity signedInWithAlice(String number, String count) throws Exception {
        MainActivity main = signedIn(number, "Dana");
        // Drains ALICE's queue so the first nextPush(ALICE) in the test sees only pushes caused
        // after this point.
        pushes(ALICE);
        inboxRow(me(), ALICE, "Alice Carter", "user", count);
        grantDevicePermissions();
        return main;
    }

    static void grantDevicePermissions() {
        // Granted up front so the chat and call screens find these permissions already held.
        shadowOf((Application) app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** The shown fragment of the class, searched through nested fragment managers. */
    static Fragment find(FragmentManager fm, Class<?> c) {
        for (Fragment f : fm.getFragments()) {
            // Depth-first over the added fragments: a match needs its view created, and otherwise
            // the fragment's child manager is searched. The first match in fragment order wins.
            Fragment t = !f.isAdded() ? null : c.isInstance(f) && f.getView() != null ? f : find(f.getChildFragmentManager(), c);
            if (t != null) return t;
        }
        return null;
    }

    static <T extends Fragment> T shown(FragmentActivity a, Class<T> c) {
        // The lookup runs once more after waiting, because waitFor does not pass back the fragment
        // it found.
        waitFor(c.getSimpleName(), () -> find(a.getSupportFragmentManager(), c) != null);
        return c.cast(find(a.getSupportFragmentManager(), c));
    }

    /** The row of the list once it is shown. */
    static View row(View root, int list, int row) {
        RecyclerView rv = root.findViewById(list);
        waitFor("row " + row, () -> {
            // No real window lays the list out, so the test measures and lays it out at 1080x1920
            // itself. OR-ing a size with EXACTLY builds a MeasureSpec, because the mode sits in
            // bits the size does not use.
            rv.measure(1080 | View.MeasureSpec.EXACTLY, 1920 | View.MeasureSpec.EXACTLY);
            rv.layout(0, 0, 1080, 1920);
            return rv.findViewHolderForAdapterPosition(row) != null;
        });
        return rv.findViewHolderForAdapterPosition(row).itemView;
    }

    /** Taps a row (or a view in it) of the list once the row is shown. */
    static void tapRow(View root, int list, int row, int child) {
        View item = row(root, list, row);
        (child == 0 ? item : item.findViewById(child)).performClick();
        idle();
    }

    static void openChat(MainActivity main, String with) {
        // Row 0 is the newest inbox row, and the assertion checks that it opened the chat with the
        // expected user.
        tapRow(shown(main, Inbox_F.class).getView(), R.id.recyclerview, 0, 0);
        Chat_Activity chat = shown(main, Chat_Activity.class);
        assertEquals(with, chat.getArguments().getString("Receiver_Id"));
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static boolean visible(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The newest call in the user's history on the server with the other party, once there is one. */
    static JSONObject lastCall(String user, String other) {
        JSONObject[] c = {null};
        waitFor("a call record", () -> quietly(() -> {
            JSONArray h = new JSONObject(http(API + "getCallHistoryofSender/" + user, null)).getJSONArray("callHistory");
            // The loop runs from the end and overwrites c[0] on every match, so the matching entry
            // with the lowest index is kept. A call counts in either direction between the two
            // users.
            for (int i = h.length() - 1; i >= 0; i--) {
                JSONObject r = h.getJSONObject(i);
                if (other.equals(r.getJSONObject("senderId").getString("_id")) || other.equals(r.getJSONObject("receiverId").getString("_id"))) c[0] = r;
            }
            return c[0] != null;
        }));
        return c[0];
    }

    /** What the other phone's call screen sends; returns the push the server queued for the receiver. */
    static JSONObject callPush(String from, String to, String action, String type) throws Exception {
        // The message carries the room name "room" plus the sender id. The answer test checks that
        // the same name comes back.
        http(API + "sendCallNotification", new JSONObject().put("senderId", from).put("receiverId", to)
                .put("action", action).put("message", "room" + from).put("callType", type));
        return nextPush(to);
    }

    /**
     * Static so that closeScreens can destroy the screens each test built.
     */
    static final List<ActivityController<VideoActivity>> opened = new ArrayList<>();

    /** Starts the call screen that a push or a tap started, as the phone would. */
    static ActivityController<VideoActivity> startedCall(Intent started) {
        assertNotNull("no call screen started", started);
        assertEquals(VideoActivity.class.getName(), started.getComponent().getClassName());
        // setup() takes the activity through create, start and resume with the intent the app
        // started.
        ActivityController<VideoActivity> c = Robolectric.buildActivity(VideoActivity.class, started).setup();
        opened.add(c);
        return c;
    }

    static Intent startedByApp() {
        // This consumes the recorded intent and gives null when the app started nothing, which
        // callPushRules relies on.
        return shadowOf((Application) app()).getNextStartedActivity();
    }

    /** Screens a test left open are closed, as a fresh start of the app would find none. */
    @After
    public void closeScreens() {
        // Screens a test already destroyed are skipped. Destroying the rest lets VideoActivity
        // clear its static is_calling_activity_open flag.
        for (ActivityController<VideoActivity> c : opened) if (!c.get().isDestroyed()) c.pause().stop().destroy();
        opened.clear();
        // Reset so a chat opened in one test does not count as open in the next.
        Variables.Opened_Chat_id = "";
    }

    // ---- calls

    @Test
    public void videoCallFromChatHeaderRingsAndIsRecordedWhenHungUp() throws Exception {
        MainActivity main = signedInWithAlice("2015550121", "0");
        String me = me();
        openChat(main, ALICE);
        click(main, R.id.video_call_btn);

        // The chat's call button only records the start request, so the screen is built here from
        // that intent.
        ActivityController<VideoActivity> c = startedCall(shadowOf(main).getNextStartedActivity());
        VideoActivity call = c.get();
        assertTrue(VideoActivity.is_calling_activity_open);
        assertEquals("Alice Carter", text(call, R.id.username_txt));
        assertEquals(call.getString(R.string.call_video), text(call, R.id.call_type_txt));
        assertTrue(visible(call, R.id.video_preview) && visible(call, R.id.end_call_btn) && !visible(call, R.id.answer_btn));
        // The status turns to ringing only after the app's ring request completes, hence the wait.
        waitFor("ringing", () -> text(call, R.id.call_status_txt).equals(call.getString(R.string.call_ringing)));
        JSONObject ring = nextPush(ALICE);
        assertEquals("call", ring.getString("type"));
        assertEquals("Call_Receive", ring.getString("action"));
        assertEquals(me, ring.getString("senderId"));
        assertEquals("video", ring.getString("callType"));

        // Alice answers on her phone
        deliver(callPush(ALICE, me, "Call_Answer", "video"));
        // The answer push makes the app start the call screen again, and newIntent hands that
        // intent to the screen already open.
        c.newIntent(startedByApp());
        // 5.5 s of main-looper time lets the call timer tick five whole seconds, which shows as
        // "00:00:05".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5500));
        assertEquals("00:00:05", text(call, R.id.call_status_txt));

        click(call, R.id.end_call_btn);
        assertEquals(call.getString(R.string.call_ended), text(call, R.id.call_status_txt));
        assertEquals("Call_End", nextPush(ALICE).getString("action"));
        // The caller's history records the call as outgoing, with the same duration the timer
        // showed.
        JSONObject rec = lastCall(me, ALICE);
        assertEquals("outgoing", rec.getString("callDescription"));
        assertEquals("video", rec.getString("callType"));
        assertEquals("00:00:05", rec.getString("callDuration"));
        // The screen finishes itself about two seconds after the call ends.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(call.isFinishing());
        c.pause().stop().destroy();
        assertFalse(VideoActivity.is_calling_activity_open);
    }

    @Test
    public void audioCallFromContactCardHungUpUnansweredIsMissed() throws Exception {
        MainActivity main = signedInWithAlice("2015550122", "0");
        String me = me();
        // Tapping the row's picture rather than the row opens the contact card.
        tapRow(shown(main, Inbox_F.class).getView(), R.id.recyclerview, 0, R.id.userimage);
        shown(main, Profile_dialog_F.class).getView().findViewById(R.id.call_layout).performClick();
        idle();

        VideoActivity call = startedCall(shadowOf(main).getNextStartedActivity()).get();
        assertEquals("Alice Carter", text(call, R.id.username_txt));
        assertEquals(call.getString(R.string.call_audio), text(call, R.id.call_type_txt));
        assertFalse(visible(call, R.id.video_preview));
        assertEquals("Call_Receive", nextPush(ALICE).getString("action"));

        // the caller hangs up before Alice answers: Alice is told and a missed call is recorded
        click(call, R.id.end_call_btn);
        assertEquals(call.getString(R.string.call_ended), text(call, R.id.call_status_txt));
        assertEquals("Call_End", nextPush(ALICE).getString("action"));
        // Read from ALICE's history, because the missed record belongs to the receiver, while the
        // sender stays the caller.
        JSONObject rec = lastCall(ALICE, me);
        assertEquals("missed", rec.getString("callDescription"));
        assertEquals("audio", rec.getString("callType"));
        assertEquals(me, rec.getJSONObject("senderId").getString("_id"));
    }

    @Test
    public void declinedCallIsMissedForTheOtherAndUnknownUserIsNotAvailable() throws Exception {
        MainActivity main = signedInWithAlice("2015550131", "0");
        String me = me();
        openChat(main, ALICE);
        click(main, R.id.call_btn);
        ActivityController<VideoActivity> c = startedCall(shadowOf(main).getNextStartedActivity());
        VideoActivity call = c.get();
        assertEquals("Call_Receive", nextPush(ALICE).getString("action"));
        // A decline push shows "declined", hides the hang-up button and records a missed call for
        // the receiver.
        deliver(callPush(ALICE, me, "Call_Decline", "audio"));
        c.newIntent(startedByApp());
        assertEquals(call.getString(R.string.call_declined), text(call, R.id.call_status_txt));
        assertFalse(visible(call, R.id.end_call_btn));
        assertEquals("missed", lastCall(ALICE, me).getString("callDescription"));

        // a user the server does not know cannot be rung
        main.onBackPressed();
        inboxRow(me, "5f1a0000000000000000ffff", "Gone User", "user", "0");
        openChat(main, "5f1a0000000000000000ffff");
        click(main, R.id.call_btn);
        VideoActivity lost = startedCall(shadowOf(main).getNextStartedActivity()).get();
        // The server refuses to ring an unknown id, and the screen then shows the not-available
        // text.
        waitFor("the refusal", () -> text(lost, R.id.call_status_txt).equals(lost.getString(R.string.not_Avail)));
    }

    @Test
    public void incomingCallPushOpensCallScreenToAnswer() throws Exception {
        signedIn("2015550123", "Dana");
        String me = me();
        pushes(ALICE);
        // With no call screen open, a ring push starts one from the application context, so
        // startedByApp finds the intent.
        deliver(callPush(ALICE, me, "Call_Receive", "video"));

        ActivityController<VideoActivity> c = startedCall(startedByApp());
        VideoActivity call = c.get();
        assertEquals("Alice Carter", text(call, R.id.username_txt));
        assertEquals(call.getString(R.string.call_incoming_video), text(call, R.id.call_status_txt));
        assertTrue(visible(call, R.id.answer_btn) && visible(call, R.id.decline_btn) && !visible(call, R.id.end_call_btn));
        assertTrue(VideoActivity.is_calling_activity_open);

        click(call, R.id.answer_btn);
        JSONObject answer = nextPush(ALICE);
        assertEquals("Call_Answer", answer.getString("action"));
        // The answer carries back the room name the ring carried.
        assertEquals("room" + ALICE, answer.getString("message"));
        assertTrue(!visible(call, R.id.answer_btn) && visible(call, R.id.end_call_btn));

        // Alice hangs up
        deliver(callPush(ALICE, me, "Call_End", "video"));
        c.newIntent(startedByApp());
        assertEquals(call.getString(R.string.call_ended), text(call, R.id.call_status_txt));
    }

    @Test
    public void callPushRules() throws Exception {
        signedIn("2015550124", "Dana");
        String me = me();
        pushes(ALICE);
        // Both queues are drained because this test expects pushes to both users.
        pushes(BOB);
        // a call action other than a ring, with no call screen open, opens nothing
        deliver(callPush(ALICE, me, "Call_End", "audio"));
        // Only a ring opens a screen, so an end push with no screen open starts nothing.
        assertNull(startedByApp());

        deliver(callPush(ALICE, me, "Call_Receive", "audio"));
        ActivityController<VideoActivity> c = startedCall(startedByApp());
        VideoActivity call = c.get();
        assertEquals(call.getString(R.string.call_incoming_audio), text(call, R.id.call_status_txt));
        // a second caller while this call lasts is declined
        deliver(callPush(BOB, me, "Call_Receive", "audio"));
        // The second ring reaches the open screen through newIntent, which answers it with a
        // decline and keeps showing the first caller.
        c.newIntent(startedByApp());
        assertEquals("Call_Decline", nextPush(BOB).getString("action"));
        assertEquals("Alice Carter", text(call, R.id.username_txt));

        click(call, R.id.decline_btn);
        assertEquals("Call_Decline", nextPush(ALICE).getString("action"));
        assertEquals(call.getString(R.string.call_declined), text(call, R.id.call_status_txt));
        // Declining also finishes the screen after about two seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(call.isFinishing());
    }

    // ---- call history

    static void recordCall(String from, String to, String type, String duration, String time, String description) throws Exception {
        // Posts the same history record that a caller's call screen writes when a call ends.
        http(API + "createCallHistory", new JSONObject().put("senderId", from).put("receiverId", to).put("callType", type)
                .put("callDuration", duration).put("callTime", time).put("callDescription", description));
    }

    @Test
    public void callsTabListsIncomingOutgoingAndMissedCalls() throws Exception {
        MainActivity main = signedIn("2015550125", "Dana");
        String me = me();
        // what the callers' call screens record
        recordCall(ALICE, me, "video", "00:01:00", "2024-06-01 10:00", "outgoing");
        recordCall(BOB, me, "audio", "00:00:00", "2024-06-02 11:00", "missed");
        recordCall(me, CHLOE, "audio", "00:00:30", "2024-06-03 12:00", "outgoing");

        TabLayout tabs = shown(main, ChatandGroup.class).getView().findViewById(R.id.tabLayout);
        ((ViewGroup) tabs.getChildAt(0)).getChildAt(2).performClick();
        View page = shown(main, Call_history.class).getView();
        RecyclerView rv = page.findViewById(R.id.recyclerview);
        waitFor("the calls", () -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == 3);
        // Rows are expected newest call time first. ALICE's call, recorded by her as outgoing, is
        // shown to this user as incoming because this user received it.
        String[][] rows = {{"Chloe Smith", "outgoing", "2024-06-03 12:00"}, {"Bob Nguyen", "missed", "2024-06-02 11:00"},
                {"Alice Carter", "incoming", "2024-06-01 10:00"}};
        for (int i = 0; i < 3; i++) {
            View row = row(page, R.id.recyclerview, i);
            assertEquals(rows[i][0], ((TextView) row.findViewById(R.id.username)).getText().toString());
            assertEquals(rows[i][1], ((TextView) row.findViewById(R.id.message)).getText().toString());
            assertEquals(rows[i][2], ((TextView) row.findViewById(R.id.datetxt)).getText().toString());
            assertEquals(View.VISIBLE, row.findViewById(R.id.message_icon).getVisibility());
            assertEquals(View.VISIBLE, row.findViewById(R.id.calltypeIcon).getVisibility());
        }
        assertEquals(View.GONE, page.findViewById(R.id.nologs).getVisibility());
        // a long press is taken as such, so the tap does not follow it on release
        assertTrue(row(page, R.id.recyclerview, 0).performLongClick());
    }

    // ---- message pushes

    /** A message Alice's app writes to both copies of the chat, then the push request it makes. */
    static JSONObject messageFromAlice(String me, String chatId, String text) throws Exception {
        // Status "0" is the undelivered state, and the delivery test waits for it to turn into
        // "2".
        Map<String, Object> m = map("chat_id", chatId, "sender_id", ALICE, "receiver_id", me, "sender_name", "Alice Carter", "text", text,
                "type", "text", "status", "0", "lat", "0.0", "long", "0.0", "pic_url", "", "rec_img", "", "timestamp", Variables.df.format(new Date()));
        // The message is written under both key orders, sender-receiver and receiver-sender,
        // because each side reads its own copy.
        db().child("chat").child(ALICE + "-" + me).child(chatId).setValue(m);
        db().child("chat").child(me + "-" + ALICE).child(chatId).setValue(m);
        http(API + "sendNotification", new JSONObject().put("senderId", ALICE).put("receiverId", me)
                .put("description", text).put("chatId", chatId));
        return nextPush(me);
    }

    static String groupWithAlice(String me) throws Exception {
        // ALICE is admin and the signed-in user the only member, and the new group's id is read
        // from response._id.
        return new JSONObject(http(API + "createGroup", new JSONObject().put("name", "Book Club").put("image", "")
                .put("admin", ALICE).put("members", new JSONArray().put(me)))).getJSONObject("response").getString("_id");
    }

    static JSONObject groupMessageFromAlice(String me, String group) throws Exception {
        http(API + "sendGroupNotifications", new JSONObject().put("groupId", group).put("senderId", ALICE).put("description", "Alice Carter: hi all"));
        return nextPush(me);
    }

    @Test
    public void messagePushMarksDeliveredAndRaisesUnreadCount() throws Exception {
        MainActivity main = signedInWithAlice("2015550126", "1");
        String me = me();
        deliver(messageFromAlice(me, "-Mmsg1", "are you there?"));

        // Handling the push must mark both copies delivered, not only the receiver's own.
        waitFor("delivered", () -> "2".equals(read("chat/" + me + "-" + ALICE + "/-Mmsg1/status"))
                && "2".equals(read("chat/" + ALICE + "-" + me + "/-Mmsg1/status")));
        // The starting count "1" becomes "2", and the row's last message is replaced by the new
        // text.
        assertEquals("2", read("Inbox/" + me + "/" + ALICE + "/count"));
        assertEquals("are you there?", read("Inbox/" + me + "/" + ALICE + "/msg"));
        View list = shown(main, Inbox_F.class).getView();
        waitFor("the badge", () -> "2".equals(((TextView) row(list, R.id.recyclerview, 0).findViewById(R.id.message_count_txt)).getText().toString()));
    }

    @Test
    public void messagePushLeavesTheOpenChatsCountAndIsIgnoredWhenLoggedOut() throws Exception {
        MainActivity main = signedIn("2015550127", "Dana");
        String me = me();
        String group = groupWithAlice(me);
        inboxRow(me, group, "Book Club", "group", "0");
        inboxRow(me, ALICE, "Alice Carter", "user", "3");
        grantDevicePermissions();
        openChat(main, ALICE);
        // Opening a chat resets its inbox count from "3" to "0".
        assertEquals("0", read("Inbox/" + me + "/" + ALICE + "/count"));

        deliver(messageFromAlice(me, "-Mmsg2", "hi"));
        waitFor("delivered", () -> "2".equals(read("chat/" + me + "-" + ALICE + "/-Mmsg2/status")));
        // With the chat open, a new message is marked delivered but the count is not raised.
        assertEquals("0", read("Inbox/" + me + "/" + ALICE + "/count"));

        // a group message for a chat that is not open raises that group's count
        deliver(groupMessageFromAlice(me, group));
        waitFor("the group count", () -> "1".equals(read("Inbox/" + me + "/" + group + "/count")));

        // logged out: nothing changes
        app().getSharedPreferences(Variables.pref, Context.MODE_PRIVATE).edit().clear().commit();
        deliver(groupMessageFromAlice(me, group));
        deliver(messageFromAlice(me, "-Mmsg3", "still there?"));
        // One second of idle time gives any wrongly started work a chance to run before the
        // unchanged values are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("1", read("Inbox/" + me + "/" + group + "/count"));
        assertEquals("0", read("chat/" + me + "-" + ALICE + "/-Mmsg3/status"));
    }

    @Test
    public void tappingMessageNotificationOpensThatChatOrGroup() throws Exception {
        signedIn("2015550128", "Dana");
        String me = me();
        JSONObject single = messageFromAlice(me, "-Mmsg4", "hello");
        // A notification tap is modelled by launching MainActivity with the push JSON in its
        // "data" extra.
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(app(), MainActivity.class).putExtra("data", single.toString())).setup().get();
        Chat_Activity chat = shown(main, Chat_Activity.class);
        assertEquals(ALICE, chat.getArguments().getString("Receiver_Id"));
        assertEquals("Alice", ((TextView) chat.getView().findViewById(R.id.username)).getText().toString());

        String group = groupWithAlice(me);
        JSONObject groupPush = groupMessageFromAlice(me, group);
        main = Robolectric.buildActivity(MainActivity.class,
                new Intent(app(), MainActivity.class).putExtra("data", groupPush.toString())).setup().get();
        Group_Chat_F groupChat = shown(main, Group_Chat_F.class);
        assertEquals(group, groupChat.getArguments().getString("id"));
        assertEquals("Book Club", ((TextView) groupChat.getView().findViewById(R.id.group_name)).getText().toString());
    }

    // ---- sharing into the app

    /** Another app shares into this one; the user picks the first chat of the share screen. */
    static MainActivity share(String mime, String text, Uri stream) {
        // setPackage keeps resolution within this app, so the check below finds this app's own
        // activity for the share.
        Intent send = new Intent(Intent.ACTION_SEND).setType(mime).setPackage(app().getPackageName());
        if (text != null) send.putExtra(Intent.EXTRA_TEXT, text);
        if (stream != null) send.putExtra(Intent.EXTRA_STREAM, stream);
        // the system finds the app's activity through its manifest filter
        assertEquals(MainActivity.class.getName(), app().getPackageManager().resolveActivity(send, 0).activityInfo.name);
        // After resolving, the intent is made explicit so Robolectric builds exactly that
        // activity.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, send.setClassName(app(), MainActivity.class.getName())).setup().get();
        tapRow(shown(main, Share_F.class).getView(), R.id.recylerview, 0, 0);
        return main;
    }

    /** The newest message of a chat, once it passes the check. */
    static void waitForMessage(String path, java.util.function.Predicate<Map<?, ?>> check) {
        waitFor("a message in " + path, () -> {
            Object v = read(path);
            Map<?, ?> last = null;
            // Iterates the chat's entries and keeps the last one the map yields as the newest
            // message.
            if (v instanceof Map) for (Object o : ((Map<?, ?>) v).values()) last = (Map<?, ?>) o;
            return last != null && check.test(last);
        });
    }

    @Test
    public void sharedTextGoesToTheChosenChat() throws Exception {
        signedInWithAlice("2015550129", "0");
        String me = me();
        MainActivity main = share("text/plain", "see https://web.example/news/us-business-1", null);
        Chat_Activity chat = shown(main, Chat_Activity.class);
        assertEquals(ALICE, chat.getArguments().getString("Receiver_Id"));
        TextView box = chat.getView().findViewById(R.id.msgedittext);
        // The share only fills in the message box, and the message is written only after the send
        // button is tapped.
        assertEquals("see https://web.example/news/us-business-1", box.getText().toString());
        chat.getView().findViewById(R.id.sendbtn).performClick();
        waitForMessage("chat/" + ALICE + "-" + me, m -> "see https://web.example/news/us-business-1".equals(m.get("text")));
    }

    @Test
    public void sharedImagePdfAndVideoGoToTheChosenChat() throws Exception {
        signedInWithAlice("2015550130", "0");
        String me = me();
        File photo = new File(app().getCacheDir(), "shared.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        MainActivity main = share("image/png", null, Uri.fromFile(photo));
        // One second of idle time gives the picture upload time to finish before the database is
        // polled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitForMessage("chat/" + ALICE + "-" + me, m -> "image".equals(m.get("type")) && String.valueOf(m.get("pic_url")).startsWith("https://"));
        // the chat stays on screen; "Forward to" and Back make it again: the picture is not sent again
        row(shown(main, Chat_Activity.class).getView(), R.id.chatlist, 0).findViewById(R.id.chatimage).performLongClick();
        GroupsTestSupport.choose("Forward to");
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Exactly one entry under the chat shows the picture was written only once.
        assertEquals(1, ((Map<?, ?>) read("chat/" + ALICE + "-" + me)).size());

        // Each entry gives the MIME type, the upload type expected in the service intent, the file
        // name, and the message type expected in the chat.
        for (String[] t : new String[][]{{"application/pdf", "pdf", "doc.pdf", "document"}, {"video/mp4", "video", "clip.mp4", "video"}}) {
            File file = new File(app().getCacheDir(), t[2]);
            Files.write(file.toPath(), new byte[]{37, 80, 68, 70, 1, 2, 3});
            share(t[0], null, Uri.fromFile(file));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // For documents and videos the chat starts an upload service instead of sending
            // directly. Its intent must carry the type, the file's URI and the receiver.
            Intent upload = shadowOf((Application) app()).getNextStartedService();
            assertNotNull(t[1] + " upload not started", upload);
            assertEquals(t[1], upload.getStringExtra("type"));
            assertEquals(Uri.fromFile(file).toString(), upload.getStringExtra("uri"));
            assertEquals(ALICE, upload.getStringExtra("receiver_id"));
            // the phone runs the upload service the chat started
            Robolectric.buildService(Chat_Send_file_Service.class, upload).create().startCommand(0, 1);
            waitForMessage("chat/" + ALICE + "-" + me, m -> t[3].equals(m.get("type")) && String.valueOf(m.get("pic_url")).startsWith("https://"));
        }
    }

    @Test
    public void sharedPictureGoesOnceToTheChosenGroup() throws Exception {
        signedIn("2015550132", "Dana");
        String me = me();
        String group = groupWithAlice(me);
        inboxRow(me, group, "Book Club", "group", "0");
        grantDevicePermissions();
        File photo = new File(app().getCacheDir(), "shared.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        MainActivity main = share("image/png", null, Uri.fromFile(photo));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitForMessage("GroupChat/" + group, m -> "image".equals(m.get("type")) && String.valueOf(m.get("pic_url")).startsWith("https://"));
        // "Forward to" and Back make the group chat again: the picture is not sent again
        row(shown(main, Group_Chat_F.class).getView(), R.id.chat_list, 0).findViewById(R.id.chatimage).performLongClick();
        GroupsTestSupport.choose("Forward to");
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // This wait is used as a plain three-second pause, because its condition becomes true once
        // the clock passes end.
        long end = System.currentTimeMillis() + 3000; // time for a second upload to land
        waitFor("a second upload", () -> System.currentTimeMillis() > end);
        // Exactly one message in the group shows the picture was sent only once.
        assertEquals(1, ((Map<?, ?>) read("GroupChat/" + group)).size());
    }
}
