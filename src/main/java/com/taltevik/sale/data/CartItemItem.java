/*
 * Holds one cart line: item id, name, thumbnail, sell-by-weight text, variation, quantity, unit
 * price, and its tax name and rate. CartItem builds these from its details array and taxes each
 * one on price times quantity in getTaxes. It writes each line back through toJSONObject, which
 * sends only the id, variation and quantity.
 */
package com.taltevik.sale.data;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONObject;

public class CartItemItem implements Serializable {
	private String		itemId;
	private String 		itemName;
	private String 		itemThumbnail;
	private String 		sellByWeight;
	private String		itemVariation;
	private double 		quantity;
	private double 		price;
	private String 		taxName;
	private double 		taxRate;
	
	/**
	 * Leaves text fields null and numbers at zero; cloneItem fills the instance afterwards.
	 */
	public CartItemItem(){
		
	}
	
	public CartItemItem(JSONObject json){
		try{
			// Every key is read without a has check, so a missing key throws and leaves that field
			// and all later fields at their defaults. Without item_thumbnail, for example,
			// quantity, price and tax rate stay zero, and the line adds no tax in
			// CartItem.getTaxes.
			if(!json.getString("item_id").equals("null")){
				setItemId(json.getString("item_id"));
			}
			if(!json.getString("item_name").equals("null")){
				setItemName(json.getString("item_name"));
			}
			if(!json.getString("item_thumbnail").equals("null")){
				setItemThumbnail(json.getString("item_thumbnail"));
			}
			if(!json.getString("sell_by_weight").equals("null")){
				setSellByWeight(json.getString("sell_by_weight"));
			}
			if(!json.getString("quantity").equals("null")){
				// getDouble also parses numeric text; non-numeric text throws, just like a missing
				// key.
				setQuantity(json.getDouble("quantity"));
			}
			if(!json.getString("item_variation").equals("null")){
				setItemVariation(json.getString("item_variation"));
			}
			if(!json.getString("price").equals("null")){
				setPrice(json.getDouble("price"));
			}
			if(!json.getString("tax_name").equals("null")){
				setTaxName(json.getString("tax_name"));
			}
			if(!json.getString("tax_rate").equals("null")){
				setTaxRate(json.getDouble("tax_rate"));
			}
		}catch(Exception e){
			Log.e("Data Error", "Could not parse malformed JSON: \"" + json + "\"");
		}			
	}
	
	/**
	 * Writes only item_id, item_variation and quantity. Name, price and tax are never sent, and
	 * quantity is written even when it is zero.
	 */
	public JSONObject toJSONObject(){
		JSONObject	json = new JSONObject();
		try {
			if(this.itemId != null){
				json.put("item_id", this.itemId);
			}
			if(this.itemVariation != null){
				json.put("item_variation", this.itemVariation);					
			}
			json.put("quantity", this.quantity);
		}catch(Exception e){
			Log.e("SaleOrderDetailItem", e.getMessage());
		}
		
		return json;
	}
	
	/**
	 * Copies each field into a fresh instance. The text fields are immutable Strings, so later
	 * changes to either object do not reach the other.
	 */
	public CartItemItem cloneItem(){
		CartItemItem item = new CartItemItem();
		item.setItemId(this.itemId);
		item.setItemName(this.itemName);
		item.setItemVariation(this.itemVariation);
		item.setItemThumbnail(this.itemThumbnail);
		item.setSellByWeight(this.sellByWeight);
		item.setQuantity(this.quantity);
		item.setPrice(this.price);
		item.setTaxName(this.taxName);
		item.setTaxRate(this.taxRate);
		return item;
	}

	public String getItemId() {
		return itemId;
	}

	public String getItemName() {
		return itemName;
	}

	public String getItemThumbnail() {
		return itemThumbnail;
	}

	public String getItemVariation() {
		return itemVariation;
	}

	public double getPrice() {
		return price;
	}

	public double getQuantity() {
		return quantity;
	}

	public String getSellByWeight() {
		return sellByWeight;
	}

	public String getTaxName() {
		return taxName;
	}
	
	public double getTaxRate() {
		return taxRate;
	}
	
	public void setItemId(String itemId) {
		this.itemId = itemId;
	}
	
	public void setItemName(String itemName) {
		this.itemName = itemName;
	}
	
	public void setItemThumbnail(String itemThumbnail) {
		this.itemThumbnail = itemThumbnail;
	}
	
	public void setItemVariation(String itemVariation) {
		this.itemVariation = itemVariation;
	}
	
	public void setPrice(double price) {
		this.price = price;
	}
	
	public void setQuantity(double quantity) {
		this.quantity = quantity;
	}

	public void setSellByWeight(String sellByWeight) {
		this.sellByWeight = sellByWeight;
	}
	
	public void setTaxName(String taxName) {
		this.taxName = taxName;
	}

	public void setTaxRate(double taxRate) {
		this.taxRate = taxRate;
	}
}
