/*
 * Models a sellable item with pricing, stock and shipping fields plus a list of variations, all
 * built from one JSON object. The constructor turns each variation entry into an
 * ItemVariationItem. getCurrentPrice chooses between regular and sale price, for the item itself
 * or for the variation the caller names, by calling AppGlobal.dateBeforeCurrentUTC on the sale
 * expiry date. An itemId of "-1" marks an object that did not fully parse.
 */
package com.taltevik.sale.data;

import android.text.TextUtils;
import android.util.Log;

import com.taltevik.sale.AppGlobal;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ItemItem implements Serializable {

	private String itemId;
	private String itemName;
	private String thumbnail;
	private String shopId;
	private String sku;
	private double price;
	private double onSalePrice;
	private String onSaleExpiryDate;
	private double stock;
	private String postage;
	private String weight;
	private String sellByWeight;

	/**
	 * Starts empty rather than null, so getCurrentPrice can loop over it even when the JSON had no
	 * variations or parsing stopped early.
	 */
	private ArrayList<ItemVariationItem> itemVariations = new ArrayList<ItemVariationItem>();

	/**
	 * Keys are required and read in the order shown. The first missing key, or a non-numeric value
	 * for a double field, throws, is logged, and leaves the later fields null or 0.0. Because
	 * item_id is read after everything else, itemId differs from "-1" only when the whole object
	 * parsed.
	 */
	public ItemItem(JSONObject jsonObject) {
		this.setItemId("-1"); // stays "-1" if parsing fails
		try {
			this.setItemName(jsonObject.getString("item_name"));
			this.setThumbnail(jsonObject.getString("thumbnail"));
			this.setShopId(jsonObject.getString("shop_id"));
			this.setPrice(jsonObject.getDouble("price"));
			this.setOnSalePrice(jsonObject.getDouble("on_sale_price"));
			this.setOnSaleExpiryDate(jsonObject.getString("on_sale_expiry_date"));
			this.setPostage(jsonObject.getString("postage"));
			this.setWeight(jsonObject.getString("weight"));
			this.setSellByWeight(jsonObject.getString("sell_by_weight"));
			this.setStock(jsonObject.getDouble("stock"));
			this.setSku(jsonObject.getString("sku"));
			// A JSON null here leaves itemVariations the empty list it starts as. An array, even an
			// empty one, yields a list.
			if (!jsonObject.getString("item_variations").equals("null")) {
				// The list is filled locally and assigned only after every element is read, so a
				// non-object element makes getJSONObject throw and leaves the field empty. Each
				// ItemVariationItem catches its own errors, so a malformed variation is still
				// added, with id "-1".
				ArrayList<ItemVariationItem> itemVariations = new ArrayList<ItemVariationItem>();
				JSONArray jsonArrayItemVariations = jsonObject.getJSONArray("item_variations");
				for (int j = 0; j < jsonArrayItemVariations.length(); j++) {
					JSONObject jsonVariationObject = jsonArrayItemVariations.getJSONObject(j);
					itemVariations.add(new ItemVariationItem(jsonVariationObject));
				}
				this.setItemVariations(itemVariations);
			}
			// always parse itemId last
			this.setItemId(jsonObject.getString("item_id"));
		} catch (Exception e) {
			Log.e("Data Error", "Could not parse malformed JSON: \"" + jsonObject + "\"");
		}
	}

	/**
	 * With a null or empty variationValue, this returns the item's regular price when
	 * AppGlobal.dateBeforeCurrentUTC returns true for onSaleExpiryDate, and the sale price
	 * otherwise: with price 10 and onSalePrice 8, that gives 10 or 8. Otherwise it returns the
	 * price of the first variation whose value equals the argument, found by the same rule on that
	 * variation's own dates.
	 */
	public double getCurrentPrice(String variationValue) {
		if(TextUtils.isEmpty(variationValue)){
			if (AppGlobal.dateBeforeCurrentUTC(onSaleExpiryDate)){
				return price;
			}else{
				return onSalePrice;
			}
		}else{
			for (ItemVariationItem itemVariationItem : itemVariations) {
				if(itemVariationItem.getVariationValue().equals(variationValue)){
					return itemVariationItem.getCurrentPrice();
				}
			}
		}
		// Reached only when a variation value was given and none matched, so an unknown value
		// prices at 0.
		return 0;
	}

	public String getItemId() {
		return itemId;
	}

	public String getItemName() {
		return itemName;
	}

	public ArrayList<ItemVariationItem> getItemVariations() {
		return itemVariations;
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

	public String getSellByWeight() {
		return sellByWeight;
	}

	public String getShopId() {
		return shopId;
	}

	public String getSku() {
		return sku;
	}

	public double getStock() {
		return stock;
	}

	public String getThumbnail() {
		return thumbnail;
	}

	public String getWeight() {
		return weight;
	}

	public void setItemId(String itemId) {
		this.itemId = itemId;
	}

	public void setItemName(String itemName) {
		this.itemName = itemName;
	}

	public void setItemVariations(ArrayList<ItemVariationItem> itemVariations) {
		this.itemVariations = itemVariations;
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

	public void setSellByWeight(String sellByWeight) {
		this.sellByWeight = sellByWeight;
	}

	public void setShopId(String shopId) {
		this.shopId = shopId;
	}

	public void setSku(String sku) {
		this.sku = sku;
	}

	public void setStock(double stock) {
		this.stock = stock;
	}

	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}

	public void setWeight(String weight) {
		this.weight = weight;
	}

}
