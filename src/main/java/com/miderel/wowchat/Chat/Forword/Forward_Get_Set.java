package com.miderel.wowchat.Chat.Forword;

import java.io.Serializable;

/**
 * One forward target, read from the user's own inbox entry Inbox/<me>/<rid>. Fields are named
 * after the database keys; issend is kept on screen only and never stored.
 */
public class Forward_Get_Set implements Serializable {

    /**
     * Id of the other user, or the group id.
     */
    public String rid;
    public String name;
    public String pic;
    /**
     * "user" or "group".
     */
    public String type;
    boolean issend;

    /**
     * Empty constructor for the reader that fills the fields by key.
     */
    public Forward_Get_Set() {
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

    public String getType() {
        return type;
    }

    /**
     * Starts as false for every object that is read.
     */
    public boolean isIssend() {
        return issend;
    }

    /**
     * Called by the forward screen once this target has been sent to.
     */
    public void setIssend(boolean issend) {
        this.issend = issend;
    }
}
