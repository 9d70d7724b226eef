/*
 * One node in a category tree: an id, a name, a parent id, a magazine count and a list of child
 * nodes. The tag constants name the JSON keys that the category parser reads into these fields.
 */
package com.zenratra.keosklib.category;

import com.zenratra.keosklib.XmlModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CategoryItem implements XmlModel, Serializable {

	public static final String TAG_CATEGORIES = "categories";
	public static final String TAG_MAGAZINE_COUNT = "magazine_count";
	public static final String TAG_CATEGORIE_ID = "category_id";
	public static final String TAG_NAME = "name";
	public static final String TAG_PARENT_CATEGORIE_ID = "parent_categorie_id";
	public static final String TAG_SUB_CATEOGORIES = "sub_categories";

	private int magazine_count;
	private int category_id;
	private String name;
	private int parent_categorie_id;

	/**
	 * getSubCategories returns this same list, so callers that change it change the tree.
	 */
	private final List<CategoryItem> sub_categories = new ArrayList<CategoryItem>();

	public CategoryItem() {

	}

	public int getMagazineCount() {
		return magazine_count;
	}

	public void setMagazineCount(int magazine_count) {
		this.magazine_count = magazine_count;
	}

	public int getCategoryId() {
		return category_id;
	}

	public void setCategoryId(int category_id) {
		this.category_id = category_id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getParentCategorieId() {
		return parent_categorie_id;
	}

	public void setParentCategorieId(int parent_categorie_id) {
		this.parent_categorie_id = parent_categorie_id;
	}

	public List<CategoryItem> getSubCategories() {
		return sub_categories;
	}

	public void addSubcategorie(CategoryItem subCategorie) {
		sub_categories.add(subCategorie);
	}

	/**
	 * Depth-first search that checks this node, then each child subtree in list order, and returns
	 * the first node with the id, or null. In a tree 1 → [2 → [4], 3], a search for 4 goes to 1,
	 * then to 2, finds 4 and never visits 3.
	 */
	public CategoryItem findCategory(int id) {
		CategoryItem cat = this;
		if (this.category_id != id) {
			for (int i = 0; i < sub_categories.size(); i++) {
				cat = sub_categories.get(i).findCategory(id);
				if (cat != null) {
					return cat;
				}
			}
			return null;
		} else
			return cat;
	}

}
