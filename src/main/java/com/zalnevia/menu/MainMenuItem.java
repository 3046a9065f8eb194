package com.zalnevia.menu;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalnevia.R;

/**
 * One category button in the main menu; a click reports the button's id.
 */
public class MainMenuItem extends RelativeLayout {
	
	public interface Listener {
		public void ButtonClicked(MainMenuItem menuItem, String id);
	}

	private Listener mListener;
	private MainMenuButton mButtonData;
	private ImageView mImageView;
	private TextView mTextView;

	public MainMenuItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mImageView = (ImageView) findViewById(R.id.main_menu_button_icon);
		mTextView = (TextView) findViewById(R.id.main_menu_button_text);
		
		setOnClickListener( new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clicks are ignored until both a listener and button data have been set.
				if (mListener != null && mButtonData!=null)
					mListener.ButtonClicked(MainMenuItem.this, mButtonData.getId());
			}
		});
	}
	
	/**
	 * Sets a listener which will be informed about button click
	 * @param listener
	 */
	public void setListener(Listener listener) {
		mListener = listener;
	}
	
	/**
	 * Initializes button view with provided data
	 * @param buttonData
	 */
	public void setButtonData(MainMenuButton buttonData) {
		// Needs the views found in onFinishInflate, so call it only after inflation.
		mImageView.setImageResource(buttonData.getIconResource());
		mTextView.setText(buttonData.getText());
		mButtonData = buttonData;
	}

	/**
	 * Applies specified changes to the view on screen orientation change
	 * 
	 * @param orientation
	 */
	protected void applyOrientationFix(int orientation) {
		// In portrait only the icon is shown.
		mTextView.setVisibility( orientation == Configuration.ORIENTATION_PORTRAIT ? GONE : VISIBLE );
	}
	
	/**
	 * Sets button to passive or active state based on passed in boolean parameter.
	 * @param state
	 */
	public void setButtonState(boolean state){
		// Needs setButtonData to have been called first. Text stays white in both states, and only
		// the icon and the background (dark_blue or transparent) change.
		mTextView.setTextColor(getResources().getColor(android.R.color.white));
		mImageView.setImageResource(state ? mButtonData.getIconActiveResource() : mButtonData.getIconResource());
		setBackgroundColor(state ? getResources().getColor(R.color.dark_blue) : Color.TRANSPARENT);
	}
	
}
