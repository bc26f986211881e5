package com.miderel.wowchat.Chat.Usesrs_Chat;

import android.app.Activity;

import com.miderel.wowchat.CodeClass.ApiRequests;
import com.miderel.wowchat.CodeClass.Callback;
import com.miderel.wowchat.CodeClass.Config;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the live voice-note sender (Audio/SendAudioLive) needs of the live chat: the id of the note
 * being uploaded and the push to the receiver.
 */
public class Chat_Activity_Live {

    /**
     * Holds "none" when no live note is uploading. The field is static, so every screen in the
     * process sees the same value.
     */
    public static String uploading_Audio_id = "none";

    /**
     * Asks the app server to push the message to the receiver, as Chat_Activity.SendPushNotification
     * does. The server looks the sender's name and picture up by senderId and the receiver's device
     * by receiverId, so sender_name, sender_pic and token are not sent. The response is ignored.
     */
    public static void SendPushNotification(Activity context, String sender_name, String message, String sender_pic,
                                            String token, String receiverid, String senderid) {
        JSONObject jsonObject = new JSONObject();
        // The keys are literals, so put does not throw here. If an id is null, put removes that
        // key, and the request goes out without it.
        try {
            jsonObject.put("senderId", senderid);
            jsonObject.put("receiverId", receiverid);
            jsonObject.put("description", message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Nothing is done with the reply, so a failed push is neither retried nor reported.
        ApiRequests.Call_Api(context, Config.sendNotification, jsonObject, new Callback() {
            @Override
            public void Responce(String resp) {

            }
        });
    }
}
