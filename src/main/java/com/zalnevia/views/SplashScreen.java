package com.zalnevia.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import com.zalnevia.R;

/**
 * Full screen view shown while the publications are loading. Its content
 * comes from the splash_screen layout; the image splashViewImage turns while
 * the splash is shown.
 */
public class SplashScreen extends RelativeLayout {

	private View mImageView;

	public SplashScreen(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater.from(context).inflate(R.layout.splash_screen, this, true);
		mImageView = findViewById(R.id.splashViewImage);

		// the views below the splash get no touches while it is shown
		setClickable(true);
	}

	public void Show() {
		setVisibility(View.VISIBLE);
		mImageView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.rotate_animation));
	}

	public void Hide() {
		mImageView.clearAnimation();
		setVisibility(View.GONE);
	}
}
