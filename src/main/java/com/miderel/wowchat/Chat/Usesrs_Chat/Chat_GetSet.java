package com.miderel.wowchat.Chat.Usesrs_Chat;

import java.io.Serializable;

/**
 * One message of a one-to-one chat, as stored under chat/<me>-<other>/<chat_id>. Fields are named
 * after the database keys.
 */
public class Chat_GetSet implements Serializable {

    /**
     * Push key of the message, also written into it; keys sort by sending time.
     */
    public String chat_id;
    public String sender_id;
    /**
     * There is no setter, so only the reader that fills fields by key gives this a value.
     */
    public String receiver_id;
    public String sender_name;
    /**
     * Picture of the sender.
     */
    public String rec_img;
    public String text;
    /**
     * text, image, gif, audio, video, document, location, contact; delete once deleted for both,
     * remove once removed for me.
     */
    public String type;
    /**
     * Media URL; "none" while the file is uploading; the Giphy id for a gif.
     */
    public String pic_url;
    /**
     * Sending time in the Variables.df format.
     */
    public String timestamp;
    /**
     * "0" sent, "1" seen; "2" is shown as delivered.
     */
    public String status;
    /**
     * Time it was seen, in the Variables.seen_time_format format.
     */
    public String time;
    /**
     * Sender position. The database key of the longitude is "long", which the reader copies
     * into lng by hand.
     */
    public String lat;
    public String lng;
    /**
     * chat_id and preview text of the quoted message; null when the message is no reply.
     */
    public String reply_id;
    public String reply_txt;

    /**
     * Empty constructor for the reader that fills the fields by key.
     */
    public Chat_GetSet() {
    }

    /**
     * Push keys sort by sending time, so ordering by this value keeps the messages in the order
     * they were sent.
     */
    public String getChat_id() {
        return chat_id;
    }

    public void setChat_id(String chat_id) {
        this.chat_id = chat_id;
    }

    public String getSender_id() {
        return sender_id;
    }

    public void setSender_id(String sender_id) {
        this.sender_id = sender_id;
    }

    public String getReceiver_id() {
        return receiver_id;
    }

    public String getSender_name() {
        return sender_name;
    }

    public void setSender_name(String sender_name) {
        this.sender_name = sender_name;
    }

    public String getRec_img() {
        return rec_img;
    }

    public void setRec_img(String rec_img) {
        this.rec_img = rec_img;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getPic_url() {
        return pic_url;
    }

    /**
     * Check for "none" before loading, because while the upload runs this field holds no address.
     */
    public void setPic_url(String pic_url) {
        this.pic_url = pic_url;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Compare these as strings ("0", "1", "2"), not as numbers.
     */
    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getLat() {
        return lat;
    }

    public void setLat(String lat) {
        this.lat = lat;
    }

    public String getLng() {
        return lng;
    }

    /**
     * A snapshot fills lng only through this setter, because the stored key is "long" and does not
     * match the field name.
     */
    public void setLng(String lng) {
        this.lng = lng;
    }

    /**
     * A null value here means the message is no reply, so reply_txt has nothing to show.
     */
    public String getReply_id() {
        return reply_id;
    }

    public void setReply_id(String reply_id) {
        this.reply_id = reply_id;
    }

    public String getReply_txt() {
        return reply_txt;
    }

    public void setReply_txt(String reply_txt) {
        this.reply_txt = reply_txt;
    }

}
