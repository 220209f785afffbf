/*
 * Pins down the price formatting, rounding, date and default-id rules of AppGlobal and the data
 * items. AppGlobal is a shared singleton, and some tests change its decimal point and symbol
 * position, so a @Before method resets both before each test.
 */
package com.taltevik.sale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.taltevik.sale.data.CurrencyItem;
import com.taltevik.sale.data.ShopItem;
import com.taltevik.sale.data.ShopSubscriptionItem;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/** The money, rounding and date rules that prices, carts and subscriptions rest on. */
@RunWith(RobolectricTestRunner.class)
public class AppGlobalTest {

    /**
     * Runs before every test, so a change made by one test, such as the comma decimal point, never
     * leaks into another.
     */
    @Before
    public void currencies() throws Exception {
        ArrayList<CurrencyItem> currencies = new ArrayList<>();
        currencies.add(new CurrencyItem(new JSONObject("{\"currency_code\":\"USD\",\"currency_symbol\":\"$\",\"decimal_places\":\"2\"}")));
        currencies.add(new CurrencyItem(new JSONObject("{\"currency_code\":\"JPY\",\"currency_symbol\":\"¥\",\"decimal_places\":\"0\"}")));
        AppGlobal.getInstance().setCurrencies(currencies);
        AppGlobal.getInstance().setDecimalPoint(".");
        // "1" puts the symbol before the amount; the test below switches it to "0" to put it
        // after.
        AppGlobal.getInstance().setCurrencySymbolBeforeAmount("1");
    }

    @Test
    public void symbolBeforeAmountPutsTheMinusSignFirst() {
        // 3.456 at USD's two places becomes 3.46, and the minus sign goes in front of the symbol,
        // not between the symbol and the digits.
        assertEquals("$3.46", AppGlobal.getLocalizedPriceWithCurrencySymbol("USD", 3.456));
        assertEquals("-$3.46", AppGlobal.getLocalizedPriceWithCurrencySymbol("USD", -3.456));
    }

    @Test
    public void symbolAfterAmountWithCommaDecimalPoint() {
        AppGlobal.getInstance().setCurrencySymbolBeforeAmount("0");
        AppGlobal.getInstance().setDecimalPoint(",");
        // 12.5 is printed as "12,5" and not "12,50", and with the symbol after the amount the
        // minus sign stays in front.
        assertEquals("12,5$", AppGlobal.getLocalizedPriceWithCurrencySymbol("USD", 12.5));
        assertEquals("-12,5$", AppGlobal.getLocalizedPriceWithCurrencySymbol("USD", -12.5));
        // The parser reads the comma as the decimal point, so "12,5" gives 12.5.
        assertEquals(12.5, AppGlobal.getDoubleFromLocalizedString("12,5", 2), 0);
        assertTrue(AppGlobal.isDouble("1,5"));
        assertFalse(AppGlobal.isDouble("abc"));
    }

    @Test
    public void zeroDecimalCurrencyRoundsToWholeUnits() {
        // JPY has 0 decimal places, so 1234.5 rounds to 1235, and the printed price agrees.
        assertEquals(1235, AppGlobal.getShopMoneyDecimalValue("JPY", 1234.5), 0);
        assertEquals("¥1235", AppGlobal.getLocalizedPriceWithCurrencySymbol("JPY", 1234.5));
        assertEquals(3.14, AppGlobal.getShopMoneyDecimalValue("USD", 3.14159), 0);
        // Both sides of the rounding rule are pinned here: half at zero places goes up (1234.5
        // becomes 1235), while 0.125 at two places gives 0.12.
        assertEquals(0.12, AppGlobal.roundDoubleValue(0.125, 2), 0);
    }

    @Test
    public void expiryDatesCountOnlyWhenAfterToday() throws Exception {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        // 86400000 ms is 24 hours, so this gives tomorrow's date in the device's time zone.
        String tomorrow = df.format(new Date(System.currentTimeMillis() + 86400000L));
        String today = df.format(new Date());
        assertTrue(AppGlobal.isDateAfterToday(tomorrow));
        // A date equal to today does not count as after today.
        assertFalse(AppGlobal.isDateAfterToday(today));

        ShopSubscriptionItem paid = new ShopSubscriptionItem(new JSONObject("{\"shop_subscription_id\":\"7\",\"shop_id\":\"3\","
                + "\"enterprise_expiry\":\"" + tomorrow + "\",\"enterprise_trial_expiry\":\"" + today + "\"}"));
        assertEquals("3", paid.getShopId());
        // The paid expiry is tomorrow, so the subscription is valid, while the trial ends today
        // and so is not.
        assertTrue(AppGlobal.shopHasEnterpriseValidSubscription(paid));
        assertFalse(AppGlobal.shopHasEnterpriseValidTrial(paid));
    }

    @Test
    public void shopWithoutIdIsNoValidShop() throws Exception {
        // "shop_id" is the first key read, so its absence keeps the default "-1".
        assertEquals("-1", new ShopItem(new JSONObject("{\"shop_name\":\"x\"}")).getShopId());
        assertEquals("-1", new ShopSubscriptionItem(new JSONObject("{}")).getShopSubscriptionId());
        assertEquals("5", new ShopItem(new JSONObject("{\"shop_id\":\"5\",\"shop_name\":\"x\",\"shop_code\":\"c\",\"shop_logo\":\"l\","
                + "\"sale_currency\":\"USD\",\"tax_rule\":\"DISABLED\",\"tax_name\":\"\",\"tax_rate\":0,\"enable_pick_up\":\"1\"}")).getShopId());
    }
}
