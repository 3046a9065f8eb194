/*
 * Groups a list of publications by category name, compared through upper case. Each TCategory
 * gathers its publications and the distinct subcategories they carry. categories keeps the order
 * in which categories are first seen, while categoriesMap looks them up by upper-cased name.
 */
package com.zalnevia.base;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PublicationsContent {
	
	public List<TCategory> categories = new ArrayList<PublicationsContent.TCategory>();
	public HashMap<String, TCategory> categoriesMap = new HashMap<String, PublicationsContent.TCategory>();
	
	public class TCategory {
		public Category category;
		public List<SubCategory> subcategories;
		public List<Publication> publications;
		public HashMap<String, SubCategory> mSubcategoriesMap;
		
		public TCategory(Category category) {
			this.category = category;
			subcategories = new ArrayList<SubCategory>();
			publications = new ArrayList<Publication>();
			mSubcategoriesMap = new HashMap<String, SubCategory>();
		}
		
		public boolean containsSubcategory(SubCategory subcategory) {
			for (SubCategory s : subcategories) {
				if (s.getId().equals(subcategory.getId())) {
					return true;
				}
			}
			return false;
		}
	}
	
	public PublicationsContent(List<Publication> publications) {
		for (Publication p : publications) {
			// A publication without a category is given a new one in place, so the input objects
			// are changed.
			if (p.getCategory() == null) {
				// put to publications
				p.setCategory(new Category("publications", "Publications", ""));
			}
			// Categories named News and NEWS share one group, which keeps the Category of
			// whichever came first.
			TCategory tCat = categoriesMap.get(p.getCategory().getName().toUpperCase());
			if (tCat == null) {
				tCat = new TCategory(p.getCategory());
				categoriesMap.put(p.getCategory().getName().toUpperCase(), tCat);
				categories.add(tCat);
			}
			for (SubCategory subcategory : p.getSubcategories()) {
				// Duplicates are detected by id, but the map is keyed by upper-cased name.
				if (!tCat.containsSubcategory(subcategory)) {
					tCat.subcategories.add(subcategory);
					tCat.mSubcategoriesMap.put(subcategory.getName().toUpperCase(), subcategory);
				}
			}
			tCat.publications.add(p);
		}
	}
}
