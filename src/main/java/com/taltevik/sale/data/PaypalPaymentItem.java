/*
 * Holds one PayPal payment record: ids, payer details, amount with currency, state and start and
 * complete times, read from JSON in one constructor pass. Keys are read in a fixed order, and the
 * first missing or unreadable one stops the pass. The exception is logged and not rethrown, so
 * callers can receive an object whose later fields are null and whose amount is 0.0. The getters
 * return the stored values without conversion.
 */
package com.taltevik.sale.data;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONObject;

public class PaypalPaymentItem implements Serializable
{
    /**
     * Stays 0.0 if parsing stopped before "amount" was read.
     */
    private double amount;
    private String completeTime, currency, firstName, lastName, payerEmail, payerId, paymentId, paymentState;
    private String paypalInternalPaymentId, paypalPaymentId, phone, startTime;

    /**
     * Every key is required. For example, if "phone" is missing, the fields from paypal_payment_id
     * through last_name are set, while phone, amount, currency, payment_state and both times stay
     * unset.
     */
    public PaypalPaymentItem(JSONObject jPaypalPaymentItem)
    {
        try
        {
            this.setPaypalPaymentId(jPaypalPaymentItem.getString("paypal_payment_id"));
            this.setPaymentId(jPaypalPaymentItem.getString("payment_id"));
            this.setPaypalInternalPaymentId(jPaypalPaymentItem.getString("paypal_internal_payment_id"));
            this.setPayerId(jPaypalPaymentItem.getString("payer_id"));
            this.setPayerEmail(jPaypalPaymentItem.getString("payer_email"));
            this.setFirstName(jPaypalPaymentItem.getString("first_name"));
            this.setLastName(jPaypalPaymentItem.getString("last_name"));
            this.setPhone(jPaypalPaymentItem.getString("phone"));
            // getDouble also accepts a numeric string such as "12.50" and gives 12.5. A
            // non-numeric value throws, which leaves currency, state and both times unset.
            this.setAmount(jPaypalPaymentItem.getDouble("amount"));
            this.setCurrency(jPaypalPaymentItem.getString("currency"));
            this.setPaymentState(jPaypalPaymentItem.getString("payment_state"));
            this.setStartTime(jPaypalPaymentItem.getString("start_time"));
            this.setCompleteTime(jPaypalPaymentItem.getString("complete_time"));
        }
        catch (Exception e)
        {
            // Logged only, unlike PaymentItem, which rethrows. Check the ids for null before
            // relying on them.
            Log.e("Data Error", "Could not parse malformed JSON: \"" + jPaypalPaymentItem + "\"");
        }
    }

    /**
     * Returns 0.0 both for a real zero and for an amount that was never read.
     */
    public double getAmount()
    {
        return amount;
    }

    public String getCompleteTime()
    {
        return completeTime;
    }

    public String getCurrency()
    {
        return currency;
    }

    public String getFirstName()
    {
        return firstName;
    }

    public String getLastName()
    {
        return lastName;
    }

    public String getPayerEmail()
    {
        return payerEmail;
    }

    public String getPayerId()
    {
        return payerId;
    }

    public String getPaymentId()
    {
        return paymentId;
    }

    public String getPaymentState()
    {
        return paymentState;
    }

    /**
     * Kept separate from the paypal_payment_id and payment_id values; each comes from its own key.
     */
    public String getPaypalInternalPaymentId()
    {
        return paypalInternalPaymentId;
    }

    public String getPaypalPaymentId()
    {
        return paypalPaymentId;
    }

    public String getPhone()
    {
        return phone;
    }

    public String getStartTime()
    {
        return startTime;
    }

    public void setAmount(double amount)
    {
        this.amount = amount;
    }

    public void setCompleteTime(String completeTime)
    {
        this.completeTime = completeTime;
    }

    public void setCurrency(String currency)
    {
        this.currency = currency;
    }

    public void setFirstName(String firstName)
    {
        this.firstName = firstName;
    }

    public void setLastName(String lastName)
    {
        this.lastName = lastName;
    }

    public void setPayerEmail(String payerEmail)
    {
        this.payerEmail = payerEmail;
    }

    public void setPayerId(String payerId)
    {
        this.payerId = payerId;
    }

    public void setPaymentId(String paymentId)
    {
        this.paymentId = paymentId;
    }

    public void setPaymentState(String paymentState)
    {
        this.paymentState = paymentState;
    }

    public void setPaypalInternalPaymentId(String paypalInternalPaymentId)
    {
        this.paypalInternalPaymentId = paypalInternalPaymentId;
    }

    public void setPaypalPaymentId(String paypalPaymentId)
    {
        this.paypalPaymentId = paypalPaymentId;
    }

    public void setPhone(String phone)
    {
        this.phone = phone;
    }

    public void setStartTime(String startTime)
    {
        this.startTime = startTime;
    }
}
