/*
 * Holds one publication's category, subcategories, description, title, locale, last issue,
 * consumable flag, issue list and name as a plain mutable object with no parcel support. The
 * no-argument constructor gives empty lists and empty strings, with a null category and last
 * issue. The full constructor stores whatever lists it is handed, including null.
 */
package com.zalnevia.base;

import java.util.ArrayList;
import java.util.List;

public class Publication {
	
	private Category Category;
	private List<SubCategory> Subcategories;
	private String Description;
	private String Title;
	private String Locale;
	private Issue LastIssue;
	private boolean Consumable;
	private List<Issue> Issues;
	private String Name;
	
	public Category getCategory() {
		return Category;
	}
	
	public void setCategory(Category category) {
		Category = category;
	}
	
	public List<SubCategory> getSubcategories() {
		return Subcategories;
	}
	
	public void setSubcategories(List<SubCategory> subcategories) {
		Subcategories = subcategories;
	}
	
	/**
	 * Does nothing when the subcategory list is null, which can only happen after the full
	 * constructor or the setter received null.
	 */
	public void addSubcategorie(SubCategory subcategorie) {
		if (Subcategories != null) {
			Subcategories.add(subcategorie);
		}
	}
	
	public String getDescription() {
		return Description;
	}
	
	public void setDescription(String description) {
		Description = description;
	}
	
	public String getTitle() {
		return Title;
	}
	
	public void setTitle(String title) {
		Title = title;
	}
	
	public String getLocale() {
		return Locale;
	}
	
	public void setLocale(String locale) {
		Locale = locale;
	}
	
	public Issue getLastIssue() {
		return LastIssue;
	}
	
	public void setLastIssue(Issue lastIssue) {
		LastIssue = lastIssue;
	}
	
	public boolean isConsumable() {
		return Consumable;
	}
	
	public void setConsumable(boolean propConsumable) {
		Consumable = propConsumable;
	}
	
	/**
	 * Returns the stored list itself, so callers' changes to it show up in this publication.
	 */
	public List<Issue> getIssues() {
		return Issues;
	}
	
	public void setIssues(List<Issue> issues) {
		Issues = issues;
	}
	
	public void addIssue(Issue issue) {
		if (Issues != null) {
			Issues.add(issue);
		}
	}
	
	/**
	 * Inserts before the element at atPos and shifts later issues along; atPos must lie between 0
	 * and the current size, or the list throws IndexOutOfBoundsException.
	 */
	public void addIssue(Issue issuesItem, int atPos) {
		if (Issues != null) {
			Issues.add(atPos, issuesItem);
		}
	}
	
	public String getName() {
		return Name;
	}
	
	public void setName(String propName) {
		Name = propName;
	}
	
	public Publication(Category category, List<SubCategory> subcategories, String description, String title, String locale, Issue lastIssue, boolean consumable,
        List<Issue> issues, String name) {
		super();
		Category = category;
		Subcategories = subcategories;
		Description = description;
		Title = title;
		Locale = locale;
		LastIssue = lastIssue;
		Consumable = consumable;
		Issues = issues;
		Name = name;
	}
	
	public Publication() {
		super();
		Category = null;
		Subcategories = new ArrayList<SubCategory>();
		Description = "";
		Title = "";
		Locale = "";
		LastIssue = null;
		Consumable = false;
		Issues = new ArrayList<Issue>();
		Name = "";
	}
}
