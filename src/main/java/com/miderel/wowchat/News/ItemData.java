/*
 * Holds one text value that is set in the constructor and read back through getText.
 */
package com.miderel.wowchat.News;

public class ItemData {

    String text;

    public ItemData(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
