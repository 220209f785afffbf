/*
 * Holds one special cart line (an item id and name, a discount, and a tax name and rate), read
 * from a JSON object or built empty and filled through setters. cloneItem makes a separate copy by
 * the same setters.
 */
package com.taltevik.sale.data;

import android.util.Log;

import org.json.JSONObject;

public class CartSpecialItem {

	private String itemId;
	private String itemName;
	private double discount;
	private String taxName;
	private double taxRate;

	public CartSpecialItem(){
	}

	/**
	 * Every key must be present, since a missing one throws, is logged, and leaves it and each
	 * later field at null or 0.0. A JSON null comes back from getString as "null" and is skipped,
	 * which also keeps getDouble from throwing on discount and tax_rate.
	 */
	public CartSpecialItem(JSONObject jsonObject) {
		try {
			if (!jsonObject.getString("item_id").equals("null"))
				this.setItemId(jsonObject.getString("item_id"));
			if (!jsonObject.getString("item_name").equals("null"))
				this.setItemName(jsonObject.getString("item_name"));
			if (!jsonObject.getString("discount").equals("null"))
				this.setDiscount(jsonObject.getDouble("discount"));
			if (!jsonObject.getString("tax_name").equals("null"))
				this.setTaxName(jsonObject.getString("tax_name"));
			if (!jsonObject.getString("tax_rate").equals("null"))
				this.setTaxRate(jsonObject.getDouble("tax_rate"));
		} catch (Exception e) {
			Log.e("Data Error", "Could not parse malformed JSON: \"" + jsonObject + "\"");
		}
	}

	/**
	 * Copies field by field through the setters. The String fields are shared but immutable, so a
	 * setter called on either item leaves the other unchanged.
	 */
	public CartSpecialItem cloneItem() {
		CartSpecialItem clonedCartSpecialItem = new CartSpecialItem();
		clonedCartSpecialItem.setItemId(this.itemId);
		clonedCartSpecialItem.setItemName(this.itemName);
		clonedCartSpecialItem.setDiscount(this.discount);
		clonedCartSpecialItem.setTaxName(this.taxName);
		clonedCartSpecialItem.setTaxRate(this.taxRate);
		return clonedCartSpecialItem;
	}

	public double getDiscount() {
		return discount;
	}

	public String getItemId() {
		return itemId;
	}

	public String getItemName() {
		return itemName;
	}

	public String getTaxName() {
		return taxName;
	}

	public double getTaxRate() {
		return taxRate;
	}

	public void setDiscount(double discount) {
		this.discount = discount;
	}

	public void setItemId(String itemId) {
		this.itemId = itemId;
	}

	public void setItemName(String itemName) {
		this.itemName = itemName;
	}

	public void setTaxName(String taxName) {
		this.taxName = taxName;
	}

	public void setTaxRate(double taxRate) {
		this.taxRate = taxRate;
	}

}
