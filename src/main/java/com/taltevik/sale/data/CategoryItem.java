/*
 * Holds one product category parsed from a server JSON object, together with a list of child
 * categories. The JSON constructor fills only the id, name and parent id; the subcategory list
 * starts empty and is filled by whoever owns the item, through the list the getter returns.
 */
package com.taltevik.sale.data;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONObject;

public class CategoryItem implements Serializable {

	private String categoryId;
	private String categoryName;
	/**
	 * Stays "0" when the no-argument constructor is used, or when parsing fails before the parent
	 * id is read.
	 */
	private String parentCategoryId = "0";
	/**
	 * The getter hands out this live list, so adding to the returned list changes this item
	 * directly.
	 */
	private ArrayList<CategoryItem> subcategories = new ArrayList<>();

	public CategoryItem() {
	}

	public CategoryItem(JSONObject jsonObject) {
		// Keys are read in order; the first one that is missing throws, and every later field
		// keeps its default.
		try {
			this.setCategoryId(jsonObject.getString("category_id"));
			this.setCategoryName(jsonObject.getString("category_name"));
			this.setParentCategoryId(jsonObject.getString("parent_category_id"));
		} catch (Exception e) {
			Log.e("Data Error", "Could not parse malformed JSON: \"" + jsonObject + "\"");
		}
	}

	public String getCategoryId() {
		return categoryId;
	}

	public String getCategoryName() {
		return categoryName;
	}

	public ArrayList<CategoryItem> getSubcategories() {
		return subcategories;
	}

	public String getParentCategoryId() {
		return parentCategoryId;
	}

	public void setCategoryId(String categoryId) {
		this.categoryId = categoryId;
	}

	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}

	public void setParentCategoryId(String parentCategoryId) {
		this.parentCategoryId = parentCategoryId;
	}

}
