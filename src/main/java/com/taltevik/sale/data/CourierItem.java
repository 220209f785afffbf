/*
 * Carries a courier's id, name and website as read from a JSON object.
 */
package com.taltevik.sale.data;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONObject;

public class CourierItem implements Serializable {

	private String courierId;
	private String courierName;
	private String courierWebsite;

	/**
	 * All three keys are required and read in order, so a missing one is logged and leaves it and
	 * any later field null. A JSON null is stored as the text "null", since nothing filters it.
	 */
	public CourierItem(JSONObject jsonObject) {
		try {
			this.setCourierId(jsonObject.getString("courier_id"));
			this.setCourierName(jsonObject.getString("courier_name"));
			this.setCourierWebsite(jsonObject.getString("courier_website"));
		} catch (Exception e) {
			Log.e("Data Error", "Could not parse malformed JSON: \"" + jsonObject + "\"");
		}
	}

	public String getCourierId() {
		return courierId;
	}

	public String getCourierName() {
		return courierName;
	}

	public String getCourierWebsite() {
		return courierWebsite;
	}

	public void setCourierId(String courierId) {
		this.courierId = courierId;
	}

	public void setCourierName(String courierName) {
		this.courierName = courierName;
	}

	public void setCourierWebsite(String courierWebsite) {
		this.courierWebsite = courierWebsite;
	}

}
