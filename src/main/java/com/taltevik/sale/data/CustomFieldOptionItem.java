/*
 * Holds one option of a custom field template, its option id and its value, read from JSON or set
 * through setters after the empty constructor.
 */
package com.taltevik.sale.data;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONObject;

public class CustomFieldOptionItem implements Serializable {

	private String templateOptionId;
	private String optionValue;

	public CustomFieldOptionItem() {
	}

	/**
	 * The id comes from "order_custom_field_template_option_id". If either key is missing, the
	 * error is logged and that field and the later one stay null.
	 */
	public CustomFieldOptionItem(JSONObject jsonObject) {
		try {
			this.setTemplateOptionId(jsonObject.getString("order_custom_field_template_option_id"));
			this.setOptionValue(jsonObject.getString("option_value"));
		} catch (Exception e) {
			Log.e("Data Error", "Could not parse malformed JSON: \"" + jsonObject + "\"");
		}
	}

	public String getOptionValue() {
		return optionValue;
	}

	public String getTemplateOptionId() {
		return templateOptionId;
	}

	public void setOptionValue(String optionValue) {
		this.optionValue = optionValue;
	}

	public void setTemplateOptionId(String templateOptionId) {
		this.templateOptionId = templateOptionId;
	}

}
