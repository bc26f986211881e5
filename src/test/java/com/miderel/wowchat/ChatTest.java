/*
 * Robolectric tests that drive the app's MainActivity as Dana, signed in on this phone, while the
 * other users' side is played by writing straight into the Firebase Realtime Database and calling
 * the server's HTTP API. Each test calls start() first: it signs Dana in, resets the open-chat
 * static, creates Bob and empties both users' push queues. sends() then reproduces another user's
 * app: it writes both chat copies and both inbox rows, then asks the server for a push. The
 * assertions read the screen through screen(), find(), row() and rowWith(), and read the database
 * back through read() and node(). Firebase and fragment work advance only while settle() idles the
 * main looper.
 */
package com.miderel.wowchat;

import static android.Manifest.permission.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.*;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.MotionEvent;
import android.view.View;
import android.widget.*;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.*;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.database.*;
import com.google.zxing.*;
import com.google.zxing.common.HybridBinarizer;
import com.miderel.wowchat.Chat.Forword.Forword_message_F;
import com.miderel.wowchat.Chat.Usesrs_Chat.Chat_Activity;
import com.miderel.wowchat.CodeClass.Functions;
import com.miderel.wowchat.CodeClass.Variables;
import com.miderel.wowchat.Contacts.Contacts_Main_F;
import com.miderel.wowchat.Groups.GroupDetail.Group_Detail_F;
import com.miderel.wowchat.Inbox.Inbox_F;
import com.miderel.wowchat.Main_Menu.MainActivity;
import com.miderel.wowchat.Profile.Profile_detail_F;
import com.miderel.wowchat.Profile.Profile_dialog_F;
import com.miderel.wowchat.Video_Calling.VideoActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URI;
import java.net.http.*;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.*;

import javax.imageio.ImageIO;

/** Chat list, one-to-one chat, message actions, block, profile and new chat; the tests make other users' apps' writes. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatTest extends Harness {

    /**
     * Picture URL given to every fake user and group; it comes back as the full-image argument, in
     * inbox rows and inside the decoded QR text.
     */
    static final String PIC = "https://web.example/images/profile_placeholder.png";
    /**
     * Activity returned by signedIn; screen() searches its fragment manager and the tests read
     * started intents from it.
     */
    MainActivity main;
    /**
     * me is Dana's id as the app stored it in preferences; bob is the server id returned by
     * otherUser.
     */
    String me, bob;

    /** Dana signed in on this phone, and Bob, who uses the app too. */
    void start() throws Exception {
        main = signedIn("2015550111", "Dana");
        // Read from the preferences under Variables.u_id; null here would make every chat path in
        // the tests start with "null".
        me = app().getSharedPreferences(Variables.pref, Context.MODE_PRIVATE).getString(Variables.u_id, null);
        Variables.Opened_Chat_id = ""; // statics outlive the previous test, whose chat stayed open
        bob = otherUser("2015550122", "Bob");
        // With n = 0 the do-while fetches one batch and stops, so the call only empties the queue.
        pushes(me, 0); // left by earlier tests: the server keeps users by number
        pushes(bob, 0);
        // Granted on the shadow application, so the app's permission checks pass without any
        // dialog.
        shadowOf((Application) app()).grantPermissions(CAMERA, RECORD_AUDIO, READ_MEDIA_IMAGES, READ_MEDIA_VIDEO, READ_MEDIA_AUDIO, READ_CONTACTS);
    }

    /**
     * Root of the default database; every path in these tests is relative to it.
     */
    static DatabaseReference db() { return FirebaseDatabase.getInstance().getReference(); }

    /**
     * Reads a path once and blocks until the answer arrives, so it returns a Map for an object
     * node, a leaf value, or null when nothing is stored there.
     */
    static Object read(String path) {
        // A one-slot array because the anonymous listener can only write through a captured final
        // reference.
        Object[] v = {v0};
        db().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            public void onDataChange(DataSnapshot s) { v[0] = s.getValue(); }

            // A cancelled read leaves the sentinel in place, so the wait below does not end.
            public void onCancelled(DatabaseError e) { }
        });
        // An identity test against the sentinel, so a null snapshot, meaning a missing node, still
        // ends the wait.
        waitFor("a read of " + path, () -> v[0] != v0);
        return v[0];
    }

    /**
     * A fresh object that no snapshot value can be identical to, which marks "no answer yet".
     */
    static final Object v0 = new Object();

    /**
     * Throws ClassCastException if the path holds a leaf, and returns null for a missing node.
     */
    static Map<?, ?> node(String path) { return (Map<?, ?>) read(path); }

    /**
     * Each user keeps a copy of a conversation under chat/owner-other, so chat/dana-bob is Dana's
     * copy and chat/bob-dana is Bob's.
     */
    static Map<?, ?> msg(String owner, String other, String key) { return node("chat/" + owner + "-" + other + "/" + key); }

    /** The type of a message in my copy and in Bob's, e.g. "delete/text". */
    String types(String key) { return msg(me, bob, key).get("type") + "/" + msg(bob, me, key).get("type"); }

    /**
     * setValue is not awaited; idling the looper afterwards lets the app's listeners react before
     * the caller asserts. A null value removes the node, which several tests use.
     */
    static void write(String path, Object value) {
        db().child(path).setValue(value);
        settle();
    }

    /**
     * Builds a map from alternating keys and values, e.g. map("a", 1, "b", 2). An odd number of
     * arguments throws ArrayIndexOutOfBoundsException, a non-String key throws ClassCastException,
     * and a repeated key keeps its last value.
     */
    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /**
     * Advances Robolectric's clock by 100 ms and runs every main-looper task that falls due, which
     * lets posted callbacks and fragment transactions run.
     */
    static void settle() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); }

    /**
     * Sends a GET when body is null and a JSON POST otherwise. It returns the body whatever the
     * HTTP status, and it blocks on a real network call.
     */
    static String api(String path, JSONObject body) throws Exception {
        HttpRequest.Builder r = HttpRequest.newBuilder(URI.create("https://api.example/" + path));
        if (body != null) r.POST(HttpRequest.BodyPublishers.ofString(body.toString())).header("Content-Type", "application/json");
        return HttpClient.newHttpClient().send(r.build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    /** Takes a user's pushes queued on the server, waiting for n of them. */
    static JSONArray pushes(String user, int n) throws Exception {
        JSONArray all = new JSONArray();
        // 20 s deadline: when fewer than n pushes arrive, whatever was collected is returned and
        // the caller's assertion decides.
        long end = System.currentTimeMillis() + 20000;
        do {
            JSONArray p = new JSONObject(api("stub/pushes/" + user, null)).getJSONArray("pushes");
            for (int i = 0; i < p.length(); i++) all.put(p.get(i));
            // Idles the main looper between polls so the app keeps running while the loop waits.
            settle();
        } while (all.length() < n && System.currentTimeMillis() < end);
        return all;
    }

    /** Another user as their sign-up makes them: on the server, then their Users record. */
    static String otherUser(String number, String name) throws Exception {
        // The server's _id becomes the user's id everywhere else; the device token "t-" plus the
        // number is written again into the Users record so both places agree.
        String id = new JSONObject(api("chat/saveUserToken", new JSONObject().put("name", name).put("countryCode", "+1")
                .put("phoneNumber", "+1" + number).put("deviceToken", "t-" + number).put("image", PIC))).getJSONObject("response").getString("_id");
        write("Users/" + id, map("countryCode", "+1", "number", "+1" + number, "picture", PIC, "lastSeenEnable", "true",
                "token", "t-" + number, "uid", id, "username", name));
        return id;
    }

    /** What another user's chat writes when they send me a message: both copies, both inbox rows, the push request. */
    String sends(String other, String name, String type, String text) throws Exception {
        // push().getKey() only makes a key and writes nothing; the same key is used for both
        // copies. Push keys sort by creation time, and lastKey() relies on that.
        String key = db().child("chat").child(other + "-" + me).push().getKey();
        Map<String, Object> m = map("chat_id", key, "lat", "0.0", "long", "0.0", "pic_url", "", "rec_img", PIC, "receiver_id", me,
                "sender_id", other, "sender_name", name, "status", "0", "text", text, "timestamp", Variables.df.format(new Date()), "type", type);
        // A multi-path updateChildren writes both copies in one atomic update.
        db().updateChildren(map("chat/" + other + "-" + me + "/" + key, m, "chat/" + me + "-" + other + "/" + key, m));
        // For a gif the inbox text is "send a gif", which the chat-list test expects for Cleo.
        String msg = type.equals("gif") ? "send a gif" : text;
        // Each inbox row names the other party: my row carries the sender's name and id, and the
        // sender's row carries Dana.
        db().child("Inbox/" + me + "/" + other).updateChildren(inboxRow(other, name, msg, "user"));
        db().child("Inbox/" + other + "/" + me).updateChildren(inboxRow(me, "Dana", msg, "user"));
        settle();
        // Runs after settle, so the rows exist first; the server then queues the push for me,
        // which pushes(me, n) collects.
        api("chat/sendNotification", new JSONObject().put("senderId", other).put("receiverId", me).put("description", msg).put("chatId", key));
        return key;
    }

    /**
     * An inbox row as first written: unread ("read" "0"), not blocked, sorted by the current time
     * in milliseconds. type is "user" or "group".
     */
    static Map<String, Object> inboxRow(String rid, String name, String msg, String type) {
        String date = Variables.df.format(new Date());
        return map("block", "0", "date", date, "msg", msg, "name", name, "pic", PIC, "read", "0", "rid", rid,
                "sort", System.currentTimeMillis(), "status", "0", "timestamp", date, "type", type);
    }

    /** A group made on the server, with its row in my inbox. */
    String group(String member) throws Exception {
        // The admin is me and the members are me plus one other user. Only my inbox row for the
        // group is written.
        String id = new JSONObject(api("chat/createGroup", new JSONObject().put("name", "Trip").put("image", PIC).put("admin", me)
                .put("members", new JSONArray().put(me).put(member)))).getJSONObject("response").getString("_id");
        write("Inbox/" + me + "/" + id, inboxRow(id, "Trip", "welcome", "group"));
        return id;
    }

    /**
     * Depth-first search through child fragment managers. Fragments that are not added are skipped
     * along with their children, and the first match or null is returned.
     */
    static Fragment find(FragmentManager fm, Class<?> c) {
        for (Fragment f : fm.getFragments()) {
            Fragment in = !f.isAdded() ? null : c.isInstance(f) ? f : find(f.getChildFragmentManager(), c);
            if (in != null) return in;
        }
        return null;
    }

    <T extends Fragment> T screen(Class<T> c) {
        // Settles first so pending fragment transactions commit; when nothing matches,
        // c.cast(null) returns null, which assertNull relies on.
        settle();
        return c.cast(find(main.getSupportFragmentManager(), c));
    }

    /**
     * Throws NullPointerException if the fragment has no view yet.
     */
    static RecyclerView list(Fragment f, int id) { return f.getView().findViewById(id); }

    RecyclerView inbox() { return list(screen(Inbox_F.class), R.id.recyclerview); }

    /**
     * Scrolls first because a RecyclerView binds holders only near the visible range; without the
     * scroll the holder would be null and the assert would fail.
     */
    static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        settle();
        RecyclerView.ViewHolder h = list.findViewHolderForAdapterPosition(position);
        assertNotNull("no row " + position, h);
        return h.itemView;
    }

    /**
     * Only looks at rows currently laid out, so a row off screen is not found and null comes back.
     */
    static View rowWith(RecyclerView list, int id, String text) {
        settle();
        for (int i = 0; i < list.getChildCount(); i++) if (text(list.getChildAt(i), id).equals(text)) return list.getChildAt(i);
        return null;
    }

    static String text(View v, int id) { return ((TextView) v.findViewById(id)).getText().toString(); }

    /**
     * Counts adapter items, not laid-out rows, so off-screen items count too.
     */
    static void waitRows(RecyclerView list, int n) { waitFor(n + " rows", () -> list.getAdapter().getItemCount() == n); }

    static void clickIn(Fragment f, int id) {
        f.getView().findViewById(id).performClick();
        settle();
    }

    /** Bob writes to me, and I open our chat from his row in the chat list. */
    RecyclerView chatWithBob() throws Exception {
        sends(bob, "Bob", "text", "hello Dana");
        RecyclerView inbox = inbox();
        // Bob's row appears only after the inbox listener delivers his row, hence the wait before
        // the click.
        waitFor("Bob's row", () -> rowWith(inbox, R.id.username, "Bob") != null);
        rowWith(inbox, R.id.username, "Bob").performClick();
        RecyclerView msgs = list(screen(Chat_Activity.class), R.id.chatlist);
        // Messages load asynchronously after the chat opens.
        waitFor("the messages", () -> msgs.getAdapter().getItemCount() > 0);
        return msgs;
    }

    View chatView() { return screen(Chat_Activity.class).getView(); }

    /** Sends a text in the open chat; returns its key. */
    String send(RecyclerView msgs, String text) {
        // The count is taken before sending, so the wait ends as soon as exactly one new row is
        // added.
        int before = msgs.getAdapter().getItemCount();
        type(main, R.id.msgedittext, text);
        click(main, R.id.sendbtn);
        waitRows(msgs, before + 1);
        // Uses the open chat's Receiver_Id argument instead of bob, so it also works for a chat
        // opened from the contacts screen.
        return lastKey("chat/" + me + "-" + screen(Chat_Activity.class).getArguments().getString("Receiver_Id"));
    }

    /** The newest push key under a path. */
    @SuppressWarnings("unchecked")
    static String lastKey(String path) { return Collections.max(((Map<String, ?>) node(path)).keySet()); }

    /** Long-presses a message bubble and picks an entry of the options dialog. */
    static void messageOption(RecyclerView msgs, int position, String option) {
        // The long press goes to the bubble's text view, which opens the options dialog.
        row(msgs, position).findViewById(R.id.msgtxt).performLongClick();
        settle();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        int i = 0;
        while (!items.getAdapter().getItem(i).toString().equals(option)) i++;
        // No view is passed; position and id are both the entry's index.
        items.performItemClick(null, i, i);
        settle();
    }

    /**
     * Returns the resource id the tick image was inflated from, for comparison with R.drawable
     * constants.
     */
    static int tick(RecyclerView msgs, int position) {
        return shadowOf(((ImageView) row(msgs, position).findViewById(R.id.message_seen)).getDrawable()).getCreatedFromResId();
    }

    /** The text view of the popup window shown over the activity. */
    TextView popupText(int id) {
        // Takes the last view added to the window manager as the popup, after settling so it is
        // attached.
        settle();
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(main.getWindowManager())).getViews();
        return windows.get(windows.size() - 1).findViewById(id);
    }

    @Test
    public void chatListShowsNewestFirstWithIconDateAndUnreadCount() throws Exception {
        start();
        String cleo = otherUser("2015550123", "Cleo");
        sends(bob, "Bob", "text", "hi from bob");
        sends(bob, "Bob", "text", "are you there?");
        sends(cleo, "Cleo", "gif", "abc");
        // the push service hands the queued pushes to the app, as on a phone
        JSONArray pushes = pushes(me, 3);
        for (int i = 0; i < pushes.length(); i++) {
            // A c2dm RECEIVE broadcast addressed to the app's own package, carrying each push's
            // JSON in the "data" extra.
            app().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app().getPackageName())
                    .putExtra("data", pushes.getJSONObject(i).toString()));
            settle();
        }
        // The timestamp stored in my inbox row for Bob, which sets the time the row must show.
        String date = node("Inbox/" + me + "/" + bob).get("timestamp").toString();
        RecyclerView inbox = inbox();
        waitRows(inbox, 2);
        // Bob is at position 1 because Cleo wrote last; his two messages give the count "2".
        waitFor("the unread count", () -> text(row(inbox, 1), R.id.message_count_txt).equals("2"));

        View cleoRow = row(inbox, 0), bobRow = row(inbox, 1);
        assertEquals("Cleo", text(cleoRow, R.id.username));
        assertEquals("send a gif", text(cleoRow, R.id.message));
        assertEquals(View.VISIBLE, cleoRow.findViewById(R.id.message_icon).getVisibility());
        assertEquals("are you there?", text(bobRow, R.id.message));
        // The row shows the stored timestamp reformatted as "hh:mm a" in English.
        assertEquals(new SimpleDateFormat("hh:mm a", Locale.ENGLISH).format(Variables.df.parse(date)), text(bobRow, R.id.datetxt));

        ((TextView) screen(Inbox_F.class).getView().findViewById(R.id.search_edit)).setText("BO");
        waitRows(inbox, 1);
        assertEquals("Bob", text(row(inbox, 0), R.id.username));
        row(inbox, 0).performClick();
        // Opening the chat resets the unread count in my inbox row to "0".
        assertEquals("0", node("Inbox/" + me + "/" + bob).get("count"));
        assertNotNull(screen(Chat_Activity.class));
    }

    @Test
    public void selectedChatsAreDeletedWithTheirMediaWhenTicked() throws Exception {
        start();
        String cleo = otherUser("2015550123", "Cleo");
        sends(bob, "Bob", "text", "one");
        sends(cleo, "Cleo", "text", "two");
        // One media file in each user's folder, placed where Functions.Get_full_file_path puts
        // files for that chat.
        File bobMedia = new File(Functions.Get_full_file_path(bob, "x", "mp3")), cleoMedia = new File(Functions.Get_full_file_path(cleo, "y", "mp3"));
        // Each step of the setup must succeed for the test to continue.
        assertTrue(bobMedia.getParentFile().mkdirs() && bobMedia.createNewFile() && cleoMedia.getParentFile().mkdirs() && cleoMedia.createNewFile());
        Inbox_F screen = screen(Inbox_F.class);
        RecyclerView inbox = inbox();
        waitRows(inbox, 2);

        // A long press on Bob's row starts selection; the taps on Cleo's row then add her and
        // remove her again.
        row(inbox, 1).performLongClick();
        row(inbox, 0).performClick();
        TextView title = screen.getView().findViewById(R.id.title_txt);
        // Whitespace is collapsed so the check does not depend on how the count and the word are
        // spaced.
        assertEquals("2 selected", title.getText().toString().replaceAll("\\s+", " "));
        row(inbox, 0).performClick();
        assertEquals("1 selected", title.getText().toString().replaceAll("\\s+", " "));

        clickIn(screen, R.id.delete_btn);
        ((CheckBox) ShadowDialog.getLatestDialog().findViewById(R.id.media_checkbox)).setChecked(true);
        // Confirms with the media box ticked, so Bob's files must go as well.
        clickInDialog(R.id.delete_btn);
        waitRows(inbox, 1);
        assertEquals("Cleo", text(row(inbox, 0), R.id.username));
        // Bob's inbox row for me and both copies of the chat are gone, not only my side.
        assertNull(read("Inbox/" + bob + "/" + me));
        assertNull(read("chat/" + me + "-" + bob));
        assertNull(read("chat/" + bob + "-" + me));
        // The whole folder of Bob's media is removed, not just the file.
        assertFalse(bobMedia.getParentFile().exists());

        // the last chat goes too (its row leaves the screen); its media stays when the box is not ticked
        row(inbox, 0).performLongClick();
        clickIn(screen, R.id.delete_btn);
        clickInDialog(R.id.delete_btn);
        waitRows(inbox, 0);
        settle();
        // No child views remain, so the last row really left the screen and not only the adapter.
        assertEquals(0, inbox.getChildCount());
        // Deleting the last chat leaves nothing under my inbox.
        assertNull(read("Inbox/" + me));
        assertTrue(cleoMedia.exists());
    }

    @Test
    public void contactCardOpensPhotoInfoChatAndCallAndGroupMembers() throws Exception {
        start();
        sends(bob, "Bob", "text", "hi");
        // picks and opens are parallel: image, info and chat each open a fragment, while the
        // fourth pick starts the call activity and has no entry in opens.
        int[] picks = {R.id.userimage, R.id.info_layout, R.id.chat_layout, R.id.call_layout};
        Class<?>[] opens = {See_Full_Image_F.class, Profile_detail_F.class, Chat_Activity.class};
        for (int i = 0; i < 4; i++) {
            RecyclerView inbox = inbox();
            waitRows(inbox, 1);
            row(inbox, 0).findViewById(R.id.userimage).performClick();
            Profile_dialog_F card = screen(Profile_dialog_F.class);
            assertEquals("Bob", text(card.getView(), R.id.user_name));
            clickIn(card, picks[i]);
            // Each pick closes the card.
            assertNull(screen(Profile_dialog_F.class));
            if (i == 3) break;
            // The full image gets the picture URL as image_url; the profile and the chat get Bob's
            // id as Receiver_Id.
            assertEquals(i == 0 ? PIC : bob, find(main.getSupportFragmentManager(), opens[i]).getArguments().getString(i == 0 ? "image_url" : "Receiver_Id"));
            // Back to the chat list before the next pick.
            main.onBackPressed();
        }
        Intent call = shadowOf(main).getNextStartedActivity();
        // Class name and "id" extra are compared in one string: the call goes to VideoActivity for
        // Bob.
        assertEquals(VideoActivity.class.getName() + bob, call.getComponent().getClassName() + call.getStringExtra("id"));

        // a group's card leads to its members, and a member to their profile
        group(bob);
        RecyclerView inbox = inbox();
        waitRows(inbox, 2);
        rowWith(inbox, R.id.username, "Trip").findViewById(R.id.userimage).performClick();
        clickIn(screen(Profile_dialog_F.class), R.id.info_layout);
        RecyclerView members = list(screen(Group_Detail_F.class), R.id.recyclerview);
        // The group has me and Bob as members.
        waitRows(members, 2);
        rowWith(members, R.id.username_txt, "Bob").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        View profile = screen(Profile_detail_F.class).getView();
        // The profile loads the number asynchronously.
        waitFor("the number", () -> text(profile, R.id.number_txt).equals("+12015550122"));
    }

    @Test
    public void textGoesBothWaysWithTicksAndAPushToTheReceiver() throws Exception {
        start();
        RecyclerView msgs = chatWithBob();
        // Bob's first message, in his own copy.
        String first = lastKey("chat/" + bob + "-" + me);
        String mine = send(msgs, "hi Bob");
        // Both copies hold the same fields for my message.
        assertEquals(msg(me, bob, mine), msg(bob, me, mine));
        assertEquals("Dana", node("Inbox/" + bob + "/" + me).get("name"));
        assertEquals("hi Bob", node("Inbox/" + me + "/" + bob).get("msg"));
        JSONObject push = pushes(bob, 1).getJSONObject(0);
        // The push for Bob carries the type, my id, the text and the message key.
        assertEquals("singleMessage " + me + " hi Bob " + mine,
                push.get("type") + " " + push.get("senderId") + " " + push.get("body") + " " + push.get("chatId"));
        // Row 0 is Bob's "hello Dana", row 1 my message, still showing a single tick.
        assertEquals(R.drawable.ic_single_click, tick(msgs, 1));

        // Bob's phone gets the push (delivered), then Bob opens the chat (seen)
        write("chat/" + bob + "-" + me + "/" + mine + "/status", "2");
        write("chat/" + me + "-" + bob + "/" + mine + "/status", "2");
        // Status "2" in my copy shows the grey double tick.
        assertEquals(R.drawable.ic_double_click, tick(msgs, 1));
        write("chat/" + me + "-" + bob + "/" + mine + "/status", "1");
        // Status "1" shows the coloured double tick.
        assertEquals(R.drawable.ic_double_click_color, tick(msgs, 1));

        String his = sends(bob, "Bob", "text", "got it");
        waitRows(msgs, 3);
        assertEquals("got it", text(row(msgs, 2), R.id.msgtxt));
        // seen: my open chat marks his messages in his copy, not mine there, and not my copy of his
        waitFor("seen", () -> "1".equals(msg(bob, me, his).get("status")));
        assertNotNull(msg(bob, me, his).get("time"));
        // Opening the chat had also marked Bob's first message as seen.
        assertEquals("1", msg(bob, me, first).get("status"));
        // My own message in Bob's copy is left at what his side set.
        assertEquals("2", msg(bob, me, mine).get("status"));
        assertEquals("0", msg(me, bob, his).get("status"));
    }

    @Test
    public void typingOnlineLastSeenAndBattery() throws Exception {
        // Set before start() so the app reads 80 % when it writes my record.
        shadowOf(app().getSystemService(android.os.BatteryManager.class)).setIntProperty(android.os.BatteryManager.BATTERY_PROPERTY_CAPACITY, 80);
        start();
        chatWithBob();
        View typing = chatView().findViewById(R.id.typeindicator);
        TextView lastSeen = chatView().findViewById(R.id.lastseen_txt);
        Map<String, Object> t = map("sender_id", bob, "receiver_id", me);
        write("typing_indicator/" + bob + "-" + me, t);
        write("typing_indicator/" + me + "-" + bob, t);
        // Both typing nodes present: the indicator shows.
        assertEquals(View.VISIBLE, typing.getVisibility());
        write("typing_indicator/" + bob + "-" + me, null);
        // Removing only Bob's-to-me node is enough to hide it.
        assertEquals(View.GONE, typing.getVisibility());

        // Bob's app writes for him what mine wrote for me
        Map<?, ?> dana = node("Users/" + me);
        // My own record holds my time zone, written by the app.
        assertEquals(TimeZone.getDefault().getID(), dana.get("timeZone"));
        for (String k : new String[]{"online", "timeZone", "Battery"}) write("Users/" + bob + "/" + k, dana.get(k));
        assertEquals(View.VISIBLE, lastSeen.getVisibility());
        // Copying my online value makes Bob show as "Online".
        assertEquals("Online", lastSeen.getText().toString());
        assertEquals("80%", text(chatView(), R.id.battery_txt));
        // The local-time row shows once Bob has a time zone.
        assertEquals(View.VISIBLE, chatView().findViewById(R.id.local_time_layout).getVisibility());
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        write("Users/" + bob + "/online", Variables.df.format(yesterday.getTime()));
        // A last-seen timestamp from yesterday is shown as "Yesterday".
        assertEquals("Yesterday", lastSeen.getText().toString());
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnStop(main); // I leave the app: my last seen is now
        settle();
        // The stored last-seen time must be within 60 s of now.
        assertEquals(System.currentTimeMillis(), Variables.df.parse((String) read("Users/" + me + "/online")).getTime(), 60000);
    }

    @Test
    public void olderMessagesLoadWhenScrolledToTheTop() throws Exception {
        start();
        // 60 messages plus the "hello Dana" that chatWithBob sends make 61.
        for (int i = 1; i <= 60; i++) sends(bob, "Bob", "text", "m" + i);
        RecyclerView msgs = chatWithBob();
        // First page: the newest 50, m12 to m60 and "hello Dana", so row 2 is m14.
        waitRows(msgs, 50);
        assertEquals("m14", text(row(msgs, 2), R.id.msgtxt));

        // a finger drags the list down from near the top
        long t = SystemClock.uptimeMillis();
        float x = msgs.getWidth() / 2f, y = msgs.getHeight() / 4f;
        msgs.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves of 60 px downward, so the list is pulled past its top.
        for (int i = 1; i <= 10; i++) msgs.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y + 60 * i, 0));
        msgs.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, y + 600, 0));
        // Pulling past the top loads the 11 older messages.
        waitRows(msgs, 61);
        assertEquals("m1", text(row(msgs, 0), R.id.msgtxt));
        assertEquals("hello Dana", text(row(msgs, 60), R.id.msgtxt));
    }

    @Test
    public void replyCopyDeleteForEveryoneAndRemoveForMe() throws Exception {
        start();
        RecyclerView msgs = chatWithBob();
        // Bob's "hello Dana", in my copy.
        String his = lastKey("chat/" + me + "-" + bob);
        // 15 fillers push row 0 off screen; rows are then hello, fillers 1 to 15, and the reply at
        // 16.
        for (int i = 0; i < 15; i++) send(msgs, "filler " + i);

        messageOption(msgs, 0, "Reply");
        View bar = chatView().findViewById(R.id.reply_layout);
        // The reply bar quotes the chosen message.
        assertEquals("hello Dana", text(bar, R.id.reply_txt));
        String reply = send(msgs, "hello Bob");
        // Bob's copy of the reply points at the quoted message and repeats its text.
        assertEquals(his, msg(bob, me, reply).get("reply_id"));
        assertEquals("hello Dana", msg(bob, me, reply).get("reply_txt"));
        assertEquals(View.GONE, bar.getVisibility());
        // tapping the quote jumps to the replied message
        settle();
        // Row 0 is not bound while the list sits at the bottom.
        assertNull(msgs.findViewHolderForAdapterPosition(0));
        msgs.findViewHolderForAdapterPosition(16).itemView.findViewById(R.id.reply_txt).performClick();
        settle();
        // Tapping the quote scrolled back to the original.
        assertNotNull(msgs.findViewHolderForAdapterPosition(0));

        messageOption(msgs, 16, "Copy");
        ClipboardManager clip = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        // Copy puts the bubble's text on the clipboard.
        assertEquals("hello Bob", clip.getPrimaryClip().getItemAt(0).getText().toString());

        // delete for everyone: my message changes in both copies, his only in mine
        messageOption(msgs, 16, "Delete this message");
        messageOption(msgs, 0, "Delete this message");
        assertEquals("delete/delete", types(reply));
        assertEquals("delete/text", types(his));
        // My deleted bubble shows "You delete this message".
        assertEquals("You delete this message", text(row(msgs, 16), R.id.msgtxt));

        // remove for me: only my copy, and the row goes
        row(msgs, 0).findViewById(R.id.msgtxt).performLongClick();
        settle();
        // The positive button confirms the removal.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // Only my copy becomes "remove"; Bob's copy stays "text".
        assertEquals("remove/text", types(his));
        // The removed row leaves the list, so filler 0 moves to row 0.
        waitRows(msgs, 16);
        assertEquals("filler 0", text(row(msgs, 0), R.id.msgtxt));
    }

    @Test
    public void forwardGoesOnceToEachPickedChatAndGroup() throws Exception {
        start();
        String cleo = otherUser("2015550123", "Cleo");
        sends(cleo, "Cleo", "text", "hey");
        String group = group(cleo);
        // Empties Cleo's queue so only the forward's pushes are counted below.
        pushes(cleo, 0);
        // Row 0 is Bob's "hello Dana", the message being forwarded.
        messageOption(chatWithBob(), 0, "Forward to");

        RecyclerView targets = list(screen(Forword_message_F.class), R.id.recylerview);
        // The targets are Bob, Cleo and the Trip group.
        waitRows(targets, 3);
        for (String name : new String[]{"Cleo", "Trip"}) {
            rowWith(targets, R.id.username, name).performClick();
            // Each target is clicked twice, yet it must receive only one copy.
            rowWith(targets, R.id.username, name).performClick();
        }
        // Cleo's "hey" plus one forwarded message.
        assertEquals(2, node("chat/" + me + "-" + cleo).size());
        Map<?, ?> fwd = msg(cleo, me, lastKey("chat/" + cleo + "-" + me));
        // The forward is sent as me, with the original text.
        assertEquals("hello Dana" + me, "" + fwd.get("text") + fwd.get("sender_id"));
        assertEquals("hello Dana", node("Inbox/" + cleo + "/" + me).get("msg"));
        Map<?, ?> inGroup = node("GroupChat/" + group);
        // Exactly one message in the group.
        assertEquals(1, inGroup.size());
        assertEquals("hello Dana", ((Map<?, ?>) inGroup.values().iterator().next()).get("text"));
        assertEquals("group", node("Inbox/" + me + "/" + group).get("type"));
        // Exactly two pushes reach Cleo.
        assertEquals(2, pushes(cleo, 2).length());
        // Back to the chat, made again: a new message shows once
        main.onBackPressed();
        settle();
        RecyclerView again = list(screen(Chat_Activity.class), R.id.chatlist);
        sends(bob, "Bob", "text", "bye");
        waitFor("bye", () -> again.getAdapter().getItemCount() >= 2);
        settle();
        // Exactly "hello Dana" and "bye", with no duplicate row.
        assertEquals(2, again.getAdapter().getItemCount());
        // the old view's download receiver went with it
        assertEquals(1, shadowOf((Application) app()).getReceiversForIntent(new Intent(android.app.DownloadManager.ACTION_DOWNLOAD_COMPLETE)).size());
    }

    @Test
    public void aMessageOfAnotherTypeShowsItsTextAsANotice() throws Exception {
        start();
        // A type the chat has no layout for.
        sends(bob, "Bob", "notice", "Bob changed his number");
        RecyclerView msgs = chatWithBob();
        waitRows(msgs, 2);
        // The notice text is in the message view, above Bob's "hello Dana".
        assertEquals("Bob changed his number", text(row(msgs, 0), R.id.message));
    }

    @Test
    public void blockFromTheMenuAndTheProfileAndBeingBlocked() throws Exception {
        start();
        chatWithBob();
        // The menu entry reads Block, then Unblock after it is used.
        for (String label : new String[]{"Block", "Unblock"}) {
            click(main, R.id.menu_btn);
            TextView item = popupText(R.id.block_btn);
            assertEquals(label, item.getText().toString());
            item.performClick();
            // The block record's id is Bob's while blocked and is removed after unblocking.
            assertEquals(label.equals("Block") ? bob : null, read("BlockUsers/" + me + "/" + bob + "/id"));
        }
        click(main, R.id.username_lastseen_layout);
        Profile_detail_F profile = screen(Profile_detail_F.class);
        assertEquals("Block Bob", text(profile.getView(), R.id.block_txt));
        clickIn(profile, R.id.block_layout);
        assertEquals("Unblock Bob", text(profile.getView(), R.id.block_txt));
        // The profile stores Bob's name in the block record.
        assertEquals("Bob", node("BlockUsers/" + me + "/" + bob).get("name"));
        clickIn(profile, R.id.block_layout);
        // Unblocking removes the last block, so the whole BlockUsers node is gone.
        assertNull(read("BlockUsers"));

        // Bob blocks me: I cannot write to him; my block of him does not hide my input; his unblock brings it back
        main.onBackPressed();
        View input = chatView().findViewById(R.id.writechatlayout);
        // A block record as the app writes it, with my id and name.
        Map<String, Object> b = map("id", me, "name", "Dana", "pic", "");
        write("BlockUsers/" + bob + "/" + me, b);
        // Bob's block of me hides my input.
        assertEquals(View.GONE, input.getVisibility());
        write("BlockUsers/" + me + "/" + bob, b);
        write("BlockUsers/" + bob + "/" + me, null);
        // My block of Bob does not hide the input, so it shows again once his block is removed.
        assertEquals(View.VISIBLE, input.getVisibility());
    }

    @Test
    public void profileShowsDetailsAndSharesItsOwnDataAsQr() throws Exception {
        start();
        // Written before the chat opens, so the profile reads them.
        write("Users/" + bob + "/email", "bob@mail.example");
        write("Users/" + bob + "/Battery", "64");
        chatWithBob();
        click(main, R.id.profileimage);
        View v = screen(Profile_detail_F.class).getView();
        assertEquals("Bob", ((CollapsingToolbarLayout) v.findViewById(R.id.collapsing_toolbar)).getTitle().toString());
        assertEquals("+12015550122", text(v, R.id.number_txt));
        assertEquals("bob@mail.example", text(v, R.id.email_txt));
        assertEquals("Battery 64%", text(v, R.id.battery_status_txt));

        // Robolectric keeps FileProvider's static cache of storage roots from an earlier test
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        v.findViewById(R.id.share_btn_layout).performClick();
        settle();
        // The chooser wraps the share intent in EXTRA_INTENT.
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("content://com.miderel.wowchat.provider/external_files/WowChat/WOWChat_QR-Dana.jpg", "" + share.getParcelableExtra(Intent.EXTRA_STREAM));
        BufferedImage qr = ImageIO.read(new File(Environment.getExternalStorageDirectory() + "/WowChat/WOWChat_QR-Dana.jpg"));
        int w = qr.getWidth(), h = qr.getHeight();
        // Decodes the saved JPEG's RGB pixels with ZXing to get the QR text.
        String data = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, qr.getRGB(0, 0, w, h, null, 0, w))))).getText();
        // Id, name, picture and number, joined with "split".
        assertEquals(bob + "split" + "Bob" + "split" + PIC + "split" + "+12015550122", data);
    }

    @Test
    public void newChatFindsContactsOnTheAppAndInvitesTheOthers() throws Exception {
        start();
        RoboCursor phoneBook = new RoboCursor(); // the phone's contacts
        phoneBook.setColumnNames(Arrays.asList(Phone.DISPLAY_NAME, Phone.NUMBER));
        // Bob and Bobby have Bob's number in different formats; Zed is not on the app.
        phoneBook.setResults(new Object[][]{{"Bob", "(201) 555-0122"}, {"Zed", "201 555 0199"}, {"Bobby", "+1 201-555-0122"}});
        shadowOf(app().getContentResolver()).setCursor(Phone.CONTENT_URI, phoneBook);
        clickIn(screen(Inbox_F.class), R.id.add_btn);
        Contacts_Main_F contacts = screen(Contacts_Main_F.class);
        RecyclerView users = list(contacts, R.id.app_users_recyclerview);
        // One row: both contacts match Bob's single account.
        waitRows(users, 1);
        assertEquals("Bob", text(row(users, 0), R.id.username_txt));

        TabLayout tabs = contacts.getView().findViewById(R.id.contacts_tab);
        tabs.getTabAt(1).select();
        // The invite list lives in a child fragment of the contacts screen.
        RecyclerView invite = list(contacts.getChildFragmentManager().findFragmentById(R.id.invite_container), R.id.recyclerview);
        waitRows(invite, 1);
        assertEquals("Zed", text(row(invite, 0), R.id.username_txt));
        row(invite, 0).findViewById(R.id.send_message_btn).performClick();
        Intent sms = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // The SMS address keeps only the number's digits.
        assertEquals("smsto:2015550199", sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").contains("Install this application"));

        tabs.getTabAt(0).select();
        row(users, 0).performClick();
        // Tapping a user opens the chat with Bob's id as Receiver_Id.
        assertEquals(bob, screen(Chat_Activity.class).getArguments().getString("Receiver_Id"));
        send(list(screen(Chat_Activity.class), R.id.chatlist), "hi Bob");
        // Sending a first message writes my inbox row for Bob.
        assertEquals("Bob", node("Inbox/" + me + "/" + bob).get("name"));
        main.onBackPressed();
        // Back returns to the chat list.
        assertNotNull(screen(Inbox_F.class));
    }
}
