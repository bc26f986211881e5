/*
 * Robolectric tests that drive the app's group features through its real screens: the groups tab,
 * creating a group from phone contacts, group chat with each message type, message actions, and
 * the admin and member views of group info. Each test signs in with a different number, seeds
 * server and database state with helpers such as group, message, db and api, then taps through the
 * UI. It checks both what the screens show and what landed in the backend, through lastMessage,
 * read, memberIds, api and waitForPush. The static helpers near the top are the shared navigation
 * path: open the groups tab, find its list, open a group, use the attach panel, send text and open
 * group info.
 */
package com.miderel.wowchat;

import static com.miderel.wowchat.GroupsTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.Service;
import android.content.ClipboardManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.tabs.TabLayout;
import com.miderel.wowchat.Chat.Group.Group_Chat_F;
import com.miderel.wowchat.Chat.Usesrs_Chat.Chat_Activity;
import com.miderel.wowchat.CodeClass.Functions;
import com.miderel.wowchat.CodeClass.Variables;
import com.miderel.wowchat.Groups.Group_Adapter;
import com.miderel.wowchat.Main_Menu.MainActivity;
import com.miderel.wowchat.Main_Menu.MainMenuFragment;
import com.miderel.wowchat.Profile.Profile_detail_F;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * Helpers such as signedIn, tap, row, texts and waitFor come from Harness or from the static
 * import of GroupsTestSupport; the static methods here only add group-specific navigation on top
 * of them.
 */
public class GroupsTest extends Harness {

    /**
     * Switches the pager by clicking the view of the tab at index 1, then looks the list up again
     * instead of holding a reference. getTabAt returns null, and this line throws, if the tab
     * layout has fewer than two tabs.
     */
    static RecyclerView groupsTab(Activity main) {
        ((TabLayout) main.findViewById(R.id.tabLayout)).getTabAt(1).view.performClick();
        return groupsList(main);
    }

    /**
     * The view pager can hold more than one RecyclerView, so the groups list is picked by its
     * adapter type rather than by id or position.
     */
    static RecyclerView groupsList(Activity main) {
        List<View> lists = new ArrayList<>();
        collect(main.findViewById(R.id.viewPager), RecyclerView.class, lists);
        // The first list in collect's traversal order whose adapter is a Group_Adapter is
        // returned; throwing AssertionError makes a missing list fail the test as an ordinary
        // assertion failure.
        for (View v : lists) if (((RecyclerView) v).getAdapter() instanceof Group_Adapter) return (RecyclerView) v;
        throw new AssertionError("no groups list");
    }

    /**
     * Waits for the named row before tapping because the list fills in asynchronously. The top
     * fragment is then cast to Group_Chat_F, so any other screen on top fails with a
     * ClassCastException.
     */
    static Group_Chat_F openGroup(MainActivity main, String name) {
        RecyclerView groups = groupsTab(main);
        waitFor("the group " + name, () -> texts(groups).contains(name));
        tap(row(groups, name));
        return (Group_Chat_F) top(main);
    }

    /** Opens the attach panel and taps one of its buttons. */
    static void attach(Group_Chat_F chat, int button) {
        // The upload button is tapped only while chat_option_layout is hidden. Calling attach
        // twice in a row, as the permission steps do, then reaches the requested button whatever
        // state the panel was left in.
        if (in(chat, R.id.chat_option_layout).getVisibility() != View.VISIBLE) tap(in(chat, R.id.uploadimagebtn));
        tap(in(chat, button));
    }

    /**
     * Also used in the GIF step with the GIF panel open. There the message count does not grow
     * when it is called, and the GIF list shrinks to the search result, so the same button acts as
     * the search.
     */
    static void send(Group_Chat_F chat, String text) {
        ((EditText) in(chat, R.id.msgedittext)).setText(text);
        tap(in(chat, R.id.sendbtn));
    }

    /** Group info, opened from the group's photo on the chat. */
    static Fragment openDetail(MainActivity main, Group_Chat_F chat) {
        tap(in(chat, R.id.group_image));
        return main.getSupportFragmentManager().findFragmentById(R.id.group_chat_layout);
    }

    @Test
    public void groupsTabListsMyGroupsKeepsThemAndRefreshes() throws Exception {
        // Only one of the two seeded groups includes the signed-in user, so the list must show
        // Book Club and leave out the other one.
        MainActivity main = signedIn("2015550701", "Dana");
        group("Book Club", ALICE, ALICE, me());
        group("Not mine", ALICE, ALICE, BOB);
        RecyclerView list = groupsTab(main);
        waitFor("the groups", () -> texts(list).contains("Book Club"));
        assertFalse(texts(list).contains("Not mine"));

        // the next start shows the kept list at once, then the server's
        group("Chess", BOB, BOB, me());
        // A fresh launch: Chess already exists on the server, so a count of exactly 1 right after
        // opening the tab can only come from the list kept on the device. Chess appears once the
        // server reply arrives.
        MainActivity again = (MainActivity) launch();
        RecyclerView list2 = groupsTab(again);
        assertEquals(1, list2.getAdapter().getItemCount());
        waitFor("the refreshed groups", () -> texts(list2).contains("Chess"));

        String hiking = group("Hiking", BOB, BOB, me());
        // The list's parent is the SwipeRefreshLayout; pulling it fetches again. After the pull
        // the count is 3: Book Club, Chess and Hiking.
        pullDown((androidx.swiperefreshlayout.widget.SwipeRefreshLayout) list2.getParent());
        waitFor("the pulled groups", () -> texts(list2).contains("Hiking"));
        assertEquals(3, list2.getAdapter().getItemCount());

        // a group whose picture is taken away shows the placeholder again
        api("editGroup", "group_id", hiking, "image_url", "https://web.example/images/bob.png");
        pullDown((androidx.swiperefreshlayout.widget.SwipeRefreshLayout) list2.getParent());
        waitFor("the picture", () -> "https://web.example/images/bob.png".equals(image(row(list2, "Hiking").findViewById(R.id.image))));
        // An empty image_url must fall back to Variables.Group_placeholder rather than keep
        // showing the earlier picture, which is why the test first sets a real picture and waits
        // for it.
        api("editGroup", "group_id", hiking, "image_url", "");
        pullDown((androidx.swiperefreshlayout.widget.SwipeRefreshLayout) list2.getParent());
        waitFor("the placeholder", () -> Variables.Group_placeholder.equals(image(row(list2, "Hiking").findViewById(R.id.image))));
    }

    @Test
    public void createGroupFromPhoneContacts() throws Exception {
        MainActivity main = signedIn("2015550702", "Dana");
        // Four phone-book entries whose numbers differ in spaces, dashes, brackets and country
        // code. Only two are expected on the app later: the Plumber entry is not a user, and the
        // Me entry has the signed-in number.
        phoneBook("Alice", "(555) 010-0001", "Bob", "+1 555 010 0002", "Plumber", "555-999-1234", "Me", "201 555 0702");
        RecyclerView groups = groupsTab(main);
        // The add button sits two levels above the groups list in the view tree.
        tap(((View) groups.getParent().getParent()).findViewById(R.id.add_btn));

        Fragment select = top(main);
        // Tapping next with nothing selected, before contacts are even allowed, must show the
        // Select_atleast_1_user message.
        tap(in(select, R.id.next_btn));
        assertTrue(SignInTest.shows(main, main.getString(R.string.Select_atleast_1_user)));
        allow(main, Manifest.permission.READ_CONTACTS);
        RecyclerView contacts = in(select, R.id.recyclerview);
        // A count of 2 from the four entries confirms that the unregistered number and the user's
        // own number are left out.
        waitFor("the contacts on the app", () -> contacts.getAdapter().getItemCount() == 2);
        assertTrue(texts(contacts).containsAll(List.of("Alice Carter", "Bob Nguyen")));

        // search, select Bob and Alice, unselect Alice
        ((EditText) in(select, R.id.search_edit)).setText("bob");
        // The search for bob narrows the list to one row. Clearing the search brings back both
        // rows without losing the selection made while filtered.
        waitFor("the search", () -> contacts.getAdapter().getItemCount() == 1);
        tap(row(contacts, "Bob Nguyen"));
        ((EditText) in(select, R.id.search_edit)).setText("");
        waitFor("the full list", () -> contacts.getAdapter().getItemCount() == 2);
        tap(row(contacts, "Alice Carter"));
        RecyclerView chosen = in(select, R.id.select_recylerview);
        // The chosen list keeps selection order, with Bob first, and tapping a chosen row removes
        // it again.
        assertEquals(List.of("Bob Nguyen", "Alice Carter"), texts(chosen));
        tap(row(chosen, "Alice Carter"));
        assertEquals(List.of("Bob Nguyen"), texts(chosen));

        tap(in(select, R.id.next_btn));
        // The create screen is found by its fragment tag rather than by container.
        Fragment create = main.getSupportFragmentManager().findFragmentByTag("Create_Group_F");
        tap(in(create, R.id.btn_done));
        // Done with an empty name must set an error on the name field and not create anything.
        assertTrue(((EditText) in(create, R.id.group_name)).getError() != null);
        ((EditText) in(create, R.id.group_name)).setText("Trip");
        tap(in(create, R.id.edit_profile_image));
        pickAndCropPhoto(main, 0xFF33AA66);
        tap(in(create, R.id.btn_done));

        // Both conditions are needed: the menu must be back on top, and the new group must be in
        // the refreshed list.
        waitFor("the new group in the list", () -> top(main) instanceof MainMenuFragment && texts(groupsList(main)).contains("Trip"));
        JSONObject trip = api("listUserGroups", "userId", me()).getJSONArray("response").getJSONObject(0);
        assertEquals("Trip", trip.getString("name"));
        assertEquals(me(), trip.getJSONObject("admin").getString("_id"));
        // Two members, the creator and Bob. The creator's id is also the admin id, and index 1 is
        // BOB, so the creator is stored first.
        assertEquals(2, trip.getJSONArray("members").length());
        assertEquals(BOB, trip.getJSONArray("members").getJSONObject(1).getString("_id"));
        assertTrue(trip.getString("image").startsWith("https://firebasestorage.googleapis.com/Groups_Images/"));
        // Fetching the image URL and expecting HTTP 200 proves the cropped photo was actually
        // uploaded, not just given a URL.
        assertEquals(200, ((HttpsURLConnection) new URL(trip.getString("image")).openConnection()).getResponseCode());
    }

    @Test
    public void groupChatSendsAndReceivesTextLiveAndPagesOlderMessages() throws Exception {
        MainActivity main = signedIn("2015550703", "Dana");
        String gid = group("Book Club", ALICE, ALICE, BOB, me());
        // Thirty seeded messages. The chat first loads a page of 25 ending with the newest, old
        // 30.
        for (int i = 1; i <= 30; i++) message(gid, BOB, "Bob Nguyen", "text", "old " + i);

        Group_Chat_F chat = openGroup(main, "Book Club");
        RecyclerView list = in(chat, R.id.chat_list);
        waitFor("the last 25 messages", () -> list.getAdapter().getItemCount() == 25 && texts(list).contains("old 30"));
        assertTrue(texts(list).contains("Bob Nguyen"));

        send(chat, "hello all");
        waitFor("my message", () -> texts(list).contains("hello all"));
        Map<?, ?> mine = lastMessage(gid);
        // The sent message is stored with the sender's id, the display name from sign-in and type
        // text.
        assertEquals(List.of(me(), "Dana", "text"), List.of(mine.get("sender_id"), mine.get("sender_name"), mine.get("type")));
        Map<?, ?> inbox = read("Inbox/" + me() + "/" + gid);
        // Each member's inbox entry for the group carries the last message as name, colon, text
        // and type group.
        assertEquals(List.of("Dana: hello all", "group"), List.of(inbox.get("msg"), inbox.get("type")));
        waitForPush(BOB, gid, "Dana: hello all");

        // Alice writes: it arrives live with her name and photo
        message(gid, ALICE, "Alice Carter", "text", "hi Dana");
        waitFor("Alice's message", () -> texts(list).contains("hi Dana"));
        View alice = row(list, "hi Dana");
        assertTrue(texts(alice).contains("Alice Carter"));
        // Another member's message shows their name and their picture URL, which the stub builds
        // from the sender's name.
        assertEquals("https://web.example/images/Alice Carter.png", image(alice.findViewById(R.id.user_image)));

        // scrolling up to the top brings the older messages
        drag(list, 6000);
        waitFor("the older messages", () -> list.getAdapter().getItemCount() == 32);
    }

    @Test
    public void groupChatSendsPhotosGifsStickersLocationsAndContacts() throws Exception {
        MainActivity main = signedIn("2015550704", "Dana");
        phoneBook("Bob", "+1 555 010 0002");
        String gid = group("Book Club", ALICE, ALICE, BOB, me());
        Group_Chat_F chat = openGroup(main, "Book Club");
        RecyclerView list = in(chat, R.id.chat_list);

        // a photo from the gallery, once storage is allowed
        attach(chat, R.id.gallery_btn);
        allow(main, Manifest.permission.READ_EXTERNAL_STORAGE);
        attach(chat, R.id.gallery_btn);
        pickPhoto(main, 0xFF2244CC);
        // Counts in this test grow by one per sent item: photo 1, sticker 2, GIF 3, location 4,
        // contact 5, then Bob's two messages give 7.
        waitFor("the photo message", () -> list.getAdapter().getItemCount() == 1);
        Map<?, ?> m = lastMessage(gid);
        String url = (String) m.get("pic_url");
        assertEquals("image", m.get("type"));
        // Photo uploads are stored under images followed by the message's chat_id, and the row
        // loads that same URL.
        assertTrue(url, url.startsWith("https://firebasestorage.googleapis.com/images/" + m.get("chat_id")));
        assertEquals(200, ((HttpsURLConnection) new URL(url).openConnection()).getResponseCode());
        assertEquals(url, image(list.getChildAt(0).findViewById(R.id.chatimage)));

        // a sticker, then a GIF found by search
        tap(in(chat, R.id.upload_stiker_btn));
        RecyclerView gifs = in(chat, R.id.gif_recylerview);
        // The sticker panel shows 3 trending stickers. A sticker is sent with type gif and its id
        // as pic_url, not a full URL.
        waitFor("the trending stickers", () -> gifs.getAdapter().getItemCount() == 3);
        tap(gifs.getChildAt(0));
        waitFor("the sticker message", () -> list.getAdapter().getItemCount() == 2);
        assertEquals(List.of("gif", "StubStkHeart01"), List.of(lastMessage(gid).get("type"), lastMessage(gid).get("pic_url")));
        tap(in(chat, R.id.gif_btn));
        // The GIF button reuses the same gif_recylerview: 4 trending GIFs, narrowed to 1 by
        // searching dog.
        waitFor("the trending GIFs", () -> gifs.getAdapter().getItemCount() == 4);
        send(chat, "dog");
        waitFor("the search", () -> gifs.getAdapter().getItemCount() == 1);
        tap(gifs.getChildAt(0));
        waitFor("the GIF message", () -> list.getAdapter().getItemCount() == 3);
        assertEquals("StubGifDog02", lastMessage(gid).get("pic_url"));
        tap(in(chat, R.id.upload_stiker_btn));

        // the place at the map's centre
        attach(chat, R.id.location_btn);
        // The location screen opens in group_chat_layout, and its own send button sends the place
        // at the map's centre.
        Fragment place = main.getSupportFragmentManager().findFragmentById(R.id.group_chat_layout);
        tap(in(place, R.id.sendbtn));
        waitFor("the location message", () -> list.getAdapter().getItemCount() == 4);
        assertEquals("location", lastMessage(gid).get("type"));

        // a contact from the phone book, once contacts are allowed
        attach(chat, R.id.contact_btn);
        allow(main, Manifest.permission.READ_CONTACTS);
        attach(chat, R.id.contact_btn);
        // The contact picker must target Contacts.CONTENT_URI. The result with id 1 refers to the
        // only seeded phone-book entry.
        Intent contact = shadowOf(main).getNextStartedActivity();
        assertEquals(ContactsContract.Contacts.CONTENT_URI, contact.getData());
        shadowOf(main).receiveResult(contact, Activity.RESULT_OK, new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, 1)));
        waitFor("the contact message", () -> list.getAdapter().getItemCount() == 5);
        // The stored text keeps the name, three spaces and the number wrapped in underline and
        // bold tags. The row shows it rendered, with tags gone and a single space.
        assertEquals("Bob   <u><b>+1 555 010 0002</b></u>", lastMessage(gid).get("text"));
        assertTrue(texts(list).contains("Bob +1 555 010 0002"));
        // A contact updates the inbox with a fixed phrase instead of the message text.
        assertEquals("Dana: send a Contact", read("Inbox/" + me() + "/" + gid).get("msg"));

        // Bob's photo and place show with his name
        String bobPhoto = message(gid, BOB, "Bob Nguyen", "image", "");
        db("GroupChat/" + gid + "/" + bobPhoto + "/pic_url").setValue("https://web.example/images/bob.png");
        message(gid, BOB, "Bob Nguyen", "location", "");
        waitFor("Bob's messages", () -> list.getAdapter().getItemCount() == 7);
        // Rows at positions 5 and 6 are Bob's photo and location. The location row's image is a
        // static map URL.
        View bobs = rowAt(list, 5);
        assertTrue(texts(bobs).contains("Bob Nguyen"));
        assertEquals("https://web.example/images/bob.png", image(bobs.findViewById(R.id.chatimage)));
        assertTrue(image(rowAt(list, 6).findViewById(R.id.chatimage)).startsWith("https://maps.googleapis.com/maps/api/staticmap"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void groupChatSendsVoiceNotesVideosAndPdfs() throws Exception {
        MainActivity main = signedIn("2015550705", "Dana");
        String gid = group("Book Club", ALICE, ALICE, BOB, me());
        Group_Chat_F chat = openGroup(main, "Book Club");
        RecyclerView list = in(chat, R.id.chat_list);

        // a voice note: the first holds ask for the microphone and storage
        hold(in(chat, R.id.mic_btn), 1500);
        allow(main, Manifest.permission.RECORD_AUDIO);
        hold(in(chat, R.id.mic_btn), 1500);
        allow(main, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Robolectric's recorder writes no sound, so the recording is put where the recorder writes
        try (FileOutputStream out = new FileOutputStream(new File(app().getExternalCacheDir(), "audiorecordtest.mp3"))) {
            out.write("#!AMR\n recorded".getBytes());
        }
        hold(in(chat, R.id.mic_btn), 2500);
        // The message exists before its upload ends, so the test waits until pic_url becomes an
        // https URL.
        waitFor("the voice note", () -> String.valueOf(lastMessage(gid).get("pic_url")).startsWith("https://"));
        assertEquals("audio", lastMessage(gid).get("type"));
        assertEquals(1, list.getAdapter().getItemCount());
        // The sent audio is also kept locally at Functions.Get_full_file_path for this group, chat
        // id and mp3.
        assertTrue(new File(Functions.Get_full_file_path(gid, (String) lastMessage(gid).get("chat_id"), "mp3")).exists());
        assertEquals("Dana: Send an Audio", read("Inbox/" + me() + "/" + gid).get("msg"));

        // a video from the gallery, sent by the upload service
        byte[] film = new byte[2048];
        Uri video = mediaFile(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "film.mp4", "video/mp4", film);
        attach(chat, R.id.video_btn);
        allow(main, Manifest.permission.READ_EXTERNAL_STORAGE);
        attach(chat, R.id.video_btn);
        Intent pick = shadowOf(main).getNextStartedActivity();
        assertEquals("video/*", pick.getType());
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(video));
        // The video is sent by a started service, which the test runs explicitly; the returned
        // service is used in the last step.
        runStartedService();
        waitFor("the video", () -> "video".equals(lastMessage(gid).get("type")) && String.valueOf(lastMessage(gid).get("pic_url")).startsWith("https://"));
        waitFor("the video row", () -> list.getAdapter().getItemCount() == 2);
        String chatId = (String) lastMessage(gid).get("chat_id");
        // Videos are stored under Video with the chat id and an mp4 extension.
        assertEquals("https://firebasestorage.googleapis.com/Video/" + chatId + ".mp4", lastMessage(gid).get("pic_url"));
        assertEquals(film.length, new File(Functions.Get_full_file_path(gid, chatId, "mp4")).length());
        waitForPush(ALICE, gid, "Dana: Send an video");

        // a PDF chosen from the device's documents
        mediaFile(MediaStore.Files.getContentUri("external"), "menu.pdf", "application/pdf", "%PDF-1.4 menu".getBytes());
        attach(chat, R.id.document_btn);
        Fragment docs = main.getSupportFragmentManager().findFragmentById(R.id.group_chat_layout);
        // The document picker's top bar must not be covered by other views.
        assertTrue(ChatMediaTest.uncovered(in(docs, R.id.top_bar)));
        tap(row(in(docs, R.id.recylerview), "menu.pdf"));
        runStartedService();
        // Choosing a file must remove the picker from group_chat_layout.
        assertEquals(null, main.getSupportFragmentManager().findFragmentById(R.id.group_chat_layout));
        waitFor("the PDF", () -> "document".equals(lastMessage(gid).get("type")) && String.valueOf(lastMessage(gid).get("pic_url")).startsWith("https://"));
        waitFor("the PDF row", () -> list.getAdapter().getItemCount() == 3);
        assertEquals("Dana: Send an pdf", read("Inbox/" + me() + "/" + gid).get("msg"));

        // a video gone from the device before it uploads: its row goes and the service stops
        attach(chat, R.id.video_btn);
        // No permission step this time, since storage was allowed earlier. The URI points to a
        // cache file that was never written.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(app().getCacheDir(), "gone.mp4"))));
        Service upload = runStartedService();
        waitFor("the upload service to stop", () -> shadowOf(upload).isStoppedBySelf());
        // The placeholder row for the failed video is removed, leaving the 3 earlier messages
        // under GroupChat.
        waitFor("the row of the gone video to go", () -> read("GroupChat/" + gid).size() == 3);
    }

    @Test
    public void groupChatRepliesForwardsCopiesAndDeletesOwnMessages() throws Exception {
        MainActivity main = signedIn("2015550706", "Dana");
        String gid = group("Book Club", ALICE, ALICE, BOB, me());
        String bobs = message(gid, BOB, "Bob Nguyen", "text", "see you at 6");
        // an earlier chat with Alice, as the chat screen keeps it in my inbox
        String when = Variables.df.format(new Date());
        Map<String, Object> aliceRow = new HashMap<>();
        // The entry mirrors the fields the one-to-one chat screen stores in the inbox, so Alice
        // shows up in the forward list as an earlier chat.
        for (String[] kv : new String[][]{{"rid", ALICE}, {"name", "Alice Carter"}, {"pic", ""}, {"type", "user"}, {"msg", "hi"},
                {"block", "0"}, {"read", "1"}, {"status", "1"}, {"date", when}, {"timestamp", when}})
            aliceRow.put(kv[0], kv[1]);
        // sort is a number of milliseconds, unlike the formatted date strings above.
        aliceRow.put("sort", System.currentTimeMillis());
        db("Inbox/" + me() + "/" + ALICE).setValue(aliceRow);
        Group_Chat_F chat = openGroup(main, "Book Club");
        RecyclerView list = in(chat, R.id.chat_list);
        waitFor("Bob's message", () -> texts(list).contains("see you at 6"));

        // others' messages: reply, forward, copy; no delete
        longPress(row(list, "see you at 6"));
        // Another member's message offers no delete option.
        assertEquals(List.of("Reply", "Forward to", "Copy", "Cancel"), dialogItems());
        choose("Copy");
        assertEquals("see you at 6", ((ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());

        longPress(row(list, "see you at 6"));
        choose("Reply");
        assertEquals(View.VISIBLE, in(chat, R.id.reply_layout).getVisibility());
        // The cross button hides the reply bar without sending, so reply is chosen again before
        // sending.
        tap(in(chat, R.id.cross_reply_btn));
        assertEquals(View.GONE, in(chat, R.id.reply_layout).getVisibility());
        longPress(row(list, "see you at 6"));
        choose("Reply");
        send(chat, "ok");
        waitFor("my reply", () -> texts(list).contains("ok"));
        Map<?, ?> reply = lastMessage(gid);
        // The reply stores the quoted message's chat id and text, and its row shows the quoted
        // text too.
        assertEquals(List.of(bobs, "see you at 6"), List.of(reply.get("reply_id"), reply.get("reply_txt")));
        assertTrue(texts(row(list, "ok")).contains("see you at 6"));
        // Sending clears the reply state.
        assertEquals(View.GONE, in(chat, R.id.reply_layout).getVisibility());

        // forward Bob's message to Alice
        longPress(row(list, "see you at 6"));
        choose("Forward to");
        // The forward list shows inbox chats, both the one-to-one chat and the group.
        RecyclerView to = in(top(main), R.id.recylerview);
        waitFor("my chats", () -> texts(to).containsAll(List.of("Alice Carter", "Book Club")));
        tap(row(to, "Alice Carter"));
        // One-to-one chats are keyed by the receiver's id, a dash and the sender's id. The first
        // value is the only message there, and its sender is the signed-in user.
        Map<?, ?> copy = (Map<?, ?>) read("chat/" + ALICE + "-" + me()).values().iterator().next();
        assertEquals(List.of("see you at 6", me()), List.of(copy.get("text"), copy.get("sender_id")));
        main.onBackPressed();
        idle();

        // delete my own message
        RecyclerView list2 = in(top(main), R.id.chat_list);
        waitFor("the chat again", () -> texts(list2).contains("ok"));
        longPress(row(list2, "ok"));
        // The user's own message offers delete but not reply.
        assertEquals(List.of("Forward to", "Copy", "Delete this message", "Cancel"), dialogItems());
        choose("Delete this message");
        waitFor("the deleted message", () -> texts(list2).contains("You  have deleted this message"));
        // Deleting keeps the node and rewrites its type to delete, so the row shows a deleted
        // notice.
        assertEquals("delete", read("GroupChat/" + gid + "/" + reply.get("chat_id")).get("type"));
        // a new message after the Back shows once
        message(gid, BOB, "Bob Nguyen", "text", "bye");
        waitFor("Bob's new message", () -> texts(list2).contains("bye"));
        // Three rows, for Bob's message, the deleted reply and bye. This checks that the chat
        // shown after Back does not add the new message twice.
        assertEquals(3, list2.getAdapter().getItemCount());
    }

    @Test
    public void adminEditsAddsRemovesMembersAndDeletesTheGroup() throws Exception {
        MainActivity main = signedIn("2015550707", "Dana");
        phoneBook("Alice", "(555) 010-0001");
        // The signed-in user is both the creator and the admin, with Bob as the only other member.
        String gid = group("Trip", me(), me(), BOB);
        Fragment detail = openDetail(main, openGroup(main, "Trip"));
        RecyclerView members = in(detail, R.id.recyclerview);
        waitFor("the members", () -> texts(members).containsAll(List.of("Dana", "Bob Nguyen")));
        // Only the admin's row shows the admin badge. Admins get edit, add and delete, and the
        // exit option is hidden.
        assertEquals(View.VISIBLE, row(members, "Dana").findViewById(R.id.group_admin_layout).getVisibility());
        assertEquals(View.GONE, row(members, "Bob Nguyen").findViewById(R.id.group_admin_layout).getVisibility());
        assertEquals(View.GONE, in(detail, R.id.exit_group_layout).getVisibility());
        for (int id : new int[]{R.id.edit_btn, R.id.add_participant_layout, R.id.delete_group_layout})
            assertEquals(View.VISIBLE, in(detail, id).getVisibility());

        // new name and photo
        tap(in(detail, R.id.edit_btn));
        // Editing reuses the create screen under the same tag, filled in with the current name.
        Fragment edit = main.getSupportFragmentManager().findFragmentByTag("Create_Group_F");
        assertEquals("Trip", ((EditText) in(edit, R.id.group_name)).getText().toString());
        ((EditText) in(edit, R.id.group_name)).setText("Trip 2024");
        tap(in(edit, R.id.edit_profile_image));
        pickAndCropPhoto(main, 0xFFCC3333);
        tap(in(edit, R.id.btn_done));
        // The new name is checked on the info screen's collapsing toolbar, the new image on its
        // group_image.
        waitFor("the new name", () -> "Trip 2024".equals(String.valueOf(((CollapsingToolbarLayout) in(detail, R.id.collapsing_toolbar)).getTitle())));
        JSONObject g = api("listUserGroups", "userId", me()).getJSONArray("response").getJSONObject(0);
        assertEquals("Trip 2024", g.getString("name"));
        assertTrue(g.getString("image").startsWith("https://firebasestorage.googleapis.com/Groups_Images/"));
        assertEquals(g.getString("image"), image(in(detail, R.id.group_image)));

        // add Alice from my contacts
        tap(in(detail, R.id.add_participant_layout));
        // The contact picker for adding members opens in the Group_Detail_F container.
        Fragment select = main.getSupportFragmentManager().findFragmentById(R.id.Group_Detail_F);
        allow(main, Manifest.permission.READ_CONTACTS);
        RecyclerView contacts = in(select, R.id.recyclerview);
        waitFor("my contacts", () -> texts(contacts).contains("Alice Carter"));
        tap(row(contacts, "Alice Carter"));
        tap(in(select, R.id.next_btn));
        waitFor("Alice among the members", () -> texts(members).contains("Alice Carter"));
        // Member ids keep insertion order: the creator, BOB, then the newly added ALICE.
        assertEquals(List.of(me(), BOB, ALICE), memberIds(gid));

        // member actions: message, view
        tap(row(members, "Alice Carter"));
        // As admin, tapping another member offers message, view and remove.
        assertEquals(List.of("Message Alice Carter", "View Alice Carter", "Remove Alice Carter"), dialogItems());
        choose("Message Alice Carter");
        Fragment talk = main.getSupportFragmentManager().findFragmentById(R.id.Group_Detail_F);
        assertTrue(talk instanceof Chat_Activity);
        // Both the chat and the profile receive the member's id as Receiver_Id.
        assertEquals(ALICE, talk.getArguments().getString("Receiver_Id"));
        main.onBackPressed();
        tap(row(members, "Alice Carter"));
        choose("View Alice Carter");
        Fragment profile = main.getSupportFragmentManager().findFragmentById(R.id.Group_Detail_F);
        assertTrue(profile instanceof Profile_detail_F);
        assertEquals(ALICE, profile.getArguments().getString("Receiver_Id"));
        main.onBackPressed();

        // removing Bob drops him and his inbox entry; I stay on the group info
        db("Inbox/" + me() + "/" + gid + "/msg").setValue("Dana: hi");
        db("Inbox/" + BOB + "/" + gid + "/msg").setValue("Dana: hi");
        tap(row(members, "Bob Nguyen"));
        choose("Remove Bob Nguyen");
        waitFor("Bob gone from the members", () -> !texts(members).contains("Bob Nguyen") && texts(members).contains("Alice Carter"));
        assertEquals(List.of(me(), ALICE), memberIds(gid));
        // The same info fragment is still shown after removing a member.
        assertEquals(detail, main.getSupportFragmentManager().findFragmentById(R.id.group_chat_layout));
        read("Inbox/" + BOB + "/" + gid, true);
        read("Inbox/" + me() + "/" + gid);

        // deleting the group clears every member's inbox entry, its messages and my list
        message(gid, ALICE, "Alice Carter", "text", "bye");
        db("Inbox/" + ALICE + "/" + gid + "/msg").setValue("Dana: hi");
        tap(in(detail, R.id.delete_group_layout));
        waitFor("the group list again", () -> top(main) instanceof MainMenuFragment);
        // After deletion the server lists no groups for the user.
        assertEquals(0, api("listUserGroups", "userId", me()).getJSONArray("response").length());
        read("GroupChat/" + gid, true);
        read("Inbox/" + ALICE + "/" + gid, true);
        read("Inbox/" + me() + "/" + gid, true);
        waitFor("the emptied list", () -> groupsList(main).getAdapter().getItemCount() == 0);
        // Other members are notified through a push with the leave text.
        waitForPush(ALICE, gid, "Dana has leave the group");
    }

    @Test
    public void memberSeesNoAdminActionsAndLeavingDropsOnlyTheirOwnInboxEntry() throws Exception {
        MainActivity main = signedIn("2015550708", "Dana");
        // ALICE is the admin, the signed-in user an ordinary member. The second group lets the
        // final list be checked for Chess alone.
        String gid = group("Trip", ALICE, ALICE, BOB, me());
        group("Chess", BOB, BOB, me());
        Group_Chat_F chat = openGroup(main, "Trip");
        // Sending creates this user's inbox entry, and Alice's entry is seeded, so leaving can be
        // checked against both.
        send(chat, "hi");
        read("Inbox/" + me() + "/" + gid);
        db("Inbox/" + ALICE + "/" + gid + "/msg").setValue("Dana: hi");

        Fragment detail = openDetail(main, chat);
        RecyclerView members = in(detail, R.id.recyclerview);
        waitFor("the members", () -> texts(members).containsAll(List.of("Alice Carter", "Bob Nguyen", "Dana")));
        // Alice's row carries the admin badge. The member sees only the exit option, without edit,
        // add or delete.
        assertEquals(View.VISIBLE, row(members, "Alice Carter").findViewById(R.id.group_admin_layout).getVisibility());
        assertEquals(View.VISIBLE, in(detail, R.id.exit_group_layout).getVisibility());
        for (int id : new int[]{R.id.edit_btn, R.id.add_participant_layout, R.id.delete_group_layout})
            assertEquals(View.GONE, in(detail, id).getVisibility());
        tap(row(members, "Bob Nguyen"));
        // A non-admin gets only message and view for other members.
        assertEquals(List.of("Message Bob Nguyen", "View Bob Nguyen"), dialogItems());
        ShadowDialog.getLatestDialog().dismiss();
        // The latest dialog is recorded so the next check can show that tapping one's own row
        // opens no new dialog.
        Dialog before = ShadowDialog.getLatestDialog();
        tap(row(members, "Dana"));
        assertEquals(before, ShadowDialog.getLatestDialog());

        tap(in(detail, R.id.exit_group_layout));
        waitFor("the group list again", () -> top(main) instanceof MainMenuFragment);
        // Leaving removes only the user's own id. The remaining order is ALICE then BOB.
        assertEquals(List.of(ALICE, BOB), memberIds(gid));
        read("Inbox/" + me() + "/" + gid, true);
        // Leaving drops only the user's own inbox entry; Alice's stays.
        assertEquals("Dana: hi", read("Inbox/" + ALICE + "/" + gid).get("msg"));
        // The single hi message remains in GroupChat, so leaving keeps the group's history.
        assertEquals(1, read("GroupChat/" + gid).size());
        waitFor("the list without the group", () -> texts(groupsList(main)).equals(List.of("Chess")));
        waitForPush(ALICE, gid, "Dana has leave the group");
        // the closed chat leaves no download receiver behind
        assertTrue(shadowOf((Application) app()).getRegisteredReceivers().stream().noneMatch(r -> r.intentFilter.hasAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE)));
    }
}
