package com.miderel.wowchat.Chat.ViewHolders;

import android.view.View;

/**
 * Holder for document (PDF) rows. A document row has the views and listeners of a video row:
 * chatimage shows the first page of the downloaded file, p_bar the upload or download in
 * progress, and a tap opens the PDF (or starts its download).
 */
public class Chatdocumentviewholder extends ChatVideoviewholder {

    /**
     * Adds no views or listeners of its own; everything is set up by ChatVideoviewholder.
     */
    public Chatdocumentviewholder(View itemView) {
        super(itemView);
    }
}
