/*
 * Shows the payment record of one order passed in the launching intent as "orderItem". onCreate
 * binds the detail text views and hides the detail panel behind a loading indicator. It then asks
 * the server for the order's payment, sending the current shop id and the order id. The reply
 * callback either fills the text views and reveals the panel, or leaves a message in the indicator
 * when no finished payment with a PayPal record exists or the reply cannot be read.
 */
package com.taltevik.sale.activity.order;

import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taltevik.sale.AppGlobal;
import com.taltevik.sale.LoadingIndicatorHelper;
import com.taltevik.sale.R;
import com.taltevik.sale.ServiceAdapter;
import com.taltevik.sale.activity.BasicActivity;
import com.taltevik.sale.data.OrderItem;
import com.taltevik.sale.data.PaymentItem;
import com.taltevik.sale.data.PaypalPaymentItem;

import org.json.JSONObject;

public class OrderDetailsPaymentActivity extends BasicActivity {

    /**
     * Overlays the content container. The callback uses it for the loading state and for every
     * not-found or failure message, so it must exist before the request starts.
     */
    private LoadingIndicatorHelper loadingIndicatorHelper;
    private LinearLayout paymentInfoView;

    private TextView methodText;
    private TextView payerNameText;
    private TextView payerEmailText;
    private TextView statusText;
    private TextView amountText;
    private TextView timeText;

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_details_payment);

        Bundle b = getIntent().getExtras();
        final OrderItem orderItem = (OrderItem) b.getSerializable("orderItem");

        loadingIndicatorHelper = new LoadingIndicatorHelper((RelativeLayout) findViewById(R.id.orderDetailsPaymentContentContainer), getLayoutInflater());
        paymentInfoView = findViewById(R.id.orderDetailsPaymentInfoView);
        methodText = findViewById(R.id.orderDetailsPaymentMethodTextView);
        payerNameText = findViewById(R.id.orderDetailsPaymentPayerNameTextView);
        payerEmailText = findViewById(R.id.orderDetailsPaymentPayerEmailTextView);
        statusText = findViewById(R.id.orderDetailsPaymentStatusTextView);
        amountText = findViewById(R.id.orderDetailsPaymentAmountTextView);
        timeText = findViewById(R.id.orderDetailsPaymentPaymentTimeTextView);

        // The panel stays hidden until a complete payment has been written into it, so a failed
        // load never shows empty fields.
        paymentInfoView.setVisibility(View.GONE);
        loadingIndicatorHelper.showLoadingIndicator(getString(R.string.loading), true);

        // Get order payment
        new ServiceAdapter("order_details_payment/get_order_payment", true, new ServiceAdapter.Listener() {
            public void onComplete(String result, JSONObject json) {

                if (result.equals("SUCCESS")) {

                    try {

                        // A missing "return_data" or "payment" key throws here and lands in the
                        // catch below, which shows the load-failure message.
                        JSONObject data = json.getJSONObject("return_data");
                        PaymentItem paymentItem = new PaymentItem(data.getJSONObject("payment"));
                        PaypalPaymentItem paypalPaymentItem = null;
                        // The PayPal block is optional in the reply. When it is absent the
                        // variable stays null, and the order is treated as having no payment
                        // details.
                        if (data.has("paypal_payment")) paypalPaymentItem = new PaypalPaymentItem(data.getJSONObject("paypal_payment"));

                        // Three cases give the not-found message: a payment id of "-1", no PayPal
                        // block, or a status other than the exact literal compared here. Only a
                        // payment that passes all three checks is displayed.
                        if (paymentItem.getPaymentId().equals("-1") || paypalPaymentItem == null || !paymentItem.getStatus().equals("完成")) {
                            loadingIndicatorHelper.showLoadingIndicator(getString(R.string.order_payment_details_not_found), false);
                        } else {

                            methodText.setText(paymentItem.getPaymentMethod());
                            // The status text is a fixed localized string rather than the server
                            // value, because reaching this branch already means the status
                            // matched.
                            statusText.setText(getString(R.string.order_payment_completed));

                            if (paypalPaymentItem != null) {

                                payerNameText.setText(paypalPaymentItem.getFirstName() + " " + paypalPaymentItem.getLastName());
                                payerEmailText.setText(paypalPaymentItem.getPayerEmail());

                                // A currency code that AppGlobal does not know gives an empty
                                // amount, instead of a price formatted without a currency.
                                if (AppGlobal.getInstance().getCurrencyByCode(paypalPaymentItem.getCurrency()) == null) {
                                    amountText.setText("");
                                } else {
                                    amountText.setText(AppGlobal.getLocalizedPriceWithCurrencySymbol(paypalPaymentItem.getCurrency(), paypalPaymentItem.getAmount()));
                                }
                                timeText.setText(paypalPaymentItem.getCompleteTime());
                            }

                            paymentInfoView.setVisibility(View.VISIBLE);

                            loadingIndicatorHelper.hideLoadingIndicator();
                        }

                    } catch (Exception e) {
                        // Any exception while parsing or reading fields, including a missing key
                        // inside the PayPal block, ends in the same failure message as a
                        // non-success result.
                        loadingIndicatorHelper.showLoadingIndicator(getString(R.string.failed_to_load), false);
                    }

                } else {
                    loadingIndicatorHelper.showLoadingIndicator(getString(R.string.failed_to_load), false);
                }
            }
        }).execute(new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId()), new Pair("order_id", orderItem.getOrderId()));
    }

    public void backButtonPress(View v) {
        finish();
    }
}
