// Stand-in for Pdfium's PdfDocument: an open PDF file (see PdfiumCore).
package com.shockwave.pdfium;

import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

public class PdfDocument {
    ParcelFileDescriptor fd;
    PdfRenderer renderer;          // null when the platform renderer could not open the file
    PdfRenderer.Page page;         // the page opened last through the renderer
    int pageIndex = -1;
    int[] firstPageSize;           // MediaBox found in the file's text, used without the renderer

    PdfDocument(ParcelFileDescriptor fd) {
        this.fd = fd;
    }
}
