/*
 * A clickable panel listing subscriptions: each AddSubscription call inflates one entry row, gives
 * it the subscription's name and appends it to the inner list.
 */
package com.zalnevia.grid;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zalnevia.R;
import com.zalnevia.base.SubscriptionInfo;

public class IssuesGridSubscriptionItem extends RelativeLayout {
	
	LinearLayout mLinearLayout;
	LayoutInflater mInflater;

	public IssuesGridSubscriptionItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		mLinearLayout = (LinearLayout) findViewById(R.id.issues_grid_subscription_item_list);
		
		mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// Registering a listener makes the panel clickable, so taps on it are handled here and do
		// nothing.
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
			}
		});
	}
	
	/**
	 * A null argument is ignored; the same subscription added twice appears twice.
	 */
	public void AddSubscription(SubscriptionInfo subscriptionInfo) {
		if (subscriptionInfo != null) {
			// Inflating against the list gives the row its layout params, and addView then
			// attaches it. The entry layout's root must be a SubscriptionInfoItem, or the cast
			// fails.
			SubscriptionInfoItem item = (SubscriptionInfoItem) 
					mInflater.inflate(R.layout.issues_grid_subscription_item_entry, mLinearLayout, false);
					
			item.setDesctiption(subscriptionInfo.getName());
			
			mLinearLayout.addView(item);
		}
	}
}
