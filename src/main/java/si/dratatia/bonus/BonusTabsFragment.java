/*
 * Builds a four-tab host and shows each tab's fragment inside that tab's own content view when the
 * tab is selected. onCreateView inflates the layout and adds the tabs. onActivityCreated attaches
 * the listener, reselects the tab in mCurrentTab, then runs onTabChanged itself so the first
 * visible tab gets content. onTabChanged maps a tag to its placeholder and index. updateTab reuses
 * a fragment found by that tag in the fragment manager, or creates and adds one. The instance is
 * retained, so mCurrentTab keeps the selected index across re-creation of the view.
 */
package si.dratatia.bonus;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import si.dratatia.R;
import si.dratatia.bonus.coupons.CouponsListFragment;
import si.dratatia.bonus.dashboard.DashboardFragment;
import si.dratatia.bonus.group.GroupFragment;
import si.dratatia.bonus.settings.SettingsFragment;

/**
 * Host fragment for the tabs where the actual functionality
 * for the Bonus section takes place.
 */
public class BonusTabsFragment extends Fragment implements TabHost.OnTabChangeListener {

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);		
	}
	
	/**
	 * Tag most recently passed to updateTab.
	 */
	public String currentTabTag;
	public static final String TAB_DASHBOARD = "dashboard";
	public static final String TAB_COUPONS = "coupons";
	public static final String TAB_GROUPS = "groups";
	public static final String TAB_SETTINGS = "settings";
	
	private TabHost mTabHost;
	private View mRoot;
	/**
	 * Index 0 to 3 in the order setupTabs adds the tabs, so onTabChanged's numbers must follow
	 * that order; it starts at 0, the dashboard.
	 */
	private int mCurrentTab;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// mRoot must be set before setupTabs, because newTab looks up the tab widget through it.
		mRoot = inflater.inflate(R.layout.bonus_tabs, null);
		mTabHost = (TabHost) mRoot.findViewById(android.R.id.tabhost);
		setupTabs();
		return mRoot;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		
		this.setRetainInstance(true);
		mTabHost.setOnTabChangedListener(this);
		// Selecting the tab that is already current raises no change event, which is why
		// onTabChanged is called directly below.
		mTabHost.setCurrentTab(mCurrentTab);
		
		// manually start loading stuff in the actual tab
		onTabChanged(mTabHost.getCurrentTabTag());
	}
	
	private void setupTabs() {
		mTabHost.setup(); // you must call this before adding your tabs!
		mTabHost.addTab(newTab(TAB_DASHBOARD, R.string.bonus_tab_dashboard, R.id.tab_dashboard));
		mTabHost.addTab(newTab(TAB_COUPONS, R.string.bonus_tab_coupons, R.id.tab_coupons));
		mTabHost.addTab(newTab(TAB_GROUPS, R.string.bonus_tab_groups, R.id.tab_groups));
		mTabHost.addTab(newTab(TAB_SETTINGS, R.string.bonus_tab_settings, R.id.tab_settings));
	}

	/**
	 * The indicator takes its layout parameters from the tab widget but is not attached, since the
	 * TabHost adds it itself.
	 */
	private TabHost.TabSpec newTab(String tag, int labelId, int tabContentId) {
		View indicator = LayoutInflater.from(getActivity()).inflate(R.layout.bonus_tab,
			(ViewGroup) mRoot.findViewById(android.R.id.tabs), false);
		((TextView) indicator.findViewById(R.id.text)).setText(labelId);

		TabHost.TabSpec tabSpec = mTabHost.newTabSpec(tag);
		tabSpec.setIndicator(indicator);
		tabSpec.setContent(tabContentId);
		return tabSpec;
	}
	
	/**
	 * An unknown tag does nothing; for example "coupons" loads into R.id.tab_coupons and sets
	 * mCurrentTab to 1.
	 */
	@Override
	public void onTabChanged(String tabId) {
		
		// react to each tab and load the correct content
		if(TAB_DASHBOARD.equals(tabId))
		{
			updateTab(tabId, R.id.tab_dashboard);
			mCurrentTab = 0;
		}
		else if(TAB_COUPONS.equals(tabId))
		{
			updateTab(tabId, R.id.tab_coupons);
			mCurrentTab = 1;
		}
		else if(TAB_GROUPS.equals(tabId))
		{
			updateTab(tabId, R.id.tab_groups);
			mCurrentTab = 2;
		}
		else if(TAB_SETTINGS.equals(tabId))
		{
			updateTab(tabId, R.id.tab_settings);
			mCurrentTab = 3;
		}
	}
	
	private void updateTab(String tabId, int placeholder) {
		// save tab which is active
		currentTabTag = tabId;
		
		// find fragment, otherwise create one and add it
		FragmentManager fm = getFragmentManager();
		// The tab tag doubles as the fragment tag, so one lookup finds that tab's fragment.
		Fragment fragment = fm.findFragmentByTag(tabId);
		if (fragment == null) {
			if(TAB_DASHBOARD.equals(tabId))
			{
				fragment = new DashboardFragment();
			}
			else if(TAB_COUPONS.equals(tabId))
			{
				fragment = new CouponsListFragment();
			}
			else if(TAB_GROUPS.equals(tabId))
			{
				fragment = new GroupFragment();
			}
			else if(TAB_SETTINGS.equals(tabId))
			{
				fragment = new SettingsFragment();
			}
			
			// Each tab has its own placeholder, so replacing here leaves other tabs' fragments in
			// place.
			fm.beginTransaction().replace(placeholder, fragment, tabId).commit();
		} 
		else {
			// Existing fragments of other types get no notice when shown again.
			if(fragment instanceof AbstractBonusFragment)
			{
				AbstractBonusFragment abf = (AbstractBonusFragment)fragment;
				
				// notify an already existing fragment that it is shown again
				abf.onFragmentShown();
			}
		}
	}	
}
