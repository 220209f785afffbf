/*
 * Drives the shop details screen through Robolectric. Each test builds Home with
 * ChangeShopActivityTest's helpers, opens the screen from Home's shop button, reads its text
 * views, then taps the default-shop row. One test makes a non-default shop the default, then
 * checks the server's user record and that the next Home shows that shop. The other checks that
 * tapping the current default shop's row shows no dialog. The server is reset before each test
 * because the first test writes default_shop_id.
 */
package com.taltevik.sale.activity.shop;

import static com.taltevik.sale.AppTestSupport.nextStartedActivity;
import static com.taltevik.sale.AppTestSupport.resetServer;
import static com.taltevik.sale.AppTestSupport.signIn;
import static com.taltevik.sale.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.taltevik.sale.R;
import com.taltevik.sale.activity.HomeActivity;
import com.taltevik.sale.stubs.ApiServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The current shop's details and making it the user's default shop. */
@RunWith(RobolectricTestRunner.class)
public class ShopActivityTest {
    private ApiServer server;

    /**
     * Each test gets a freshly reset server, so a default shop written by one test does not carry
     * into the next.
     */
    @Before
    public void setUp() throws Exception {
        server = resetServer();
    }

    /**
     * Home starts ShopActivity by intent, so the intent Home last started is replayed into a built
     * and set-up ShopActivity.
     */
    private static ShopActivity openShop(HomeActivity home) {
        home.shopButtonPress(null);
        return Robolectric.buildActivity(ShopActivity.class, nextStartedActivity(home)).setup().get();
    }

    private static String text(ShopActivity shop, int id) {
        return ((TextView) shop.findViewById(id)).getText().toString();
    }

    @Test
    public void makingTheCurrentShopTheDefaultOpensItAtTheNextSignIn() throws Exception {
        ChangeShopActivityTest.subscribe(server, "2002", "3002", ChangeShopActivityTest.tomorrow(), "");
        HomeActivity home = ChangeShopActivityTest.home();
        // After switching to the shop at index 1, the screen should show Hilltop Market, which is
        // not yet the default.
        ChangeShopActivityTest.switchShop(home, 1);
        ShopActivity shop = openShop(home);
        assertEquals("Hilltop Market", text(shop, R.id.shopNameText));
        assertEquals("ISK", text(shop, R.id.shopStockText));
        assertEquals(shop.getString(R.string.no), text(shop, R.id.shopDefaultShopText));

        ((View) shop.findViewById(R.id.shopDefaultShopLabel).getParent()).performClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(shop.getString(R.string.store_set_as_default_shop), menu.getListView().getAdapter().getItem(0).toString());
        shadowOf(menu).clickOnItem(0);
        assertEquals(shop.getString(R.string.store_default_shop_yes), text(shop, R.id.shopDefaultShopText));
        // The label reads yes right after the menu item is clicked, but the test waits for the
        // back button to be visible before reading the server's user record.
        assertTrue(waitFor(() -> shop.findViewById(R.id.shopBackButton).getVisibility() == View.VISIBLE));
        assertEquals("2002", server.find("users", "user_id", "1001").getString("default_shop_id"));

        // A fresh Home should open on the newly saved default, Hilltop Market, rather than Harbour
        // Street Store.
        HomeActivity next = ChangeShopActivityTest.home();
        assertEquals("Hilltop Market", ((TextView) next.findViewById(R.id.homeShopNameText)).getText().toString());
    }

    @Test
    public void theDefaultShopOffersNoMenu() throws Exception {
        ShopActivity shop = openShop(ChangeShopActivityTest.home());
        assertEquals("Harbour Street Store", text(shop, R.id.shopNameText));
        assertEquals(shop.getString(R.string.store_default_shop_yes), text(shop, R.id.shopDefaultShopText));

        ((View) shop.findViewById(R.id.shopDefaultShopLabel).getParent()).performClick();
        // Null means the tap on the default shop's row showed no dialog at all.
        assertNull(ShadowDialog.getLatestDialog());
    }
}
