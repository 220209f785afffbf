/*
 * Tests the order search screen and the screens that open from an order, under Robolectric against
 * a stub server reset for each test. The search helper signs in as alice, types the keywords and
 * waits for the reply. Tests then read the list through its adapter, click items and build each
 * next screen from the intent it fired. Paging is driven by seeding 45 copies of one order.
 * Between pages, the user's stored password is changed and restored, so that one page request
 * fails and the next scroll retries it.
 */
package com.taltevik.sale.activity.order;

import static com.taltevik.sale.AppTestSupport.resetServer;
import static com.taltevik.sale.AppTestSupport.waitFor;
import static com.taltevik.sale.activity.order.OrderScreens.search;
import static com.taltevik.sale.activity.order.OrderScreens.shows;
import static com.taltevik.sale.activity.order.OrderScreens.start;
import static com.taltevik.sale.activity.order.OrderScreens.tapRow;
import static com.taltevik.sale.activity.order.OrderScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.taltevik.sale.R;
import com.taltevik.sale.data.OrderItem;
import com.taltevik.sale.stubs.ApiServer;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Searching orders and opening one: its details, a line and its special offers (seed order 7001). */
@RunWith(RobolectricTestRunner.class)
public class SearchOrderActivityTest {
    /**
     * The stub server; tests add orders to its seed and change a user's password to make requests
     * fail.
     */
    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        server = resetServer();
    }

    @Test
    public void searchOpensAnOrderItsLineAndItsSpecials() throws Exception {
        SearchOrderActivity search = search("mia");
        ListView list = search.findViewById(R.id.searchOrderListView);
        // Mia Jensen's two orders, newest first
        assertEquals(2, list.getCount());
        // Position 1 holds the older of the two orders, so position 0, opened below, is order
        // 7001.
        assertEquals("7005", ((OrderItem) list.getItemAtPosition(1)).getOrderId());
        View cell = list.getAdapter().getView(0, null, list);
        // The cell shows the order total with the currency sign and no trailing decimals.
        assertEquals("$55", text(cell, R.id.orderCellAmountText));

        list.performItemClick(cell, 0, 0);
        OrderDetailsActivity details = start(search, OrderDetailsActivity.class);
        ListView rows = details.findViewById(R.id.orderDetailsListView);
        // The details list stays hidden until the order has loaded.
        assertTrue(waitFor(() -> rows.getVisibility() == View.VISIBLE));
        assertEquals("7001", text(details, R.id.orderDetailsOrderIDText));
        // header, 2 lines, fees, 1 tax, amount, shipping, name/phone, 1 custom field, address, footer
        assertEquals(11, rows.getCount());
        assertEquals("$5", text(rows.getAdapter().getView(4, null, rows), R.id.orderDetailsTaxValueText));
        // shows also searches header and footer rows, where the custom field's value is shown.
        assertTrue(shows(details, "Happy birthday!"));

        // Position 1 is the first order line, after the header.
        rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 1);
        OrderDetailsItemActivity line = start(details, OrderDetailsItemActivity.class);
        assertEquals("Jasmine Green Tea", text(line, R.id.orderDetailsItemNameText));
        assertEquals("$12.5", text(line, R.id.orderDetailsItemPriceText));
        assertEquals("TEA-JAS-250", text(line, R.id.orderDetailsItemSKUText));
        ImageView image = line.findViewById(R.id.orderDetailsItemImageView);
        // The product image loads in the background; it counts only once it is visible and has a
        // drawable.
        assertTrue(waitFor(() -> image.getVisibility() == View.VISIBLE && image.getDrawable() != null));

        // The specials entry is found by its text among the details rows, then tapped through
        // whatever carries the click listener.
        tapRow(details, details.getString(R.string.row_specials));
        OrderDetailsSpecialActivity specials = start(details, OrderDetailsSpecialActivity.class);
        ListView offers = specials.findViewById(R.id.orderDetailsSpecialListView);
        assertEquals(1, offers.getCount());
        // The offer's discount is shown as a negative amount.
        assertEquals("-$5", text(offers.getAdapter().getView(0, null, offers), R.id.orderDetailSpecialCellDiscountText));
    }

    @Test
    public void resultsComeInPagesOfTwentyAsTheListScrolls() throws Exception {
        // Order 7002 serves as the template; each copy is parsed from its string, so the copies
        // share no JSONObject with it or with each other.
        JSONObject model = server.find("orders", "order_id", "7002");
        for (int i = 0; i < 45; i++) {
            // The copies get ids 7300 to 7344 and times 10:00 to 10:44, so order by time matches
            // order by id.
            server.seed().getJSONArray("orders").put(new JSONObject(model.toString()).put("order_id", String.valueOf(7300 + i))
                    .put("customer_name", "Bulk Buyer").put("order_time", String.format("2024-07-01 10:%02d:00", i)));
        }
        ListView list = search("bulk").findViewById(R.id.searchOrderListView);
        // the first page and the loading footer, newest first
        assertEquals(20 + 1, list.getCount());
        // 7344 has the latest time, 10:44, so it comes first.
        assertEquals("7344", ((OrderItem) list.getItemAtPosition(0)).getOrderId());
        // a page that fails to load comes on the next scroll
        server.find("users", "user_id", "1001").put("password", "changed");
        // Selecting the last position, the loading footer, asks for the next page; idleFor lets
        // the list's scroll handling run.
        list.setSelection(list.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(waitFor(() -> list.getContext().getString(R.string.failed_to_load).equals(ShadowToast.getTextOfLatestToast())));
        // Restored before the next scroll, so the page that failed is asked for again and loads.
        server.find("users", "user_id", "1001").put("password", "alice2024");
        // scrolling down to the footer loads the next page; the last one drops the footer
        for (int loaded : new int[]{40, 45}) {
            list.setSelection(list.getCount() - 1);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Footers are subtracted because the footer counts as a list item: 40 after the second
            // page of 20, then 45 after the last page of 5.
            assertTrue(waitFor(() -> list.getCount() - list.getFooterViewsCount() == loaded));
        }
        // The short last page of 5 removes the footer, so no further scroll asks for more.
        assertEquals(0, list.getFooterViewsCount());
        // Position 44 is the last of 45 and holds the oldest copy, 10:00.
        assertEquals("7300", ((OrderItem) list.getItemAtPosition(44)).getOrderId());
    }

    @Test
    public void searchKeepsToTheCurrentShop() throws Exception {
        // "Wool Socks" is a line of shop 2002's order 7101; alice works in shop 2001
        SearchOrderActivity search = search("mia");
        // a search pressed while the last is under way lists its own results alone
        search.searchButtonPress(null);
        ((EditText) search.findViewById(R.id.searchOrderKeywordEdit)).setText("wool socks");
        // This press comes while the search from the line above is still under way.
        search.searchButtonPress(null);
        // The not-found message is split into two strings, with the keywords in between.
        String notFound = search.getString(R.string.search_order_not_found_1) + "wool socks" + search.getString(R.string.search_order_not_found_2);
        assertTrue(waitFor(() -> notFound.equals(text(search, R.id.loadingIndicatorTitleText))));
        // No rows: nothing from the earlier "mia" search is left, and shop 2002's order is not
        // found.
        assertEquals(0, ((ListView) search.findViewById(R.id.searchOrderListView)).getCount());
    }
}
