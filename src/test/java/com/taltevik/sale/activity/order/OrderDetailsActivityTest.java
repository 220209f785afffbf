/*
 * Tests an order's details screen against a stub API server that is reset before each test. Fee,
 * customer, comment, custom-field and courier edits go through each row's edit screen, and the
 * test checks both the shown text and the order stored on the server. The status menu paths cover
 * marking an order paid at once, and completing or cancelling it behind a confirmation dialog. A
 * remote print must reach an MQTT subscriber on the shop's topic. The shared OrderScreens helpers
 * open orders, tap rows, start edit screens and save them back.
 */
package com.taltevik.sale.activity.order;

import static com.taltevik.sale.AppTestSupport.resetServer;
import static com.taltevik.sale.AppTestSupport.waitFor;
import static com.taltevik.sale.activity.order.OrderScreens.chooseMenuItem;
import static com.taltevik.sale.activity.order.OrderScreens.open;
import static com.taltevik.sale.activity.order.OrderScreens.save;
import static com.taltevik.sale.activity.order.OrderScreens.shows;
import static com.taltevik.sale.activity.order.OrderScreens.start;
import static com.taltevik.sale.activity.order.OrderScreens.tapRow;
import static com.taltevik.sale.activity.order.OrderScreens.tapText;
import static com.taltevik.sale.activity.order.OrderScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.taltevik.sale.R;
import com.taltevik.sale.activity.ScannerActivity;
import com.taltevik.sale.stubs.ApiServer;
import com.taltevik.sale.stubs.MqttBroker;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** An order's details screen: its edits (each kept on the server), its status menu and remote print. */
@RunWith(RobolectricTestRunner.class)
public class OrderDetailsActivityTest {
    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        server = resetServer();
    }

    /**
     * The order is looked up on the server by its order_id, so each assertion sees what the app
     * actually stored, not only what the screen shows.
     */
    private JSONObject order(String orderId) throws Exception {
        return server.find("orders", "order_id", orderId);
    }

    // Taps the row showing rowText, types the value into the edit screen and saves it.
    private static void edit(OrderDetailsActivity details, int rowText, Class<? extends Activity> screen, int editId, String value) {
        // The row is found by its label text, so a test names the row by the string resource it
        // shows.
        tapRow(details, details.getString(rowText));
        Activity edit = start(details, screen);
        ((EditText) edit.findViewById(editId)).setText(value);
        // Saving returns the edit screen's result to the details screen, which updates its row and
        // the server.
        save(details, edit);
    }

    /**
     * Only opens the status menu and picks an entry; entries that ask for confirmation leave their
     * dialog open for the four-argument overload.
     */
    private static void mark(OrderDetailsActivity details, int entry) {
        details.findViewById(R.id.orderDetailsMarkOrderButton).performClick();
        chooseMenuItem(details.getString(entry));
    }

    // Marks from the status menu and answers the confirmation, which must ask the question.
    private static void mark(OrderDetailsActivity details, int entry, int question, int answer) {
        mark(details, entry);
        // The confirmation is taken as the latest dialog, so nothing else may have opened a dialog
        // after the menu choice.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(details.getString(question), text(confirm.getWindow().getDecorView(), android.R.id.message));
        confirm.getButton(answer).performClick();
    }

    private static boolean showsStatus(OrderDetailsActivity details, int status) {
        // Both must hold, so a matching status text shown while the mark button is still disabled
        // does not count yet.
        return details.findViewById(R.id.orderDetailsMarkOrderButton).isEnabled()
                && details.getString(status).equals(text(details, R.id.orderDetailsOrderStatusText));
    }

    @Test
    public void feeEditsAreKeptAndTheAmountFollows() throws Exception {
        OrderDetailsActivity details = open("7001");
        // The total moves by the change in each fee. Postage of 10 turns $55 into $59, so the
        // seeded postage was 6. A discount of -4.5 gives $56.5, so the old discount was -2. An
        // additional charge of 0 gives $55.5, so the old charge was 1.
        assertTrue(shows(details, "$55"));
        edit(details, R.string.row_postage, EditOrderDetailsPostageActivity.class, R.id.editOrderDetailsPostageEdit, "10");
        assertTrue(shows(details, "$59"));
        edit(details, R.string.row_discount, EditOrderDetailsDiscountActivity.class, R.id.editOrderDetailsDiscountEdit, "-4.5");
        assertTrue(shows(details, "$56.5"));
        edit(details, R.string.row_additional_charge, EditOrderDetailsAdditionalChargeActivity.class, R.id.editOrderDetailsAdditionalChargeEdit, "0");
        assertTrue(shows(details, "$55.5"));

        JSONObject stored = order("7001");
        assertEquals(10.0, stored.getDouble("postage"), 0);
        assertEquals(-4.5, stored.getDouble("discount"), 0);
        assertEquals(0.0, stored.getDouble("additional_charge"), 0);
        // A small tolerance is used here because the stored amount is a sum of decimal fees and
        // may not be exact in floating point.
        assertEquals(55.5, stored.getDouble("amount"), 1e-9);
    }

    @Test
    public void finishedOrdersRefuseFeeEditsButNotOthers() throws Exception {
        // completed, canceled, refunded
        for (String orderId : new String[]{"7003", "7004", "7005"}) {
            OrderDetailsActivity details = open(orderId);
            for (int row : new int[]{R.string.row_postage, R.string.row_discount, R.string.row_additional_charge}) {
                tapRow(details, details.getString(row));
                // Tapping a fee row of a finished order must start no edit screen; the order id is
                // the failure message so the failing order can be told apart.
                assertNull(orderId, shadowOf(details).getNextStartedActivity());
            }
            tapRow(details, details.getString(R.string.row_customer_name));
            // The customer name row still opens its editor, so only fee rows are locked on
            // finished orders.
            assertEquals(EditOrderDetailsCustomerNameActivity.class.getName(), shadowOf(details).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void customerTextsAndACustomFieldAreKeptAndShown() throws Exception {
        OrderDetailsActivity details = open("7001");
        edit(details, R.string.row_customer_name, EditOrderDetailsCustomerNameActivity.class, R.id.editOrderDetailsCustomerNameEdit, "Lena Fischer");
        edit(details, R.string.row_phone, EditOrderDetailsPhoneActivity.class, R.id.editOrderDetailsPhoneEdit, "555-0105");
        edit(details, R.string.row_address, EditOrderDetailsAddressActivity.class, R.id.editOrderDetailsAddressEdit, "7 Pier Street");
        edit(details, R.string.row_customer_comment, EditOrderDetailsCustomerCommentActivity.class, R.id.editOrderDetailsCustomerCommentEdit, "Ring twice.");
        edit(details, R.string.row_seller_comment, EditOrderDetailsSellerCommentActivity.class, R.id.editOrderDetailsSellerCommentEdit, "Paid in cash.");
        // the custom field row: header, 2 lines, fees, 1 tax, amount, shipping, name/phone, then the gift message
        ListView list = details.findViewById(R.id.orderDetailsListView);
        list.performItemClick(list.getAdapter().getView(8, null, list), 8, 8);
        EditOrderDetailsCustomFieldActivity field = start(details, EditOrderDetailsCustomFieldActivity.class);
        EditText value = field.findViewById(R.id.editOrderDetailsCustomFieldEdit);
        // The edit screen starts with the field's current value from the seed.
        assertEquals("Happy birthday!", value.getText().toString());
        value.setText("Many happy returns!");
        save(details, field);

        JSONObject stored = order("7001");
        String[][] kept = {{"customer_name", "Lena Fischer"}, {"phone", "555-0105"}, {"address", "7 Pier Street"},
                {"order_comment", "Ring twice."}, {"seller_comment", "Paid in cash."}};
        for (String[] pair : kept) {
            assertTrue(pair[1], shows(details, pair[1]));
            assertEquals(pair[1], stored.getString(pair[0]));
        }
        assertTrue(shows(details, "Many happy returns!"));
        // The order has one custom field, so index 0 is the gift message just edited.
        assertEquals("Many happy returns!", stored.getJSONArray("custom_fields").getJSONObject(0).getString("value"));
    }

    @Test
    public void courierIsPickedFromTheShopsListWithAScannedTrackingId() throws Exception {
        OrderDetailsActivity details = open("7002");
        tapRow(details, details.getString(R.string.row_courier));
        EditOrderDetailsCourierActivity courier = start(details, EditOrderDetailsCourierActivity.class);
        View select = courier.findViewById(R.id.editOrderDetailsCourierSelectButton);
        // The select button is enabled only once the shop's courier list has loaded, so it is
        // polled before being clicked.
        assertTrue(waitFor(select::isEnabled));
        select.performClick();
        chooseMenuItem("Coastline Post");
        tapText(courier, courier.getString(R.string.scan));
        Intent scan = shadowOf(courier).getNextStartedActivity();
        assertEquals(ScannerActivity.class.getName(), scan.getComponent().getClassName());
        // The scanner is not run; its result is handed back directly as if a code had been read.
        shadowOf(courier).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra(ScannerActivity.EXTRA_SCAN_RESULT, "CP-900311"));
        save(details, courier);

        assertEquals("Coastline Post", text(details, R.id.orderDetailsCourierNameText));
        assertEquals("CP-900311", text(details, R.id.orderDetailsTrackingIdText));
        JSONObject stored = order("7002");
        // Only a courier and a tracking id were entered, yet the stored website matches the chosen
        // courier, so picking from the shop's list also fills in the courier's website.
        assertEquals("https://coastline-post.example", stored.getString("courier_website"));
        assertEquals("CP-900311", stored.getString("tracking_id"));
    }

    @Test
    public void markPaidAtOnceAndCompletedOnceConfirmed() throws Exception {
        OrderDetailsActivity details = open("7002");
        // Marking paid asks nothing, so no dialog is answered before polling for the new status.
        mark(details, R.string.order_order_mark_as_paid);
        assertTrue(waitFor(() -> showsStatus(details, R.string.order_status_value_paid)));
        assertEquals("PAID", order("7002").getString("status"));

        mark(details, R.string.order_order_mark_as_completed, R.string.order_complete_order_is_not_reversible, DialogInterface.BUTTON_POSITIVE);
        assertTrue(waitFor(() -> showsStatus(details, R.string.order_status_value_completed)));
        assertEquals("COMPLETED", order("7002").getString("status"));
        // a completed order can only be refunded
        assertEquals(View.GONE, details.findViewById(R.id.orderDetailsMarkOrderButton).getVisibility());
        assertEquals(View.VISIBLE, details.findViewById(R.id.orderDetailsRefundOrderButton).getVisibility());
    }

    @Test
    public void cancellingAsksFirstAndItsCancelKeepsTheOrder() throws Exception {
        OrderDetailsActivity details = open("7006");
        // The negative button is tested first, so the same order is still placed for the positive
        // case.
        mark(details, R.string.order_order_mark_as_canceled, R.string.order_cancel_order_is_not_reversible, DialogInterface.BUTTON_NEGATIVE);
        // Checked at once without waiting, because declining the dialog must leave status and
        // server unchanged.
        assertTrue(showsStatus(details, R.string.order_status_value_placed));
        assertEquals("PLACED", order("7006").getString("status"));

        mark(details, R.string.order_order_mark_as_canceled, R.string.order_cancel_order_is_not_reversible, DialogInterface.BUTTON_POSITIVE);
        assertTrue(waitFor(() -> showsStatus(details, R.string.order_status_value_cancel)));
        assertEquals("CANCELED", order("7006").getString("status"));
    }

    @Test
    public void remotePrintIsSentToTheShopsMonitors() throws Exception {
        // The subscriber connects before the order is opened and printed, so the print message
        // cannot be sent before anyone listens.
        MqttBroker.start();
        // The nanosecond suffix keeps the client id unique across test runs on the same broker.
        MqttClient monitor = new MqttClient(MqttBroker.url(), "order-test-" + System.nanoTime(), new MemoryPersistence());
        monitor.connect();
        List<String> events = new CopyOnWriteArrayList<>();
        // Payloads are added from the MQTT callback thread, hence the thread-safe list.
        monitor.subscribe("qzs/shop/2001/remotePrintOrder", (topic, message) -> events.add(new String(message.getPayload(), StandardCharsets.UTF_8)));

        OrderDetailsActivity details = open("7001");
        details.findViewById(R.id.orderDetailsPrintButton).performClick();
        chooseMenuItem(details.getString(R.string.order_print_remote_print));
        String sent = details.getString(R.string.order_sent_successfully);
        // The success toast and the delivered message are awaited separately, because the toast
        // does not prove the subscriber has received anything.
        assertTrue(waitFor(() -> sent.equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(waitFor(() -> events.size() == 1));
        // The published JSON carries the order under data, and its order_id names the printed
        // order.
        assertEquals("7001", new JSONObject(events.get(0)).getJSONObject("data").getString("order_id"));
        monitor.disconnect();
        monitor.close();
    }
}
