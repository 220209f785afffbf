/*
 * Holds one sale order's header fields and its four child lists, built from a JSON object, and
 * derives a per-tax breakdown and the order total from them. The JSON constructor copies each
 * field, skipping keys that are absent or whose string form is "null". It builds each child list
 * by passing every array element to that item type's JSON constructor. getTaxes groups line-item
 * and special-item tax by name and rate, then folds the order-level postage, discount and
 * additional-charge tax into the group matching the order's own tax name and rate.
 * updateOrderAmount recomputes amount from the same inputs. Both look up the currency by
 * orderCurrency and round to whole units when its decimal places are "0".
 */
package com.taltevik.sale.data;

import android.util.Log;

import com.taltevik.sale.AppGlobal;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderItem implements Serializable {
    private String shopId;
    private String orderId;
    private String orderTime;
    private String status;
    /**
     * Numeric amounts stay at 0 when the JSON omits them or holds null, so the tax and total sums
     * treat a missing charge, discount or postage as nothing.
     */
    private double additionalCharge;
    private double discount;
    /**
     * Compared against "ITEM_PRICE_INCLUDE_TAX" and "ITEM_PRICE_EXCLUDE_TAX"; any other value
     * yields zero tax. updateOrderAmount calls equals on it directly, so it must be set before
     * that method runs.
     */
    private String taxRule;
    private String taxName;
    /**
     * Used as a fraction in the formulas (price * rate, price / (1 + rate)), so 0.1 means ten
     * percent.
     */
    private double taxRate;
    private double amount;
    private double postage;
    private String pickUp;
    private String deliveryRegionName;
    private String pickupLocationName;
    private String orderCurrency;
    private String exchangeCurrency;
    /**
     * Unlike the other amounts, kept as the raw string from the JSON and not parsed.
     */
    private String exchangeRate;
    private String customerId;
    private String customerName;
    private String address;
    private String phone;
    private String orderComment;
    private String sellerComment;
    private String courierName;
    private String courierWebsite;
    private String trackingId;
    private String source;

    /**
     * The lists start empty so the tax and amount loops simply do nothing for an order whose JSON
     * has no such array.
     */
    private ArrayList<OrderDetailItem> orderDetails = new ArrayList<>();
    private ArrayList<OrderSpecialItem> orderSpecials = new ArrayList<>();
    private ArrayList<OrderCustomFieldItem> customFields = new ArrayList<>();
    private ArrayList<OrderAttachmentItem> attachments = new ArrayList<>();

    public OrderItem() { }

    /**
     * order_id, shop_id, order_time and status are read without a has check, so a missing one
     * throws. Any exception lands in the catch below, which logs and leaves the fields set so far
     * in place and the rest at their defaults.
     */
    public OrderItem(JSONObject json) {
        try {
            this.setOrderId(json.getString("order_id"));
            this.setShopId(json.getString("shop_id"));
            this.setOrderTime(json.getString("order_time"));
            this.setStatus(json.getString("status"));
            // On Android, getString returns the text "null" for a JSON null, so this test skips
            // both a JSON null and a literal "null" string. getDouble also accepts a numeric
            // string such as "12.5".
            if (json.has("additional_charge") && !json.getString("additional_charge").equals("null"))
                this.setAdditionalCharge(json.getDouble("additional_charge"));
            if (json.has("discount") && !json.getString("discount").equals("null"))
                this.setDiscount(json.getDouble("discount"));
            if (json.has("tax_rule") && !json.getString("tax_rule").equals("null"))
                this.setTaxRule(json.getString("tax_rule"));
            if (json.has("tax_name") && !json.getString("tax_name").equals("null"))
                this.setTaxName(json.getString("tax_name"));
            if (json.has("tax_rate") && !json.getString("tax_rate").equals("null"))
                this.setTaxRate(json.getDouble("tax_rate"));
            if (json.has("amount") && !json.getString("amount").equals("null"))
                this.setAmount(json.getDouble("amount"));
            if (json.has("postage") && !json.getString("postage").equals("null"))
                this.setPostage(json.getDouble("postage"));
            if (json.has("pick_up") && !json.getString("pick_up").equals("null"))
                this.setPickUp(json.getString("pick_up"));
            if (json.has("delivery_region_name") &&
                    !json.getString("delivery_region_name").equals("null"))
                this.setDeliveryRegionName(json.getString("delivery_region_name"));
            if (json.has("pickup_location_name") &&
                    !json.getString("pickup_location_name").equals("null"))
                this.setPickupLocationName(json.getString("pickup_location_name"));
            if (json.has("order_currency") && !json.getString("order_currency").equals("null"))
                this.setOrderCurrency(json.getString("order_currency"));
            if (json.has("exchange_currency") && !json.getString("exchange_currency").equals("null"))
                this.setExchangeCurrency(json.getString("exchange_currency"));
            if (json.has("exchange_rate") && !json.getString("exchange_rate").equals("null"))
                this.setExchangeRate(json.getString("exchange_rate"));
            if (json.has("customer_id") && !json.getString("customer_id").equals("null"))
                this.setCustomerId(json.getString("customer_id"));
            if (json.has("customer_name") && !json.getString("customer_name").equals("null"))
                this.setCustomerName(json.getString("customer_name"));
            if (json.has("address") && !json.getString("address").equals("null"))
                this.setAddress(json.getString("address"));
            if (json.has("phone") && !json.getString("phone").equals("null"))
                this.setPhone(json.getString("phone"));
            if (json.has("order_comment") && !json.getString("order_comment").equals("null"))
                this.setOrderComment(json.getString("order_comment"));
            if (json.has("seller_comment") && !json.getString("seller_comment").equals("null"))
                this.setSellerComment(json.getString("seller_comment"));
            if (json.has("courier_name") && !json.getString("courier_name").equals("null"))
                this.setCourierName(json.getString("courier_name"));
            if (json.has("courier_website") && !json.getString("courier_website").equals("null"))
                this.setCourierWebsite(json.getString("courier_website"));
            if (json.has("tracking_id") && !json.getString("tracking_id").equals("null"))
                this.setTrackingId(json.getString("tracking_id"));
            if (json.has("source") && !json.getString("source").equals("null"))
                this.setSource(json.getString("source"));
            // getString on an array yields its JSON text, so this only rules out null.
            // getJSONArray then throws if the value is not an array, which aborts the rest of the
            // parsing.
            if (json.has("details") && !json.getString("details").equals("null")) {
                ArrayList<OrderDetailItem> orderDetails = new ArrayList<>();
                JSONArray tempArray = json.getJSONArray("details");
                for (int i = 0; i < tempArray.length(); ++i) {
                    JSONObject tempObject = tempArray.getJSONObject(i);
                    orderDetails.add(new OrderDetailItem(tempObject));
                }
                // Replaces the default empty list with the freshly built one. Array order is kept,
                // which sets the order of tax groups in getTaxes.
                this.setOrderDetails(orderDetails);
            }
            if (json.has("specials") && !json.getString("specials").equals("null")) {
                ArrayList<OrderSpecialItem> orderSpecials = new ArrayList<>();
                JSONArray tempArray = json.getJSONArray("specials");
                for (int i = 0; i < tempArray.length(); ++i) {
                    JSONObject tempObject = tempArray.getJSONObject(i);
                    orderSpecials.add(new OrderSpecialItem(tempObject));
                }
                this.setOrderSpecials(orderSpecials);
            }
            if (json.has("custom_fields") && !json.getString("custom_fields").equals("null")) {
                ArrayList<OrderCustomFieldItem> customFields = new ArrayList<>();
                JSONArray tempArray = json.getJSONArray("custom_fields");
                for (int i = 0; i < tempArray.length(); ++i) {
                    JSONObject tempObject = tempArray.getJSONObject(i);
                    customFields.add(new OrderCustomFieldItem(tempObject));
                }
                this.setCustomFields(customFields);
            }
            if (json.has("attachments") && !json.getString("attachments").equals("null")) {
                ArrayList<OrderAttachmentItem> orderAttachments = new ArrayList<>();
                JSONArray tempArray = json.getJSONArray("attachments");
                for (int i = 0; i < tempArray.length(); ++i) {
                    JSONObject tempObject = tempArray.getJSONObject(i);
                    orderAttachments.add(new OrderAttachmentItem(tempObject));
                }
                this.setAttachments(orderAttachments);
            }
        } catch (Exception e) {
            // Logs the whole JSON object text, not just the field that failed.
            Log.e("Data Error", "Could not parse malformed JSON: \"" + json + "\"");
        }
    }

    /**
     * Returns a new list on each call, one entry per distinct tax name and exact rate with a
     * positive total. Example with the exclude rule: two lines named "VAT" at 0.1, priced 100x1
     * and 50x2, share one group with tax 10 + 10 = 20.
     */
    public ArrayList<OrderTaxItem> getTaxes() {
        CurrencyItem currencyItem = AppGlobal.getInstance().getCurrencyByCode(this.orderCurrency);

        ArrayList<OrderTaxItem> taxes = new ArrayList<>();
        for (OrderDetailItem orderDetailItem : this.getOrderDetails()) {
            // Lines with a rate of zero or below add no tax group at all.
            if (orderDetailItem.getTaxRate() > 0) {
                OrderTaxItem match = null;
                for (OrderTaxItem taxItem : taxes) {
                    // Groups match on name and exact double equality of the rate, so 0.1 and
                    // 0.10000001 form separate groups.
                    if (taxItem.getTaxName().equals(orderDetailItem.getTaxName()) &&
                            taxItem.getTaxRate() == orderDetailItem.getTaxRate()) {
                        match = taxItem;
                        break;
                    }
                }
                if (match == null) {
                    // Tax is on price times quantity. Under the include rule, 110 at 0.1 gives 110
                    // - 110/1.1 = 10. Under the exclude rule, 100 at 0.1 gives 10.
                    double tax = this.getTax(orderDetailItem.getPrice() * orderDetailItem.getQuantity(),
                            orderDetailItem.getTaxRate(), this.getTaxRule());
                    // In a zero-decimal currency, each new group is rounded here, and the running
                    // sum is rounded again after each later addition.
                    if (currencyItem.getDecimalPlaces().equals("0"))
                        tax = Math.round(tax);
                    // A first line whose tax is zero or below opens no group. A later line with
                    // the same name and rate then opens one.
                    if (tax > 0) {
                        OrderTaxItem orderTaxItem = new OrderTaxItem();
                        orderTaxItem.setTaxName(orderDetailItem.getTaxName());
                        orderTaxItem.setTaxRate(orderDetailItem.getTaxRate());
                        orderTaxItem.setTax(tax);
                        taxes.add(orderTaxItem);
                    }
                } else {
                    double tax = match.getTax() + this.getTax(orderDetailItem.getPrice() * orderDetailItem.getQuantity(),
                            orderDetailItem.getTaxRate(), this.getTaxRule());
                    if (currencyItem.getDecimalPlaces().equals("0"))
                        tax = Math.round(tax);
                    match.setTax(tax);
                }
            }
        }

        // Specials use the discount value alone as the base, with no quantity. A negative discount
        // gives negative tax that lowers the matching group.
        for (OrderSpecialItem orderSpecialItem : this.getOrderSpecials()) {
            if (orderSpecialItem.getTaxRate() > 0) {
                OrderTaxItem match = null;
                for (OrderTaxItem taxItem : taxes) {
                    if (taxItem.getTaxName().equals(orderSpecialItem.getTaxName()) &&
                            taxItem.getTaxRate() == orderSpecialItem.getTaxRate()) {
                        match = taxItem;
                        break;
                    }
                }
                if (match == null) {
                    double tax = this.getTax(orderSpecialItem.getDiscount(),
                            orderSpecialItem.getTaxRate(), this.getTaxRule());
                    if (currencyItem.getDecimalPlaces().equals("0"))
                        tax = Math.round(tax);
                    // As with lines, a special only opens a group when its own tax is positive.
                    if (tax > 0) {
                        OrderTaxItem orderTaxItem = new OrderTaxItem();
                        orderTaxItem.setTaxName(orderSpecialItem.getTaxName());
                        orderTaxItem.setTaxRate(orderSpecialItem.getTaxRate());
                        orderTaxItem.setTax(tax);
                        taxes.add(orderTaxItem);
                    }
                } else {
                    double tax = match.getTax() + this.getTax(orderSpecialItem.getDiscount(),
                            orderSpecialItem.getTaxRate(), this.getTaxRule());
                    if (currencyItem.getDecimalPlaces().equals("0"))
                        tax = Math.round(tax);
                    match.setTax(tax);
                }
            }
        }

        // Looks for the group that shares the order's own tax name and rate, so order-level tax
        // merges into it and does not appear as a duplicate entry.
        OrderTaxItem match = null;
        for (OrderTaxItem taxItem : taxes) {
            if (taxItem.getTaxName().equals(this.getTaxName()) && taxItem.getTaxRate() == this.getTaxRate()) {
                match = taxItem;
                break;
            }
        }

        // With no matching group, only the order-level parts below make up the total.
        double tax = 0;
        if (match != null) {
            tax = match.getTax();
        }

        // Example, exclude rule, rate 0.08, matched group 10, postage 5, discount -2, no charge:
        // 10 + 0.4 - 0.16 + 0 = 10.24. In a zero-decimal currency each part is rounded first,
        // giving 10 + 0 + 0 + 0 = 10.
        if (taxRate > 0) {
            double postageTax = this.getTax(this.getPostage(), this.getTaxRate(), this.getTaxRule());
            double discountTax = this.getTax(this.getDiscount(), this.getTaxRate(), this.getTaxRule());
            double additionalChargeTax = this.getTax(this.getAdditionalCharge(), this.getTaxRate(), this.getTaxRule());
            if (currencyItem.getDecimalPlaces().equals("0"))
                tax = Math.round(tax) + Math.round(postageTax) + Math.round(discountTax) + Math.round(additionalChargeTax);
            else
                tax = tax + postageTax + discountTax + additionalChargeTax;
        }

        // A matched group always takes the new total, which the pass below drops if it is zero or
        // below.
        if (tax > 0 || match != null) {
            if (match != null) {
                match.setTax(tax);
            } else {
                // Reached only when there is no matching group and the order-level tax is
                // positive.
                OrderTaxItem orderTaxItem = new OrderTaxItem();
                orderTaxItem.setTaxName(this.getTaxName());
                orderTaxItem.setTaxRate(this.getTaxRate());
                orderTaxItem.setTax(tax);
                taxes.add(orderTaxItem);
            }
        }

        // Walking from the end keeps the indexes of entries not yet visited stable while entries
        // are removed.
        for (int i = taxes.size() - 1; i >= 0; --i) {
            OrderTaxItem orderTaxItem = taxes.get(i);
            if (orderTaxItem.getTax() <= 0)
                taxes.remove(orderTaxItem);
        }

        // Empty when nothing produced positive tax.
        return taxes;
    }

    public void updateOrderAmount() {
        CurrencyItem currencyItem = AppGlobal.getInstance().getCurrencyByCode(this.orderCurrency);

        double productTotal = 0;
        double productTax = 0;

        for (OrderDetailItem orderDetailItem : this.getOrderDetails()) {
            // Every line counts toward the total, including lines with a zero rate.
            productTotal += orderDetailItem.getPrice() * orderDetailItem.getQuantity();
            // The include-rule share is the part of the gross price that is tax: 110 at 0.1 gives
            // 10.
            if (taxRule.equals("ITEM_PRICE_INCLUDE_TAX"))
                productTax = productTax + (orderDetailItem.getPrice() * orderDetailItem.getQuantity()) -
                        (orderDetailItem.getPrice() * orderDetailItem.getQuantity()) /
                                (1 + orderDetailItem.getTaxRate());
            else if (taxRule.equals("ITEM_PRICE_EXCLUDE_TAX"))
                productTax += orderDetailItem.getPrice() * orderDetailItem.getQuantity() * orderDetailItem.getTaxRate();
        }

        for (OrderSpecialItem orderSpecialItem : this.getOrderSpecials()) {
            // The discount is added, not subtracted, so it lowers the total only when stored as a
            // negative number.
            productTotal += orderSpecialItem.getDiscount();
            if (taxRule.equals("ITEM_PRICE_INCLUDE_TAX"))
                productTax = productTax + orderSpecialItem.getDiscount() - orderSpecialItem.getDiscount() /
                        (1 + orderSpecialItem.getTaxRate());
            else if (taxRule.equals("ITEM_PRICE_EXCLUDE_TAX"))
                productTax += orderSpecialItem.getDiscount() * orderSpecialItem.getTaxRate();
        }

        // The order-level discount is likewise added as stored.
        double otherTotal = additionalCharge + discount + postage;

        // Under the include rule, prices already contain tax, so the total is the plain sum.
        if (taxRule.equals("ITEM_PRICE_INCLUDE_TAX")) {
            double total = productTotal + otherTotal;
            if (currencyItem.getDecimalPlaces().equals("0"))
                total = Math.round(total);
            this.setAmount(total);
        } else if (taxRule.equals("ITEM_PRICE_EXCLUDE_TAX")) {
            // Order-level charges are taxed at the order's own rate, while products use their
            // per-line rates gathered in productTax.
            double total = productTotal + otherTotal + (productTax + taxRate * otherTotal);
            // Only the final total is rounded here, whereas getTaxes rounds each group as it
            // builds it.
            if (currencyItem.getDecimalPlaces().equals("0"))
                total = Math.round(total);
            this.setAmount(total);
        } else {
            double total = productTotal + otherTotal;
            if (currencyItem.getDecimalPlaces().equals("0"))
                total = Math.round(total);
            this.setAmount(total);
        }
    }

    /**
     * Returns the tax contained in or added to a base amount, according to the rule. taxRuleType
     * must be non-null, since equals is called on it.
     */
    private double getTax(double totalPrice, double taxRate, String taxRuleType) {
        if (taxRuleType.equals("ITEM_PRICE_INCLUDE_TAX"))
            return totalPrice - totalPrice / (1 + taxRate);
        else if (taxRuleType.equals("ITEM_PRICE_EXCLUDE_TAX"))
            return totalPrice * taxRate;
        else
            return 0;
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

    /**
     * Returns the live list, so callers that edit it change this order.
     */
    public ArrayList<OrderAttachmentItem> getAttachments() {
        return attachments;
    }

    public String getCourierName() {
        return courierName;
    }

    public String getCourierWebsite() {
        return courierWebsite;
    }

    public ArrayList<OrderCustomFieldItem> getCustomFields() {
        return customFields;
    }

    public String getCustomerId() {
        return customerId;
    }

    public String getCustomerName() {
        return customerName;
    }

    public String getDeliveryRegionName() {
        return deliveryRegionName;
    }

    public double getDiscount() {
        return discount;
    }

    public String getExchangeCurrency() {
        return exchangeCurrency;
    }

    public String getExchangeRate() {
        return exchangeRate;
    }

    public String getOrderComment() {
        return orderComment;
    }

    public String getOrderCurrency() {
        return orderCurrency;
    }

    /**
     * Returns the live list, so changes by the caller show up in later getTaxes and
     * updateOrderAmount results.
     */
    public ArrayList<OrderDetailItem> getOrderDetails() {
        return orderDetails;
    }

    public String getOrderId() {
        return orderId;
    }

    /**
     * Returns the live list; specials added here feed into the tax and amount sums.
     */
    public ArrayList<OrderSpecialItem> getOrderSpecials() {
        return orderSpecials;
    }

    public String getOrderTime() {
        return orderTime;
    }

    public String getPhone() {
        return phone;
    }

    public String getPickUp() {
        return pickUp;
    }

    public String getPickupLocationName() {
        return pickupLocationName;
    }

    public double getPostage() {
        return postage;
    }

    public String getSellerComment() {
        return sellerComment;
    }

    public String getShopId() {
        return shopId;
    }

    public String getSource() {
        return source;
    }

    public String getStatus() {
        return status;
    }

    public String getTaxName() {
        return taxName;
    }

    /**
     * A fraction such as 0.1, applied to postage, discount and additional charge in both
     * calculations.
     */
    public double getTaxRate() {
        return taxRate;
    }

    public String getTaxRule() {
        return taxRule;
    }

    public String getTrackingId() {
        return trackingId;
    }

    public void setAdditionalCharge(double additionalCharge) {
        this.additionalCharge = additionalCharge;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * updateOrderAmount replaces whatever is stored here.
     */
    public void setAmount(double amount) {
        this.amount = amount;
    }

    /**
     * Keeps the given list reference, with no copy made.
     */
    public void setAttachments(ArrayList<OrderAttachmentItem> attachments) {
        this.attachments = attachments;
    }

    public void setCourierName(String courierName) {
        this.courierName = courierName;
    }

    public void setCourierWebsite(String courierWebsite) {
        this.courierWebsite = courierWebsite;
    }

    public void setCustomFields(ArrayList<OrderCustomFieldItem> customFields) {
        this.customFields = customFields;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public void setDeliveryRegionName(String deliveryRegionName) {
        this.deliveryRegionName = deliveryRegionName;
    }

    public void setDiscount(double discount) {
        this.discount = discount;
    }

    public void setExchangeCurrency(String exchangeCurrency) {
        this.exchangeCurrency = exchangeCurrency;
    }

    public void setExchangeRate(String exchangeRate) {
        this.exchangeRate = exchangeRate;
    }

    public void setOrderComment(String orderComment) {
        this.orderComment = orderComment;
    }

    public void setOrderCurrency(String orderCurrency) {
        this.orderCurrency = orderCurrency;
    }

    /**
     * Keeps the given list reference; later edits to that list affect this order's sums.
     */
    public void setOrderDetails(ArrayList<OrderDetailItem> orderDetails) {
        this.orderDetails = orderDetails;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    /**
     * Keeps the given list reference, with no copy made.
     */
    public void setOrderSpecials(ArrayList<OrderSpecialItem> orderSpecials) {
        this.orderSpecials = orderSpecials;
    }

    public void setOrderTime(String orderTime) {
        this.orderTime = orderTime;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setPickUp(String pickUp) {
        this.pickUp = pickUp;
    }

    public void setPickupLocationName(String pickupLocationName) {
        this.pickupLocationName = pickupLocationName;
    }

    public void setPostage(double postage) {
        this.postage = postage;
    }

    public void setSellerComment(String sellerComment) {
        this.sellerComment = sellerComment;
    }

    public void setShopId(String shopId) {
        this.shopId = shopId;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setTaxName(String taxName) {
        this.taxName = taxName;
    }

    /**
     * Setting a rate of zero or below removes order-level tax from getTaxes. updateOrderAmount
     * still uses it as a plain multiplier.
     */
    public void setTaxRate(double taxRate) {
        this.taxRate = taxRate;
    }

    /**
     * Must be non-null before updateOrderAmount runs, and before getTaxes whenever any rate is
     * positive.
     */
    public void setTaxRule(String taxRule) {
        this.taxRule = taxRule;
    }

    public void setTrackingId(String trackingId) {
        this.trackingId = trackingId;
    }
}
