/*
 * Tests each entry of an order's print menu against stub printers, using a stub API server that is
 * reset before each test. The helpers tap the print button by its handler's name and pick a menu
 * entry. They read the screen's own order item, so expected output is rendered from the same data
 * the app printed. The system printer must produce a PDF job, and the network and Bluetooth
 * receipt printers must receive the same bytes as the ESC/POS job built from the receipt bitmap.
 * The built-in printer must get one bitmap, and the failure cases must show their dialog or toast.
 */
package com.taltevik.sale.activity.order;

import static com.taltevik.sale.AppTestSupport.resetServer;
import static com.taltevik.sale.AppTestSupport.waitFor;
import static com.taltevik.sale.PrintTestSupport.choose;
import static com.taltevik.sale.PrintTestSupport.escPosJob;
import static com.taltevik.sale.PrintTestSupport.fillIn;
import static com.taltevik.sale.PrintTestSupport.openReceiptPrinterSettings;
import static com.taltevik.sale.PrintTestSupport.tap;
import static com.taltevik.sale.activity.order.OrderScreens.open;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.taltevik.sale.PrintTemplateManager;
import com.taltevik.sale.R;
import com.taltevik.sale.activity.settings.SettingsReceiptPrinterActivity;
import com.taltevik.sale.activity.settings.SettingsReceiptPrinterBTDevicesActivity;
import com.taltevik.sale.data.OrderItem;
import com.taltevik.sale.stubs.ApiServer;
import com.taltevik.sale.stubs.StubBuiltInPrinter;
import com.taltevik.sale.stubs.StubNetworkPrinter;
import com.taltevik.sale.stubs.StubPrintManager;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

/** The print menu of an order's details screen (order 7001 of alice's shop), on each kind of printer. */
@RunWith(RobolectricTestRunner.class)
public class OrderPrintTest {
    private static final String ORDER = "7001";
    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        server = resetServer();
    }

    /**
     * The handler is named as a string, so renaming printOrderButtonPress breaks this without a
     * compile error.
     */
    private static void print(OrderDetailsActivity details, int entry) {
        tap(details, "printOrderButtonPress");
        choose(details.getString(entry));
    }

    private static OrderItem shownOrder(OrderDetailsActivity details) {
        // The field is read by name, so it must keep the name orderItem.
        return ReflectionHelpers.getField(details, "orderItem");
    }

    // The printer's answer shows, and the print button is back.
    private static void assertAnswered(OrderDetailsActivity details, int message) {
        Button button = details.findViewById(R.id.orderDetailsPrintButton);
        // The button is disabled while a job runs, so its return to enabled marks the end. Only
        // then are the toast and the restored label checked.
        assertTrue(waitFor(button::isEnabled));
        assertEquals(details.getString(message), ShadowToast.getTextOfLatestToast());
        assertEquals(details.getString(R.string.order_print), button.getText().toString());
    }

    private static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void systemPrinterPrintsTheInvoiceAsPdf() throws Exception {
        OrderDetailsActivity details = open(ORDER);

        print(details, R.string.order_print_system_printer);

        List<StubPrintManager.Job> jobs = StubPrintManager.jobs();
        assertEquals(1, jobs.size());
        // The job is listed at once but written later, so only its finished flag is polled.
        assertTrue(waitFor(() -> jobs.get(0).finished));
        assertEquals("#" + ORDER, jobs.get(0).name);
        assertNull(jobs.get(0).failure);
        // The invoice is rendered again at the same size the print path uses. Its page count and
        // width must then match the PDF the job wrote.
        int pages = PrintTemplateManager.getInvoiceBitmap(shownOrder(details), 1680, 2376).size();
        try (PDDocument pdf = Loader.loadPDF(jobs.get(0).file)) {
            assertEquals(pages, pdf.getNumberOfPages());
            assertEquals(1680, pdf.getPage(0).getMediaBox().getWidth(), 0);
        }
    }

    @Test
    public void receiptGoesToTheNetworkPrinterSetUpInSettings() throws Exception {
        // The stub keeps each received job in memory and, by its second argument, in a file under
        // the print directory. Its actual port is read back with port().
        StubNetworkPrinter printer = new StubNetworkPrinter(0, new File(StubPrintManager.printDir(), "receipt-jobs.bin"));
        try {
            SettingsReceiptPrinterActivity settings = openReceiptPrinterSettings();
            tap(settings, "connectionPress");
            choose(settings.getString(R.string.settings_receipt_printer_connection_ethernet));
            int[] fields = {R.id.settingsReceiptPrinterIPEdit, R.id.settingsReceiptPrinterPortEdit};
            tap(settings, "ipPortPress");
            // A host name is refused as an address: the edit screen stays open and a toast names
            // the bad IP.
            assertFalse(fillIn(settings, fields, "printer.local", "9100").isFinishing());
            assertEquals(settings.getString(R.string.settings_receipt_printer_network_ip_invalid), ShadowToast.getTextOfLatestToast());
            tap(settings, "ipPortPress");
            // The port uses letter O in place of zeros, so it is not a number and is refused the
            // same way.
            assertFalse(fillIn(settings, fields, "127.0.0.1", "91OO").isFinishing());
            assertEquals(settings.getString(R.string.settings_receipt_printer_network_port_invalid), ShadowToast.getTextOfLatestToast());
            tap(settings, "ipPortPress");
            assertTrue(fillIn(settings, fields, "127.0.0.1", String.valueOf(printer.port())).isFinishing());

            // opening the order starts the app again, which reads the address back from the preferences
            OrderDetailsActivity details = open(ORDER);
            print(details, R.string.order_print_receipt_printer);
            Button button = details.findViewById(R.id.orderDetailsPrintButton);
            // While the job runs, the button shows the printing label and cannot be pressed again.
            assertEquals(details.getString(R.string.order_printing), button.getText().toString());
            assertFalse(button.isEnabled());

            assertAnswered(details, R.string.order_print_job_sent);
            // the printer keeps the job once the app has closed the connection
            assertTrue(waitFor(() -> printer.jobs().size() == 1));
            // The bytes must match the ESC/POS job built from the receipt bitmap of the order as
            // shown.
            assertArrayEquals(escPosJob(PrintTemplateManager.getReceiptBitmap(shownOrder(details))), printer.jobs().get(0));
        } finally {
            printer.stop();
        }
    }

    @Test
    public void receiptGoesToThePairedBluetoothPrinterPickedInSettings() throws Exception {
        // Connecting needs these runtime permissions, and the adapter must be on with paired
        // devices before the settings screen lists them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice headset = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:11:22:AA:BB:CC");
        shadowOf(headset).setName("Headset");
        shadowOf(printer).setName("Receipt printer");
        shadowOf(adapter).setBondedDevices(new LinkedHashSet<>(List.of(headset, printer)));

        // Bluetooth is the default connection: pick the printer among the paired devices
        SettingsReceiptPrinterActivity settings = openReceiptPrinterSettings();
        tap(settings, "btDevicePress");
        ShadowActivity.IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
        SettingsReceiptPrinterBTDevicesActivity devices = Robolectric.buildActivity(SettingsReceiptPrinterBTDevicesActivity.class, started.intent).setup().get();
        ListView list = devices.findViewById(R.id.settingsReceiptPrinterBTDeviceListView);
        assertEquals(2, list.getCount());
        // The order of the paired devices in the list is not assumed, so the printer's row is
        // found by identity.
        int row = list.getItemAtPosition(0) == printer ? 0 : 1;
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        assertTrue(devices.isFinishing());
        // The device screen's result is passed back by hand, since the two screens were built
        // separately.
        shadowOf(settings).receiveResult(started.intent, shadowOf(devices).getResultCode(), null);
        assertEquals(printer.getAddress(), ((TextView) settings.findViewById(R.id.settingsReceiptPrinterBTDeviceTextView)).getText().toString());

        // opening the order starts the app again, which reads the chosen printer back from the preferences
        OrderDetailsActivity details = open(ORDER);
        byte[] expected = escPosJob(PrintTemplateManager.getReceiptBitmap(shownOrder(details)));
        // the printer end of the RFCOMM socket reads what the app writes
        BluetoothSocket socket = printer.createRfcommSocketToServiceRecord(UUID.randomUUID());
        AtomicReference<byte[]> received = new AtomicReference<>();
        Thread reader = new Thread(() -> {
            try {
                InputStream in = shadowOf(socket).getOutputStreamSink();
                received.set(in.readNBytes(expected.length));
            } catch (Exception ignored) {
            }
        });
        reader.start();
        print(details, R.string.order_print_receipt_printer);

        assertAnswered(details, R.string.order_print_job_sent);
        reader.join(5000);
        assertArrayEquals(expected, received.get());
        // Nothing beyond the expected job may be left unread on the socket.
        assertEquals(0, shadowOf(socket).getOutputStreamSink().available());
    }

    @Test
    public void builtInPrinterOnASunmiDevice() throws Exception {
        // Overriding the brand property makes the app offer its built-in printer. The reset in
        // finally keeps the change from reaching other tests.
        ShadowSystemProperties.override("ro.product.brand", "SUNMI");
        try {
            StubBuiltInPrinter printer = StubBuiltInPrinter.install(RuntimeEnvironment.getApplication());
            OrderDetailsActivity details = open(ORDER);

            print(details, R.string.order_print_local_printer);

            assertEquals(1, printer.printedBitmaps.size());
            assertEquals(PrintTemplateManager.getReceiptBitmap(shownOrder(details)).getWidth(), printer.printedBitmaps.get(0).getWidth());
            // The printer must also feed paper after the bitmap.
            assertTrue(printer.linesFed > 0);
        } finally {
            ShadowSystemProperties.reset();
        }
    }

    @Test
    public void receiptPrinterNotSetUpOrNotReachable() throws Exception {
        StubNetworkPrinter gone = new StubNetworkPrinter(0, null);
        // Stopping the stub at once leaves a port that refuses connections.
        gone.stop();
        // The order is opened before the settings are changed, yet each print below follows the
        // settings as they stand at that moment.
        OrderDetailsActivity details = open(ORDER);
        SettingsReceiptPrinterActivity settings = openReceiptPrinterSettings();

        // Bluetooth without a device
        print(details, R.string.order_print_receipt_printer);
        assertEquals(details.getString(R.string.order_print_setup_receipt_printer), dialogMessage());

        // a network printer without an address
        tap(settings, "connectionPress");
        choose(settings.getString(R.string.settings_receipt_printer_connection_ethernet));
        print(details, R.string.order_print_receipt_printer);
        assertEquals(details.getString(R.string.order_print_setup_receipt_printer), dialogMessage());

        // a network printer that does not answer
        tap(settings, "ipPortPress");
        fillIn(settings, new int[]{R.id.settingsReceiptPrinterIPEdit, R.id.settingsReceiptPrinterPortEdit}, "127.0.0.1", String.valueOf(gone.port()));
        print(details, R.string.order_print_receipt_printer);
        // An unreachable printer gets through the setup check and fails only when sending, so it
        // reports through the toast, not the dialog.
        assertAnswered(details, R.string.order_print_job_failed);
    }

    @Test
    public void remotePrintOfAnOrderTheServerNoLongerHasFails() throws Exception {
        OrderDetailsActivity details = open(ORDER);
        // The screen still holds the order, but the server now files it under another shop, so the
        // remote print request is refused.
        server.find("orders", "order_id", ORDER).put("shop_id", "2002");

        print(details, R.string.order_print_remote_print);

        Button button = details.findViewById(R.id.orderDetailsPrintButton);
        assertTrue(waitFor(button::isEnabled));
        assertEquals(details.getString(R.string.failed_to_send), ShadowToast.getTextOfLatestToast());
    }
}
