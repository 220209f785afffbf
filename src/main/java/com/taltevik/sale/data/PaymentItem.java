/*
 * Holds one payment record read from JSON: ids, method, the associate it belongs to, status and
 * two time stamps, all kept as strings. The constructor either fills all seven fields or throws,
 * and the getters and setters expose them without conversion.
 */
package com.taltevik.sale.data;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONObject;

public class PaymentItem implements Serializable
{
    /**
     * No field is parsed into a number or date. Each value stays exactly as the JSON string gave
     * it.
     */
    private String paymentId, paymentMethod, associateId, associateType, status, startTime, lastUpdateTime;

    /**
     * Fields are filled in order. A missing key is logged and thrown on to the caller, so no
     * half-filled item is returned.
     */
    public PaymentItem(JSONObject jPaymentItem)
    {
        try
        {
            // getString throws on the first missing key. A JSON null value does not throw; it is
            // stored as the text "null".
            this.setPaymentId(jPaymentItem.getString("payment_id"));
            this.setPaymentMethod(jPaymentItem.getString("payment_method"));
            this.setAssociateId(jPaymentItem.getString("associate_id"));
            this.setAssociateType(jPaymentItem.getString("associate_type"));
            this.setStatus(jPaymentItem.getString("status"));
            this.setStartTime(jPaymentItem.getString("start_time"));
            this.setLastUpdateTime(jPaymentItem.getString("last_update_time"));
        }
        catch (Exception e)
        {
            Log.e("Data Error", "Could not parse malformed JSON: \"" + jPaymentItem + "\"");
            // The original JSON exception is kept as the cause, so the caller can see which key
            // failed.
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Returns the stored string unchanged; it is never null on an object that construction
     * returned.
     */
    public String getAssociateId()
    {
        return associateId;
    }

    public String getAssociateType()
    {
        return associateType;
    }

    public String getLastUpdateTime()
    {
        return lastUpdateTime;
    }

    public String getPaymentId()
    {
        return paymentId;
    }

    public String getPaymentMethod()
    {
        return paymentMethod;
    }

    public String getStartTime()
    {
        return startTime;
    }

    public String getStatus()
    {
        return status;
    }

    public void setAssociateId(String associateId)
    {
        this.associateId = associateId;
    }

    public void setAssociateType(String associateType)
    {
        this.associateType = associateType;
    }

    public void setLastUpdateTime(String lastUpdateTime)
    {
        this.lastUpdateTime = lastUpdateTime;
    }

    public void setPaymentId(String paymentId)
    {
        this.paymentId = paymentId;
    }

    public void setPaymentMethod(String paymentMethod)
    {
        this.paymentMethod = paymentMethod;
    }

    public void setStartTime(String startTime)
    {
        this.startTime = startTime;
    }

    public void setStatus(String status)
    {
        this.status = status;
    }
}
