/*
 * Data for one top-menu category: id, label, normal and active icon resources, and an ordered
 * subcategory list. The constructor seeds that list with the all-categories entry.
 */
package com.zalnevia.menu;

import java.util.ArrayList;
import java.util.List;

public class MainMenuButton {
	public static final String ALL_CATEGORIES_ID = "all_categories";
	
	private String mId;
	private String mText;
	private int mIconResource;
	private int mIconActiveResource;
	private List<MenuCategory> mSubCategorys;
	
	public MainMenuButton(String id, String text, int iconResource, int iconActiveResource) {
		super();
		mId = id;
		mText = text;
		mIconResource = iconResource;
		mIconActiveResource = iconActiveResource;
        mSubCategorys = new ArrayList<MenuCategory>();
		mSubCategorys.add(new MenuCategory(ALL_CATEGORIES_ID, "Vsi"));
	}
	
	public void addSubcategory(MenuCategory item){
        mSubCategorys.add(item);
	}
	
	/**
	 * Removes only the first entry with a matching id. Returning right after the removal stops the
	 * for-each from continuing over a modified list, which would throw
	 * ConcurrentModificationException.
	 */
	public void removeSubcategory(String id){
        for(MenuCategory category : mSubCategorys)
            if(category.getId().equals(id)) {
                mSubCategorys.remove(category);
                return;
            }
	}

	public int getIconResource() {
		return mIconResource;
	}
	
	public int getIconActiveResource() {
		return mIconActiveResource;
	}
	
	public String getText() {
		return mText;
	}
	
	/**
	 * Returns the live list, which the MainMenu submenu adapter reads directly.
	 */
	public List<MenuCategory> getSubcategorys() {
		return mSubCategorys;
	}

	public String getId() {
		return mId;
	}

    public void setId(String id) {
        mId = id;
    }
}
