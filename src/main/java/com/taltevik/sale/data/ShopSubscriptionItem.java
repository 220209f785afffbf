/*
 * Holds a shop's subscription record: its own id, the shop it belongs to, and the expiry dates of
 * the paid enterprise plan and the trial, all kept as text. The dates are checked elsewhere
 * against today; in the tests they use the form yyyy-MM-dd.
 */
package com.taltevik.sale.data;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONObject;

public class ShopSubscriptionItem implements Serializable {

	/**
	 * Kept when "shop_subscription_id" is missing; for example, parsing {} leaves "-1".
	 */
	private String shopSubscriptionId = "-1";
	private String shopId;
	/**
	 * A date string; in the tests, a paid plan counts as valid only when this date falls after
	 * today.
	 */
	private String enterpriseExpiry;
	private String enterpriseTrialExpiry;

	public ShopSubscriptionItem(JSONObject jsonObject) {
		// The first missing key stops the parse; that field and every field after it stay at their
		// defaults.
		try {
			this.setShopSubscriptionId(jsonObject.getString("shop_subscription_id"));
			this.setShopId(jsonObject.getString("shop_id"));
			this.setEnterpriseExpiry(jsonObject.getString("enterprise_expiry"));
			this.setEnterpriseTrialExpiry(jsonObject.getString("enterprise_trial_expiry"));
		} catch (Exception e) {
			Log.e("Data Error", "Could not parse malformed JSON: \"" + jsonObject + "\"");
		}
	}

	public String getShopSubscriptionId() {
		return shopSubscriptionId;
	}

	public String getShopId() {
		return shopId;
	}

	public String getEnterpriseExpiry() {
		return enterpriseExpiry;
	}

	public String getEnterpriseTrialExpiry() {
		return enterpriseTrialExpiry;
	}

	public void setShopSubscriptionId(String shopSubscriptionId) {
		this.shopSubscriptionId = shopSubscriptionId;
	}

	public void setShopId(String shopId) {
		this.shopId = shopId;
	}

	public void setEnterpriseExpiry(String enterpriseExpiry) {
		this.enterpriseExpiry = enterpriseExpiry;
	}

	public void setEnterpriseTrialExpiry(String enterpriseTrialExpiry) {
		this.enterpriseTrialExpiry = enterpriseTrialExpiry;
	}

}
