/*
 * Runs the order monitor over MQTT, reached from home through the monitor menu, with the API
 * server reset before each test and the broker called on before any monitor opens. open() waits
 * until the monitor either shows its list, meaning it is connected, or shows a message. Tests
 * publish orders through the server, the cart or their own MQTT clients. They then read the list,
 * dialogs, toasts, the alert sound and a network receipt printer. tearDown closes any monitor or
 * printer a test left open, so connections do not carry over.
 */
package com.taltevik.sale.activity.monitor;

import static com.taltevik.sale.AppTestSupport.broker;
import static com.taltevik.sale.AppTestSupport.nextStartedActivity;
import static com.taltevik.sale.AppTestSupport.resetServer;
import static com.taltevik.sale.AppTestSupport.signIn;
import static com.taltevik.sale.AppTestSupport.waitFor;
import static com.taltevik.sale.activity.cart.CartTestSupport.addToCart;
import static com.taltevik.sale.activity.cart.CartTestSupport.latestDialog;
import static com.taltevik.sale.activity.cart.CartTestSupport.openCart;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.taltevik.sale.R;
import com.taltevik.sale.ReceiptPrinterSettings;
import com.taltevik.sale.activity.HomeActivity;
import com.taltevik.sale.activity.cart.CartActivity;
import com.taltevik.sale.activity.order.OrderDetailsActivity;
import com.taltevik.sale.data.OrderItem;
import com.taltevik.sale.stubs.ApiServer;
import com.taltevik.sale.stubs.MqttBroker;
import com.taltevik.sale.stubs.StubNetworkPrinter;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The order monitor from the app's start (alice = 1001 at shop 2001) against the stand-in server and
 * Mosquitto on 127.0.0.1:1883.
 */
@RunWith(RobolectricTestRunner.class)
public class MonitorOrderActivityTest {
    /**
     * The preference key under which the monitor keeps its install token for user 1001 at shop
     * 2001; tests read it to act as the same install and remove it to act as a new one.
     */
    private static final String TOKEN_KEY = "installToken_1001_2001";

    private ApiServer server;
    /**
     * The default preferences, the same store that the monitor's switches and the printer settings
     * are read from, so values written here reach the monitor when it opens.
     */
    private SharedPreferences prefs;
    /**
     * The last media player created, set by the create listener: the monitor's alert sound.
     */
    private MediaPlayer sound;
    private MonitorOrderActivity monitor;
    /**
     * Kept so a test can destroy the monitor without pressing back.
     */
    private ActivityController<MonitorOrderActivity> screen;
    /**
     * Set only by tests that print; tearDown stops it.
     */
    private StubNetworkPrinter printer;

    @Before
    public void setUp() throws Exception {
        server = resetServer();
        // Every test connects through the broker, so this runs before any monitor opens.
        broker();
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Robolectric's media player plays only sources made known to it: the app's sound.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + RuntimeEnvironment.getApplication().getPackageName() + "/" + R.raw.notification),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sound = player);
    }

    @After
    public void tearDown() throws Exception {
        // Null when the test has already closed or destroyed the monitor, so back is never pressed
        // twice.
        if (monitor != null) {
            monitor.onBackPressed(); // ends its MQTT connection and timer
        }
        if (printer != null) {
            printer.stop();
        }
    }

    // Home → Monitor → the entry → the order monitor, once it is connected (or shows a message).
    private MonitorOrderActivity open(int entry) throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, signIn("1001", "alice2024")).setup().get();
        home.monitorButtonPress(null);
        MonitorItemActivity items = Robolectric.buildActivity(MonitorItemActivity.class, nextStartedActivity(home)).setup().get();
        items.findViewById(entry).performClick();
        // The controller is kept so screen.destroy() can be called later.
        screen = Robolectric.buildActivity(MonitorOrderActivity.class, nextStartedActivity(items)).setup();
        monitor = screen.get();
        // Either the list is visible, or the message is neither connecting nor loading, which
        // means an error text is showing. The result is not asserted, so each test checks which
        // outcome it got.
        waitFor(() -> list().getVisibility() == View.VISIBLE || !message().equals(monitor.getString(R.string.monitor_order_connecting)) && !message().equals(monitor.getString(R.string.loading)));
        return monitor;
    }

    private void close() {
        monitor.onBackPressed();
        // Cleared so tearDown does not press back again.
        monitor = null;
    }

    private ListView list() {
        return monitor.findViewById(R.id.monitorOrderListView);
    }

    private String message() {
        return ((TextView) monitor.findViewById(R.id.loadingIndicatorTitleText)).getText().toString();
    }

    private String title() {
        return ((TextView) monitor.findViewById(R.id.monitorOrderTitle)).getText().toString();
    }

    // The text of the list's first order row.
    private String firstRow() {
        // Position 2 is the first order row: with no orders the adapter counts 2, and one order
        // makes 3, the count the tests wait for.
        View row = list().getAdapter().getView(2, null, list());
        return ((TextView) row.findViewById(R.id.monitorOrderCellIDText)).getText() + " " + ((TextView) row.findViewById(R.id.monitorOrderCellProcessedText)).getText();
    }

    private void clickDialogButton() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main-thread work that the click posted, such as stopping the sound or
        // finishing, before the test checks it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String latestDialogMessage() {
        // With no dialog yet, or one without a message view, this gives an empty string, so waits
        // can keep comparing without meeting a null.
        TextView message = ShadowDialog.getLatestDialog() == null ? null : ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    // An order of shop 2001 in the stand-in's data.
    private String shopOrder() throws Exception {
        // Takes the first order of shop 2001 in the seed, and fails with a clear message if the
        // seed has none.
        JSONArray orders = server.seed().getJSONArray("orders");
        for (int i = 0; i < orders.length(); i++) {
            if (orders.getJSONObject(i).getString("shop_id").equals("2001")) {
                return orders.getJSONObject(i).getString("order_id");
            }
        }
        throw new AssertionError("no order of shop 2001 in the seed");
    }

    // A network receipt printer set up as the settings screen keeps it.
    private void printerAt(int port) {
        ReceiptPrinterSettings settings = new ReceiptPrinterSettings();
        // Loaded first so the other stored printer settings are kept when this writes back.
        settings.loadData(prefs);
        // An ethernet printer on the loopback address at the given port; persistData stores it
        // where the monitor reads it.
        settings.setConnection(ReceiptPrinterSettings.CONNECTION_ETHERNET);
        settings.setIpAddress("127.0.0.1");
        settings.setPort(String.valueOf(port));
        settings.persistData(prefs);
    }

    @Test
    public void orderPlacedThroughTheCartIsListedAlertedAndItsReceiptPrinted() throws Exception {
        // The port the printer listens on is read from it rather than fixed.
        printer = new StubNetworkPrinter(0, null);
        printerAt(printer.port());
        // Printing is turned on in the preferences before opening, so the switch starts on.
        prefs.edit().putBoolean("monitorOrderPrint", true).commit();
        open(R.id.monitorItemNewOrderButton);
        assertEquals(monitor.getString(R.string.monitor_item_monitor_new_order), title());

        CartActivity cart = openCart();
        addToCart(cart, "espresso", "Espresso Beans 1 kg", "1");
        cart.submitButtonPress(null);
        // Confirms the order dialog, placing the order that the monitor should then hear of.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        String newOrder = monitor.getString(R.string.monitor_order_new_order_message);
        // 3 is the 2 leading positions plus the new order, and the alert dialog must show the
        // new-order text.
        assertTrue(waitFor(() -> list().getCount() == 3 && newOrder.equals(latestDialogMessage())));
        JSONArray orders = server.seed().getJSONArray("orders");
        // The newest order in the server's data is the one just placed.
        assertTrue(firstRow().contains(orders.getJSONObject(orders.length() - 1).getString("order_id")));
        assertTrue(sound.isPlaying());
        // The receipt is printed once, and the row then shows the printed mark.
        assertTrue(waitFor(() -> printer.jobs().size() == 1 && firstRow().contains(monitor.getString(R.string.monitor_order_printed))));

        clickDialogButton();
        // Confirming the alert stops the sound.
        assertFalse(sound.isPlaying());
    }

    @Test
    public void remotePrintAskedFromAnOrdersDetailsIsPrintedByTheMonitor() throws Exception {
        printer = new StubNetworkPrinter(0, null);
        printerAt(printer.port());
        prefs.edit().putBoolean("monitorOrderPrint", true).commit();
        open(R.id.monitorItemRemotePrintRequestButton);
        assertEquals(monitor.getString(R.string.monitor_item_monitor_remote_print_request), title());

        // the order's details as the order search opens them
        Intent show = new Intent(monitor, OrderDetailsActivity.class).putExtra("orderItem", new OrderItem(server.find("orders", "order_id", "7002")));
        // The details screen is built from an intent carrying the order, as the search would open
        // it.
        OrderDetailsActivity details = Robolectric.buildActivity(OrderDetailsActivity.class, show).setup().get();
        details.findViewById(R.id.orderDetailsPrintButton).performClick();
        // The print button opens a menu, and the remote-print item, matched here by its title,
        // sends the request the monitor listens for.
        details.onContextItemSelected(new RoboMenuItem().setTitle(details.getString(R.string.order_print_remote_print)));

        String request = monitor.getString(R.string.monitor_order_new_remote_print_request);
        assertTrue(waitFor(() -> list().getCount() == 3 && request.equals(latestDialogMessage())));
        // The listed row is order 7002, whose receipt the monitor then prints.
        assertTrue(firstRow().contains("7002"));
        assertTrue(waitFor(() -> printer.jobs().size() == 1));
    }

    @Test
    public void openingAListedOrderWarnsFirstAndTakesBackItsNewStatus() throws Exception {
        // Alerts are off, so the order below is listed without sound.
        prefs.edit().putBoolean("monitorOrderAlert", false).commit();
        open(R.id.monitorItemNewOrderButton);
        String orderId = shopOrder();
        // The server publishes the order's id on shop 2001's new-order topic.
        server.publish("2001", "newOrder", orderId);
        assertTrue(waitFor(() -> list().getCount() == 3));
        assertFalse(sound.isPlaying());

        // Position 2, the first order row.
        list().performItemClick(null, 2, 2);
        assertEquals(monitor.getString(R.string.monitor_order_leave_warning), latestDialogMessage());
        clickDialogButton();
        // After the warning is confirmed, the details screen is started with the order.
        Intent details = nextStartedActivity(monitor);
        OrderItem order = (OrderItem) details.getSerializableExtra("orderItem");
        assertEquals(orderId, order.getOrderId());

        order.setStatus("COMPLETED");
        // The details screen's result, carrying the changed order, is delivered by hand, and the
        // row must show the new status.
        shadowOf(monitor).receiveResult(details, Activity.RESULT_OK, new Intent().putExtra("orderItem", order));
        View row = list().getAdapter().getView(2, null, list());
        assertEquals(monitor.getString(R.string.order_status_value_completed), ((TextView) row.findViewById(R.id.monitorOrderCellStatusText)).getText().toString());
    }

    @Test
    public void alertAndPrintSwitchesAreKeptAcrossStarts() throws Exception {
        // A printer must be set for the print switch to turn on; nothing has to listen on this
        // port.
        printerAt(9100);
        open(R.id.monitorItemNewOrderButton);
        Switch alert = monitor.findViewById(R.id.monitorOrderAlertSwitch);
        Switch print = monitor.findViewById(R.id.monitorOrderPrintSwitch);
        // Defaults: alert on, print off.
        assertTrue(alert.isChecked());
        assertFalse(print.isChecked());
        alert.performClick();
        print.performClick();
        // Closed with back, then reopened below on the other topic.
        close();

        open(R.id.monitorItemRemotePrintRequestButton);
        // Both switches keep the values set before closing, so they are not stored per topic.
        assertFalse(((Switch) monitor.findViewById(R.id.monitorOrderAlertSwitch)).isChecked());
        assertTrue(((Switch) monitor.findViewById(R.id.monitorOrderPrintSwitch)).isChecked());
    }

    @Test
    public void printingStaysOffWithoutAReceiptPrinter() throws Exception {
        // The stored print setting is on, but no receipt printer is set up.
        prefs.edit().putBoolean("monitorOrderPrint", true).commit();
        open(R.id.monitorItemNewOrderButton);
        Switch print = monitor.findViewById(R.id.monitorOrderPrintSwitch);
        assertFalse(print.isChecked());

        print.performClick();
        // Turning it on is refused, and a dialog asks for a receipt printer to be set up.
        assertFalse(print.isChecked());
        assertEquals(monitor.getString(R.string.order_print_setup_receipt_printer), latestDialogMessage());
    }

    @Test
    public void aMonitorClosedOtherThanByBackReleasesItsSound() throws Exception {
        open(R.id.monitorItemNewOrderButton);
        // Destroyed directly instead of through back.
        screen.destroy();
        // Cleared so tearDown does not touch a destroyed monitor.
        monitor = null;

        // END is the state a released player reaches.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(sound).getState());
    }

    @Test
    public void installTokenIsKeptPerUserAndShopAndANewInstallPastTheLimitIsRefused() throws Exception {
        open(R.id.monitorItemNewOrderButton);
        assertTrue(list().getVisibility() == View.VISIBLE);
        // The token saved by the first open.
        String token = prefs.getString(TOKEN_KEY, "");
        close();
        open(R.id.monitorItemRemotePrintRequestButton);
        assertTrue(list().getVisibility() == View.VISIBLE);
        // Reopening reuses the stored token instead of registering another install.
        assertEquals(token, prefs.getString(TOKEN_KEY, ""));
        JSONArray installs = server.seed().getJSONArray("monitor_installs");
        assertEquals(2, installs.length()); // the seed's till and this install, of a limit of 2
        // The second install record holds this app's token.
        assertEquals(token, installs.getJSONObject(1).getString("install_token"));
        close();

        prefs.edit().remove(TOKEN_KEY).commit(); // the app installed afresh
        // With the token gone the server sees a new install past the limit of 2, and the monitor
        // shows the limit message with the list hidden.
        open(R.id.monitorItemNewOrderButton);
        assertEquals(monitor.getString(R.string.monitor_order_install_limit), message());
        assertEquals(View.GONE, list().getVisibility());
    }

    @Test
    public void lostBrokerConnectionShowsDisconnected() throws Exception {
        open(R.id.monitorItemNewOrderButton);
        assertTrue(list().getVisibility() == View.VISIBLE);

        // The broker drops the app's connection when another client logs in under its client id.
        MqttClient other = new MqttClient(MqttBroker.url(), "GID_ALL@@@" + prefs.getString(TOKEN_KEY, ""), new MemoryPersistence());
        other.connect(new MqttConnectOptions());
        try {
            // The monitor hides its list on losing the connection.
            assertTrue(waitFor(() -> list().getVisibility() == View.GONE));
            assertEquals(monitor.getString(R.string.monitor_order_disconnected), message());
            assertEquals(monitor.getString(R.string.monitor_order_disconnected), latestDialogMessage());
            // The disconnect also raises the alert dialog and plays the sound.
            assertTrue(sound.isPlaying());
            clickDialogButton();
            // Confirming the dialog closes the monitor.
            assertTrue(monitor.isFinishing());
        } finally {
            // Disconnected in finally so the extra client never outlives the test.
            other.disconnect();
            other.close();
        }
    }

    @Test
    public void anUnreadableMessageIsToldAndTheMonitorStaysConnected() throws Exception {
        open(R.id.monitorItemNewOrderButton);
        MqttClient other = new MqttClient(MqttBroker.url(), "unreadable-sender", new MemoryPersistence());
        other.connect();
        try {
            // A payload that is not JSON, on shop 2001's new-order topic.
            other.publish("qzs/shop/2001/newOrder", new MqttMessage("not json".getBytes()));
            String failed = monitor.getString(R.string.monitor_order_failed_to_receive_data);
            assertTrue(waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast())));
            // A valid order after it is still listed, so the connection stayed up.
            server.publish("2001", "newOrder", shopOrder());
            assertTrue(waitFor(() -> list().getCount() == 3));
        } finally {
            other.disconnect();
            other.close();
        }
    }

    @Test
    public void connectionUserNameAndPasswordAreBuiltFromTheKeyAndSecret() throws Exception {
        // Built but not set up, so no lifecycle method runs; the instance is needed only to create
        // the inner class.
        MonitorOrderActivity activity = Robolectric.buildActivity(MonitorOrderActivity.class).get();
        // The arguments are the instance id, key, secret and client id; the user name uses the
        // first two.
        MqttConnectOptions options = activity.new ConnectionOptionWrapper("instance-1", "key-2001", "secret-2001",
                "GID_ALL@@@0b1c2d3e-4f50-6172-8394-a5b6c7d8e9f0").getMqttConnectOptions();
        // A fixed prefix, then the key, then the instance id, joined by bars.
        assertEquals("DeviceCredential|key-2001|instance-1", options.getUserName());
        assertEquals("enqTvYuew8Bi6HF1K/8RKlQxwp1=", new String(options.getPassword())); // Base64(HmacSHA1(secret, client id))
        // A clean session, so the broker keeps no state for this client between connections.
        assertTrue(options.isCleanSession());
    }
}
