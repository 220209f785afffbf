/*
 * Lists the refunds recorded for one order and lets the user add or edit them in other screens.
 * onCreate reads the order from the intent, wraps the shared refundList in the inner adapter and
 * calls loadData. loadData appends the server's refunds and installs the row click handler.
 * Results from the create and edit screens are merged back into the same list in onActivityResult,
 * and refreshUI then switches between the list and a no-records message. Leaving the screen
 * reports whether any refund exists.
 */
package com.taltevik.sale.activity.order;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taltevik.sale.AppGlobal;
import com.taltevik.sale.LoadingIndicatorHelper;
import com.taltevik.sale.R;
import com.taltevik.sale.ServiceAdapter;
import com.taltevik.sale.activity.BasicActivity;
import com.taltevik.sale.data.OrderItem;
import com.taltevik.sale.data.OrderRefundItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderDetailsRefundActivity extends BasicActivity {

    /**
     * Request codes that let onActivityResult tell a returning create screen from a returning edit
     * screen; the two values only need to differ.
     */
    private static final int ACTIVITY_CREATE_REFUND = 338;
    private static final int ACTIVITY_EDIT_REFUND = 727;

    private OrderItem orderItem;

    private OrderDetailsRefundListAdapter refundListAdapter;
    private ListView refundListView;
    /**
     * Single list shared by the activity and the adapter. Every change is made in place, so the
     * adapter sees it after notifyDataSetChanged.
     */
    private ArrayList<OrderRefundItem> refundList = new ArrayList<OrderRefundItem>();
    private LoadingIndicatorHelper loadingIndicatorHelper;

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_details_refund);

        Bundle b = getIntent().getExtras();
        orderItem = (OrderItem) b.getSerializable("orderItem");

        refundListView = findViewById(R.id.orderDetailsRefundListView);
        refundListAdapter = new OrderDetailsRefundListAdapter(refundList);
        refundListView.setAdapter(refundListAdapter);
        loadingIndicatorHelper = new LoadingIndicatorHelper((RelativeLayout) findViewById(R.id.orderDetailsRefundContentContainer), getLayoutInflater());

        loadData();
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {

            // Create refund
            case ACTIVITY_CREATE_REFUND:
                if (resultCode == RESULT_OK) {

                    // On RESULT_OK the create screen must return the new refund under
                    // "orderRefundItem". It is appended at the end of the list.
                    Bundle b = data.getExtras();
                    OrderRefundItem newRefundItem = (OrderRefundItem) b.getSerializable("orderRefundItem");
                    refundList.add(newRefundItem);
                    refundListAdapter.notifyDataSetChanged();
                    refreshUI();
                }
                break;

            // Edit refund
            case ACTIVITY_EDIT_REFUND:
                if (resultCode == RESULT_OK) {

                    Bundle b = data.getExtras();
                    OrderRefundItem updatedRefundItem = (OrderRefundItem) b.getSerializable("orderRefundItem");

                    // Find the updated refund item and update the view
                    for (OrderRefundItem refundItem : refundList) {
                        if (updatedRefundItem.getOrderRefundId().equals(refundItem.getOrderRefundId())) {
                            refundList.set(refundList.indexOf(refundItem), updatedRefundItem);
                        }
                    }

                    refundListAdapter.notifyDataSetChanged();
                    refreshUI();
                }
                break;
        }
    }

    public void onBackPressed() {

        // Return if has refund
        Intent returnIntent = new Intent  ();
        // The caller receives true when at least one refund is in the list, counting both those
        // loaded from the server and those created here. It receives false for an empty list.
        returnIntent.putExtra("hasRefund", refundList.size() > 0);
        setResult(RESULT_OK, returnIntent);

        finish();
    }

    /**
     * Called after each change to the list. An empty list puts the no-records message in the
     * indicator; otherwise the indicator is hidden to reveal the list.
     */
    private void refreshUI() {

        if (refundList.size() > 0) {
            loadingIndicatorHelper.hideLoadingIndicator();
        } else {
            loadingIndicatorHelper.showLoadingIndicator(getString(R.string.order_no_refund_records), false);
        }
    }

    private void loadData() {

        // The indicator covers the list while the request runs. refreshUI or an error message
        // replaces it when the reply arrives.
        loadingIndicatorHelper.showLoadingIndicator(getString(R.string.loading), true);

        // Get order refund items
        new ServiceAdapter("order_details_refund/get_refunds", true, new ServiceAdapter.Listener() {
            public void onComplete(String result, JSONObject json) {

                if (result.equals("SUCCESS")) {
                    try {

                        JSONArray data = json.getJSONArray("return_data");

                        // Server entries are appended to refundList, which the adapter set in
                        // onCreate wraps.
                        for(int i = 0; i < data.length(); i++) {
                            OrderRefundItem refundItem = new OrderRefundItem(data.getJSONObject(i));
                            refundList.add(refundItem);
                        }

                        refundListAdapter.notifyDataSetChanged();
                        // The listener is attached only after a successful load, so rows cannot be
                        // tapped before data is in place. Positions at or past the list size are
                        // ignored.
                        refundListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                if (position < refundList.size()) {

                                    // The tapped refund is sent to the edit screen, and the copy
                                    // it returns is matched by id in onActivityResult.
                                    OrderRefundItem refundItem = (OrderRefundItem) parent.getItemAtPosition(position);

                                    Intent intent = new Intent(OrderDetailsRefundActivity.this, EditOrderDetailsRefundActivity.class);
                                    Bundle b = new Bundle();
                                    b.putSerializable("orderRefundItem", refundItem);
                                    intent.putExtras(b);
                                    startActivityForResult(intent, ACTIVITY_EDIT_REFUND);
                                }
                            }
                        });

                        refreshUI();

                    } catch (Exception e) {
                        loadingIndicatorHelper.showLoadingIndicator(getString(R.string.failed_to_load), false);
                    }
                } else {
                    loadingIndicatorHelper.showLoadingIndicator(getString(R.string.failed_to_load), false);
                }
            }
        }).execute(new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId()), new Pair("order_id", orderItem.getOrderId()));
    }

    public void backButtonPress(View v) {
        onBackPressed();
    }

    public void addButtonPress(View v) {
        Intent intent = new Intent(OrderDetailsRefundActivity.this, CreateOrderDetailsRefundActivity.class);
        // The whole order is passed to the create screen, and its result comes back under
        // ACTIVITY_CREATE_REFUND.
        intent.putExtra("orderItem", orderItem);
        startActivityForResult(intent, ACTIVITY_CREATE_REFUND);
    }

    /**
     * Adapter over the activity's refundList. It holds the same list instance passed in, so the
     * activity's additions and replacements show up directly.
     */
    public class OrderDetailsRefundListAdapter extends BaseAdapter {

        private ArrayList<OrderRefundItem> mList;

        public OrderDetailsRefundListAdapter(ArrayList<OrderRefundItem> list) {
            mList = list;
        }

        public int getCount() {
            return mList.size();
        }

        public Object getItem(int position) {
            return mList.get(position);
        }

        public long getItemId(int position) {
            // Row ids are simply positions, so an id changes when an item's position changes.
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            // A new row is inflated on every call, and convertView is not reused.
            View row = getLayoutInflater().inflate(R.layout.listview_order_refund_cell, parent, false);

            TextView timeText = row.findViewById(R.id.orderRefundTimeText);
            TextView amountText = row.findViewById(R.id.orderRefundAmountText);
            TextView notesText = row.findViewById(R.id.orderRefundNotesText);

            OrderRefundItem item = (OrderRefundItem) getItem(position);

            timeText.setText(item.getRefundTime());
            // The amount line is the refund label, a space, and the amount as AppGlobal formats it
            // with the argument 2.
            amountText.setText(getString(R.string.order_refund) + " " + AppGlobal.getLocalizedStringFromDouble(item.getRefundAmount(), 2));
            // TextUtils.isEmpty is true for both null and empty notes, and either case shows a
            // placeholder string instead of a blank line.
            notesText.setText(TextUtils.isEmpty(item.getNotes()) ? getString(R.string.order_refund_no_notes) : item.getNotes());

            return row;
        }
    }
}
