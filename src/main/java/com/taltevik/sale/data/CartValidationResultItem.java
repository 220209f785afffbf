/*
 * Turns one entry of a cart validation reply into a record: a result code and, where given, an
 * item id, a variation, a stock level and a minimum purchase. Only the constructor reads JSON; the
 * rest are plain accessors.
 */
package com.taltevik.sale.data;

import android.util.Log;

import org.json.JSONObject;

public class CartValidationResultItem {

	private String code;
	private String itemId;
	private String itemVariation;
	private double stock;
	private double minimumPurchase;

	/**
	 * "code" is required: if it is missing, the exception is logged and every field stays null or
	 * 0.0. The other four keys are checked with has() first, so an absent key, or a JSON null that
	 * getString renders as "null", just leaves that field unset.
	 */
	public CartValidationResultItem(JSONObject jsonObject) {
		try {
			if (!jsonObject.getString("code").equals("null"))
				this.setCode(jsonObject.getString("code"));
			if (jsonObject.has("item_id") && !jsonObject.getString("item_id").equals("null"))
				this.setItemId(jsonObject.getString("item_id"));
			if (jsonObject.has("item_variation") && !jsonObject.getString("item_variation").equals("null"))
				this.setItemVariation(jsonObject.getString("item_variation"));
			if (jsonObject.has("stock") && !jsonObject.getString("stock").equals("null"))
				this.setStock(jsonObject.getDouble("stock"));
			if (jsonObject.has("minimum_purchase") && !jsonObject.getString("minimum_purchase").equals("null"))
				this.setMinimumPurchase(jsonObject.getDouble("minimum_purchase"));
		} catch (Exception e) {
			Log.e("Data Error", "Could not parse malformed JSON: \"" + jsonObject + "\"");
		}
	}

	public String getCode() {
		return code;
	}

	public String getItemId() {
		return itemId;
	}

	public String getItemVariation() {
		return itemVariation;
	}

	public double getMinimumPurchase() {
		return minimumPurchase;
	}

	public double getStock() {
		return stock;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setItemId(String itemId) {
		this.itemId = itemId;
	}

	public void setItemVariation(String itemVariation) {
		this.itemVariation = itemVariation;
	}

	public void setMinimumPurchase(double minimumPurchase) {
		this.minimumPurchase = minimumPurchase;
	}

	public void setStock(double stock) {
		this.stock = stock;
	}

}
