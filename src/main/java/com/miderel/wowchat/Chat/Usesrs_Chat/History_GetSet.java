/*
 * Holds one call-history record: the sender and receiver each with id, image, name and phone, plus
 * the call's type, duration, time and description, all as strings. It exposes getters only, and
 * the adapter compares the type and description strings without regard to case.
 */
package com.miderel.wowchat.Chat.Usesrs_Chat;

public class History_GetSet {
    /**
     * Package-private fields; the adapter in this package reads s_image directly.
     */
    String historyID, s_id, s_image, s_name, s_phone;
    String r_id, r_image, r_name, r_phone;
    String callType;
    String callDuration;
    String callTime, callDescription;


    public String getHistoryID() {
        return historyID;
    }

    public String getS_id() {
        return s_id;
    }

    public String getS_image() {
        return s_image;
    }

    public String getS_name() {
        return s_name;
    }

    public String getS_phone() {
        return s_phone;
    }

    public String getR_id() {
        return r_id;
    }

    public String getR_image() {
        return r_image;
    }

    public String getR_name() {
        return r_name;
    }

    public String getR_phone() {
        return r_phone;
    }

    public String getCallType() {
        return callType;
    }

    public String getCallDuration() {
        return callDuration;
    }

    public String getCallTime() {
        return callTime;
    }

    public String getCallDescription() {
        return callDescription;
    }

}
