/*
 * Holds one line of a sale order (item id, quantity, name, thumbnail, variation and price), every
 * value as a string. loadFromJSONObject fills it, toJSONObject writes it back and cloneItem copies
 * it. Null fields are skipped in both directions, so items can round-trip through JSON without
 * gaining null keys.
 */
package com.taltevik.sale.data;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONObject;

public class SaleOrderDetailItem implements Serializable
{
    /**
     * Quantity and price stay text; nothing here parses or checks them.
     */
    private String itemId, quantity, itemName, itemThumbnail, itemVariation, price;

    /**
     * Numbers are read as text by getString: {"quantity":2,"price":9.5} stores "2" and "9.5".
     * Missing or JSON-null keys leave the current values in place.
     */
    public void loadFromJSONObject(JSONObject jObj)
    {
        try
        {
            if (!jObj.isNull("item_id")) this.setItemId(jObj.getString("item_id"));
            if (!jObj.isNull("quantity")) this.setQuantity(jObj.getString("quantity"));
            if (!jObj.isNull("item_name")) this.setItemName(jObj.getString("item_name"));
            if (!jObj.isNull("item_thumbnail")) this.setItemThumbnail(jObj.getString("item_thumbnail"));
            if (!jObj.isNull("item_variation")) this.setItemVariation(jObj.getString("item_variation"));
            if (!jObj.isNull("price")) this.setPrice(jObj.getString("price"));
        }
        catch (Exception e)
        {
            Log.e("JSONObj", e.getMessage());
        }
    }

    /**
     * Values are written as strings, so a numeric input comes back quoted: {"quantity":2}
     * round-trips to {"quantity":"2"}.
     */
    public JSONObject toJSONObject()
    {
        JSONObject jdItem = new JSONObject();

        try
        {
            if (itemId != null) jdItem.put("item_id", itemId);
            if (quantity != null) jdItem.put("quantity", quantity);
            if (itemName != null) jdItem.put("item_name", itemName);
            if (itemThumbnail != null) jdItem.put("item_thumbnail", itemThumbnail);
            if (itemVariation != null) jdItem.put("item_variation", itemVariation);
            if (price != null) jdItem.put("price", price);
        }
        catch (Exception e)
        {
            Log.e("SaleOrderDetailItem", e.getMessage());
        }

        return jdItem;
    }

    /**
     * Copies all six string references into a new item. The item is built with the no-argument
     * constructor, so it does not depend on JSON.
     */
    public SaleOrderDetailItem cloneItem()
    {
        SaleOrderDetailItem soDetailItem = new SaleOrderDetailItem();

        soDetailItem.setItemId(itemId);
        soDetailItem.setQuantity(quantity);
        soDetailItem.setItemName(itemName);
        soDetailItem.setItemThumbnail(itemThumbnail);
        soDetailItem.setItemVariation(itemVariation);
        soDetailItem.setPrice(price);

        return soDetailItem;
    }

    /**
     * Null until loadFromJSONObject or the setter supplies a value.
     */
    public String getItemId()
    {
        return itemId;
    }

    public String getItemName()
    {
        return itemName;
    }

    public String getItemThumbnail()
    {
        return itemThumbnail;
    }

    public String getItemVariation()
    {
        return itemVariation;
    }

    public String getPrice()
    {
        return price;
    }

    /**
     * Returned as the stored text, for example "2". Callers must parse it themselves.
     */
    public String getQuantity()
    {
        return quantity;
    }

    public void setItemId(String itemId)
    {
        this.itemId = itemId;
    }

    public void setItemName(String itemName)
    {
        this.itemName = itemName;
    }

    public void setItemThumbnail(String itemThumbnail)
    {
        this.itemThumbnail = itemThumbnail;
    }

    public void setItemVariation(String itemVariation)
    {
        this.itemVariation = itemVariation;
    }

    public void setPrice(String price)
    {
        this.price = price;
    }

    public void setQuantity(String quantity)
    {
        this.quantity = quantity;
    }
}
