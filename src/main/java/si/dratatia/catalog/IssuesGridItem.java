/*
 * Reuses the library grid cell unchanged, then hides the gift button once its views are built, if
 * the layout contains one.
 */
package si.dratatia.catalog;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import si.dratatia.R;

public class IssuesGridItem extends com.zalnevia.grid.IssuesGridItem
{
	public IssuesGridItem(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	public void addViews()
	{
		super.addViews();

		// Hide gift button for BB.
		View v = findViewById(R.id.issues_grid_item_gift_button);
		if (v != null)
			v.setVisibility(View.GONE);
	}
}
