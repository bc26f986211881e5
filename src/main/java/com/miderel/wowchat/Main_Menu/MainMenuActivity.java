package com.miderel.wowchat.Main_Menu;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.miderel.wowchat.R;

/**
 * The "Live" screen, started over the tabs when the Live tab is tapped. Back (the system key or
 * the on-screen one) finishes it, which shows the tabs again.
 */
public class MainMenuActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_menu);

        findViewById(R.id.GoBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the same onBackPressed as the system key, which finishes this activity so
                // the tabs show again.
                onBackPressed();
            }
        });
    }
}
