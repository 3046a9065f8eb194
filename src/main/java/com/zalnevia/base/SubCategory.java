package com.zalnevia.base;

/**
 * Subcategory of a publication, within its category.
 */
public class SubCategory {

	private String mIdentifier;
	private String mName;
	private String mKey;

	public SubCategory(String identifier, String name, String key) {
		this.mIdentifier = identifier;
		this.mName = name;
		this.mKey = key;
	}

	public String getId() {
		return mIdentifier;
	}

	public String getName() {
		return mName;
	}
}
