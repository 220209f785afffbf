/*
 * Shows the contact details of the customer behind an order, fetched from the server, or a message
 * when there are none to show. onCreate reads the order from the "orderItem" extra, hides the
 * details panel and shows a loading indicator. It then either reports a guest order without any
 * request, or asks the server for the customer by shop id and customer id. The listener either
 * fills the fields and reveals the panel, or replaces the indicator with a not-found or failed
 * message.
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
import com.taltevik.sale.data.ShopCustomerItem;

import org.json.JSONObject;

public class OrderDetailsCustomerActivity extends BasicActivity {

    private LoadingIndicatorHelper loadingIndicatorHelper;
    private LinearLayout customerInfoView;
    private TextView emailText;
    private TextView nameText;
    private TextView phoneText;
    private TextView notesText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_details_customer);

        // Only the customer id is used from this order, both for the guest check and for the
        // request.
        OrderItem orderItem = (OrderItem) getIntent().getExtras().getSerializable("orderItem");

        loadingIndicatorHelper = new LoadingIndicatorHelper((RelativeLayout)findViewById(R.id.orderDetailsCustomerContentContainer), getLayoutInflater());
        customerInfoView = findViewById(R.id.orderDetailsCustomerInfoView);
        emailText = findViewById(R.id.orderDetailsCustomerEmailText);
        nameText = findViewById(R.id.orderDetailsCustomerNameText);
        phoneText = findViewById(R.id.orderDetailsCustomerPhoneText);
        notesText = findViewById(R.id.orderDetailsCustomerNotesText);

        // The panel stays hidden until the fields are filled, so it never appears empty while
        // loading.
        customerInfoView.setVisibility(View.GONE);
        loadingIndicatorHelper.showLoadingIndicator(getString(R.string.loading), true);

        // A customer id of "0" marks a guest order. No request is made, and the loading indicator
        // is swapped for the guest message.
        if (orderItem.getCustomerId().equals("0")){
            // guest
            loadingIndicatorHelper.showLoadingIndicator(getString(R.string.order_guest_order_no_record_found), false);
        } else {
            // get customer details
            ServiceAdapter serviceAdapter = new ServiceAdapter("order_details_customer/get_customer", true, new ServiceAdapter.Listener() {
                @Override
                public void onComplete(String serviceStatus, JSONObject jsonData) {
                    if (serviceStatus.equals("SUCCESS")){
                        try{
                            // Here "return_data" must be a JSON object. A missing key or a
                            // different type throws and shows failed_to_load.
                            JSONObject returnObj = jsonData.getJSONObject("return_data");

                            ShopCustomerItem shopCustomerItem = new ShopCustomerItem(returnObj);
                            // A returned customer id of "-1" is treated as no record found, and
                            // the panel stays hidden.
                            if(shopCustomerItem.getShopCustomerId().equals("-1")){
                                loadingIndicatorHelper.showLoadingIndicator(getString(R.string.order_no_customer_record_found), false);
                            }
                            else {
                                emailText.setText(shopCustomerItem.getCustomerEmail());
                                nameText.setText(shopCustomerItem.getCustomerName());
                                phoneText.setText(shopCustomerItem.getCustomerPhone());
                                notesText.setText(shopCustomerItem.getNotes());
                                customerInfoView.setVisibility(View.VISIBLE);
                                // The indicator is hidden only after all four fields are set and
                                // the panel is visible.
                                loadingIndicatorHelper.hideLoadingIndicator();
                            }
                        }catch (Exception ex){
                            loadingIndicatorHelper.showLoadingIndicator(getString(R.string.failed_to_load), false);
                        }
                    } else{
                        loadingIndicatorHelper.showLoadingIndicator(getString(R.string.failed_to_load), false);
                    }
                }
            });

            // The request uses the global current shop and the order's customer id.
            serviceAdapter.execute(new Pair<String, String>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                    new Pair<String, String>("customer_id", orderItem.getCustomerId()));
        }

    }

    public void backButtonPress(View view) {
        finish();
    }
}
