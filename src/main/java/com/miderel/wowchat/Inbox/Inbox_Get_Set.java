package com.miderel.wowchat.Inbox;

import java.io.Serializable;

/**
 * One row of the inbox, as stored under Inbox/<me>/<rid>. Each entry describes the other party of
 * the conversation (a user or a group). Fields are named after the database keys.
 */
public class Inbox_Get_Set implements Serializable {

    /**
     * Id of the other user, or the group id.
     */
    public String rid;
    /**
     * Name of the other user or of the group.
     */
    public String name;
    /**
     * Picture link of the other user or of the group.
     */
    public String pic;
    /**
     * Last message text; media messages are summarised, e.g. "Send an image".
     */
    public String msg;
    /**
     * Time of the last message in the Variables.df format.
     */
    public String timestamp;
    /**
     * "user" or "group".
     */
    public String type;
    /**
     * Unread messages as text; "0" or null when there are none.
     */
    public String count;

    /**
     * The database client builds rows through this no-argument constructor and fills the fields by
     * name.
     */
    public Inbox_Get_Set() {
    }

    public String getRid() {
        return rid;
    }

    public String getName() {
        return name;
    }

    public String getPic() {
        return pic;
    }

    public String getMsg() {
        return msg;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getType() {
        return type;
    }

    public String getCount() {
        return count;
    }
}
