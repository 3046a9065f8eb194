/*
 * Base view for a grid cell holding title, subtitle, cover image, action button and progress
 * views, which subclasses provide along with the state changes (waiting, downloading, finished,
 * action state). This class keeps the grid listener and draws download progress as a bar whose
 * left margin follows the percentage of the image width.
 */
package com.zalnevia.grid;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public abstract class AbstractGridItem extends RelativeLayout {

    public AbstractGridItem(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    protected static enum ActionState {
        PURCHASE_ISSUE, TRANSFER_ISSUE, CANCEL_ISSUE_TRANSFER, READ_ISSUE, REMOVE_ISSUE, WAITING_FOR_PURCHASE;
    }

    protected ActionState mActionState;

    protected IssuesGrid.Listener mListener;

    protected TextView mTitleView;

    protected TextView mSubtitleView;

    protected TextView mActionButton;

    protected ImageView mImageView;

    public abstract void setWaitingState();

    public abstract void addViews();

    protected abstract void setActionState(ActionState state);

    protected RelativeLayout mProgressView;

    protected RelativeLayout mProgressCircle;

    protected TextView mProgressCircleText;

    protected TextView mDownloadProgressDescription;

    protected RelativeLayout mDownloadProgressView;

    protected TextView mDownloadProgressText;

    public void setIssuesGridListener(final IssuesGrid.Listener listener) {
        mListener = listener;
    }

    public abstract void setDownloadingState();

    public abstract void downloadFinished();

    /**
     * Clamps the percentage to the range 0 to 100 and needs mDownloadProgressView and mImageView
     * already set. For example, 40 with a 200 px image gives a left margin of 80, and the other
     * margins of 8 dp give 16 px at 320 dpi.
     */
    public void setDownloadProgress(int percentage) {
        if (percentage < 0) {
            percentage = 0;
        } else if (percentage > 100) {
            percentage = 100;
        }

        mDownloadProgressText.setText(percentage + " %");

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mDownloadProgressView.getLayoutParams();

        int left = (mImageView.getWidth() * percentage) / 100;
        int rightAndBottom = (int) (8f * getResources().getDisplayMetrics().densityDpi / 160f);

        params.setMargins(left, rightAndBottom, rightAndBottom, rightAndBottom);

        mDownloadProgressView.setLayoutParams(params);
    }

    /**
     * Inverse of the dp conversion, px / (densityDpi / 160); for example, 220 px at 320 dpi gives
     * 110 dp.
     */
    public static float convertPixelsToDp(final float px, final Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float dp = px / (metrics.densityDpi / 160f);
        return dp;
    }
}
