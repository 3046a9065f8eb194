/*
 * Row view showing one subscription's description and price; onFinishInflate looks up both text
 * views, so the setters work only after inflation has finished.
 */
package com.zalnevia.grid;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalnevia.R;

public class SubscriptionInfoItem extends RelativeLayout {
	
	TextView mDescription;
	TextView mPrice;
	
	public SubscriptionInfoItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		this.mDescription = (TextView) findViewById(R.id.subscription_entry_description);
		this.mPrice = (TextView) findViewById(R.id.subscription_entry_price);
	}

	public void setDesctiption(String description) {
		this.mDescription.setText(description);
	}

	public void setPrice(String price) {
		this.mPrice.setText(price);
	}

}
