/*
 * Turns pages of a PDF page file into bitmaps. renderBitmap, used for display, keeps one document
 * open between calls and reopens only when the path or password differs, so successive renders of
 * the same file skip reopening; destroy closes it. Both are synchronized because they share that
 * cached document. generatePageThumbs opens its own document, renders every page so its longer
 * side is half the screen's longer side, writes each as a PNG beside the PDF and closes the
 * document before returning.
 */
package com.zalnevia.pdfviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.util.Log;

import com.zalnevia.pdfviewer.foxit.PDFDocument;
import com.zalnevia.pdfviewer.foxit.exception.errorException;
import com.zalnevia.pdfviewer.foxit.exception.fileAccessException;
import com.zalnevia.pdfviewer.foxit.exception.formatException;
import com.zalnevia.pdfviewer.foxit.exception.parameterException;
import com.zalnevia.pdfviewer.foxit.exception.passwordException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class PDFRenderer {

    /**
     * Describes one written thumbnail: number is the page index from 0, url the absolute path of
     * the PNG, width and height its pixel size.
     */
    public static class PageThumbnail {
        public int number;
        public String url;
        public int width;
        public int height;

        public PageThumbnail(int number, String url, int width, int height) {
            this.number = number;
            this.url = url;
            this.width = width;
            this.height = height;
        }
    }

    private int mThumbSize;
    private PDFDocument mDocument;
    private String mDocumentPath;
    private String mDocumentPassword;

    public PDFRenderer(Context context) {
        // thumbnails are the previews shown until a page is sharpened: half the screen is enough
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // E.g. a 1280 x 800 screen gives 640, the longer side of each thumbnail.
        mThumbSize = Math.max(metrics.widthPixels, metrics.heightPixels) / 2;
    }

    /**
     * Renders a page. At scale 1 the bitmap is the whole page, bitmapWidth x bitmapHeight; zoomed in,
     * it is as large as the screen and holds the part of the scaled page that is on the screen.
     */
    public synchronized Bitmap renderBitmap(CropedPage page, RectF screenRect, String password) throws fileAccessException, formatException, passwordException, parameterException, errorException {
        PDFDocument document = openDocument(page.pdfPath, password);

        int width;
        int height;
        // Exact float comparison: only a scale of exactly 1 renders the whole page at its own
        // size.
        if (page.scale == 1) {
            width = Math.round(page.bitmapWidth);
            height = Math.round(page.bitmapHeight);
        } else {
            width = Math.round(screenRect.width());
            height = Math.round(screenRect.height());
        }
        // The page size passed is the scaled one, e.g. 600 x 800 at scale 2 gives 1200 x 1600,
        // together with the offset and the output size width x height.
        int[] pixels = document.renderPage(page.pageIdx, page.startX, page.startY,
                Math.round(page.bitmapWidth * page.scale), Math.round(page.bitmapHeight * page.scale), width, height);
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Writes a thumbnail image of every page of the PDF file next to it and describes them.
     */
    public List<PageThumbnail> generatePageThumbs(String pdfPath, String password) throws fileAccessException, formatException, passwordException, parameterException, errorException, IOException {
        List<PageThumbnail> thumbs = new ArrayList<PageThumbnail>();
        File pdfFile = new File(pdfPath);
        PDFDocument document = PDFDocument.open(pdfPath, password);
        try {
            for (int i = 0; i < document.getPageCount(); i++) {
                float pageWidth = document.getPageWidth(i);
                float pageHeight = document.getPageHeight(i);
                // mThumbSize is an int divided by a float, so the scale keeps its fraction: 640
                // over a 595 x 842 page gives about 0.76 and a 452 x 640 thumbnail.
                float scale = mThumbSize / Math.max(pageWidth, pageHeight);
                int width = Math.round(pageWidth * scale);
                int height = Math.round(pageHeight * scale);

                int[] pixels = document.renderPage(i, 0, 0, width, height, width, height);
                Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
                // E.g. issue.pdf gets issue.pdf_thumb_0.png in the same folder; an existing file
                // of that name is overwritten.
                File thumbFile = new File(pdfFile.getParentFile(), pdfFile.getName() + "_thumb_" + i + ".png");
                OutputStream output = new FileOutputStream(thumbFile);
                try {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
                } finally {
                    output.close();
                }
                bitmap.recycle();

                thumbs.add(new PageThumbnail(i, thumbFile.getAbsolutePath(), width, height));
                Log.d(getClass().getName(), "Page thumbnail created: " + thumbFile.getName());
            }
        } finally {
            document.close();
        }
        return thumbs;
    }

    public synchronized void destroy() {
        closeDocument();
    }

    private PDFDocument openDocument(String pdfPath, String password) throws fileAccessException, formatException, passwordException {
        // The password must be non-null whenever a document is cached, since equals is called on
        // it.
        if (mDocument != null && pdfPath.equals(mDocumentPath) && password.equals(mDocumentPassword)) {
            return mDocument;
        }
        // Closes the old document first, so at most one is held; if open throws, mDocument stays
        // null and the next call tries again.
        closeDocument();
        mDocument = PDFDocument.open(pdfPath, password);
        mDocumentPath = pdfPath;
        mDocumentPassword = password;
        return mDocument;
    }

    private void closeDocument() {
        if (mDocument != null) {
            mDocument.close();
            mDocument = null;
        }
    }
}
