/*
 * Holds one shop cart: shop and currency settings, pickup and delivery choices, postage, discount,
 * additional charge, tax settings, customer contact data, and three lists of line items, special
 * offers and custom fields. A cart is built in one of two ways: from the current shop in AppGlobal
 * with placeholder values, or from a JSON object. toJSONObject writes a smaller set of keys back
 * out. getTaxes totals tax per name and rate across the line items, the special offers and the
 * cart-level charges, using the cart's tax rule and decimal place. cloneItem copies every field
 * and calls cloneItem on each list element into new lists.
 */
package com.taltevik.sale.data;

import android.util.Log;

import com.taltevik.sale.AppGlobal;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CartItem {
	private String shopId;
	private String cartCurrency;
	/**
	 * Kept as text. getTaxes rounds tax to whole units only when this is exactly "0"; any other
	 * value, including this default "2", leaves the tax unrounded.
	 */
	private String cartCurrencyDecimalPlace = "2";
	private double discount;
	private String pickUp;
    private String pickupLocationId;
    private String pickupLocationName;
	private String deliveryRegionId;
	private String deliveryRegionName;
	private String postageCalculateRule;
	private double postage;
	private double additionalCharge;
	private String taxRule;
	private String taxName;
	/**
	 * Applied as a fraction of the amount: 0.1 taxes 100 at 10 under ITEM_PRICE_EXCLUDE_TAX.
	 * getTaxes applies it to postage, discount and additional charge, and only when it is above
	 * zero.
	 */
	private double taxRate;
	private double amount;
	private String voucherCode;				// Voucher code number
	private String customerId;				// Customer Id
	private String customerEmail;			// Customer Email
	private String customerName;			// Customer Name
	private String phone;					// phone
	private String address;					// address.
	private String orderComment;			// Order comment
	private ArrayList<CartItemItem> details = new ArrayList<CartItemItem>();
	private ArrayList<CartSpecialItem> specialOffers = new ArrayList<CartSpecialItem>();
	/**
	 * Has no initializer, so it is null until a constructor or setCustomFields assigns it. The
	 * JSON constructor assigns it only as its last step.
	 */
	private ArrayList<CartCustomFieldItem> customFields;
	
	/**
	 * Needs AppGlobal to hold a shop, because the shop's currency and tax settings are read
	 * through it. The other fields get fixed placeholders, such as "0" ids, pick-up "1" and a
	 * "MANUAL" postage rule, and all three lists start empty.
	 */
	public CartItem(){
		this.shopId = AppGlobal.getInstance().getShop().getShopId();
		this.cartCurrency = AppGlobal.getInstance().getShop().getSaleCurrency();
		this.cartCurrencyDecimalPlace = "2";
		this.discount = 0.0f;
        this.pickUp = "1";
        this.pickupLocationId = "0";
        this.pickupLocationName = "";
		this.deliveryRegionId = "0";
		this.deliveryRegionName = "";
		this.postageCalculateRule = "MANUAL";
		this.postage = 0.0f;
		this.additionalCharge = 0.0f;
		this.taxRule = AppGlobal.getInstance().getShop().getTaxRule();
		this.taxName = AppGlobal.getInstance().getShop().getTaxName();
		this.taxRate = AppGlobal.getInstance().getShop().getTaxRate();
		this.amount = 0.0f;
		this.voucherCode = "";
		this.customerId = "0";
		this.customerEmail = "";
		this.customerName = "";
		this.phone = "";
		this.address = "";
		this.orderComment = "";
		this.details = new ArrayList<CartItemItem>();
		this.specialOffers = new ArrayList<CartSpecialItem>();
		this.customFields = new ArrayList<CartCustomFieldItem>();
	}
	
	/**
	 * This constructor does not call the no-arg one, so any key that is absent or null leaves its
	 * field at the Java default (null or 0), not the placeholders above. The exceptions are details
	 * and specialOffers, which their field initializers make empty lists, and the decimal place,
	 * which its initializer makes "2" as above. shop_id is required: without
	 * it getString throws, nothing else is read and customFields stays null. Any parse error stops
	 * reading at that key, keeps the fields set so far and is only logged.
	 */
	public CartItem(JSONObject json){
		try {
			setShopId(json.getString("shop_id"));
			// getString turns any value, including a JSON null, into text, so this guard skips
			// both a JSON null and the string "null". Every optional key below uses the same
			// guard.
			if(json.has("cart_currency") && !json.getString("cart_currency").equals("null")){
				setCartCurrency(json.getString("cart_currency"));
			}
			if(json.has("cart_currency_decimal_place") && !json.getString("cart_currency_decimal_place").equals("null")){
				setCartCurrencyDecimalPlace(json.getString("cart_currency_decimal_place"));
			}
			if(json.has("additional_charge") && !json.getString("additional_charge").equals("null")){
				// For numeric keys the guard first reads the value as text, then getDouble parses
				// it, so "12.5" sent as text is accepted as 12.5.
				setAdditionalCharge(json.getDouble("additional_charge"));
			}
			if(json.has("discount") && !json.getString("discount").equals("null")){
				setDiscount(json.getDouble("discount"));
			}
			if(json.has("pick_up") && !json.getString("pick_up").equals("null")){
				setPickUp(json.getString("pick_up"));
			}
            if(json.has("pickup_location_id") && !json.getString("pickup_location_id").equals("null")){
                setPickupLocationId(json.getString("pickup_location_id"));
            }
            if(json.has("pickup_location_name") && !json.getString("pickup_location_name").equals("null")){
                setPickupLocationName(json.getString("pickup_location_name"));
            }
			if(json.has("tax_rule") && !json.getString("tax_rule").equals("null")){
				setTaxRule(json.getString("tax_rule"));
			}
			if(json.has("tax_name") && !json.getString("tax_name").equals("null")){
				setTaxName(json.getString("tax_name"));
			}
			if(json.has("tax_rate") && !json.getString("tax_rate").equals("null")){
				setTaxRate(json.getDouble("tax_rate"));
			}
			if(json.has("delivery_region_id") && !json.getString("delivery_region_id").equals("null")){
				setDeliveryRegionId(json.getString("delivery_region_id"));
			}
			if(json.has("delivery_region_name") && !json.getString("delivery_region_name").equals("null")){
				setDeliveryRegionName(json.getString("delivery_region_name"));
			}
			if(json.has("amount") && !json.getString("amount").equals("null")){
				setAmount(json.getDouble("amount"));
			}
			if(json.has("postage") && !json.getString("postage").equals("null")){
				setPostage(json.getDouble("postage"));
			}
			if(json.has("postage_calculate_rule") && !json.getString("postage_calculate_rule").equals("null")){
				setPostageCalculateRule(json.getString("postage_calculate_rule"));
			}
			if(json.has("customer_email") && !json.getString("customer_email").equals("null")){
				setCustomerEmail(json.getString("customer_email"));
			}
			if(json.has("voucher_code") && !json.getString("voucher_code").equals("null")){
				setVoucherCode(json.getString("voucher_code"));
			}
			if(json.has("customer_id") && !json.getString("customer_id").equals("null")){
				setCustomerId(json.getString("customer_id"));
			}
			if(json.has("customer_name") && !json.getString("customer_name").equals("null")){
				setCustomerName(json.getString("customer_name"));
			}
			if(json.has("address") && !json.getString("address").equals("null")){
				setAddress(json.getString("address"));
			}
			if(json.has("phone") && !json.getString("phone").equals("null")){
				setPhone(json.getString("phone"));
			}
			if(json.has("order_comment") && !json.getString("order_comment").equals("null")){
				setOrderComment(json.getString("order_comment"));
			}
			// If details is absent or null, the details list stays empty.
			if(json.has("details") && !json.getString("details").equals("null")){
				ArrayList<CartItemItem> detailArray = new ArrayList<CartItemItem>();
				// getJSONArray throws when details is not an array, and getJSONObject throws on an
				// element that is not an object. Either one leaves details empty, because the list
				// is assigned only after the loop. CartItemItem's constructor logs its own errors
				// instead of throwing, so an element with missing keys is still added with partial
				// fields.
				JSONArray jsonArray = json.getJSONArray("details");
				for (int i = 0; i < jsonArray.length(); i++) {
					detailArray.add(new CartItemItem(jsonArray.getJSONObject(i)));
				}
				setDetails(detailArray);
			}
			if(json.has("special_offers") && !json.getString("special_offers").equals("null")){
				ArrayList<CartSpecialItem> specialArray = new ArrayList<CartSpecialItem>();
				JSONArray jsonArray = json.getJSONArray("special_offers");
				for (int i = 0; i < jsonArray.length(); i++) {
					specialArray.add(new CartSpecialItem(jsonArray.getJSONObject(i)));
				}
				setSpecialOffers(specialArray);
			}
			// Built before the key check, so an absent or null custom_fields still yields an empty
			// list rather than null.
			ArrayList<CartCustomFieldItem> customArray = new ArrayList<CartCustomFieldItem>();
			if(json.has("custom_fields") && !json.getString("custom_fields").equals("null")){
				JSONArray jsonArray = json.getJSONArray("custom_fields");
				for (int i = 0; i < jsonArray.length(); i++) {
					customArray.add(new CartCustomFieldItem(jsonArray.getJSONObject(i)));
				}					
			}
			setCustomFields(customArray);
		}catch(Exception e){
			Log.e("Data Error", "Could not parse malformed JSON: \"" + json + "\"");
		}	
	}
	
	/**
	 * Writes shop_id, pick-up and pickup location id, postage rule, delivery region id, voucher
	 * and customer fields, and the details and custom_fields arrays. Currency, tax settings,
	 * location and region names and special offers are never written. Numbers go out only when
	 * nonzero and text only when non-null, so a zero discount and an absent discount serialize the
	 * same.
	 */
	public JSONObject toJSONObject(){
		JSONObject	json = new JSONObject();
		try {		
			// With org.json a null value removes the key, so shop_id is absent from the output
			// when it is null.
			json.put("shop_id", shopId);
			if(this.discount != 0.0f){
				json.put("discount", this.discount);
			}
			if(this.pickUp != null){
				json.put("pick_up", this.pickUp);
			}
            if(this.pickupLocationId != null){
                json.put("pickup_location_id", this.pickupLocationId);
            }
			if(this.additionalCharge != 0.0f){
				json.put("additional_charge", this.additionalCharge);
			}
			if(this.amount != 0.0f){
				json.put("amount", this.amount);
			}
			if(this.postageCalculateRule != null){
				json.put("postage_calculate_rule", this.postageCalculateRule);
			}
			if(this.deliveryRegionId != null){
				json.put("delivery_region_id", this.deliveryRegionId);
			}
			if(this.postage != 0.0f){
				json.put("postage", this.postage);
			}
			if(this.voucherCode != null){
				json.put("voucher_code", this.voucherCode);
			}
			if(this.customerId != null){
				json.put("customer_id", this.customerId);
			}
			if(this.customerEmail != null){
				json.put("customer_email", this.customerEmail);
			}
			if(this.customerName != null){
				json.put("customer_name", this.customerName);
			}
			if(this.address != null){
				json.put("address", this.address);
			}
			if(this.phone != null){
				json.put("phone", this.phone);
			}
			if(this.orderComment != null){
				json.put("order_comment", this.orderComment);
			}
			// Unlike the scalar fields, both arrays are always written, as empty arrays when their
			// lists are empty.
			JSONArray jsonArray = new JSONArray();
			for(CartItemItem item : details){
				jsonArray.put(item.toJSONObject());
			}
			json.put("details", jsonArray);
			JSONArray jsonCustomFieldArray = new JSONArray();
			for(CartCustomFieldItem item : this.customFields){
				jsonCustomFieldArray.put(item.toJSONObject());
			}
			json.put("custom_fields", jsonCustomFieldArray);
		}catch(Exception e){
			Log.e("JSONObj", e.getMessage());
		}
		
		return json;
	}
	
	/**
	 * Starts from the no-arg constructor, so AppGlobal must hold a shop even though every field
	 * that constructor sets is overwritten below.
	 */
	public CartItem cloneItem(){
		CartItem item = new CartItem();
		item.setShopId(shopId);
		item.setCartCurrency(this.cartCurrency);
		item.setCartCurrencyDecimalPlace(this.cartCurrencyDecimalPlace);
		item.setDiscount(this.discount);
		item.setPickUp(this.pickUp);
        item.setPickupLocationId(this.pickupLocationId);
        item.setPickupLocationName(this.pickupLocationName);
		item.setDeliveryRegionId(this.deliveryRegionId);
		item.setDeliveryRegionName(this.deliveryRegionName);
		item.setPostageCalculateRule(this.postageCalculateRule);
		item.setPostage(this.postage);
		item.setAdditionalCharge(this.additionalCharge);
		item.setTaxRule(this.taxRule);
		item.setTaxName(this.taxName);
		item.setTaxRate(this.taxRate);
		item.setAmount(this.amount);
		item.setVoucherCode(this.voucherCode);
		item.setCustomerId(this.customerId);
		item.setCustomerEmail(this.customerEmail);
		item.setCustomerName(this.customerName);
		item.setPhone(this.phone);
		item.setAddress(this.address);
		item.setOrderComment(this.orderComment);
		// Fresh lists filled with element clones, so adding to or removing from the copy's lists
		// leaves this cart's lists unchanged.
		ArrayList<CartItemItem> detailItems = new ArrayList<CartItemItem>();
		for(CartItemItem detail : this.details){
			detailItems.add(detail.cloneItem());
		}
		item.setDetails(detailItems);
		
		ArrayList<CartSpecialItem> specialOfferItems = new ArrayList<CartSpecialItem>();
		for(CartSpecialItem special : this.specialOffers){
			specialOfferItems.add(special.cloneItem());
		}
		item.setSpecialOffers(specialOfferItems);
		
		ArrayList<CartCustomFieldItem> customFieldItems = new ArrayList<CartCustomFieldItem>();
		for(CartCustomFieldItem custom : this.customFields){
			customFieldItems.add(custom.cloneItem());
		}		
		item.setCustomFields(customFieldItems);

		return item;
	}

	/**
	 * Returns one CartTaxItem per tax name and rate pair, in order of first appearance, keeping
	 * only groups whose final tax is above zero. Example with ITEM_PRICE_EXCLUDE_TAX and decimal
	 * place "2": lines of 2 at 20 and 1 at 5, both "VAT" at 0.1, give 4 + 0.5 = 4.5. A cart tax of
	 * "VAT" at 0.1 with postage 10 adds 1, so the list holds VAT 0.1 at 5.5.
	 */
	public ArrayList<CartTaxItem> getTaxes() {
		ArrayList<CartTaxItem>	taxArray = new ArrayList<CartTaxItem>();
		double			tax;
		CartTaxItem 	taxItem = null;
		
		for (CartItemItem item : this.getDetails()) {
			// Lines with a rate of zero or below add nothing and create no group.
			if (item.getTaxRate() > 0.0f){
				taxItem = null;
				for(CartTaxItem aItem : taxArray){
					// Groups match on equal names and exactly equal rates, so 0.1 and 0.10001 form
					// separate groups.
					if(aItem.getTaxName().equals(item.getTaxName()) && aItem.getTaxRate() == item.getTaxRate()){
						taxItem = aItem;
						break;
					}
				}
				if(taxItem == null){
					// A line is taxed on price times quantity: price 20, quantity 2 at 0.1
					// excluding tax gives 4.
					tax = getTax(item.getPrice() * item.getQuantity(), item.getTaxRate(), this.getTaxRule());
					if(this.cartCurrencyDecimalPlace.equals("0")){
						tax = Math.round(tax);
					}
					// A first tax of zero or below creates no group, so a later line with the same
					// name and rate starts a new group instead of adding to this one.
					if (tax > 0) {
						taxItem = new CartTaxItem();
						taxItem.setTaxName(item.getTaxName());
						taxItem.setTaxRate(item.getTaxRate());
						taxItem.setTax(tax);
						taxArray.add(taxItem);
					}						
				}else{
					// With decimal place "0" the running total is rounded after each addition.
					// Lines adding 4, 0.4 and 0.4 therefore end at 4, not the 5 that 4.8 would
					// round to.
					tax = taxItem.getTax() + getTax(item.getPrice() * item.getQuantity(), item.getTaxRate(), this.getTaxRule());
					if(this.cartCurrencyDecimalPlace.equals("0")){
						tax = Math.round(tax);
					}
					taxItem.setTax(tax);						
				}				
			}
		}
		
		// add all the special offer
		for(CartSpecialItem special : this.getSpecialOffers()){
			if (special.getTaxRate() > 0.0f){
				taxItem = null;
				for(CartTaxItem aItem : taxArray){
					if(aItem.getTaxName().equals(special.getTaxName()) && aItem.getTaxRate() == special.getTaxRate()){
						taxItem = aItem;
						break;
					}
				}
				if(taxItem == null){
					// Special offers are taxed on their discount value instead of price times
					// quantity; otherwise they are grouped exactly like the lines above.
					tax = getTax(special.getDiscount(), special.getTaxRate(), this.getTaxRule());
					if(this.cartCurrencyDecimalPlace.equals("0")){
						tax = Math.round(tax);
					}
					if (tax > 0) {
						taxItem = new CartTaxItem();
						taxItem.setTaxName(special.getTaxName());
						taxItem.setTaxRate(special.getTaxRate());
						taxItem.setTax(tax);
						taxArray.add(taxItem);
					}						
				}else{
					tax = taxItem.getTax() + getTax(special.getDiscount(), special.getTaxRate(), this.getTaxRule());
					if(this.cartCurrencyDecimalPlace.equals("0")){
						tax = Math.round(tax);
					}
					taxItem.setTax(tax);						
				}				
			}			
		}
				
		// try to get the cart item tax to see if there is already the same tax name / rate
		taxItem = null;
		for(CartTaxItem aItem : taxArray){
			// Cart-level tax joins the group that already has the cart's tax name and rate, if
			// there is one.
			if(aItem.getTaxName().equals(this.getTaxName()) && aItem.getTaxRate() == this.getTaxRate()){
				taxItem = aItem;
				break;
			}
		}
		
		tax = 0.0f;
		if(taxItem != null){
			tax = taxItem.getTax();
		}
		// Postage, discount and additional charge are taxed only when the cart's own rate is above
		// zero. Otherwise a matched group keeps its total unchanged.
		if (taxRate > 0){
			double postageTax = 0.0f;
			double discountTax = 0.0f;
			double additionalTax = 0.0f;
			postageTax = getTax(this.getPostage(), this.getTaxRate(), this.getTaxRule());
			// The discount is taxed with the sign it is stored with: a negative discount gives a
			// negative tax that lowers the total, and a positive one raises it.
			discountTax = getTax(this.getDiscount(), this.getTaxRate(), this.getTaxRule());
			additionalTax = getTax(this.getAdditionalCharge(), this.getTaxRate(), this.getTaxRule());
			if(this.cartCurrencyDecimalPlace.equals("0")){
				postageTax = Math.round(postageTax);
				discountTax = Math.round(discountTax);
				additionalTax = Math.round(additionalTax);
				// Each part is rounded on its own, and the matched group's total is rounded again
				// before the sum. A group at 4.5, postage tax 1.2 and discount tax -0.6 give 5 + 1
				// - 1 = 5.
				tax = Math.round(tax) + postageTax + discountTax + additionalTax;				
			}else{
				tax = tax + postageTax + discountTax + additionalTax;
			}
		}
		
		// A matched group always takes the new total, which the pass below drops if it is zero or
		// below. When no group matched, the cart-level tax becomes a new entry only if it is positive.
		if (tax > 0.0f || taxItem != null) {
			if(taxItem != null){
				taxItem.setTax(tax);
			}else{
				taxItem = new CartTaxItem();
				taxItem.setTaxName(this.getTaxName());
				taxItem.setTaxRate(this.getTaxRate());
				taxItem.setTax(tax);
				taxArray.add(taxItem);				
			}
		}

		// Runs from the end so that removing an entry does not shift the entries still to be
		// checked.
		for(int i = taxArray.size()-1; i >= 0 ; --i){
			taxItem = taxArray.get(i);
			if(taxItem.getTax() <= 0){
				taxArray.remove(taxItem);
			}
		}		
		
		return taxArray;
	}
	
	/**
	 * Returns the tax contained in the amount or added on top of it, and zero for any other rule.
	 * With rate 0.1, ITEM_PRICE_INCLUDE_TAX takes 110 to 110 - 110 / 1.1 = 10, and
	 * ITEM_PRICE_EXCLUDE_TAX takes 100 to 100 * 0.1 = 10.
	 */
	private double getTax(double amount, double taxRate, String taxRuleType){
		double tax = 0.0f;

		if (taxRuleType.equals("ITEM_PRICE_INCLUDE_TAX")) {
			tax = amount - (amount / (1 + taxRate));
		} else if (taxRuleType.equals("ITEM_PRICE_EXCLUDE_TAX")) {
			tax = amount * taxRate;
		} else {
			tax = 0.0f;
		}
		
		return tax;
	}	

	public double getAdditionalCharge() {
		return additionalCharge;
	}
	
	public String getAddress() {
		return address;
	}

	public double getAmount() {
		return amount;
	}

	public String getCartCurrency() {
		return cartCurrency;
	}

	public String getCartCurrencyDecimalPlace() {
		return cartCurrencyDecimalPlace;
	}

	public ArrayList<CartCustomFieldItem> getCustomFields() {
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

	public String getDeliveryRegionId() {
		return deliveryRegionId;
	}
	
	public String getDeliveryRegionName() {
        return deliveryRegionName;
    }

    /**
     * Returns the live list, so items added through it are counted by getTaxes and written by
     * toJSONObject.
     */
    public ArrayList<CartItemItem> getDetails() {
		return details;
	}

	public double getDiscount() {
		return discount;
	}
	
	public String getOrderComment() {
		return orderComment;
	}
	
	public String getPhone() {
		return phone;
	}

	public String getPickUp() {
		return pickUp;
	}

    public String getPickupLocationId() {
        return pickupLocationId;
    }

    public String getPickupLocationName() {
        return pickupLocationName;
    }

    public double getPostage() {
		return postage;
	}
	
	public String getPostageCalculateRule() {
		return postageCalculateRule;
	}
	
	public String getShopId() {
		return shopId;
	}
	
	/**
	 * Returns the live list; getTaxes and cloneItem read it, but toJSONObject never writes it.
	 */
	public ArrayList<CartSpecialItem> getSpecialOffers() {
		return specialOffers;
	}
	
	public String getTaxName() {
		return taxName;
	}
	
	public double getTaxRate() {
		return taxRate;
	}	
	
	public String getTaxRule() {
		return taxRule;
	}	

	public String getVoucherCode() {
		return voucherCode;
	}

	public void setAdditionalCharge(double additionalCharge) {
		this.additionalCharge = additionalCharge;
	}
	
	public void setAddress(String address) {
		this.address = address;
	}
	
	public void setAmount(double amount) {
		this.amount = amount;
	}

	public void setCartCurrency(String cartCurrency) {
		this.cartCurrency = cartCurrency;
	}

	public void setCartCurrencyDecimalPlace(String cartCurrencyDecimalPlace) {
		this.cartCurrencyDecimalPlace = cartCurrencyDecimalPlace;
	}

	/**
	 * Stores the given list itself. toJSONObject and cloneItem iterate it directly.
	 */
	public void setCustomFields(ArrayList<CartCustomFieldItem> customFields) {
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

	public void setDeliveryRegionId(String deliveryRegionId) {
		this.deliveryRegionId = deliveryRegionId;
	}

    public void setDeliveryRegionName(String deliveryRegionName) {
        this.deliveryRegionName = deliveryRegionName;
    }

    public void setDetails(ArrayList<CartItemItem> details) {
		this.details = details;
	}

	public void setDiscount(double discount) {
		this.discount = discount;
	}

	public void setOrderComment(String orderComment) {
		this.orderComment = orderComment;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public void setPickUp(String pickUp) {
		this.pickUp = pickUp;
	}

    public void setPickupLocationId(String pickupLocationId) {
        this.pickupLocationId = pickupLocationId;
    }

    public void setPickupLocationName(String pickupLocationName) {
        this.pickupLocationName = pickupLocationName;
    }

    public void setPostage(double postage) {
		this.postage = postage;
	}

	public void setPostageCalculateRule(String postageCalculateRule) {
		this.postageCalculateRule = postageCalculateRule;
	}

	public void setShopId(String shopId) {
		this.shopId = shopId;
	}

	public void setSpecialOffers(ArrayList<CartSpecialItem> specialOffers) {
		this.specialOffers = specialOffers;
	}

	public void setTaxName(String taxName) {
		this.taxName = taxName;
	}
	
	public void setTaxRate(double taxRate) {
		this.taxRate = taxRate;
	}
	
	public void setTaxRule(String taxRule) {
		this.taxRule = taxRule;
	}
	
	public void setVoucherCode(String voucherCode) {
		this.voucherCode = voucherCode;
	}
}
