/*
 * Holds the identifier and display name of a publication category; both are set once by the
 * constructor and only read afterwards.
 */
package com.zalnevia.base;

/**
 * Category of a publication (magazine, book, catalog, ...).
 */
public class Category {

	private String mIdentifier;
	private String mName;

	public Category(String identifier, String name, String key) {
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
