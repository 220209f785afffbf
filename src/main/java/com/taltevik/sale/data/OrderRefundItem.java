package com.taltevik.sale.data;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * A refund recorded against an order. Every key is required. A missing or mistyped one is logged
 * and thrown on to the caller, so a half-read refund never looks like a real zero refund.
 */
public class OrderRefundItem implements Serializable
{
    private String notes, orderId, orderRefundId, refundTime;
    private double refundAmount;

    public OrderRefundItem(JSONObject jOrderRefundItem)
    {
        try
        {
            this.setOrderRefundId(jOrderRefundItem.getString("order_refund_id"));
            this.setOrderId(jOrderRefundItem.getString("order_id"));
            // A non-numeric or null amount throws here.
            this.setRefundAmount(jOrderRefundItem.getDouble("refund_amount"));
            this.setNotes(jOrderRefundItem.getString("notes"));
            this.setRefundTime(jOrderRefundItem.getString("refund_time"));
        }
        catch (Exception e)
        {
            Log.e("Data Error", "Could not parse malformed JSON: \"" + jOrderRefundItem + "\"");
            throw new IllegalArgumentException(e);
        }
    }

    public String getNotes()
    {
        return notes;
    }

    public String getOrderId()
    {
        return orderId;
    }

    public String getOrderRefundId()
    {
        return orderRefundId;
    }

    public double getRefundAmount()
    {
        return refundAmount;
    }

    public String getRefundTime()
    {
        return refundTime;
    }

    public void setNotes(String notes)
    {
        this.notes = notes;
    }

    public void setOrderId(String orderId)
    {
        this.orderId = orderId;
    }

    public void setOrderRefundId(String orderRefundId)
    {
        this.orderRefundId = orderRefundId;
    }

    public void setRefundAmount(double refundAmount)
    {
        this.refundAmount = refundAmount;
    }

    public void setRefundTime(String refundTime)
    {
        this.refundTime = refundTime;
    }
}
