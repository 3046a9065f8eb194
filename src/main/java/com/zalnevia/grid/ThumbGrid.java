/*
 * Grid of publication thumbnails that can be sorted, filtered by category or title, and opened.
 * Each change builds a new IssuesGridAdapter over a list and sets it on the grid. setIssues keeps
 * the full list in mIssues, which both filters start from. The adapter draws MyIssuesThumbItem
 * entries with the my-issues layout and all others with the plain thumbnail layout. Tapping opens
 * IssuesActivity directly for plain entries, and through the Listener, for a result, for my-issues
 * entries.
 */
package com.zalnevia.grid;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.zalnevia.R;
import com.zalnevia.activities.IssuesActivity;
import com.zalnevia.menu.MainMenuButton;
import com.zalnevia.menu.SortMenu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ThumbGrid extends GridView {
    /**
     * Set in onFinishInflate and used by the adapter to inflate item views, so the grid must come
     * from XML inflation before items are shown.
     */
    LayoutInflater mInflater;
    IssuesGridAdapter mAdapter;
    
    Listener mListener;

	/**
	 * Full list from setIssues; both filters read it, never the current adapter's list.
	 */
	List<ThumbItem> mIssues;

    public ThumbGrid(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    
    public void setIssues(List<ThumbItem> issues) {
    	mIssues = issues;
    	mAdapter = new IssuesGridAdapter(issues);
    	setAdapter(mAdapter);
    }

    /**
     * Sorts the current adapter's list in place and rebinds with empty filter text; after
     * setIssues or the all-categories filter, that list is mIssues itself. Does nothing while no
     * adapter is set.
     */
    public void sortGrid(SortMenu.SortOrder order) {
    	if(mAdapter != null)
    	{
    		List<ThumbItem> adapter_issues =  mAdapter.getIssues();
    		sortIssues(adapter_issues, order);
	    	mAdapter = new IssuesGridAdapter(adapter_issues);
	    	setAdapter(mAdapter);
    	}
    }
    
	public void sortIssues(List<ThumbItem> adapter_issues, SortMenu.SortOrder order) {
		// A null list or order leaves the list unchanged; Collections.sort sorts in place and
		// keeps equal items in their order.
		if(adapter_issues != null && order != null)
		{
			switch (order) {
			case ReleaseDate:
	    		Collections.sort(adapter_issues, new ReleaseDateComperator());
				
				break;
			case Title:
	    		Collections.sort(adapter_issues, new TitleComperator());
				break;
				
			case Popularity:
	    		Collections.sort(adapter_issues, new PopularityComperator());
				
				break;
			}
		}
	}
    
    public void filterByCategory(String category_id, SortMenu.SortOrder order) {
    	List<ThumbItem> adapter_issues = new ArrayList<ThumbItem>();
    	
    	// The result here is mIssues itself, so the sort below also reorders the full list.
    	if(category_id.equals(MainMenuButton.ALL_CATEGORIES_ID))
    	{
    		adapter_issues = mIssues;
    	}
    	else
    	{
	    	for(ThumbItem issue : mIssues)
	    	{
	    		// An issue that lists the same category id twice is added twice.
	    		for(String c_id : issue.getCategorys())
	    		{
	    			if(c_id.equals(category_id))
	    				adapter_issues.add(issue);
	    		}
	    	}
    	}

		if(order != null)
		{
			sortIssues(adapter_issues, order);
		}
		
    	mAdapter = new IssuesGridAdapter(adapter_issues);
    	setAdapter(mAdapter);
    }

    /**
     * Case-insensitive substring match over mIssues; an empty search value matches every issue.
     * The result is left unsorted, and the search text goes to the adapter for the item views.
     */
    public void filterByTitle(String search_value) {
    	List<ThumbItem> adapter_issues = new ArrayList<ThumbItem>();
    	for(ThumbItem issue : mIssues)
    	{
    		String title = issue.getTitle().toLowerCase();
    		if(title.contains(search_value.toLowerCase()))
    		{
    			adapter_issues.add(issue);
    		}
    	}
    	mAdapter = new IssuesGridAdapter(adapter_issues, search_value);
    	setAdapter(mAdapter);
    }
        
    /**
     * Only my-issues thumbnails call this, so setListener must be called before one of them is
     * tapped.
     */
    public interface Listener {
    	public void startActivityForResult(Intent intent);
    }
	
    public void setListener(Listener listener) {
    	mListener = listener;
    } 
    
    private class IssuesGridAdapter extends BaseAdapter {
    	List<ThumbItem> mAdapterIssues;
    	String mFilterText = "";
    	
    	public IssuesGridAdapter(List<ThumbItem> adapter_issues){
    		this.mAdapterIssues = adapter_issues;
    		this.mFilterText = "";
    	}
    	
    	public IssuesGridAdapter(List<ThumbItem> adapter_issues, String filter_text){
    		this.mAdapterIssues = adapter_issues;
    		this.mFilterText = filter_text;
    	}
    	    	
		public List<ThumbItem> getIssues() {
			return mAdapterIssues;
		}    	
    	
		@Override
		public int getCount() {
			return (mAdapterIssues != null) ? mAdapterIssues.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			// A position at or past the end gives null instead of throwing.
			return (mAdapterIssues != null && mAdapterIssues.size() > position) ? mAdapterIssues.get(position) : null; 
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view = null;
			// Type 1 is a plain thumbnail; the recycled convertView is of the same view type, so
			// the casts match the layouts.
			if(getItemViewType(position) == 1){//Normal ThumbItem
				ThumbGridItem thumb_item;

				if (convertView != null) {
					thumb_item = (ThumbGridItem)convertView;
				} else {
					thumb_item = (ThumbGridItem) mInflater.inflate(R.layout.thumb_grid_item, parent, false);
				}
				
				thumb_item.setItemData(mAdapterIssues.get(position), mFilterText);
				
				// The captured position is looked up in mAdapterIssues when the item is tapped.
				thumb_item.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getContext(), IssuesActivity.class);
						intent.putExtra("publication_identifier", mAdapterIssues.get(position).getId());
						intent.putExtra("publication_title", mAdapterIssues.get(position).getTitle());
						getContext().startActivity(intent);
					}
				});
				
				view = thumb_item;
			}
			else {
				MyIssuesThumbGridItem my_thumb_item;
				
				if (convertView != null) {
					my_thumb_item = (MyIssuesThumbGridItem)convertView;
				} else {
					my_thumb_item = (MyIssuesThumbGridItem) mInflater.inflate(R.layout.thumb_grid_item_my_issues, parent, false);
				}
				
				// View type 0 means this entry is a MyIssuesThumbItem, so the cast holds.
				MyIssuesThumbItem my_item = (MyIssuesThumbItem)mAdapterIssues.get(position);
				my_thumb_item.setMyIssuesItemData(my_item.getDownloadedIssuesSize(), my_item.getDownloadedIssuesCount());
				my_thumb_item.setItemData(mAdapterIssues.get(position), mFilterText);
				
				my_thumb_item.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getContext(), IssuesActivity.class);
						intent.putExtra("publication_identifier", mAdapterIssues.get(position).getId());
						intent.putExtra("publication_title", mAdapterIssues.get(position).getTitle());
						// Marks the launch as coming from the my-issues grid and starts it for a
						// result through mListener.
						intent.putExtra("manage_subscriptions", true);
						mListener.startActivityForResult(intent);
					}
				});
				
				view = my_thumb_item;
			}
			return view;
		}
		
		@Override
		public int getItemViewType(int position) {
			// Values stay below getViewTypeCount: 0 for my-issues entries, 1 for all others.
			return (mAdapterIssues.get(position) instanceof MyIssuesThumbItem) ? 0 : 1;
		}
		 
		@Override
		public int getViewTypeCount() {
			return 2;
		}
    }
    
	// Here comes some Comperator for the sorting functionality
	private class TitleComperator implements Comparator<ThumbItem> 
	{
	    @Override
	    public int compare(ThumbItem o1, ThumbItem o2) {
	        // Natural String order is case-sensitive, so uppercase titles come before lowercase
	        // ones.
	        return o1.getTitle().compareTo(o2.getTitle());
	    }
	}
	
	private class ReleaseDateComperator implements Comparator<ThumbItem> 
	{
	    @Override
	    public int compare(ThumbItem o1, ThumbItem o2) {
	    	// an item without a date (a publication with no issue yet) goes last
	    	return (o2.getReleaseDate() != null ? o2.getReleaseDate().toString() : "").compareTo(o1.getReleaseDate() != null ? o1.getReleaseDate().toString() : "");
	    }
	}
	
	private class PopularityComperator implements Comparator<ThumbItem> 
	{
	    @Override
	    public int compare(ThumbItem o1, ThumbItem o2) {
	    	// Higher popularity first: 5.0 against 3.0 returns -1, placing 5.0 ahead; equal values
	    	// return 0 and keep their order.
	    	return o1.getPopularity() < o2.getPopularity() ? 1 : o1.getPopularity() > o2.getPopularity() ? -1 : 0;
	    }
	}
}
