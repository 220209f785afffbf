/*
 * Reads one order special item (order id, item name, offer type, discount, tax name and tax rate)
 * from JSON in a single constructor pass. A value that reads as the text "null" leaves its field
 * at the Java default: null for strings, 0.0 for doubles. Errors are logged, not thrown.
 */
package com.taltevik.sale.data;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONObject;

public class OrderSpecialItem implements Serializable
{
    private double discount, taxRate;
    private String itemName, offerType, orderId, taxName;

    public OrderSpecialItem(JSONObject jOrderSpecialItem)
    {
        try
        {
            // getString throws on a missing key, which aborts every later field. A JSON null reads
            // back as the text "null" and is skipped, so the field keeps its default.
            if (!jOrderSpecialItem.getString("order_id").equals("null")) this.setOrderId(jOrderSpecialItem.getString("order_id"));
            if (!jOrderSpecialItem.getString("item_name").equals("null")) this.setItemName(jOrderSpecialItem.getString("item_name"));
            if (!jOrderSpecialItem.getString("offer_type").equals("null")) this.setOfferType(jOrderSpecialItem.getString("offer_type"));
            // The "null" check goes through getString, then the value is read again with
            // getDouble. A non-numeric text such as "abc" throws here, leaving discount, tax name
            // and tax rate unset.
            if (!jOrderSpecialItem.getString("discount").equals("null")) this.setDiscount(jOrderSpecialItem.getDouble("discount"));
            if (!jOrderSpecialItem.getString("tax_name").equals("null")) this.setTaxName(jOrderSpecialItem.getString("tax_name"));
            if (!jOrderSpecialItem.getString("tax_rate").equals("null")) this.setTaxRate(jOrderSpecialItem.getDouble("tax_rate"));
        }
        catch (Exception e)
        {
            // Swallowed after logging, so a caller cannot tell a 0.0 discount that was never read
            // from a real zero.
            Log.e("Data Error", "Could not parse malformed JSON: \"" + jOrderSpecialItem + "\"");
        }
    }

    public double getDiscount()
    {
        return discount;
    }

    public String getItemName()
    {
        return itemName;
    }

    public String getOfferType()
    {
        return offerType;
    }

    public String getOrderId()
    {
        return orderId;
    }

    public String getTaxName()
    {
        return taxName;
    }

    public double getTaxRate()
    {
        return taxRate;
    }

    public void setDiscount(double discount)
    {
        this.discount = discount;
    }

    public void setItemName(String itemName)
    {
        this.itemName = itemName;
    }

    public void setOfferType(String offerType)
    {
        this.offerType = offerType;
    }

    public void setOrderId(String orderId)
    {
        this.orderId = orderId;
    }

    public void setTaxName(String taxName)
    {
        this.taxName = taxName;
    }

    public void setTaxRate(double taxRate)
    {
        this.taxRate = taxRate;
    }
}
