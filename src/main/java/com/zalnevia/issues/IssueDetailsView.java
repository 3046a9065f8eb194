/*
 * Shows an issue's title, date line, description and cover image inside a RelativeLayout. The
 * child views are looked up once, when inflation finishes, so the setters only work after that.
 * setImageUrl asks Universal Image Loader for a thumbnail sized to the image view's measured
 * width, and shows the progress view while the image loads.
 */
package com.zalnevia.issues;

import android.content.Context;
import android.graphics.Bitmap;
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
import com.zalnevia.base.Page;

/**
 * Details of an issue (tablet): title, date, description and cover. Its
 * views are its children in the issues_grid layout.
 */
public class IssueDetailsView extends RelativeLayout {

	private TextView mTitleView;
	private TextView mSubtitleView;
	private TextView mDescriptionView;
	private ImageView mImageView;
	private View mProgressView;

	public IssueDetailsView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The children exist only once inflation has finished, so the fields are filled here and not
	 * in the constructor.
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		mTitleView = (TextView) findViewById(R.id.online_issues_issue_details_title);
		mSubtitleView = (TextView) findViewById(R.id.online_issues_issue_details_subtitle);
		mDescriptionView = (TextView) findViewById(R.id.online_issues_issue_details_description);
		mImageView = (ImageView) findViewById(R.id.issues_grid_details_image);
		mProgressView = findViewById(R.id.issues_grid_details_progress);
	}

	public void setTitle(String title) {
		mTitleView.setText(title);
	}

	public void setSubtitle(String subtitle) {
		mSubtitleView.setText(subtitle);
	}

	public void setDescription(String description) {
		mDescriptionView.setText(description);
	}

	/**
	 * Loads the cover of the issue.
	 * 
	 * @param url the first url of the issue's thumbnail
	 */
	public void setImageUrl(String url) {
		// The height is 1.1 times the width: a width of 400 gives (int) 440.0… = 440. A view that
		// has not been measured yet gives 0 for both.
		int width = mImageView.getMeasuredWidth();
		int height = (int) (width * 1.1);

		ImageLoader imageLoader = ImageLoader.getInstance();
		imageLoader.init(ImageLoaderConfiguration.createDefault(getContext()));
		// With memory and disk caching on, showing the same cover again can be served from the
		// cache.
		DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory().cacheOnDisc().build();

		// Every way loading can end (complete, failed or cancelled) hides the progress view, so it
		// never stays visible after onLoadingStarted.
		imageLoader.displayImage(Page.applyFixForThumbnail(url, width, height), mImageView, options, new ImageLoadingListener() {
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
			public void onLoadingCancelled(String imageUri, View view) {
				mProgressView.setVisibility(View.GONE);
			}
		});
	}
}
