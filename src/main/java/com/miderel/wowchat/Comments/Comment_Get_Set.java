/*
 * Plain holder for one comment: its text, author names, picture path and ids, all kept as strings.
 */
package com.miderel.wowchat.Comments;

public class Comment_Get_Set {
    public String comments;
    public String fb_id;
    public String first_name;
    public String last_name;
    public String profile_pic;

    public String created;
    public String video_id;
}
