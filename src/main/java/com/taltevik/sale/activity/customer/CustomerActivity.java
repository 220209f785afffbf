/*
 * Shows a shop's customers in a paged, searchable list fetched from the "customers/load" service,
 * twenty per request. reloadItems resets the paging state and fetches the first page. Once that
 * page arrives, setupListViewAdapter installs the adapter and a scroll listener that requests the
 * next page when the bottom of the list is reached. Both request paths compare against the shared
 * searchNo, so replies belonging to a superseded search are ignored. Results from the create and
 * edit screens are merged into the in-memory itemList. In select mode, a tapped customer is
 * returned to the caller instead of being opened for editing.
 */
package com.taltevik.sale.activity.customer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.taltevik.sale.AppGlobal;
import com.taltevik.sale.LoadingIndicatorHelper;
import com.taltevik.sale.R;
import com.taltevik.sale.ServiceAdapter;
import com.taltevik.sale.activity.BasicActivity;
import com.taltevik.sale.data.ShopCustomerItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomerActivity extends BasicActivity {
    /**
     * Request codes that let onActivityResult tell a result from the create screen apart from one
     * from the edit screen.
     */
    private static final int ADD_ACTIVITY = 90;
    private static final int EDIT_ACTIVITY = 91;

    /**
     * Sent as "count", and the offset is pageNo times this, so page 2 starts at offset 40; a reply
     * shorter than this also ends paging.
     */
    private static final int ITEMS_PER_PAGE = 20;

    /**
     * The adapter is built over this same list object, so every load and result mutates it in
     * place and then calls notifyDataSetChanged rather than replacing it.
     */
    private ArrayList<ShopCustomerItem> itemList = new ArrayList<ShopCustomerItem>();

    private LoadingIndicatorHelper loadingIndicatorHelper;

    private ListView itemListView;
    /**
     * Loading row shown under the list only while hasMore is true; the load callbacks add and
     * remove it.
     */
    private View itemListViewFooter;

    private ShopCustomerListAdapter itemListAdapter;

    private EditText searchEdit;

    /**
     * Last submitted search text, not the live edit text; it is sent as "keyword", compared to
     * skip repeated IME searches, and quoted in the empty-result message.
     */
    private String keywords = "";

    /**
     * Zero-based index of the last page requested; it is reset to 0 by reloadItems and stepped
     * back when a page request fails.
     */
    private int pageNo = 0;
    /**
     * Total matching customers as reported by the server in the latest reply, used to decide
     * whether another page exists.
     */
    private int itemCount = 0;

    /**
     * loadingMore blocks a second page request while one is in flight, because onScroll fires
     * repeatedly at the bottom; hasMore false stops paging entirely.
     */
    private boolean loadingMore = false;
    private boolean hasMore = true;
    // Counts the reloads started; a reply to an earlier one is dropped.
    private int searchNo = 0;

    /**
     * Read from the "selectCustomer" intent extra; when true, tapping a row finishes with that
     * customer as the result.
     */
    private boolean selectCustomer = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_customer);

        selectCustomer = getIntent().getBooleanExtra("selectCustomer", false);

        loadingIndicatorHelper = new LoadingIndicatorHelper(
                (RelativeLayout)findViewById(R.id.customerContentContainer),
                getLayoutInflater()
        );

        itemListView = findViewById(R.id.customerListView);

        searchEdit = findViewById(R.id.customerKeywordEdit);
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {

                    // An IME search with unchanged text does nothing but consume the action, so
                    // the list is not refetched; the search button path has no such check.
                    if (!searchEdit.getText().toString().equals(keywords)) {
                        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
                        keywords = searchEdit.getText().toString();

                        loadingIndicatorHelper.showLoadingIndicator(getString(R.string.searching), true);

                        reloadItems();
                    }

                    return true;
                } else {
                    return false;
                }
            }
        });

        // Inflated once without a parent so the same view can be added and removed as a footer any
        // number of times.
        itemListViewFooter = getLayoutInflater().inflate(R.layout.listview_loading_footer, null);

        // The first load shows the plain indicator; later searches show the "searching" text
        // instead.
        loadingIndicatorHelper.showLoadingIndicator();

        reloadItems();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == ADD_ACTIVITY) {
            if (resultCode == Activity.RESULT_OK) {
                Bundle extras = data.getExtras();
                ShopCustomerItem shopCustomerItem = (ShopCustomerItem) extras.getSerializable("shopCustomerItem");

                // Removes any entry with the same id so the new customer is not listed twice; the
                // break stops the loop right after the removal, since continuing a for-each over a
                // list just modified would throw ConcurrentModificationException.
                for(ShopCustomerItem item : itemList) {
                    if (shopCustomerItem.getShopCustomerId().equals(item.getShopCustomerId())) {
                        itemList.remove(item);
                        break;
                    }
                }

                itemList.add(0, shopCustomerItem);

                // No adapter exists yet if the first page has not loaded successfully, so one is
                // created here to show the new item; this also installs the click and scroll
                // listeners.
                if (itemListAdapter == null) setupListViewAdapter();
                itemListAdapter.notifyDataSetChanged();

                // The list now has at least one item, so any empty-list message is hidden.
                refreshLoadingIndicatorHelper();
            }
        } else if (requestCode == EDIT_ACTIVITY) {
            if (resultCode == Activity.RESULT_OK) {
                Bundle extras = data.getExtras();
                String action = extras.getString("action");

                // Only the "update" action is handled, and only name, phone and notes are copied
                // onto the listed item in place; the email is left as it was.
                if (action.equals("update")) {
                    ShopCustomerItem shopCustomerItem = (ShopCustomerItem) extras.getSerializable("shopCustomerItem");

                    for(ShopCustomerItem item : itemList) {
                        if (shopCustomerItem.getShopCustomerId().equals(item.getShopCustomerId())) {
                            item.setCustomerName(shopCustomerItem.getCustomerName());
                            item.setCustomerPhone(shopCustomerItem.getCustomerPhone());
                            item.setNotes(shopCustomerItem.getNotes());

                            itemListAdapter.notifyDataSetChanged();

                            return;
                        }
                    }
                }
            }
        }
    }

    private void reloadItems() {
        // Incrementing before sending makes any reply still pending from an earlier reload or page
        // compare unequal to searchNo and be dropped.
        final int requestSearchNo = ++searchNo;
        pageNo = 0;
        itemCount = 0;
        loadingMore = false;
        hasMore = true;

        itemList.clear();
        itemListView.removeFooterView(itemListViewFooter);

        if (itemListAdapter != null) {
            itemListAdapter.notifyDataSetChanged();
        }

        // Detached so that, while the first page of a new search loads, the old listener cannot
        // request a later page; setupListViewAdapter reattaches one on success.
        itemListView.setOnScrollListener(null);

        new ServiceAdapter("customers/load", true, new ServiceAdapter.Listener() {
            @Override
            public void onComplete(String status, JSONObject returnData) {
                // Checked before anything else, so a superseded reply changes no state and does
                // not touch the indicator.
                if (requestSearchNo != searchNo) return;
                if (status.equals("SUCCESS")) {
                    try {
                        JSONObject returnObject = returnData.getJSONObject("return_data");

                        itemCount = returnObject.getInt("shop_customer_count");

                        JSONArray customerArray = returnObject.getJSONArray("shop_customers");
                        for (int i = 0; i < customerArray.length(); i++) {
                            JSONObject customerObject = customerArray.getJSONObject(i);
                            ShopCustomerItem item = new ShopCustomerItem(customerObject);
                            itemList.add(item);
                        }

                        loadingMore = false;

                        // For a count of 45, the first reply of 20 gives 20 < 45 and a full page,
                        // so hasMore is true; a third reply of 5 items makes it false.
                        hasMore = itemList.size() < itemCount && customerArray.length() == ITEMS_PER_PAGE;

                        if (hasMore) {
                            // Added only when no footer is present, because a reply can arrive
                            // while the footer is already attached.
                            if (itemListView.getFooterViewsCount() == 0) {
                                itemListView.addFooterView(itemListViewFooter);
                            }
                        } else {
                            itemListView.removeFooterView(itemListViewFooter);
                        }

                        // Each successful reload builds a fresh adapter and reinstalls both
                        // listeners, including the scroll listener removed above.
                        setupListViewAdapter();
                        itemListAdapter.notifyDataSetChanged();
                    } catch (Exception err) {
                        // On failure the list stays empty and no scroll listener is reinstalled,
                        // so paging stays off until the next reload.
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_load), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_load), Toast.LENGTH_LONG).show();
                }

                // Runs after success and failure alike, so an empty result or failed load replaces
                // the spinner with a message.
                refreshLoadingIndicatorHelper();
            }
        }).execute(
                new Pair<String, String>("keyword", keywords),
                new Pair<String, String>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                new Pair<String, String>("offset", String.valueOf(pageNo * ITEMS_PER_PAGE)),
                new Pair<String, String>("count", String.valueOf(ITEMS_PER_PAGE))
        );
    }

    /**
     * Binds a new adapter over itemList and installs the row click and paging scroll listeners; it
     * is called after a successful first page or when a created customer arrives before any
     * adapter exists.
     */
    private void setupListViewAdapter() {
        itemListAdapter = new ShopCustomerListAdapter(itemList);
        itemListView.setAdapter(itemListAdapter);

        itemListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ShopCustomerItem shopCustomerItem = (ShopCustomerItem) parent.getItemAtPosition(position);

                // Rows without a data item, such as the loading footer, yield null and are
                // ignored.
                if (shopCustomerItem != null) {
                    Intent intent = new Intent(CustomerActivity.this, EditCustomerActivity.class);

                    Bundle bundle = new Bundle();
                    bundle.putSerializable("shopCustomerItem", shopCustomerItem);
                    intent.putExtras(bundle);

                    // The result carries the chosen customer in the "shopCustomerItem" extra, the
                    // same key the edit screen reads.
                    if (selectCustomer) {
                        setResult(RESULT_OK, intent);
                        finish();
                    } else {
                        startActivityForResult(intent, EDIT_ACTIVITY);
                    }
                }
            }
        });

        itemListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Triggers when the last row, footer included, is visible; loadingMore and hasMore
                // keep repeated onScroll calls from sending duplicate requests.
                if (firstVisibleItem + visibleItemCount == totalItemCount && !loadingMore && hasMore) {
                    loadingMore = true;

                    // Advanced before sending so the offset points at the next page, for example
                    // page 1 asks from offset 20; the failure branches undo this.
                    pageNo++;

                    // With itemCount 40 and pageNo now 2, 40 < 40 is false and no request is sent.
                    if (pageNo * ITEMS_PER_PAGE < itemCount) {
                        // The current searchNo is captured without incrementing, so a page reply
                        // is dropped if a new search started meanwhile, while paging itself never
                        // invalidates a pending reload.
                        final int requestSearchNo = searchNo;
                        new ServiceAdapter("customers/load", true, new ServiceAdapter.Listener() {
                            @Override
                            public void onComplete(String status, JSONObject returnData) {
                                if (requestSearchNo != searchNo) return;
                                if (status.equals("SUCCESS")) {
                                    try {
                                        JSONObject returnObject = returnData.getJSONObject("return_data");

                                        itemCount = returnObject.getInt("shop_customer_count");

                                        JSONArray customerArray = returnObject.getJSONArray("shop_customers");
                                        for (int i = 0; i < customerArray.length(); i++) {
                                            JSONObject customerObject = customerArray.getJSONObject(i);
                                            ShopCustomerItem item = new ShopCustomerItem(customerObject);
                                            itemList.add(item);
                                        }

                                        loadingMore = false;

                                        hasMore = itemList.size() < itemCount && customerArray.length() == ITEMS_PER_PAGE;

                                        if (hasMore) {
                                            if (itemListView.getFooterViewsCount() == 0) {
                                                itemListView.addFooterView(itemListViewFooter);
                                            }
                                        } else {
                                            itemListView.removeFooterView(itemListViewFooter);
                                        }

                                        // Appends to the existing adapter's list; no rebinding is
                                        // needed for later pages.
                                        itemListAdapter.notifyDataSetChanged();
                                    } catch (Exception err) {
                                        // The page index is rolled back and the guard cleared so
                                        // the next scroll to the bottom retries the same offset.
                                        pageNo--;
                                        loadingMore = false;
                                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_load), Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    pageNo--;
                                    loadingMore = false;
                                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_load), Toast.LENGTH_LONG).show();
                                }

                                refreshLoadingIndicatorHelper();
                            }
                        }).execute(
                                new Pair<String, String>("keyword", keywords),
                                new Pair<String, String>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                                new Pair<String, String>("offset", String.valueOf(pageNo * ITEMS_PER_PAGE)),
                                new Pair<String, String>("count", String.valueOf(ITEMS_PER_PAGE))
                        );
                    }
                }
            }
        });
    }

    /**
     * With at least one item the indicator is hidden; otherwise a static message is shown, naming
     * the keywords when a search was made.
     */
    private void refreshLoadingIndicatorHelper() {
        if (itemList.size() > 0) {
            loadingIndicatorHelper.hideLoadingIndicator();
        } else {
            if (keywords.equals("")) {
                loadingIndicatorHelper.showStaticMessage(getString(R.string.customer_no_customers));
            } else {
                loadingIndicatorHelper.showStaticMessage(getString(R.string.no_result_for) + " “" + keywords + "”");
            }
        }
    }

    /**
     * Reads directly from the list it is given, which is the activity's itemList; the item id is
     * just the position.
     */
    public class ShopCustomerListAdapter extends BaseAdapter{
        private ArrayList<ShopCustomerItem> mList;

        public ShopCustomerListAdapter(ArrayList<ShopCustomerItem> mList) {
            this.mList = mList;
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new cell is inflated on every call, and convertView is not reused.
            View cellView = getLayoutInflater().inflate(R.layout.listview_customer_cell, parent, false);

            TextView emailText = cellView.findViewById(R.id.customerCellEmailText);
            TextView detailsText = cellView.findViewById(R.id.customerCellDetailsText);

            ShopCustomerItem item = (ShopCustomerItem)getItem(position);

            emailText.setText(item.getCustomerEmail());

            // Name and phone are joined by two spaces when both are set; either one alone is shown
            // by itself, and the "not set" text is shown when both are empty.
            if (!TextUtils.isEmpty(item.getCustomerName()) && !TextUtils.isEmpty(item.getCustomerPhone())) {
                detailsText.setText(item.getCustomerName() + "  " + item.getCustomerPhone());
            } else if (!TextUtils.isEmpty(item.getCustomerName())) {
                detailsText.setText(item.getCustomerName());
            } else if (!TextUtils.isEmpty(item.getCustomerPhone())) {
                detailsText.setText(item.getCustomerPhone());
            } else {
                detailsText.setText(getString(R.string.not_set));
            }

            return cellView;
        }
    }

    public void backButtonPress(View view) {
        finish();
    }

    public void addButtonPress(View view) {
        Intent intent = new Intent(this, CreateCustomerActivity.class);
        startActivityForResult(intent, ADD_ACTIVITY);
    }

    /**
     * Unlike the IME search action, this reloads even when the text has not changed.
     */
    public void searchButtonPress(View view) {
        ((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
        keywords = searchEdit.getText().toString();

        loadingIndicatorHelper.showLoadingIndicator(getString(R.string.searching), true);

        reloadItems();
    }
}
