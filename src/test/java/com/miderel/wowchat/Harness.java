package com.miderel.wowchat;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.database.FirebaseDatabase;
import com.miderel.wowchat.Main_Menu.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.function.BooleanSupplier;

/** Shared set-up for the tests: the stub server process, a clean database, and the app's own start. */
@RunWith(RobolectricTestRunner.class)
public abstract class Harness {

    private static Process server;

    @BeforeClass
    public static void startStubServer() throws Exception {
        // Anything already answering on port 443 is used as it is; server then stays null.
        if (answering()) return;
        // The source file runs directly on the java launcher, with paths taken from the working
        // directory. target/stub must already exist, or start() fails on the log file.
        server = new ProcessBuilder("java", "stubs/server/StubServer.java", "target/stub/server.jks", "stubs/server/seed.json")
                .redirectErrorStream(true).redirectOutput(new File("target/stub/server.log")).start();
        // The process lives until the JVM exits, so later test classes find it answering and start
        // no other.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> server.destroy()));
        long end = System.currentTimeMillis() + 60000;
        while (!answering()) {
            // This fails after 60 s, or at once if the process has died.
            assertTrue("stub server did not start", System.currentTimeMillis() < end && server.isAlive());
            Thread.sleep(200);
        }
    }

    private static boolean answering() {
        try (Socket s = new Socket()) {
            // STUB_IP overrides the host. Any failure, including the 500 ms timeout, counts as not
            // answering.
            s.connect(new InetSocketAddress(System.getenv().getOrDefault("STUB_IP", "127.0.0.1"), 443), 500);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Before
    public void cleanDatabase() throws Exception {
        FirebaseDatabase.reset();
        // A phone creates the manifest's content providers when the app's process starts.
        for (android.content.pm.ProviderInfo p : app().getPackageManager().getPackageInfo(app().getPackageName(),
                android.content.pm.PackageManager.GET_PROVIDERS).providers) {
            // Every provider the manifest lists is created; each class named there must load.
            Robolectric.buildContentProvider(Class.forName(p.name).asSubclass(android.content.ContentProvider.class)).create(p);
        }
    }

    /**
     * Closes the test's windows: an image load still running in the background posts to the main
     * looper after the test, and would lay out an old screen during the next test's set-up.
     */
    @After
    public void closeWindows() {
        android.view.WindowManagerGlobal.getInstance().closeAll(null, null, null);
        idle();
    }

    /**
     * Runs the main looper's due tasks, a bounded number at a time. A ticker (the news pages', the
     * Wow Pay tab's) asks for frame after frame, each due at once, so Robolectric's own idle() may
     * never return while tickers scroll; a wait then comes back to check its condition and limit.
     */
    public static void idle() {
        org.robolectric.shadows.ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Stops after 1000 tasks even with more due, so a caller may return with work still
        // queued.
        for (int i = 0; i < 1000 && !main.isIdle(); i++) main.runOneTask();
    }

    /** Idles the main looper until the condition holds, as the app waits for its callbacks. */
    public static void waitFor(String what, BooleanSupplier condition) {
        // The limit is 30 s of wall-clock time. The sleep between checks lets network and database
        // threads move on.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Starts the app as the launcher does and returns the activity it ends up showing. */
    public static Activity launch() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        return follow(main.get());
    }

    /** Starts the activity that the given one started, if any, and returns the one now on screen. */
    public static Activity follow(Activity from) {
        // This takes the intent off the queue, so calling follow again on the same activity starts
        // nothing new.
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) return from;
        try {
            // The intent must name its component; an implicit one has none.
            Class<? extends Activity> c = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(c, next).setup().get();
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    public static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    public static void click(Activity a, int id) {
        View v = a.findViewById(id);
        assertTrue("no view " + a.getResources().getResourceEntryName(id), v != null);
        v.performClick();
        idle();
    }

    public static void clickInDialog(int id) {
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(id).performClick();
        idle();
    }

    /** Types the number on the phone screen, confirms it and types the SMS code it was sent. */
    public static void enterSmsCode(Phone_Login_A login, String number) {
        type(login, R.id.phone_number_edit, number);
        click(login, R.id.continue_btn);
        clickInDialog(R.id.txtConfirm);
        // A count of 0 accepts the first SMS; the newest code sent to the full number is used.
        String code = smsCode(dialCode(login) + number, 0);
        int[] digits = {R.id.digitone, R.id.digittwo, R.id.digitthree, R.id.digitfour, R.id.digitfive, R.id.digitsix};
        // One character goes into each of the six boxes, so the code needs at least six.
        for (int i = 0; i < 6; i++) type(login, digits[i], code.substring(i, i + 1));
    }

    /** Signs in on the phone screen with a country code and a number; returns the screen that follows. */
    public static Activity signIn(Phone_Login_A login, String number) {
        enterSmsCode(login, number);
        click(login, R.id.next_btn);
        // This waits with peek, leaving the intent for follow to take.
        waitFor("the next screen", () -> shadowOf(login).peekNextStartedActivity() != null);
        return follow(login);
    }

    /**
     * Signs a US number in through the app's own screens (creating the profile with the name when
     * the server does not know the number), starts the app again and returns its main screen.
     */
    public static MainActivity signedIn(String number, String name) {
        shadowOf((android.telephony.TelephonyManager) app().getSystemService(android.content.Context.TELEPHONY_SERVICE)).setSimCountryIso("us");
        Activity next = signIn((Phone_Login_A) launch(), number);
        // The profile screen appears only when the number is new, and then it is filled in.
        if (next instanceof Get_UserInfo_A) {
            type(next, R.id.username_edit, name);
            click(next, R.id.profile_continue_btn);
            waitFor("the main screen", () -> shadowOf(next).peekNextStartedActivity() != null);
        }
        // This launches again instead of following; the cast fails if the app does not open on its
        // main screen.
        return (MainActivity) launch();
    }

    /** The code of the newest SMS to the number, once more than the given count were sent to it. */
    public static String smsCode(String phone, int sentBefore) {
        String[] last = {null};
        waitFor("an SMS to " + phone, () -> {
            int n = 0;
            synchronized (PhoneAuthProvider.outbox) {
                // Each entry is {phone, code}. The last match in list order is taken as the
                // newest.
                for (String[] sms : PhoneAuthProvider.outbox) if (sms[0].equals(phone)) { n++; last[0] = sms[1]; }
            }
            return n > sentBefore;
        });
        return last[0];
    }

    static String dialCode(Activity login) {
        return ((android.widget.TextView) login.findViewById(R.id.countrycodetxt)).getText().toString();
    }

    public static android.content.Context app() {
        return RuntimeEnvironment.getApplication();
    }
}
