/*
 * Lets the user find shop items to add to the cart, either by keyword and category in pages of 20
 * or by a scanned SKU in a single reply. Categories are fetched first, with a synthetic "all"
 * entry at index 0, and a successful fetch starts the first search. Each new search resets the
 * shared paging state and increments searchNo, and each search reply compares its captured number
 * so answers to older searches are dropped. Keyword results grow through a scroll listener that
 * requests the next page at the bottom, with loadingMore allowing one request at a time. Tapping
 * an item opens AddItemActivity, and when that reports success this screen closes as well.
 */
package com.taltevik.sale.activity.cart;

import android.app.Activity;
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

import androidx.appcompat.app.AppCompatActivity;

import com.taltevik.sale.AppGlobal;
import com.taltevik.sale.ImageManager;
import com.taltevik.sale.ItemListAdapter;
import com.taltevik.sale.LoadingIndicatorHelper;
import com.taltevik.sale.R;
import com.taltevik.sale.ServiceAdapter;
import com.taltevik.sale.activity.ScannerActivity;
import com.taltevik.sale.data.CategoryItem;
import com.taltevik.sale.data.ItemItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchItemActivity extends AppCompatActivity {

    /**
     * Request codes that tell onActivityResult which child activity has returned.
     */
    private static final int ACTIVITY_ADD_ITEM = 871;
    private static final int ACTIVITY_SCAN = 872;
    private static final int ACTIVITY_SELECT_CATEGORY = 873;
    /**
     * Page size sent as "count"; the offset is pageNo times this value, so the third page (pageNo
     * 2) starts at 40.
     */
    private static final int ITEMS_PER_PAGE = 20;

    private EditText keywordEdit;
    private TextView categoryText;
    private ListView itemListView;
    private ItemListAdapter itemListAdapter;
    /**
     * The adapter is built with this list, so searches clear and refill it in place and then
     * notify the adapter.
     */
    private ArrayList<ItemItem> itemList = new ArrayList<ItemItem>();
    private LoadingIndicatorHelper loadingIndicatorHelper;
    private View loadingListViewFooter;
    /**
     * Stays null until loadData succeeds, so the category picker cannot open before then.
     */
    private ArrayList<CategoryItem> categories = null;
    /**
     * Captured only when the search button is pressed, so later pages use the same keywords even
     * if the field is edited in the meantime.
     */
    private String keywords = "";
    /**
     * "-1" searches all categories and "0" the uncategorized items; any other value is an id from
     * the categories list.
     */
    private String categoryId = "-1";
    private int pageNo = 0;
    /**
     * Total matches reported by the server for the current search, used to stop paging.
     */
    private int itemCount = 0;
    /**
     * True while a request is pending; it blocks scroll-triggered loads and repeated calls to
     * searchItems.
     */
    private boolean loadingMore = false;
    private boolean hasMore = true;
    // Counts the searches started; a reply to an earlier one is dropped.
    private int searchNo = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the layout according to the Activity
        setContentView(R.layout.activity_search_item);

        // Initialize UI elements
        categoryText = findViewById(R.id.searchItemCategoryText);
        itemListView = findViewById(R.id.searchItemListView);
        // The "Loading..." footer is inflated once and then added or removed as paging allows.
        loadingListViewFooter = getLayoutInflater().inflate(R.layout.listview_loading_footer, null);
        loadingIndicatorHelper = new LoadingIndicatorHelper((RelativeLayout)findViewById(R.id.searchItemContentContainer), getLayoutInflater());
        keywordEdit = findViewById(R.id.searchItemKeywordEdit);

        // Connect the list view to its adapter
        itemListAdapter = new ItemListAdapter(this, itemList, AppGlobal.getInstance().getShop().getSaleCurrency());
        itemListView.setAdapter(itemListAdapter);
        // A tap sends the chosen item to AddItemActivity as "itemItem", and the result is handled
        // under ACTIVITY_ADD_ITEM; the footer row sits at position itemList.size(), so only
        // positions below that are real items.
        itemListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

                // Ignore clicks on the "Loading..." footer
                if (position < itemList.size()) {

                    // Get the item clicked
                    final ItemItem i = (ItemItem) parent.getItemAtPosition(position);

                    // Start the item adding activity with item
                    Intent intent = new Intent(SearchItemActivity.this, AddItemActivity.class);
                    Bundle params = new Bundle();
                    params.putSerializable("itemItem", i);
                    intent.putExtras(params);
                    startActivityForResult(intent, ACTIVITY_ADD_ITEM);
                }
            }
        });

        // Initialize the loading indicator
        loadingIndicatorHelper.hideLoadingIndicator();

        // Set the action for the search button on keyboard
        keywordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // A null view is passed because searchButtonPress does not use it.
                    searchButtonPress(null);
                    return true;
                }
                return false;
            }
        });

        // Load data
        loadData();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Check which request we're responding to
        switch (requestCode) {
            case (ACTIVITY_SCAN):
                if (resultCode == Activity.RESULT_OK) {
                    final String skuScanned = data.getStringExtra(ScannerActivity.EXTRA_SCAN_RESULT);
                    // The field shows the SKU with a label, while keywords itself is left
                    // unchanged by a scan.
                    keywordEdit.setText("[" + getString(R.string.sku) + "] " + skuScanned);
                    itemList.clear();
                    itemListView.removeFooterView(loadingListViewFooter);
                    // Bumping searchNo makes any reply still pending for an earlier search return
                    // without touching the list.
                    searchNo++;
                    pageNo = 0;
                    itemCount = 0;
                    loadingMore = false;
                    hasMore = true;
                    // The emptied list is shown at once, before the SKU reply arrives.
                    itemListAdapter.notifyDataSetChanged();

                    // Show loading indicator
                    loadingIndicatorHelper.showLoadingIndicator(getString(R.string.searching), true);

                    // Dismiss soft keyboards
                    AppGlobal.dismissKeyboard(this, keywordEdit);

                    // Search items by SKU scanned
                    searchItemsBySKU(skuScanned);
                }
                break;
            case (ACTIVITY_ADD_ITEM):
                // A successful add means the item is in the cart, so this screen closes too
                // instead of going back to the results.
                if (resultCode == Activity.RESULT_OK) {

                    // An item is added to the cart so go back to cart screen straight away
                    finish();
                }
                break;
            case (ACTIVITY_SELECT_CATEGORY):
                if (resultCode == Activity.RESULT_OK) {
                    // The picker returns the chosen CategoryItem under "categoryItem".
                    CategoryItem cat = (CategoryItem)data.getExtras().getSerializable("categoryItem");
                    // Id "0" stands for uncategorized; the "all" entry is recognized by its
                    // localized name, which loadData gave it.
                    if (cat.getCategoryId().equals("0")) {
                        categoryId = "0";
                        categoryText.setText(getString(R.string.uncategorized));
                    } else if (cat.getCategoryName().equals(getString(R.string.all_categories))) {
                        categoryId = "-1";
                        categoryText.setText(getString(R.string.all_categories));
                    } else {
                        // Other categories are looked up by id; with no match the category stays
                        // as it was. No new search starts until the user searches again.
                        for (CategoryItem i: categories) {
                            if (cat.getCategoryId().equals(i.getCategoryId())) {
                                categoryId = i.getCategoryId();
                                categoryText.setText(i.getCategoryName());
                            }
                        }
                    }
                }
                break;
        }
    }

    /**
     * Leaving by the back key clears the image cache the same way the on-screen back button does.
     */
    @Override
    public void onBackPressed() {

        // Clear image cache
        ImageManager.getInstance().clearImageCache();

        // Close the activity
        finish();
    }

    private void loadData() {
        // Fetches the shop's categories; only a successful reply starts the first search, and a
        // failed reply shows a toast and starts no search.
        new ServiceAdapter("search_item/load", true, new ServiceAdapter.Listener() {
            @Override
            public void onComplete(String result, JSONObject returnDataObj) {
                if (result.equals("SUCCESS")) {
                    try {
                        JSONArray categoriesArray = returnDataObj.getJSONObject("return_data").getJSONArray("categories");
                        categories = new ArrayList<CategoryItem>();

                        // Include "all" in the array for convenience of use
                        CategoryItem all = new CategoryItem();
                        // The synthetic entry uses id "-1", the same value categoryId takes for an
                        // all-categories search.
                        all.setCategoryId("-1");
                        all.setCategoryName(getString(R.string.all_categories));
                        all.setParentCategoryId("0");
                        categories.add(all);

                        // Load all categories
                        for (int i = 0; i < categoriesArray.length(); i++) {
                            // Server categories follow the "all" entry in the order of the reply.
                            CategoryItem c = new CategoryItem(categoriesArray.getJSONObject(i));
                            categories.add(c);
                        }

                        // Start searching
                        loadingIndicatorHelper.showLoadingIndicator(getString(R.string.loading), true);
                        // pageNo is still 0 here, so this requests the first page.
                        searchItems();
                    } catch (Exception e) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_load), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_load), Toast.LENGTH_LONG).show();
                }
            }
        }).execute(new Pair<String, Object>("shop_id", AppGlobal.getInstance().getShop().getShopId()));
    }

    private void searchItemsBySKU(String sku) {

        // Search
        loadingMore = true;
        // loadingMore is set without checking it first, unlike in searchItems, and while it is
        // true the scroll listener requests no pages; the search number is captured so the reply
        // can tell whether a newer search has started since.
        final int requestSearchNo = searchNo;
        new ServiceAdapter("search_item/search_items_by_sku", true, new ServiceAdapter.Listener() {
            @Override
            public void onComplete(String result, JSONObject returnDataObj) {
                // A stale reply returns before clearing loadingMore, which leaves that flag to the
                // newer search that reset it.
                if (requestSearchNo != searchNo) return;
                if (result.equals("SUCCESS")) {
                    try {
                        JSONObject returnData = returnDataObj.getJSONObject("return_data");
                        JSONArray itemsArray = returnData.getJSONArray("items");

                        for (int i = 0; i < itemsArray.length(); i++) {
                            ItemItem item = new ItemItem(itemsArray.getJSONObject(i));
                            itemList.add(item);
                        }

                        // SKU search returns everything at once: no more pages
                        hasMore = false;
                        // Removing the footer and the scroll listener stops the list from trying
                        // to load further pages for this result.
                        itemListView.removeFooterView(loadingListViewFooter);
                        itemListView.setOnScrollListener(null);

                        // Show a message if nothing was found
                        if (itemList.size() == 0) {
                            // An empty result shows a no-result message through the helper instead
                            // of hiding it.
                            loadingIndicatorHelper.showLoadingIndicator(getString(R.string.search_item_no_result_for_item_has_sku), false);
                        } else {
                            loadingIndicatorHelper.hideLoadingIndicator();
                        }

                        // Refresh display
                        itemListAdapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_load), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_load), Toast.LENGTH_LONG).show();
                }
                // Cleared after both success and failure so another search can run.
                loadingMore = false;
            }
        }).execute(new Pair<String, Object>("shop_id", AppGlobal.getInstance().getShop().getShopId())
                , new Pair<String, Object>("sku", sku));
    }

    private void searchItems() {

        // Search
        if (!loadingMore) {
            // A pending request makes the call do nothing, so fast scrolling cannot fetch the same
            // page twice.
            loadingMore = true;
            final int requestSearchNo = searchNo;
            // The request sends keywords, categoryId and an offset of pageNo times 20 as they
            // stand now, after any increment the scroll listener made.
            new ServiceAdapter("search_item/search_items", true, new ServiceAdapter.Listener() {
                @Override
                public void onComplete(String result, JSONObject returnDataObj) {
                    if (requestSearchNo != searchNo) return;
                    if (result.equals("SUCCESS")) {
                        try {
                            JSONObject returnData = returnDataObj.getJSONObject("return_data");
                            // item_count is the total number of matches, not the size of this
                            // page.
                            itemCount = returnData.getInt("item_count");
                            JSONArray itemsArray = returnData.getJSONArray("items");

                            for (int i = 0; i < itemsArray.length(); i++) {
                                ItemItem item = new ItemItem(itemsArray.getJSONObject(i));
                                itemList.add(item);
                            }

                            // Paging continues only while a full page came back and fewer items
                            // are held than the total; for a total of 45, pages return 20, 20 and
                            // 5, and the short third page ends it.
                            hasMore = itemsArray.length() >= ITEMS_PER_PAGE && itemList.size() < itemCount;

                            // Add "Loading..." to the end of the list
                            if (hasMore) {
                                // getFooterViewsCount guards against adding the footer a second
                                // time on later pages.
                                if (itemListView.getFooterViewsCount() == 0) itemListView.addFooterView(loadingListViewFooter);
                            } else {
                                itemListView.removeFooterView(loadingListViewFooter);
                            }

                            // Set scroll listener to enable "load more"
                            if (itemCount > 0) {
                                // The listener is installed again after each page with results,
                                // replacing the previous one.
                                itemListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                                    // Fires when the last row, which may be the footer, is on
                                    // screen, no request is pending and more pages remain.
                                    @Override
                                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                                        // Check if scrolled to the bottom
                                        if(firstVisibleItem + visibleItemCount == totalItemCount && !loadingMore && hasMore) {

                                            // Load more
                                            pageNo++;
                                            // pageNo is raised before the offset check; with a
                                            // total of 45 and pageNo going from 1 to 2, 40 is
                                            // below 45, so the third page is requested.
                                            if (pageNo * ITEMS_PER_PAGE < itemCount) searchItems();
                                        }
                                    }

                                    @Override
                                    public void onScrollStateChanged(AbsListView view, int scrollState) {
                                    }
                                });

                                // Hide the "Searching..." loading indicator
                                loadingIndicatorHelper.hideLoadingIndicator();
                            } else {
                                // With no results, the message depends on the field and category:
                                // an empty field with all categories uses the no-items-created
                                // text, an empty field with one category uses the none-found text,
                                // and otherwise the typed text is quoted.
                                if (TextUtils.isEmpty(keywordEdit.getText().toString())) {
                                    if (categoryId.equals("-1")) {
                                        loadingIndicatorHelper.showLoadingIndicator(getString(R.string.search_item_no_items_created), false);
                                    } else {
                                        loadingIndicatorHelper.showLoadingIndicator(getString(R.string.search_item_no_items_found), false);
                                    }
                                } else {
                                    loadingIndicatorHelper.showLoadingIndicator(getString(R.string.no_result_for) + " “" + keywordEdit.getText().toString() + "”", false);
                                }
                            }

                            // Refresh display
                            itemListAdapter.notifyDataSetChanged();
                        } catch (Exception e) {
                            // Stepping pageNo back lets the next scroll request the same offset
                            // again; the first page stays at 0.
                            if (pageNo > 0) pageNo--;
                            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_load), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        if (pageNo > 0) pageNo--;
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_load), Toast.LENGTH_LONG).show();
                    }
                    loadingMore = false;
                }
            }).execute(new Pair<String, Object>("shop_id", AppGlobal.getInstance().getShop().getShopId())
                    , new Pair<String, Object>("keywords", keywords)
                    , new Pair<String, Object>("category_id", categoryId)
                    , new Pair<String, Object>("offset", pageNo * ITEMS_PER_PAGE)
                    , new Pair<String, Object>("count", ITEMS_PER_PAGE));
        }
    }

    public void categoryPress(View v) {
        // The whole category list, including the synthetic "all" entry, is passed to the picker.
        if (categories != null) {

            // Open category selection activity
            Intent intent = new Intent(SearchItemActivity.this, SelectItemCategoryActivity.class);
            Bundle params = new Bundle();
            params.putSerializable("categoryItems", categories);
            intent.putExtras(params);
            startActivityForResult(intent, ACTIVITY_SELECT_CATEGORY);

        }
    }

    public void backButtonPress(View v) {

        // Clear image cache
        ImageManager.getInstance().clearImageCache();

        // Close the activity
        finish();
    }

    public void searchButtonPress(View v) {
        keywords = keywordEdit.getText().toString();
        itemList.clear();
        itemListView.removeFooterView(loadingListViewFooter);
        searchNo++;
        pageNo = 0;
        itemCount = 0;
        // Cleared so the new search is not blocked by a request from the old one that may still be
        // pending; that reply is then dropped by the searchNo check.
        loadingMore = false;
        hasMore = true;
        itemListAdapter.notifyDataSetChanged();

        // Show loading indicator
        loadingIndicatorHelper.showLoadingIndicator(getString(R.string.searching), true);

        // Dismiss soft keyboards
        AppGlobal.dismissKeyboard(this, keywordEdit);

        // Search items
        searchItems();
    }

    public void scanButtonPress(View v) {
        Intent intentScan = new Intent(this, ScannerActivity.class);
        // The scanned code comes back through onActivityResult under ACTIVITY_SCAN.
        startActivityForResult(intentScan, ACTIVITY_SCAN);
    }
}
