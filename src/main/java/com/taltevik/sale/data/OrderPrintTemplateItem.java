/*
 * Builds a print-template settings object from one JSON object, which has a "version" string and a
 * "data" object. The data object holds string flags, two free-text fields and a "replace_text"
 * object. The constructor reads everything once, in a fixed order, and fills the fields through
 * the setters. Parse errors are caught and logged, not thrown, so a caller can get an object whose
 * later fields are still null. Callers read the result through the plain getters.
 */
package com.taltevik.sale.data;

import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;

import org.json.JSONObject;

public class OrderPrintTemplateItem
{
    /**
     * Every flag is kept as the raw string from JSON, never parsed. A flag key that is absent
     * becomes "0", and an absent company_info or print_notes becomes "".
     */
    private String companyInfo, printNotes, showCourierInfo, showCustomFields, showCustomerInfo, showItemQuantityAtFront;
    private String showItemTax, showItemTaxRate, showLogo, showOrderId, showOrderNotes, showOrderTime, showShippingAddress, version;
    /**
     * Ordered (key, text) pairs, one for each recognised replace_text key that is present. The
     * order comes from the sequence of checks in the constructor, not from the JSON. Null if
     * parsing stopped before the list was assigned.
     */
    private ArrayList<Pair<String, String>> replaceText;

    /**
     * On any exception the fields set so far keep their values and the rest stay null. For
     * example, if "replace_text" is missing, version and every flag are filled but getReplaceText
     * returns null.
     */
    public OrderPrintTemplateItem(JSONObject jOrderPrintTemplateItem)
    {
        try
        {
            // Read first and without a default. If "version" is missing, getString throws before
            // anything else is set, so every field stays null.
            this.setVersion(jOrderPrintTemplateItem.getString("version"));

            // Required. Without "data" only version is set.
            JSONObject jData = jOrderPrintTemplateItem.getJSONObject("data");
            // has() is true even for a JSON null value, so that case goes to getString rather than
            // to the default.
            this.setShowLogo(jData.has("show_logo") ? jData.getString("show_logo") : "0");
            // Text fields default to an empty string rather than "0".
            this.setCompanyInfo(jData.has("company_info") ? jData.getString("company_info") : "");
            this.setShowOrderId(jData.has("show_order_id") ? jData.getString("show_order_id") : "0");
            this.setShowOrderTime(jData.has("show_order_time") ? jData.getString("show_order_time") : "0");
            this.setShowItemQuantityAtFront(jData.has("show_item_quantity_at_front") ? jData.getString("show_item_quantity_at_front") : "0");
            this.setShowItemTax(jData.has("show_item_tax") ? jData.getString("show_item_tax") : "0");
            this.setShowItemTaxRate(jData.has("show_item_tax_rate") ? jData.getString("show_item_tax_rate") : "0");
            this.setShowCustomerInfo(jData.has("show_customer_info") ? jData.getString("show_customer_info") : "0");
            this.setShowCustomFields(jData.has("show_custom_fields") ? jData.getString("show_custom_fields") : "0");
            this.setShowShippingAddress(jData.has("show_shipping_address") ? jData.getString("show_shipping_address") : "0");
            this.setShowCourierInfo(jData.has("show_courier_info") ? jData.getString("show_courier_info") : "0");
            this.setShowOrderNotes(jData.has("show_order_notes") ? jData.getString("show_order_notes") : "0");
            this.setPrintNotes(jData.has("print_notes") ? jData.getString("print_notes") : "");

            // Built locally and assigned only after all keys are read, so a failure partway leaves
            // replaceText null rather than partly filled.
            ArrayList<Pair<String, String>> replaceTextList = new ArrayList<Pair<String, String>>();
            // Required even when it would be empty. An empty object gives an empty list, but a
            // missing key aborts with the flags already set.
            JSONObject jReplaceText = jData.getJSONObject("replace_text");
            // Each key is added only if present. Keys not listed here are ignored, and a present
            // key adds exactly one pair, so the list holds at most 19 entries.
            if (jReplaceText.has("order_id")) replaceTextList.add(new Pair<String, String>("order_id", jReplaceText.getString("order_id")));
            if (jReplaceText.has("order_time")) replaceTextList.add(new Pair<String, String>("order_time", jReplaceText.getString("order_time")));

            if (jReplaceText.has("item")) replaceTextList.add(new Pair<String, String>("item", jReplaceText.getString("item")));
            if (jReplaceText.has("quantity")) replaceTextList.add(new Pair<String, String>("quantity", jReplaceText.getString("quantity")));
            if (jReplaceText.has("price")) replaceTextList.add(new Pair<String, String>("price", jReplaceText.getString("price")));
            if (jReplaceText.has("line_total")) replaceTextList.add(new Pair<String, String>("line_total", jReplaceText.getString("line_total")));
            if (jReplaceText.has("postage")) replaceTextList.add(new Pair<String, String>("postage", jReplaceText.getString("postage")));
            if (jReplaceText.has("discount")) replaceTextList.add(new Pair<String, String>("discount", jReplaceText.getString("discount")));
            if (jReplaceText.has("additional_charge")) replaceTextList.add(new Pair<String, String>("additional_charge", jReplaceText.getString("additional_charge")));
            if (jReplaceText.has("tax")) replaceTextList.add(new Pair<String, String>("tax", jReplaceText.getString("tax")));
            if (jReplaceText.has("tax_inclusive")) replaceTextList.add(new Pair<String, String>("tax_inclusive", jReplaceText.getString("tax_inclusive")));
            if (jReplaceText.has("tax_rate")) replaceTextList.add(new Pair<String, String>("tax_rate", jReplaceText.getString("tax_rate")));
            if (jReplaceText.has("amount")) replaceTextList.add(new Pair<String, String>("amount", jReplaceText.getString("amount")));

            if (jReplaceText.has("customer_name")) replaceTextList.add(new Pair<String, String>("customer_name", jReplaceText.getString("customer_name")));
            if (jReplaceText.has("phone")) replaceTextList.add(new Pair<String, String>("phone", jReplaceText.getString("phone")));
            if (jReplaceText.has("address")) replaceTextList.add(new Pair<String, String>("address", jReplaceText.getString("address")));

            if (jReplaceText.has("courier_name")) replaceTextList.add(new Pair<String, String>("courier_name", jReplaceText.getString("courier_name")));
            if (jReplaceText.has("courier_website")) replaceTextList.add(new Pair<String, String>("courier_website", jReplaceText.getString("courier_website")));
            if (jReplaceText.has("tracking_id")) replaceTextList.add(new Pair<String, String>("tracking_id", jReplaceText.getString("tracking_id")));

            if (jReplaceText.has("order_comment")) replaceTextList.add(new Pair<String, String>("order_comment", jReplaceText.getString("order_comment")));

            // Reached only if every earlier read succeeded.
            this.setReplaceText(replaceTextList);
        }
        catch (Exception e)
        {
            // Logged and swallowed. Unlike PaymentItem, the caller gets a partly filled object and
            // no exception.
            Log.e("Data Error", "Could not parse malformed JSON: \"" + jOrderPrintTemplateItem + "\"");
        }
    }

    public String getCompanyInfo()
    {
        return companyInfo;
    }

    public String getPrintNotes()
    {
        return printNotes;
    }

    /**
     * Returns the stored list itself, so a change by the caller changes this template. Can be
     * null, see the constructor.
     */
    public ArrayList<Pair<String, String>> getReplaceText()
    {
        return replaceText;
    }

    public String getShowCourierInfo()
    {
        return showCourierInfo;
    }

    public String getShowCustomFields()
    {
        return showCustomFields;
    }

    public String getShowCustomerInfo()
    {
        return showCustomerInfo;
    }

    public String getShowItemQuantityAtFront()
    {
        return showItemQuantityAtFront;
    }

    public String getShowItemTax()
    {
        return showItemTax;
    }

    public String getShowItemTaxRate()
    {
        return showItemTaxRate;
    }

    public String getShowLogo()
    {
        return showLogo;
    }

    public String getShowOrderId()
    {
        return showOrderId;
    }

    public String getShowOrderNotes()
    {
        return showOrderNotes;
    }

    public String getShowOrderTime()
    {
        return showOrderTime;
    }

    public String getShowShippingAddress()
    {
        return showShippingAddress;
    }

    public String getVersion()
    {
        return version;
    }

    public void setCompanyInfo(String companyInfo)
    {
        this.companyInfo = companyInfo;
    }

    public void setPrintNotes(String printNotes)
    {
        this.printNotes = printNotes;
    }

    /**
     * Keeps the caller's list reference as is; no copy is made.
     */
    public void setReplaceText(ArrayList<Pair<String, String>> replaceText)
    {
        this.replaceText = replaceText;
    }

    public void setShowCourierInfo(String showCourierInfo)
    {
        this.showCourierInfo = showCourierInfo;
    }

    public void setShowCustomFields(String showCustomFields)
    {
        this.showCustomFields = showCustomFields;
    }

    public void setShowCustomerInfo(String showCustomerInfo)
    {
        this.showCustomerInfo = showCustomerInfo;
    }

    public void setShowItemQuantityAtFront(String showItemQuantityAtFront)
    {
        this.showItemQuantityAtFront = showItemQuantityAtFront;
    }

    public void setShowItemTax(String showItemTax)
    {
        this.showItemTax = showItemTax;
    }

    public void setShowItemTaxRate(String showItemTaxRate)
    {
        this.showItemTaxRate = showItemTaxRate;
    }

    public void setShowLogo(String showLogo)
    {
        this.showLogo = showLogo;
    }

    public void setShowOrderId(String showOrderId)
    {
        this.showOrderId = showOrderId;
    }

    public void setShowOrderNotes(String showOrderNotes)
    {
        this.showOrderNotes = showOrderNotes;
    }

    public void setShowOrderTime(String showOrderTime)
    {
        this.showOrderTime = showOrderTime;
    }

    public void setShowShippingAddress(String showShippingAddress)
    {
        this.showShippingAddress = showShippingAddress;
    }

    public void setVersion(String version)
    {
        this.version = version;
    }
}
