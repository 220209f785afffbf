/*
 * Runs the cart jobs end to end under Robolectric. Each test starts from a freshly reset server,
 * opens the cart through sign-in and the home screen, and drives each child screen by building the
 * activity that was started next, acting on it, then handing its result back once it finishes.
 * Assertions read the app-wide cart and the server's records, which tests also edit to make a
 * later submit fail. The private helpers wrap the repeated steps: confirming a submit, reading the
 * refusal that follows it, and entering or applying a voucher.
 */
package com.taltevik.sale.activity.cart;

import static com.taltevik.sale.AppTestSupport.nextStartedActivity;
import static com.taltevik.sale.AppTestSupport.resetServer;
import static com.taltevik.sale.AppTestSupport.waitFor;
import static com.taltevik.sale.activity.cart.CartTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.taltevik.sale.AppGlobal;
import com.taltevik.sale.R;
import com.taltevik.sale.activity.customer.CustomerActivity;
import com.taltevik.sale.activity.order.OrderDetailsActivity;
import com.taltevik.sale.data.CartCustomFieldItem;
import com.taltevik.sale.data.CartItem;
import com.taltevik.sale.data.CartItemItem;
import com.taltevik.sale.data.CategoryItem;
import com.taltevik.sale.data.OrderItem;
import com.taltevik.sale.data.ShopCustomerItem;
import com.taltevik.sale.stubs.ApiServer;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/** The cart jobs from the home screen's create button, against the stand-in server's shop 2001. */
@RunWith(RobolectricTestRunner.class)
public class CartActivityTest {
    /**
     * Replaced before each test; tests read the orders it stores and change its item and voucher
     * records to set up failures.
     */
    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        // Each test gets a reset server, so stock, vouchers and orders always start from the same
        // seed.
        server = resetServer();
    }

    private static CartItem cart() {
        // The cart lives in the app-wide singleton, so what child screens save is read here
        // without going through views.
        return AppGlobal.getInstance().getCart();
    }

    private static List<CartItemItem> lines() {
        return cart().getDetails();
    }

    private static String amount(CartActivity cart) {
        // The order total as shown, taken from the first cart row holding the amount view.
        return cartText(cart, R.id.orderDetailsAmountText);
    }

    private static void waitForToast(String text) {
        // waitFor polls, because the toast follows a server call; the expected text doubles as the
        // failure message.
        assertTrue(text, waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast())));
    }

    // Confirms the cart's submit; returns the confirmation dialog.
    private static AlertDialog submit(CartActivity cart) {
        // The handler is called directly with a null view, as from a tap.
        cart.submitButtonPress(null);
        AlertDialog confirm = latestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return confirm;
    }

    // The message of the dialog that follows the confirmation, which is then closed with its back button.
    private static String refusal(AlertDialog confirm) {
        // The refusal comes after the asynchronous submit, so this waits for a showing dialog
        // other than the confirmation.
        assertTrue(waitFor(() -> latestDialog() != confirm && latestDialog().isShowing()));
        String text = message(latestDialog());
        // Closed with its negative button so the cart stays open for the next attempt.
        latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        return text;
    }

    private static int rowOf(ListView customers, String name) {
        ListAdapter rows = customers.getAdapter();
        // A null adapter counts as "not listed yet", so callers can poll with waitFor until -1
        // turns into a row.
        for (int i = 0; rows != null && i < rows.getCount(); i++) {
            // Only ShopCustomerItem rows are matched by name; any other kind of row is passed
            // over.
            if (rows.getItem(i) instanceof ShopCustomerItem && ((ShopCustomerItem) rows.getItem(i)).getCustomerName().equals(name)) {
                return i;
            }
        }
        return -1;
    }

    private CartDiscountActivity useVoucher(CartActivity cart, String code) {
        cart.discountTextViewPress(null);
        CartDiscountActivity discount = next(cart, CartDiscountActivity.class);
        choose(discount, R.id.cartDiscountMethodText, discount.getString(R.string.cart_discount_use_voucher));
        type(discount, R.id.cartDiscountVoucherCodeEdit, code);
        // Returns without waiting: callers wait for either the refusal toast or the code landing
        // in the cart.
        discount.useVoucherButtonPress(null);
        return discount;
    }

    private void applyVoucher(CartActivity cart, String code) {
        CartDiscountActivity voucher = useVoucher(cart, code);
        // The code reaches the cart only once the server has accepted the voucher.
        assertTrue(waitFor(() -> code.equals(cart().getVoucherCode())));
        voucher.backButtonPress(null);
        // The voucher screen finishes on back, and done hands its result to the cart.
        done(cart, voucher);
    }

    @Test
    public void addsItemsFoundByKeywordOrCategoryInPagesOf20() {
        CartActivity cart = openCart();
        SearchItemActivity search = openSearch(cart);
        ListView list = search.findViewById(R.id.searchItemListView);
        // 23 items: a page of 20, and the rest once the list is scrolled to its end
        assertEquals(20, itemNames(search).size());
        // Scrolling to the last row is what asks for the next page.
        list.setSelection(list.getCount() - 1);
        // 23 is the first page of 20 plus the remaining 3.
        assertTrue(waitFor(() -> itemNames(search).size() == 23));

        // a search pressed while the last is under way lists its own results alone
        type(search, R.id.searchItemKeywordEdit, "decaf");
        // This search is still running when the next one below replaces the keywords with "tea";
        // only the five tea results may remain.
        search.searchButtonPress(null);
        search(search, "tea", "Earl Grey Tea 20 bags");
        assertEquals(5, itemNames(search).size());

        search.categoryPress(null);
        SelectItemCategoryActivity categories = next(search, SelectItemCategoryActivity.class);
        ListView categoryList = categories.findViewById(R.id.selectItemCategoryListView);
        // The fourth category row is Coffee, and it is the one tapped.
        assertEquals("Coffee", ((CategoryItem) categoryList.getAdapter().getItem(3)).getCategoryName());
        categoryList.performItemClick(null, 3, 0);
        done(search, categories);
        // Empty keywords list the whole chosen category.
        search(search, "", "House Blend Coffee");
        assertEquals(Arrays.asList("Espresso Beans 1 kg", "House Blend Coffee", "Decaf Coffee Beans", "Cold Brew Bottle"), itemNames(search));

        // one row per variation, each at its price today: the 250 g sale is over, the 500 g one lasts
        AddItemActivity add = pick(search, "House Blend Coffee", "1", "2");
        LinearLayout rows = add.findViewById(R.id.addItemContentList);
        assertEquals("$8", text(rows.getChildAt(0).findViewById(R.id.addItemPriceText)));
        assertEquals("$12", text(rows.getChildAt(1).findViewById(R.id.addItemPriceText)));
        add.saveButtonPress(null);
        done(search, add);
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        done(cart, search);
        assertEquals(2, lines().size());
        // The second line is the 500 g bag at its sale price of 12.
        assertEquals(12.0, lines().get(1).getPrice(), 0);
        // $32 is 1 x $8 plus 2 x $12.
        assertEquals("$32", amount(cart));
    }

    @Test
    public void aRepeatedItemAndVariationMergesAndAnAddBeyondStockOrOfASuspendedItemIsRefused() {
        CartActivity cart = openCart();
        // Quantity 0 leaves the first variation out, so both adds are for the second variation and
        // merge into one line of 3.
        addToCart(cart, "house blend", "House Blend Coffee", "0", "2");
        addToCart(cart, "house blend", "House Blend Coffee", "0", "1");
        assertEquals(1, lines().size());
        assertEquals(3.0, lines().get(0).getQuantity(), 0);

        // the 500 g bag has 3 in stock
        SearchItemActivity search = openSearch(cart);
        search(search, "house blend", "House Blend Coffee");
        // One more bag would make 4 against a stock of 3, so the add is refused.
        AddItemActivity add = pick(search, "House Blend Coffee", "0", "1");
        add.saveButtonPress(null);
        waitForToast(add.getString(R.string.cart_stock_warning, "House Blend Coffee", "500 g", 3.0));
        // A refused add keeps the screen open and leaves the cart line at 3.
        assertFalse(add.isFinishing());
        assertEquals(3.0, lines().get(0).getQuantity(), 0);

        search(search, "teapot", "Cast Iron Teapot");
        AddItemActivity teapot = pick(search, "Cast Iron Teapot", "1");
        // The teapot is suspended, so its add is refused with the item's name followed by the
        // not-available text.
        teapot.saveButtonPress(null);
        waitForToast("Cast Iron Teapot" + add.getString(R.string.cart_item_not_available));
        assertFalse(teapot.isFinishing());
        assertEquals(1, lines().size());
    }

    @Test
    public void editsALinesQuantityAndRemovesIt() {
        CartActivity cart = openCart();
        addToCart(cart, "decaf", "Decaf Coffee Beans", "2");
        ListView list = cart.findViewById(R.id.cartListView);
        // Row 1 opens the first item line, which lines() holds at index 0.
        list.performItemClick(null, 1, 0);
        EditItemActivity edit = next(cart, EditItemActivity.class);
        assertEquals("2", text(edit.findViewById(R.id.editItemQuantityEdit)));
        edit.increaseButtonPress(null);
        edit.saveButtonPress(null);
        done(cart, edit);
        assertEquals(3.0, lines().get(0).getQuantity(), 0);
        // $33 is three bags at $11.
        assertEquals("$33", amount(cart));

        list.performItemClick(null, 1, 0);
        EditItemActivity more = next(cart, EditItemActivity.class);
        // 16 is one more than the 15 in stock.
        type(more, R.id.editItemQuantityEdit, "16");
        more.saveButtonPress(null);
        waitForToast(more.getString(R.string.cart_stock_warning_no_variation, "Decaf Coffee Beans", 15.0));
        // The refused quantity is not saved; the line stays at 3.
        assertEquals(3.0, lines().get(0).getQuantity(), 0);
        more.deleteButtonPress(null);
        // The delete asks first; the positive button confirms it.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        done(cart, more);
        assertTrue(lines().isEmpty());
        // With no lines left, the cart list is hidden.
        assertEquals(View.GONE, list.getVisibility());
    }

    @Test
    public void discountsByHandOrByAVoucherWhoseFailuresAreToldApart() {
        CartActivity cart = openCart();
        addToCart(cart, "decaf", "Decaf Coffee Beans", "2");
        cart.discountTextViewPress(null);
        CartDiscountActivity manual = next(cart, CartDiscountActivity.class);
        // A negative value is a discount: two bags at $11 less 2 gives $20.
        type(manual, R.id.cartDiscountEdit, "-2");
        manual.saveButtonPress(null);
        done(cart, manual);
        assertEquals("$20", amount(cart));

        // Each code is paired with the toast that tells its own failure apart.
        String[][] refusals = {
                {"NOPE", cart.getString(R.string.cart_voucher_not_found)},
                {"SPRING23", cart.getString(R.string.cart_voucher_expired)},
                {"USEDUP", cart.getString(R.string.cart_voucher_out_stock)},
                {"KRONA500", cart.getString(R.string.cart_voucher_currency_not_match)},
                {"BIG20", cart.getString(R.string.cart_voucher_min_purchase, "$100")}};
        for (String[] refusal : refusals) {
            useVoucher(cart, refusal[0]);
            waitForToast(refusal[1]);
            // A refused voucher leaves no code in the cart and keeps the discount typed by hand.
            assertEquals("", cart().getVoucherCode());
            assertEquals(-2.0, cart().getDiscount(), 0);
        }

        CartDiscountActivity voucher = useVoucher(cart, "SAVE5");
        // An accepted voucher fills in its discount, and the screen stays open instead of
        // finishing.
        assertTrue(waitFor(() -> text(voucher.findViewById(R.id.cartDiscountVoucherDiscountEdit)).equals("-5")));
        assertFalse(voucher.isFinishing());
        type(voucher, R.id.cartDiscountVoucherCodeEdit, "NOPE");
        // A bad code typed after a good one is refused on its own.
        voucher.useVoucherButtonPress(null);
        waitForToast(cart.getString(R.string.cart_voucher_not_found));
        // back, not done, because this screen is not finishing.
        back(cart, voucher);
        // The accepted voucher survives the later refusal.
        assertEquals("SAVE5", cart().getVoucherCode());
        // $17 is $22 less the voucher's 5; the voucher discount took the place of the typed -2.
        assertEquals("$17", amount(cart));
    }

    private CartShippingActivity openShipping(CartActivity cart) {
        cart.shippingViewPress(null);
        CartShippingActivity shipping = next(cart, CartShippingActivity.class);
        // The shipping screen fills in its content only after loading, so this waits until the
        // content view is shown.
        assertTrue(waitFor(() -> shipping.findViewById(R.id.cartShippingContentView).getVisibility() == View.VISIBLE));
        return shipping;
    }

    @Test
    public void shipsByPickupAtALocationByTypedPostageOrByARegionsPostage() {
        CartActivity cart = openCart();
        addToCart(cart, "decaf", "Decaf Coffee Beans", "2");
        CartShippingActivity pickup = openShipping(cart);
        // Pickup is the method the screen offers first.
        assertEquals(cart.getString(R.string.cart_pickup), text(pickup.findViewById(R.id.cartShippingMethodText)));
        choose(pickup, R.id.cartShippingLocationText, "Harbour Street counter");
        pickup.pickupSaveButtonPress(null);
        done(cart, pickup);
        assertEquals("Harbour Street counter", cartText(cart, R.id.cartPickupLocationNameText));

        CartShippingActivity manual = openShipping(cart);
        choose(manual, R.id.cartShippingMethodText, cart.getString(R.string.cart_manually_enter_delivery_fee));
        type(manual, R.id.cartShippingPostageEdit, "4.5");
        manual.postageSaveButtonPress(null);
        done(cart, manual);
        // Switching to a typed postage clears the pickup flag to "0".
        assertEquals("0", cart().getPickUp());
        // $26.5 is the $22 of goods plus 4.5 postage.
        assertEquals("$26.5", amount(cart));

        // Suburbs: 6 + 1 per kg, and the two bags weigh 1 kg
        CartShippingActivity region = openShipping(cart);
        choose(region, R.id.cartShippingMethodText, cart.getString(R.string.cart_postage_auto_calc));
        choose(region, R.id.cartShippingRegionText, "Suburbs");
        region.calcButtonPress(null);
        // The calculated postage is 7: 6 plus 1 for the 1 kg.
        assertTrue(waitFor(() -> text(region.findViewById(R.id.cartShippingPostageCalcEdit)).equals("7")));
        assertFalse(region.isFinishing());
        // The method is switched back to pickup before leaving, yet the cart keeps the calculated
        // region delivery.
        choose(region, R.id.cartShippingMethodText, cart.getString(R.string.cart_pickup));
        region.backButtonPress(null);
        done(cart, region);
        assertEquals("0", cart().getPickUp());
        assertEquals("Suburbs", cartText(cart, R.id.cartDeliveryRegionNameText));
        // $29 is $22 plus the region's 7.
        assertEquals("$29", amount(cart));
    }

    @Test
    public void takesAChargeAnAddressANoteCustomFieldsAndShowsTheSpecialOffers() {
        CartActivity cart = openCart();
        addToCart(cart, "croissant", "Croissant", "3");
        // Three croissants already meet an offer, shown as -$1 on the specials row.
        assertEquals("-$1", cartText(cart, R.id.cartSpecialsText));
        cart.specialsViewPress(null);
        ListView specials = next(cart, CartSpecialActivity.class).findViewById(R.id.cartSpecialListView);
        assertEquals("Croissants: 3 for $5.60", text(specials.getAdapter().getView(0, null, specials).findViewById(R.id.cartSpecialCellNameText)));

        cart.additionalChargeTextViewPress(null);
        CartAdditionalChargeActivity charge = next(cart, CartAdditionalChargeActivity.class);
        type(charge, R.id.cartAdditionalChargeEdit, "2.5");
        charge.saveButtonPress(null);
        done(cart, charge);
        // $8.1 is three croissants at 2.2 each, less the $1 offer, plus the 2.5 charge.
        assertEquals("$8.1", amount(cart));

        cart.addressPress(null);
        CartAddressActivity address = next(cart, CartAddressActivity.class);
        type(address, R.id.cartAddressEdit, "4 Quay Road");
        address.saveButtonPress(null);
        done(cart, address);
        cart.notesPress(null);
        CartNoteActivity note = next(cart, CartNoteActivity.class);
        type(note, R.id.cartNoteEdit, "Call on arrival");
        note.saveButtonPress(null);
        done(cart, note);
        assertEquals("4 Quay Road", cartText(cart, R.id.cartAddressText));
        assertEquals("Call on arrival", cartText(cart, R.id.cartNotesText));

        // the shop's two fields are the last rows: one with options, one free text
        ListView list = cart.findViewById(R.id.cartListView);
        // The first custom field sits three rows from the end; the second follows it.
        int firstField = list.getCount() - 3;
        list.performItemClick(null, firstField, 0);
        CartCustomFieldActivity wrap = next(cart, CartCustomFieldActivity.class);
        // The option field starts out as not selected once the screen has loaded.
        assertTrue(waitFor(() -> cart.getString(R.string.not_selected_empty).equals(text(wrap.findViewById(R.id.cartCustomFieldOptionText)))));
        choose(wrap, R.id.cartCustomFieldOptionText, "Box");
        // Choosing cancel from the menu leaves the earlier choice, Box, in place.
        choose(wrap, R.id.cartCustomFieldOptionText, cart.getString(R.string.cancel));
        assertEquals("Box", text(wrap.findViewById(R.id.cartCustomFieldOptionText)));
        wrap.saveButtonPress(null);
        done(cart, wrap);

        list.performItemClick(null, firstField + 1, 0);
        CartCustomFieldActivity instructions = next(cart, CartCustomFieldActivity.class);
        assertTrue(waitFor(() -> instructions.findViewById(R.id.cartCustomFieldContentView).getVisibility() == View.VISIBLE));
        // A free-text field shows its edit box and hides the option picker.
        assertEquals(View.GONE, instructions.findViewById(R.id.cartCustomOptionView).getVisibility());
        type(instructions, R.id.cartCustomFieldEdit, "Leave at the side door");
        instructions.saveButtonPress(null);
        done(cart, instructions);
        List<CartCustomFieldItem> fields = cart().getCustomFields();
        assertEquals("Gift wrap", fields.get(0).getLabel());
        assertEquals("Box", fields.get(0).getValue());
        assertEquals("Leave at the side door", fields.get(1).getValue());
    }

    @Test
    public void theCustomerIsPickedFromTheCustomerListOrIsAGuest() {
        CartActivity cart = openCart();
        addToCart(cart, "decaf", "Decaf Coffee Beans", "1");
        cart.customerNamePress(null);
        CartCustomerActivity customer = next(cart, CartCustomerActivity.class);
        choose(customer, R.id.cartCustomerSelectText, cart.getString(R.string.cart_customer_select_customer));
        Intent select = nextStartedActivity(customer);
        // Choosing "select customer" starts the customer list with the selectCustomer flag, so a
        // tapped row returns to this screen.
        assertTrue(select.getBooleanExtra("selectCustomer", false));
        CustomerActivity customers = Robolectric.buildActivity(CustomerActivity.class, select).setup().get();
        ListView list = customers.findViewById(R.id.customerListView);
        // The customer rows arrive from the server, so this waits until the name is listed.
        assertTrue(waitFor(() -> rowOf(list, "Mia Jensen") >= 0));
        list.performItemClick(null, rowOf(list, "Mia Jensen"), 0);
        done(customer, customers);
        // The picked customer's phone is filled in on return.
        assertEquals("555-0118", text(customer.findViewById(R.id.cartCustomerPhoneEdit)));
        customer.saveButtonPress(null);
        done(cart, customer);
        assertEquals("4018", cart().getCustomerId());
        assertEquals("Mia Jensen", cartText(cart, R.id.cartCustomerNameText));

        cart.customerPhonePress(null);
        CartCustomerActivity guest = next(cart, CartCustomerActivity.class);
        choose(guest, R.id.cartCustomerSelectText, cart.getString(R.string.cart_customer_guest));
        type(guest, R.id.cartCustomerNameEdit, "Wendy");
        type(guest, R.id.cartCustomerPhoneEdit, "555-0199");
        guest.saveButtonPress(null);
        done(cart, guest);
        // A guest has customer id "0" and no email, even though a customer was picked before.
        assertEquals("0", cart().getCustomerId());
        assertEquals("", cart().getCustomerEmail());
        assertEquals("555-0199", cartText(cart, R.id.cartCustomerPhoneText));
    }

    @Test
    public void placingTheOrderStoresItTakesTheStockAndOpensItsDetails() throws Exception {
        CartActivity cart = openCart();
        // 2 x 19.50 on sale, less 3 for the pair, less the 5 voucher
        addToCart(cart, "espresso", "Espresso Beans 1 kg", "2");
        applyVoucher(cart, "SAVE5");
        submit(cart);

        Intent opened = nextStartedActivity(cart);
        assertEquals(OrderDetailsActivity.class.getName(), opened.getComponent().getClassName());
        // The started details screen carries the placed order as a serializable extra.
        OrderItem order = (OrderItem) opened.getSerializableExtra("orderItem");
        JSONArray orders = server.seed().getJSONArray("orders");
        // The order is the one the server stored last.
        assertEquals(orders.getJSONObject(orders.length() - 1).getString("order_id"), order.getOrderId());
        assertEquals("PLACED", order.getStatus());
        assertEquals("SALES_APP", order.getSource());
        // $31 is 2 x 19.50, less 3 for the pair and 5 for the voucher.
        assertEquals(31.0, order.getAmount(), 0);
        assertEquals(-3.0, order.getOrderSpecials().get(0).getDiscount(), 0);
        assertEquals("EB-1000", order.getOrderDetails().get(0).getItemSKU());
        assertEquals(2, order.getCustomFields().size());
        // The espresso item's stock as left after the two bags were taken.
        assertEquals(38, server.find("items", "item_id", "1101").getInt("stock"));
        // One use was taken from the voucher's stock.
        assertEquals(9, server.find("vouchers", "voucher_code", "SAVE5").getInt("stock"));
        // Placing the order empties the cart.
        assertTrue(lines().isEmpty());
        // When the details screen comes back cancelled, the cart finishes.
        shadowOf(cart).receiveResult(opened, Activity.RESULT_CANCELED, null);
        assertTrue(cart.isFinishing());
    }

    @Test
    public void aCartThatFailsARuleSincePlacesNoOrderAndSaysWhy() throws Exception {
        CartActivity cart = openCart();
        addToCart(cart, "chai", "Chai Spice Mix", "1");
        addToCart(cart, "earl grey", "Earl Grey Tea 20 bags", "2");
        applyVoucher(cart, "SAVE5");
        // The order count before the failing submits, to prove later that none was stored.
        int orders = server.seed().getJSONArray("orders").length();

        // The item is suspended only after it was added, so the failure shows up at submit.
        server.find("items", "item_id", "1108").put("suspended", "1");
        assertEquals("Chai Spice Mix" + cart.getString(R.string.cart_item_not_available), refusal(submit(cart)));
        // The item is put back on sale so the next submit fails only on stock.
        server.find("items", "item_id", "1108").put("suspended", "0");
        // One in stock against two in the cart.
        server.find("items", "item_id", "1106").put("stock", 1);
        // This warning takes the stock as the string "1", not as a number.
        assertEquals(cart.getString(R.string.cart_stock_warning_no_variation, "Earl Grey Tea 20 bags", "1"), refusal(submit(cart)));
        assertEquals(orders, server.seed().getJSONArray("orders").length());

        // a voucher that expired since is offered to be dropped, and the order goes without it
        server.find("items", "item_id", "1106").put("stock", 2);
        // A past expiry date makes the applied voucher expired at submit time.
        server.find("vouchers", "voucher_code", "SAVE5").put("expiry_date", "2020-01-01");
        AlertDialog confirm = submit(cart);
        assertTrue(waitFor(() -> latestDialog() != confirm && latestDialog().isShowing()));
        assertEquals(cart.getString(R.string.cart_voucher_expired_confirm_resubmit), message(latestDialog()));
        // Accepting the offer resubmits without the voucher.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        OrderItem order = (OrderItem) nextStartedActivity(cart).getSerializableExtra("orderItem");
        assertEquals(0.0, order.getDiscount(), 0);
        // No voucher discount is left in the amount; the 1e-9 tolerance absorbs floating-point
        // sums.
        assertEquals(19.2, order.getAmount(), 1e-9);
    }

    @Test
    public void leavingAsksBeforeANonEmptyCartIsDropped() {
        CartActivity cart = openCart();
        addToCart(cart, "decaf", "Decaf Coffee Beans", "1");
        // Leaving a cart with lines asks first.
        cart.onBackPressed();
        assertEquals(cart.getString(R.string.cart_delete_order_confirm), message(latestDialog()));
        // The negative button leaves the screen but keeps the cart's lines.
        latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(waitFor(cart::isFinishing));
        assertEquals(1, lines().size());

        // A new cart screen sees the same app-wide cart, still holding the line.
        CartActivity again = Robolectric.buildActivity(CartActivity.class).setup().get();
        again.onBackPressed();
        AlertDialog drop = latestDialog();
        // The positive button drops the cart as the screen closes.
        drop.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(again::isFinishing));
        assertTrue(lines().isEmpty());

        CartActivity empty = Robolectric.buildActivity(CartActivity.class).setup().get();
        empty.onBackPressed();
        // An empty cart closes at once without asking.
        assertTrue(empty.isFinishing());
        // No new dialog was shown, so the latest dialog is still the earlier one.
        assertSame(drop, latestDialog());
    }
}
