/*
 * Keeps the selected sort order and shows it on two text buttons, the active one in the active
 * colour and bold. A tap on a button goes through selectSortOrder, which marks the order and tells
 * the listener; setSortOrder marks an order silently, for code that sets it from outside. The
 * buttons are looked up in onFinishInflate, so setSortOrder works only after inflation.
 */
package com.zalnevia.menu;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalnevia.R;

/**
 * Sort buttons of the main menu (by date, by title). Its buttons
 * main_menu_sort_button_date and main_menu_sort_button_title are its
 * children in the main_menu layout.
 */
public class SortMenu extends LinearLayout {

	public enum SortOrder {
		/**
		 * Popularity has no button here, so selecting it leaves both buttons unmarked.
		 */
		ReleaseDate, Title, Popularity
	}

	public interface Listener {
		public void sortOrderChanged(SortOrder sortOrder);
	}

	private Listener mListener;
	private SortOrder mSortOrder = SortOrder.ReleaseDate;
	private TextView mDateButton;
	private TextView mTitleButton;

	public SortMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		mDateButton = (TextView) findViewById(R.id.main_menu_sort_button_date);
		mDateButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				selectSortOrder(SortOrder.ReleaseDate);
			}
		});

		mTitleButton = (TextView) findViewById(R.id.main_menu_sort_button_title);
		mTitleButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				selectSortOrder(SortOrder.Title);
			}
		});

		// Marks the date button, since the order starts as ReleaseDate.
		setSortOrder(mSortOrder);
	}

	public void setListener(Listener listener) {
		mListener = listener;
	}

	/**
	 * Marks the given sort order as selected, without informing the listener.
	 * 
	 * @param sortOrder
	 */
	public void setSortOrder(SortOrder sortOrder) {
		mSortOrder = sortOrder;
		setButtonState(mDateButton, sortOrder == SortOrder.ReleaseDate);
		setButtonState(mTitleButton, sortOrder == SortOrder.Title);
	}

	public SortOrder getSortOrder() {
		return mSortOrder;
	}

	private void selectSortOrder(SortOrder sortOrder) {
		setSortOrder(sortOrder);
		// The listener is told even when the tapped order was already selected; without a listener
		// the change is only shown.
		if (mListener != null)
			mListener.sortOrderChanged(sortOrder);
	}

	private void setButtonState(TextView button, boolean state) {
		button.setTextColor(getResources().getColor(state ? R.color.menu_text_active : R.color.menu_text));
		button.setTypeface(null, state ? Typeface.BOLD : Typeface.NORMAL);
	}
}
