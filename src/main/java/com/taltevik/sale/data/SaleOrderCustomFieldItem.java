/*
 * Holds one custom field of a sale order (required, label and value, all as strings). It can be
 * filled from JSON, written back to JSON and copied. Null fields are skipped both when reading and
 * when writing, so a load followed by toJSONObject keeps only the keys that had values.
 */
package com.taltevik.sale.data;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONObject;

public class SaleOrderCustomFieldItem implements Serializable
{
    private String label, required, value;

    /**
     * isNull is true for a missing key and for a JSON null alike. In both cases the field keeps
     * its current value, so loading into a used item only overwrites the keys that are present.
     */
    public void loadFromJSONObject(JSONObject jObj)
    {
        try
        {
            if (!jObj.isNull("required")) this.setRequired(jObj.getString("required"));
            if (!jObj.isNull("label")) this.setLabel(jObj.getString("label"));
            if (!jObj.isNull("value")) this.setValue(jObj.getString("value"));
        }
        catch (Exception e)
        {
            Log.e("JSONObj", e.getMessage());
        }
    }

    /**
     * A null field is left out rather than written as JSON null. An item with only label set gives
     * {"label": ...}.
     */
    public JSONObject toJSONObject()
    {
        JSONObject jCFItem = new JSONObject();

        try
        {
            if (required != null) jCFItem.put("required", required);
            if (label != null) jCFItem.put("label", label);
            if (value != null) jCFItem.put("value", value);
        }
        catch (Exception e)
        {
            Log.e("SOCFieldItem", e.getMessage());
        }

        return jCFItem;
    }

    /**
     * Copies the three string references. Strings are immutable, so later setters on either item
     * do not affect the other.
     */
    public SaleOrderCustomFieldItem cloneItem()
    {
        SaleOrderCustomFieldItem soCFItem = new SaleOrderCustomFieldItem();

        soCFItem.setRequired(required);
        soCFItem.setLabel(label);
        soCFItem.setValue(value);

        return soCFItem;
    }

    public String getLabel()
    {
        return label;
    }

    public String getRequired()
    {
        return required;
    }

    public String getValue()
    {
        return value;
    }

    public void setLabel(String label)
    {
        this.label = label;
    }

    public void setRequired(String required)
    {
        this.required = required;
    }

    public void setValue(String value)
    {
        this.value = value;
    }
}
