/*
 * Thumbnail view for the my-issues grid. It reuses ThumbGridItem's view binding, hides the
 * description and adds text fields for the downloaded issue count and total size, which
 * setMyIssuesItemData fills with ready-made strings.
 */
package com.zalnevia.grid;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.zalnevia.R;

public class MyIssuesThumbGridItem extends ThumbGridItem {

	private TextView mIssuesCountView;
	private TextView mIssuesSizeView;
	
	public MyIssuesThumbGridItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		mDescriptionView.setVisibility(View.GONE);
		this.mIssuesCountView = (TextView) findViewById(R.id.issues_item_count);
		this.mIssuesSizeView = (TextView) findViewById(R.id.issues_item_size);
	}
	
	public void setMyIssuesItemData(String size, String count){
		this.mIssuesCountView.setText(count);
		this.mIssuesSizeView.setText(size);
	}
}
