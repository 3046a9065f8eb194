/*
 * Runs the phone layout: a horizontal scroll container holds a sliding category menu beside a
 * content area with an action bar and a ViewPager of PublicationsFragment pages. The splash screen
 * stays up until onInitTaskFinished reads the activity's content, builds the ordered title list,
 * creates the pager adapter and fills the menu. setupTitles must run before any CategoriesAdapter
 * is built, because the adapter copies mTitles in its constructor. Menu selections, login changes
 * and sort changes feed back into the pager and the menu, and each page gets the content by
 * calling onContentRequested here.
 */
package com.zalnevia.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalnevia.R;
import com.zalnevia.activities.ZalneviaActivity;
import com.zalnevia.activities.dialog.SortDialogFragment;
import com.zalnevia.base.PublicationsContent;
import com.zalnevia.base.PublicationsContent.TCategory;
import com.zalnevia.base.SubCategory;
import com.zalnevia.menu.SortMenu;
import com.zalnevia.views.SplashScreen;
import com.zalnevia.views.slider.CustomHorizontalScrollView;
import com.zalnevia.views.slider.HostList;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

public class ZalneviaMobileFragment extends AbstractZalneviaFragment implements PublicationsFragment.OnContentRequestedListener, HostList.CategorySelectedListener
{
	private FrameLayout mOverlayLayout;
	private View mSliderHost;
	private View mSliderContent;
	private HostList mSliderHostListView;
	private CustomHorizontalScrollView mSliderContainer;
	private RelativeLayout mActionBar;
	private ImageButton mHomeButton;
	private ViewPager mPager;
	private ImageButton mSortButton;
	private CategoriesAdapter mAdapter;
	/**
	 * Flat order shared by the menu and the pager: each category title followed by its own
	 * subcategory titles, all uppercased; null until setupTitles runs.
	 */
	private ArrayList<Item> mTitles;
	private TextView mActionbarTitleView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{		
		FrameLayout layout = (FrameLayout) inflater.inflate(R.layout.main_mobile, null);
		mSliderContainer = (CustomHorizontalScrollView) layout.findViewById(R.id.main_mobile_container);
		
		mSliderHost = inflater.inflate(R.layout.slider_host, null);
		mSliderContent = inflater.inflate(R.layout.slider_content, null);
		mActionBar = (RelativeLayout) mSliderContent.findViewById(R.id.slider_content_action_bar);
		mHomeButton = (ImageButton) mActionBar.findViewById(R.id.actionbar_home);
		mHomeButton.setImageResource(R.drawable.home_icon);
		mPager = (ViewPager) mSliderContent.findViewById(R.id.slider_content_view_pager);
		// Keeps one page on each side of the current one alive.
		mPager.setOffscreenPageLimit(1);
		mSliderHostListView = (HostList) mSliderHost.findViewById(R.id.slider_host_list);
		mSliderHostListView.setListener(this);
		
		mActionbarTitleView = (TextView) mActionBar.findViewById(R.id.actionbar_big_title);
		mActionbarTitleView.setText(R.string.actionbar_title_main);
		
		mSplashScreen = (SplashScreen) layout.findViewById(R.id.main_mobile_splash_screen);	
		mSplashScreen.Show();
		
		// Index 0 is the menu and index 1 the content; SizeCallbackForMenu narrows only index 0.
		final View[] children = new View[] { mSliderHost, mSliderContent };
		
		// Initialize menu sliding
		int scrollToViewIdx = 0;
		mSliderContainer.initViews(children, scrollToViewIdx, new SizeCallbackForMenu(mHomeButton, getActivity().getApplicationContext()));
		// The listener starts with the menu counted as out, so its first click hides the menu.
		mHomeButton.setOnClickListener(new ClickListenerForScrolling(mSliderContainer, mSliderHost));
		
		// Set right flag for ActionBar
		mActionBar.findViewById(R.id.actionbar_right_delimiter).setVisibility(View.VISIBLE);
		
		// Sort button setup
		mSortButton = (ImageButton) mActionBar.findViewById(R.id.actionbar_action_one);
		mSortButton.setVisibility(View.VISIBLE);
		mSortButton.setImageResource(R.drawable.ac_sort);
		
		mSortButton.setOnClickListener(new View.OnClickListener() 
		{			
			@Override
			public void onClick(View v) 
			{
				// An earlier sort dialog is removed in the same transaction so that only one is
				// shown, and the back stack entry lets Back close it.
				FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
				Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("sort_dialog");
				if (prev != null)
				{
					ft.remove(prev);
				}
				ft.addToBackStack(null);

				SortDialogFragment dialogFrag = SortDialogFragment.newInstance();
				dialogFrag.show(ft, "sort_dialog");
			}
		});
		
		mOverlayLayout = (FrameLayout)layout.findViewById(R.id.slider_content_overlay);

		// content kept from before, which the application already has: no init task runs for it, show it now as the tablet does
		if (mActivity.getContent() != null && mActivity.getContent() == mApplication.getContent())
			onInitTaskFinished();

		return layout;
	}
	
	/**
	 * On the first call the simulated home click slides the menu off screen, because the scroll
	 * listener starts with the menu out.
	 */
	@Override
	public void onInitTaskFinished()
	{
		
		// Push menu out of the slide
		mHomeButton.performClick();		
		
		
		// Get content
		mContent = mActivity.getContent();	
		
		// Init adapter		
		ArrayList<CharSequence> categoryTitles = new ArrayList<CharSequence>();
		
		for(TCategory c : mContent.categories)
		{
			categoryTitles.add(c.category.getName());
		}
		
		// Must come before the adapter, whose constructor copies mTitles.
		setupTitles();
		
		mAdapter = null;
		mAdapter = new CategoriesAdapter(getActivity().getSupportFragmentManager());
		mPager.setAdapter(mAdapter);
		// Page 1 is the first category, so the pager opens just past the My issues page at index
		// 0.
		mPager.setCurrentItem(1);
		
		mSplashScreen.Hide();		
		
		// userLoggedIn and userLoggedOut repeat this call so the menu shows the current login
		// info.
		mSliderHostListView.setItems(mTitles, mActivity.getUserLoginInfo());
	}
	
	@Override
	public void onInitTaskFailed() 
	{
		
	}
	
	@Override
	public void userLoggedIn()
	{
		mSliderHostListView.setItems(mTitles, mActivity.getUserLoginInfo());
	}
	
	@Override
	public void userLoggedOut()
	{
		mSliderHostListView.setItems(mTitles, mActivity.getUserLoginInfo());
	}
	
	/**
	 * Entry in the menu and pager order holding a display title; the subclasses only tell
	 * categories from subcategories.
	 */
	public abstract class Item
	{
		private String mTitle;
		
		public Item(String title)
		{
			mTitle = title;
		}
		
		public String getTitle()
		{
			return mTitle;
		}
	}
	
	public class CategoryItem extends Item
	{
		public CategoryItem(String title)
		{
			super(title);
		}
	}
	
	public class SubcategoryItem extends Item
	{
		public SubcategoryItem(String title)
		{
			super(title);
		}
	}
	
	
	
	/**
	 * Toggles the menu by scrolling the container. When the menu is in, it scrolls to 0 and shows
	 * the overlay over the content; otherwise it scrolls by the menu's measured width and hides
	 * the overlay. The flag flips on each click.
	 */
	private class ClickListenerForScrolling implements View.OnClickListener 
	{
		
		HorizontalScrollView scrollView;
		View menu;
		/**
		 * Menu is out/shown to start with.
		 */
		boolean menuOut = true;

		public ClickListenerForScrolling(HorizontalScrollView scrollView, View menu) 
		{
			super();
			this.scrollView = scrollView;
			this.menu = menu;
		}

		@Override
		public void onClick(View v) {

			// Ensure menu is visible
			menu.setVisibility(View.VISIBLE);

			if (!menuOut) 
			{
				// Scroll to 0 to reveal menu
				int left = 0;
				this.scrollView.smoothScrollTo(left, 0);
				mOverlayLayout.setVisibility(View.VISIBLE);
			} else {
				// Scroll to menuWidth so menu isn't on screen.
				int left = menu.getMeasuredWidth();
				this.scrollView.smoothScrollTo(left, 0);
				mOverlayLayout.setVisibility(View.GONE);
			}
			menuOut = !menuOut;
		}
	};
	
	/**
	 * Sizes the container's children so that the menu is narrower than the screen by the home
	 * button width plus 30 dp, which keeps that strip of content visible while the menu is open.
	 * For example, a 480 px screen, a 48 px button and 30 dp = 45 px at 240 dpi give a 387 px
	 * menu.
	 */
	static class SizeCallbackForMenu implements CustomHorizontalScrollView.SizeCallback {
		int btnWidth;
		View btnSlide;
		Context mContext;

		public SizeCallbackForMenu(View btnSlide, Context ctx) 
		{
			super();
			this.btnSlide = btnSlide;
			mContext = ctx;
		}

		@Override
		public void onGlobalLayout() 
		{
			float px = PublicationsFragment.convertDpToPixel(30f, mContext);
			// btnWidth stays 0 until this layout callback runs, so a size request before it gives
			// the menu the full width.
			btnWidth = btnSlide.getMeasuredWidth() + (int)px;
		}

		@Override
		public void getViewSize(int idx, int w, int h, int[] dims) 
		{
			dims[0] = w;
			dims[1] = h;
			
			if (idx == 0) 
			{
				dims[0] = w - btnWidth;
			}
		} 
		
		/**
		 * Inverse of convertDpToPixel: 45 px at 240 dpi gives 30 dp.
		 */
		public static float convertPixelsToDp(float px, Context context)
		{
		    Resources resources = context.getResources();
		    DisplayMetrics metrics = resources.getDisplayMetrics();
		    float dp = px / (metrics.densityDpi / 160f);
		    return dp;
		}
	};
	
	/**
	 * Page count and titles come from a snapshot of mTitles with the My issues title in front, so
	 * a changed mTitles needs a new adapter.
	 */
	public class CategoriesAdapter extends FragmentStatePagerAdapter 
	{
		private String[] mPagerStripTitles;		
		
		public CategoriesAdapter(FragmentManager fm) 
		{			
	        super(fm);
	        mPagerStripTitles = setupTitles();
	    }

	    @Override
	    public int getCount() 
	    {
	        return mPagerStripTitles.length;
	    }

	    @Override
	    public Fragment getItem(int position) 
	    {
	    	SortMenu.SortOrder sortOrder = ((ZalneviaActivity)getActivity()).getSortOrder();
	    	
	    	
	        // The position is passed on so that PublicationsFragment treats page 0 as My issues;
	        // each page reads the activity's sort order when it is created.
	        return PublicationsFragment.newInstance(mPagerStripTitles[position], ZalneviaMobileFragment.this, sortOrder, position);
	    }

	    @Override
	    public CharSequence getPageTitle(int position) 
	    {
	        return mPagerStripTitles[position];
	    }
	    
	    // "My issues" first, followed by the category and subcategory titles
	    private String[] setupTitles()
	    {
	    	// One slot more than mTitles for the My issues page; for example, categories AVTO and
	    	// ŠPORT with subcategory TENIS give the My issues title, AVTO, ŠPORT, TENIS.
	    	String[] result = new String[mTitles.size() + 1];

	    	result[0] = getString(R.string.pager_strip_titles_my_issues).toUpperCase();
	    	
	    	int i = 1;
	    	for(Item item : mTitles)
	    	{
	    		result[i] = item.getTitle();
	    		i++;
	    	}
	    	
	    	return result;
	    }
	    
	}
	
	// Interface implementation
	@Override
	public PublicationsContent onContentRequested() {
		return mContent;
	}
	
	@Override
	public void OnCategorySelected(int position) {
		
		// The menu position is used as the pager index unchanged, and then the menu slides away.
		mPager.setCurrentItem(position);	
		mHomeButton.performClick();
		
	}
	
	/**
	 * Change sort order (to each fragment)
	 */
	public void changeSortOrder()
	{
		// A fresh adapter makes the pager recreate its pages through getItem, which picks up the
		// activity's new sort order; the current index is restored afterwards.
		int currentItem = mPager.getCurrentItem();
		mAdapter = null;
		mAdapter = new CategoriesAdapter(getActivity().getSupportFragmentManager());
		mPager.setAdapter(mAdapter);
		mPager.setCurrentItem(currentItem);
	}

	/**
	 * Uppercases the categories, and the subcategories within each, and sorts both with the
	 * Slovenian collator. It then merges them so that each category is followed directly by its
	 * subcategories.
	 */
	private void setupTitles()
    {
    	ArrayList<Item> mainItems = new ArrayList<Item>();
    	HashMap<String, ArrayList<Item>> itemHashMap = new HashMap<String, ArrayList<Item>>();
    	
    	for(TCategory c : mContent.categories) 
    	{
    		mainItems.add(new CategoryItem(c.category.getName().toUpperCase(new Locale("sl", "SI"))));
    		
    		ArrayList<Item> subcategoryItems = new ArrayList<Item>();
    		
    		for(SubCategory sc : c.subcategories)
    		{
    		    subcategoryItems.add(new SubcategoryItem(sc.getName().toUpperCase(new Locale("sl", "SI"))));
    		}
    		
    		Collections.sort(subcategoryItems, new AlphabeticalSort());
    		
    		// Keyed by the same uppercased name the category item carries, so the merge loop below
    		// finds the list through getTitle.
    		itemHashMap.put(c.category.getName().toUpperCase(new Locale("sl", "SI")), subcategoryItems);
    	}
    	
    	Collections.sort(mainItems, new AlphabeticalSort());
    	
    	mTitles = new ArrayList<Item>();
    	
    	for(Item i : mainItems)
    	{
    		mTitles.add(i);
    		
    		// A category without subcategories has an empty list here and adds only itself.
    		if(itemHashMap.get(i.getTitle()) != null)
    		{
    			for(Item j : itemHashMap.get(i.getTitle()))
    			{
    	    		mTitles.add(j);
    			}
    		}
    	}
    	
    }
	
	private class AlphabeticalSort implements Comparator<Item>
	{
		private Collator mCollator;
		
		public AlphabeticalSort()
		{
			Locale slovenian = new Locale("sl", "SI");
			// Orders by Slovenian rules, so letters such as Č and Š sort right after C and S
			// instead of by code point.
			mCollator = Collator.getInstance(slovenian);
		}
		
		@Override
		public int compare(Item i1, Item i2)
		{
			return mCollator.compare(i1.getTitle(), i2.getTitle());
		}
	}	
}
