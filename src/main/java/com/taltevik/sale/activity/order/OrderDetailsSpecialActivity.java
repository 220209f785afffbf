/*
 * Lists the specials already attached to one order passed in as "orderItem", without any server
 * call. The inner adapter reads the order's special list on every call. onCreate hides the
 * indicator to reveal the list, or, for an order with no specials, shows a static help message
 * instead.
 */
package com.taltevik.sale.activity.order;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.taltevik.sale.AppGlobal;
import com.taltevik.sale.LoadingIndicatorHelper;
import com.taltevik.sale.R;
import com.taltevik.sale.data.OrderItem;
import com.taltevik.sale.data.OrderSpecialItem;

public class OrderDetailsSpecialActivity extends AppCompatActivity {

    private LoadingIndicatorHelper loadingIndicatorHelper;
    private OrderItem orderItem;
    private ListView specialListView;
    private OrderSpecialListAdapter specialListAdapter;

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_details_special);

        Bundle b = getIntent().getExtras();
        orderItem = (OrderItem) b.getSerializable("orderItem");

        specialListView = findViewById(R.id.orderDetailsSpecialListView);
        loadingIndicatorHelper = new LoadingIndicatorHelper((RelativeLayout) findViewById(R.id.orderDetailsSpecialContentContainer), getLayoutInflater());

        specialListAdapter = new OrderSpecialListAdapter();
        specialListView.setAdapter(specialListAdapter);

        // Visibility is decided once here, since this screen neither reloads nor changes the
        // order's specials.
        if (orderItem.getOrderSpecials().size() > 0) {
            loadingIndicatorHelper.hideLoadingIndicator();
        } else {
            loadingIndicatorHelper.showStaticMessage(getString(R.string.order_specials_help_message));
        }
    }

    public void backButtonPress(View v) {
        finish();
    }

    /**
     * Reads through orderItem each time instead of holding its own list, so counts and rows always
     * come from the order's current specials.
     */
    public class OrderSpecialListAdapter extends BaseAdapter {

        public int getCount() {
            return orderItem.getOrderSpecials().size();
        }

        public Object getItem(int position) {
            return orderItem.getOrderSpecials().get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            View row = getLayoutInflater().inflate(R.layout.listview_order_detail_special_cell, parent, false);

            TextView specialNameText = row.findViewById(R.id.orderDetailSpecialCellNameText);
            TextView specialDiscountText = row.findViewById(R.id.orderDetailSpecialCellDiscountText);

            OrderSpecialItem item = (OrderSpecialItem) getItem(position);

            specialNameText.setText(item.getItemName());
            // Each discount is formatted with the order's own currency, so all rows of one order
            // share one currency symbol.
            specialDiscountText.setText(AppGlobal.getLocalizedPriceWithCurrencySymbol(orderItem.getOrderCurrency(), item.getDiscount()));

            return row;
        }
    }
}
