/*
 * Serializable holder for one feed video's data, kept entirely in public string fields: ids,
 * thumbnail, gif and video addresses, view and like counts, like state, description, sound
 * details, and the poster's name, creation date and picture.
 */
package com.miderel.wowchat.Home;

import java.io.Serializable;

public class Home_Get_Set implements Serializable {
    public String video_id;
    public String fb_id;
    public String thum;
    public String gif;
    public String views;
    public String like_count;
    public String liked;
    public String video_comment_count;
    public String video_url;
    public String video_description;
    public String sound_id;
    public String sound_name;
    public String sound_pic;
    public String last_name;
    public String first_name;
    public String created_date;
    public String profile_pic;
}
