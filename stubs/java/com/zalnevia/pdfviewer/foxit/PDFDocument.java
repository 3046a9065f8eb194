/*
 * Stand-in for the Foxit Embedded PDF SDK (its native library and Java glue), the PDF engine behind
 * PDFRenderer. Parsing, decryption and rendering are handed to PDFBox; failures are reported with the
 * engine's exception classes in com.zalnevia.pdfviewer.foxit.exception.
 */
package com.zalnevia.pdfviewer.foxit;

import com.zalnevia.pdfviewer.foxit.exception.errorException;
import com.zalnevia.pdfviewer.foxit.exception.fileAccessException;
import com.zalnevia.pdfviewer.foxit.exception.formatException;
import com.zalnevia.pdfviewer.foxit.exception.parameterException;
import com.zalnevia.pdfviewer.foxit.exception.passwordException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

/** An open PDF document. */
public class PDFDocument {
    private PDDocument mDocument;
    private PDFRenderer mRenderer;

    private PDFDocument(PDDocument document) {
        mDocument = document;
        mRenderer = new PDFRenderer(document);
    }

    /** Opens the PDF file at path, decrypting it with password if it is encrypted. */
    public static PDFDocument open(String path, String password) throws fileAccessException, formatException, passwordException {
        File file = new File(path);
        if (!file.isFile() || !file.canRead()) {
            throw new fileAccessException("Cannot read " + path);
        }
        try {
            return new PDFDocument(PDDocument.load(file, password));
        } catch (InvalidPasswordException e) {
            throw new passwordException(e.getMessage());
        } catch (IOException e) {
            throw new formatException(e.getMessage());
        }
    }

    public int getPageCount() {
        return mDocument.getNumberOfPages();
    }

    /** Width of the page as it is shown (rotation applied), in points. */
    public float getPageWidth(int index) throws parameterException {
        PDPage page = getPage(index);
        PDRectangle box = page.getCropBox();
        return page.getRotation() % 180 == 0 ? box.getWidth() : box.getHeight();
    }

    /** Height of the page as it is shown (rotation applied), in points. */
    public float getPageHeight(int index) throws parameterException {
        PDPage page = getPage(index);
        PDRectangle box = page.getCropBox();
        return page.getRotation() % 180 == 0 ? box.getHeight() : box.getWidth();
    }

    /**
     * Renders the page scaled to sizeX x sizeY pixels, with its top-left corner at (startX, startY),
     * into a width x height area. Returns the area's ARGB pixels, row by row; what the page does not
     * cover stays transparent.
     */
    public int[] renderPage(int index, int startX, int startY, int sizeX, int sizeY, int width, int height) throws parameterException, errorException {
        float scaleX = sizeX / getPageWidth(index);
        float scaleY = sizeY / getPageHeight(index);

        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        try {
            graphics.setBackground(Color.WHITE);
            graphics.translate(startX, startY);
            mRenderer.renderPageToGraphics(index, graphics, scaleX, scaleY);
        } catch (IOException e) {
            throw new errorException(e.getMessage());
        } finally {
            graphics.dispose();
        }
        return image.getRGB(0, 0, width, height, null, 0, width);
    }

    public void close() {
        try {
            mDocument.close();
        } catch (IOException e) {
        }
    }

    private PDPage getPage(int index) throws parameterException {
        if (index < 0 || index >= mDocument.getNumberOfPages()) {
            throw new parameterException("No page " + index);
        }
        return mDocument.getPage(index);
    }
}
