/*
 * Tests the receipt printer settings: range checks on paper size and DPI, values kept when the
 * screen is reopened, and a test page sent to a stub network printer. Each test creates a
 * StubNetworkPrinter and stops it afterwards; the port it reports through port() is typed into the
 * ethernet settings. Values are entered through dialogs with fillIn and choose, and handlers are
 * triggered by name with tap. The printer's received bytes are compared with escPosJob applied to
 * the sample receipt bitmap.
 */
package com.taltevik.sale.activity.settings;

import static com.taltevik.sale.AppTestSupport.resetServer;
import static com.taltevik.sale.AppTestSupport.waitFor;
import static com.taltevik.sale.PrintTestSupport.choose;
import static com.taltevik.sale.PrintTestSupport.escPosJob;
import static com.taltevik.sale.PrintTestSupport.fillIn;
import static com.taltevik.sale.PrintTestSupport.openReceiptPrinterSettings;
import static com.taltevik.sale.PrintTestSupport.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.taltevik.sale.PrintTemplateManager;
import com.taltevik.sale.R;
import com.taltevik.sale.stubs.StubNetworkPrinter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The receipt printer's settings (Home → Settings → Receipt printer) and its test page. */
@RunWith(RobolectricTestRunner.class)
public class SettingsReceiptPrinterActivityTest {
    /**
     * The stub network printer; the test page's bytes end up in its jobs list.
     */
    private StubNetworkPrinter printer;

    @Before
    public void setUp() throws Exception {
        resetServer();
        // Built anew for each test, so earlier jobs never carry over.
        printer = new StubNetworkPrinter(0, null);
    }

    @After
    public void tearDown() throws Exception {
        // Stopped after each test, including failed ones.
        printer.stop();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void settingsAreCheckedAndKeptAcrossARestartAndTheTestPagePrints() throws Exception {
        SettingsReceiptPrinterActivity screen = openReceiptPrinterSettings();
        // One-element arrays, because fillIn takes the ids of the fields it fills.
        int[] paper = {R.id.settingsReceiptPrinterPaperSizeEdit};
        int[] dpi = {R.id.settingsReceiptPrinterDPIEdit};

        tap(screen, "paperSizePress");
        // 121 is one above the 120 limit, so the entry must be refused: the dialog stays open and
        // the range toast shows.
        assertFalse(fillIn(screen, paper, "121").isFinishing());
        assertEquals(screen.getString(R.string.settings_receipt_printer_paper_size_must_between_40_120), ShadowToast.getTextOfLatestToast());
        tap(screen, "paperSizePress");
        // 58 is within 40 to 120, so the dialog closes.
        assertTrue(fillIn(screen, paper, "58").isFinishing());
        tap(screen, "printerDPIPress");
        // 99 is one below the DPI minimum of 100.
        assertFalse(fillIn(screen, dpi, "99").isFinishing());
        assertEquals(screen.getString(R.string.settings_receipt_printer_dpi_must_between_100_300), ShadowToast.getTextOfLatestToast());
        tap(screen, "printerDPIPress");
        assertTrue(fillIn(screen, dpi, "150").isFinishing());
        tap(screen, "fontSizePress");
        choose(screen.getString(R.string.large));
        tap(screen, "connectionPress");
        choose(screen.getString(R.string.settings_receipt_printer_connection_ethernet));
        tap(screen, "ipPortPress");
        // The IP and the port go into the two fields in the order their ids are given.
        fillIn(screen, new int[]{R.id.settingsReceiptPrinterIPEdit, R.id.settingsReceiptPrinterPortEdit}, "127.0.0.1", String.valueOf(printer.port()));
        // The screen shows the new paper size before it is reopened.
        assertEquals("58", text(screen, R.id.settingsReceiptPrinterPaperSizeTextView));

        // the next start reads them back
        screen = openReceiptPrinterSettings();
        // Read back by a freshly opened screen, so the values come from storage and not from the
        // old screen.
        assertEquals("58", text(screen, R.id.settingsReceiptPrinterPaperSizeTextView));
        assertEquals("150", text(screen, R.id.settingsReceiptPrinterDPITextView));
        assertEquals(screen.getString(R.string.large), text(screen, R.id.settingsReceiptPrinterFontSizeTextView));
        assertEquals(screen.getString(R.string.settings_receipt_printer_connection_ethernet), text(screen, R.id.settingsReceiptPrinterConnectionTextView));
        // The address and port are joined by " : ".
        assertEquals("127.0.0.1 : " + printer.port(), text(screen, R.id.settingsReceiptPrinterIPPortTextView));
        // With ethernet chosen, only the ethernet section is visible and the Bluetooth one is
        // gone.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.settingsReceiptPrinterEthernetSection).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.settingsReceiptPrinterBTSection).getVisibility());

        // the test page goes to that printer, and the button comes back
        tap(screen, "testButtonPress");
        View button = screen.findViewById(R.id.settingsReceiptPrinterTestButton);
        // While the job is under way, the button shows the printing text.
        assertEquals(screen.getString(R.string.settings_receipt_printer_printing_test_page), ((TextView) button).getText().toString());
        // The button is enabled again once the job is done.
        assertTrue(waitFor(button::isEnabled));
        assertEquals(screen.getString(R.string.settings_receipt_printer_print_job_sent), ShadowToast.getTextOfLatestToast());
        // the printer keeps the job once the app has closed the connection
        assertTrue(waitFor(() -> printer.jobs().size() == 1));
        // The bytes must equal the ESC/POS encoding of the sample receipt bitmap.
        assertArrayEquals(escPosJob(PrintTemplateManager.getReceiptBitmap(PrintTemplateManager.getSampleOrderItem())), printer.jobs().get(0));
    }

    @Test
    public void testPageWithoutAPrinterSaysWhatToSetUp() throws Exception {
        SettingsReceiptPrinterActivity screen = openReceiptPrinterSettings();

        // Bluetooth is the default connection, and no device is chosen yet
        assertEquals(screen.getString(R.string.settings_receipt_printer_not_selected), text(screen, R.id.settingsReceiptPrinterBTDeviceTextView));
        // With Bluetooth and no device chosen, the test page asks for a device instead of
        // printing.
        tap(screen, "testButtonPress");
        assertEquals(screen.getString(R.string.settings_receipt_printer_please_select_bt_device), ShadowToast.getTextOfLatestToast());

        tap(screen, "connectionPress");
        choose(screen.getString(R.string.settings_receipt_printer_connection_ethernet));
        // Ethernet without an address set asks for the ethernet setup instead.
        tap(screen, "testButtonPress");
        assertEquals(screen.getString(R.string.settings_receipt_printer_please_setup_ethernet_printer), ShadowToast.getTextOfLatestToast());
        // A refused test page leaves the button enabled and sends nothing to the printer.
        assertTrue(screen.findViewById(R.id.settingsReceiptPrinterTestButton).isEnabled());
        assertTrue(printer.jobs().isEmpty());
    }
}
