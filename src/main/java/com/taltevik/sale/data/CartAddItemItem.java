package com.taltevik.sale.data;

import android.util.Log;

import org.json.JSONObject;

/**
 * The Class CartAddItemItem used when adding to cart.
 */
public class CartAddItemItem {

    /**
     * The item sku.
     */
    private String itemSKU;

    /**
     * The quantity.
     */
    private double quantity;

    /**
     * The item variation.
     */
    private String itemVariation;

    /**
     * The price.
     */
    private double price;

    /**
     * The sell by weight.
     */
    private String sellByWeight;

    /**
     * Instantiates a new cart add item item.
     *
     * @param jsonObject
     *            the jsonObject
     */
    public CartAddItemItem(JSONObject jsonObject) {
        // Each key is first read as text to test for JSON null, which getString reports as "null",
        // and only then read as its real type. A skipped field keeps its default: null for the
        // strings and 0.0 for quantity and price.
        try {
            // The test itself calls getString, so a missing key still throws. Every key must be
            // present even when its value is null, or the remaining fields are left unset.
            if (!jsonObject.getString("item_sku").equals("null")) {
                setItemSKU(jsonObject.getString("item_sku"));
            }
            if (!jsonObject.getString("quantity").equals("null")) {
                // getDouble also accepts numeric text, so "2.5" gives 2.5. Non-numeric text throws
                // and stops the fields after it.
                setQuantity(jsonObject.getDouble("quantity"));
            }
            if (!jsonObject.getString("item_variation").equals("null")) {
                setItemVariation(jsonObject.getString("item_variation"));
            }
            if (!jsonObject.getString("price").equals("null")) {
                setPrice(jsonObject.getDouble("price"));
            }
            if (!jsonObject.getString("sell_by_weight").equals("null")) {
                setSellByWeight(jsonObject.getString("sell_by_weight"));
            }
        } catch (Exception e) {
            // The item is still built, and fields read before the failure stay set.
            Log.e("Data Error",
                    "Could not parse malformed JSON: \"" + jsonObject + "\"");
        }
    }

    /**
     * Gets the item sku.
     *
     * @return the item sku
     */
    public String getItemSKU() {
        return itemSKU;
    }

    /**
     * Gets the item variation.
     *
     * @return the item variation
     */
    public String getItemVariation() {
        return itemVariation;
    }

    /**
     * Gets the price.
     *
     * @return the price
     */
    public double getPrice() {
        return price;
    }

    /**
     * Gets the quantity.
     *
     * @return the quantity
     */
    public double getQuantity() {
        return quantity;
    }

    /**
     * Gets the sell by weight.
     *
     * @return the sellByWeight
     */
    public String getSellByWeight() {
        return sellByWeight;
    }

    /**
     * Sets the item sku.
     *
     * @param itemSKU
     *            the itemSKU to set
     */
    public void setItemSKU(String itemSKU) {
        this.itemSKU = itemSKU;
    }

    /**
     * Sets the item variation.
     *
     * @param itemVariation
     *            the itemVariation to set
     */
    public void setItemVariation(String itemVariation) {
        this.itemVariation = itemVariation;
    }

    /**
     * Sets the price.
     *
     * @param price
     *            the price to set
     */
    public void setPrice(double price) {
        this.price = price;
    }

    /**
     * Sets the quantity.
     *
     * @param quantity
     *            the quantity to set
     */
    public void setQuantity(double quantity) {
        this.quantity = quantity;
    }

    /**
     * Sets the sell by weight.
     *
     * @param sellByWeight
     *            the sellByWeight to set
     */
    public void setSellByWeight(String sellByWeight) {
        this.sellByWeight = sellByWeight;
    }
}
