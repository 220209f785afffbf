/*
 * Stores a delivery region's id, its shop id and its name, read once from a JSON object.
 */
package com.taltevik.sale.data;

import android.util.Log;

import org.json.JSONObject;

public class DeliveryRegionItem {

	private String deliveryRegionId;
	private String shopId;
	private String regionName;

	/**
	 * Keys are read in the order id, shop, name. The first missing one throws, is logged, and
	 * leaves itself and the rest null, and a JSON null arrives as the text "null".
	 */
	public DeliveryRegionItem(JSONObject jsonObject) {
		try {
			this.setDeliveryRegionId(jsonObject.getString("delivery_region_id"));
			this.setShopId(jsonObject.getString("shop_id"));
			this.setRegionName(jsonObject.getString("region_name"));
		} catch (Exception e) {
			Log.e("Data Error", "Could not parse malformed JSON: \"" + jsonObject + "\"");
		}
	}

	public String getDeliveryRegionId() {
		return deliveryRegionId;
	}

	public String getRegionName() {
		return regionName;
	}

	public String getShopId() {
		return shopId;
	}

	public void setDeliveryRegionId(String deliveryRegionId) {
		this.deliveryRegionId = deliveryRegionId;
	}

	public void setRegionName(String regionName) {
		this.regionName = regionName;
	}

	public void setShopId(String shopId) {
		this.shopId = shopId;
	}

}
