// Stand-in for Pdfium's PdfiumCore (a native PDF renderer), written over the platform's
// android.graphics.pdf.PdfRenderer. The file must start with "%PDF-". When PdfRenderer cannot open
// or render it (as under Robolectric), pages get the first /MediaBox found in the file's text
// (default 612x792 points) and render as a white sheet with a grey outline.
package com.shockwave.pdfium;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PdfiumCore {

    private static final Pattern MEDIA_BOX = Pattern.compile(
            "/MediaBox\\s*\\[\\s*(-?[\\d.]+)\\s+(-?[\\d.]+)\\s+(-?[\\d.]+)\\s+(-?[\\d.]+)\\s*\\]");

    public PdfiumCore(Context context) {
    }

    public PdfDocument newDocument(ParcelFileDescriptor fd) throws IOException {
        // Positional reads leave the descriptor's offset alone; the stream is not closed (it would close fd).
        FileChannel channel = new FileInputStream(fd.getFileDescriptor()).getChannel();
        ByteBuffer buf = ByteBuffer.allocate((int) Math.min(channel.size(), 1 << 20));
        while (buf.hasRemaining() && channel.read(buf, buf.position()) > 0) { }
        String text = new String(buf.array(), 0, buf.position(), StandardCharsets.ISO_8859_1);
        if (!text.startsWith("%PDF-")) throw new IOException("file not in PDF format or corrupted");
        PdfDocument doc = new PdfDocument(fd);
        doc.firstPageSize = new int[]{612, 792};
        Matcher m = MEDIA_BOX.matcher(text);
        if (m.find()) {
            int w = Math.round(Math.abs(Float.parseFloat(m.group(3)) - Float.parseFloat(m.group(1))));
            int h = Math.round(Math.abs(Float.parseFloat(m.group(4)) - Float.parseFloat(m.group(2))));
            if (w > 0 && h > 0) doc.firstPageSize = new int[]{w, h};
        }
        try {
            PdfRenderer renderer = new PdfRenderer(fd);
            if (renderer.getPageCount() > 0) doc.renderer = renderer;
            else renderer.close();
        } catch (Throwable e) {
            doc.renderer = null;
        }
        return doc;
    }

    /**
     * Only one page is held open here, because PdfRenderer allows one at a time, so alternating
     * indices reopen pages, whereas Pdfium keeps each opened page and returns its pointer.
     */
    public void openPage(PdfDocument doc, int pageIndex) {
        if (doc.renderer != null && doc.pageIndex != pageIndex) {
            try {
                if (doc.page != null) doc.page.close();
                doc.page = doc.renderer.openPage(pageIndex);
                doc.pageIndex = pageIndex;
            } catch (Throwable e) {
                doc.page = null;
                doc.pageIndex = -1;
            }
        }
    }

    public int getPageWidthPoint(PdfDocument doc, int index) {
        openPage(doc, index);
        return doc.page != null && doc.page.getWidth() > 0 ? doc.page.getWidth() : doc.firstPageSize[0];
    }

    public int getPageHeightPoint(PdfDocument doc, int index) {
        openPage(doc, index);
        return doc.page != null && doc.page.getHeight() > 0 ? doc.page.getHeight() : doc.firstPageSize[1];
    }

    public void renderPageBitmap(PdfDocument doc, Bitmap bitmap, int pageIndex,
                                 int startX, int startY, int drawSizeX, int drawSizeY) {
        openPage(doc, pageIndex);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Rect dest = new Rect(startX, startY, startX + drawSizeX, startY + drawSizeY);
        if (doc.page != null) {
            try {
                doc.page.render(bitmap, dest, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                return;
            } catch (Throwable e) {
                canvas.drawColor(Color.WHITE);
            }
        }
        Paint outline = new Paint();
        outline.setStyle(Paint.Style.STROKE);
        outline.setColor(Color.GRAY);
        outline.setStrokeWidth(Math.max(2, drawSizeX / 150f));
        canvas.drawRect(dest.left + 1, dest.top + 1, dest.right - 1, dest.bottom - 1, outline);
    }

    public void closeDocument(PdfDocument doc) {
        try {
            if (doc.page != null) doc.page.close();
            if (doc.renderer != null) doc.renderer.close(); // closes the descriptor too
            else doc.fd.close();
        } catch (Throwable ignored) {
        }
        doc.page = null;
        doc.renderer = null;
    }
}
