package com.zalnevia.pdfviewer;

/**
 * A region of a page to be rendered: the PDF page pageIdx of the page file pdfPath, scaled to
 * bitmapWidth*scale x bitmapHeight*scale, with its top-left corner at (startX, startY) on the screen.
 */
public class CropedPage {
    public int pageNumber;
    public int pageIdx;
    public float bitmapWidth;
    public float bitmapHeight;
    public int startX;
    public int startY;
    public float scale;
    public String pdfPath;

    public CropedPage(int pageNumber, int pageIdx, float bitmapWidth, float bitmapHeight, int startX, int startY, float scale) {
        this.pageNumber = pageNumber;
        this.pageIdx = pageIdx;
        this.bitmapWidth = bitmapWidth;
        this.bitmapHeight = bitmapHeight;
        this.startX = startX;
        this.startY = startY;
        this.scale = scale;
    }
}
