/*
 * Carries one news article and is Serializable so it can be placed in a fragment Bundle.
 */
package com.miderel.wowchat.News;

import java.io.Serializable;

public class News_Model implements Serializable {

    /**
     * Only author starts as an empty string; the other fields declared on this line start as null.
     */
    public String title ,description,url,urlToImage ,publishedAt,channel_link,author = "";
    public String content;


    public News_Model() {
    }

}
