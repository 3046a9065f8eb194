/*
 * Tablet screen that fills a thumbnail grid from the publication content held by the hosting
 * activity and lets a main menu drive that grid. On creation it wires the menu, grid, progress and
 * message views. It then builds the grid at once if content is already loaded, or else shows the
 * splash screen and waits for onInitTaskFinished. Menu callbacks rebuild, sort, filter or search
 * the grid. The my-issues view instead reads stored publications and issues from the database.
 * Activities started through the grid listener use MANAGE_ISSUES_RESULT, and an OK reply reloads
 * the my-issues grid.
 */
package com.zalnevia.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalnevia.R;
import com.zalnevia.activities.ZalneviaActivity;
import com.zalnevia.activities.dialog.Login;
import com.zalnevia.activities.dialog.Logout;
import com.zalnevia.base.Page;
import com.zalnevia.base.Publication;
import com.zalnevia.base.PublicationsContent;
import com.zalnevia.base.SubCategory;
import com.zalnevia.base.UserLoginInfo;
import com.zalnevia.database.DatabaseHelper;
import com.zalnevia.database.entities.DIssue;
import com.zalnevia.database.entities.DPublication;
import com.zalnevia.grid.MyIssuesThumbItem;
import com.zalnevia.grid.ThumbGrid;
import com.zalnevia.grid.ThumbItem;
import com.zalnevia.menu.MainMenu;
import com.zalnevia.menu.MainMenuButton;
import com.zalnevia.menu.MenuCategory;
import com.zalnevia.menu.SortMenu;
import com.zalnevia.views.SplashScreen;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ZalneviaTabletFragment extends AbstractZalneviaFragment implements MainMenu.Listener, ThumbGrid.Listener {

	/**
	 * Request code used by startActivityForResult(Intent) and checked in onActivityResult, where a
	 * RESULT_OK reply for it refreshes the my-issues grid.
	 */
	public final static int MANAGE_ISSUES_RESULT = 0;

	private ThumbGrid mThumbGrid;

	private TextView mMessageView;

	private RelativeLayout mGridProgressView;

	private MainMenu mMainMenu;

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		FrameLayout view = (FrameLayout) inflater.inflate(R.layout.main_tablet,
				null);

		// Stops the soft keyboard from opening by itself when this window gains focus.
		getActivity().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		mMainMenu = (MainMenu) view.findViewById(R.id.mainMenu);
		mMainMenu.SetListener(this);
		// Starts the menu on release-date order, which matches the sort that onInitTaskFinished
		// applies to the first category.
		mMainMenu.setSortOrderSelection(SortMenu.SortOrder.ReleaseDate);

		mThumbGrid = (ThumbGrid) view.findViewById(R.id.issuesGrid);
		mGridProgressView = (RelativeLayout) view
				.findViewById(R.id.issuesGrid_progress_view);
		mMessageView = (TextView) view.findViewById(R.id.main_message);

		UserLoginInfo userLoginInfo = ((ZalneviaActivity) getActivity())
				.getUserLoginInfo();
		// Login info is null when no user is logged in; the name then stays unset until
		// userLoggedIn is called.
		if (userLoginInfo != null) {
			mMainMenu.setUserName(userLoginInfo.getUsername());
		}

		mSplashScreen = (SplashScreen) view.findViewById(R.id.helloScreen);
		// onInitTaskFinished uses mMainMenu, mThumbGrid and mGridProgressView, so this check must
		// stay after they are assigned above.
		if (((ZalneviaActivity) getActivity()).getContent() != null) {
			// content available, remove splash immediate
			onInitTaskFinished();
		} else {
			// show splash screen and wait for init task to finish
			mSplashScreen.Show();
		}

		return view;

	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (mMainMenu != null) {
			// The menu is null if the configuration changes before onCreateView has run.
			mMainMenu.applyOrientationFix();
		}
	}

	@Override
	public void onInitTaskFinished() {
		// Cached so that MenuItemSelected can later look categories up in categoriesMap.
		mContent = mActivity.getContent();

		// Clearing first means a repeated call rebuilds the buttons instead of adding duplicates.
		mMainMenu.clearButtons();

		MenuCategory menu_category;

		List<ThumbItem> items;

		// create buttons and populate drop down menu
		for (PublicationsContent.TCategory tCategory : mContent.categories) {

			// The button's images come from its category id; the upper-cased name is the button
			// label, and the plain name is passed as well.
			MainMenu.ButtonResource resource = mMainMenu
					.getResourceForId(tCategory.category.getId());

			MainMenuButton button = new MainMenuButton(tCategory.category
					.getName().toUpperCase(), tCategory.category.getName(),
					resource.unactiveStateResource,
					resource.activeStateResource);

			for (SubCategory s : tCategory.subcategories) {
				menu_category = new MenuCategory(s.getId(), s.getName());
				button.addSubcategory(menu_category);
			}

			mMainMenu.AddMenuButton(button);

		}

		// Only the first category's publications are shown at start. With no categories the grid
		// is left as it is, but the progress view is still hidden.
		if (mContent.categories.size() > 0) {

			PublicationsContent.TCategory currentTCategory = mContent.categories.get(0);

			mMainMenu.setMenuItemSelection(currentTCategory.category.getName()
					.toUpperCase());

			items = new ArrayList<ThumbItem>();
			for (Publication publication : currentTCategory.publications) {
				// With no last issue, the date text is "" and the date object is null, so items
				// without issues still get built.
				ThumbItem item = new ThumbItem(publication.getName(),
						publication.getTitle(), publication.getLastIssue() != null ? publication.getLastIssue()
								.getDate().toString() : "", "", 0d, publication
								.getLastIssue() != null ? publication.getLastIssue().getDate() : null);

				for (SubCategory subCategory : publication.getSubcategories()) {
					item.addCategory(subCategory.getId());
				}
				// set image url to fetch image from
				if (publication.getLastIssue() != null
						&& publication.getLastIssue().getThumbnail() != null
						&& publication.getLastIssue().getThumbnail().getUrls()
								.size() > 0) {
					// The 110 by 155 dp cover size becomes pixels; at densityDpi 240 this gives
					// 165 by 232, because 232.5 is truncated by the int cast.
					int width = (int) convertDpToPixel(110, getActivity()
							.getApplicationContext());
					int height = (int) convertDpToPixel(155, getActivity()
							.getApplicationContext());
					item.setThumbnailUrl(Page.applyFixForThumbnail(publication
							.getLastIssue().getThumbnail().getUrls().get(0),
							width, height));

				}

				items.add(item);
			}

			mThumbGrid.setIssues(items);
			mThumbGrid.sortGrid(SortMenu.SortOrder.ReleaseDate);
		}

		mGridProgressView.setVisibility(View.GONE);
	}

	/**
	 * Computes px = dp * densityDpi / 160, so 110 dp at 320 dpi gives 220 px; the result is an
	 * unrounded float that callers truncate.
	 */
	public static float convertDpToPixel(float dp, Context context) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		float px = dp * (metrics.densityDpi / 160f);
		return px;
	}

	@Override
	public void onInitTaskFailed() {
        // When loading content fails, the grid falls back to the issues stored in the local
        // database.
        displayMyIssues();

		mGridProgressView.setVisibility(View.GONE);
	}

	@Override
	public void userLoggedIn() {
		// Relies on the activity already holding non-null login info by the time this callback
		// runs.
		mMainMenu.setUserName(mActivity.getUserLoginInfo().getUsername());
	}

	@Override
	public void userLoggedOut() {
		mMainMenu.clearUserName();
	}

	@Override
	public void MenuSortOrderChanged(SortMenu.SortOrder sort_order) {
		mThumbGrid.sortGrid(sort_order);
	}

	@Override
	public void MenuItemSelected(String menu_item) {

		mMessageView.setVisibility(View.GONE);
		// The map is keyed by the menu item string; an unknown key leaves the grid unchanged,
		// apart from the message that was just hidden.
		PublicationsContent.TCategory selectedTCategory = mContent.categoriesMap.get(menu_item);

		if (selectedTCategory != null) {
			mMainMenu.setMenuItemSelection(selectedTCategory.category.getId());

			List<ThumbItem> items = new ArrayList<ThumbItem>();
			for (Publication publication : selectedTCategory.publications) {
				ThumbItem item = new ThumbItem(publication.getName(),
						publication.getTitle(), publication.getLastIssue() != null ? publication.getLastIssue()
								.getDate().toString() : "", "", 0d, publication
								.getLastIssue() != null ? publication.getLastIssue().getDate() : null);

				for (SubCategory subCategory : publication.getSubcategories()) {
					item.addCategory(subCategory.getId());
				}
				// set image url to fetch image from
				if (publication.getLastIssue() != null
						&& publication.getLastIssue().getThumbnail() != null
						&& publication.getLastIssue().getThumbnail().getUrls()
								.size() > 0) {
					// Unlike onInitTaskFinished, this uses the one-argument applyFixForThumbnail,
					// without the dp-derived width and height.
					item.setThumbnailUrl(Page.applyFixForThumbnail(publication
							.getLastIssue().getThumbnail().getUrls().get(0)));
				}
				items.add(item);
			}

			// Orders the new list by the menu's current sort choice before the grid receives it.
			mThumbGrid.sortIssues(items, mMainMenu.getSortOrderSelection());

			mThumbGrid.setIssues(items);

		}

	}

	@Override
	public void MenuSubitemSelected(MenuCategory category) {
		// Filters the grid to one subcategory id while keeping the menu's current sort order.
		mThumbGrid.filterByCategory(category.getId(),
				mMainMenu.getSortOrderSelection());

	}

	@Override
	public void SearchTextChanged(String search_text) {
		// Blank or whitespace-only text clears the filter by passing "". Otherwise, when a
		// specific subcategory is selected, refreshSubcategories runs before the title filter is
		// applied.
		if ((search_text != null) && (search_text.trim().length() != 0)) {
			if (!mMainMenu.getSelectedSubcategoryId().equals(MainMenuButton.ALL_CATEGORIES_ID))
				mMainMenu.refreshSubcategories();

			mThumbGrid.filterByTitle(search_text);
		} else
			mThumbGrid.filterByTitle("");
	}

	@Override
	public void LoginButtonClicked() {

		UserLoginInfo logedInUser = mActivity.getUserLoginInfo();

		if (logedInUser == null) {
			Intent intent = new Intent(mActivity.getApplicationContext(),
					Login.class);
			startActivity(intent);

		} else {
			Intent intent = new Intent(mActivity.getApplicationContext(),
					Logout.class);
			// Builds HTML with the username in bold and the display name in brackets; for username
			// "u1" and name "User One" this gives "<b>u1</b> (User One)".
			String loginInfo = "<b>" + logedInUser.getUsername() + "</b>"
					+ " (" + logedInUser.getName() + ")";
			intent.putExtra("logedin_user", loginInfo);
			startActivity(intent);

		}

	}

	@Override
	public void MyIssuesButtonClicked() {
		mMainMenu.setMyIssuesActive(true);
		displayMyIssues();
	}

	/**
	 * Builds one item for each stored publication that has at least one issue, with the issue
	 * count after a label and the total size from DIssue.calculateSize. The message is shown when
	 * there are no publications or no items. A SQLException is swallowed, and the grid is then
	 * left as it was.
	 */
	public void displayMyIssues() {

		try {

			DatabaseHelper databaseHelper = mActivity.getDatabaseHelper();

			List<DPublication> dPublications = databaseHelper
					.getPublications(false);

			ArrayList<ThumbItem> items = new ArrayList<ThumbItem>();

			if (dPublications.size() == 0) {
				// no publications in database, show message to user
				mMessageView.setVisibility(View.VISIBLE);
				mMessageView.setText(R.string.thumb_grid_message);
			}

			for (DPublication dPublication : dPublications) {
				List<DIssue> dIssues = databaseHelper.getIssues(dPublication,
						false);
				if (dIssues.size() != 0) {
					// Index 0 is taken as the latest issue, so this relies on the order in which
					// getIssues returns the issues.
					DIssue latestIssue = dIssues.get(0);

					String latestIssueCover = null;

					latestIssueCover = latestIssue.getImageRowUrl();
					latestIssueCover = Page.applyFixForThumbnail(latestIssueCover);

					MyIssuesThumbItem item = new MyIssuesThumbItem(
							dPublication.getExternalId(),
							dPublication.getName(),
							"",
							latestIssueCover,
							0d,
							null,
							getString(R.string.my_issues_number)
									+ " " + dIssues.size(),
							DIssue.calculateSize(
									dIssues, databaseHelper));

					items.add(item);
				}
			}

			if (items.size() == 0) {
				// no publication has stored issues, show message to user
				mMessageView.setVisibility(View.VISIBLE);
				mMessageView.setText(R.string.thumb_grid_message);
			}

			mThumbGrid.setIssues(items);
			// Within this fragment the grid listener is registered only here, so grid callbacks
			// such as startActivityForResult reach it after a my-issues load.
			mThumbGrid.setListener(this);
		} catch (SQLException e) {
		}

	}

	@Override
	public void startActivityForResult(final Intent intent) {
		// Grid listener callback; every request from the grid gets the MANAGE_ISSUES_RESULT code.
		startActivityForResult(intent, MANAGE_ISSUES_RESULT);
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Other request codes are left to the super call only.
		if (requestCode == MANAGE_ISSUES_RESULT) {
			if (resultCode == Activity.RESULT_OK) {
				displayMyIssues();
			}
		}
	}
}
