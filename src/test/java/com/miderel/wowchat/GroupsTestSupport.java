/*
 * Helpers that let the group tests act as the other members, the server, the phone and the user's
 * fingers. They call the chat server's JSON endpoints, read and write the Firebase realtime
 * database, and find, tap and drag views under Robolectric. Waits go through Harness.waitFor,
 * which idles the main looper between checks, so database callbacks and posted UI work can run
 * before a condition is tested. The system-side helpers hand the activity what Android would
 * deliver: permission answers, gallery and crop results, contacts, media files and started
 * services. Most of them end by idling the looper, so the screen has reacted before the test
 * asserts.
 */
package com.miderel.wowchat;

import static com.miderel.wowchat.Harness.app;
import static com.miderel.wowchat.Harness.idle;
import static com.miderel.wowchat.Harness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.miderel.wowchat.Chat.Group.Group_Send_file_Service;
import com.miderel.wowchat.CodeClass.Variables;
import com.soundcloud.android.crop.CropImageActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** What GroupsTest does as the other members, the phone and the user's fingers. */
final class GroupsTestSupport {

    static final String ALICE = "5f1a00000000000000000001", BOB = "5f1a00000000000000000002";

    /**
     * The signed-in user's id, read from the app's private preferences under Variables.u_id. It is
     * null when nothing is stored, because null is the default passed to getString.
     */
    static String me() {
        return app().getSharedPreferences(Variables.pref, Context.MODE_PRIVATE).getString(Variables.u_id, null);
    }

    /**
     * Arguments alternate key and value, so api("x", "a", 1, "b", 2) posts {"a":1,"b":2}. An odd
     * count throws ArrayIndexOutOfBoundsException at the missing value, and a key that is not a
     * String throws ClassCastException. The reply text is parsed as one JSON object.
     */
    static JSONObject api(String endpoint, Object... kv) throws Exception {
        JSONObject body = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) body.put((String) kv[i], kv[i + 1]);
        return new JSONObject(SignInTest.post("https://api.example/chat/" + endpoint, body));
    }

    /** A group made by another member's app, holding the given members. */
    static String group(String name, String admin, String... members) throws Exception {
        // The server wraps the new group under "response". Its "_id" is the group id that the
        // other helpers take as gid.
        return api("createGroup", "name", name, "image", Variables.Group_placeholder, "admin", admin,
                "members", new JSONArray(members)).getJSONObject("response").getString("_id");
    }

    /**
     * Member ids in the order the server lists them, each taken from the "_id" of an entry in
     * "response".
     */
    static List<String> memberIds(String gid) throws Exception {
        JSONArray a = api("listMembersOfGroup", "groupId", gid).getJSONArray("response");
        List<String> out = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) out.add(a.getJSONObject(i).getString("_id"));
        return out;
    }

    /** Waits until the user's queue on the server holds a push of the group with that text. */
    static void waitForPush(String user, String gid, String body) {
        // got is filled on every poll and never cleared, so a push seen on an earlier poll still
        // counts. Each entry is the group id and the body joined by one space, matching gid + " "
        // + body; optString turns a missing field into "".
        List<String> got = new ArrayList<>();
        waitFor("a push to " + user, () -> {
            try {
                // The "\A" delimiter makes Scanner return the whole response as one token. Any
                // network or JSON failure is rethrown unchecked, which ends the wait at once
                // instead of retrying.
                JSONArray a = new JSONObject(new Scanner(new URL("https://api.example/stub/pushes/" + user).openStream())
                        .useDelimiter("\\A").next()).getJSONArray("pushes");
                for (int i = 0; i < a.length(); i++) got.add(a.getJSONObject(i).optString("groupId") + " " + a.getJSONObject(i).optString("body"));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            return got.contains(gid + " " + body);
        });
    }

    /**
     * The path is relative to the database root, and child accepts slash-separated paths such as
     * "GroupChat/" + gid.
     */
    static DatabaseReference db(String path) {
        return FirebaseDatabase.getInstance().getReference().child(path);
    }

    /** The value at a database path once it holds one (with none: once it is empty). */
    static Object read(String path, boolean none) {
        // One-element arrays let the anonymous listener store results that the lambda and the
        // return statement read.
        Object[] v = {null};
        boolean[] got = {false};
        waitFor(path, () -> {
            // Each poll attaches a new single-value listener and then idles the main looper so its
            // callback can run. onCancelled does nothing, so a refused read just keeps polling
            // until waitFor's 30-second limit fails the test.
            db(path).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot s) {
                    v[0] = s.getValue();
                    got[0] = true;
                }

                @Override
                public void onCancelled(DatabaseError e) {
                }
            });
            idle();
            // With none false this waits for a non-null value; with none true it waits until the
            // path reads as null, meaning empty. The value from the last callback is returned.
            return got[0] && (v[0] == null) == none;
        });
        return v[0];
    }

    static Map<?, ?> read(String path) {
        // Throws ClassCastException if the path holds a single value rather than children.
        return (Map<?, ?>) read(path, false);
    }

    static Map<?, ?> lastMessage(String gid) {
        Map<?, ?> all = read("GroupChat/" + gid);
        // Push keys sort as strings in creation order, so the last key in the TreeSet is the
        // newest message. read() has already waited until the chat holds at least one message.
        return (Map<?, ?>) all.get(new TreeSet<>(all.keySet()).last());
    }

    /** A message as another member's app writes it; returns its id. */
    static String message(String gid, String sender, String name, String type, String text) {
        // push() creates the new key on the client, and the same key is stored as chat_id so the
        // record carries its own id.
        DatabaseReference ref = db("GroupChat/" + gid).push();
        Map<String, Object> m = new HashMap<>();
        // Every field is written as a String, including lat, long, score and status. The timestamp
        // is the current time in Variables.df's format.
        for (String[] kv : new String[][]{{"group_id", gid}, {"chat_id", ref.getKey()}, {"lat", "0.0"}, {"long", "0.0"}, {"pic_url", ""},
                {"rec_img", "https://web.example/images/" + name + ".png"}, {"score", "0"}, {"sender_id", sender}, {"sender_name", name},
                {"status", "0"}, {"time", ""}, {"text", text}, {"timestamp", Variables.df.format(new Date())}, {"type", type}})
            m.put(kv[0], kv[1]);
        // The write is not awaited; the key is returned right away, and read() can be used to wait
        // until the data is there.
        ref.setValue(m);
        return ref.getKey();
    }

    static void collect(View v, Class<?> type, List<View> out) {
        // Depth-first and parent before children, so v itself comes first when it matches.
        if (type.isInstance(v)) out.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), type, out);
    }

    /** The texts shown inside the view. */
    static List<String> texts(View v) {
        List<View> views = new ArrayList<>();
        collect(v, TextView.class, views);
        List<String> out = new ArrayList<>();
        // isShown() is true only when the view and all its ancestors are visible and attached, so
        // text hidden by any parent is left out.
        for (View t : views) if (t.isShown()) out.add(((TextView) t).getText().toString());
        return out;
    }

    static Fragment top(FragmentActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.mainmenuFragment);
    }

    static <T extends View> T in(Fragment f, int id) {
        // Throws NullPointerException when the fragment has no view yet; T is inferred from the
        // variable the result is assigned to.
        return f.getView().findViewById(id);
    }

    /** The row of the list that shows the text. */
    static View row(RecyclerView list, String text) {
        // Idling first lays out pending adapter changes. Only rows currently attached are
        // searched, not the whole adapter, and the first row whose shown texts include the text
        // wins.
        idle();
        for (int i = 0; i < list.getChildCount(); i++) if (texts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        throw new AssertionError("no row " + text + " in " + texts(list));
    }

    /** The row at the position, scrolled into view. */
    static View rowAt(RecyclerView list, int position) {
        list.scrollToPosition(position);
        idle();
        // findViewHolderForAdapterPosition gives null for a position that was not laid out, which
        // then fails here with NullPointerException.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static void tap(View v) {
        v.performClick();
        idle();
    }

    static void longPress(View row) {
        // The long press goes to the row's R.id.msgtxt child, so the row must contain one.
        row.findViewById(R.id.msgtxt).performLongClick();
        idle();
    }

    /** The address of the picture a Fresco view shows. */
    static String image(SimpleDraweeView v) {
        // Reads the controller's toString and takes the text between "ImageRequest{uri=" and the
        // next comma. Returns null when that text is not found.
        Matcher m = Pattern.compile("ImageRequest\\{uri=([^,]*),").matcher(String.valueOf(v.getController()));
        return m.find() ? m.group(1) : null;
    }

    static List<String> dialogItems() {
        // Uses the latest dialog Robolectric saw, which must be an appcompat AlertDialog with a
        // list; each item is turned to text with String.valueOf.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < items.getAdapter().getCount(); i++) out.add(String.valueOf(items.getAdapter().getItem(i)));
        return out;
    }

    /** Picks an entry of the open list dialog. */
    static void choose(String label) {
        // The label must match an item exactly. The click passes a null view and uses the position
        // as the item id.
        int i = dialogItems().indexOf(label);
        assertTrue("no " + label + " in " + dialogItems(), i >= 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, i, i);
        idle();
    }

    /** The user answers the last permission prompt with Allow (the system then reports it). */
    static void allow(Activity a, String permission) {
        ShadowActivity.PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
        // Only the first requested permission is checked and answered, since the results array
        // below holds a single grant.
        assertEquals(permission, r.requestedPermissions[0]);
        // Granting at application level makes later permission checks by the app pass as well.
        shadowOf(a.getApplication()).grantPermissions(permission);
        Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", r.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{PackageManager.PERMISSION_GRANTED});
        // The "@android:requestPermissions:" target is the one an activity routes to
        // onRequestPermissionsResult, so the screen gets the answer through its normal callback.
        shadowOf(a).internalCallDispatchActivityResult("@android:requestPermissions:", r.requestCode, Activity.RESULT_OK, answer);
        idle();
    }

    static File picture(String name, int colour) throws Exception {
        File f = new File(app().getCacheDir(), name);
        // A solid 80x60 image in the colour. PNG is lossless, so the quality value has no effect,
        // and a second call with the same name overwrites the file.
        Bitmap bitmap = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        try (FileOutputStream out = new FileOutputStream(f)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    /** The gallery the screen opened returns a picture. */
    static void pickPhoto(Activity a, int colour) throws Exception {
        Intent pick = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The file name comes from the colour's int value; for example 0xFFFF0000 is -65536 and
        // gives "p-65536.png".
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture("p" + colour + ".png", colour))));
    }

    /** Picks a photo in the gallery, then crops it on the crop screen that follows. */
    static void pickAndCropPhoto(Activity a, int colour) throws Exception {
        pickPhoto(a, colour);
        // After the pick result, the screen must have started a crop activity. Its intent builds a
        // real CropImageActivity, and that activity's result code and data are handed back to the
        // screen.
        Intent crop = shadowOf(a).getNextStartedActivity();
        Activity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        shadowOf(a).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
    }

    /** Phone book rows (name, number), held as the contacts provider holds them. */
    static void phoneBook(String... nameNumber) {
        // rows is static, so it is cleared to stop contacts from an earlier test leaking in. The
        // provider is then registered under the contacts authority.
        PhoneContent.rows.clear();
        Robolectric.buildContentProvider(PhoneContent.class).create(ContactsContract.AUTHORITY);
        // Arguments come in name, number pairs and get contact ids from 1; ("A", "1", "B", "2")
        // gives ids 1 and 2. An odd count throws at the missing number.
        for (int i = 0; i < nameNumber.length; i += 2) PhoneContent.addContact(i / 2 + 1, nameNumber[i], nameNumber[i + 1]);
    }

    /** A file saved on the device into a media store collection; returns its address. */
    static Uri mediaFile(Uri collection, String name, String mime, byte[] bytes) throws Exception {
        ContentValues v = new ContentValues();
        v.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        v.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        // insert returns the content address of the new row, and the bytes are written through the
        // resolver to that address.
        Uri uri = app().getContentResolver().insert(collection, v);
        try (OutputStream out = app().getContentResolver().openOutputStream(uri)) {
            out.write(bytes);
        }
        return uri;
    }

    /** Runs the upload service the screen started, as the system would. */
    static Group_Send_file_Service runStartedService() {
        Intent i = shadowOf((Application) app()).getNextStartedService();
        // Takes the next service intent the application started, then runs onCreate and
        // onStartCommand with flags 0 and start id 1.
        return Robolectric.buildService(Group_Send_file_Service.class, i).create().startCommand(0, 1).get();
    }

    /** A finger drags the view's content down by dy pixels and lets go. */
    static void drag(View v, float dy) {
        long t = SystemClock.uptimeMillis();
        // The touch starts at the horizontal centre, 10 pixels from the top.
        float x = v.getWidth() / 2f, y = 10;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The first move jumps 20 pixels past the down point, then each of the 20 moves adds
        // dy/20, 10 ms apart. For dy 600 the moves go from y 60 to 630, and the release is at 630
        // after 300 ms.
        for (int i = 1; i <= 20; i++) v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y + 20 + dy * i / 20, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, x, y + 20 + dy, 0));
        idle();
    }

    /** Pulls the list down to refresh it. */
    static void pullDown(SwipeRefreshLayout swipe) throws Exception {
        drag(swipe, 600);
        // The layout calls its listener when its spinner animation ends; Robolectric does not run
        // view animations, so that call is made here once the drag has started the refresh.
        assertTrue("the drag starts a refresh", swipe.isRefreshing());
        // The listener is a private field, so a library version that renames it fails here with
        // NoSuchFieldException.
        java.lang.reflect.Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(swipe)).onRefresh();
    }

    /** Holds the view for a while, then lets go. */
    static void hold(View v, long millis) {
        long t = SystemClock.uptimeMillis();
        // Between press and release, the main looper's clock moves on by millis, so timed
        // callbacks due in that span, such as a long-press timeout, run before the finger lifts.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 5, 0));
        idle();
    }
}
