package com.zalnevia.menu;

/**
 * A subcategory entry of a main menu button.
 */
public class MenuCategory {
	private String mId;
	private String mText;

	/**
	 * Both values are kept as given. Neither is checked for null.
	 */
	public MenuCategory(String id, String text) {
		mId = id;
		mText = text;
	}

	public String getId() {
		return mId;
	}

	public String getText() {
		return mText;
	}
}
