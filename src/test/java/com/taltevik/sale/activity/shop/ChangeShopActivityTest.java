/*
 * Tests the change-shop screen for alice, whose shops' subscriptions are written into the stub
 * server before any screen opens. Static helpers sign in to a new HomeActivity, open the
 * change-shop screen from the intent it fired, wait for the expected number of shops and read
 * cells through the adapter. tomorrow() is counted from today, so a date made with it is always in
 * the future. Choosing a usable shop finishes the screen, and the test then delivers RESULT_OK to
 * home itself. After that, the app's global state reflects the new shop.
 */
package com.taltevik.sale.activity.shop;

import static com.taltevik.sale.AppTestSupport.nextStartedActivity;
import static com.taltevik.sale.AppTestSupport.resetServer;
import static com.taltevik.sale.AppTestSupport.signIn;
import static com.taltevik.sale.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.taltevik.sale.AppGlobal;
import com.taltevik.sale.R;
import com.taltevik.sale.activity.HomeActivity;
import com.taltevik.sale.stubs.ApiServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;

/** Change shop: alice has shops 2001 (default; subscription and trial expired) and 2002 (no subscription). */
@RunWith(RobolectricTestRunner.class)
public class ChangeShopActivityTest {
    /**
     * The stub server; tests set shop subscriptions and add a shop on it.
     */
    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        server = resetServer();
    }

    // the shop's subscription in the seed, as the server of a paying shop would have it
    static void subscribe(ApiServer server, String shopId, String subscriptionId, String expiry, String trialExpiry) throws Exception {
        // Replaces the shop record's subscription with an object holding both ids and the two
        // expiry dates as strings; an empty string stands for no date.
        server.find("shops", "shop_id", shopId).put("subscription", new JSONObject().put("shop_subscription_id", subscriptionId)
                .put("shop_id", shopId).put("enterprise_expiry", expiry).put("enterprise_trial_expiry", trialExpiry));
    }

    static String tomorrow() {
        // In ISO form, e.g. 2024-05-02 for a run on 2024-05-01, so it is always one day ahead.
        return LocalDate.now().plusDays(1).toString();
    }

    static HomeActivity home() throws Exception {
        return Robolectric.buildActivity(HomeActivity.class, signIn("1001", "alice2024")).setup().get();
    }

    // Home → change shop, with its list loaded
    static ChangeShopActivity openChangeShop(HomeActivity home, int shops) {
        home.changeShopButtonPress(null);
        ChangeShopActivity change = Robolectric.buildActivity(ChangeShopActivity.class, nextStartedActivity(home)).setup().get();
        ListView list = change.findViewById(R.id.changeShopListView);
        // The adapter is null until the list loads; the wait also checks the number of shops, 2 or
        // 3 here.
        assertTrue(waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == shops));
        return change;
    }

    static View cell(ChangeShopActivity change, int position) {
        ListView list = change.findViewById(R.id.changeShopListView);
        // A null convertView builds a fresh cell with the current data.
        return list.getAdapter().getView(position, null, list);
    }

    // Home → change shop → taps the shop at position, then hands the result back to home
    static void switchShop(HomeActivity home, int position) {
        // Alice has two shops in the seed.
        ChangeShopActivity change = openChangeShop(home, 2);
        cell(change, position).performClick();
        assertTrue(change.isFinishing());
        // Home gets RESULT_OK with no data, as it would from the closed screen.
        shadowOf(home).receiveResult(new Intent(home, ChangeShopActivity.class), Activity.RESULT_OK, null);
    }

    /**
     * A greyed shop is recognised by its name drawn in the disabled text color.
     */
    private static boolean greyed(View cell) {
        return ((TextView) cell.findViewById(R.id.shopCellNameText)).getCurrentTextColor()
                == ContextCompat.getColor(cell.getContext(), R.color.colorAppDisabledText);
    }

    @Test
    public void choosingAPaidShopSwitchesTheApp() throws Exception {
        // Shop 2002 gets a subscription ending tomorrow and no trial date, enough to choose it.
        subscribe(server, "2002", "3002", tomorrow(), "");
        HomeActivity home = home();
        ChangeShopActivity change = openChangeShop(home, 2);

        // Position 0 is the current shop, 2001; position 1 is 2002.
        View current = cell(change, 0);
        View other = cell(change, 1);
        assertEquals(View.VISIBLE, current.findViewById(R.id.shopCellTickImageView).getVisibility());
        assertEquals(View.GONE, other.findViewById(R.id.shopCellTickImageView).getVisibility());
        // The default shop adds "(default)" to its code after two spaces.
        assertEquals(change.getString(R.string.change_shop_code) + ": HS01  (" + change.getString(R.string.change_shop_default_shop) + ")",
                ((TextView) current.findViewById(R.id.shopCellCodeText)).getText().toString());
        assertEquals(change.getString(R.string.change_shop_code) + ": HM02", ((TextView) other.findViewById(R.id.shopCellCodeText)).getText().toString());

        // Clicking the usable shop closes the screen at once.
        other.performClick();
        assertTrue(change.isFinishing());
        shadowOf(home).receiveResult(new Intent(home, ChangeShopActivity.class), Activity.RESULT_OK, null);

        // Home now shows the new shop's name.
        assertEquals("Hilltop Market", ((TextView) home.findViewById(R.id.homeShopNameText)).getText().toString());
        // The cart moves to the new shop, takes its currency and starts empty.
        assertEquals("2002", AppGlobal.getInstance().getCart().getShopId());
        assertEquals("ISK", AppGlobal.getInstance().getCart().getCartCurrency());
        assertEquals(0, AppGlobal.getInstance().getCart().getDetails().size());
        // Shop 2002 uses a comma as its decimal point.
        assertEquals(",", AppGlobal.getInstance().getDecimalPoint());
        // The receipt template's company info is the new shop's name.
        assertEquals("Hilltop Market", AppGlobal.getInstance().getReceiptPrintTemplate().getCompanyInfo());
    }

    @Test
    public void aShopWithExpiredSubscriptionAndTrialIsGreyedAndRefused() throws Exception {
        // With the seed as it stands, 2001 has both dates past and 2002 has no subscription, so
        // both are greyed.
        ChangeShopActivity change = openChangeShop(home(), 2);
        View expired = cell(change, 0);
        assertTrue(greyed(expired));
        assertTrue(greyed(cell(change, 1)));

        expired.performClick();
        // A greyed shop is refused with a toast; the screen stays open and the current shop stays
        // 2001.
        assertEquals(change.getString(R.string.change_shop_has_no_valid_subscription), ShadowToast.getTextOfLatestToast());
        assertFalse(change.isFinishing());
        assertEquals("2001", AppGlobal.getInstance().getShop().getShopId());
    }

    @Test
    public void aSubscriptionOrATrialAfterTodayMakesAShopSelectable() throws Exception {
        // 2001's subscription date is past but its trial ends tomorrow; 2002 is the reverse.
        // Either future date makes a shop selectable.
        subscribe(server, "2001", "3001", "2024-03-31", tomorrow());
        subscribe(server, "2002", "3002", tomorrow(), "2023-04-30");
        // Shop 2003 is a copy of 2002 made from its string, so later changes to one do not reach
        // the other.
        server.seed().getJSONArray("shops").put(new JSONObject(server.find("shops", "shop_id", "2002").toString()).put("shop_id", "2003"));
        // Both of its dates are tomorrow, so only the id "-1" can make it greyed.
        subscribe(server, "2003", "-1", tomorrow(), tomorrow());
        // Added to alice's shops, so the list has three entries.
        server.find("users", "user_id", "1001").getJSONArray("shop_ids").put("2003");
        ChangeShopActivity change = openChangeShop(home(), 3);

        assertFalse(greyed(cell(change, 0)));
        assertFalse(greyed(cell(change, 1)));
        // a subscription with id "-1" is none, whatever its dates
        assertTrue(greyed(cell(change, 2)));
    }
}
