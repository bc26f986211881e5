package com.miderel.wowchat.Video_Calling;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.drawee.view.SimpleDraweeView;
import com.miderel.wowchat.CodeClass.ApiRequests;
import com.miderel.wowchat.CodeClass.Callback;
import com.miderel.wowchat.CodeClass.Config;
import com.miderel.wowchat.CodeClass.Variables;
import com.miderel.wowchat.Main_Menu.MainActivity;
import com.miderel.wowchat.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Audio or video call screen. Extras: "id", "name", "image" (the other user), "status"
 * ("Call_Send" when we call, else the call push's action), "roomname" and Variables.callType.
 * The two phones talk through call pushes (Config.sendCallNotification, field "action"):
 * Call_Receive rings the other user, Call_Answer and Call_Decline are the answers, Call_End
 * hangs up. Later pushes of the same call arrive through onNewIntent. The caller records the
 * call (Config.createCallHistory) once it is over, as "missed" when it was never answered.
 * Camera and microphone streams are not part of this screen: it shows the call's state and,
 * for video calls, the preview area.
 */
public class VideoActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * True from the moment this screen is created until it is destroyed, so call pushes reach it.
     */
    public static boolean is_calling_activity_open = false;

    public static final String Call_Send = "Call_Send";
    public static final String Call_Receive = "Call_Receive";
    public static final String Call_Answer = "Call_Answer";
    public static final String Call_Decline = "Call_Decline";
    public static final String Call_End = "Call_End";

    String my_id, other_id, other_name, other_pic, roomname, call_type;
    SimpleDraweeView user_image;
    TextView username_txt, call_type_txt, call_status_txt;
    View video_preview, answer_btn, decline_btn, end_call_btn;
    boolean is_caller, is_connected, is_over;
    long connected_at;
    String call_time;
    Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Started from a push this screen can come before the main screen in a fresh process.
        MainActivity.start_Fresco(this);
        if (Variables.sharedPreferences == null) {
            Variables.sharedPreferences = getSharedPreferences(Variables.pref, Context.MODE_PRIVATE);
        }
        setContentView(R.layout.activity_video);
        is_calling_activity_open = true;

        user_image = findViewById(R.id.user_image);
        username_txt = findViewById(R.id.username_txt);
        call_type_txt = findViewById(R.id.call_type_txt);
        call_status_txt = findViewById(R.id.call_status_txt);
        video_preview = findViewById(R.id.video_preview);
        answer_btn = findViewById(R.id.answer_btn);
        decline_btn = findViewById(R.id.decline_btn);
        end_call_btn = findViewById(R.id.end_call_btn);
        answer_btn.setOnClickListener(this);
        decline_btn.setOnClickListener(this);
        end_call_btn.setOnClickListener(this);

        Intent intent = getIntent();
        my_id = Variables.sharedPreferences.getString(Variables.u_id, "");
        other_id = intent.getStringExtra("id");
        other_name = intent.getStringExtra("name");
        other_pic = intent.getStringExtra("image");
        roomname = intent.getStringExtra("roomname");
        // Callers that put no call type start an audio call.
        call_type = Variables.Video.equalsIgnoreCase(intent.getStringExtra(Variables.callType)) ? Variables.Video : Variables.Audio;
        is_caller = Call_Send.equals(intent.getStringExtra("status"));
        call_time = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date());

        username_txt.setText(other_name);
        if (other_pic != null && !other_pic.equals("")) {
            user_image.setImageURI(Uri.parse(other_pic));
        } else {
            user_image.setImageURI(Uri.parse(Variables.Placeholder_link));
        }
        boolean video = call_type.equals(Variables.Video);
        call_type_txt.setText(video ? R.string.call_video : R.string.call_audio);
        video_preview.setVisibility(video ? View.VISIBLE : View.GONE);

        if (is_caller) {
            call_status_txt.setText(R.string.call_calling);
            Show_buttons(false, true);
            Send_Call_Notification(Call_Receive);
        } else {
            call_status_txt.setText(video ? R.string.call_incoming_video : R.string.call_incoming_audio);
            Show_buttons(true, false);
        }
    }

    /**
     * A later push of this call (answer, decline, hang up). A new call from someone else while
     * this one lasts is declined.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String id = intent.getStringExtra("id");
        String status = intent.getStringExtra("status");
        if (id == null || status == null) return;
        if (!id.equals(other_id)) {
            if (status.equals(Call_Receive)) {
                Send_Call_Notification(id, Call_Decline, intent.getStringExtra("roomname"), intent.getStringExtra(Variables.callType));
            }
            return;
        }
        if (is_over) return;
        switch (status) {
            case Call_Answer:
                if (is_caller && !is_connected) Call_Connected();
                break;
            case Call_Decline:
                End_Call(R.string.call_declined, false);
                break;
            case Call_End:
                End_Call(is_connected || is_caller ? R.string.call_ended : R.string.call_missed, false);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.answer_btn:
                if (!is_over && !is_connected) {
                    Send_Call_Notification(Call_Answer);
                    Call_Connected();
                }
                break;
            case R.id.decline_btn:
                End_Call(R.string.call_declined, true);
                break;
            case R.id.end_call_btn:
                End_Call(R.string.call_ended, true);
                break;
        }
    }

    /**
     * Back ends the call (an incoming one is declined), so no call is left running unseen.
     */
    @Override
    public void onBackPressed() {
        if (is_over) {
            super.onBackPressed();
        } else {
            End_Call(!is_caller && !is_connected ? R.string.call_declined : R.string.call_ended, true);
        }
    }

    public void Call_Connected() {
        is_connected = true;
        connected_at = SystemClock.elapsedRealtime();
        Show_buttons(false, true);
        handler.post(ticker);
    }

    /**
     * Ends the call once: tells the other phone when asked to (Call_Decline for an unanswered
     * incoming call, else Call_End), lets the caller record it, shows the end state and closes.
     */
    public void End_Call(int state_text, boolean notify_other) {
        if (is_over) return;
        is_over = true;
        handler.removeCallbacks(ticker);
        if (notify_other) {
            Send_Call_Notification(!is_caller && !is_connected ? Call_Decline : Call_End);
        }
        if (is_caller) {
            Create_Call_History();
        }
        call_status_txt.setText(state_text);
        Show_buttons(false, false);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 1500);
    }

    final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            call_status_txt.setText(Duration_text());
            handler.postDelayed(this, 1000);
        }
    };

    public String Duration_text() {
        long seconds = is_connected ? (SystemClock.elapsedRealtime() - connected_at) / 1000 : 0;
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
    }

    public void Show_buttons(boolean incoming, boolean end) {
        answer_btn.setVisibility(incoming ? View.VISIBLE : View.GONE);
        decline_btn.setVisibility(incoming ? View.VISIBLE : View.GONE);
        end_call_btn.setVisibility(end ? View.VISIBLE : View.GONE);
    }

    public void Send_Call_Notification(String action) {
        Send_Call_Notification(other_id, action, roomname, call_type);
    }

    /**
     * The push carries our id as senderId; "action" is the call status and "message" the room
     * name, the fields CustomNotificationReceiver reads.
     */
    public void Send_Call_Notification(String receiver_id, final String action, String room, String type) {
        JSONObject parameters = new JSONObject();
        try {
            parameters.put("senderId", my_id);
            parameters.put("receiverId", receiver_id);
            parameters.put("action", action);
            parameters.put("message", room);
            parameters.put("roomname", room);
            parameters.put(Variables.callType, type);
            parameters.put("description", getString(Variables.Video.equals(type) ? R.string.call_incoming_video : R.string.call_incoming_audio));
        } catch (JSONException ignored) {
        }
        ApiRequests.Call_Api(getApplicationContext(), Config.sendCallNotification, parameters, new Callback() {
            @Override
            public void Responce(String resp) {
                // The caller's phone shows Ringing once the server has passed the call on.
                if (action.equals(Call_Receive) && is_caller && !is_connected && !is_over) {
                    try {
                        if (new JSONObject(resp).optString("code").equals("200")) {
                            call_status_txt.setText(R.string.call_ringing);
                        }
                    } catch (JSONException e) {
                        call_status_txt.setText(R.string.not_Avail);
                    }
                }
            }
        });
    }

    public void Create_Call_History() {
        JSONObject parameters = new JSONObject();
        try {
            parameters.put("senderId", my_id);
            parameters.put("receiverId", other_id);
            parameters.put("callType", call_type);
            parameters.put("callDuration", Duration_text());
            parameters.put("callTime", call_time);
            parameters.put("callDescription", is_connected ? "outgoing" : "missed");
        } catch (JSONException ignored) {
        }
        ApiRequests.Call_Api(getApplicationContext(), Config.createCallHistory, parameters, null);
    }

    @Override
    protected void onDestroy() {
        // A screen closed some other way while the call lasts still hangs up.
        if (!is_over && isFinishing()) {
            End_Call(R.string.call_ended, true);
        }
        handler.removeCallbacksAndMessages(null);
        is_calling_activity_open = false;
        super.onDestroy();
    }
}
