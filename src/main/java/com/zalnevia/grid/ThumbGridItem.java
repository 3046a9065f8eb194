/*
 * Grid cell view that binds its image, progress overlay, title and description children after
 * inflation, then fills them in setItemData. The thumbnail loads asynchronously through Universal
 * Image Loader, whose callbacks show or hide the overlay. The title is rendered as HTML, with the
 * first case-insensitive match of the search filter underlined and bolded.
 */
package com.zalnevia.grid;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.zalnevia.R;

public class ThumbGridItem extends RelativeLayout {

	private ImageView mImageView;
	private RelativeLayout mProgressView;
    TextView mTitleView, mDescriptionView;
    /**
     * Item most recently bound by setItemData; it stays null until the first call.
     */
    ThumbItem mIssue;

	public ThumbGridItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}


	@Override
	protected void onFinishInflate() {
		 // setItemData dereferences these children, so it must only run after inflation has
		 // finished.
		 mImageView = (ImageView) findViewById(R.id.thumb_grid_item_image);
         mProgressView = (RelativeLayout) findViewById(R.id.thumb_grid_item_progress_image);
         mTitleView = (TextView) findViewById(R.id.issues_item_title);
         mDescriptionView = (TextView) findViewById(R.id.issues_item_description);
	}

	/**
	 * Sets provided item's data to the view
	 *
	 * @param data thumb item to set to the view
	 * @param filter search filter to be marked
	 */
	public void setItemData(ThumbItem data, String filter) {
        ImageLoader imageLoader = ImageLoader.getInstance();
        imageLoader.init(ImageLoaderConfiguration.createDefault(this.getContext()));
        DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory().cacheOnDisc().build();
        // Loading is asynchronous, so the image may arrive after this method returns. The
        // callbacks toggle the progress overlay, and a cancelled load leaves the overlay as it is.
        imageLoader.displayImage(data.getThumbnailUrl(), mImageView, options, new ImageLoadingListener() {

			@Override
			public void onLoadingStarted(String imageUri, View view) {
				mProgressView.setVisibility(View.VISIBLE);
			}

			@Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                mProgressView.setVisibility(View.GONE);
            }

            @Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                mProgressView.setVisibility(View.GONE);
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) { /* Not supported */ 	}
		});

        String title = data.getTitle();
        if (filter != null && filter.length()>0) {
        	StringBuffer text = new StringBuffer(title);
            if (title.toLowerCase().contains(filter.toLowerCase())) {
                int start = title.toLowerCase().indexOf(filter.toLowerCase());
                // Uses the match offset from the lowercased title; 6 is the length of the opening
                // tag. Example: title "Daily News" with filter "news" gives start 6, so the text
                // becomes "Daily <u><b>News". The closing tag then goes at 6+4+6=16, right after
                // "News".
                title = text.insert(start, "<u><b>").insert(start+filter.length()+6, "</b></u>").toString();
            }
        }
		mTitleView.setText(Html.fromHtml(title));
        // Without a release date the description keeps whatever text it already had.
        if (data.getReleaseDate() != null)
            mDescriptionView.setText(data.getReleaseDate().toOutString());
        mIssue = data;
    }


	/**
	 * Opacity is currently not applied to the item
	 * @param alpha
	 */
	protected void setItemOpacity(int alpha) {
	}
}
