package com.miderel.wowchat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The README's start command: boots the launcher activity as a phone's home screen would, writes
 * target/screen.png and prints the texts on the screen. With -Dphone=<number> (and -Dcountry=<iso>,
 * -Dname=<name> for a new user) it first signs in through the app's screens, then starts it again.
 * Not part of the test suite (its name matches no test pattern).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends Harness {

    @Test
    public void start() throws Exception {
        String phone = System.getProperty("phone");
        if (phone != null) {
            shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE))
                    .setSimCountryIso(System.getProperty("country", "us"));
            Activity next = signIn((Phone_Login_A) launch(), phone);
            if (next instanceof Get_UserInfo_A) {
                type(next, R.id.username_edit, System.getProperty("name", "WowChat user"));
                click(next, R.id.profile_continue_btn);
                waitFor("the main screen", () -> shadowOf(next).peekNextStartedActivity() != null);
            }
        }
        Activity screen = launch();
        waitFor("the screen to settle", () -> true);
        View root = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + screen.getClass().getSimpleName() + " (target/screen.png)");
        printTexts(root);
    }

    private static void printTexts(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            String text = t.getText().length() > 0 ? t.getText().toString() : t.getHint() != null ? "[" + t.getHint() + "]" : "";
            if (!text.isEmpty()) System.out.println("  " + text);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) printTexts(g.getChildAt(i));
        }
    }
}
