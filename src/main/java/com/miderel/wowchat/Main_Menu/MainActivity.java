package com.miderel.wowchat.Main_Menu;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.miderel.wowchat.CodeClass.Variables;
import com.miderel.wowchat.Phone_Login_A;
import com.miderel.wowchat.R;

public class MainActivity extends AppCompatActivity {

    // chat_id -> DownloadManager id of the media being downloaded for that message
    public static SharedPreferences download_pref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fresco must be ready before any layout with a SimpleDraweeView is inflated.
        if (!Fresco.hasBeenInitialized()) {
            Fresco.initialize(this);
        }
        Variables.sharedPreferences = getSharedPreferences(Variables.pref, Context.MODE_PRIVATE);
        download_pref = getSharedPreferences("download_pref", Context.MODE_PRIVATE);

        if (!Variables.sharedPreferences.getBoolean(Variables.islogin, false)) {
            startActivity(new Intent(this, Phone_Login_A.class));
            finish();
            return;
        }

        Variables.user_id = Variables.sharedPreferences.getString(Variables.u_id, "");
        Variables.user_name = Variables.sharedPreferences.getString(Variables.u_name, "");
        Variables.user_pic = Variables.sharedPreferences.getString(Variables.u_pic, "");
        Variables.user_phone = Variables.sharedPreferences.getString(Variables.u_full_number, "");
        Variables.screen_width = getResources().getDisplayMetrics().widthPixels;

        setContentView(R.layout.activity_main);
    }
}
