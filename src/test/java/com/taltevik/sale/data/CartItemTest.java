/*
 * Checks CartItem.getTaxes on carts built from JSON: each line, special offer and cart-level
 * charge adds tax to the group of its tax name, and the tax rule decides how. The shared cart is 2
 * x 11 at VAT 10 % and 5.50 at 5 % with a -1 offer, plus postage 5, discount -2 and charge 1 taxed
 * at the cart's own VAT 10 %. Further tests cover rounding in a whole-unit currency, dropping
 * groups at or below zero, and a cart whose details are null.
 */
package com.taltevik.sale.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** CartItem.getTaxes: the tax the cart screen lists, per tax name and rate, under each tax rule. */
@RunWith(RobolectricTestRunner.class)
public class CartItemTest {

    /**
     * Builds a cart line in which only price, quantity, tax name and tax rate vary between calls.
     */
    private static JSONObject line(double price, double quantity, String taxName, double taxRate) throws Exception {
        return new JSONObject().put("item_id", "1").put("item_name", "").put("item_thumbnail", "").put("sell_by_weight", "0")
                .put("quantity", quantity).put("item_variation", "").put("price", price).put("tax_name", taxName).put("tax_rate", taxRate);
    }

    private static JSONObject offer(double discount, String taxName, double taxRate) throws Exception {
        return new JSONObject().put("item_id", "1").put("item_name", "").put("discount", discount).put("tax_name", taxName).put("tax_rate", taxRate);
    }

    // 2 x 11 at VAT 10 % and 5.50 at 5 % with a -1 offer on it; postage 5, discount -2, charge 1 at the cart's VAT 10 %
    private static List<CartTaxItem> taxes(String rule) throws Exception {
        return new CartItem(new JSONObject().put("shop_id", "2001").put("cart_currency_decimal_place", "2")
                .put("tax_rule", rule).put("tax_name", "VAT").put("tax_rate", 0.1)
                .put("postage", 5).put("discount", -2).put("additional_charge", 1)
                .put("details", new JSONArray().put(line(11, 2, "VAT", 0.1)).put(line(5.5, 1, "VAT reduced", 0.05)))
                .put("special_offers", new JSONArray().put(offer(-1, "VAT reduced", 0.05)))).getTaxes();
    }

    private static void assertTax(String name, double tax, CartTaxItem item) {
        assertEquals(name, item.getTaxName());
        assertEquals(tax, item.getTax(), 1e-6);
    }

    @Test
    public void includedTaxIsTheShareInsidePricesOffersAndCharges() throws Exception {
        List<CartTaxItem> taxes = taxes("ITEM_PRICE_INCLUDE_TAX");
        assertEquals(2, taxes.size());
        // Included tax is the share inside the gross. VAT is 22 - 22/1.1 = 2 from the lines, plus
        // 4 - 4/1.1 ≈ 0.364 from the charges 5 - 2 + 1 = 4, about 2.364 in all. VAT reduced is 4.5
        // - 4.5/1.05 ≈ 0.214, on 5.5 less the 1 offer.
        assertTax("VAT", 22 - 22 / 1.1 + (5 - 2 + 1) - (5 - 2 + 1) / 1.1, taxes.get(0));
        assertTax("VAT reduced", 4.5 - 4.5 / 1.05, taxes.get(1));
    }

    @Test
    public void excludedTaxIsAddedOnTopAndDisabledTaxIsNone() throws Exception {
        List<CartTaxItem> taxes = taxes("ITEM_PRICE_EXCLUDE_TAX");
        // Excluded tax is rate times net: VAT is 22 x 0.1 = 2.2 plus charges 4 x 0.1 = 0.4, and
        // VAT reduced is 4.5 x 0.05 = 0.225.
        assertTax("VAT", 2.2 + 0.4, taxes.get(0));
        assertTax("VAT reduced", 0.225, taxes.get(1));
        assertTrue(taxes("DISABLED").isEmpty());
    }

    @Test
    public void aWholeUnitCurrencyRoundsEachStepAndGroupsAtOrBelowZeroAreDropped() throws Exception {
        // With 0 decimal places each line's and the postage's tax is rounded before summing. VSK
        // low gives (500 - 600) x 0.11 = -11 and the rate-0 none line gives 0, so both groups are
        // dropped and only VSK is left.
        List<CartTaxItem> taxes = new CartItem(new JSONObject().put("shop_id", "2002").put("cart_currency_decimal_place", "0")
                .put("tax_rule", "ITEM_PRICE_EXCLUDE_TAX").put("tax_name", "VSK").put("tax_rate", 0.24).put("postage", 990)
                .put("details", new JSONArray().put(line(1990, 1, "VSK", 0.24)).put(line(1490, 1, "VSK", 0.24))
                        .put(line(500, 1, "VSK low", 0.11)).put(line(300, 1, "none", 0)))
                .put("special_offers", new JSONArray().put(offer(-600, "VSK low", 0.11)))).getTaxes();
        // 477.6 -> 478, + 357.6 -> 836, postage 237.6 -> 238: 1074 where one rounding of the sum gives 1073
        assertEquals(1, taxes.size());
        assertTax("VSK", 1074, taxes.get(0));
        // a cart discount of -20 takes VAT's 1 below zero: the group goes
        assertTrue(new CartItem(new JSONObject().put("shop_id", "2001").put("cart_currency_decimal_place", "2")
                .put("tax_rule", "ITEM_PRICE_EXCLUDE_TAX").put("tax_name", "VAT").put("tax_rate", 0.1).put("discount", -20)
                .put("details", new JSONArray().put(line(10, 1, "VAT", 0.1)))).getTaxes().isEmpty());
    }

    @Test
    public void aCartWithoutDetailsOrDecimalPlacesTaxesItsChargesAndANullFieldValueIsBlank() throws Exception {
        CartItem cart = new CartItem(new JSONObject().put("shop_id", "2001").put("tax_rule", "ITEM_PRICE_EXCLUDE_TAX")
                .put("tax_name", "VAT").put("tax_rate", 0.1).put("postage", 5).put("details", JSONObject.NULL)
                .put("custom_fields", new JSONArray().put(new JSONObject().put("order_custom_field_template_id", "1602")
                        .put("label", "Delivery instructions").put("value", JSONObject.NULL))));
        // Null details count as no lines, and without cart_currency_decimal_place the postage is
        // still taxed, 5 x 0.1 = 0.5.
        assertTax("VAT", 0.5, cart.getTaxes().get(0));
        // toJSONObject writes the null details back as an empty array.
        assertEquals(0, cart.toJSONObject().getJSONArray("details").length());
        // A JSON null custom field value comes back as an empty string.
        assertEquals("", cart.getCustomFields().get(0).getValue());
    }
}
