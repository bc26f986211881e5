/*
 * Robolectric tests drive the chat screen through each kind of media it sends or receives: camera
 * and gallery photos, videos, PDFs, voice notes, stickers and GIFs, locations, contacts, and
 * received files that are downloaded, shared or played. Every test first calls openChat, which
 * grants permissions, registers the other user, signs in, writes one incoming text and opens that
 * chat from the inbox, and it fills the main, chat, me and other fields that every later helper
 * reads. A send is checked on each side: my copy and the other user's copy under chat/ must be
 * equal, the file link must follow the Storage path built from me, other, folder and chat_id, and
 * the list row must show it. Helpers wait on the main looper and on database reads, and they play
 * the system's part: picker results, starting and ending the upload service, and DownloadManager
 * completion.
 */
package com.miderel.wowchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.UploadTask;
import com.miderel.wowchat.Chat.Usesrs_Chat.Audio.SendAudioLive;
import com.miderel.wowchat.Chat.Usesrs_Chat.Chat_Activity;
import com.miderel.wowchat.Chat.Usesrs_Chat.Chat_Activity_Live;
import com.miderel.wowchat.Chat.Usesrs_Chat.Videos.Chat_Send_file_Service;
import com.miderel.wowchat.Chat.Usesrs_Chat.Videos.Play_Video_F;
import com.miderel.wowchat.CodeClass.Functions;
import com.miderel.wowchat.CodeClass.Variables;
import com.miderel.wowchat.Inbox.Inbox_F;
import com.miderel.wowchat.Main_Menu.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * NATIVE graphics makes Bitmap compress, decode, drawing and sameAs do real pixel work, which
 * picture, uncovered and the PDF first-page size check depend on.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatMediaTest extends Harness {

    /**
     * A one-page PDF whose MediaBox is 200 by 300 points; the PDF test expects a 200x300
     * first-page bitmap and expects the stored and viewed bytes to equal this text exactly.
     */
    static final String PDF = "%PDF-1.4\n1 0 obj << /Type /Page /MediaBox [0 0 200 300] >> endobj\n%%EOF\n";
    /**
     * Set by openChat and read by nearly every helper, so no helper works before openChat has run.
     */
    MainActivity main;
    Fragment chat;
    /**
     * Database ids of the signed-in user and the chat partner; my copy of the chat lives at
     * chat/me-other and theirs at chat/other-me.
     */
    String me, other;

    @Test
    public void photoFromCameraAndGalleryIsUploadedShownToBothAndOpensFullSize() throws Exception {
        openChat();
        // Registers an activity for ACTION_IMAGE_CAPTURE so the package manager reports a camera
        // app for the capture intent; only the package name is filled in.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        tap(R.id.uploadimagebtn);
        tap(R.id.camera_btn);
        // The capture intent the app started; its EXTRA_OUTPUT uri is where the test writes a
        // 40-pixel-wide JPEG, as a camera would.
        Intent capture = shadowOf(main).getNextStartedActivity();
        // the camera app writes the photo where it is asked to
        try (OutputStream out = app().getContentResolver().openOutputStream((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write(picture(40, Bitmap.CompressFormat.JPEG));
        }
        // RESULT_OK comes with null data, so the photo can only be found through the output uri
        // the app chose itself.
        shadowOf(main).receiveResult(capture, Activity.RESULT_OK, null);
        // shown at once, as uploading
        RecyclerView list = chat.getView().findViewById(R.id.chatlist);
        // runUntil runs queued tasks one at a time, so the check can catch item 1 (after the
        // opening text at 0) before the upload finishes; rowNow lays the list out so the row
        // exists at that moment.
        runUntil("the placeholder", () -> list.getAdapter().getItemCount() == 2);
        assertEquals(View.VISIBLE, rowNow(list, 1).findViewById(R.id.p_bar).getVisibility());

        // Width 40 after decoding the stored link proves the uploaded bytes are the captured
        // picture and not some other image.
        String url = stored(waitForMessage(1, "image"), "images", "jpg");
        assertEquals(40, BitmapFactory.decodeStream(new URL(url).openStream()).getWidth());
        // The other user's inbox row at Inbox/other/me carries a summary text in place of the
        // image.
        assertEquals("send an image", read("Inbox/" + other + "/" + me).get("msg"));
        assertFalse(shown(1, R.id.p_bar));
        assertTrue(loads(msg(1).findViewById(R.id.chatimage), url));
        waitFor("the photo drawn", () -> ((SimpleDraweeView) msg(1).findViewById(R.id.chatimage)).getHierarchy().hasImage());
        // A tap opens a full-size screen over the chat that loads the same link; Back closes it
        // before the gallery flow starts.
        press(1, R.id.chatimage);
        assertTrue(loads(top().getView().findViewById(R.id.single_image), url));
        main.onBackPressed();

        // Gallery path: a 24-pixel-wide PNG in the cache directory, picked as a file uri; it
        // becomes message 2 and is still stored with the jpg extension.
        File picked = new File(app().getCacheDir(), "picked.png");
        Files.write(picked.toPath(), picture(24, Bitmap.CompressFormat.PNG));
        tap(R.id.uploadimagebtn);
        answer(R.id.gallery_btn, Uri.fromFile(picked));
        assertEquals(24, BitmapFactory.decodeStream(new URL(stored(waitForMessage(2, "image"), "images", "jpg")).openStream()).getWidth());
    }

    @Test
    public void videoIsUploadedInTheBackgroundWithItsNotificationAndPlays() throws Exception {
        openChat();
        tap(R.id.uploadimagebtn);
        assertEquals("video/*", answer(R.id.video_btn, PhoneContent.addFile("clip.mp4", "video/mp4", "frames")).getType());
        // The video upload runs in Chat_Send_file_Service; runService starts the service the app
        // asked for and checks its foreground notification title.
        ServiceController<Chat_Send_file_Service> service = runService("Uploading video");
        Map<?, ?> sent = waitForMessage(1, "video");
        // get reads the link as ISO-8859-1, one char per byte, so this compares the uploaded bytes
        // exactly.
        assertEquals("frames", get(stored(sent, "Video", "mp4")));
        pushed("send a video");
        // Waits for the service to stop itself, then clears it from the running list and destroys
        // it.
        ended(service);
        // my own copy stays on the device, so a tap plays it at once
        File local = new File(Functions.Get_full_file_path(other, (String) sent.get("chat_id"), "mp4"));
        assertEquals("frames", new String(Files.readAllBytes(local.toPath())));
        press(1, R.id.chatimage);
        assertTrue(top() instanceof Play_Video_F);
        // Play_Video_F is handed the local file through its "path" argument, so no download
        // happens before playback.
        assertEquals(local.getAbsolutePath(), top().getArguments().getString("path"));
    }

    @Test
    public void pdfIsPickedFromTheDeviceListUploadedShownWithItsFirstPageAndOpens() throws Exception {
        openChat();
        // The mp4 is added beside the PDF so that a count of 1 shows the document list keeps only
        // PDFs.
        PhoneContent.addFile("holiday.mp4", "video/mp4", "frames");
        PhoneContent.addFile("report.pdf", "application/pdf", PDF);
        tap(R.id.uploadimagebtn);
        tap(R.id.document_btn);
        // Checks pixel by pixel that nothing in the window is drawn over the list's top bar.
        assertTrue(uncovered(top().getView().findViewById(R.id.top_bar)));
        RecyclerView found = top().getView().findViewById(R.id.recylerview);
        assertEquals(1, found.getAdapter().getItemCount());
        assertEquals("report.pdf", ((TextView) row(found, 0).findViewById(R.id.name_txt)).getText().toString());
        row(found, 0).performClick();
        // Picking a row starts the upload service straight away; no activity result is involved.
        ended(runService("Uploading pdf"));
        // picking closed the list; Back then closes the panel that stayed open, not the chat
        assertNull(top());
        main.onBackPressed();
        // GONE here means the attachment panel closed while the chat fragment stayed visible.
        assertEquals(View.GONE, chat.getView().findViewById(R.id.chat_option_layout).getVisibility());
        assertTrue(chat.isVisible());
        assertEquals(PDF, get(stored(waitForMessage(1, "document"), "Document", "pdf")));

        // the row shows the first page of the local copy; a tap hands the file to a PDF viewer
        waitFor("the first page", () -> ((ImageView) msg(1).findViewById(R.id.chatimage)).getDrawable() instanceof BitmapDrawable);
        Bitmap page = ((BitmapDrawable) ((ImageView) msg(1).findViewById(R.id.chatimage)).getDrawable()).getBitmap();
        // 200x300 is the MediaBox of PDF rendered at one pixel per point.
        assertEquals("200x300", page.getWidth() + "x" + page.getHeight());
        press(1, R.id.chatimage);
        Intent view = shadowOf(main).getNextStartedActivity();
        // Action and type are joined into one string so a failed check shows both.
        assertEquals(Intent.ACTION_VIEW + " application/pdf", view.getAction() + " " + view.getType());
        // Reading the data uri through the content resolver proves the viewer gets a uri that
        // opens to the same bytes.
        assertEquals(PDF, read(view.getData()));
    }

    @Test
    public void voiceNoteIsSentOnReleaseDroppedWhenTooShortAndPlaysWithItsSeekBar() throws Exception {
        openChat();
        // A 2000 ms hold writes "voice" into the recorder file and sends it; the 500 ms hold below
        // is the one that must be dropped.
        hold(2000, "voice");
        Map<?, ?> sent = waitForMessage(1, "audio");
        assertEquals("voice", get(stored(sent, "Audio", "mp3")));
        pushed("Send an Audio");
        hold(500, "oops");
        // Two idle seconds give any delayed send of the short note time to happen before the count
        // is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Two messages means the opening text and the first voice note, so neither the short note
        // nor a duplicate was written.
        assertEquals(2, read("chat/" + me + "-" + other).size());
        hold(2000, "again");
        waitForMessage(2, "audio");

        // the phone's player and metadata reader know the local copy as a 61 second clip
        DataSource local = DataSource.toDataSource(app(), Uri.parse(Functions.Get_full_file_path(other, (String) sent.get("chat_id"), "mp3")));
        // MediaInfo(61000, 0) gives the player a 61000 ms clip with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(local, new ShadowMediaPlayer.MediaInfo(61000, 0));
        ShadowMediaMetadataRetriever.addMetadata(local, MediaMetadataRetriever.METADATA_KEY_DURATION, "61000");
        press(1, R.id.audio_bubble);
        assertTrue(shown(1, R.id.audio_bars));
        assertFalse(shown(1, R.id.play_btn));
        SeekBar seek = msg(1).findViewById(R.id.myseekbarID);
        // The seek bar counts seconds: 61000 ms divided by 1000 gives a max of 61.
        assertEquals(61, seek.getMax());
        int before = seek.getProgress();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(seek.getProgress() > before);
        // The second note's bar stays at 0, so playing one row does not move the others.
        assertEquals(0, ((SeekBar) msg(2).findViewById(R.id.myseekbarID)).getProgress());
        // After 61 more seconds the clip has ended and the row goes back to its play button.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(shown(1, R.id.play_btn));
        assertFalse(shown(1, R.id.audio_bars));
    }

    @Test
    public void stickersAndGifsShowTrendingAndSearchResultsAndATapSendsOne() throws Exception {
        openChat();
        tap(R.id.upload_stiker_btn);
        RecyclerView grid = chat.getView().findViewById(R.id.gif_recylerview);
        // The adapter is null until the first result arrives, so it is checked first; 3 stickers
        // and 4 GIFs are the trending counts the test backend returns.
        waitFor("trending stickers", () -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == 3);
        tap(R.id.gif_btn);
        waitFor("trending gifs", () -> grid.getAdapter().getItemCount() == 4);
        // While the panel is open, the message box and send button act as a search; "cat" yields
        // one result.
        type(main, R.id.msgedittext, "cat");
        tap(R.id.sendbtn);
        waitFor("the search result", () -> grid.getAdapter().getItemCount() == 1);
        row(grid, 0).performClick();

        Map<?, ?> sent = waitForMessage(1, "gif");
        // pic_url holds only the GIF id; the row builds the link from gif_firstpart_chat, the id
        // and gif_secondpart_chat, as done below.
        assertEquals("StubGifCat01", sent.get("pic_url"));
        assertEquals(sent, theirs(sent));
        tap(R.id.upload_stiker_btn);
        assertTrue(msg(1).findViewById(R.id.chatimage) instanceof ImageView);
        // what the row loads is the GIF itself
        URL gif = new URL(Variables.gif_firstpart_chat + "StubGifCat01" + Variables.gif_secondpart_chat);
        // The content type proves the link built that way serves a GIF.
        assertEquals("image/gif", gif.openConnection().getContentType());
    }

    @Test
    public void locationIsPickedNearTheDeviceSentAsAMapAndShownOnTheMap() throws Exception {
        openChat();
        LocationManager gps = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(37.7793);
        here.setLongitude(-122.4193);
        // GPS is enabled and given a last known fix, which the map centres on once the picker
        // opens.
        shadowOf(gps).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        tap(R.id.uploadimagebtn);
        tap(R.id.location_btn);
        Fragment picker = top();
        RecyclerView places = picker.getView().findViewById(R.id.recylerview);
        waitFor("places nearby", () -> places.getAdapter().getItemCount() > 0);
        assertEquals(37.7793, map(picker).getCameraPosition().target.latitude, 1e-6);
        // The second nearby place is picked, so the coordinates sent differ from the device's own
        // fix.
        assertEquals("Civic Center Cafe", ((TextView) row(places, 1).findViewById(R.id.title)).getText().toString());
        row(places, 1).performClick();
        idle();
        picker.getView().findViewById(R.id.sendbtn).performClick();

        Map<?, ?> sent = waitForMessage(1, "location");
        // 37.7785,-122.417 is the chosen place, not the device's 37.7793,-122.4193.
        assertEquals("37.7785,-122.417", sent.get("lat") + "," + sent.get("long"));
        assertEquals(sent, theirs(sent));
        // The row shows a static map image built from the sent coordinates; the link serving PNG
        // and the row loading it are checked in turn.
        String staticMap = Functions.Get_static_map_view_url(app(), "37.7785", "-122.417");
        assertEquals("image/png", new URL(staticMap).openConnection().getContentType());
        assertTrue(loads(msg(1).findViewById(R.id.chatimage), staticMap));
        press(1, R.id.chatimage);
        // Opened from a message, the location screen only shows the place: send is hidden and the
        // camera sits on the message's longitude.
        assertEquals(View.GONE, top().getView().findViewById(R.id.sendbtn).getVisibility());
        assertEquals(-122.417, map(top()).getCameraPosition().target.longitude, 1e-6);
    }

    @Test
    public void leavingTheLocationScreenBeforeAFixStopsAskingForOne() throws Exception {
        openChat();
        LocationManager gps = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        tap(R.id.uploadimagebtn);
        tap(R.id.location_btn);
        // Waits for the map to be ready, so the location request check runs on a fully started
        // screen.
        map(top());
        waitFor("a fix asked for", () -> !shadowOf(gps).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        main.onBackPressed();
        idle();
        assertNull(top());
        // After Back, the GPS request list is empty, so the screen removed its listener when it
        // closed.
        assertTrue(shadowOf(gps).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
    }

    @Test
    public void contactIsPickedAndSentWithNameAndNumber() throws Exception {
        openChat();
        Uri zoe = PhoneContent.addContact(7, "Zoe Park", "+1 555 0100");
        tap(R.id.uploadimagebtn);
        // The contact picker is opened with Contacts.CONTENT_URI as its data.
        assertEquals(ContactsContract.Contacts.CONTENT_URI, answer(R.id.contact_btn, zoe).getData());

        Map<?, ?> sent = waitForMessage(1, "contact");
        // The stored text puts three spaces and underline and bold tags around the number.
        assertEquals("Zoe Park   <u><b>+1 555 0100</b></u>", sent.get("text"));
        assertEquals(sent, theirs(sent));
        // Shown as HTML, the tags vanish and the three spaces collapse into one.
        assertEquals("Zoe Park +1 555 0100", ((TextView) msg(1).findViewById(R.id.msgtxt)).getText().toString());
    }

    @Test
    public void receivedFileIsSharedToAnotherAppThroughTheFileProvider() throws Exception {
        openChat();
        // receive writes an audio message whose pic_url is a real Storage link uploaded as if by
        // the other user.
        String id = receive("audio", upload(other + "-" + me + "/Audio/note.mp3", "their voice"));
        // not on the device yet: Share fetches it first
        choose(msg(1).findViewById(R.id.audio_bubble), R.string.share);
        // Nothing is started before the download ends; the share waits for the file.
        assertNull(shadowOf(main).getNextStartedActivity());
        // Writes the fetched bytes to the download destination and broadcasts completion, as
        // DownloadManager would.
        finishDownload(id, true);
        choose(msg(1).findViewById(R.id.audio_bubble), R.string.share);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND + " audio/mp3", send.getAction() + " " + send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream is a FileProvider content uri under the app's authority, and reading it must
        // give the downloaded bytes.
        assertEquals("com.miderel.wowchat.provider", stream.getAuthority());
        assertEquals("their voice", read(stream));
    }

    // ------------------------------------------------------------------ rules the jobs rest on

    @Test
    public void onlyOneFileUploadRunsAtATimeAndItsRowShowsProgressMeanwhile() throws Exception {
        openChat();
        // The second video exists before the first upload starts, so it can be picked again after
        // the refusal.
        Uri second = PhoneContent.addFile("two.mp4", "video/mp4", "two");
        tap(R.id.uploadimagebtn);
        answer(R.id.video_btn, PhoneContent.addFile("one.mp4", "video/mp4", "one"));
        ServiceController<Chat_Send_file_Service> service = runService("Uploading video");
        RecyclerView list = chat.getView().findViewById(R.id.chatlist);
        // The placeholder row shows its progress bar while the service is still running.
        runUntil("the placeholder", () -> list.getAdapter().getItemCount() == 2);
        assertEquals(View.VISIBLE, rowNow(list, 1).findViewById(R.id.p_bar).getVisibility());

        answer(R.id.video_btn, second);
        // A pick during an upload only shows this toast; no second service is asked for.
        assertEquals("Please wait video already in uploading progress", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf((Application) app()).getNextStartedService());
        waitForMessage(1, "video");
        ended(service);
        assertFalse(shown(1, R.id.p_bar));
        // Once the first service has ended, the same pick is accepted and runs its own service.
        answer(R.id.video_btn, second);
        ended(runService("Uploading video"));
        // Index 2 counts the opening text, video one and video two.
        assertEquals("two", get((String) waitForMessage(2, "video").get("pic_url")));
    }

    @Test
    public void aFailedUploadEndsItsServiceAndDropsItsRow() throws Exception {
        openChat();
        tap(R.id.uploadimagebtn);
        // the picked video is gone by the time the upload reads it
        answer(R.id.video_btn, Uri.fromFile(new File(app().getCacheDir(), "gone.mp4")));
        ended(runService("Uploading video"));
        // its placeholder goes too: only the opening message stays
        assertEquals(1, read("chat/" + me + "-" + other).size());
    }

    @Test
    public void liveVoiceNoteUploadIsNoLongerMarkedInFlightOnceSent() throws Exception {
        openChat();
        // Fills the same recorder file that hold writes, so SendAudioLive has something to upload.
        Files.write(new File(app().getExternalCacheDir(), "audiorecordtest.mp3").toPath(), "live".getBytes());
        // Built directly with two root database references and the string "null", then asked to
        // upload.
        new SendAudioLive(main, chat.getView().findViewById(R.id.msgedittext), FirebaseDatabase.getInstance().getReference(),
                FirebaseDatabase.getInstance().getReference(), me, other, "Bo", "null").UploadAudio();
        waitForMessage(1, "audio");
        // Once the audio message exists, the in-flight id is back to "none".
        assertEquals("none", Chat_Activity_Live.uploading_Audio_id);
    }

    @Test
    public void receivedMediaIsDownloadedOnceRetriedAfterAFailureAndThenPlays() throws Exception {
        openChat();
        String id = receive("video", upload(other + "-" + me + "/Video/clip.mp4", "their clip"));
        ShadowDownloadManager downloads = shadowOf((DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE));
        press(1, R.id.chatimage);
        press(1, R.id.chatimage);
        // Two taps queue only one download request, and the row shows progress while it runs.
        assertEquals(1, downloads.getRequestCount());
        assertTrue(shown(1, R.id.p_bar));
        // received files are kept under my own id
        File local = new File(Functions.Get_full_file_path(me, id, "mp4"));
        // download_pref maps the chat_id to the DownloadManager id, stored as a string.
        long queued = Long.parseLong(MainActivity.download_pref.getString(id, ""));
        assertEquals(local.getAbsolutePath(), shadowOf(downloads.getRequest(queued)).getDestination().getPath());

        // A failed download hides the progress bar and leaves the next tap free to queue a second
        // request.
        finishDownload(id, false);
        assertFalse(shown(1, R.id.p_bar));
        press(1, R.id.chatimage);
        assertEquals(2, downloads.getRequestCount());
        finishDownload(id, true);
        assertFalse(shown(1, R.id.p_bar));
        press(1, R.id.chatimage);
        // After a successful download the tap plays the file kept under my id.
        assertEquals(local.getAbsolutePath(), top().getArguments().getString("path"));
        assertEquals("their clip", new String(Files.readAllBytes(local.toPath())));
    }

    // ------------------------------------------------------------------ helpers

    /** Signs in, has the other user (a known user) write first, and opens that chat from the inbox. */
    void openChat() throws Exception {
        PhoneContent.install();
        // Grants each named permission so the camera, mic, media, contacts and location flows run
        // without permission prompts.
        for (String p : "CAMERA RECORD_AUDIO READ_MEDIA_IMAGES READ_MEDIA_VIDEO READ_MEDIA_AUDIO READ_EXTERNAL_STORAGE WRITE_EXTERNAL_STORAGE READ_CONTACTS ACCESS_FINE_LOCATION".split(" ")) {
            shadowOf((Application) app()).grantPermissions("android.permission." + p);
        }
        // Registers the other user through the test API; the returned _id becomes other.
        JSONObject bo = new JSONObject(SignInTest.post("https://api.example/chat/saveUserToken", new JSONObject().put("name", "Bo")
                .put("countryCode", "+1").put("phoneNumber", "+12015550162").put("deviceToken", "t")));
        other = bo.getJSONObject("response").getString("_id");
        FirebaseDatabase.getInstance().getReference().child("Users/" + other).setValue(map("username", "Bo", "picture", "null",
                "number", "+12015550162", "countryCode", "+1", "uid", other, "token", "t", "lastSeenEnable", "true"));
        // Signs in, after which my id is read back from shared preferences.
        main = signedIn("2015550161", "Ann");
        me = Variables.sharedPreferences.getString(Variables.u_id, null);
        // An incoming text puts the chat into the inbox and becomes message 0 in every test.
        receive("text", "");
        // find searches nested fragments, since the inbox sits inside the main menu's fragments.
        RecyclerView inbox = find(main.getSupportFragmentManager(), Inbox_F.class).getView().findViewById(R.id.recyclerview);
        waitFor("the chat in the inbox", () -> inbox.getChildCount() > 0);
        inbox.getChildAt(0).performClick();
        idle();
        chat = main.getSupportFragmentManager().findFragmentById(R.id.mainmenuFragment);
        assertTrue(chat instanceof Chat_Activity);
        // Waits until the opening message row is laid out before a test uses the chat.
        msg(0);
    }

    /** What the other user's app writes when it sends a message: both copies and my inbox row. Returns its id. */
    String receive(String type, String picUrl) {
        // One push key under chat/other-me is reused for both copies, so chat_id is the same on
        // each side.
        String id = FirebaseDatabase.getInstance().getReference().child("chat").child(other + "-" + me).push().getKey();
        // Formats the timestamp with Variables.df, the same format written into the inbox row.
        String now = Variables.df.format(new Date());
        Map<String, Object> m = map("chat_id", id, "lat", "0.0", "long", "0.0", "pic_url", picUrl, "rec_img", "null", "receiver_id", me,
                "sender_id", other, "sender_name", "Bo", "status", "0", "text", "hi", "timestamp", now, "type", type);
        FirebaseDatabase.getInstance().getReference().updateChildren(map("chat/" + other + "-" + me + "/" + id, m,
                "chat/" + me + "-" + other + "/" + id, m, "Inbox/" + me + "/" + other, map("block", "0", "date", now, "msg", "hi",
                        "name", "Bo", "pic", "null", "read", "0", "rid", other, "sort", System.currentTimeMillis(), "status", "0",
                        "timestamp", now, "type", "user")));
        // Lets the listeners react to the write before the caller goes on.
        idle();
        return id;
    }

    /** The n-th message (from 0) of my copy once it has the type and, for a file, its uploaded link. */
    Map<?, ?> waitForMessage(int n, String type) {
        // A one-element array lets the lambda hand the last map it saw back out.
        Map<?, ?>[] found = {null};
        waitFor("message " + n + " of type " + type, () -> {
            Map<?, ?> all = read("chat/" + me + "-" + other);
            // Takes the n-th value of the map read back, or null while fewer than n+1 messages
            // exist.
            found[0] = all == null || all.size() <= n ? null : (Map<?, ?>) all.values().toArray()[n];
            // A pic_url of "none" marks a row whose file has no link yet, so the wait goes on
            // until the upload is done.
            return found[0] != null && type.equals(found[0].get("type")) && !"none".equals(found[0].get("pic_url"));
        });
        return found[0];
    }

    /** Checks that a file message reached the other side with its Storage link, and returns the link. */
    String stored(Map<?, ?> sent, String folder, String extension) {
        assertEquals(sent, theirs(sent));
        String url = "https://firebasestorage.googleapis.com/" + me + "-" + other + "/" + folder + "/" + sent.get("chat_id") + "." + extension;
        assertEquals(url, sent.get("pic_url"));
        return url;
    }

    /** Waits for the other user's push with the text. */
    void pushed(String text) {
        StringBuilder seen = new StringBuilder();
        // The builder keeps every fetched body, so a push seen on any poll stays found.
        waitFor("a push: " + text, () -> seen.append(get("https://api.example/stub/pushes/" + other)).indexOf("\"body\":\"" + text + "\"") >= 0);
    }

    /**
     * The other user's copy of the same message; stored and others compare it with mine.
     */
    Map<?, ?> theirs(Map<?, ?> sent) {
        return read("chat/" + other + "-" + me + "/" + sent.get("chat_id"));
    }

    static Map<?, ?> read(String path) {
        // value[1] is set true in onDataChange, so arrival counts even when the path is empty and
        // value[0] stays null.
        Object[] value = {null, null};
        FirebaseDatabase.getInstance().getReference().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot s) {
                value[0] = s.getValue();
                value[1] = true;
            }

            @Override
            public void onCancelled(DatabaseError e) {
            }
        });
        waitFor(path, () -> value[1] != null);
        // Returns null for an empty path; a value that is not a map would fail this cast.
        return (Map<?, ?>) value[0];
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        // Reads alternating keys and values; a repeated key keeps its last value, and an odd count
        // throws out of bounds.
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static byte[] picture(int width, Bitmap.CompressFormat format) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A width by 30 blank ARGB bitmap at quality 90; the width is what the photo test later
        // decodes and checks.
        Bitmap.createBitmap(width, 30, Bitmap.Config.ARGB_8888).compress(format, 90, out);
        return out.toByteArray();
    }

    void tap(int id) {
        // Buttons are looked up in the chat's view, so this only works while that view exists.
        chat.getView().findViewById(id).performClick();
        idle();
    }

    void press(int row, int id) {
        msg(row).findViewById(id).performClick();
        idle();
    }

    boolean shown(int row, int id) {
        return msg(row).findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The screen opened over the chat, if any. */
    Fragment top() {
        // The Chat_F container holds screens opened over the chat; null when none is open.
        return main.getSupportFragmentManager().findFragmentById(R.id.Chat_F);
    }

    /** Taps a button that opens a picker app for a result, and answers with the picked item. Returns the request. */
    Intent answer(int button, Uri picked) {
        tap(button);
        Intent asked = shadowOf(main).getNextStartedActivity();
        // The picked uri is handed back as the result intent's data.
        shadowOf(main).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(picked));
        return asked;
    }

    /** Holds the mic for the time while the recorder writes the sound into its file. */
    void hold(long millis, String sound) throws Exception {
        View mic = chat.getView().findViewById(R.id.mic_btn);
        long down = SystemClock.uptimeMillis();
        // The down and up events share one down time, so they form one gesture at the same point.
        mic.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        idle();
        // The recording is written after the press is handled, as a recorder would fill its file.
        Files.write(new File(app().getExternalCacheDir(), "audiorecordtest.mp3").toPath(), sound.getBytes());
        // Advancing the main looper clock by millis sets how long the press lasts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        mic.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
        idle();
    }

    /** Long-presses the view and picks the option from the dialog that opens. */
    void choose(View v, int option) {
        v.performLongClick();
        idle();
        // Matches each item's text against the string resource and clicks every match.
        ListView items = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (main.getString(option).equals(items.getItemAtPosition(i).toString())) items.performItemClick(null, i, i);
        }
        idle();
    }

    /** What the phone's download service does with the queued download of a message. */
    static void finishDownload(String chatId, boolean ok) throws Exception {
        // Throws NumberFormatException if no download was queued for this chat id.
        long id = Long.parseLong(MainActivity.download_pref.getString(chatId, ""));
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf((DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(id));
        // Bytes go through ISO-8859-1 both ways, so the file gets exactly the served bytes.
        if (ok) Files.write(new File(request.getDestination().getPath()).toPath(), get(request.getUri().toString()).getBytes("ISO-8859-1"));
        // The status is set before the broadcast, so whoever receives it sees the final state.
        request.setStatus(ok ? DownloadManager.STATUS_SUCCESSFUL : DownloadManager.STATUS_FAILED);
        app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        idle();
    }

    /** What the other user's app stores through Storage; returns its download link. */
    static String upload(String path, String content) {
        UploadTask task = FirebaseStorage.getInstance().getReference().child(path).putBytes(content.getBytes());
        waitFor("the upload", task::isSuccessful);
        // The same link form that stored expects, so received files and sent ones share one
        // Storage layout.
        return "https://firebasestorage.googleapis.com/" + path;
    }

    static String get(String url) {
        try (InputStream in = new URL(url).openStream()) {
            // ISO-8859-1 maps each byte to one char, so binary content survives as a String.
            return new String(in.readAllBytes(), "ISO-8859-1");
        } catch (Exception e) {
            // Any read failure becomes a test failure named after the url.
            throw new AssertionError(url, e);
        }
    }

    static String read(Uri uri) throws Exception {
        try (InputStream in = app().getContentResolver().openInputStream(uri)) {
            return new String(in.readAllBytes(), "ISO-8859-1");
        }
    }

    /** True when the picture view is loading (or shows) the link. */
    static boolean loads(View picture, String url) {
        // Compares the view's current request with a fresh one for url, so it is true while
        // loading as well as once shown.
        return ((SimpleDraweeView) picture).getController().isSameImageRequest(Fresco.newDraweeControllerBuilder().setUri(url).build());
    }

    /** True when the view shows on screen as it draws itself, with nothing drawn over it. */
    static boolean uncovered(View v) {
        // Draws the whole window, draws the view alone, then crops the window at the view's
        // position; any pixel covered by another view makes sameAs false.
        Bitmap screen = Bitmap.createBitmap(v.getRootView().getWidth(), v.getRootView().getHeight(), Bitmap.Config.ARGB_8888);
        v.getRootView().draw(new Canvas(screen));
        Bitmap own = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(own));
        int[] at = new int[2];
        v.getLocationInWindow(at);
        return own.sameAs(Bitmap.createBitmap(screen, at[0], at[1], v.getWidth(), v.getHeight()));
    }

    static GoogleMap map(Fragment locationScreen) {
        GoogleMap[] map = {null};
        ((SupportMapFragment) locationScreen.getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        waitFor("the map", () -> map[0] != null);
        return map[0];
    }

    /** Starts the service the app asked for, as the system does, and checks its notification. */
    ServiceController<Chat_Send_file_Service> runService(String notice) {
        // The app's start request is only recorded, so the test runs the service itself.
        Intent asked = shadowOf((Application) app()).getNextStartedService();
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = asked.getComponent();
        // Listed as running so ActivityManager reports it until ended clears the list.
        running(info);
        ServiceController<Chat_Send_file_Service> c = Robolectric.buildService(Chat_Send_file_Service.class, asked).create();
        // onStartCommand is called with flags 0 and start id 1 to deliver the request's intent
        // after create().
        c.get().onStartCommand(asked, 0, 1);
        assertEquals(notice, shadowOf(shadowOf(c.get()).getLastForegroundNotification()).getContentTitle());
        return c;
    }

    /** The system ends a service that stopped itself. */
    void ended(ServiceController<?> c) {
        // Waits for stopSelf, then clears the running list and destroys the service as the system
        // would.
        waitFor("the service to stop", () -> shadowOf(c.get()).isStoppedBySelf());
        running();
        c.destroy();
    }

    void running(ActivityManager.RunningServiceInfo... services) {
        // Replaces the whole list; with no arguments no service is reported running.
        shadowOf((ActivityManager) main.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Arrays.asList(services));
    }

    /** The message row at the position once the chat list shows it. */
    View msg(int position) {
        return row(chat.getView().findViewById(R.id.chatlist), position);
    }

    static View row(RecyclerView list, int position) {
        // Waits until the position is bound, then looks the holder up again to return its view.
        waitFor("row " + position, () -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The row as laid out now, before anything else queued on the main thread runs. */
    static View rowNow(RecyclerView list, int position) {
        // Measures and lays out at the current size, which binds rows without running other queued
        // tasks, so a short-lived state such as a progress bar can still be seen.
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Runs the main thread's queued tasks one by one until the condition holds. */
    static void runUntil(String what, BooleanSupplier condition) throws InterruptedException {
        // Gives up after 30 seconds of wall time.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            // Sleeps 5 ms while the looper is idle so other threads can post work; otherwise runs
            // exactly one task, so the condition is checked between tasks.
            if (shadowOf(Looper.getMainLooper()).isIdle()) Thread.sleep(5);
            else shadowOf(Looper.getMainLooper()).runOneTask();
        }
    }

    static <T extends Fragment> T find(FragmentManager fm, Class<T> type) {
        for (Fragment f : fm.getFragments()) {
            // Searches depth first, into each fragment's child manager; null when nothing matches.
            T found = type.isInstance(f) ? type.cast(f) : find(f.getChildFragmentManager(), type);
            if (found != null) return found;
        }
        return null;
    }
}
