/*
 * Searches the shop's orders by keyword and shows them in a paged list that loads more as the user
 * scrolls to its end. searchButtonPress resets the paging state and increments searchNo.
 * searchOrders then requests ORDERS_PER_PAGE orders at offset pageNo * ORDERS_PER_PAGE, and its
 * callback appends the page, recomputes hasMore, adds or removes the loading footer and installs
 * the scroll listener that requests the next page. Tapping an order opens its details, and an
 * order returned from there replaces the matching row.
 */
package com.taltevik.sale.activity.order;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.taltevik.sale.AppGlobal;
import com.taltevik.sale.ImageManager;
import com.taltevik.sale.LoadingIndicatorHelper;
import com.taltevik.sale.OrderListAdapter;
import com.taltevik.sale.R;
import com.taltevik.sale.ServiceAdapter;
import com.taltevik.sale.activity.BasicActivity;
import com.taltevik.sale.data.OrderItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchOrderActivity extends BasicActivity {

    /**
     * Page size sent as "count"; a page shorter than this also ends paging.
     */
    private static final int ORDERS_PER_PAGE = 20;

    private LoadingIndicatorHelper loadingIndicatorHelper;

    private ListView orderListView;
    private OrderListAdapter orderListAdapter;
    /**
     * Accumulates every page of the current search. The adapter wraps this same list, and it is
     * cleared only when a new search starts.
     */
    private ArrayList<OrderItem> orderList = new ArrayList<OrderItem>();
    private View loadingListViewFooter;

    private EditText keywordEdit;

    /**
     * Query of the running search, kept apart from the text field so later pages use the same
     * keywords even if the field is edited. It starts empty, so the search made on opening sends
     * no keywords.
     */
    private String keywords = "";
    private int pageNo = 0;
    private int itemCount = 0;
    /**
     * True while a request is outstanding. searchOrders does nothing while it is set, so scrolling
     * cannot start a second page request.
     */
    private boolean loadingMore = false;
    private boolean hasMore = true;
    // Counts the searches started; a reply to an earlier one is dropped.
    private int searchNo = 0;

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_order);

        orderListView = findViewById(R.id.searchOrderListView);
        loadingListViewFooter = getLayoutInflater().inflate(R.layout.listview_loading_footer, null);
        loadingIndicatorHelper = new LoadingIndicatorHelper((RelativeLayout) findViewById(R.id.searchOrderContentContainer), getLayoutInflater());
        keywordEdit = findViewById(R.id.searchOrderKeywordEdit);

        orderListAdapter = new OrderListAdapter(SearchOrderActivity.this, orderList);
        orderListView.setAdapter(orderListAdapter);
        orderListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position < orderList.size()) {

                    OrderItem item = (OrderItem) parent.getItemAtPosition(position);

                    Intent intent = new Intent(SearchOrderActivity.this, OrderDetailsActivity.class);
                    Bundle b = new Bundle();
                    b.putSerializable("orderItem", item);
                    intent.putExtras(b);
                    // onActivityResult does not check this request code, so any RESULT_OK reply
                    // carrying an "orderItem" is merged.
                    startActivityForResult(intent, 90);
                }
            }
        });

        loadingIndicatorHelper.hideLoadingIndicator();

        // Set search field listener
        keywordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchButtonPress(null);
                    return true;
                }
                return false;
            }
        });

        // Search orders
        loadingIndicatorHelper.showLoadingIndicator(getString(R.string.loading), true);
        searchOrders();
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {

            Bundle b = data.getExtras();
            OrderItem updatedOrderItem = (OrderItem) b.getSerializable("orderItem");

            // Find the updated order item and update the view
            for (OrderItem item : orderList) {
                if (updatedOrderItem.getOrderId().equals(item.getOrderId())) {
                    orderList.set(orderList.indexOf(item), updatedOrderItem);
                }
            }

            orderListAdapter.notifyDataSetChanged();
        }
    }

    public void onBackPressed() {
        ImageManager.getInstance().clearImageCache();
        finish();
    }

    private void searchOrders() {

        if (!loadingMore) {
            loadingMore = true;
            // Captures the current search number so the callback can tell whether a new search
            // began while this request was pending.
            final int requestSearchNo = searchNo;

            // Get orders
            new ServiceAdapter("search_order/search_orders", true, new ServiceAdapter.Listener() {
                public void onComplete(String result, JSONObject json) {
                    // A reply for an older search returns here before touching shared state. It
                    // also leaves loadingMore alone, since searchButtonPress already reset it for
                    // the new search.
                    if (requestSearchNo != searchNo) return;

                    if (result.equals("SUCCESS")) {
                        try {

                            JSONObject data = json.getJSONObject("return_data");
                            itemCount = data.getInt("order_count");

                            JSONArray orders = data.getJSONArray("orders");
                            for (int i = 0; i < orders.length(); i++) {

                                OrderItem orderItem = new OrderItem(orders.getJSONObject(i));
                                orderList.add(orderItem);
                            }

                            // Paging continues only while the last page was full and fewer orders
                            // are held than the total. Example: with 45 matches, pages at offsets
                            // 0 and 20 return 20 each, leaving 20 and then 40 held, both below 45.
                            // The page at offset 40 returns 5, so hasMore becomes false and the
                            // footer is removed.
                            hasMore = orders.length() >= ORDERS_PER_PAGE && orderList.size() < itemCount;

                            if (hasMore) {
                                if (orderListView.getFooterViewsCount() == 0) {
                                    orderListView.addFooterView(loadingListViewFooter);
                                }
                            } else {
                                orderListView.removeFooterView(loadingListViewFooter);
                            }

                            // Check if item count > 0
                            if (itemCount > 0) {
                                orderListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                                        // Load more items
                                        if (firstVisibleItem + visibleItemCount == totalItemCount && !loadingMore && hasMore) {
                                            pageNo++;
                                            if (pageNo * ORDERS_PER_PAGE < itemCount) searchOrders();
                                        }
                                    }

                                    public void onScrollStateChanged(AbsListView view, int scrollState) {}
                                });

                                loadingIndicatorHelper.hideLoadingIndicator();

                            } else {
                                // With zero matches, an empty keyword field shows a generic
                                // no-orders message. Otherwise the text currently in the field is
                                // placed between the two parts of a not-found message.
                                if (TextUtils.isEmpty(keywordEdit.getText().toString())) {
                                    loadingIndicatorHelper.showLoadingIndicator(getString(R.string.search_no_orders), false);
                                } else {
                                    loadingIndicatorHelper.showLoadingIndicator(getString(R.string.search_order_not_found_1) + keywordEdit.getText().toString() + getString(R.string.search_order_not_found_2), false);
                                }
                            }

                            orderListAdapter.notifyDataSetChanged();

                        } catch (Exception e) {
                            // On failure, pageNo steps back so the next scroll retries the same
                            // offset; the first page stays at zero. The error appears as a toast,
                            // and rows already loaded stay in place.
                            if (pageNo > 0) pageNo--;
                            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_load), Toast.LENGTH_LONG).show();
                        }

                    } else {
                        if (pageNo > 0) pageNo--;
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_load), Toast.LENGTH_LONG).show();
                    }

                    loadingMore = false;
                }
            }).execute(new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId()), new Pair("keywords", keywords), new Pair("offset", pageNo * ORDERS_PER_PAGE), new Pair("count", ORDERS_PER_PAGE));
        }
    }

    public void backButtonPress(View v) {
        ImageManager.getInstance().clearImageCache();
        finish();
    }

    public void searchButtonPress(View v) {

        // Resets all paging state before the new request. Incrementing searchNo makes replies to
        // the previous search be ignored, and clearing loadingMore lets searchOrders start even
        // while the old request is still pending.
        keywords = keywordEdit.getText().toString();
        orderList.clear();
        orderListView.removeFooterView(loadingListViewFooter);
        searchNo++;
        pageNo = 0;
        itemCount = 0;
        loadingMore = false;
        hasMore = true;
        orderListAdapter.notifyDataSetChanged();
        loadingIndicatorHelper.showLoadingIndicator(getString(R.string.searching), true);

        // Search orders
        AppGlobal.dismissKeyboard(SearchOrderActivity.this, keywordEdit);
        searchOrders();
    }
}
