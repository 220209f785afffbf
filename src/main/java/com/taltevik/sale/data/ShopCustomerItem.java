/*
 * Holds one shop customer record as strings, filled either through the setters after the empty
 * constructor or from a JSON object in one pass. The class is Serializable, and no field is
 * transient, so every field, including the temporary password, is part of its serialized form.
 */
package com.taltevik.sale.data;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONObject;

public class ShopCustomerItem implements Serializable {

	private String shopCustomerId;
	private String shopId;
	private String customerEmail;
	private String customerName;
	private String customerPhone;
	private String notes;
	private String points;
	private String createTime;
	
	/**
	 * Stays null unless the JSON or the setter supplies it, so callers reading it must allow for
	 * null.
	 */
	private String customerTemporaryPassword = null;
	
	
	
	/**
	 * Leaves every field null for callers to fill through the setters.
	 */
	public ShopCustomerItem() { }
	
	/**
	 * Uses has() rather than the isNull test SaleOrderItem uses, so a key present with a JSON null
	 * value still goes to getString. Keys are read in order inside one try, and if one fails, the
	 * fields read before it stay set while the rest stay null.
	 */
	public ShopCustomerItem(JSONObject jsonObj) {
        try {
        	
            if (jsonObj.has("shop_customer_id")) {
                setShopCustomerId(jsonObj.getString("shop_customer_id"));
            }
            if (jsonObj.has("shop_id")) {
                setShopId(jsonObj.getString("shop_id"));
            }
            if (jsonObj.has("customer_email")) {
                setCustomerEmail(jsonObj.getString("customer_email"));
            }
            if (jsonObj.has("customer_name")) {
                setCustomerName(jsonObj.getString("customer_name"));
            }
            if (jsonObj.has("customer_phone")) {
                setCustomerPhone(jsonObj.getString("customer_phone"));
            }
            if (jsonObj.has("notes")) {
                setNotes(jsonObj.getString("notes"));
            }
            if (jsonObj.has("points")) {
                setPoints(jsonObj.getString("points"));
            }
            if (jsonObj.has("create_time")) {
                setCreateTime(jsonObj.getString("create_time"));
            }
            if (jsonObj.has("customer_temporary_password")) {
                setCustomerTemporaryPassword(jsonObj.getString("customer_temporary_password"));
            }
            
            
        } //end try
        catch (Exception e) {
            // The JSON is not logged: it may hold a temporary password
            Log.e("Data Error", "Could not parse malformed JSON");
        }
    }

	public String getCreateTime() {
		return createTime;
	}

	public String getCustomerEmail() {
		return customerEmail;
	}

	public String getCustomerName() {
		return customerName;
	}

	public String getCustomerPhone() {
		return customerPhone;
	}

	public String getCustomerTemporaryPassword() {
		return customerTemporaryPassword;
	}

	public String getNotes() {
		return notes;
	}

	public String getPoints() {
		return points;
	}

	public String getShopCustomerId() {
		return shopCustomerId;
	}

	public String getShopId() {
		return shopId;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public void setCustomerEmail(String customerEmail) {
		this.customerEmail = customerEmail;
	}

	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}

	public void setCustomerPhone(String customerPhone) {
		this.customerPhone = customerPhone;
	}

	public void setCustomerTemporaryPassword(String customerTemporaryPassword) {
		this.customerTemporaryPassword = customerTemporaryPassword;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public void setPoints(String points) {
		this.points = points;
	}

	public void setShopCustomerId(String shopCustomerId) {
		this.shopCustomerId = shopCustomerId;
	}

	public void setShopId(String shopId) {
		this.shopId = shopId;
	}


	
	
}
