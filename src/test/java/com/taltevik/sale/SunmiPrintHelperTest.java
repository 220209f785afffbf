/*
 * Runs the receipt printer's test print while the device brand reads as SUNMI, and checks that the
 * page goes to the built-in printer service. With a service installed, one bitmap of nonzero width
 * is printed and paper is fed. With no service, the press throws nothing and the test button stays
 * enabled. Each test reaches the screen through MainActivity with a saved login, then Home and
 * Settings.
 */
package com.taltevik.sale;

import static com.taltevik.sale.AppTestSupport.nextStartedActivity;
import static com.taltevik.sale.AppTestSupport.resetServer;
import static com.taltevik.sale.AppTestSupport.saveLogin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.taltevik.sale.activity.HomeActivity;
import com.taltevik.sale.activity.MainActivity;
import com.taltevik.sale.activity.settings.SettingsActivity;
import com.taltevik.sale.activity.settings.SettingsReceiptPrinterActivity;
import com.taltevik.sale.stubs.StubBuiltInPrinter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

/** The receipt printer's test print on a SUNMI device, which goes to the built-in printer service. */
@RunWith(RobolectricTestRunner.class)
public class SunmiPrintHelperTest {

    @Before
    public void setUp() throws Exception {
        resetServer();
        // Overridden before any activity starts, so any brand check sees SUNMI from the start.
        ShadowSystemProperties.override("ro.product.brand", "SUNMI");
    }

    @After
    public void tearDown() {
        // Undoes the override so later tests in the same run see the default brand.
        ShadowSystemProperties.reset();
    }

    // Starts the app signed in (MainActivity binds the printer service), then Home → Settings → Receipt printer.
    private SettingsReceiptPrinterActivity openReceiptPrinterSettings() {
        saveLogin("1001", "alice2024");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, nextStartedActivity(main)).setup().get();
        // The click handlers are called directly with a null view instead of being tapped, so none
        // of them may use its view argument.
        home.settingButtonPress(null);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, nextStartedActivity(home)).setup().get();
        settings.receiptSettingsPress(null);
        return Robolectric.buildActivity(SettingsReceiptPrinterActivity.class, nextStartedActivity(settings)).setup().get();
    }

    @Test
    public void testPrintGoesToTheBuiltInPrinter() {
        // Installed before MainActivity starts, so the bind it makes at start can reach this
        // service.
        StubBuiltInPrinter printer = StubBuiltInPrinter.install(RuntimeEnvironment.getApplication());
        SettingsReceiptPrinterActivity screen = openReceiptPrinterSettings();
        // Runs work posted to the main looper, such as a service connection callback, before the
        // print is pressed.
        shadowOf(Looper.getMainLooper()).idle();

        screen.testButtonPress(null);

        assertEquals(1, printer.printedBitmaps.size());
        assertTrue(printer.printedBitmaps.get(0).getWidth() > 0);
        assertTrue(printer.linesFed > 0);
    }

    @Test
    public void testPrintWithoutAPrinterServiceDoesNothing() {
        SettingsReceiptPrinterActivity screen = openReceiptPrinterSettings();
        shadowOf(Looper.getMainLooper()).idle();

        // no service answers: nothing is printed and nothing is thrown
        screen.testButtonPress(null);

        // Staying enabled shows the press did not leave the screen waiting on a printer.
        assertTrue(screen.findViewById(R.id.settingsReceiptPrinterTestButton).isEnabled());
    }
}
