package com.taltevik.sale.data;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONObject;

public class OrderCustomFieldItem implements Serializable {

	private String fieldId;
	private String orderId;
	private String label;
	private String value;

	/**
	 * fieldId is read from "order_custom_field_id". Keys are required and read in order, so a
	 * missing one leaves it and the rest null. A JSON null label or value becomes an empty string,
	 * not the text "null".
	 */
	public OrderCustomFieldItem(JSONObject jsonObject) {
		try {
			this.setFieldId(jsonObject.getString("order_custom_field_id"));
			this.setOrderId(jsonObject.getString("order_id"));
			this.setLabel(jsonObject.get("label") == JSONObject.NULL ? "" : jsonObject.getString("label"));
			this.setValue(jsonObject.get("value") == JSONObject.NULL ? "" : jsonObject.getString("value"));
		} catch (Exception e) {
			Log.e("Data Error", "Could not parse malformed JSON: \"" + jsonObject + "\"");
		}
	}

	public String getFieldId() {
		return fieldId;
	}

	public String getLabel() {
		return label;
	}

	public String getOrderId() {
		return orderId;
	}

	public String getValue() {
		return value;
	}

	public void setFieldId(String fieldId) {
		this.fieldId = fieldId;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public void setValue(String value) {
		this.value = value;
	}

}
