/*
 * Top menu bar view that hosts category buttons, a submenu grid of their subcategories, a search
 * field, a sort menu, and login and My Issues buttons, and forwards user actions to one Listener.
 * AddMenuButton adds buttons at runtime, tagging each MainMenuItem with its MainMenuButton and
 * keying it by id. A click or setMenuItemSelection makes a button mActiveItem and rebuilds the
 * submenu adapter from its tag. Child views are looked up in onFinishInflate, so the other methods
 * need inflation to have finished.
 */
package com.zalnevia.menu;

import android.content.Context;
import android.content.res.Configuration;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalnevia.R;
import com.zalnevia.menu.SortMenu.SortOrder;

import java.util.HashMap;

public class MainMenu extends LinearLayout implements MainMenuItem.Listener , SortMenu.Listener {
	/**
	 * Callbacks for user actions. Every call site checks for a null listener, so events that
	 * happen before SetListener are dropped.
	 */
	public interface Listener {
		public void MenuItemSelected(String category);
		public void MenuSubitemSelected(MenuCategory subitem);
		public void MenuSortOrderChanged(SortOrder sortOrder);
		public void SearchTextChanged(String text);
		public void LoginButtonClicked();
		public void MyIssuesButtonClicked();
	}
	
	LinearLayout mButtonsWrapper;
	GridView mSubitemsGrid;
    SortMenu mSortMenu;
    EditText mEditText;
    TextView mLogedInUser;
	MainMenuItem mLoginButton;
	MainMenuItem mIssuesButton;
	
	Listener mListener;
	/**
	 * The one category button drawn as active. Both ButtonClicked and setMenuItemSelection reset
	 * the previous button before replacing it.
	 */
	MainMenuItem mActiveItem = null;
	LayoutInflater mInflater = null;
	/**
	 * Maps a button id to its view so setMenuItemSelection can find the button. A repeated id
	 * overwrites the entry, while both views stay in the layout.
	 */
	private HashMap<String,MainMenuItem> mButtons = new HashMap<String, MainMenuItem>();


	public MainMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		// init views
		mButtonsWrapper = (LinearLayout) findViewById(R.id.main_menu_items);
		mSubitemsGrid = (GridView) findViewById(R.id.main_menu_submenu_grid);

        mEditText = (EditText) findViewById(R.id.main_menu_search_edit);
        mEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
	        	// Fires on every edit with the whole current text, so the listener sees each
	        	// keystroke.
	        	if (mListener!=null)
	        		mListener.SearchTextChanged(s.toString());
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { /* Not supported */	}
			@Override
			public void afterTextChanged(Editable s) { /* Not supported */ }
		});
        
        //init sort menu
        mSortMenu = (SortMenu) findViewById(R.id.main_menu_sort_menu);
        mSortMenu.setListener(this);
        
        // login button
        mLoginButton = (MainMenuItem) findViewById(R.id.main_menu_login_button);
        mLoginButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null)
					mListener.LoginButtonClicked();
			}
		});
        
        mIssuesButton = (MainMenuItem) findViewById(R.id.main_menu_my_issues);
        mIssuesButton.setOnClickListener( new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mListener != null)
					mListener.MyIssuesButtonClicked();
			}
		});

        mLogedInUser = (TextView) findViewById(R.id.main_menu_logedin_user_name);
        
		// Used by AddMenuButton and the submenu adapter to inflate their rows.
		mInflater  = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public void SetListener(Listener listener) {
		mListener = listener;
	}
	
	/**
	 * Adds a specified menu button to the view
	 * @param buttonData
	 */
	public void AddMenuButton(MainMenuButton buttonData) {		
		// Inflated without attaching, so the view can be set up before addView. The tag set below
		// is what initSubcategories later reads back.
		MainMenuItem newButton = (MainMenuItem) mInflater.inflate(R.layout.main_menu_item, mButtonsWrapper, false);
		newButton.setButtonData(buttonData);
        newButton.applyOrientationFix(getResources().getConfiguration().orientation);
        newButton.setListener(this);
        newButton.setTag(buttonData);
		mButtons.put(buttonData.getId(), newButton);
        mButtonsWrapper.addView(newButton);

        // In portrait the My Issues label is hidden and only its icon remains. This matches the
        // rule MainMenuItem.applyOrientationFix applies to each category button.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            mIssuesButton.findViewById(R.id.main_menu_my_issues_text).setVisibility(View.GONE);
        else mIssuesButton.findViewById(R.id.main_menu_my_issues_text).setVisibility(View.VISIBLE);
    }
	
	public void clearButtons() {
		mButtons.clear();
		mButtonsWrapper.removeAllViews();
	}
	
	public void applyOrientationFix() {
		// Casts each child to MainMenuItem, so the wrapper must hold only views added by
		// AddMenuButton. Call this after an orientation change to hide or show the labels again.
		for (int i=0; i< mButtonsWrapper.getChildCount(); i++) {
			MainMenuItem menuItem = (MainMenuItem) mButtonsWrapper.getChildAt(i);
			menuItem.applyOrientationFix(getResources().getConfiguration().orientation);
		}
	}
	
	@Override
	public void ButtonClicked(MainMenuItem menuItem, String id) {
	    // Performs the same switch as setMenuItemSelection, but this path also reports the id to
	    // the listener. The submenu is rebuilt first, so its selection is already back at all
	    // categories when the listener runs.
	    if(mActiveItem != null) mActiveItem.setButtonState(false);
	    menuItem.setButtonState(true);
		mActiveItem = menuItem;
        initSubcategories(mActiveItem);
        
		if (mListener != null) {
			mListener.MenuItemSelected(id);
		}
	}

	/**
	 * Initializes menu item sub categories from the provided menu item
	 * @param menuItem
	 */
	private void initSubcategories(MainMenuItem menuItem) {
        // The tag is the MainMenuButton stored by AddMenuButton; any other tag leaves the current
        // adapter in place.
        Object tag = menuItem.getTag();
        
        if (tag != null) {
	        if (tag instanceof MainMenuButton) {
		        final MainMenuButton data = (MainMenuButton) tag;
		        SubmenuAdapter adapter = new SubmenuAdapter(data);
		        // Because a new adapter is built each time, the submenu selection always restarts
		        // at the all-categories entry that MainMenuButton puts first.
		        adapter.setSelectedId(MainMenuButton.ALL_CATEGORIES_ID);
		        mSubitemsGrid.setAdapter(adapter);
	        }
        }
	}
	
	/**
	 * Initialize sub categories of currently selected menu item.
	 */
	public void refreshSubcategories() {
		// Rebuilds the adapter from the active button's tag, for example after its subcategory
		// list has changed. With no active item, nothing happens.
		if (mActiveItem!=null) {
			 Object tag = mActiveItem.getTag();
		        
		     if (tag != null) {
		        if (tag instanceof MainMenuButton) {
			        final MainMenuButton data = (MainMenuButton) tag;
			        SubmenuAdapter adapter = new SubmenuAdapter(data);
			        adapter.setSelectedId(MainMenuButton.ALL_CATEGORIES_ID);
			        mSubitemsGrid.setAdapter(adapter);
		        }
		     }
		}
	}
	
	/**
	 * Get id of currently selected sub category item
	 * @return
	 */
	public String getSelectedSubcategoryId() {
		// Returns null while no adapter has been set on the grid.
		SubmenuAdapter adapter = (SubmenuAdapter) mSubitemsGrid.getAdapter();
		return (adapter == null ? null : adapter.getSelectedId());
	}


	/**
	 * Adapter for categories sub menu items
	 */
	private class SubmenuAdapter extends BaseAdapter {

		private MainMenuButton mButton;
		private String mSelectedId;

		public SubmenuAdapter(MainMenuButton button) {
			this.mButton = button;
		}
		
		public void setSelectedId(String id) {
			mSelectedId = id;
		}
		
		public String getSelectedId() {
			return mSelectedId;
		}
		
		@Override
		public int getCount() {
			// Counts straight from the button's live list, so subcategories added later show up
			// after a refresh.
			return (mButton != null ? mButton.getSubcategorys().size() : 0);
		}
		@Override
		public Object getItem(int position) {
			// Positions at or past the end give null.
			return (mButton != null && mButton.getSubcategorys().size()>position) ? mButton.getSubcategorys().get(position) : null;
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a fresh row on each call. The row is bold and uses the active colour when
			// its id equals mSelectedId. That id must be non-null, which both places creating an
			// adapter ensure.
			MainMenuSubitem subitem = (MainMenuSubitem) mInflater.inflate(R.layout.main_menu_subitem, parent, false);
			final MenuCategory subitemCategory = mButton.getSubcategorys().get(position);
			subitem.setText(subitemCategory.getText());
			subitem.setButtonState(mSelectedId.equals(subitemCategory.getId()));
			subitem.setOnClickListener( new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mSelectedId = subitemCategory.getId();
					// Redraws all rows so the bold state moves to the clicked entry before the
					// listener is told.
					SubmenuAdapter.this.notifyDataSetChanged();
					
					if(mListener!=null)
						mListener.MenuSubitemSelected(subitemCategory);
				}
			});
			return subitem;
		}
	}
	
	public void sortOrderChanged(SortOrder sortOrder) {
		if (mListener!=null)
			mListener.MenuSortOrderChanged(sortOrder); 
	}
	
	/** 
	 * Sets currently selected sort order item in the side menu
	 * @param sortOrder
	 */
	public void setSortOrderSelection( SortOrder sortOrder) {
		// Delegates to the sort menu and does not call the listener itself.
		mSortMenu.setSortOrder(sortOrder);
	}
	
	/**
	 * Gets currently selected sort order item in the side menu.
	 * @return
	 */
	public SortOrder getSortOrderSelection() {
		return mSortMenu.getSortOrder();
	}
	
	/**
	 * Selects category defined by provided id in the menu items
	 * 
	 * @param button
	 */
	public void setMenuItemSelection(MainMenuButton button) {
		setMenuItemSelection(button.getId());
	}
	
	/**
	 * Programmatic selection: it deselects My Issues and switches the active button without
	 * notifying the listener. An unknown id leaves the current button active.
	 */
	public void setMenuItemSelection(String id) {
		// unselect My Issues button
		setMyIssuesActive(false);
		
		MainMenuItem item = mButtons.get(id);
		
		if (item != null) {
			// restore active state of previously selected menu item
		    if(mActiveItem != null) mActiveItem.setButtonState(false);
		    // set new active state
		    item.setButtonState(true);
			mActiveItem = item;
		    // init subcategories for active item
	        initSubcategories(mActiveItem);			
		}
	}

	/**
	 * Sets user name in Top menu bar
	 * @param name User full name to show in the menu
	 */
	public void setUserName(String name) {
		// A null name is ignored and the previous text stays.
		if (name != null)
			mLogedInUser.setText(name);
	}
	
	/**
	 * Removes user name from Top menu bar and sets default name (Login) in the menu
	 */
	public void clearUserName() {
		mLogedInUser.setText("Login");
	}
	
	/**
	 * Sets state of My issues button in the top menu to active/non active state
	 * @param state
	 */
	public void setMyIssuesActive(boolean state){
		if(state){
			// Only the previous button's look is reset. mActiveItem still points to it, so the
			// next selection resets it once more.
			if (mActiveItem != null) mActiveItem.setButtonState(false);
			mIssuesButton.setBackgroundColor(getResources().getColor(R.color.dark_blue));
		}else{
			mIssuesButton.setBackgroundResource(R.drawable.actionbar_background);
		}
	}
	
	/**
	 * Gets active and inactive state drawable resources for specified id
	 * @param id
	 * @return
	 */
	public ButtonResource getResourceForId(String id) {
		// Ids other than magazine, book and catalog fall back to the newspaper icon, and a null id
		// throws on equals. Each branch uses the same drawable for both states.
		if (id.equals("magazine")) {
			return new ButtonResource(R.drawable.magazin_selected_icon, R.drawable.magazin_selected_icon);
		} else if (id.equals("book")) {
			return new ButtonResource(R.drawable.books_selected_icon, R.drawable.books_selected_icon);
		} else if (id.equals("catalog")) {
			return new ButtonResource(R.drawable.cat_selected_icon, R.drawable.cat_selected_icon);
		}
		
		return new ButtonResource(R.drawable.newspaper_selected_icon, R.drawable.newspaper_selected_icon);
	}
	
	public class ButtonResource {
		/**
		 * Drawable resource ids for the selected and unselected looks of a button.
		 */
		public int activeStateResource;
		public int unactiveStateResource;
		
		public ButtonResource(int activeId, int unactiveId) {
			activeStateResource = activeId;
			unactiveStateResource = unactiveId;
		}
	}
}
