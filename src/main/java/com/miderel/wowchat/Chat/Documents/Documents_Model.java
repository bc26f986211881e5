package com.miderel.wowchat.Chat.Documents;

import android.net.Uri;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

/**
 * One PDF found on the device. Uri is not Serializable, so its text form travels with the object
 * and uri is rebuilt from it when the object is read back.
 */
public class Documents_Model implements Serializable {
    public transient Uri uri;
    String uri_string;
    public String name;
    public long size;
    public long date;

    public Documents_Model(Uri uri, String name, long size, long date) {
        this.uri = uri;
        this.uri_string = uri.toString();
        this.name = name;
        this.size = size;
        this.date = date;
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        uri = Uri.parse(uri_string);
    }
}
