/*
 * Drives an order's refund flow through the real screens under Robolectric, against a stub API
 * server that is reset before each test. Each test opens an order with OrderScreens.open, clicks
 * through to the refund list, and builds each next screen from the intent its parent fired. Child
 * results go back to the parent through save or returnResult, because the screens are built by
 * hand rather than launched. Assertions read the list rows from the adapter and the records the
 * stub server holds. Some tests first change server records to force a failed load or a bad
 * amount.
 */
package com.taltevik.sale.activity.order;

import static com.taltevik.sale.AppTestSupport.resetServer;
import static com.taltevik.sale.AppTestSupport.waitFor;
import static com.taltevik.sale.activity.order.OrderScreens.open;
import static com.taltevik.sale.activity.order.OrderScreens.returnResult;
import static com.taltevik.sale.activity.order.OrderScreens.save;
import static com.taltevik.sale.activity.order.OrderScreens.start;
import static com.taltevik.sale.activity.order.OrderScreens.tapText;
import static com.taltevik.sale.activity.order.OrderScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.taltevik.sale.R;
import com.taltevik.sale.stubs.ApiServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Refunds of an order: made (within the screen's and the server's limits), listed, their notes edited. */
@RunWith(RobolectricTestRunner.class)
public class OrderRefundTest {
    /**
     * The stub server for the current test; tests edit its records through find to set up
     * failures, and read back what the app stored.
     */
    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        // Each test relies on the seed values, such as order 7003 having no refund and belonging
        // to shop 2001, so the server is reset before every test.
        server = resetServer();
    }

    // Types a refund's amount and notes and taps Save; returns whether the toast then says the message.
    private static boolean refused(CreateOrderDetailsRefundActivity create, String amount, int message) {
        ((EditText) create.findViewById(R.id.createOrderDetailsRefundAmountEdit)).setText(amount);
        ((EditText) create.findViewById(R.id.createOrderDetailsRefundNotesEdit)).setText("Broken cup.");
        // Save runs its checks at once; a refused refund shows a toast.
        create.findViewById(R.id.createOrderDetailsRefundSaveButton).performClick();
        // Polls until the latest toast is the expected message. The screen must also still be
        // open, so the caller can reuse the same create screen for its next attempt.
        return waitFor(() -> create.getString(message).equals(ShadowToast.getTextOfLatestToast())) && !create.isFinishing();
    }

    @Test
    public void refundIsMadeListedAndItsNotesEdited() throws Exception {
        // completed order 7003 ($48) has no refund yet
        OrderDetailsActivity details = open("7003");
        // The click makes the details screen fire an intent; start reads that intent, checks its
        // target class and builds the refund list from it.
        details.findViewById(R.id.orderDetailsRefundOrderButton).performClick();
        OrderDetailsRefundActivity refunds = start(details, OrderDetailsRefundActivity.class);
        String none = refunds.getString(R.string.order_no_refund_records);
        // The list loads in the background, so this polls. The empty state is shown in the loading
        // indicator's title, not as a row.
        assertTrue(waitFor(() -> none.equals(text(refunds, R.id.loadingIndicatorTitleText))));

        // tapText finds the view showing the Add text and climbs to the nearest parent with a
        // click listener.
        tapText(refunds, refunds.getString(R.string.add));
        CreateOrderDetailsRefundActivity create = start(refunds, CreateOrderDetailsRefundActivity.class);
        // An empty amount is refused before any limit check.
        assertTrue(refused(create, "", R.string.order_enter_refund_amount));
        // 48.01 is one cent over the order's $48 total, so it must be refused.
        assertTrue(refused(create, "48.01", R.string.order_failed_added_refund_exceed_amount));
        ((EditText) create.findViewById(R.id.createOrderDetailsRefundAmountEdit)).setText("12.5");
        // The notes "Broken cup." typed by refused are still in their field, which is why the row
        // below shows them. save waits for the screen to finish and passes its result to the list.
        save(refunds, create);
        ListView list = refunds.findViewById(R.id.orderDetailsRefundListView);
        assertEquals(1, list.getCount());
        // A null convertView makes the adapter build a fresh row, so this reads the current data
        // and not a recycled view.
        View row = list.getAdapter().getView(0, null, list);
        // The amount cell shows the localized "refund" label, a space, then the amount as entered,
        // e.g. "Refund 12.5" in English.
        assertEquals(refunds.getString(R.string.order_refund) + " 12.5", text(row, R.id.orderRefundAmountText));
        assertEquals("Broken cup.", text(row, R.id.orderRefundNotesText));

        // Clicking the row makes the list start the edit screen with that refund.
        list.performItemClick(row, 0, 0);
        EditOrderDetailsRefundActivity edit = start(refunds, EditOrderDetailsRefundActivity.class);
        ((EditText) edit.findViewById(R.id.editOrderDetailsRefundNotesEdit)).setText("Broken cup, photo sent.");
        save(refunds, edit);
        // Row 0 is rebuilt from the adapter after the edit's result, so the new notes prove the
        // list reloaded.
        assertEquals("Broken cup, photo sent.", text(list.getAdapter().getView(0, null, list), R.id.orderRefundNotesText));

        // back on the details screen the order shows as refunded, as the server has it
        refunds.onBackPressed();
        // onBackPressed only finishes the list; the details screen sees its result only once
        // returnResult hands it over.
        returnResult(details, refunds);
        assertEquals(details.getString(R.string.order_status_value_refunded), text(details, R.id.orderDetailsOrderStatusText));
        // The server's own order record must have moved to REFUNDED, not just the screen's text.
        assertEquals("REFUNDED", server.find("orders", "order_id", "7003").getString("status"));
        JSONObject stored = server.find("refunds", "order_id", "7003");
        // A delta of 0 works because 12.5 is exact in binary floating point.
        assertEquals(12.5, stored.getDouble("refund_amount"), 0);
        assertEquals("Broken cup, photo sent.", stored.getString("notes"));
    }

    @Test
    public void aRefundMadeAfterTheListFailedToLoadIsListed() throws Exception {
        OrderDetailsActivity details = open("7003");
        details.findViewById(R.id.orderDetailsRefundOrderButton).performClick();
        // With the order moved to shop 2002, loading its refunds for alice's shop fails, as the
        // wait below expects.
        server.find("orders", "order_id", "7003").put("shop_id", "2002");
        OrderDetailsRefundActivity refunds = start(details, OrderDetailsRefundActivity.class);
        String failed = refunds.getString(R.string.failed_to_load);
        assertTrue(waitFor(() -> failed.equals(text(refunds, R.id.loadingIndicatorTitleText))));
        // Put back before adding, so the save and the following reload go through.
        server.find("orders", "order_id", "7003").put("shop_id", "2001");

        tapText(refunds, refunds.getString(R.string.add));
        CreateOrderDetailsRefundActivity create = start(refunds, CreateOrderDetailsRefundActivity.class);
        ((EditText) create.findViewById(R.id.createOrderDetailsRefundAmountEdit)).setText("12.5");
        save(refunds, create);
        // One row means the list reloads after a save even though its first load failed.
        assertEquals(1, ((ListView) refunds.findViewById(R.id.orderDetailsRefundListView)).getCount());
    }

    @Test
    public void anOrderTakesThreeRefundsAtMost() throws Exception {
        // refunded order 7005 ($27) has three refunds ($12); its records open from the footer
        OrderDetailsActivity details = open("7005");
        // Order 7005 opens its records from the text in the refund section, not from the refund
        // button.
        tapText(details.findViewById(R.id.orderDetailsRefundSection), details.getString(R.string.row_refund_records));
        OrderDetailsRefundActivity refunds = start(details, OrderDetailsRefundActivity.class);
        ListView list = refunds.findViewById(R.id.orderDetailsRefundListView);
        // The adapter is null until the first load ends, so it is checked before getCount.
        assertTrue(waitFor(() -> list.getAdapter() != null && list.getCount() == 3));
        tapText(refunds, refunds.getString(R.string.add));
        // $1 fits in what is left of the order ($27 − $12 = $15), so only the three-refund limit
        // can refuse it.
        assertTrue(refused(start(refunds, CreateOrderDetailsRefundActivity.class), "1", R.string.order_max_number_refund_records_reached));
        // The whole refunds array of the seed still has three entries, so the refused attempt
        // stored nothing.
        assertEquals(3, server.seed().getJSONArray("refunds").length());
    }

    @Test
    public void aRefundWithoutItsAmountFailsTheListInsteadOfShowingZero() throws Exception {
        // A JSON null amount on one of order 7005's refunds must make the whole load fail, rather
        // than show that row as 0.
        server.find("refunds", "order_refund_id", "9502").put("refund_amount", JSONObject.NULL);
        OrderDetailsActivity details = open("7005");
        tapText(details.findViewById(R.id.orderDetailsRefundSection), details.getString(R.string.row_refund_records));
        OrderDetailsRefundActivity refunds = start(details, OrderDetailsRefundActivity.class);
        String failed = refunds.getString(R.string.failed_to_load);
        // The failure shows in the loading indicator's title, the same place as the empty state.
        assertTrue(waitFor(() -> failed.equals(text(refunds, R.id.loadingIndicatorTitleText))));
    }
}
