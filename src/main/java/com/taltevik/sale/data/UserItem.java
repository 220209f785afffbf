/*
 * Holds the signed-in user's id, default shop id, password expiry date and auth token. The JSON
 * constructor fills the first three; the token is never read from JSON and must be set separately.
 */
package com.taltevik.sale.data;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONObject;

public class UserItem implements Serializable {

	private String userId;
	private String defaultShopId;
	private String passwordExpiryDate;
	/**
	 * Set from outside this class; ChangePasswordActivity stores md5(userId + md5(newPassword))
	 * here after a password change.
	 */
	private String token;

	public UserItem() {
	}

	public UserItem(JSONObject jsonObject) {
		try {
			this.setUserId(jsonObject.getString("user_id"));
			this.setDefaultShopId(jsonObject.getString("default_shop_id"));
			// A JSON null comes through as the text "null", which UserActivity hides instead of
			// showing.
			this.setPasswordExpiryDate(jsonObject.getString("password_expiry_date"));
		} catch (Exception e) {
			Log.e("Data Error", "Could not parse malformed JSON: \"" + jsonObject + "\"");
		}
	}

	public String getUserId() {
		return userId;
	}

	public String getDefaultShopId() {
		return defaultShopId;
	}

	public String getPasswordExpiryDate() {
		return passwordExpiryDate;
	}

	public String getToken() {
		return token;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setDefaultShopId(String defaultShopId) {
		this.defaultShopId = defaultShopId;
	}

	public void setPasswordExpiryDate(String passwordExpiryDate) {
		this.passwordExpiryDate = passwordExpiryDate;
	}

	public void setToken(String token) {
		this.token = token;
	}

}
