/*
 * Holds one currency's code, symbol and number of decimal places, read from a server JSON object.
 * If any key is missing, the error is logged, and that field and every field after it stay null.
 */
package com.taltevik.sale.data;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONObject;

public class CurrencyItem implements Serializable {

	private String currencyCode;
	private String currencySymbol;
	/**
	 * Kept as text, for example "2" for USD or "0" for JPY in the tests.
	 */
	private String decimalPlaces;

	public CurrencyItem(JSONObject jsonObject) {
		try {
			this.setCurrencyCode(jsonObject.getString("currency_code"));
			this.setCurrencySymbol(jsonObject.getString("currency_symbol"));
			this.setDecimalPlaces(jsonObject.getString("decimal_places"));
		} catch (Exception e) {
			Log.e("Data Error", "Could not parse malformed JSON: \"" + jsonObject + "\"");
		}
	}

	public String getCurrencyCode() {
		return currencyCode;
	}

	public String getCurrencySymbol() {
		return currencySymbol;
	}

	public String getDecimalPlaces() {
		return decimalPlaces;
	}

	public void setCurrencyCode(String currencyCode) {
		this.currencyCode = currencyCode;
	}

	public void setCurrencySymbol(String currencySymbol) {
		this.currencySymbol = currencySymbol;
	}

	public void setDecimalPlaces(String decimalPlaces) {
		this.decimalPlaces = decimalPlaces;
	}

}
