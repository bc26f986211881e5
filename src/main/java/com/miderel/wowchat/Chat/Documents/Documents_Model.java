/*
 * Holds the content URI and display name of one media-store row, filled by Documents_F and passed
 * back in a bundle.
 */
package com.miderel.wowchat.Chat.Documents;

import android.net.Uri;

import java.io.Serializable;

/**
 * One PDF found on the device.
 */
public class Documents_Model implements Serializable {
    public Uri uri;
    public String name;

    public Documents_Model(Uri uri, String name) {
        this.uri = uri;
        this.name = name;
    }
}
