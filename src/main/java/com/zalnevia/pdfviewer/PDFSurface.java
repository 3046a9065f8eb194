/*
 * Shows a document as a paged image viewer on a SurfaceView: horizontal swipes move between pages,
 * vertical swipes move between the subpages of one page, and a double tap or pinch zooms. Touch
 * and gesture callbacks on the UI thread only change shared page, offset and scale fields and then
 * call DrawThread.requestFrame, and DrawThread draws each frame from those fields. PDFRenderThread
 * decodes thumbnail files into preview bitmaps kept in RenderCache and asks PDFRenderer for
 * sharper renderings, which reach the drawing side through RenderCache's sharpened slots.
 * setContent must run before the surface is destroyed, since that path uses the render thread it
 * creates, and onLayout must run before any RenderJob can compute its screen bounds.
 */
package com.zalnevia.pdfviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Two modes, held in mState: in SCROLL a drag moves the fitted page by mOffsetX or mOffsetY and
 * can change page; in ZOOM the page is drawn through a scale around mScaleFocusX/Y plus offsets,
 * and a release animates it back inside the screen with BounceParams.
 */
public class PDFSurface extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * Axis chosen once per drag in ACTION_MOVE and cleared at ACTION_DOWN; LOCK_X lets the drag
     * change page, LOCK_Y lets it change subpage.
     */
    private static final int LOCK_NOT_SET = 0;
    private static final int LOCK_X = 1;
    private static final int LOCK_Y = 2;

    /**
     * Subpage count of the current page, read from mContent at ACTION_DOWN and used by ACTION_MOVE
     * and ACTION_UP for the rest of that touch.
     */
    private int subpagesCountForCurrentPage = 0;
    private int mScrollLock = LOCK_NOT_SET;

    /**
     * View bounds from the last changed layout; null until the first onLayout, and
     * RenderJob.recalculateScCoords polls until it is set.
     */
    private RectF mScreenRect;
    private GestureDetector mGestureDetector;
    private ScaleGestureDetector mScaleDetector;
    private DrawThread mDrawThread;

    /**
     * Fling speed in pixels per second that onFling requires on the swipe axis.
     */
    private static final int MIN_FLING_VELOCITY = 500;
    /**
     * Pixels the finger must travel from the down point before a page with several subpages gets
     * its scroll lock.
     */
    private static final int MIN_MOVE_TRASH = 20;
    /**
     * Bounds for mCurrentScale, applied in onScale; a zoom that ends at 1 goes back to SCROLL when
     * its bounce finishes.
     */
    private static final float MIN_SCALE_FACTOR = 1;
    private static final float MAX_SCALE_FACTOR = 10;
    /**
     * Scroll animation in pixels per frame: the step is multiplied by ANIMATION_ACCELERATION
     * before each move, so a start step of 20 moves 22, then 24.2, then about 26.6.
     */
    private static final float ANIMATION_INIT_VELOCITY = 20f;
    private static final float ANIMATION_ACCELERATION = 1.1f;

    private RenderCache mRenderCache;
    private PDFRenderer mPDFRenderer;
    private PDFRenderThread mRenderThread;
    private Listener mListener;
    private Handler mHandler;
    /**
     * Page and subpage on screen; setContent, selectPage and pageChanged are the only writers.
     */
    private int mCurrentPage;
    private int mCurrentPageIdx;
    private int mPageCount;
    /**
     * Source of the page count, the subpage count of each page and the file paths the render
     * thread loads.
     */
    private PdfActivity.IssueContent mContent;
    private State mState;

    /**
     * Set whenever a page is loaded from scratch; drawViewerFrame clears it on the first frame
     * that has a bitmap for the current page and requests a scale-1 sharpen at that moment.
     */
    private boolean mInitialLoad = false;
    /**
     * Drag offsets in SCROLL state; the scroll lock keeps at most one of them non-zero, and
     * drawViewerFrame draws the neighbour that the offset uncovers.
     */
    private float mOffsetX = 0;
    private float mOffsetY = 0;
    /**
     * Scroll animation state: while mAnimateScroll is set, animateScroll moves the active offset
     * by mAnimationStep each frame towards mAnimateToX or mAnimateToY, which is either 0 (snap
     * back) or a full page distance (change page).
     */
    private boolean mAnimateScroll = false;
    private float mAnimateToX = 0;
    private float mAnimateToY = 0;
    private float mAnimationStep = 0;
    /**
     * Bounce animation for ZOOM, started by checkPageScrollForAnimation and played frame by frame
     * by animateBounce.
     */
    BounceParams mBounceParams = new BounceParams();

    /**
     * Zoom factor, applied in drawZoomFrame after fitting the page to the screen.
     */
    private float mCurrentScale = MIN_SCALE_FACTOR;
    /**
     * Pivot of the zoom scale, in screen coordinates of the fitted page.
     */
    private float mScaleFocusX = 0;
    private float mScaleFocusY = 0;
    /**
     * Translation kept from earlier drags and from the pinch focus shift; applied after the scale.
     */
    private float mScaleOffsetX = 0;
    private float mScaleOffsetY = 0;
    /**
     * Translation of the drag in progress, added after mScaleOffsetX/Y.
     */
    private float mScaleScrollX = 0;
    private float mScaleScrollY = 0;
    /**
     * Translation read back from the last zoom matrix, i.e. the page's top-left on screen; touch,
     * pinch and bounce code use it as the page position.
     */
    private float mScaleTransX = 0;
    private float mScaleTransY = 0;
    /**
     * Scratch for Matrix.getValues; drawViewerFrame leaves the fit-to-screen scale here and reads
     * MSCALE_Y from it when placing a neighbouring subpage.
     */
    private float[] matrixFields = new float[9];

    /**
     * Passed to PDFRenderer with every sharpen request.
     */
    private String mPassword = "";
    /**
     * Touch position at ACTION_DOWN; ACTION_MOVE measures drag distance from it.
     */
    private float mActionDownX;
    private float mActionDownY;

    /**
     * Set by pageChanged when the new current page has no cached render job yet, so
     * notifyPageReady issues the scale-1 sharpen once that page's preview arrives.
     */
    private boolean mWaitingForSharpenning = false;
    boolean firstChange = true;

    Toast mToast;

    /**
     * Cache capacity; the neighbours queued by cacheNeighborPages (up to two pages each side and
     * two subpages each way) plus the current page make at most 9 entries.
     */
    private static final int RENDER_CACHE_SIZE = 12;
    private static final int PRECACHE_PAGES_COUNT = 2;
    private static final int PRECACHE_SUBPAGES_COUNT = 2;

    /**
     * Threads are only created here: the draw thread starts in surfaceCreated and the render
     * thread is built and started by setContent.
     */
    public PDFSurface(Context context, AttributeSet attrs) {
        super(context, attrs);
        mGestureDetector = new GestureDetector(context,  new TGestureListener());
        mScaleDetector = new ScaleGestureDetector(context, new TScaleListener());
        getHolder().addCallback(this);
        mDrawThread = new DrawThread();
        mState = State.SCROLL;
        mRenderCache = new RenderCache(RENDER_CACHE_SIZE);
        mToast = Toast.makeText(context, "", Toast.LENGTH_SHORT);
        mPDFRenderer = new PDFRenderer(context);
        mHandler = new Handler();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Runs only when the bounds changed: every cached job's fitted screen bounds depend on
        // mScreenRect, so they are recomputed before the redraw is requested.
        if(changed) {
            boolean firstLayout = mScreenRect == null ? true : false;

            mScreenRect = new RectF(left, top, right, bottom);
            mRenderCache.recalculateScCoords();
            mDrawThread.requestFrame();

            // The first layout leaves the initial sharpen to drawViewerFrame through mInitialLoad.
            if(firstLayout) {
                return;
            }

            // Any later layout change leaves zoom and requests a fresh full-screen sharpen at
            // scale 1, sized by the current job's just-recomputed fitted size.
            if(mState == State.ZOOM) {
                mState = State.SCROLL;
                mCurrentScale = MIN_SCALE_FACTOR;
                mScaleScrollX = 0;
                mScaleScrollY = 0;
                mScaleOffsetX = 0;
                mScaleOffsetY = 0;
            }

            // Without a cached job there are no fitted dimensions to request a sharpen with, so
            // none is requested.
            RenderJob currentRJ = getCurrentRenderJob();
            if(currentRJ != null) {
                mRenderThread.sharpenPage(
                        currentRJ.pageNumber,
                        currentRJ.pageIdx,
                        currentRJ.transformedWidth,
                        currentRJ.transformedHeight,
                        0,
                        0,
                        MIN_SCALE_FACTOR
                );
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // A Thread object can run only once, so a draw thread that ended in surfaceDestroyed is
        // replaced; the render thread is replaced only when it exists and has also ended, and
        // selectPage then re-queues the current page and its neighbours on the fresh thread.
        if(mDrawThread.getState() == Thread.State.TERMINATED) {
            // the surface was destroyed before and its threads have ended: new ones take over
            mDrawThread = new DrawThread();
            if(mRenderThread != null && mRenderThread.getState() == Thread.State.TERMINATED) {
                mRenderThread = new PDFRenderThread();
                mRenderThread.setRunning(true);
                mRenderThread.start();
                selectPage(mCurrentPage, mCurrentPageIdx);
            }
        }
        mDrawThread.setRunning(true);
        mDrawThread.start();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The draw thread is stopped first: mRun is cleared, then requestFrame wakes it from its
        // wait so the loop sees the flag and ends; join is retried whenever it is interrupted.
        boolean retry = true;
        mDrawThread.setRunning(false);
        while(retry) {
            try {
                mDrawThread.requestFrame();
                mDrawThread.join();
                retry = false;
            } catch (InterruptedException e) {
            }
        }

        retry = true;
        // mRenderThread must exist here, so setContent has to have run before the surface goes
        // away. A notify is sent only in the WAITING state; from its timed wait the thread returns
        // after at most 50 ms and then sees mRun cleared.
        mRenderThread.setRunning(false);
        while(retry) {
            try {
                if(mRenderThread.getState() == Thread.State.WAITING) {
                    synchronized(mRenderThread) {
                        mRenderThread.notify();
                    }
                }
                mRenderThread.join();
                retry = false;
            } catch (InterruptedException e) {
            }
        }
        
        // The renderer is released only after both threads have joined, so no render call is still
        // using it.
        mPDFRenderer.destroy();
        Log.d(getClass().getName(), "Surface succesfully destroyed....");
    }

    /**
     * singleTap is called on the UI thread from the gesture detector; pageChanged is posted
     * through mHandler to the thread that constructed the view.
     */
    public interface Listener {
        public void singleTap();
        public void pageChanged(int pageNumber, int idx);
    };

    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * Loads new content and shows page 0, subpage 0: the cache is emptied, page (0,0) is queued
     * before its neighbours so it renders first, and only then is the new render thread started.
     */
    public void setContent(PdfActivity.IssueContent content, String pdfPassword) {
        mPassword = pdfPassword;
        mCurrentPage = 0;
        mCurrentPageIdx = 0;
        mPageCount = content.pages.size();
        mOffsetX = 0;
        mInitialLoad = true;

        mContent = content;
        mRenderCache.clear();
        mRenderThread = new PDFRenderThread();
        RenderJob initialRenderJob = new RenderJob(0, 0);
        mRenderThread.renderPage(initialRenderJob);

        cacheNeighborPages();

        mRenderThread.setRunning(true);
        mRenderThread.start();
    }

    /**
     * Jumps straight to a page: zoom is left, the whole cache is dropped and the target is queued
     * before its neighbours. With mPageCount still 0 nothing is queued, so this path does not
     * touch a render thread that setContent has not created.
     */
    public void selectPage(int pageNumber, int pageIdx) {
        Log.d(getClass().getName(), " - select page: "+pageNumber);
        mCurrentPage = pageNumber;
        mCurrentPageIdx = pageIdx;
        mOffsetX = 0;

        if(mState == State.ZOOM) {
            mState = State.SCROLL;
            mCurrentScale = MIN_SCALE_FACTOR;
            mScaleScrollX = 0;
            mScaleScrollY = 0;
            mScaleOffsetX = 0;
            mScaleOffsetY = 0;
            mDrawThread.requestFrame();
        }

        if(mPageCount > 0) {
            mRenderCache.clear();
            RenderJob initialRenderJob = new RenderJob(mCurrentPage, mCurrentPageIdx);
            mRenderThread.renderPage(initialRenderJob);

            cacheNeighborPages();
        }

        // Makes the first preview frame of the target page request a scale-1 sharpen.
        mInitialLoad = true;
        mDrawThread.requestFrame();
    }

    /**
     * Packs page and subpage into one int, e.g. page 3, subpage 2 gives 30002; the two decoders
     * below recover 3 and 2 by division and remainder, which holds while pageIdx stays between 0
     * and 9999.
     */
    private int calculatePageKey(int pageNumber, int pageIdx) {
        return pageNumber * 10000 + pageIdx;
    }

    private int getPageNumberFromKey(int pageKey) {
        return pageKey / 10000;
    }

    private int getPageIdxFromKey(int pageKey) {
        return pageKey % 10000;
    }

    /**
     * Chooses what one frame shows, in this priority: a newly arrived sharpened bitmap, then zoom
     * (bounce or still), then the scroll animation, then the plain viewer. Returns true when an
     * animation needs another frame at once.
     */
    private boolean drawFrame(Canvas canvas) {
        boolean result = false;
        canvas.drawColor(Color.DKGRAY);
        RenderCache.Sharpened sharpened = mRenderCache.getSharpened();
        if(sharpened != null) {
            // A sharpened bitmap for a page that is no longer current is not drawn, but
            // clearSharpened below still moves it to the cached slot.
            if(sharpened.cropedPage.pageNumber == mCurrentPage && sharpened.cropedPage.pageIdx == mCurrentPageIdx) {
                drawSharpenedFrame(canvas, sharpened);
            }
            // Moving the result to the cached slot makes this a one-shot draw, while drawZoomFrame
            // can keep overlaying the same bitmap on later zoom frames.
            mRenderCache.clearSharpened();
        } else if(mState == State.ZOOM) {
            if(mBounceParams.animateBounce) {
                result = animateBounce(canvas);
            } else {
                drawZoomFrame(canvas, mCurrentPage);
            }
        } else if(mAnimateScroll) {
            result = animateScroll(canvas);
        } else {
            drawViewerFrame(canvas);
        }

        return result;
    }

    /**
     * Null until the current page's preview has been decoded and cached; callers that dereference
     * the result assume that has happened.
     */
    private synchronized RenderJob getCurrentRenderJob() {
        return mRenderCache.get(mCurrentPage, mCurrentPageIdx);
    }

    /**
     * Draws the current page fitted and centred, shifted by the drag offsets, plus the neighbour
     * the drag is uncovering; nothing is drawn until the current page has a bitmap.
     */
    private void drawViewerFrame(Canvas canvas) {
        RenderJob renderJob = mRenderCache.get(mCurrentPage, mCurrentPageIdx);
        if(renderJob != null && renderJob.getBitmap() != null) {
            // scale bitmap to fit the screen
            Matrix defToScreenMatrix = new Matrix();
            defToScreenMatrix.setRectToRect(renderJob.getBitmapRect(), mScreenRect, Matrix.ScaleToFit.CENTER);
            // Read before the translate so matrixFields holds the pure fit scale that the subpage
            // branch below uses.
            defToScreenMatrix.getValues(matrixFields);
            defToScreenMatrix.postTranslate(mOffsetX, mOffsetY);
            canvas.drawBitmap(renderJob.getBitmap(), defToScreenMatrix, null);
            // The horizontal offset is tested first; neighbouring pages are looked up at subpage
            // 0, the subpage pageChanged lands on after a horizontal move.
            if(mOffsetX != 0) {
                // we have a horizontal shift towards next or prev page so we need to draw as well
                if(mOffsetX > 0 && mCurrentPage > 0) {
                    RenderJob prevPage = mRenderCache.get(mCurrentPage - 1, 0);
                    if(prevPage != null && prevPage.getBitmap() != null) {
                        // scale bitmap to fit the screen
                        Matrix prevImgMatrix = new Matrix();
                        prevImgMatrix.setRectToRect(prevPage.getBitmapRect(), mScreenRect, Matrix.ScaleToFit.CENTER);
                        // Placed one screen width left of the current page: on a 1080 px wide
                        // screen with mOffsetX 300 it is shifted by -780, so the two pages stay
                        // one screen apart while dragging.
                        prevImgMatrix.postTranslate(mOffsetX - mScreenRect.width(), mOffsetY);
                        canvas.drawBitmap(prevPage.getBitmap(), prevImgMatrix, null);
                    }
                } else if(mOffsetX < 0 && mCurrentPage < mPageCount - 1) {
                    RenderJob nextPage = mRenderCache.get(mCurrentPage + 1, 0);
                    if(nextPage != null && nextPage.getBitmap() != null) {
                        // scale bitmap to fit the screen
                        Matrix nextImgMatrix = new Matrix();
                        nextImgMatrix.setRectToRect(nextPage.getBitmapRect(), mScreenRect, Matrix.ScaleToFit.CENTER);
                        nextImgMatrix.postTranslate(mOffsetX + mScreenRect.width(), mOffsetY);
                        canvas.drawBitmap(nextPage.getBitmap(), nextImgMatrix, null);
                    }
                }
            } else if(mOffsetY != 0) {
                // Vertical neighbours are subpages of the same page, bounded by its subpage count.
                int subpagesCount = mContent.thumbsCount(mCurrentPage);
                // we have a vertical shift towards top or bottom subpage so we need to draw as well
                if(mOffsetY > 0 && mCurrentPageIdx > 0) {
                    RenderJob topPage = mRenderCache.get(mCurrentPage, mCurrentPageIdx - 1);
                    if(topPage != null && topPage.getBitmap() != null) {
                        // scale bitmap to fit the screen
                        Matrix topImgMatrix = new Matrix();
                        topImgMatrix.setRectToRect(topPage.getBitmapRect(), mScreenRect, Matrix.ScaleToFit.CENTER);
                        // Subpages are spaced by the current bitmap's height on screen, e.g. 800
                        // px times a fit scale of 2.4 gives 1920, truncated to whole pixels;
                        // ACTION_UP and onFling animate to the same distance through
                        // transformedHeight.
                        float prevBitmapHeight = renderJob.getBitmapRect().height() * matrixFields[Matrix.MSCALE_Y];
                        topImgMatrix.postTranslate(mOffsetX, mOffsetY - (int)prevBitmapHeight);
                        canvas.drawBitmap(topPage.getBitmap(), topImgMatrix, null);
                    }
                } else if(mOffsetY < 0 && mCurrentPageIdx < subpagesCount - 1) {
                    RenderJob bottomPage = mRenderCache.get(mCurrentPage, mCurrentPageIdx + 1);
                    if(bottomPage != null && bottomPage.getBitmap() != null) {
                        // scale bitmap to fit the screen
                        Matrix bottomImgMatrix = new Matrix();
                        bottomImgMatrix.setRectToRect(bottomPage.getBitmapRect(), mScreenRect, Matrix.ScaleToFit.CENTER);
                        float prevBitmapHeight = renderJob.getBitmapRect().height() * matrixFields[Matrix.MSCALE_Y];
                        bottomImgMatrix.postTranslate(mOffsetX, mOffsetY + (int)prevBitmapHeight);
                        canvas.drawBitmap(bottomPage.getBitmap(), bottomImgMatrix, null);
                    }
                }
            }
            // One sharpen per fresh load; the width and height passed are the job's fitted size,
            // equal to its transformedWidth and transformedHeight.
            if(mInitialLoad) {
                Log.d(getClass().getName(), "Inital load, sharpenning page - page:"+renderJob.getKey());
                mInitialLoad = false;

                float bitmapWidth = renderJob.screenRight - renderJob.screenLeft;
                float bitmapHeight = renderJob.screenBottom - renderJob.screenTop;
                mRenderThread.sharpenPage(
                        mCurrentPage,
                        mCurrentPageIdx,
                        bitmapWidth,
                        bitmapHeight,
                        0,
                        0,
                        MIN_SCALE_FACTOR
                );
            }
        }
    }

    /**
     * Draws the page through the zoom transform and, when a matching sharpened crop is cached,
     * lays it over the page at screen resolution. The matrix is rebuilt from the fields on every
     * frame, so changing them and requesting a frame is enough to move the page.
     */
    private void drawZoomFrame(Canvas canvas, int pageNumber) {
        Log.d(this.getClass().getName(), "drawZoomFrame() requested. ");
        RenderJob renderJob = mRenderCache.get(mCurrentPage, mCurrentPageIdx);

        if(renderJob != null && renderJob.getBitmap() != null) {
            Matrix defToScreenMatrix = new Matrix();
            defToScreenMatrix.setRectToRect(renderJob.getBitmapRect(), mScreenRect, Matrix.ScaleToFit.CENTER);
            defToScreenMatrix.postScale(mCurrentScale, mCurrentScale, mScaleFocusX, mScaleFocusY);
            defToScreenMatrix.postTranslate(mScaleOffsetX, mScaleOffsetY);
            defToScreenMatrix.postTranslate(mScaleScrollX, mScaleScrollY);
            // The translation read back here is the page's top-left on screen at the current
            // scale.
            defToScreenMatrix.getValues(matrixFields);
            mScaleTransX = matrixFields[Matrix.MTRANS_X];
            mScaleTransY = matrixFields[Matrix.MTRANS_Y];
            canvas.drawBitmap(renderJob.getBitmap(), defToScreenMatrix, null);

            RenderCache.Sharpened cSharpened = mRenderCache.getCachedSharpened();
            // The overlay is used only for the same page and exactly the same scale; once a pinch
            // changes the scale it is dropped, and the scaled preview shows until a new sharpen
            // arrives.
            if(cSharpened != null                                       &&
                    cSharpened.cropedPage.pageNumber == mCurrentPage    &&
                    cSharpened.cropedPage.pageIdx == mCurrentPageIdx    &&
                    cSharpened.cropedPage.scale == mCurrentScale) {
                Matrix sharpenedMatrix = new Matrix();
                // The crop is drawn unscaled, shifted by the difference between the page's current
                // translation and the translation it was rendered for, so when the page rests at
                // that translation the crop sits at the view's top-left.
                sharpenedMatrix.postTranslate(mScaleTransX - cSharpened.cropedPage.startX, mScaleTransY - cSharpened.cropedPage.startY);
                Log.d("XXX", "XXX: scaleX: "+mScaleTransX+", sharpenedX: "+cSharpened.cropedPage.startX+", scaleY: "+mScaleTransY+", sharpenedY: "+cSharpened.cropedPage.startY);
                canvas.drawBitmap(cSharpened.bitmap, sharpenedMatrix, null);
            } else {
                mRenderCache.clearCachedSharpened();
            }
        }
    }

    /**
     * Fits the whole sharpened bitmap into the screen, centred, without applying any zoom
     * transform.
     */
    private void drawSharpenedFrame(Canvas canvas, RenderCache.Sharpened sharpened) {
        Log.d(this.getClass().getName(), "drawSharpenedFrame() requested. ");

        if(sharpened.bitmap != null) {
            Matrix defToScreenMatrix = new Matrix();
            RectF rect = new RectF(0, 0, sharpened.bitmap.getWidth(),sharpened.bitmap.getHeight());
            defToScreenMatrix.setRectToRect(rect, mScreenRect, Matrix.ScaleToFit.CENTER);
            canvas.drawBitmap(sharpened.bitmap, defToScreenMatrix, null);
        }
    }

    /**
     * Advances the scroll animation by one frame and draws it. A snap back ends when the offset is
     * within one step of 0, a page change when it is within one step of the full distance, and the
     * offset is then set exactly; returns true while frames remain.
     */
    private boolean animateScroll(Canvas canvas) {
        boolean result = false;
        RenderJob rj = getCurrentRenderJob();

        if(mOffsetX != 0) {
            mAnimationStep *= ANIMATION_ACCELERATION;
            mOffsetX += mAnimationStep;
            // Example: released at 100 with step -20 gives offsets 78, 53.8, 27.18 and then -2.1,
            // where |-2.1| - 29.28 <= 0 ends the snap at 0.
            if(mAnimateToX == 0 &&(Math.abs(mOffsetX) - Math.abs(mAnimationStep)) <= 0) {
                mAnimateScroll = false;
                mOffsetX = 0;
            } else if(Math.abs(mAnimateToX) == mScreenRect.width() && (Math.abs(mOffsetX) + Math.abs(mAnimationStep)) >= Math.abs(mAnimateToX)) {
                mAnimateScroll = false;
                mOffsetX = mAnimateToX;
            }

            drawViewerFrame(canvas);

            // Exact float equality holds because mAnimateToX was assigned straight from
            // mScreenRect.width().
            if(Math.abs(mAnimateToX) == mScreenRect.width() && !mAnimateScroll) {
                // we can reset the matrix beacause we have shifted to next or previous page
                int pageShift;
                // A positive target means the drag went right and uncovered the previous page; a
                // negative one means the next page.
                if(mAnimateToX == mScreenRect.width()) {
                    pageShift = -1;
                } else if(mAnimateToX == -mScreenRect.width()) {
                    pageShift = 1;
                } else {
                    pageShift = 0;
                }
                // The last frame was drawn at the full offset; pageChanged then resets both
                // offsets and moves the current page, so the next frame draws the new page at the
                // same spot, centred.
                pageChanged(mCurrentPage + pageShift, 0);
            } else if(mAnimateScroll) {
                result = true;
            }

        } else if(mOffsetY != 0) {
            mAnimationStep *= ANIMATION_ACCELERATION;
            mOffsetY += mAnimationStep;
            if(mAnimateToY == 0 &&(Math.abs(mOffsetY) - Math.abs(mAnimationStep)) <= 0) {
                mAnimateScroll = false;
                mOffsetY = 0;
            } else if(Math.abs(mAnimateToY) == rj.transformedHeight && (Math.abs(mOffsetY) + Math.abs(mAnimationStep)) >= Math.abs(mAnimateToY)) {
                mAnimateScroll = false;
                mOffsetY = mAnimateToY;
            }

            drawViewerFrame(canvas);

            // The target is compared with the current job's transformedHeight, the value ACTION_UP
            // and onFling store as the vertical target.
            if(Math.abs(mAnimateToY) == rj.transformedHeight && !mAnimateScroll) {
                // we can reset the matrix beacause we have shifted to next or previous page
                int pageIdxShift;
                if(mAnimateToY == rj.transformedHeight) {
                    pageIdxShift = -1;
                } else if(mAnimateToY == -rj.transformedHeight) {
                    pageIdxShift = 1;
                } else {
                    pageIdxShift = 0;
                }
                pageChanged(mCurrentPage, mCurrentPageIdx + pageIdxShift);
            } else if(mAnimateScroll) {
                result = true;
            }
        } else {
            result = true;
        }
        return result;
    }

    /** Animates the bounce effect that occures when scale > 1 and puts back the bitmap inside allowable scroll area */
    private boolean animateBounce(Canvas canvas) {
        // Plays one bounce frame: the step subtracted is the one invalidate computed on the
        // previous frame, so the first frame after animateBounce moves nothing. When invalidate
        // reports the end, a scale at the minimum returns the view to SCROLL, and a larger scale
        // asks for one more frame.
        boolean result = false;
        if(mBounceParams.animateBounce) {
            mScaleScrollY -= mBounceParams.getAnimationStepY();
            mScaleScrollX -= mBounceParams.getAnimationStepX();
            if(mBounceParams.invalidate()) {
                drawZoomFrame(canvas, mCurrentPage);
                result = true;
            } else {
                mBounceParams.animateBounce = false;
                if(mCurrentScale <= MIN_SCALE_FACTOR) {
                    // we have animated to min scaling, let's return to scrolling mode
                    mState = State.SCROLL;
                    drawZoomFrame(canvas, mCurrentPage);
                } else {
                    drawZoomFrame(canvas, mCurrentPage);
                    result = true;
                }
            }
        } else {
            drawZoomFrame(canvas, mCurrentPage);
        }

        return result;
    }

    /**
     * Works out where the zoomed page must rest so no empty band shows: on each axis a page
     * smaller than the screen is centred, a larger page with a gap at its start is aligned to 0,
     * one with a gap at its end is aligned to the far screen edge, and otherwise it stays. Starts
     * the bounce there and returns the rounded target.
     */
    private Point checkPageScrollForAnimation() {
        float animateToX;
        float animateToY;
        RenderJob rj = getCurrentRenderJob();
        float pageLeft      = mScaleTransX                              ;
        float pageRight     = mScaleTransX + rj.transformedWidth*mCurrentScale  ;
        float pageTop       = mScaleTransY                              ;
        float pageBottom    = mScaleTransY + rj.transformedHeight*mCurrentScale ;

        if(pageTop > 0) {
            if(rj.transformedHeight*mCurrentScale < mScreenRect.height()) {
                animateToY = (mScreenRect.height() - (pageBottom - pageTop))/2;
            } else {
                animateToY = 0;
            }
        } else if(pageBottom < mScreenRect.bottom) {
            if(rj.transformedHeight*mCurrentScale < mScreenRect.height()) {
                animateToY = (mScreenRect.height() - (pageBottom - pageTop))/2;
            } else {
                // Example: screen bottom 1920 and a scaled page 3000 high with its top at -1500,
                // so its bottom is at 1500; the target top is -1500 + 420 = -1080, putting the
                // bottom on 1920.
                animateToY = pageTop + (mScreenRect.bottom - pageBottom);
            }
        } else {
            animateToY = mScaleTransY;
        }

        if(pageLeft > 0) {
            if(rj.transformedWidth*mCurrentScale < mScreenRect.width()) {
                animateToX = (mScreenRect.width() - (pageRight - pageLeft))/2;
            } else {
                animateToX = 0;
            }
        } else if(pageRight < mScreenRect.right) {
            if(rj.transformedWidth*mCurrentScale < mScreenRect.width()) {
                animateToX = (mScreenRect.width() - (pageRight - pageLeft))/2;
            } else {
                animateToX = pageLeft + (mScreenRect.right - pageRight);
            }
        } else {
            animateToX = mScaleTransX;
        }

        // The bounce runs from the current translation to the target; a page already in place
        // gives zero distances, and the bounce ends on its first frame.
        mBounceParams.animateBounce(mScaleTransX, mScaleTransY, animateToX, animateToY);
        return new Point((int)animateToX, (int)animateToY);
    }

    /**
     * Makes the given page current: offsets reset, a scale-1 sharpen is requested at once if its
     * preview is cached or deferred through mWaitingForSharpenning, and the new neighbours are
     * queued. Synchronized on the view, like onTouchEvent, so a page change from the draw thread
     * and a touch do not interleave.
     */
    private synchronized void pageChanged(int pageNumber, int pageIdx) {
        Log.d(this.getClass().getName(), " - page changed: "+pageNumber);
        mCurrentPage = pageNumber;
        mCurrentPageIdx = pageIdx;
        mOffsetX = 0;
        mOffsetY = 0;

        RenderJob rj = getCurrentRenderJob();
        if(rj != null) {
            float bitmapWidth = rj.transformedWidth;
            float bitmapHeight = rj.transformedHeight;
            mRenderThread.sharpenPage(
                    mCurrentPage,
                    mCurrentPageIdx,
                    bitmapWidth,
                    bitmapHeight,
                    0,
                    0,
                    MIN_SCALE_FACTOR
            );
            mWaitingForSharpenning = false;
        } else {
            mWaitingForSharpenning = true;
            Log.w(this.getClass().getName(), "No render job found for a current page.");
        }

        cacheNeighborPages();
        if(mListener!=null) {
            // The runnable reads the fields when it runs on the handler's thread, so it reports
            // whichever page is current at that moment.
            mHandler.post(new Runnable() {
                public void run() {
                    mListener.pageChanged(mCurrentPage, mCurrentPageIdx);
                }
            });
        }
    }

    /**
     * Queues previews for up to two pages on each side at subpage 0 and up to two subpages above
     * and below in the current page, clipped to valid ranges; renderPage skips any already cached
     * or queued. The queue is first in, first out, so right pages render before left ones, e.g.
     * page 0 of 5 queues pages 1 and 2 only.
     */
    private void cacheNeighborPages() {
        int p;

        // horizontally right neighbors
        for(p=mCurrentPage+1; p<=mCurrentPage+PRECACHE_PAGES_COUNT && p < mPageCount; p++) {
            RenderJob rJob = new RenderJob(p, 0);
            mRenderThread.renderPage(rJob);
            Log.d(this.getClass().getName(), "Prerendering right page: " + rJob.getKey());
        }

        // horizontally left neighbors
        for(p=mCurrentPage-1; p>=mCurrentPage-PRECACHE_PAGES_COUNT && p>=0; p--) {
            RenderJob rJob = new RenderJob(p, 0);
            mRenderThread.renderPage(rJob);
            Log.d(this.getClass().getName(), "Prerendering left page: " + rJob.getKey());
        }

        int thumbsCount = mContent.thumbsCount(mCurrentPage);
        int idx;
        if(thumbsCount > 1) {
            // vertically bottom neighbors
            for(idx=mCurrentPageIdx+1; idx<=mCurrentPageIdx+PRECACHE_SUBPAGES_COUNT && idx < thumbsCount; idx++) {
                RenderJob rJob = new RenderJob(mCurrentPage, idx);
                mRenderThread.renderPage(rJob);
                Log.d(this.getClass().getName(), "Prerendering bottom page: " + rJob.getKey());
            }

            // vertically top neighbors
            for(idx=mCurrentPageIdx-1; idx>=mCurrentPageIdx-PRECACHE_SUBPAGES_COUNT && idx >= 0; idx--) {
                RenderJob rJob = new RenderJob(mCurrentPage, idx);
                mRenderThread.renderPage(rJob);
                Log.d(this.getClass().getName(), "Prerendering top page: " + rJob.getKey());
            }
        }
    }

    /**
     * Called when a zoom gesture ends: starts the bounce back into bounds and, above the minimum
     * scale, requests a crop rendered at the bounce target and current scale, so it lines up once
     * the bounce settles. At the minimum scale only the bounce runs, which ends in SCROLL state.
     */
    public void sharpenPage() {
        RenderJob currentRJ = getCurrentRenderJob();
        if(mCurrentScale > MIN_SCALE_FACTOR) {
            Point endPoint = checkPageScrollForAnimation();
            mDrawThread.requestFrame();
            mRenderThread.sharpenPage(
                    mCurrentPage,
                    mCurrentPageIdx,
                    currentRJ.transformedWidth,
                    currentRJ.transformedHeight,
                    endPoint.x,
                    endPoint.y,
                    mCurrentScale
            );
        } else {
            checkPageScrollForAnimation();
            mDrawThread.requestFrame();
        }
    }

    public boolean mTouchMoved = false;
    /**
     * The scale detector sees every event first; while a pinch is in progress neither the gesture
     * detector nor the drag handling below runs. Synchronized on the view, like pageChanged.
     */
    @Override
    synchronized public boolean onTouchEvent(MotionEvent ev)  {
        float dX;
        float dY;
        boolean result = true;
        float pageLeft;
        float pageTop;
        float pageBottom;
        float pageRight;
        RenderJob currentRJ;
        mScaleDetector.onTouchEvent(ev);
        if(!mScaleDetector.isInProgress()) {
            // An event the gesture detector consumes, such as a fling that starts an animation or
            // a double tap, skips the drag handling below.
            if(mGestureDetector.onTouchEvent(ev)) {
                // gesture detector consumed the event
                return result;
            }

            switch(ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN: {
                    Log.d(this.getClass().getName(), "TOUCHEVENT - ACTION_DOWN called");
                    mTouchMoved = false;
                    // Touching during an animation stops it where it is; a running bounce is
                    // instead finished at once, since reset moves the page straight to its target.
                    if (mAnimateScroll) {
                        // user touched the screen while previous scroll animation was running -> stop it immediately
                        mAnimateScroll = false;
                    }

                    if (mBounceParams.animateBounce) {
                        // user touched the screen while previous bounce animation was running -> stop it immediately
                        mBounceParams.animateBounce = false;
                        mBounceParams.reset();
                    }

                    // reset all init params
                    mActionDownX = ev.getX();
                    // Offsets and animation targets are cleared so each drag starts from the
                    // resting page.
                    mActionDownY = ev.getY();
                    mOffsetX = 0;
                    mOffsetY = 0;
                    mAnimateToX = 0;
                    mAnimateToY = 0;
                    mAnimationStep = 0;
                    mScrollLock = LOCK_NOT_SET;

                    // The finished drag is folded into the offset, so this drag's mScaleScrollX,
                    // measured from the new down point, adds to where the page was left.
                    if(mState == State.ZOOM) {
                        // update the scroll values
                        mScaleOffsetX += mScaleScrollX;
                        mScaleOffsetY += mScaleScrollY;
                    }

                    // Read once here so the whole touch uses one subpage count.
                    subpagesCountForCurrentPage = mContent.thumbsCount(mCurrentPage);
                }
                break;
                case MotionEvent.ACTION_UP: {
                    Log.d(this.getClass().getName(), "TOUCHEVENT - ACTION_UP called");
                    // A touch that never moved is left as a tap: no snap or bounce runs, and false
                    // is returned.
                    if(!mTouchMoved) {
                        mTouchMoved = true;
                        result = false;
                        return result;
                    }
                    if(mState == State.ZOOM) {
                        // A zoomed release bounces the page into bounds and requests a sharpened
                        // crop.
                        sharpenPage();
                    } else if(mOffsetX != 0 || mOffsetY != 0) {
                        mAnimateScroll = true;
                        RenderJob rj = getCurrentRenderJob();
                        // Past half the screen width towards an existing page the animation
                        // completes the change; otherwise it returns to 0. Example: on a 1080 px
                        // screen an offset of -600 is beyond -540, so a page that is not the last
                        // animates to -1080 and the next page becomes current.
                        if (mOffsetX > 0) {
                            // check if we have scrolled over to the previous page
                            if(mCurrentPage > 0 && mOffsetX >= mScreenRect.width()/2) {
                                mAnimationStep = ANIMATION_INIT_VELOCITY;
                                mAnimateToX = mScreenRect.width();
                            } else {
                                mAnimationStep = -ANIMATION_INIT_VELOCITY;
                                mAnimateToX = 0;
                            }
                        } else if (mOffsetX < 0) {
                            // check if we have scrolled over to the next page
                            if(mCurrentPage < mPageCount - 1 && mOffsetX <= -mScreenRect.width()/2) {
                                mAnimationStep = -ANIMATION_INIT_VELOCITY;
                                mAnimateToX = -mScreenRect.width();
                            } else {
                                mAnimationStep = ANIMATION_INIT_VELOCITY;
                                mAnimateToX = 0;
                            }
                        } else if(rj == null) {
                            // the page has not been rendered yet: there is nothing to scroll
                            mAnimateScroll = false;
                            // Without a cached job there is no subpage height to animate to, so
                            // the vertical drag is dropped.
                            mOffsetY = 0;
                        } else if(mOffsetY > 0) {
                            // The threshold is half the screen height, while the target is the
                            // subpage's fitted height, the distance drawViewerFrame places
                            // subpages apart.
                            if(mCurrentPageIdx > 0 && mOffsetY >= mScreenRect.height()/2) {
                                mAnimationStep = ANIMATION_INIT_VELOCITY;
                                mAnimateToY = rj.transformedHeight;
                            } else {
                                mAnimationStep = -ANIMATION_INIT_VELOCITY;
                                mAnimateToY = 0;
                            }
                        } else if(mOffsetY < 0) {
                            if(mCurrentPageIdx < subpagesCountForCurrentPage - 1 && mOffsetY <= -mScreenRect.height()/2) {
                                mAnimationStep = -ANIMATION_INIT_VELOCITY;
                                mAnimateToY = -rj.transformedHeight;
                            } else {
                                mAnimationStep = ANIMATION_INIT_VELOCITY;
                                mAnimateToY = 0;
                            }
                        }

                        // add another frame for animation ...
                        mDrawThread.requestFrame();
                    }
                }
                break;
                case MotionEvent.ACTION_MOVE: {
                    Log.d(this.getClass().getName(), "TOUCHEVENT - ACTION_MOVE called.");
                    // Drag distance from the down point, not from the previous move event.
                    dX = ev.getX() - mActionDownX;
                    dY = ev.getY() - mActionDownY;
                    mTouchMoved = true;

                    if(mState == State.SCROLL) {
                        // With several subpages the first axis to pass 20 px wins, horizontal
                        // tested first, and until then neither offset changes; a page with one
                        // subpage locks horizontally at once.
                        if(mScrollLock == LOCK_NOT_SET) {
                            if(subpagesCountForCurrentPage > 1) {
                                if (Math.abs(dX) > MIN_MOVE_TRASH) {
                                    // user has dragged horizontally
                                    mScrollLock = LOCK_X;
                                } else if (Math.abs(dY) > MIN_MOVE_TRASH) {
                                    // user has dragged vertically
                                    mScrollLock = LOCK_Y;
                                }
                            } else {
                                mScrollLock = LOCK_X;
                            }
                        }

                        if(mScrollLock == LOCK_X) {
                            mOffsetX = dX;
                            mOffsetY = 0;
                        } else if(mScrollLock == LOCK_Y) {
                            mOffsetY = dY;
                            mOffsetX = 0;
                        }
                    } else {
                        // In ZOOM both axes follow the finger.
                        mOffsetX = dX;
                        mOffsetY = dY;
                    }

                    // Rubber band: when the moved page edge, taken as the last drawn translation
                    // plus this drag, passes the page's fitted bounds at scale 1, the drag on that
                    // axis is cut by a third of the overshoot, so the page lags behind the finger.
                    if(mState == State.ZOOM) {
                        currentRJ = getCurrentRenderJob();
                        pageLeft        = mScaleTransX + dX                            ;
                        pageTop         = mScaleTransY + dY                            ;
                        pageRight       = mScaleTransX + dX + currentRJ.transformedWidth*mCurrentScale  ;
                        pageBottom      = mScaleTransY + dY + currentRJ.transformedHeight*mCurrentScale ;

                        if(pageLeft > currentRJ.screenLeft) {
                            dX = dX - ((pageLeft - currentRJ.screenLeft)/3);
                        }
                        if(pageTop > currentRJ.screenTop) {
                            dY = dY - ((pageTop - currentRJ.screenTop)/3);
                        }
                        if(pageRight < currentRJ.screenRight) {
                            dX = dX + ((currentRJ.screenRight - pageRight)/3);
                        }
                        if(pageBottom < currentRJ.screenBottom) {
                            dY = dY + ((currentRJ.screenBottom - pageBottom)/3);
                        }
                    }

                    mScaleScrollX = dX;
                    mScaleScrollY = dY;
                    // Every move redraws; in ZOOM the new scroll goes into the next drawZoomFrame
                    // matrix.
                    mDrawThread.requestFrame();
                }
                break;
                default:
                    result = true;
            }
        }

        return result;
    }

    /**
     * Draws a frame whenever one is requested and keeps drawing while drawFrame reports an
     * animation; otherwise it waits on its own monitor until requestFrame notifies it or the
     * surface is destroyed.
     */
    class DrawThread extends Thread {
        private SurfaceHolder mSurfaceHolder = null;
        private boolean mRun = false;

        /**
         * mDrawAnotherFrame records a request; it is cleared at the top of each pass, before
         * drawing, so a request made while a frame is being drawn causes one more frame.
         */
        private Object mDrawAnotherFrameLock = new Object();
        private boolean mDrawAnotherFrame = false;

        public DrawThread(){
            mSurfaceHolder = getHolder();
        }

        public void setRunning(boolean run) {
            this.mRun = run;
        }

        /**
         * Called from the UI, render and draw threads; sets the flag, then notifies under the
         * thread's own monitor, which is where run waits.
         */
        public void requestFrame() {
            synchronized (mDrawAnotherFrameLock) {
                mDrawAnotherFrame = true;
            }
            synchronized(this) {
                this.notify();
            }

            Log.d(this.getClass().getName(), "Frame requested.");
        }

        @Override
        public void run() {
            Canvas c;
            boolean animateNextFrame;
            boolean drawAnotherFrame;
            while (mRun) {
                synchronized (mDrawAnotherFrameLock) {
                    mDrawAnotherFrame = false;
                }
                c = null;
                animateNextFrame = false;
                try {
                    // The frame is drawn while holding the holder's monitor and posted in finally,
                    // so the canvas is released even when drawing throws.
                    c = mSurfaceHolder.lockCanvas();
                    synchronized (mSurfaceHolder) {
                        animateNextFrame = drawFrame(c);
                    }
                } finally {
                    if (c != null) {
                        mSurfaceHolder.unlockCanvasAndPost(c);
                    }
                }

                // Another pass is needed when the frame was part of an animation or when a request
                // came in during drawing.
                synchronized (mDrawAnotherFrameLock) {
                    if(animateNextFrame || mDrawAnotherFrame) {
                        drawAnotherFrame = true;
                    } else {
                        drawAnotherFrame = false;
                    }
                }

                if(!drawAnotherFrame) {
                    try {
                        Log.d(this.getClass().getName(), "No more frames - going to waiting state.");
                        synchronized(this) {
                            // checked under the lock that requestFrame notifies under: no request or stop is missed
                            if(mRun && !mDrawAnotherFrame) {
                                this.wait();
                            }
                        }
                    } catch (InterruptedException e) {
                    }
                }
            }
        }
    }

    /**
     * SCROLL shows fitted pages that drags can change; ZOOM shows the scaled page with a bounce on
     * release.
     */
    private enum State {
        SCROLL,
        ZOOM
    }

    class TGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling (MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            Log.d(this.getClass().getName(), "TOUCHEVENT - FLING called");
            RenderJob rj;
            boolean consumed = true;
            // Flings are not handled while zoomed; the event falls through to the drag handling.
            if(mState == State.ZOOM) {
                consumed = false;
            } else {
                float distanceX = e2.getX() - e1.getX();
                float distanceY = e2.getY() - e1.getY();
                // Needs a swipe of at least a tenth of the screen, a speed above
                // MIN_FLING_VELOCITY and a horizontal drag in progress, tested before the vertical
                // case. A fling handled here replaces the half-screen rule in ACTION_UP, because a
                // consumed event skips that code.
                if (Math.abs(distanceX) >= mScreenRect.width()/10 && Math.abs(velocityX) > MIN_FLING_VELOCITY && mOffsetX != 0) {
                    mAnimateScroll = true;
                    if (mOffsetX > 0) {
                        // check if we can fling over to the previous page
                        if(mCurrentPage > 0) {
                            // The fling speed raises the start step: velocityX 2500 gives 20 + 50
                            // = 70 px per frame before acceleration.
                            mAnimationStep = ANIMATION_INIT_VELOCITY + (velocityX / 50);
                            mAnimateToX = mScreenRect.width();
                        } else {
                            mAnimationStep = -ANIMATION_INIT_VELOCITY;
                            mAnimateToX = 0;
                        }
                    } else if (mOffsetX < 0) {
                        // check if we can fling over to the next page
                        if(mCurrentPage < mPageCount - 1) {
                            // A leftward fling has negative velocity, e.g. -2500 gives -20 - 50 =
                            // -70.
                            mAnimationStep = -ANIMATION_INIT_VELOCITY + (velocityX / 50);
                            mAnimateToX = -mScreenRect.width();
                        } else {
                            mAnimationStep = ANIMATION_INIT_VELOCITY;
                            mAnimateToX = 0;
                        }
                    }
                    // add another frame for animation ...
                    mDrawThread.requestFrame();
                } else if (Math.abs(distanceY) >= mScreenRect.height()/10 && Math.abs(velocityY) > MIN_FLING_VELOCITY && mOffsetY != 0 && getCurrentRenderJob() != null) {
                    // The vertical case also requires a cached job, because its target is that
                    // job's transformedHeight.
                    mAnimateScroll = true;
                    rj = getCurrentRenderJob();
                    if (mOffsetY > 0) {
                        // check if we can fling over to the previous subpage
                        if(mCurrentPageIdx > 0) {
                            mAnimationStep = ANIMATION_INIT_VELOCITY + (velocityY / 50);
                            mAnimateToY = rj.transformedHeight;
                        } else {
                            mAnimationStep = -ANIMATION_INIT_VELOCITY;
                            mAnimateToY = 0;
                        }
                    } else if (mOffsetY < 0) {
                        // check if we can fling over to the next subpage
                        if(mCurrentPageIdx < mContent.thumbsCount(mCurrentPage) - 1) {
                            mAnimationStep = -ANIMATION_INIT_VELOCITY + (velocityY / 50);
                            mAnimateToY = -rj.transformedHeight;
                        } else {
                            mAnimationStep = ANIMATION_INIT_VELOCITY;
                            mAnimateToY = 0;
                        }
                    }
                    // add another frame for animation ...
                    mDrawThread.requestFrame();
                } else {
                    consumed = false;
                }
            }

            return consumed;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            Log.d(this.getClass().getName(), "TOUCHEVENT - DOUBLE TAP called");
            // Double tap toggles zoom: in SCROLL it zooms to 2x around the tap point, in ZOOM it
            // returns to the fitted view.
            if(mState == State.SCROLL) {
                mState = State.ZOOM;
                mCurrentScale = 2;
                mScaleScrollX = 0;
                mScaleScrollY = 0;
                mScaleOffsetX = 0;
                mScaleOffsetY = 0;
                mScaleFocusX = e.getX();
                mScaleFocusY = e.getY();
                mDrawThread.requestFrame();
                // The page translation is computed here from fit and scale rather than waiting for
                // a zoom frame, because sharpenPage reads mScaleTransX/Y to plan the bounce and
                // the crop.
                Matrix defToScreenMatrix = new Matrix();
                RenderJob rj = mRenderCache.get(mCurrentPage, mCurrentPageIdx);
                if (rj != null) {
                    defToScreenMatrix.setRectToRect(rj.getBitmapRect(), mScreenRect, Matrix.ScaleToFit.CENTER);
                    defToScreenMatrix.postScale(mCurrentScale, mCurrentScale, mScaleFocusX, mScaleFocusY);
                    defToScreenMatrix.getValues(matrixFields);
                    mScaleTransX = matrixFields[Matrix.MTRANS_X];
                    mScaleTransY = matrixFields[Matrix.MTRANS_Y];

                    sharpenPage();
                }
            } else if(mState == State.ZOOM) {
                mState = State.SCROLL;
                mCurrentScale = MIN_SCALE_FACTOR;
                mScaleScrollX = 0;
                mScaleScrollY = 0;
                mScaleOffsetX = 0;
                mScaleOffsetY = 0;
                mDrawThread.requestFrame();
            }

            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if(mListener!=null) {
                mListener.singleTap();
            }
            // Returning false leaves the tap unconsumed.
            return false;
        }
    }

    class TScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            Log.d(this.getClass().getName(), "TOUCHEVENT - SCALE BEGIN called");
            RenderJob currentRJ;
            float fullWidth;
            float rX;
            float fullHeight;
            float rY;
            boolean consumed = true;
            // A pinch enters ZOOM only from a resting scroll view: no animation running and no
            // horizontal drag.
            if(mState == State.SCROLL && !mAnimateScroll && mOffsetX == 0) {
                mState = State.ZOOM;
                mScaleFocusX = detector.getFocusX();
                mScaleFocusY = detector.getFocusY();
                mScaleOffsetX = 0;
                mScaleOffsetY = 0;
                mScaleScrollX = 0;
                mScaleScrollY = 0;
            } else if(mState == State.ZOOM) {
                // When already zoomed, the pinch focus becomes the point of the fitted page under
                // the fingers, since the matrix scales the fitted page around mScaleFocusX/Y.
                // Example: fitted width 1000, scale 2, page left at -500 and focus at 500 give rX
                // 0.5, so the pivot is screenLeft + 500.
                currentRJ = getCurrentRenderJob();
                fullWidth = currentRJ.transformedWidth*mCurrentScale;
                rX = (-mScaleTransX + detector.getFocusX())/fullWidth;
                mScaleFocusX = currentRJ.transformedWidth*rX + currentRJ.screenLeft;
                fullHeight = currentRJ.transformedHeight*mCurrentScale;
                rY = (-mScaleTransY + detector.getFocusY())/fullHeight;
                mScaleFocusY = currentRJ.transformedHeight*rY + currentRJ.screenTop;
                mScaleScrollX = 0;
                mScaleScrollY = 0;
            } else {
                consumed = false;
            }
            return consumed;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            Log.d(this.getClass().getName(), "TOUCHEVENT - SCALE called");
            float scaleFactor = detector.getScaleFactor();
            // getScaleFactor is the change since the previous scale event, so the product tracks
            // the total zoom; the result is clamped to 1..10.
            mCurrentScale *= scaleFactor;

            if(mCurrentScale > MAX_SCALE_FACTOR) {
                mCurrentScale = MAX_SCALE_FACTOR;
            } else if(mCurrentScale < MIN_SCALE_FACTOR) {
                mCurrentScale = MIN_SCALE_FACTOR;
            }

            // The offset is how far the fingers' focus has moved from the pivot, so the page
            // follows the moving pinch; it replaces any offset left from earlier drags.
            mScaleOffsetX = detector.getFocusX() - mScaleFocusX;
            mScaleOffsetY = detector.getFocusY() - mScaleFocusY;
            mDrawThread.requestFrame();

            // Marks the touch as moved, so ACTION_UP treats the end of the pinch as a release and
            // bounces.
            mTouchMoved = true;

            return true;
        }
        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            Log.d(this.getClass().getName(), "TOUCHEVENT - SCALE END called");
        }
    }

    /**
     * Holds render jobs by page key plus two slots for sharpened results: mSharpened is a fresh
     * result waiting to be drawn once, mCachedSharpened the last one moved out, which zoom frames
     * overlay. Map access goes through mCacheLock; the two slots are plain fields.
     */
    private class RenderCache {
        private Object mCacheLock;
        private int mCapacity;
        private HashMap<Integer, RenderJob> mCache;
        private Sharpened mSharpened;
        private Sharpened mCachedSharpened;

        /**
         * The request that produced a bitmap travels with it, so drawing code can check page,
         * scale and crop start.
         */
        public class Sharpened {
            public CropedPage cropedPage;
            public Bitmap bitmap;
        }

        public RenderCache(int capacity) {
            mCacheLock = new Object();
            mCapacity = capacity;
            mCache = new HashMap<>(mCapacity);
        }

        /**
         * Replaces an entry with the same key. A new key in a full cache first evicts, measured
         * from the current page: other pages' entries that are not subpage 0, pages more than two
         * away, and current-page subpages more than two away. If none qualify the entry is still
         * added, so the map can grow past mCapacity.
         */
        public void add(RenderJob renderJob) {
            int key = renderJob.getKey();
            synchronized (mCacheLock) {
                if(mCache.containsKey(key)) {
                    mCache.remove(key);
                    mCache.put(key, renderJob);
                    Log.d(this.getClass().getName(), "Item replaced in cache: "+key);
                } else {
                    if(mCache.size() == mCapacity) {
                        Log.d(this.getClass().getName(), "RMM: Page cache is full, removing item ...");
                        List<Integer> removeQueue = new ArrayList<>();
                        // Keys are collected first and removed after the loop, since removing from
                        // a HashMap while iterating its keySet throws
                        // ConcurrentModificationException.
                        for(int k : mCache.keySet()) {
                            int page = getPageNumberFromKey(k);
                            int idx = getPageIdxFromKey(k);

                            if(mCurrentPage != page && idx != 0) {
                                Log.d(this.getClass().getName(), "RMM: Diagonal page added for removing "+k);
                                removeQueue.add(k);
                            } else if((mCurrentPage != page && Math.abs(mCurrentPage - page) > PRECACHE_PAGES_COUNT)) {
                                Log.d(this.getClass().getName(), "RMM: Far horizontal neighbor added for removing  "+k);
                                removeQueue.add(k);
                            } else if(mCurrentPage == page && Math.abs(mCurrentPageIdx - idx) > PRECACHE_SUBPAGES_COUNT) {
                                Log.d(this.getClass().getName(), "RMM: Far vertical neighbor added for removing  "+k);
                                removeQueue.add(k);
                            }
                        }

                        for(int k : removeQueue) {
                            mCache.remove(k);
                            Log.d(this.getClass().getName(), "Removed item: "+k);
                        }
                    }
                    mCache.put(key, renderJob);
                    Log.d(this.getClass().getName(), "Item added to cache: "+key);
                }
            }
        }

        /**
         * Makes a scale-1 sharpened bitmap the page's full-resolution image, only if the page is
         * still cached; every cached job first loses its full-resolution bitmap, so at most one
         * job holds one and the rest draw their previews.
         */
        public void bindSharpened(int pageNumber, int pageIdx, Bitmap bitmap) {
            synchronized (mCacheLock) {
                int key = calculatePageKey(pageNumber, pageIdx);
                if(mCache.containsKey(key)) {
                    // full resolution bitmaps of all cached render jobs are dropped to free memory
                    for(int k : mCache.keySet()) {
                        RenderJob rj = mCache.get(k);
                        rj.freeBitmap();
                    }

                    RenderJob rj = mCache.get(key);
                    rj.setFullResolutionBitmap(bitmap);
                    Log.d(this.getClass().getName(), "Sharpened binded: " + key);
                }
            }
        }

        /**
         * Null when the page is not cached.
         */
        public RenderJob get(int pageNumber, int pageIdx) {
            synchronized (mCacheLock) {
                int key = calculatePageKey(pageNumber, pageIdx);
                return mCache.get(key);
            }
        }

        /**
         * Lookup by a key built with calculatePageKey, as renderPage uses.
         */
        public RenderJob get(int key) {
            synchronized (mCacheLock) {
                return mCache.get(key);
            }
        }

        public boolean contains(RenderJob renderJob) {
            synchronized (mCacheLock) {
                int key = renderJob.getKey();
                return mCache.containsKey(key);
            }
        }

        public void clear() {
            synchronized (mCacheLock) {
                mCache.clear();
            }
        }

        /**
         * Always fills the pending slot; a result rendered at exactly scale 1 is also bound to its
         * page, so the plain viewer keeps drawing it after the one-shot frame.
         */
        public void addSharpened(CropedPage cropedPage, Bitmap bitmap) {
            mSharpened = new Sharpened();
            mSharpened.cropedPage = cropedPage;
            mSharpened.bitmap = bitmap;

            if(cropedPage.scale == MIN_SCALE_FACTOR) {
                bindSharpened(cropedPage.pageNumber, cropedPage.pageIdx, bitmap);
            }
        }

        public Sharpened getSharpened() {
            return mSharpened;
        }

        public Sharpened getCachedSharpened() {
            return mCachedSharpened;
        }

        /**
         * Moves the pending result into the cached slot and empties the pending one.
         */
        public void clearSharpened() {
            mCachedSharpened = mSharpened;
            mSharpened = null;
        }

        public void clearCachedSharpened() {
            mCachedSharpened = null;
        }

        /**
         * Called after a layout change so every job's fitted bounds match the new screen.
         */
        public void recalculateScCoords() {
            synchronized (mCacheLock) {
                for(int k : mCache.keySet()) {
                    RenderJob rj = mCache.get(k);
                    rj.recalculateScCoords();
                }
            }
        }
    }

    /**
     * One page or subpage: its thumbnail preview, an optional full-resolution bitmap, and where
     * the better of the two sits when fitted and centred on the screen.
     */
    private class RenderJob {
        public int pageNumber;
        public int pageIdx;
        private Bitmap fullResBitmap;
        private Bitmap previewBitmap;
        /**
         * Fitted bounds at scale 1, set by recalculateScCoords; the zoom code treats them as the
         * edges the page should not leave.
         */
        public float screenLeft;
        public float screenRight;
        public float screenTop;
        public float screenBottom;
        /**
         * Size of the bitmap once fitted to the screen.
         */
        public float transformedWidth;
        public float transformedHeight;

        public RenderJob(int pNumber, int pIdx) {
            this.pageNumber = pNumber;
            this.pageIdx = pIdx;
            fullResBitmap = null;
            previewBitmap = null;
        }

        private int getKey() {
            return calculatePageKey(pageNumber, pageIdx);
        }

        /**
         * Full resolution wins over the preview; null when neither is set.
         */
        public Bitmap getBitmap() {
            if(fullResBitmap != null) {
                return fullResBitmap;
            } else if(previewBitmap != null) {
                return previewBitmap;
            } else {
                return null;
            }
        }

        /**
         * A new rectangle on each call, sized like getBitmap's result; null when there is no
         * bitmap.
         */
        public RectF getBitmapRect() {
            if(fullResBitmap != null) {
                return new RectF(0, 0, fullResBitmap.getWidth(), fullResBitmap.getHeight());
            } else if(previewBitmap != null) {
                return new RectF(0, 0, previewBitmap.getWidth(), previewBitmap.getHeight());
            } else {
                return null;
            }
        }

        /**
         * Drops only the full-resolution bitmap; the fitted bounds are not recomputed here.
         */
        public void freeBitmap() {
            fullResBitmap = null;
        }

        public void setPreviewBitmap(Bitmap bitmap) {
            previewBitmap = bitmap;
            recalculateScCoords();
        }

        public void setFullResolutionBitmap(Bitmap bitmap) {
            fullResBitmap = bitmap;
            recalculateScCoords();
        }

        /**
         * Fits the current bitmap into the screen, centred and keeping its aspect, and stores the
         * result. Example: 600x800 on 1080x1920 scales by 1.8, giving 1080x1440 with screenLeft 0,
         * screenRight 1080, screenTop 240 and screenBottom 1680.
         */
        private synchronized void recalculateScCoords() {
            Bitmap bitmap = getBitmap();
            if(bitmap == null) {
                return;
            }

            // scale bitmap to fit the screen
            Matrix defToScreenMatrix = new Matrix();
            float[] matrixParameters = new float[9];
            // Blocks the caller, usually the render thread, in 20 ms sleeps until onLayout has set
            // the screen rectangle.
            while(mScreenRect == null) {
                try {
                    Log.d(this.getClass().getName(), "We are to fast, onLayout has not been triggered jet. Sleeping for 20ms...");
                    Thread.sleep(20);
                } catch (InterruptedException e) {}
            }
            defToScreenMatrix.setRectToRect(getBitmapRect(), mScreenRect, Matrix.ScaleToFit.CENTER);
            defToScreenMatrix.getValues(matrixParameters);

            Log.d(this.getClass().getName(), "Calculating current draw dimensions. width: "+bitmap.getWidth()+ ", height: "+bitmap.getHeight()+", matrixParameters[Matrix.MSCALE_X]: "+matrixParameters[Matrix.MSCALE_X]+", matrixParameters[Matrix.MSCALE_Y]"+matrixParameters[Matrix.MSCALE_Y]);

            // the final dimensions of the bitmap are calculated by dimensions of the bitmap multiplied by the "scale" matrix factor
            transformedWidth = bitmap.getWidth() * matrixParameters[Matrix.MSCALE_X];
            transformedHeight = bitmap.getHeight() * matrixParameters[Matrix.MSCALE_Y];
            // The bounds are relative to the view, derived from its width and height.
            screenLeft = (mScreenRect.width() - transformedWidth)/2;
            screenRight = mScreenRect.width() - screenLeft;
            screenTop = (mScreenRect.height() - transformedHeight)/2;
            screenBottom = mScreenRect.height() - screenTop;
        }
    }

    /**
     * Eases the zoomed page from its released translation to a target: each frame covers 18% of
     * the remaining distance on the longer axis and the same fraction on the other, so the page
     * moves in a straight line.
     */
    class BounceParams {
        public boolean animateBounce = false;
        public float animateFromX;
        public float animateToX;
        public float animateFromY;
        public float animateToY;
        private float diffX;
        private float diffY;
        private float stepX;
        private float stepY;

        private static final float DECELERATION = 0.18f;

        /**
         * diffX/Y hold the distance still to travel, start minus target; steps start at 0.
         */
        public void animateBounce(float fromX, float fromY, float toX, float toY) {
            this.animateFromX = fromX;
            this.animateFromY = fromY;
            this.animateToX = toX;
            this.animateToY = toY;
            this.diffX = animateFromX - animateToX;
            this.diffY = animateFromY - animateToY;
            this.stepX = 0;
            this.stepY = 0;
            this.animateBounce = true;
        }

        /**
         * Applies the whole remaining distance to the scroll at once, putting the page on its
         * target, then clears the animation values.
         */
        public void reset() {
            mScaleScrollX -= diffX;
            mScaleScrollY -= diffY;
            this.stepX = 0;
            this.stepY = 0;
            this.diffX = 0;
            this.diffY = 0;
        }

        public float getAnimationStepX() {
            return this.stepX;
        }

        public float getAnimationStepY() {
            return this.stepY;
        }

        /**
         * Computes the next step and reduces the remaining distance; returns false once the longer
         * axis has under 1 px left, zeroing both. Example: diffY 100 and diffX 40 give stepY 18
         * and stepX 7.2, leaving 82 and 32.8; the longer axis drops below 1 px after 24 steps,
         * since 100 × 0.82^24 ≈ 0.86.
         */
        public boolean invalidate() {
            boolean result = false;
            if(Math.abs(diffY) > Math.abs(diffX)) {
                stepY = diffY*DECELERATION;
                // abs keeps each axis's own sign while the minor axis moves the same fraction of
                // its distance as the major one.
                stepX = Math.abs(stepY / diffY)*diffX;
                diffY = diffY - stepY;
                diffX = diffX - stepX;
                if(Math.abs(diffY) < 1) {
                    diffY = 0;
                    diffX = 0;
                } else {
                    result = true;
                }
            } else {
                stepX = diffX*DECELERATION;
                stepY = Math.abs(stepX / diffX)*diffY;
                diffX = diffX - stepX;
                diffY = diffY - stepY;
                if(Math.abs(diffX) < 1) {
                    diffY = 0;
                    diffX = 0;
                } else {
                    result = true;
                }
            }
            return result;
        }
    }

    /**
     * Background worker for bitmaps: each pass first renders the newest sharpen request, if any,
     * then drains the preview queue, then rests for up to 50 ms unless another sharpen request is
     * pending.
     */
    class PDFRenderThread extends Thread {
        private boolean mRun = false;
        /**
         * Preview jobs in request order; mSharpenPage holds only the newest sharpen request, so a
         * newer call replaces one not yet started.
         */
        private List<RenderJob> mRenderQueue = new ArrayList<>();
        private CropedPage mSharpenPage = null;

        private Object mRenderQueueLock = new Object();
        private Object mSharpenPageLock = new Object();

        public PDFRenderThread() {
        }

        public void setRunning(boolean run) {
            this.mRun = run;
        }

        @Override
        public void run() {
            CropedPage sharpenPage;
            RenderJob renderJob;
            Bitmap bitmap;

            while (mRun) {
                // The request is taken and the slot emptied under the lock, so a request made
                // during rendering waits for the next pass.
                synchronized (mSharpenPageLock) {
                    sharpenPage = mSharpenPage;
                    mSharpenPage = null;;
                }
                if(sharpenPage != null) {
                    Log.d(this.getClass().getName(), "SHARPEN - sharpening");
                    // try to render sharpenned page
                    try {
                        // The renderer gets the page's file path together with the screen
                        // rectangle and password.
                        sharpenPage.pdfPath = mContent.getPageUrl(sharpenPage.pageNumber);
                        bitmap = mPDFRenderer.renderBitmap(sharpenPage, mScreenRect, mPassword);
                        Log.d(this.getClass().getName(), "SHARPEN - sharpened");
                        boolean newSharpen;
                        // A result is published only if no newer request arrived while rendering;
                        // otherwise it is dropped and the newer request is rendered on the next
                        // pass.
                        synchronized (mSharpenPageLock) {
                            if(mSharpenPage == null) {
                                newSharpen = true;
                            } else {
                                newSharpen = false;
                            }
                        }
                        if(newSharpen) {
                            notifyPageSharpened(sharpenPage, bitmap);
                        }
                    } catch (Exception e) {
                        Log.e(this.getClass().getName(), "Failed to sharpen the page. ");
                    }
                }

                int renderQueueSize;
                synchronized (mRenderQueueLock) {
                    renderQueueSize = mRenderQueue.size();
                    Log.d(this.getClass().getName(), "Render quque size: "+renderQueueSize);
                }

                // Takes one job at a time and re-reads the size under the lock, so jobs added
                // meanwhile are processed in the same pass.
                while(renderQueueSize > 0) {
                    Log.d(this.getClass().getName(), "Render quque size: "+renderQueueSize);

                    synchronized (mRenderQueueLock) {
                        try {
                            renderJob = mRenderQueue.remove(0);
                        } catch (IndexOutOfBoundsException e) {
                            Log.e(this.getClass().getName(), "Index out of bound exception ");
                            renderJob = null;
                        }
                        Log.d(this.getClass().getName(), "Render quque item: "+renderJob.getKey());
                    }
                    // A page that was cached after being queued is skipped.
                    if(renderJob != null && !mRenderCache.contains(renderJob)) {
                        Log.d(this.getClass().getName(), "The page is not in cache, render it: "+renderJob.getKey());
                        // try to render thumb page
                        try {
                            String pagePath = mContent.getPageThumbUrl(renderJob.pageNumber, renderJob.pageIdx);
                            // The thumbnail file is decoded at its stored size; setPreviewBitmap
                            // then computes the fitted bounds, which can wait for layout.
                            bitmap = BitmapFactory.decodeFile(pagePath);
                            renderJob.setPreviewBitmap(bitmap);
                            mRenderCache.add(renderJob);
                            notifyPageReady(renderJob);
                        } catch (Exception e) {
                            Log.e(this.getClass().getName(), "Failed to render the page: "+renderJob.getKey()+", error: "+e.getMessage());
                        }
                    }

                    synchronized (mRenderQueueLock) {
                        renderQueueSize = mRenderQueue.size();
                    }
                }

                synchronized (mSharpenPageLock) {
                    sharpenPage = mSharpenPage;
                }
                // With no sharpen pending it waits on its own monitor; the timeout bounds how long
                // a newly queued job waits to be picked up.
                if(sharpenPage == null) {
                    // nothing to render: wait for a job instead of spinning
                    synchronized(this) {
                        try {
                            this.wait(50);
                        } catch (InterruptedException e) {
                        }
                    }
                }
            }
        }

        /**
         * Queues a preview job unless its key is already cached or queued, and notifies the thread
         * only if it is in an untimed wait.
         */
        public void renderPage(RenderJob renderJob) {
            // adding a render job for a particular page
            if(mRenderCache.get(renderJob.getKey()) == null && !isInQueue(renderJob)) {
                Log.d(this.getClass().getName(), "renderPage() - page is not cached, adding to renderQueue.");
                synchronized (mRenderQueueLock) {
                    mRenderQueue.add(renderJob);
                }
                if(getState() == Thread.State.WAITING) {
                    synchronized(this) {
                        this.notify();
                    }
                }
            }
        }

        public void sharpenPage(int pageNumber, int pageIdx, float bitmapWidth, float bitmapHeight, int startX, int startY, float scale) {
            Log.d(this.getClass().getName(), "SHARPEN - sharpen called - page: "+pageNumber);
            // adding a sharpen job
            synchronized (mSharpenPageLock) {
                // Overwrites any request not yet taken.
                mSharpenPage = new CropedPage(pageNumber, pageIdx, bitmapWidth, bitmapHeight, startX, startY, scale);;
            }
            if(getState() == Thread.State.WAITING) {
                synchronized(this) {
                    this.notify();
                }
            }
        }

        private boolean isInQueue(RenderJob renderJob) {
            synchronized (mRenderQueueLock) {
                for(RenderJob rj : mRenderQueue) {
                    if(rj.getKey() == renderJob.getKey()) {
                        return true;
                    }
                }
                return false;
            }
        }

        /**
         * Runs on the render thread after a preview is cached. It waits, polling every 200 ms,
         * until no scroll animation runs, then redraws only when the page is on screen: the
         * current page with no horizontal drag, or the previous or next page at the current
         * subpage index while dragged towards it.
         */
        private void notifyPageReady(RenderJob renderJob) {
            Log.d(this.getClass().getName(), "Page ready notification received - page:"+renderJob.getKey());
            while(mAnimateScroll) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {}
            }

            int pNumber = renderJob.pageNumber;
            int pIdx = renderJob.pageIdx;
            if(mOffsetX == 0 && pNumber == mCurrentPage && pIdx == mCurrentPageIdx) {
                mDrawThread.requestFrame();
            } else if(mOffsetX > 0 && pNumber == mCurrentPage - 1 && pIdx == mCurrentPageIdx) {
                mDrawThread.requestFrame();
            } else if(mOffsetX < 0 && pNumber == mCurrentPage + 1 && pIdx == mCurrentPageIdx) {
                mDrawThread.requestFrame();
            }

            // Issues the sharpen that pageChanged deferred, now that the current page's preview
            // exists.
            if(mWaitingForSharpenning && (renderJob.pageNumber == mCurrentPage) && (renderJob.pageIdx == mCurrentPageIdx)) {
                float bitmapWidth = renderJob.transformedWidth;
                float bitmapHeight = renderJob.transformedHeight;
                mRenderThread.sharpenPage(
                        mCurrentPage,
                        mCurrentPageIdx,
                        bitmapWidth,
                        bitmapHeight,
                        0,
                        0,
                        MIN_SCALE_FACTOR
                );
                mWaitingForSharpenning = false;
            }
        }

        /**
         * Called when a sharpen finished. A result whose scale no longer equals the current scale
         * is not stored and clearSharpened runs instead; otherwise it waits for any scroll
         * animation to end, stores the result and requests a frame.
         */
        private void notifyPageSharpened(CropedPage cPage, Bitmap bitmap) {
            Log.d(this.getClass().getName(), "SHARPEN - the page is sharpened: "+cPage.pageNumber);
            if(cPage.scale == mCurrentScale) {
                while(mAnimateScroll) {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {}
                }

                mRenderCache.addSharpened(cPage, bitmap);
                mDrawThread.requestFrame();
            } else {
                mRenderCache.clearSharpened();
            }
        }
    }
}
