package com.zalnevia.pdfviewer;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Gallery;

import com.zalnevia.R;
import com.zalnevia.activities.Catalogue;
import com.zalnevia.activities.IssuesActivity;
import com.zalnevia.grid.IssuesGridItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;

import si.dratatia.Wait;
import standin.StandInServer;

import static com.zalnevia.activities.Catalogue.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PdfActivityTest.DrawnSurfaceView.class)
public class PdfActivityTest {

    @Test
    public void readerShowsTheDownloadedPagesAndMovesBetweenThem() throws Exception {
        StandInServer.start();
        ActivityController<IssuesActivity> catalogue = Catalogue.open();
        IssuesGridItem item = Catalogue.firstItem(catalogue.get());
        Catalogue.download(item);
        item.findViewById(R.id.issues_grid_item_action_button).performClick();
        Intent read = shadowOf(catalogue.get()).getNextStartedActivity();

        ActivityController<PdfActivity> controller = Robolectric.buildActivity(PdfActivity.class, read).setup();
        final PdfActivity activity = controller.get();
        PDFSurface surface = (PDFSurface) activity.findViewById(R.id.pdfSurface);
        // The holder is reached through the surface's shadow, the same object the reader got from
        // getHolder.
        final DrawnSurfaceView.Holder holder = ((DrawnSurfaceView) Shadow.extract(surface)).mHolder;
        // The reader draws only after its callbacks hear of a surface, so each registered callback
        // gets surfaceCreated by hand.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        assertEquals("December 2013", text(activity.getWindow().getDecorView(), R.id.pdfSurface_header_text));
        assertEquals("1 / 3", text(activity.getWindow().getDecorView(), R.id.pdfSurface_indicator_text));

        // page 1: its text on its colour
        int first = holder.pageColor(Color.DKGRAY);
        // More than 100 near-black pixels means the page's text was drawn, not only its
        // background.
        assertTrue(holder.textPixels() > 100);

        // the surface goes away and comes back (the reader was in the background): the page is drawn again
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceDestroyed(holder);
        }
        // Without clearing mFrame, pageColor could return the frame drawn before the surface was
        // destroyed.
        holder.mFrame = null;
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // The recreated surface shows page 1 again in the same colour.
        assertEquals(first, holder.pageColor(Color.DKGRAY));

        // to the next page and back
        drag(surface, 280, 200, 20, 200);
        Wait.until(() -> text(activity.getWindow().getDecorView(), R.id.pdfSurface_indicator_text).equals("2 / 3"));
        // Passing the first page's colour makes pageColor wait for a frame that really shows a
        // different page.
        int second = holder.pageColor(first);
        drag(surface, 20, 200, 280, 200);
        Wait.until(() -> text(activity.getWindow().getDecorView(), R.id.pdfSurface_indicator_text).equals("1 / 3"));
        assertEquals(first, holder.pageColor(second));

        // page 2 from the gallery, then its second subpage
        Gallery gallery = (Gallery) activity.findViewById(R.id.pdfSurface_gallery);
        // Gallery position 1 is the second page.
        gallery.performItemClick(null, 1, 1);
        assertEquals("2 / 3", text(activity.getWindow().getDecorView(), R.id.pdfSurface_indicator_text));
        // The bottom arrow shows that page 2 continues below, in its second subpage.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pdfSurface_indicator_direction_bottom).getVisibility());
        assertEquals(second, holder.pageColor(first));
        // Dragging upward (y 400 to 60) moves to the subpage below. The top arrow then appears and
        // the bottom arrow hides.
        drag(surface, 160, 400, 160, 60);
        Wait.until(() -> activity.findViewById(R.id.pdfSurface_indicator_direction_top).getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.pdfSurface_indicator_direction_bottom).getVisibility());
        int subpage = holder.pageColor(second);
        assertNotEquals(second, subpage);
        assertTrue(holder.textPixels() > 100);

        // drawn again after a new layout, the subpage stays in place
        Thread.sleep(500);
        // Clearing mFirstFrame makes the next posted frame, the first one drawn after the layout
        // below, the one checked.
        holder.mFirstFrame = null;
        // Shrinking the bottom edge by one pixel forces a new layout of the surface.
        surface.layout(surface.getLeft(), surface.getTop(), surface.getRight(), surface.getBottom() - 1);
        Wait.until(() -> holder.mFirstFrame != null);
        // The sample point is the same one color() uses, so it must still show the subpage's
        // colour.
        assertEquals(subpage, holder.mFirstFrame.getPixel(holder.mFirstFrame.getWidth() / 2, holder.mFirstFrame.getHeight() * 3 / 4));

        // the header hides, and its back button closes the reader
        activity.findViewById(R.id.pdfSurface_header_btnHide).performClick();
        // Hiding the header also hides the page gallery.
        assertEquals(View.GONE, activity.findViewById(R.id.pdfSurface_header).getVisibility());
        assertEquals(View.GONE, gallery.getVisibility());
        activity.findViewById(R.id.pdfSurface_header_btnBack).performClick();
        assertTrue(activity.isFinishing());

        // The surface is torn down before the activity is paused, stopped and destroyed, then the
        // catalogue is destroyed too.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceDestroyed(holder);
        }
        controller.pause().stop().destroy();
        catalogue.destroy();
    }

    /** A finger moved slowly (no fling) from one point to another and lifted, an event every 100 ms. */
    private static void drag(View view, float fromX, float fromY, float toX, float toY) throws InterruptedException {
        // All six events share this down time, as events of one gesture must.
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i <= 5; i++) {
            // The six events are a DOWN, four MOVEs and an UP, for i from 0 to 5.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 5 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // step runs 0, 0.25, 0.5, 0.75, 1, 1, so the UP lands where the last MOVE did. For x
            // from 280 to 20 the points are 280, 215, 150, 85, 20, 20.
            float step = Math.min(i, 4) / 4f;
            // Event times are 500 ms apart, so 260 px spread over 2 s reads as a slow move.
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 500, action, fromX + (toX - fromX) * step, fromY + (toY - fromY) * step, 0));
            // A real pause lets the reader's other threads keep up with each event.
            Thread.sleep(100);
        }
    }

    /** A surface view whose surface is a bitmap: what the view draws there can be looked at. */
    @Implements(SurfaceView.class)
    public static class DrawnSurfaceView extends ShadowSurfaceView {
        /**
         * Robolectric injects the SurfaceView this shadow belongs to; its size sets the bitmap's
         * size.
         */
        @RealObject
        SurfaceView mView;
        /**
         * One holder per shadowed view; getHolder always returns it, so the test and the reader
         * share it.
         */
        final Holder mHolder = new Holder();

        @Implementation
        protected SurfaceHolder getHolder() {
            return mHolder;
        }

        /**
         * A SurfaceHolder whose canvas draws into a bitmap and whose unlockCanvasAndPost stores a
         * copy for the test. It keeps the latest frame and the first frame posted since
         * mFirstFrame was last cleared. Frames are posted from whichever thread draws, which is
         * why those fields are volatile.
         */
        class Holder extends FakeSurfaceHolder {
            /**
             * One bitmap is kept for every lock, so each draw lands on what the previous one left.
             */
            private Bitmap mSurface;
            private volatile Bitmap mFrame;
            private volatile Bitmap mFirstFrame;

            @Override
            public Canvas lockCanvas() {
                if (mSurface == null) {
                    // The size is taken at the first lock only; later layout changes do not resize
                    // the bitmap.
                    mSurface = Bitmap.createBitmap(mView.getWidth(), mView.getHeight(), Bitmap.Config.ARGB_8888);
                }
                return new Canvas(mSurface);
            }

            @Override
            public void unlockCanvasAndPost(Canvas canvas) {
                // A copy, because the next lockCanvas keeps drawing into mSurface.
                mFrame = mSurface.copy(Bitmap.Config.ARGB_8888, false);
                // Set only while null, so it holds the first frame after the test cleared it.
                if (mFirstFrame == null) {
                    mFirstFrame = mFrame;
                }
            }

            /** Waits for a frame with the page on it in another colour than the one given; its colour. */
            int pageColor(final int other) {
                // The frame must exist, differ in colour from both the given colour and dark gray,
                // and carry some text.
                Wait.until(() -> mFrame != null && color() != other && color() != Color.DKGRAY && textPixels() > 0);
                return color();
            }

            /** The colour below the page's texts. */
            int color() {
                // The sample point is horizontally centred and three quarters of the way down.
                return mFrame.getPixel(mFrame.getWidth() / 2, mFrame.getHeight() * 3 / 4);
            }

            /** How many pixels of the frame are black, as the page's texts are. */
            int textPixels() {
                // Read once into a local, so a frame posted during the count does not change the
                // bitmap being counted.
                Bitmap frame = mFrame;
                int count = 0;
                for (int y = 0; y < frame.getHeight(); y++) {
                    for (int x = 0; x < frame.getWidth(); x++) {
                        int pixel = frame.getPixel(x, y);
                        // A pixel counts as text when its red, green and blue values are each
                        // below 40.
                        if (Color.red(pixel) < 40 && Color.green(pixel) < 40 && Color.blue(pixel) < 40) {
                            count++;
                        }
                    }
                }
                return count;
            }
        }
    }
}
