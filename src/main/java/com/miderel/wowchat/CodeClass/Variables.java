package com.miderel.wowchat.CodeClass;

import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Shared constants and global state. Nothing here is instantiated; every member is read as
 * Variables.x. The mutable fields at the bottom are filled by the start-up code from the
 * preferences file named by pref.
 */
public class Variables {

    /**
     * Name of the preferences file and tag used by every Log call of the app.
     */
    public static final String pref = "pref_name";
    /**
     * Changing any value in this class makes data already saved under the old key or format
     * unreadable.
     */
    public static final String tag = "WowChat_";

    /**
     * Preference keys of the signed-in user. All hold Strings, except islogin (boolean),
     * keyboard_height (int, pixels) and u_selected_wallpaper (int colour).
     */
    public static final String u_id = "u_id";
    public static final String u_name = "u_name";
    public static final String u_pic = "u_pic";
    public static final String u_about = "u_about";
    public static final String u_token = "u_token";
    public static final String u_email = "u_email";
    public static final String u_password = "u_password";
    public static final String u_country_code = "u_country_code";
    public static final String u_full_number = "u_full_number";
    public static final String u_selected_wallpaper = "u_selected_wallpaper";
    /**
     * The stored key is "is_login", not the constant's name.
     */
    public static final String islogin = "is_login";
    public static final String keyboard_height = "keyboard_height";

    /**
     * Preference keys of the last known position ("0.0" when none was stored) and of its
     * "city, country" text.
     */
    public static final String lat = "lat";
    public static final String lng = "lng";
    public static final String location = "location";

    /**
     * Cached findAppUsers response, so the contact picker can fill before the request returns.
     */
    public static final String contact_list_responce = "contact_list_responce";

    /**
     * News cache keys. They are joined with the category name: category + Api_language,
     * Api_news_request_time + category and News_Data + category.
     */
    public static final String Api_language = "_api_language";
    /**
     * e.g. category "sports" gives keys "sports_api_language", "api_news_request_time_sports" and
     * "news_data_sports".
     */
    public static final String Api_news_request_time = "api_news_request_time_";
    public static final String News_Data = "news_data_";

    /**
     * Call type extra key and its two values.
     */
    public static final String callType = "callType";
    public static final String Audio = "audio";
    public static final String Video = "video";

    /**
     * Message timestamps. df writes the "timestamp" of every message and inbox entry and parses it
     * back for the time and day labels, so its pattern must never change once data is stored.
     * seen_time_format writes the "time" a message was seen.
     */
    public static final SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy HH:mm:ssZZ", Locale.ENGLISH);
    /**
     * Written without a zone, so it is read in the zone of whichever device reads it.
     */
    public static final SimpleDateFormat seen_time_format = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.ENGLISH);

    /**
     * Folder under external storage for downloaded and copied media. It starts and ends with a
     * separator because callers append it to the storage path and append file names to it.
     */
    public static final String Download_Folder = "/WowChat/";

    /**
     * Request codes of the video and document pickers. They must differ from the codes 1, 2 and
     * 792 used beside them in onActivityResult, and fit in 16 bits.
     */
    public static final int vedio_request_code = 1001;
    public static final int pdf_request_code = 1002;

    /**
     * Default pictures shown when a user, group or article has none.
     */
    public static final String Placeholder_link = "https://web.example/images/profile_placeholder.png";
    public static final String Image_placeholder = "https://web.example/images/image_placeholder.png";
    public static final String Group_placeholder = "https://web.example/images/group_placeholder.png";

    /**
     * A gif message stores only its Giphy id; the picture is loaded from
     * gif_firstpart_chat + id + gif_secondpart_chat.
     */
    public static final String gif_firstpart_chat = "https://media.giphy.com/media/";
    public static final String gif_secondpart_chat = "/100w.gif";

    /**
     * Keys of the outside APIs (Giphy, newsapi.org, discountapi.com). Placeholders: the services
     * reached from this build do not check them.
     */
    public static final String gif_api_key1 = "stub-key";
    public static final String New_api_key = "stub-key";
    public static final String API_KEY_DISCOUNT = "stub-key";

    /**
     * Runtime state. sharedPreferences, user_id, user_name, user_pic, user_phone and screen_width
     * are set by the start-up code. user_lat and user_lng start as "0.0", the value the location
     * screen uses for "no position yet", because every message written carries them.
     */
    public static SharedPreferences sharedPreferences;
    public static String user_id;
    public static String user_name;
    public static String user_pic;
    public static String user_phone;
    public static int screen_width;
    /**
     * Strings, not numbers, because they are stored and sent as text.
     */
    public static String user_lat = "0.0";
    public static String user_lng = "0.0";

    /**
     * Id of the chat on screen, so its own push notifications are not shown. "" or "null" when no
     * chat is open.
     */
    public static String Opened_Chat_id = "";

    /**
     * Audio seek bar ticker flags: voice_over is true while no ticker runs, voice_over_start is
     * true for the first tick after a finished run.
     */
    public static boolean voice_over = true;
    public static boolean voice_over_start = false;

}
