/*
 * Holds one publication tile's id, title, thumbnail url, popularity and release date, plus the ids
 * collected through addCategory; the thumbnail url is the only field that can be replaced.
 */
package com.zalnevia.grid;

import com.zalnevia.base.TDate;

import java.util.ArrayList;
import java.util.List;

/**
 * A publication tile in the thumb grid; filtered by the ids of its
 * subcategories and sorted by title, release date or popularity.
 */
public class ThumbItem {
	private String mId;
	private String mTitle;
	private String mThumbnailUrl;
	private double mPopularity;
	private TDate mReleaseDate;
	/**
	 * Starts empty and grows by one entry per addCategory call, duplicates included.
	 */
	private List<String> mCategorys;

	public ThumbItem(String id, String title, String description, String thumbnailUrl, double popularity, TDate releaseDate) {
		mId = id;
		mTitle = title;
		mThumbnailUrl = thumbnailUrl;
		mPopularity = popularity;
		mReleaseDate = releaseDate;
		mCategorys = new ArrayList<String>();
	}

	public void addCategory(String categoryId) {
		mCategorys.add(categoryId);
	}

	/**
	 * Returns the live list, so changes a caller makes show up in this item.
	 */
	public List<String> getCategorys() {
		return mCategorys;
	}

	public String getId() {
		return mId;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getThumbnailUrl() {
		return mThumbnailUrl;
	}

	public void setThumbnailUrl(String thumbnailUrl) {
		mThumbnailUrl = thumbnailUrl;
	}

	public double getPopularity() {
		return mPopularity;
	}

	public TDate getReleaseDate() {
		return mReleaseDate;
	}
}
