/*
 * Checks OrderItem after a fee is edited: a setter changes postage, discount or charge,
 * updateOrderAmount recomputes the amount, and getTaxes groups tax by tax name under the order's
 * tax rule. The shared order matches the cart tests: 2 x 11 at VAT 10 % and 5.50 at 5 % with a -1
 * special, and fees taxed at the order's VAT 10 %. A whole-unit currency case checks rounding and
 * that a tax group taken below zero is dropped.
 */
package com.taltevik.sale.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.taltevik.sale.AppGlobal;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** OrderItem's amount and taxes after a fee edit (updateOrderAmount, getTaxes), under each tax rule. */
@RunWith(RobolectricTestRunner.class)
public class OrderItemTest {

    private static JSONObject line(double price, double quantity, String taxName, double taxRate) throws Exception {
        return new JSONObject().put("order_detail_id", "1").put("order_id", "1").put("order_time", "").put("shop_id", "1")
                .put("item_name", "").put("item_thumbnail", "").put("quantity", quantity).put("sell_by_weight", "0")
                .put("item_variation", "").put("item_sku", "").put("price", price).put("tax_name", taxName).put("tax_rate", taxRate);
    }

    /**
     * Installs a one-entry currency list in AppGlobal before building the order, which is where
     * this helper supplies decimal places; the order JSON itself carries only the currency code.
     */
    private static OrderItem order(String currency, String decimalPlaces, String rule, String taxName, double taxRate, JSONObject fees) throws Exception {
        ArrayList<CurrencyItem> currencies = new ArrayList<>();
        currencies.add(new CurrencyItem(new JSONObject().put("currency_code", currency).put("currency_symbol", "").put("decimal_places", decimalPlaces)));
        AppGlobal.getInstance().setCurrencies(currencies);
        return new OrderItem(fees.put("order_id", "1").put("shop_id", "1").put("order_time", "").put("status", "PAID")
                .put("order_currency", currency).put("tax_rule", rule).put("tax_name", taxName).put("tax_rate", taxRate));
    }

    // 2 x 11 at VAT 10 % and 5.50 at 5 % with a -1 offer on it; postage 5, discount -2, charge 1 at the order's VAT 10 %
    private static OrderItem order(String rule) throws Exception {
        return order("USD", "2", rule, "VAT", 0.1, new JSONObject().put("postage", 5).put("discount", -2).put("additional_charge", 1)
                .put("details", new JSONArray().put(line(11, 2, "VAT", 0.1)).put(line(5.5, 1, "VAT reduced", 0.05)))
                .put("specials", new JSONArray().put(new JSONObject().put("order_id", "1").put("item_name", "").put("offer_type", "")
                        .put("discount", -1).put("tax_name", "VAT reduced").put("tax_rate", 0.05))));
    }

    private static void assertTax(String name, double tax, OrderTaxItem item) {
        assertEquals(name, item.getTaxName());
        assertEquals(tax, item.getTax(), 1e-9);
    }

    @Test
    public void includedTaxStaysInsideTheAmount() throws Exception {
        OrderItem order = order("ITEM_PRICE_INCLUDE_TAX");
        order.setPostage(8);
        order.updateOrderAmount();

        // Under the included rule, tax adds nothing to the amount: 26.5 from lines and special
        // plus fees 1 - 2 + 8 = 7 gives 33.5.
        assertEquals(22 + 5.5 - 1 + (1 - 2 + 8), order.getAmount(), 1e-9);
        List<OrderTaxItem> taxes = order.getTaxes();
        assertEquals(2, taxes.size());
        // Each fee is split on its own: postage 8 gives about 0.727, discount -2 about -0.182 and
        // charge 1 about 0.091, added to the lines' 2.
        assertTax("VAT", 22 - 22 / 1.1 + (8 - 8 / 1.1) + (-2 + 2 / 1.1) + (1 - 1 / 1.1), taxes.get(0));
        assertTax("VAT reduced", 4.5 - 4.5 / 1.05, taxes.get(1));
    }

    @Test
    public void excludedTaxIsAddedOnTopAndDisabledTaxIsNone() throws Exception {
        OrderItem order = order("ITEM_PRICE_EXCLUDE_TAX");
        order.setDiscount(-3);
        order.updateOrderAmount();
        // lines and offer 26.5, fees 3; their taxes 2.2 + 0.225 and 0.3
        assertEquals(26.5 + 3 + (2.2 + 0.225 + 0.3), order.getAmount(), 1e-9);
        List<OrderTaxItem> taxes = order.getTaxes();
        assertTax("VAT", 2.2 + 0.3, taxes.get(0));
        assertTax("VAT reduced", 0.225, taxes.get(1));

        OrderItem untaxed = order("DISABLED");
        untaxed.setAdditionalCharge(4);
        untaxed.updateOrderAmount();
        // DISABLED adds no tax: 26.5 plus fees 4 - 2 + 5 = 7 gives 33.5.
        assertEquals(26.5 + (4 - 2 + 5), untaxed.getAmount(), 1e-9);
        assertTrue(untaxed.getTaxes().isEmpty());
    }

    @Test
    public void aWholeUnitCurrencyRoundsTheAmountAndEachTaxPart() throws Exception {
        // shop 2002's order 7101: 2 x 1990 kr at VSK 24 %, postage 500
        OrderItem order = order("ISK", "0", "ITEM_PRICE_EXCLUDE_TAX", "VSK", 0.24, new JSONObject().put("postage", 500)
                .put("details", new JSONArray().put(line(1990, 2, "VSK", 0.24))));
        // Discount -333 leaves fees of 500 - 333 = 167, taxed at 167 x 0.24 = 40.08.
        order.setDiscount(-333);
        order.updateOrderAmount();

        // 3980 + 167 + 955.2 + 40.08 = 5142.28
        assertEquals(5142, order.getAmount(), 0);
        // 955.2 → 955, postage 120, discount -79.92 → -80
        List<OrderTaxItem> taxes = order.getTaxes();
        assertEquals(1, taxes.size());
        assertTax("VSK", 955 + 120 - 80, taxes.get(0));
        // a discount of -5000 takes VSK's 955 + 120 below zero: the group goes
        order.setDiscount(-5000);
        // There is no updateOrderAmount call before this check, so getTaxes must work from the
        // discount just set: -5000 x 0.24 = -1200, and 955 + 120 - 1200 = -125.
        assertTrue(order.getTaxes().isEmpty());
    }
}
