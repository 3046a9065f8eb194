/*
 * Fills one pager page's thumbnail grid, either with the user's stored issues from the local
 * database or with the publications of one category or subcategory of the shared content.
 * newInstance puts the title, sort order and page position into the arguments bundle but keeps the
 * content listener only in a field, so onActivityCreated falls back to the activity's content when
 * the fragment was recreated without it. Position 0 always takes the database path. Other
 * positions look the title up as a category first and then as a subcategory, build the items, sort
 * them and, for a subcategory, filter by its id. On the database path the fragment becomes the
 * grid's listener, so grid requests come back through onActivityResult and reload the list.
 */
package com.zalnevia.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalnevia.R;
import com.zalnevia.activities.ZalneviaActivity;
import com.zalnevia.base.Page;
import com.zalnevia.base.Publication;
import com.zalnevia.base.PublicationsContent;
import com.zalnevia.base.PublicationsContent.TCategory;
import com.zalnevia.base.SubCategory;
import com.zalnevia.database.DatabaseHelper;
import com.zalnevia.database.entities.DIssue;
import com.zalnevia.database.entities.DPublication;
import com.zalnevia.grid.MyIssuesThumbItem;
import com.zalnevia.grid.ThumbGrid;
import com.zalnevia.grid.ThumbItem;
import com.zalnevia.menu.SortMenu.SortOrder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * PublicationsFragment for displaying grid with publications
 * Usage:
 * 1. newInstance(title, listener, sortOrder, position) to create a new PublicationsFragment
 */
public class PublicationsFragment extends Fragment implements ThumbGrid.Listener
{
	// Interface
	public interface OnContentRequestedListener
	{
		/**
		 * Supplies the categories and publications a page reads; it is called in onActivityCreated
		 * only when a listener was set.
		 */
		public PublicationsContent onContentRequested();
	}

	
	// Fields
	private ThumbGrid mThumbGrid;
	private String mTitle;
	private SortOrder mSortOrder;
	private int mPosition;
	private TextView mMessageView;

	// Content (initialized in onActivityCreated) and its provider
	private PublicationsContent mContent;
	/**
	 * Not stored in the arguments bundle, so it is null after the system recreates the fragment.
	 */
	private OnContentRequestedListener mListener;

	
	// Public constants
	public static final int MANAGE_ISSUES_RESULT = 0;
	
	
	// Static constructor
	public static PublicationsFragment newInstance(String title, OnContentRequestedListener listener, SortOrder sort, int position)
	{
		PublicationsFragment f = new PublicationsFragment();
		f.setListener(listener);
		// Supply inputs as arguments.
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putSerializable("sortOrder", sort);
		args.putInt("position", position);
		f.setArguments(args);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View v = inflater.inflate(R.layout.publications_fragment, null);
		mThumbGrid = (ThumbGrid) v.findViewById(R.id.publications_fragment_issues_grid);
		mMessageView = (TextView) v.findViewById(R.id.publications_fragment_main_message);
		
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);

		mTitle = getArguments().getString("title");
		mSortOrder = (SortOrder) getArguments().getSerializable("sortOrder");
		// Position 0 is the first pager page, which the pager adapter titles as the user's own
		// issues.
		mPosition = getArguments().getInt("position");
		
		// if it is "My issues" item
		if(mPosition == 0)
		{
			displayMyIssues();
			return;
		}			
		
		// Get info we need to display (made again by the system, the fragment has no listener: the activity holds the same content)
		mContent = mListener != null ? mListener.onContentRequested() : ((ZalneviaActivity) getActivity()).getContent();
		
		boolean isSubcategory = true;		
		
		// Stays null when the title is a category; it is set only when a subcategory match is
		// found.
		String cIdentification = null;
		
		// Fast check for category
		TCategory category = mContent.categoriesMap.get(mTitle);
		if(category == null)
		{
			// Loop through categories to get corresponding subcategory
			labelLoop:
			for(TCategory cat : mContent.categories)
			{
				// The first category whose subcategory map holds this title wins, and later
				// categories are not checked.
				if(cat.mSubcategoriesMap.containsKey(mTitle))
				{
					category = cat;
					SubCategory subcategory = category.mSubcategoriesMap.get(mTitle);
					cIdentification = subcategory.getId();
					break labelLoop;
				}
			}
			
		}
		else
		{
			// Not null, so it's a category
			isSubcategory = false;
		}
		
		List<ThumbItem> allThumbItems = new ArrayList<ThumbItem>();
		
		for(Publication p : category.publications)
		{   			
			// A publication without a last issue gets an empty date text and a null date.
			ThumbItem item = new ThumbItem
					(p.getName(), p.getTitle(), p.getLastIssue() != null ? p.getLastIssue().getDate().toString() : "", "", 0.0,
					p.getLastIssue() != null ? p.getLastIssue().getDate() : null);
			
			// loop through subcategories and add identifications to thumb item
			for(SubCategory sc : p.getSubcategories())
			{
				// All subcategory ids are attached so that filterByCategory can keep only the
				// items tagged with the selected subcategory.
				item.addCategory(sc.getId());
			}
			
			// Set thumbnail image
			if(p.getLastIssue() != null && p.getLastIssue().getThumbnail() != null
					&& p.getLastIssue().getThumbnail().getUrls().size() > 0)
			{		
				// The grid cell is 110 by 155 dp; at 320 dpi, for example, the thumbnail URL asks
				// for 220 by 310 pixels.
				int width 	= (int) convertDpToPixel(110, getActivity().getApplicationContext());
				int height = (int) convertDpToPixel(155, getActivity().getApplicationContext());
	            String url = Page.applyFixForThumbnail(p.getLastIssue().getThumbnail().getUrls().get(0), width, height);
	            item.setThumbnailUrl(url);
			}
			
			allThumbItems.add(item);			
		}			
		
		// Set issues-list
		mThumbGrid.setIssues(allThumbItems);
		
		// Sort grid
		mThumbGrid.sortGrid(mSortOrder);
		
		// Filter grid on category
		if(isSubcategory)
		{
			// Runs after sorting and passes the same order; for a top-level category every built
			// item stays in the grid.
			mThumbGrid.filterByCategory(cIdentification, mSortOrder);
		}
	}
	
	// Convert dp units to pixel units      
	public static float convertDpToPixel(float dp, Context context) 
	{              
		Resources resources = context.getResources();       
		DisplayMetrics metrics = resources.getDisplayMetrics();    
		// Scales by density relative to the 160 dpi baseline: 30 dp at 240 dpi gives 30 * 1.5 = 45
		// px.
		float px = dp * (metrics.densityDpi / 160f);     
		return px; 
	} 
	
	
	private void setListener(OnContentRequestedListener listener)
	{
		mListener = listener;
	}
	
	
	/**
	 * Only re-sorts what the grid already holds; the items themselves are not rebuilt.
	 */
	public void changeSortOrder(SortOrder order)
	{
		mThumbGrid.sortGrid(order);
	}


	public void displayMyIssues() 
	{
		try 
		{			
			ZalneviaActivity activity = (ZalneviaActivity)getActivity();
			DatabaseHelper databaseHelper = activity.getDatabaseHelper();
			// Goes through the activity's database helper, so the fragment must be attached to a
			// ZalneviaActivity.
			List<DPublication> dPublications = databaseHelper.getPublications(false);
			ArrayList<ThumbItem> thumbs = new ArrayList<ThumbItem>();
			// With an empty database the message is shown, the loop adds nothing and the grid gets
			// an empty list.
			if(dPublications.size() == 0)
			{
				mMessageView.setVisibility(View.VISIBLE);
				mMessageView.setText(R.string.thumb_grid_message);
			}
			for(DPublication p : dPublications)
			{
				List<DIssue> issues = databaseHelper.getIssues(p, false);
				if(issues.size() != 0)
				{
					// The first issue in the returned list supplies the cover image, while the
					// label and the size sum use all the issues.
					DIssue last = issues.get(0);

					int width 	= (int) convertDpToPixel(110, getActivity().getApplicationContext());
					int height = (int) convertDpToPixel(155, getActivity().getApplicationContext());
					String url = Page.applyFixForThumbnail(last.getImageRowUrl(), width, height);
					ThumbItem ti = new MyIssuesThumbItem(p.getExternalId(), p.getName(), "", url, 0.0, null, getString(R.string.my_issues_number) + " " + issues.size(), DIssue.calculateSize(issues, databaseHelper));
					thumbs.add(ti);
				}
			}
			// Also covers publications that exist but have no issues, which the loop above skips.
			if(thumbs.size() == 0)
			{
				mMessageView.setVisibility(View.VISIBLE);
				mMessageView.setText(R.string.thumb_grid_message);
			}
			
			mThumbGrid.setIssues(thumbs);
			// Registering here lets the grid start issue management through startActivityForResult
			// below.
			mThumbGrid.setListener(this);
		} 
		catch (SQLException e) 
		{
			// A database error is only logged, and the grid keeps what it showed before.
			Log.e(PublicationsFragment.class.getName(), "Error while loading all issues from db: " + e.getLocalizedMessage());
		}
	}

	@Override
	public void startActivityForResult(Intent i)
	{
		// Every request from the grid uses this one request code, which onActivityResult checks.
		startActivityForResult(i, MANAGE_ISSUES_RESULT);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Refresh content
		if(requestCode == MANAGE_ISSUES_RESULT && resultCode == Activity.RESULT_OK)
		{
			// Rebuilds the list from the database so that changed or removed issues show up; a
			// cancelled result leaves the grid unchanged.
			displayMyIssues();
		}
	}
}
