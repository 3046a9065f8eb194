package com.zalnevia.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zalnevia.R;

/**
 * Banner from the server's notification, over the start screen. Its image
 * view bannerView_banner_image is its child in the layout; a tap closes the
 * banner.
 */
public class BannerView extends RelativeLayout {

	private ImageView mImageView;

	public BannerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		mImageView = (ImageView) findViewById(R.id.bannerView_banner_image);

		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setVisibility(View.GONE);
			}
		});
	}

	public void setBannerImage(Bitmap bitmap) {
		mImageView.setImageBitmap(bitmap);
	}
}
