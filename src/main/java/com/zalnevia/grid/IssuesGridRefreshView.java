/*
 * A pull-to-refresh header with a label, two arrow images and a progress view, which tracks its
 * phase in mState. reset is applied at inflation, giving IDLE with up arrows. prepareForRefresh
 * points the arrows down for RELEASE, and triggerRefresh hides the arrows and label and shows
 * progress for REFRESHING. prepareForRefresh changes no visibility, so after a refresh, reset must
 * run first to bring the arrows and label back.
 */
package com.zalnevia.grid;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalnevia.R;

public class IssuesGridRefreshView extends RelativeLayout {

	public enum State {
		IDLE, RELEASE, REFRESHING
	}

	TextView mText;
	ImageView mImage1;
	ImageView mImage2;
	LinearLayout mProgressView;
	State mState;

	public IssuesGridRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		mText = (TextView) findViewById(R.id.issues_grid_refresh_view_text);
		mImage1 = (ImageView) findViewById(R.id.issues_grid_refresh_view_image1);
		mImage2 = (ImageView) findViewById(R.id.issues_grid_refresh_view_image2);
		mProgressView = (LinearLayout) findViewById(R.id.issues_grid_refresh_view_progressBar);

		// Running reset here means mState is IDLE rather than null before any caller reads it.
		reset();
	}

	/**
	 * The next state change overwrites this text.
	 */
	public void setText(String text) {
		mText.setText(text);
	}

	protected void prepareForRefresh() {
		mText.setText(getResources().getString(
				R.string.issueGrid_refresh_view_release));

		mImage1.setImageResource(R.drawable.arrow_down);
		mImage2.setImageResource(R.drawable.arrow_down);

		mState = State.RELEASE;
	}

	protected void triggerRefresh() {
		mText.setText(getResources().getString(
				R.string.issueGrid_refresh_view_progress));
		
		mImage1.setVisibility(View.GONE);
		mImage2.setVisibility(View.GONE);
		
		mProgressView.setVisibility(View.VISIBLE);
		mText.setVisibility(View.GONE);
		
		mState = State.REFRESHING;
	}

	protected void reset() {
		mText.setText(getResources().getString(
				R.string.issueGrid_refresh_view_pull));
		
		mImage1.setImageResource(R.drawable.arrow_up);
		mImage2.setImageResource(R.drawable.arrow_up);
		
		mImage1.setVisibility(View.VISIBLE);
		mImage2.setVisibility(View.VISIBLE);
		
		mProgressView.setVisibility(View.GONE);
		mText.setVisibility(View.VISIBLE);
		mState = State.IDLE;
	}
	
	/**
	 * Callers read the phase here to decide whether to prepare, trigger or reset.
	 */
	protected State getState() {
		return mState;
	}

}
