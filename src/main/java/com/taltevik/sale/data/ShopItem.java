/*
 * Holds a shop's identity, logo, sale currency, tax settings and pick-up flag, parsed from a
 * server JSON object. Keys are read in a fixed order, and the first missing key stops the parse,
 * which is only logged. For example, {"shop_name":"x"} fails on "shop_id" at once, so the shop
 * keeps the id "-1" and every other field stays null or 0, as the tests check.
 */
package com.taltevik.sale.data;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONObject;

public class ShopItem implements Serializable {

	/**
	 * "-1" is what a shop without a parsed id keeps; the tests rely on this.
	 */
	private String shopId = "-1";
	private String shopName;
	/**
	 * A JSON null is read as the text "null", and UserActivity treats that text as "no code".
	 */
	private String shopCode;
	private String shopLogo;
	private String saleCurrency;
	private String taxRule;
	private String taxName;
	private double taxRate;
	/**
	 * Kept as text, for example "1" in the tests, and not as a boolean.
	 */
	private String enablePickUp;

	public ShopItem(JSONObject jsonObject) {
		try {
			this.setShopId(jsonObject.getString("shop_id"));
			this.setShopName(jsonObject.getString("shop_name"));
			this.setShopCode(jsonObject.getString("shop_code"));
			this.setShopLogo(jsonObject.getString("shop_logo"));
			this.setSaleCurrency(jsonObject.getString("sale_currency"));
			this.setTaxRule(jsonObject.getString("tax_rule"));
			this.setTaxName(jsonObject.getString("tax_name"));
			// getDouble also accepts a numeric string; tax_rate is the only field not read as
			// text.
			this.setTaxRate(jsonObject.getDouble("tax_rate"));
			this.setEnablePickUp(jsonObject.getString("enable_pick_up"));
		} catch (Exception e) {
			Log.e("Data Error", "Could not parse malformed JSON: \"" + jsonObject + "\"");
		}
	}

	public String getShopId() {
		return shopId;
	}

	public String getShopName() {
		return shopName;
	}

	public String getShopCode() {
		return shopCode;
	}

	public String getShopLogo() {
		return shopLogo;
	}

	public String getSaleCurrency() {
		return saleCurrency;
	}

	public String getTaxRule() {
		return taxRule;
	}

	public String getTaxName() {
		return taxName;
	}

	public double getTaxRate() {
		return taxRate;
	}

	public String getEnablePickUp() {
		return enablePickUp;
	}

	public void setShopId(String shopId) {
		this.shopId = shopId;
	}

	public void setShopName(String shopName) {
		this.shopName = shopName;
	}

	public void setShopCode(String shopCode) {
		this.shopCode = shopCode;
	}

	public void setShopLogo(String shopLogo) {
		this.shopLogo = shopLogo;
	}

	public void setSaleCurrency(String saleCurrency) {
		this.saleCurrency = saleCurrency;
	}

	public void setTaxRule(String taxRule) {
		this.taxRule = taxRule;
	}

	public void setTaxName(String taxName) {
		this.taxName = taxName;
	}

	public void setTaxRate(double taxRate) {
		this.taxRate = taxRate;
	}

	public void setEnablePickUp(String enablePickUp) {
		this.enablePickUp = enablePickUp;
	}

}
