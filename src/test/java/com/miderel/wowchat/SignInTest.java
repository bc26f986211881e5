/*
 * Drives sign-in on the login screen through to the main screen, or to the profile screen for a
 * new number. Tests set the SIM country before launch, type a number, confirm and enter codes.
 * They then check the shared preferences, the realtime database and the chat server's user record.
 * Server records are created or read over HTTPS with post and getUser, which SettingsTest reuses.
 * Failure cases swap a Config endpoint for an unreachable one, and the helpers at the end search
 * the view tree for text on screen, snackbars included.
 */
package com.miderel.wowchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.miderel.wowchat.CodeClass.Config;
import com.miderel.wowchat.CodeClass.Variables;
import com.miderel.wowchat.Main_Menu.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.time.Duration;
import java.util.Map;
import java.util.Scanner;

import javax.net.ssl.HttpsURLConnection;

/**
 * Native graphics give Bitmap real pixels, so the picked photo can be compressed and cropped.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignInTest extends Harness {

    private static SharedPreferences prefs() {
        return app().getSharedPreferences(Variables.pref, Context.MODE_PRIVATE);
    }

    private static Phone_Login_A loginWithSim(String iso) {
        // The SIM country is set before launch; "us" leads to the +1 dial code, while an empty
        // value leaves no country chosen.
        shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso(iso);
        Activity a = launch();
        assertTrue(a instanceof Phone_Login_A);
        return (Phone_Login_A) a;
    }

    /**
     * Sends the JSON as a POST body and returns the whole reply as one string.
     */
    static String post(String url, JSONObject body) throws Exception {
        HttpsURLConnection c = (HttpsURLConnection) new URL(url).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream o = c.getOutputStream()) {
            o.write(body.toString().getBytes("UTF-8"));
        }
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
            // The delimiter \A matches only at the start of input, so next() takes everything; for
            // an error status getInputStream throws, failing the test.
            return s.useDelimiter("\\A").next();
        }
    }

    @Test
    public void knownUserLandsInMainAndStaysSignedIn() throws Exception {
        // The user exists on the server before sign-in, so the known-user path ends in
        // MainActivity with the name and full number stored.
        post("https://api.example/chat/saveUserToken", new JSONObject().put("name", "Dana").put("about", "available")
                .put("countryCode", "+1").put("phoneNumber", "+12015550111").put("deviceToken", "t").put("image", "null"));

        Phone_Login_A login = loginWithSim("us");
        assertEquals("+1", dialCode(login));
        Activity next = signIn(login, "2015550111");

        assertTrue(next instanceof MainActivity);
        assertEquals("Dana", prefs().getString(Variables.u_name, null));
        assertEquals("+12015550111", prefs().getString(Variables.u_full_number, null));
        assertEquals("Dana", Variables.user_name);
        // starting the app again skips sign-in
        assertTrue(launch() instanceof MainActivity);
    }

    @Test
    public void numberPageRefusesMissingCountryNumberAndInvalidNumber() {
        // With an empty SIM country no country is chosen, so Continue asks for one first.
        Phone_Login_A login = loginWithSim("");
        click(login, R.id.continue_btn);
        assertShows(login, login.getString(R.string.Please_select_the_Country));

        click(login, R.id.select_country_layout);
        DialogFragment picker = (DialogFragment) login.getSupportFragmentManager().findFragmentByTag("Select Country");
        ((EditText) picker.getView().findViewById(com.ybs.countrypicker.R.id.countrypicker_search)).setText("Germany");
        ListView list = picker.getView().findViewById(com.ybs.countrypicker.R.id.countrypicker_list);
        // The search filters asynchronously; wait for one match, then tap position 0.
        waitFor("the filtered list", () -> list.getAdapter().getCount() == 1);
        list.performItemClick(null, 0, 0);
        assertEquals("+49", dialCode(login));
        assertEquals("Germany", ((TextView) login.findViewById(R.id.countrytxt)).getText().toString());

        click(login, R.id.continue_btn);
        assertShows(login, login.getString(R.string.Please_enter_the_number));

        // A two-digit number is marked wrong on the page, and no confirmation dialog opens.
        type(login, R.id.phone_number_edit, "12");
        click(login, R.id.continue_btn);
        assertEquals(View.VISIBLE, login.findViewById(R.id.wrongnumberID).getVisibility());
        assertNull(ShadowDialogLatest());
    }

    @Test
    public void wrongCodeIsRefusedAndResendWaitsForTheTimer() {
        Phone_Login_A login = loginWithSim("us");
        type(login, R.id.phone_number_edit, "2015550112");
        click(login, R.id.continue_btn);
        // The confirmation shows the dial code, two spaces, then the typed number.
        assertEquals("+1  2015550112", ((TextView) ShadowDialogLatest().findViewById(R.id.verify_number_text)).getText().toString());
        clickInDialog(R.id.txtConfirm);
        String code = smsCode("+12015550112", 0);

        // A code sure to differ from the sent one: if the sent code is 000000 the wrong one is
        // 111111, otherwise 000000.
        String wrong = code.equals("000000") ? "111111" : "000000";
        int[] digits = {R.id.digitone, R.id.digittwo, R.id.digitthree, R.id.digitfour, R.id.digitfive, R.id.digitsix};
        // Each of the six digit fields takes one character of the code.
        for (int i = 0; i < 6; i++) type(login, digits[i], wrong.substring(i, i + 1));
        click(login, R.id.next_btn);
        // Any toast counts as the refusal, and no next screen may start.
        waitFor("the refusal", () -> ShadowToast.getLatestToast() != null);
        assertNull(shadowOf(login).getNextStartedActivity());

        click(login, R.id.resend_btn);
        // Resend before the timer runs out sends nothing, so the outbox still holds one text for
        // the number.
        assertEquals(1, sentTo("+12015550112"));
        // Moving the main clock on by 31 seconds brings the countdown to 00:00, after which Resend
        // sends a second text.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals("00:00", ((TextView) login.findViewById(R.id.timer_txt)).getText().toString());
        click(login, R.id.resend_btn);
        smsCode("+12015550112", 1);
    }

    @Test
    public void noConnectionToTheServerReleasesTheScreen() {
        Phone_Login_A login = loginWithSim("us");
        enterSmsCode(login, "2015550114");
        // the user lookup gets no answer (nothing listens on port 1): the loader goes, the screen stays
        String getUser = Config.getUser;
        Config.getUser = "https://127.0.0.1:1/chat/getUser/";
        try {
            click(login, R.id.next_btn);
            // The loader must close on the failed lookup; the finally block restores the URL for
            // later tests.
            waitFor("the loader closed", () -> ShadowDialogLatest() == null);
        } finally {
            Config.getUser = getUser;
        }
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void newUserCreatesProfileWithPhoto() throws Exception {
        Phone_Login_A login = loginWithSim("us");
        // An unknown number leads to the profile screen instead of the main one.
        Activity next = signIn(login, "2015550113");
        assertTrue(next instanceof Get_UserInfo_A);

        click(next, R.id.profile_continue_btn);
        assertShows(next, next.getString(R.string.Please_enter_your_name));

        // pick a photo from the gallery, then crop it square
        File photo = new File(app().getCacheDir(), "picked.png");
        // 80 by 60 is not square, so the crop has to change the image.
        Bitmap bitmap = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        click(next, R.id.edit_profile_image);
        Intent pick = shadowOf(next).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(next).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        Intent crop = shadowOf(next).getNextStartedActivity();
        Activity cropper = org.robolectric.Robolectric.buildActivity(
                com.soundcloud.android.crop.CropImageActivity.class, crop).setup().get();
        shadowOf(next).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());

        type(next, R.id.username_edit, "Erin");
        click(next, R.id.profile_continue_btn);
        // The start of MainActivity is only recorded, not run, so it is peeked at until present
        // and then checked by class name.
        waitFor("the main screen", () -> shadowOf(next).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(next).getNextStartedActivity().getComponent().getClassName());

        String uid = prefs().getString(Variables.u_id, null);
        String picture = prefs().getString(Variables.u_pic, null);
        // The stored picture is a storage download URL that contains the user id.
        assertTrue(picture, picture.startsWith("https://firebasestorage.googleapis.com/User_image/" + uid));
        // A one-slot array lets the listener hand the node back; while it is still null the wait
        // goes on.
        Map<?, ?>[] user = {null};
        FirebaseDatabase.getInstance().getReference().child("Users").child(uid).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot s) {
                user[0] = (Map<?, ?>) s.getValue();
            }

            @Override
            public void onCancelled(DatabaseError e) {
            }
        });
        waitFor("the user record", () -> user[0] != null);
        assertEquals("Erin", user[0].get("username"));
        assertEquals(picture, user[0].get("picture"));
        assertEquals("+12015550113", user[0].get("number"));
        // the server knows the user now, with the uploaded photo, and the photo is there
        waitFor("Erin's photo on the server", () -> getUser("+12015550113").contains("\"name\":\"Erin\"") && getUser("+12015550113").contains("\"image\":\"" + picture + "\""));
        assertEquals(200, ((HttpsURLConnection) new URL(picture).openConnection()).getResponseCode());
    }

    static String getUser(String number) {
        // Reads the whole reply for the number; an IOException is rethrown unchecked so the call
        // fits inside waitFor conditions.
        try (Scanner s = new Scanner(new URL("https://api.example/chat/getUser/" + number).openStream())) {
            return s.useDelimiter("\\A").next();
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static int sentTo(String phone) {
        int n = 0;
        // Locks the outbox so texts added on other threads cannot change it mid-loop; entries
        // count when their first field equals the number.
        synchronized (PhoneAuthProvider.outbox) {
            for (String[] sms : PhoneAuthProvider.outbox) if (sms[0].equals(phone)) n++;
        }
        return n;
    }

    private static android.app.Dialog ShadowDialogLatest() {
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // Only a showing dialog counts, so a dismissed latest dialog reads as none.
        return d != null && d.isShowing() ? d : null;
    }

    /** Waits, letting the clock run, until the screen shows the text (a snackbar replaces the last one animated). */
    static void assertShows(Activity a, String text) {
        waitFor("\"" + text + "\" on screen", () -> {
            // Each poll moves the main clock on 100 ms, so animations such as a snackbar's can
            // progress between checks.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return shows(a, text);
        });
    }

    /** True when a text view on the screen (a snackbar included) shows the text. */
    static boolean shows(Activity a, String text) {
        return findText(a.getWindow().getDecorView(), text);
    }

    private static boolean findText(View v, String text) {
        // An exact match, not a substring; the search goes depth-first through every child group.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return true;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) if (findText(g.getChildAt(i), text)) return true;
        }
        return false;
    }
}
