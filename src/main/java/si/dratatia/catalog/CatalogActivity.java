package si.dratatia.catalog;

import android.content.Intent;
import android.view.View;

import com.zalnevia.activities.IssuesActivity;

import si.dratatia.BigbangActivity;

public class CatalogActivity extends IssuesActivity
{
	// Based on a given view sends user to BigbangActivity, in case reference back is lost.
	// Intent used in this methods cleans backstack.
	public void onUp(View v)
	{
		Intent intent = new Intent(this, BigbangActivity.class);
		// If BigbangActivity is already in the task, the activities above it are finished and the
		// intent goes to that existing instance instead of stacking a new one.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
}
