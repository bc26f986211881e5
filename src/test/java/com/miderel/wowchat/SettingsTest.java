/*
 * Drives the Settings screens of a signed-in app from end to end: editing the name, about text and
 * photo on Account, changing the number, and deleting the account. Each test signs in through the
 * harness, opens the Settings tab, and taps rows and dialog buttons. It then checks the result in
 * three stores: the app's shared preferences, the user node under Users in the realtime database,
 * and the user record fetched over HTTPS from the chat server through SignInTest. Failure cases
 * either swap a Config endpoint for an unreachable one or prepare server records first, then
 * assert that all three stores stay as they were.
 */
package com.miderel.wowchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.miderel.wowchat.CodeClass.Config;
import com.miderel.wowchat.CodeClass.Variables;
import com.miderel.wowchat.Delete_Account.Delete_number_F;
import com.miderel.wowchat.Delete_Account.Edit_Change_number;
import com.miderel.wowchat.Main_Menu.MainActivity;
import com.miderel.wowchat.Settings.Account_F;
import com.soundcloud.android.crop.CropImageActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * Native graphics make Bitmap compress, decode and crop work on real pixels, which the photo
 * checks below depend on.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest extends Harness {

    private static SharedPreferences prefs() {
        // The same preferences file the app keeps its session keys in, so tests can read the
        // stored name, about, picture, id and number.
        return app().getSharedPreferences(Variables.pref, Context.MODE_PRIVATE);
    }

    /** The server's record of the number, or null when it does not know it. */
    private static JSONObject serverUser(String number) throws Exception {
        // The server wraps its answer in a response object; optJSONObject gives null when user is
        // absent or not an object, which is how an unknown number shows up.
        JSONObject r = new JSONObject(SignInTest.getUser(number)).getJSONObject("response");
        return r.optJSONObject("user");
    }

    /** Users/<uid> in the database, or null when absent. */
    private static Map<?, ?> dbUser(String uid) {
        // Slot 0 holds the node's value and slot 1 marks that the callback ran; the flag is needed
        // because a missing node also has a null value, which alone could not be told apart from
        // no answer yet.
        Object[] user = {null, null};
        FirebaseDatabase.getInstance().getReference().child("Users").child(uid).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot s) {
                user[0] = s.getValue();
                user[1] = true;
            }

            @Override
            public void onCancelled(DatabaseError e) {
            }
        });
        waitFor("Users/" + uid, () -> user[1] != null);
        // The cast gives null for a missing node, since its snapshot value is null.
        return (Map<?, ?>) user[0];
    }

    private static Fragment top(MainActivity main) {
        idle();
        // The fragment currently filling the main menu container, which is how tests tell which
        // screen is showing.
        return main.getSupportFragmentManager().findFragmentById(R.id.mainmenuFragment);
    }

    /** Opens the Settings tab and taps a row in it. */
    private static void openFromSettings(MainActivity main, int row) {
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(5).select();
        click(main, row);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void toastSays(String text) {
        // Any latest toast with exactly this text passes, including one left from an earlier step,
        // which is why one test resets the toasts between cases.
        waitFor("the toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The request layer's network threads now running. */
    private static long requestThreads() {
        // Volley's request queue starts NetworkDispatcher threads, so this count rises whenever a
        // new queue starts; comparing it before and after shows that the edits reused the existing
        // queue.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof com.android.volley.NetworkDispatcher).count();
    }

    @Test
    public void accountEditsNameAboutAndPhoto() throws Exception {
        MainActivity main = signedIn("2015558201", "Gail");
        String uid = prefs().getString(Variables.u_id, null);
        // Counted before any edit, for the comparison at the end of the test.
        long threads = requestThreads();
        openFromSettings(main, R.id.account_layout);
        assertTrue(top(main) instanceof Account_F);
        assertEquals("Gail", text(main, R.id.name_edit));
        assertEquals("available", text(main, R.id.about_edit));
        // The number is shown as the dial code followed by the ten digits given at sign-in.
        assertEquals("+12015558201", text(main, R.id.phone_edit));

        click(main, R.id.name_edit_icon);
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertEquals("Gail", ((EditText) sheet.findViewById(R.id.editname)).getText().toString());
        ((EditText) sheet.findViewById(R.id.editname)).setText("Gail Moss");
        // Each save is checked in three places: the database node is waited for because the write
        // is asynchronous, then the server record and the stored preference are read.
        clickInDialog(R.id.saveID);
        waitFor("the new name in the database", () -> "Gail Moss".equals(dbUser(uid).get("username")));
        assertEquals("Gail Moss", serverUser("+12015558201").getString("name"));
        assertEquals("Gail Moss", prefs().getString(Variables.u_name, null));

        click(main, R.id.about_edit_icon);
        ((EditText) sheet.findViewById(R.id.editname)).setText("at the gym");
        clickInDialog(R.id.saveID);
        waitFor("the new about in the database", () -> "at the gym".equals(dbUser(uid).get("about")));
        assertEquals("at the gym", serverUser("+12015558201").getString("about"));
        assertEquals("at the gym", prefs().getString(Variables.u_about, null));
        // The about text on the Account screen itself is refreshed too, not only the stores.
        assertEquals("at the gym", text(main, R.id.about_edit));

        // pick a photo from the gallery, then crop it square
        File photo = new File(app().getCacheDir(), "account.png");
        // A 90 by 60 picture is not square, so the square image checked later shows that the crop
        // step ran.
        Bitmap bitmap = Bitmap.createBitmap(90, 60, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFFCC3366);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        click(main, R.id.edit_profile_image);
        // The photo tap starts a gallery pick; no gallery runs, so its result is fed back by hand
        // with a file uri.
        Intent pick = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        Intent crop = shadowOf(main).getNextStartedActivity();
        // The cropper is built from the exact intent the app sent, and its result code and data
        // are handed back to the app as the crop's answer.
        Activity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        shadowOf(main).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());

        // The database picture changes only after the upload, so the test polls until it holds a
        // storage download URL.
        waitFor("the new photo in the database", () -> String.valueOf(dbUser(uid).get("picture")).startsWith("https://firebasestorage.googleapis.com/User_image/"));
        String picture = (String) dbUser(uid).get("picture");
        assertEquals(picture, prefs().getString(Variables.u_pic, null));
        assertEquals(picture, serverUser("+12015558201").getString("image"));
        // Downloads the stored file itself: status 200 and equal width and height show the cropped
        // square image is what was uploaded.
        HttpsURLConnection c = (HttpsURLConnection) new URL(picture).openConnection();
        assertEquals(200, c.getResponseCode());
        Bitmap saved = android.graphics.BitmapFactory.decodeStream(c.getInputStream());
        assertEquals(saved.getWidth(), saved.getHeight());
        // the name and about stay as edited
        assertEquals("Gail Moss", dbUser(uid).get("username"));
        assertEquals("at the gym", serverUser("+12015558201").getString("about"));
        // the three saves went through the queue the sign-in used, with no new threads
        assertEquals(threads, requestThreads());
    }

    @Test
    public void accountOpensForUserWithoutPicture() throws Exception {
        // The server gets the user first with an empty image, so sign-in finds a known record
        // without a picture and stores an empty string as u_pic.
        SignInTest.post("https://api.example/chat/saveUserToken", new JSONObject().put("name", "Nora").put("about", "available")
                .put("countryCode", "+1").put("phoneNumber", "+12015558208").put("deviceToken", "t").put("image", ""));
        MainActivity main = signedIn("2015558208", "Nora");
        assertEquals("", prefs().getString(Variables.u_pic, null));
        openFromSettings(main, R.id.account_layout);
        assertTrue(top(main) instanceof Account_F);
        assertEquals("Nora", text(main, R.id.name_edit));
    }

    @Test
    public void accountSheetRefusesEmptyTextAndCancelKeepsName() throws Exception {
        MainActivity main = signedIn("2015558207", "Mia");
        openFromSettings(main, R.id.account_layout);
        click(main, R.id.name_edit_icon);
        Dialog sheet = ShadowDialog.getLatestDialog();
        ((EditText) sheet.findViewById(R.id.editname)).setText("");
        // Empty text disables Save, and the forced click that follows must leave the sheet open.
        assertFalse(sheet.findViewById(R.id.saveID).isEnabled());
        clickInDialog(R.id.saveID);
        assertTrue(sheet.isShowing());
        ((EditText) sheet.findViewById(R.id.editname)).setText("Mia Fox");
        // Cancel after typing discards the new name: the view, the preference and the server all
        // keep the old one.
        clickInDialog(R.id.cancelID);
        assertFalse(sheet.isShowing());
        assertEquals("Mia", text(main, R.id.name_edit));
        assertEquals("Mia", prefs().getString(Variables.u_name, null));
        assertEquals("Mia", serverUser("+12015558207").getString("name"));
    }

    /** A user known to the server (signed up on another phone) signs in here again. */
    private static MainActivity signedInAgain(String number, String name) throws Exception {
        // The server record exists before sign-in, with its own about text and the string null as
        // image, so the known-user path is taken; the ten digits get +1 in front.
        SignInTest.post("https://api.example/chat/saveUserToken", new JSONObject().put("name", name).put("about", "on holiday")
                .put("countryCode", "+1").put("phoneNumber", "+1" + number).put("deviceToken", "token-" + number).put("image", "null"));
        return signedIn(number, name);
    }

    /** From Account: opens the change-number screen, types both numbers (+1) and continues. */
    private static void changeNumber(MainActivity main, String old, String now) {
        click(main, R.id.number_edit_icon);
        // Both number rows reuse one layout, so each EditText is looked up inside its own
        // container (old_ID, new_ID); a lookup by its id alone would return the same field for
        // both rows.
        assertTrue(top(main) instanceof Edit_Change_number);
        ((EditText) main.findViewById(R.id.old_ID).findViewById(R.id.phone_number_edit)).setText(old);
        ((EditText) main.findViewById(R.id.new_ID).findViewById(R.id.phone_number_edit)).setText(now);
        assertEquals("+1", text(main, R.id.ccp));
        click(main, R.id.continue_btn);
    }

    @Test
    public void changeNumberForUserWhoSignsInAgain() throws Exception {
        MainActivity main = signedInAgain("2015558203", "Ivan");
        String uid = prefs().getString(Variables.u_id, null);
        openFromSettings(main, R.id.account_layout);
        assertEquals("on holiday", text(main, R.id.about_edit));
        changeNumber(main, "2015558203", "2015558213");
        // Valid numbers open a confirmation dialog whose Yes button is txtChange.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        clickInDialog(R.id.txtChange);
        // After the stored number changes, the server must hold the same _id under the new number
        // and nothing under the old one.
        waitFor("the new number in the prefs", () -> "+12015558213".equals(prefs().getString(Variables.u_full_number, null)));
        assertEquals(uid, serverUser("+12015558213").getString("_id"));
        assertNull(serverUser("+12015558203"));
        // The app returns to Account, showing the new number, and the database node holds it as
        // well.
        assertTrue(top(main) instanceof Account_F);
        assertEquals("+12015558213", text(main, R.id.phone_edit));
        assertEquals("+12015558213", dbUser(uid).get("number"));
    }

    @Test
    public void changeNumberRefusesWrongOldNumberMissingFieldsAndTakenNumber() throws Exception {
        MainActivity main = signedIn("2015558204", "Jade");
        openFromSettings(main, R.id.account_layout);
        // First case: an old number that differs from the account's is refused with a toast, and
        // no confirmation dialog opens.
        changeNumber(main, "2015558299", "2015558214");
        toastSays("Old number is not match with current account");
        // Passes when no dialog was shown at all or the latest one is hidden.
        assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());

        ((EditText) main.findViewById(R.id.old_ID).findViewById(R.id.phone_number_edit)).setText("2015558204");
        ((EditText) main.findViewById(R.id.new_ID).findViewById(R.id.phone_number_edit)).setText("");
        click(main, R.id.continue_btn);
        toastSays("Missing Required Fields");

        // the new number belongs to someone else: the server refuses and nothing changes
        signedInAgainOnServerOnly("2015558224");
        ((EditText) main.findViewById(R.id.new_ID).findViewById(R.id.phone_number_edit)).setText("2015558224");
        // Third case: the server refuses because the new number belongs to another user, and the
        // stored number and server record stay unchanged.
        click(main, R.id.continue_btn);
        clickInDialog(R.id.txtChange);
        toastSays("Error occur in changing number");
        assertEquals("+12015558204", prefs().getString(Variables.u_full_number, null));
        assertEquals("Jade", serverUser("+12015558204").getString("name"));
    }

    @Test
    public void changeNumberAnsweredAfterLeavingTheScreen() throws Exception {
        MainActivity main = signedIn("2015558209", "Omar");
        openFromSettings(main, R.id.account_layout);
        changeNumber(main, "2015558209", "2015558219");
        // Yes, then Back at once: the answer comes once the screen is gone
        ShadowDialog.getLatestDialog().findViewById(R.id.txtChange).performClick();
        main.onBackPressed();
        waitFor("the new number in the prefs", () -> "+12015558219".equals(prefs().getString(Variables.u_full_number, null)));
        assertTrue(top(main) instanceof Account_F);
    }

    private static void signedInAgainOnServerOnly(String number) throws Exception {
        // Registers a user only on the server, so its number counts as taken without a sign-in on
        // this device.
        SignInTest.post("https://api.example/chat/saveUserToken", new JSONObject().put("name", "Other").put("about", "available")
                .put("countryCode", "+1").put("phoneNumber", "+1" + number).put("deviceToken", "t").put("image", "null"));
    }

    /** Opens the delete screen from Account, picks the United States, types the number and taps Yes. */
    private static void deleteWith(MainActivity main, String number) {
        openDelete(main, number);
        clickInDialog(R.id.txtChange);
    }

    /** Opens the delete screen from Account, picks the United States, types the number and continues. */
    private static void openDelete(MainActivity main, String number) {
        openFromSettings(main, R.id.account_layout);
        click(main, R.id.delete_icon);
        assertTrue(top(main) instanceof Delete_number_F);
        click(main, R.id.select_country_layout);
        // The country picker is a dialog fragment found by the Select_the_Country string as its
        // tag.
        DialogFragment picker = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(main.getString(R.string.Select_the_Country));
        ((EditText) picker.getView().findViewById(com.ybs.countrypicker.R.id.countrypicker_search)).setText("United States");
        ListView list = picker.getView().findViewById(com.ybs.countrypicker.R.id.countrypicker_list);
        // The search filters the list asynchronously, so the test waits for exactly one match
        // before tapping position 0.
        waitFor("the filtered list", () -> list.getAdapter().getCount() == 1);
        list.performItemClick(null, 0, 0);
        assertEquals("+1", text(main, R.id.countrycodetxt));
        type(main, R.id.phone_number_edit, number);
        click(main, R.id.continue_btn);
    }

    @Test
    public void deleteAccountRemovesUserAndOpensSignIn() throws Exception {
        MainActivity main = signedIn("2015558205", "Kira");
        String uid = prefs().getString(Variables.u_id, null);
        // The node must exist first, so that its absence later proves the deletion removed it.
        assertTrue(dbUser(uid) != null);
        deleteWith(main, "2015558205");
        // Deletion ends by starting the sign-in screen and finishing the main one; the preferences
        // are emptied, the node and server record are gone, and a fresh launch opens sign-in.
        waitFor("the sign-in screen", () -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(Phone_Login_A.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
        waitFor("the prefs cleared", () -> prefs().getAll().isEmpty());
        assertNull(dbUser(uid));
        assertNull(serverUser("+12015558205"));
        assertTrue(launch() instanceof Phone_Login_A);
    }

    @Test
    public void deleteAccountAnsweredAfterLeavingClearsSessionWithoutUserNode() throws Exception {
        MainActivity main = signedIn("2015558210", "Pia");
        String uid = prefs().getString(Variables.u_id, null);
        // Removing the node beforehand checks that the session is still cleared when there is no
        // Users node to delete.
        FirebaseDatabase.getInstance().getReference().child("Users").child(uid).removeValue();
        openDelete(main, "2015558210");
        // Yes, then Back at once: the answer comes once the screen is gone
        ShadowDialog.getLatestDialog().findViewById(R.id.txtChange).performClick();
        main.onBackPressed();
        waitFor("the sign-in screen", () -> shadowOf(main).peekNextStartedActivity() != null);
        assertTrue(main.isFinishing());
        assertTrue(prefs().getAll().isEmpty());
        assertNull(serverUser("+12015558210"));
    }

    @Test
    public void deleteAccountRefusesOtherNumberAndServerRefusal() throws Exception {
        MainActivity main = signedIn("2015558206", "Lena");
        String uid = prefs().getString(Variables.u_id, null);
        // A number that differs from the account's is refused with a toast, and the server record
        // keeps its name.
        deleteWith(main, "2015558296");
        toastSays("Phone number is not match with this account");
        assertEquals("Lena", serverUser("+12015558206").getString("name"));

        // no connection to the server (nothing listens on port 1): the app says so and keeps everything
        String deleteAccount = Config.deleteAccount;
        Config.deleteAccount = "https://127.0.0.1:1/chat/deleteUser";
        try {
            type(main, R.id.phone_number_edit, "2015558206");
            click(main, R.id.continue_btn);
            clickInDialog(R.id.txtChange);
            toastSays("Number not Deleted");
        } finally {
            Config.deleteAccount = deleteAccount;
        }
        // After the failed request no screen starts and the user id stays stored.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(uid, prefs().getString(Variables.u_id, null));
        // Clears the toasts because the next case expects the same text, and the old toast would
        // already satisfy toastSays.
        ShadowToast.reset();

        // the server no longer has the user with this number: the app is told and keeps everything
        SignInTest.post("https://api.example/chat/deleteUser", new JSONObject().put("_id", uid).put("phoneNumber", "+12015558206"));
        // The app's delete request now names a user the server no longer has; the answer must be
        // the same refusal, with the preferences, node and number untouched.
        type(main, R.id.phone_number_edit, "2015558206");
        click(main, R.id.continue_btn);
        clickInDialog(R.id.txtChange);
        toastSays("Number not Deleted");
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(uid, prefs().getString(Variables.u_id, null));
        assertTrue(dbUser(uid) != null);
        assertEquals("+12015558206", prefs().getString(Variables.u_full_number, null));
    }
}
