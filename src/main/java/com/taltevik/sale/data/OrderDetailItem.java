/*
 * Represents one line of an order, with item details, quantity, unit price and tax rate, parsed
 * from JSON or filled through setters after the empty constructor. getLineTotal multiplies price
 * by quantity. getTax derives the line's tax from that total in one of two tax modes and rounds it
 * through AppGlobal.roundDoubleValue.
 */
package com.taltevik.sale.data;

import android.util.Log;

import com.taltevik.sale.AppGlobal;

import java.io.Serializable;

import org.json.JSONObject;

public class OrderDetailItem implements Serializable {

	private String orderDetailId;
	private String orderId;
	private String orderTime;
	private String shopId;
	private String itemName;
	private String itemVariation;
	private String itemSKU;
	private String itemThumbnail;
	private double quantity;
	private String sellByWeight;
	private double price;
	private String taxName;
	/**
	 * A fraction, not a percentage: getTax adds it to 1.0 or multiplies by it, so 0.1 means ten
	 * percent.
	 */
	private double taxRate;
	
	public OrderDetailItem() {
		
	}
	
	/**
	 * Every key must be present; otherwise the read throws, is logged, and leaves it and the later
	 * fields at null or 0.0. A JSON null is returned by getString as "null" and skipped, which
	 * also keeps getDouble from throwing on quantity, price and tax_rate.
	 */
	public OrderDetailItem(JSONObject jsonObject) {
		try {
			if(!jsonObject.getString("order_detail_id").equals("null")) this.setOrderDetailId(jsonObject.getString("order_detail_id"));
			if(!jsonObject.getString("order_id").equals("null")) this.setOrderId(jsonObject.getString("order_id"));
			if(!jsonObject.getString("order_time").equals("null")) this.setOrderTime(jsonObject.getString("order_time"));
			if(!jsonObject.getString("shop_id").equals("null")) this.setShopId(jsonObject.getString("shop_id"));
			if(!jsonObject.getString("item_name").equals("null")) this.setItemName(jsonObject.getString("item_name"));
			if(!jsonObject.getString("item_thumbnail").equals("null")) this.setItemThumbnail(jsonObject.getString("item_thumbnail"));
			if(!jsonObject.getString("quantity").equals("null")) this.setQuantity(jsonObject.getDouble("quantity"));
			if(!jsonObject.getString("sell_by_weight").equals("null")) this.setSellByWeight(jsonObject.getString("sell_by_weight"));
			if(!jsonObject.getString("item_variation").equals("null")) this.setItemVariation(jsonObject.getString("item_variation"));
			if(!jsonObject.getString("item_sku").equals("null")) this.setItemSKU(jsonObject.getString("item_sku"));
			if(!jsonObject.getString("price").equals("null")) this.setPrice(jsonObject.getDouble("price"));
			if(!jsonObject.getString("tax_name").equals("null")) this.setTaxName(jsonObject.getString("tax_name"));
			if(!jsonObject.getString("tax_rate").equals("null")) this.setTaxRate(jsonObject.getDouble("tax_rate"));
		} catch (Exception e) {
			Log.e("Data Error", "Could not parse malformed JSON: \"" + jsonObject + "\"");
		}
	}
	
	/**
	 * For "ITEM_PRICE_INCLUDE_TAX" the line total already contains tax, so the tax is the total
	 * minus the total divided by 1 + taxRate: a total of 11 at 0.1 gives 11 - 10 = 1. For
	 * "ITEM_PRICE_EXCLUDE_TAX" it is the total times taxRate: 20 at 0.1 gives 2. A decimal_places
	 * of "0" passes 0 as the place count and any other value passes 2. Any other tax_mode returns
	 * 0.
	 */
	public double getTax(String tax_mode, String decimal_places) {
		double lineTotal = getLineTotal();
		if(tax_mode.equals("ITEM_PRICE_INCLUDE_TAX")) {
			if(decimal_places.equals("0")) {
				return AppGlobal.roundDoubleValue(lineTotal - (lineTotal / (1.0d + taxRate)), 0);
			} else {
				return AppGlobal.roundDoubleValue(lineTotal - (lineTotal / (1.0d + taxRate)), 2);
			}
		} else if(tax_mode.equals("ITEM_PRICE_EXCLUDE_TAX")) {
			if(decimal_places.equals("0")) {
				return AppGlobal.roundDoubleValue(lineTotal * taxRate, 0);
			} else {
				return AppGlobal.roundDoubleValue(lineTotal * taxRate, 2);
			}
		}
		return 0;
	}

	public String getItemName() {
		return itemName;
	}

	public String getItemSKU() {
		return itemSKU;
	}

	public String getItemThumbnail() {
		return itemThumbnail;
	}

	public String getItemVariation() {
		return itemVariation;
	}

	/**
	 * The result is not rounded, so a price of 2.5 and a quantity of 1.5 give 3.75. getTax works
	 * from this value, so tax follows fractional quantities too.
	 */
	public double getLineTotal() {
		return price * quantity;
	}

	public String getOrderDetailId() {
		return orderDetailId;
	}

	public String getOrderId() {
		return orderId;
	}

	public String getOrderTime() {
		return orderTime;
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

	public String getShopId() {
		return shopId;
	}

	public String getTaxName() {
		return taxName;
	}

	public double getTaxRate() {
		return taxRate;
	}

	public void setItemName(String itemName) {
		this.itemName = itemName;
	}

	public void setItemSKU(String itemSKU) {
		this.itemSKU = itemSKU;
	}

	public void setItemThumbnail(String itemThumbnail) {
		this.itemThumbnail = itemThumbnail;
	}

	public void setItemVariation(String itemVariation) {
		this.itemVariation = itemVariation;
	}

	public void setOrderDetailId(String orderDetailId) {
		this.orderDetailId = orderDetailId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public void setOrderTime(String orderTime) {
		this.orderTime = orderTime;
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

	public void setShopId(String shopId) {
		this.shopId = shopId;
	}

	public void setTaxName(String taxName) {
		this.taxName = taxName;
	}

	public void setTaxRate(double taxRate) {
		this.taxRate = taxRate;
	}

}
