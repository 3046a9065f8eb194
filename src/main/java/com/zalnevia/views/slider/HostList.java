/*
 * Builds the slide-out menu as a ListView whose adapter shows seven fixed rows (header, search,
 * three section titles, the user row and "My issues") followed by one row per item given to
 * setItems. HostAdapter reads the same mItems and mUser fields that rowClicked uses, so setItems
 * must be called again, which redraws through notifyDataSetChanged, whenever the items or the
 * logged-in user change. A click on the search row opens SearchActivity, the user row opens Login
 * or Logout, and a click on "My issues" or an item is turned into a page index for the
 * CategorySelectedListener.
 */
package com.zalnevia.views.slider;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalnevia.R;
import com.zalnevia.activities.SearchActivity;
import com.zalnevia.activities.dialog.Login;
import com.zalnevia.activities.dialog.Logout;
import com.zalnevia.base.UserLoginInfo;
import com.zalnevia.fragments.ZalneviaMobileFragment;

import java.util.ArrayList;

/**
 * The slide-out menu: header, search, the user (login / logout), "My issues"
 * and the categories with their subcategories. Choosing "My issues" or a
 * category tells the listener the page to show: 0 for "My issues", k + 1 for
 * the k-th category item.
 */
public class HostList extends ListView {

	/**
	 * Receives the page index computed in rowClicked; nothing is reported while no listener is
	 * set.
	 */
	public interface CategorySelectedListener {
		public void OnCategorySelected(int position);
	}

	// view types
	private static final int TYPE_HEADER = 0;
	private static final int TYPE_SEARCH = 1;
	private static final int TYPE_SECTION = 2;
	private static final int TYPE_USER = 3;
	private static final int TYPE_TEXT = 4;

	// rows before the category items
	private static final int ROW_HEADER = 0;
	private static final int ROW_SEARCH = 1;
	private static final int ROW_SECTION_USER = 2;
	private static final int ROW_USER = 3;
	private static final int ROW_SECTION_ZALNEVIA = 4;
	private static final int ROW_MY_ISSUES = 5;
	private static final int ROW_SECTION_CATEGORIES = 6;
	/**
	 * Item k of mItems (counting from 0) sits at row FIRST_ITEM_ROW + k, e.g. the first item is
	 * row 7.
	 */
	private static final int FIRST_ITEM_ROW = 7;

	private CategorySelectedListener mListener;
	private ArrayList<ZalneviaMobileFragment.Item> mItems;
	/**
	 * Decides whether the user row shows the login prompt or the username, and which dialog a
	 * click on it opens.
	 */
	private UserLoginInfo mUser;
	private HostAdapter mAdapter;

	public HostList(Context context, AttributeSet attrs) {
		super(context, attrs);

		mAdapter = new HostAdapter();
		setAdapter(mAdapter);

		setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				rowClicked(position);
			}
		});
	}

	public void setListener(CategorySelectedListener listener) {
		mListener = listener;
	}

	/**
	 * @param items category and subcategory items, in the order of the pages after "My issues"
	 * @param user the logged in user, null if nobody is logged in
	 */
	public void setItems(ArrayList<ZalneviaMobileFragment.Item> items, UserLoginInfo user) {
		mItems = items;
		mUser = user;
		mAdapter.notifyDataSetChanged();
	}

	private void rowClicked(int position) {
		if (position == ROW_SEARCH) {
			// Search opens only once at least one item has been set.
			if (mItems != null && !mItems.isEmpty())
				getContext().startActivity(new Intent(getContext(), SearchActivity.class));
		} else if (position == ROW_USER) {
			if (mUser == null) {
				getContext().startActivity(new Intent(getContext(), Login.class));
			} else {
				Intent intent = new Intent(getContext(), Logout.class);
				// The extra combines the username in bold tags with the full name in brackets,
				// e.g. "<b>user1</b> (Name)".
				intent.putExtra(Logout.USER_KEY, "<b>" + mUser.getUsername() + "</b>" + " (" + mUser.getName() + ")");
				getContext().startActivity(intent);
			}
		} else if (position == ROW_MY_ISSUES) {
			if (mListener != null)
				mListener.OnCategorySelected(0);
		} else if (position >= FIRST_ITEM_ROW) {
			if (mListener != null)
				mListener.OnCategorySelected(position - FIRST_ITEM_ROW + 1);
		}
	}

	private class HostAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// With no items set the list still shows the seven fixed rows.
			return FIRST_ITEM_ROW + (mItems != null ? mItems.size() : 0);
		}

		@Override
		public Object getItem(int position) {
			// Fixed rows have no data object; only item rows return their entry from mItems.
			return position >= FIRST_ITEM_ROW ? mItems.get(position - FIRST_ITEM_ROW) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			// Must match the five TYPE_ constants 0 to 4, since ListView recycles views by type
			// index and expects each index to be below this count.
			return 5;
		}

		@Override
		public int getItemViewType(int position) {
			switch (position) {
			case ROW_HEADER:
				return TYPE_HEADER;
			case ROW_SEARCH:
				return TYPE_SEARCH;
			case ROW_SECTION_USER:
			case ROW_SECTION_ZALNEVIA:
			case ROW_SECTION_CATEGORIES:
				return TYPE_SECTION;
			case ROW_USER:
				return TYPE_USER;
			default:
				return TYPE_TEXT;
			}
		}

		@Override
		public boolean areAllItemsEnabled() {
			// Returning false makes ListView ask isEnabled for each row, so header and section
			// rows are not clickable and never reach rowClicked.
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			int type = getItemViewType(position);
			return type != TYPE_HEADER && type != TYPE_SECTION;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = LayoutInflater.from(getContext());

			switch (getItemViewType(position)) {
			case TYPE_HEADER:
				// ListView only passes a convertView of the same view type, so a recycled static
				// row already has the right layout and needs no rebinding.
				return convertView != null ? convertView : inflater.inflate(R.layout.host_item_header, parent, false);

			case TYPE_SEARCH:
				return convertView != null ? convertView : inflater.inflate(R.layout.host_item_search, parent, false);

			case TYPE_SECTION: {
				View view = convertView != null ? convertView : inflater.inflate(R.layout.host_item_section, parent, false);
				TextView title = (TextView) view.findViewById(R.id.host_item_section_title);
				if (position == ROW_SECTION_USER)
					title.setText(R.string.host_item_section_user);
				else if (position == ROW_SECTION_ZALNEVIA)
					title.setText(R.string.host_item_section_zalnevia);
				else
					title.setText(R.string.host_item_section_categories);
				return view;
			}

			case TYPE_USER: {
				View view = convertView != null ? convertView : inflater.inflate(R.layout.host_item_user, parent, false);
				ImageView icon = (ImageView) view.findViewById(R.id.host_item_user_icon);
				TextView title = (TextView) view.findViewById(R.id.host_item_user_title);
				TextView subtitle = (TextView) view.findViewById(R.id.host_item_user_subtitle);
				// Both branches set the icon, title and subtitle, so a recycled user row never
				// keeps text from the previous login state.
				if (mUser == null) {
					icon.setImageResource(R.drawable.ic_login);
					title.setText(R.string.host_item_user_login);
					subtitle.setText(R.string.host_item_user_login_hint);
				} else {
					icon.setImageResource(R.drawable.ic_logged_in);
					title.setText(mUser.getUsername());
					subtitle.setText(R.string.host_item_user_logout_hint);
				}
				return view;
			}

			default: {
				View view = convertView != null ? convertView : inflater.inflate(R.layout.host_item_text, parent, false);
				TextView title = (TextView) view.findViewById(R.id.host_item_text_title);
				// The text color is set in both branches because a recycled view may come from the
				// other kind of row.
				if (position == ROW_MY_ISSUES) {
					title.setText(R.string.host_item_zalnevia_issues);
					title.setTextColor(getResources().getColorStateList(R.color.slider_simple_text_selector));
				} else {
					ZalneviaMobileFragment.Item item = mItems.get(position - FIRST_ITEM_ROW);
					title.setText(item.getTitle());
					title.setTextColor(getResources().getColorStateList(
							item instanceof ZalneviaMobileFragment.CategoryItem ? R.color.slider_blue_text_selector : R.color.slider_simple_text_selector));
				}
				return view;
			}
			}
		}
	}
}
