/*
 * Checks ItemItem.getCurrentPrice against today's date. The item and its one variation, "500 g",
 * each carry price 24, sale price 19.5 and their own sale expiry. An empty variation name reads
 * the item's dates and "500 g" reads the variation's, so each assertion sets one expiry to
 * tomorrow and the other to today or a past date.
 */
package com.taltevik.sale.data;

import static org.junit.Assert.assertEquals;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;

/** The price an item or variation sells at: its sale price until the day its sale expires. */
@RunWith(RobolectricTestRunner.class)
public class ItemItemTest {

    private static JSONObject prices(JSONObject json, String expiry) throws Exception {
        return json.put("price", 24.0).put("on_sale_price", 19.5).put("on_sale_expiry_date", expiry)
                .put("postage", "0").put("weight", "1").put("stock", 5).put("sku", "S");
    }

    private static ItemItem item(String expiry, String variationExpiry) throws Exception {
        JSONObject variation = prices(new JSONObject().put("item_id", "1").put("variation_value", "500 g"), variationExpiry)
                .put("item_variation_id", "2");
        return new ItemItem(prices(new JSONObject().put("item_name", "Beans").put("thumbnail", "").put("shop_id", "2001"), expiry)
                .put("sell_by_weight", "0").put("item_variations", new JSONArray().put(variation)).put("item_id", "1"));
    }

    @Test
    public void theSalePriceLastsUntilTheExpiryDayBegins() throws Exception {
        String tomorrow = LocalDate.now().plusDays(1).toString();
        String today = LocalDate.now().toString();
        assertEquals(19.5, item(tomorrow, today).getCurrentPrice(""), 0);
        assertEquals(24.0, item(today, tomorrow).getCurrentPrice(""), 0);
        assertEquals(19.5, item(today, tomorrow).getCurrentPrice("500 g"), 0);
        // The variation's sale ended in 2000, so "500 g" is at full price even though the item's
        // own sale runs until tomorrow.
        assertEquals(24.0, item(tomorrow, "2000-01-01").getCurrentPrice("500 g"), 0);
        // a date that does not parse keeps the sale price
        assertEquals(19.5, item("", today).getCurrentPrice(""), 0);
    }
}
