package com.zalnevia.pdfviewer;

import com.zalnevia.base.Issue;
import com.zalnevia.base.Page;
import com.zalnevia.rest.ZalneviaServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PDFRendererTest {

    @Test
    public void aThumbnailOfEveryPdfPageIsWrittenNextToThePageFile() throws Exception {
        StandInServer.start();
        Issue issue = new ZalneviaServer("111111", "2.2", "320x470").getIssue("bigbang-katalog", "201312", null);
        Page page = issue.getPages().get(1);
        File folder = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "data/201312");
        folder.mkdirs();
        File file = new File(folder, page.getName());
        try (InputStream in = new URL(page.getExternalUrl()).openStream()) {
            Files.copy(in, file.toPath());
        }

        List<PDFRenderer.PageThumbnail> thumbs = new PDFRenderer(RuntimeEnvironment.getApplication())
                .generatePageThumbs(file.getPath(), PDFSecurity.getPassword("bigbang-katalog", issue.getId(), issue.getChallenge()));

        assertEquals(2, thumbs.size());
        for (int i = 0; i < thumbs.size(); i++) {
            PDFRenderer.PageThumbnail thumb = thumbs.get(i);
            assertEquals(i, thumb.number);
            assertEquals(folder, new File(thumb.url).getParentFile());
            BufferedImage image = ImageIO.read(new File(thumb.url));
            assertEquals(thumb.width, image.getWidth());
            assertEquals(thumb.height, image.getHeight());
            // half the longer side of the screen, in the page's proportions (300 x 420)
            assertEquals(470 / 2, thumb.height);
            assertEquals(Math.round(235 * 300 / 420f), thumb.width);
        }
    }
}
