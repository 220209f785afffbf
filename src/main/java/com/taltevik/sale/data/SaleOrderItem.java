/*
 * Holds one sale order as strings, plus lists of detail lines and custom fields, and moves it to
 * and from org.json objects. The constructor seeds the shop id from the app-wide shop and the
 * postage rule. loadFromJSONObject then overwrites only the keys present with non-null values, and
 * toJSONObject writes back the same key names, so its output can be read by loadFromJSONObject.
 * cloneItem builds a copy whose nested lists hold cloned elements. Parsing and building errors are
 * caught and logged, so callers get a partly filled object rather than an exception.
 */
package com.taltevik.sale.data;

import android.util.Log;

import com.taltevik.sale.AppGlobal;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SaleOrderItem {

	/**
	 * Money and rule values are kept as the strings received or set, and none is parsed or checked
	 * here. Apart from shopId and clientPostageRule, which the constructor fills, every field
	 * starts null.
	 */
	private String shopId;
	private String discount;
	private String postage;
    private String clientPostageRule;
	private String additionalCharge;
	private String tax;
    private String taxRule;
	private String amount;
	private String voucherCode;
	private String customerId;
	private String customerEmail;
	private String customerName;
	private String phone;
	private String address;
    private String orderComment;
    private String sellerComment;
	private String courierName;
	private String courierWebsite;
	private String trackingId;

	/**
	 * Both lists start empty. loadFromJSONObject clears and refills them in place, while
	 * setDetails and setCustomFields replace the list object itself.
	 */
	private ArrayList<SaleOrderDetailItem> details = new ArrayList<SaleOrderDetailItem>();
	private ArrayList<SaleOrderCustomFieldItem> customFields = new ArrayList<SaleOrderCustomFieldItem>();

	/**
	 * Reads the current shop from the AppGlobal singleton on every construction, including the one
	 * inside cloneItem, so that singleton's shop must be available. clientPostageRule starts as
	 * ENTERED until JSON or a setter changes it.
	 */
	public SaleOrderItem() {
		setShopId(AppGlobal.getInstance().getShop().getShopId());
        setClientPostageRule("ENTERED");
	}

	/**
	 * Merges JSON into this item rather than resetting it: isNull is true both for a missing key
	 * and for a JSON null, so such keys leave the current value. For example,
	 * {"postage":"5.00","client_postage_rule":null} sets postage to 5.00 and keeps
	 * clientPostageRule as ENTERED. Everything runs in one try, so a failure part way leaves the
	 * earlier fields set and only logs the message.
	 */
	public void loadFromJSONObject(JSONObject jsonObj) {

		try {
			if (!jsonObj.isNull("shop_id")) {
				setShopId(jsonObj.getString("shop_id"));
			}

			if (!jsonObj.isNull("discount")) {
				setDiscount(jsonObj.getString("discount"));
			}

            if (!jsonObj.isNull("postage")) {
                setPostage(jsonObj.getString("postage"));
            }

            if (!jsonObj.isNull("client_postage_rule")) {
                setClientPostageRule(jsonObj.getString("client_postage_rule"));
            }

            if (!jsonObj.isNull("additional_charge")) {
                setAdditionalCharge(jsonObj.getString("additional_charge"));
            }

            if (!jsonObj.isNull("tax")) {
				setTax(jsonObj.getString("tax"));
			}

            if (!jsonObj.isNull("tax_rule")) {
                setTaxRule(jsonObj.getString("tax_rule"));
            }

			if (!jsonObj.isNull("amount")) {
				setAmount(jsonObj.getString("amount"));
			}

			if (!jsonObj.isNull("voucher_code")) {
				setVoucherCode(jsonObj.getString("voucher_code"));
			}

			if (!jsonObj.isNull("customer_id")) {
				setCustomerId(jsonObj.getString("customer_id"));
			}

			if (!jsonObj.isNull("customer_email")) {
				setCustomerEmail(jsonObj.getString("customer_email"));
			}

			if (!jsonObj.isNull("customer_name")) {
				setCustomerName(jsonObj.getString("customer_name"));
			}

			if (!jsonObj.isNull("phone")) {
				setPhone(jsonObj.getString("phone"));
			}

			if (!jsonObj.isNull("address")) {
				setAddress(jsonObj.getString("address"));
			}
            
            if (!jsonObj.isNull("courier_name")) {
                setCourierName(jsonObj.getString("courier_name"));
            }
            
            if (!jsonObj.isNull("courier_website")) {
                setCourierWebsite(jsonObj.getString("courier_website"));
            }
            
            if (!jsonObj.isNull("tracking_id")) {
                setTrackingId(jsonObj.getString("tracking_id"));
            }

            if (!jsonObj.isNull("order_comment")) {
                setOrderComment(jsonObj.getString("order_comment"));
            }

            if (!jsonObj.isNull("seller_comment")) {
                setSellerComment(jsonObj.getString("seller_comment"));
            }

			// The list is cleared only when the key is present and non-null, so JSON without
			// details keeps the existing lines, while an empty array empties the list. An element
			// that is not a JSON object makes getJSONObject throw, ending the load with the list
			// holding only the elements before it.
			if (!jsonObj.isNull("details")) {
				details.clear();

				JSONArray detailsArray = jsonObj.getJSONArray("details");
				for (int i = 0; i < detailsArray.length(); i++) {
					JSONObject detailJson = detailsArray.getJSONObject(i);
					SaleOrderDetailItem detailItem = new SaleOrderDetailItem();
					detailItem.loadFromJSONObject(detailJson);
					details.add(detailItem);
				}
			}

			// Follows the same clear-then-rebuild rule as details, with each element parsed by its
			// own item class.
			if (!jsonObj.isNull("custom_fields")) {
				customFields.clear();
				JSONArray customFieldsArray = jsonObj.getJSONArray("custom_fields");
				for (int i = 0; i < customFieldsArray.length(); i++) {
					JSONObject customFieldJson = customFieldsArray.getJSONObject(i);
					SaleOrderCustomFieldItem customFieldItem = new SaleOrderCustomFieldItem();
					customFieldItem.loadFromJSONObject(customFieldJson);
					customFields.add(customFieldItem);
				}
			}
		} catch (Exception e) {
			Log.e("JSONObj", e.getMessage());
		}
	}

	/**
	 * Builds a fresh JSONObject on each call, using the same keys loadFromJSONObject reads. Null
	 * string fields are left out rather than written as JSON null.
	 */
	public JSONObject toJSONObject() {
		JSONObject jsonObject = new JSONObject();

		try {
			// Written without a null check, but org.json's put with a null value removes the key,
			// so a null shopId still yields no shop_id entry.
			jsonObject.put("shop_id", this.shopId);

			if (this.discount != null)
				jsonObject.put("discount", this.discount);

            if (this.postage != null)
                jsonObject.put("postage", this.postage);

            if (this.clientPostageRule != null)
                jsonObject.put("client_postage_rule", this.clientPostageRule);

            if (this.additionalCharge != null)
                jsonObject.put("additional_charge", this.additionalCharge);

            if (this.tax != null)
				jsonObject.put("tax", this.tax);

            if (this.taxRule != null)
                jsonObject.put("tax_rule", this.taxRule);

            if (this.amount != null)
                jsonObject.put("amount", this.amount);

            if (this.voucherCode != null)
				jsonObject.put("voucher_code", this.voucherCode);

			if (this.customerId != null)
				jsonObject.put("customer_id", this.customerId);

			if (this.customerEmail != null)
				jsonObject.put("customer_email", this.customerEmail);

			if (this.customerName != null)
				jsonObject.put("customer_name", this.customerName);

			if (this.phone != null)
				jsonObject.put("phone", this.phone);

			if (this.address != null)
				jsonObject.put("address", this.address);
                
            if (this.courierName != null)
                jsonObject.put("courier_name", this.courierName);

            if (this.courierWebsite != null)
			    jsonObject.put("courier_website", this.courierWebsite);

            if (this.trackingId != null)
			    jsonObject.put("tracking_id", this.trackingId);

            if (this.orderComment != null)
                jsonObject.put("order_comment", this.orderComment);

            if (this.sellerComment != null)
                jsonObject.put("seller_comment", this.sellerComment);


            // Both arrays are always written, empty when there are no elements, so a reader of
            // this output always clears and rebuilds its lists.
            JSONArray detailsArray = new JSONArray();
			for (SaleOrderDetailItem sd : this.details) {
				detailsArray.put(sd.toJSONObject());
			}
            jsonObject.put("details", detailsArray);

			JSONArray customFieldsArray = new JSONArray();
			for (SaleOrderCustomFieldItem scf : this.customFields) {
				customFieldsArray.put(scf.toJSONObject());
			}
            jsonObject.put("custom_fields", customFieldsArray);

		} catch (Exception e) {
			// The partly built object is still returned after logging, so callers never receive an
			// exception from this method.
			Log.e("JSONObj", e.getMessage());
		}

		return jsonObject;
	}

	/**
	 * Copies every scalar field, overwriting the shop id the constructor read even when
	 * this.shopId is null. Both lists are deep-copied through each element's cloneItem, so editing
	 * the copy's lines leaves this item's lines untouched. Strings are shared, since they are
	 * immutable.
	 */
	public SaleOrderItem cloneItem() {
		SaleOrderItem newItem = new SaleOrderItem();

		newItem.setShopId(this.shopId);
		newItem.setDiscount(this.discount);
        newItem.setClientPostageRule(this.clientPostageRule);
		newItem.setPostage(this.postage);
		newItem.setAdditionalCharge(this.additionalCharge);
		newItem.setTax(this.tax);
        newItem.setTaxRule(this.taxRule);
		newItem.setAmount(this.amount);
		newItem.setVoucherCode(this.voucherCode);
		newItem.setCustomerId(this.customerId);
		newItem.setCustomerEmail(this.customerEmail);
		newItem.setCustomerName(this.customerName);
		newItem.setPhone(this.phone);
		newItem.setAddress(this.address);
        newItem.setOrderComment(this.orderComment);
        newItem.setSellerComment(this.sellerComment);
		newItem.setCourierName(this.courierName);
		newItem.setCourierWebsite(this.courierWebsite);
		newItem.setTrackingId(this.trackingId);

		ArrayList<SaleOrderDetailItem> newDetails = new ArrayList<SaleOrderDetailItem>();
		for(SaleOrderDetailItem sd : this.details) {
			newDetails.add(sd.cloneItem());
		}
		newItem.setDetails(newDetails);

		ArrayList<SaleOrderCustomFieldItem> newCustomFields = new ArrayList<SaleOrderCustomFieldItem>();
		for(SaleOrderCustomFieldItem cf : this.customFields) {
			newCustomFields.add(cf.cloneItem());
		}
		newItem.setCustomFields(newCustomFields);

		return newItem;
	}

	public String getAdditionalCharge() {
		return additionalCharge;
	}
	public String getAddress() {
		return address;
	}
	public String getAmount() {
		return amount;
	}

    public String getClientPostageRule() {
        return clientPostageRule;
    }

	public String getCourierName() {
		return courierName;
	}

	public String getCourierWebsite() {
		return courierWebsite;
	}

	/**
	 * Returns the live list, so adding or removing through it changes this item and what
	 * toJSONObject writes.
	 */
	public ArrayList<SaleOrderCustomFieldItem> getCustomFields() {
		return customFields;
	}

	public String getCustomerEmail() {
		return customerEmail;
	}

	public String getCustomerId() {
		return customerId;
	}

	public String getCustomerName() {
		return customerName;
	}

	/**
	 * Returns the live list, as getCustomFields does.
	 */
	public ArrayList<SaleOrderDetailItem> getDetails() {
		return details;
	}
	
	public String getDiscount() {
		return discount;
	}

    public String getOrderComment() {
        return orderComment;
    }
	
	public String getPhone() {
		return phone;
	}

	public String getPostage() {
		return postage;
	}

    public String getSellerComment() {
        return sellerComment;
    }

	public String getShopId() {
		return shopId;
	}
	
	public String getTax() {
		return tax;
	}

    public String getTaxRule() {
        return taxRule;
    }

	public String getTrackingId() {
		return trackingId;
	}
	
	public String getVoucherCode() {
		return voucherCode;
	}
	
	public void setAdditionalCharge(String additionalCharge) {
		this.additionalCharge = additionalCharge;
	}
	
	public void setAddress(String address) {
		this.address = address;
	}
	
	public void setAmount(String amount) {
		this.amount = amount;
	}

    public void setClientPostageRule(String clientPostageRule) {
        this.clientPostageRule = clientPostageRule;
    }

	public void setCourierName(String courierName) {
		this.courierName = courierName;
	}
	
	public void setCourierWebsite(String courierWebsite) {
		this.courierWebsite = courierWebsite;
	}
	
	/**
	 * Stores the given list itself, not a copy, so later changes by the caller show in this item.
	 * cloneItem installs its fresh lists through this setter and setDetails.
	 */
	public void setCustomFields(
			ArrayList<SaleOrderCustomFieldItem> customFields) {
		this.customFields = customFields;
	}
	
	public void setCustomerEmail(String customerEmail) {
		this.customerEmail = customerEmail;
	}
	
	public void setCustomerId(String customerId) {
		this.customerId = customerId;
	}
	
	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}
	
	/**
	 * Stores the caller's list by reference, as setCustomFields does.
	 */
	public void setDetails(ArrayList<SaleOrderDetailItem> details) {
		this.details = details;
	}
	
	public void setDiscount(String discount) {
		this.discount = discount;
	}

    public void setOrderComment(String orderComment) {
        this.orderComment = orderComment;
    }

	public void setPhone(String phone) {
		this.phone = phone;
	}
	
	public void setPostage(String postage) {
		this.postage = postage;
	}

    public void setSellerComment(String sellerComment) {
        this.sellerComment = sellerComment;
    }

	public void setShopId(String shopId) {
		this.shopId = shopId;
	}

	public void setTax(String tax) {
		this.tax = tax;
	}

    public void setTaxRule(String taxRule) {
        this.taxRule = taxRule;
    }

	public void setTrackingId(String trackingId) {
		this.trackingId = trackingId;
	}

	public void setVoucherCode(String voucherCode) {
		this.voucherCode = voucherCode;
	}
}
