package com.zalnevia.views.slider;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;

/**
 * Horizontal scroll view that holds the slide-out menu and the content side
 * by side. The user cannot scroll it; the code scrolls it (smoothScrollTo) to
 * show or hide the menu. Its only child is a ViewGroup that receives the
 * pages given to initViews().
 */
public class CustomHorizontalScrollView extends HorizontalScrollView {

	/**
	 * Gives the size of each page once the scroll view has its own size.
	 */
	public interface SizeCallback {
		/**
		 * Called once the pages have been laid out for the first time.
		 */
		public void onGlobalLayout();

		/**
		 * @param idx index of the page
		 * @param w width of the scroll view
		 * @param h height of the scroll view
		 * @param dims receives the width [0] and the height [1] of the page
		 */
		public void getViewSize(int idx, int w, int h, int[] dims);
	}

	public CustomHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalFadingEdgeEnabled(false);
		setVerticalFadingEdgeEnabled(false);
	}

	/**
	 * Adds the pages and, after the first layout, sizes them and scrolls to
	 * the page scrollToViewIdx.
	 * 
	 * @param children the pages, from left to right
	 * @param scrollToViewIdx the page shown first
	 * @param sizeCallback gives the size of each page
	 */
	public void initViews(final View[] children, final int scrollToViewIdx, final SizeCallback sizeCallback) {
		final ViewGroup container = (ViewGroup) getChildAt(0);

		// added invisible first, so that they are measured but not seen
		for (View child : children) {
			child.setVisibility(View.INVISIBLE);
			container.addView(child);
		}

		getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				getViewTreeObserver().removeGlobalOnLayoutListener(this);

				sizeCallback.onGlobalLayout();

				// add the pages again, now with their sizes
				container.removeViewsInLayout(0, children.length);
				int[] dims = new int[2];
				int scrollX = 0;
				for (int i = 0; i < children.length; i++) {
					sizeCallback.getViewSize(i, getMeasuredWidth(), getMeasuredHeight(), dims);
					children[i].setVisibility(View.VISIBLE);
					container.addView(children[i], dims[0], dims[1]);
					if (i < scrollToViewIdx)
						scrollX += dims[0];
				}

				// scrolling is only possible after the new layout
				final int scrollBy = scrollX;
				post(new Runnable() {
					@Override
					public void run() {
						scrollBy(scrollBy, 0);
					}
				});
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return false;
	}
}
