/*
 * Holds one variation of an item: its own price, sale price and expiry, stock, shipping data, and
 * the variation value that names it, parsed from JSON. ItemItem builds these from its
 * item_variations array and matches them by variation value when pricing a variation.
 */
package com.taltevik.sale.data;

import android.util.Log;

import com.taltevik.sale.AppGlobal;

import java.io.Serializable;

import org.json.JSONObject;

public class ItemVariationItem implements Serializable {

	private String itemVariationId;
	private String itemId;
	private String sku;
	private double price;
	private double onSalePrice;
	private String onSaleExpiryDate;
	private double stock;
	private String postage;
	private String weight;
	private String variationValue;

	/**
	 * Keys are required and read in order. The first missing key, or a non-numeric price,
	 * on_sale_price or stock, throws, is logged and leaves the later fields unset. Since
	 * item_variation_id is read last, an id other than "-1" means every key parsed.
	 */
	public ItemVariationItem(JSONObject jsonObject) {
		this.setItemVariationId("-1"); // stays "-1" if parsing fails
		try {
			this.setItemId(jsonObject.getString("item_id"));
			this.setVariationValue(jsonObject.getString("variation_value"));
			this.setPrice(jsonObject.getDouble("price"));
			this.setOnSalePrice(jsonObject.getDouble("on_sale_price"));
			this.setOnSaleExpiryDate(jsonObject.getString("on_sale_expiry_date"));
			this.setPostage(jsonObject.getString("postage"));
			this.setWeight(jsonObject.getString("weight"));
			this.setStock(jsonObject.getDouble("stock"));
			this.setSku(jsonObject.getString("sku"));
			// always parse itemVariationId last
			this.setItemVariationId(jsonObject.getString("item_variation_id"));
		} catch (Exception e) {
			Log.e("Data Error", "Could not parse malformed JSON: \"" + jsonObject + "\"");
		}
	}

	/**
	 * Returns the regular price when AppGlobal.dateBeforeCurrentUTC returns true for
	 * onSaleExpiryDate, and the sale price otherwise. This is the same rule ItemItem applies when
	 * no variation is chosen; for example, price 12 and onSalePrice 9 yield 12 or 9.
	 */
	public double getCurrentPrice() {
		if (AppGlobal.dateBeforeCurrentUTC(onSaleExpiryDate)) {
			return price;
		} else {
			return onSalePrice;
		}
	}

	public String getItemId() {
		return itemId;
	}

	public String getItemVariationId() {
		return itemVariationId;
	}

	public String getOnSaleExpiryDate() {
		return onSaleExpiryDate;
	}

	public double getOnSalePrice() {
		return onSalePrice;
	}

	public String getPostage() {
		return postage;
	}

	public double getPrice() {
		return price;
	}

	public String getSku() {
		return sku;
	}

	public double getStock() {
		return stock;
	}

	public String getVariationValue() {
		return variationValue;
	}

	public String getWeight() {
		return weight;
	}

	public void setItemId(String itemId) {
		this.itemId = itemId;
	}

	public void setItemVariationId(String itemVariationId) {
		this.itemVariationId = itemVariationId;
	}

	public void setOnSaleExpiryDate(String onSaleExpiryDate) {
		this.onSaleExpiryDate = onSaleExpiryDate;
	}

	public void setOnSalePrice(double onSalePrice) {
		this.onSalePrice = onSalePrice;
	}

	public void setPostage(String postage) {
		this.postage = postage;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public void setSku(String sku) {
		this.sku = sku;
	}

	public void setStock(double stock) {
		this.stock = stock;
	}

	public void setVariationValue(String variationValue) {
		this.variationValue = variationValue;
	}

	public void setWeight(String weight) {
		this.weight = weight;
	}

}
