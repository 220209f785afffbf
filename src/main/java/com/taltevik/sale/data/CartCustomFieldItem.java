package com.taltevik.sale.data;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * The Class CartCustomFieldItem.
 */
public class CartCustomFieldItem implements Serializable {

    /**
     * The order custom field template id.
     */
    private String orderCustomFieldTemplateId;

    /**
     * The label.
     */
    private String label;

    /**
     * The value.
     */
    private String value;

    /**
     * Instantiates a new cart custom field item.
     */
    public CartCustomFieldItem() {

    }

    /**
     * Instantiates a new cart custom field item.
     *
     * @param jsonObject
     *            the jsonObject
     */
    public CartCustomFieldItem(JSONObject jsonObject) {
        // A JSON null is stored as an empty string, not as the text "null" that getString gives,
        // so it shows blank and toJSONObject sends it back empty. A missing key still throws.
        try {
            setOrderCustomFieldTemplateId(jsonObject.get("order_custom_field_template_id") == JSONObject.NULL ? ""
                    : jsonObject.getString("order_custom_field_template_id"));
            setLabel(jsonObject.get("label") == JSONObject.NULL ? "" : jsonObject.getString("label"));
            setValue(jsonObject.get("value") == JSONObject.NULL ? "" : jsonObject.getString("value"));
        } catch (Exception e) {
            Log.e("Data Error",
                    "Could not parse malformed JSON: \"" + jsonObject + "\"");
        }
    }

    /**
     * Clone the item
     *
     * @return the cloned item
     */
    public CartCustomFieldItem cloneItem() {
        // Copies the three fields into a new item. The strings are shared, but String is
        // immutable, so one item cannot change the other's text.
        CartCustomFieldItem newCartCustomFieldItem = new CartCustomFieldItem();
        newCartCustomFieldItem
                .setOrderCustomFieldTemplateId(this.orderCustomFieldTemplateId);
        newCartCustomFieldItem.setLabel(this.label);
        newCartCustomFieldItem.setValue(this.value);
        return newCartCustomFieldItem;
    }

    /**
     * Gets the label.
     *
     * @return the label
     */

    public String getLabel() {
        return label;
    }

    /**
     * Gets the order custom field template id.
     *
     * @return the order custom field template id
     */
    public String getOrderCustomFieldTemplateId() {
        return orderCustomFieldTemplateId;
    }

    /**
     * Gets the value.
     *
     * @return the value
     */
    public String getValue() {
        return value;
    }

    /**
     * Sets the label.
     *
     * @param label
     *            the label to set
     */

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * Sets the order custom field template id.
     *
     * @param orderCustomFieldTemplateId
     *            the orderCustomFieldTemplateId to set
     */
    public void setOrderCustomFieldTemplateId(
            String orderCustomFieldTemplateId) {
        this.orderCustomFieldTemplateId = orderCustomFieldTemplateId;
    }

    /**
     * Sets the value.
     *
     * @param value
     *            the value to set
     */
    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Builds the JSON form with the same keys the constructor reads. Null fields are left out
     * rather than written as JSON null, so an item from the empty constructor gives {}.
     */
    public JSONObject toJSONObject() {
        JSONObject jsonObject = new JSONObject();

        try {
            if (orderCustomFieldTemplateId != null) {
                jsonObject.put("order_custom_field_template_id", orderCustomFieldTemplateId);
            }
            if (label != null) {
                jsonObject.put("label", label);
            }
            if (value != null) {
                jsonObject.put("value", value);
            }

        } catch (Exception e) {
            // Errors are logged here, and the object built so far is still returned.
            Log.e("SOCFieldItem", e.getMessage());
        }
        return jsonObject;
    }
}
