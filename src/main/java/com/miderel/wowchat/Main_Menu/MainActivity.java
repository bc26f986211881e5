package com.miderel.wowchat.Main_Menu;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.google.firebase.database.FirebaseDatabase;
import com.miderel.wowchat.CodeClass.Variables;
import com.miderel.wowchat.Main_Menu.RelateToFragment_OnBack.OnBackPressListener;
import com.miderel.wowchat.Phone_Login_A;
import com.miderel.wowchat.R;

import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

public class MainActivity extends AppCompatActivity {

    // chat_id -> DownloadManager id of the media being downloaded for that message
    public static SharedPreferences download_pref;

    /**
     * Fresco must be ready before any layout with a SimpleDraweeView is inflated. Its image bytes
     * go in Java buffers and it decodes without native code: its native memory and image
     * transcoder need native libraries this device lacks.
     */
    public static void start_Fresco(Context context) {
        // Runs on every onCreate; only the first call sets Fresco up, and later ones leave it
        // unchanged.
        if (!Fresco.hasBeenInitialized()) {
            Fresco.initialize(context, ImagePipelineConfig.newBuilder(context).setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                    .experiment().setNativeCodeDisabled(true).build());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Before setContentView, which inflates the image views.
        start_Fresco(this);
        // Set before anything reads it: the login check below, save_presence and the screens
        // opened later.
        Variables.sharedPreferences = getSharedPreferences(Variables.pref, Context.MODE_PRIVATE);
        download_pref = getSharedPreferences("download_pref", Context.MODE_PRIVATE);

        // A logged-out user goes to login. The return skips building the tabs, and save_presence
        // writes nothing for this user.
        if (!Variables.sharedPreferences.getBoolean(Variables.islogin, false)) {
            startActivity(new Intent(this, Phone_Login_A.class));
            finish();
            return;
        }

        // Cached for the session; a missing value becomes "".
        Variables.user_id = Variables.sharedPreferences.getString(Variables.u_id, "");
        Variables.user_name = Variables.sharedPreferences.getString(Variables.u_name, "");
        Variables.user_pic = Variables.sharedPreferences.getString(Variables.u_pic, "");
        Variables.user_phone = Variables.sharedPreferences.getString(Variables.u_full_number, "");
        Variables.screen_width = getResources().getDisplayMetrics().widthPixels;

        setContentView(R.layout.activity_main);

        // On a re-creation the fragment manager restores the tabs (and anything opened over them).
        if (savedInstanceState == null) {
            MainMenuFragment mainMenuFragment = new MainMenuFragment();
            // Launch extras go only to a new menu; after a re-creation the restored fragment keeps
            // the arguments it had.
            mainMenuFragment.setArguments(getLaunchArguments(getIntent()));
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.mainmenuFragment, mainMenuFragment)
                    .commit();
        }
    }

    /**
     * While the app is in front its user is "online"; when it goes, the time it left (the last
     * seen of other users' chat header), with the phone's time zone and battery level in percent.
     */
    @Override
    protected void onStart() {
        super.onStart();
        save_presence("online");
    }

    @Override
    protected void onStop() {
        // Written before super.onStop, as a time in the Variables.df format.
        save_presence(Variables.df.format(new Date()));
        super.onStop();
    }

    void save_presence(String online) {
        if (!Variables.sharedPreferences.getBoolean(Variables.islogin, false)) return;
        HashMap<String, Object> map = new HashMap<>();
        map.put("online", online);
        map.put("timeZone", TimeZone.getDefault().getID());
        // Battery charge in percent, stored as text, e.g. "57".
        map.put("Battery", "" + ((BatteryManager) getSystemService(BATTERY_SERVICE)).getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY));
        // updateChildren writes only these three keys and leaves the user's other fields as they
        // are.
        FirebaseDatabase.getInstance().getReference().child("Users").child(Variables.user_id).updateChildren(map);
    }

    /**
     * The launch intent's extras: a tapped notification brings its payload as the "data" string.
     * A share into the app (ACTION_SEND) becomes "type" (text, image, video or pdf) and "data"
     * (the text, or the shared content's uri), which the share screen passes on to the chat.
     */
    private Bundle getLaunchArguments(Intent intent) {
        // A copy, so adding keys never changes the intent's own extras.
        Bundle args = intent.getExtras() != null ? new Bundle(intent.getExtras()) : new Bundle();
        String mime = intent.getType();
        // A "type" already among the extras takes priority, and the shared content is not read.
        if (Intent.ACTION_SEND.equals(intent.getAction()) && mime != null && args.getString("type") == null) {
            String type = null, data = null;
            Uri stream = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            // For text, EXTRA_TEXT is used; with no text, the stream uri below stands in.
            if (mime.startsWith("text/")) {
                type = "text";
                CharSequence text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
                data = text == null ? null : text.toString();
            } else if (mime.startsWith("image/")) {
                type = "image";
            } else if (mime.startsWith("video/")) {
                type = "video";
            } else if (mime.equals("application/pdf")) {
                type = "pdf";
            }
            if (data == null && stream != null) {
                data = stream.toString();
            }
            // Both are needed; otherwise the extras pass on unchanged.
            if (type != null && data != null) {
                args.putString("type", type);
                args.putString("data", data);
            }
        }
        return args;
    }

    /**
     * The screen on top of the container handles Back first (closing a panel, a child page...);
     * when it does not, Back pops the last opened screen, or leaves the app from the tabs.
     */
    @Override
    public void onBackPressed() {
        Fragment top = getSupportFragmentManager().findFragmentById(R.id.mainmenuFragment);
        // Only the fragment in the container is asked; BackPressImplimentation passes the press on
        // to its children.
        if (top instanceof OnBackPressListener && ((OnBackPressListener) top).onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }
}
