/*
 * Holds the identifier and display name of a subcategory; both are set once by the constructor and
 * only read afterwards.
 */
package com.zalnevia.base;

/**
 * Subcategory of a publication, within its category.
 */
public class SubCategory {

	private String mIdentifier;
	private String mName;

	public SubCategory(String identifier, String name, String key) {
		this.mIdentifier = identifier;
		this.mName = name;
	}

	public String getId() {
		return mIdentifier;
	}

	public String getName() {
		return mName;
	}
}
