/*
 * Tests the settings screen: changing the language, which ends the process, and the system
 * printer's test page, caught by a stub print manager. exitStatusOf installs a SecurityManager
 * whose checkExit throws, turns System.exit into an exception whose status it returns, and
 * restores the previous manager afterwards. The language test runs for English and Simplified
 * Chinese. It checks the stored preference, then builds a new HomeActivity to see the chosen
 * language on the next start. The printer test opens the spooled file with PDFBox and compares its
 * page count and size to the invoice bitmaps.
 */
package com.taltevik.sale.activity.settings;

import static com.taltevik.sale.AppTestSupport.nextStartedActivity;
import static com.taltevik.sale.AppTestSupport.resetServer;
import static com.taltevik.sale.AppTestSupport.signIn;
import static com.taltevik.sale.AppTestSupport.waitFor;
import static com.taltevik.sale.PrintTestSupport.choose;
import static com.taltevik.sale.PrintTestSupport.openSettings;
import static com.taltevik.sale.PrintTestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.taltevik.sale.PrintTemplateManager;
import com.taltevik.sale.R;
import com.taltevik.sale.activity.HomeActivity;
import com.taltevik.sale.stubs.StubPrintManager;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.security.Permission;
import java.util.List;
import java.util.Locale;

/** Settings from the home screen: the language, and the system printer's test page. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Before
    public void setUp() throws Exception {
        // Only the reset matters here; these tests do not touch the server's records.
        resetServer();
    }

    /**
     * A SecurityException, because checkExit reports a refusal by throwing one. It carries the
     * status passed to System.exit.
     */
    private static class ExitCalled extends SecurityException {
        final int status;

        ExitCalled(int status) {
            this.status = status;
        }
    }

    // Runs the action with System.exit turned into an exception, and returns the exit status.
    private static int exitStatusOf(Runnable action) {
        // Kept so the finally block can put it back, whatever the action does.
        SecurityManager previous = System.getSecurityManager();
        // Both checkPermission overrides are empty, so every other check passes and only exiting
        // throws.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkPermission(Permission perm, Object context) {
            }

            @Override
            public void checkExit(int status) {
                // Throwing here stops the exit and unwinds to the catch below with the status.
                throw new ExitCalled(status);
            }
        });
        try {
            action.run();
        } catch (Throwable t) {
            // The exception may come wrapped as the cause of another, so the whole cause chain is
            // searched.
            for (Throwable cause = t; cause != null; cause = cause.getCause()) {
                if (cause instanceof ExitCalled) {
                    return ((ExitCalled) cause).status;
                }
            }
            // Any failure that is not an exit is rethrown unchanged, so the test reports it as it
            // is.
            throw t;
        } finally {
            System.setSecurityManager(previous);
        }
        // Reaching here means the action returned without calling System.exit.
        fail("System.exit was not called");
        // Never reached because fail throws; the compiler still needs a return value.
        return -1;
    }

    private static String stringIn(Locale locale, int id) {
        // A copy, so changing its locale leaves the application's own configuration as it is.
        Configuration config = new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        config.setLocale(locale);
        // The configuration context resolves the string for the given locale, whatever locale the
        // app has set.
        return RuntimeEnvironment.getApplication().createConfigurationContext(config).getString(id);
    }

    @Test
    public void languageChoiceIsStoredAndTheNextStartShowsIt() throws Exception {
        // Comparing with == below works because both entries are the Locale constants themselves.
        for (Locale locale : new Locale[]{Locale.ENGLISH, Locale.SIMPLIFIED_CHINESE}) {
            // The name each language is listed under in the choice dialog.
            String name = locale == Locale.ENGLISH ? "English" : "简体中文";
            SettingsActivity settings = openSettings();
            tap(settings, "changeLanguagePress");
            choose(name);
            // Choosing a language opens a confirmation that the app will restart.
            AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(settings.getString(R.string.settings_language_app_will_be_restarted_after_language_is_changed),
                    ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());

            // Confirming must exit with status 0; idle runs any work the click posted, in case the
            // exit is called there.
            assertEquals(0, exitStatusOf(() -> {
                confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                shadowOf(Looper.getMainLooper()).idle();
            }));
            assertTrue(settings.isFinishing());
            // The choice is stored as "en" or "zh_CN" under "Language" in the CommonPrefs file.
            assertEquals(locale == Locale.ENGLISH ? "en" : "zh_CN", settings.getSharedPreferences("CommonPrefs", Context.MODE_PRIVATE).getString("Language", null));

            // the next start shows the chosen language
            HomeActivity home = Robolectric.buildActivity(HomeActivity.class, signIn("1001", "alice2024")).setup().get();
            String version = ((TextView) home.findViewById(R.id.homeVersionText)).getText().toString();
            // The version text begins with the label in the chosen language, then " v", which
            // proves the new start reads the stored choice.
            assertTrue(version, version.startsWith(stringIn(locale, R.string.home_app_version) + " v"));
            tap(home, "settingButtonPress");
            // Settings is built from the intent the home screen fired on the tap.
            settings = Robolectric.buildActivity(SettingsActivity.class, nextStartedActivity(home)).setup().get();
            assertEquals(name, ((TextView) settings.findViewById(R.id.settingsLanguageText)).getText().toString());
        }
    }

    @Test
    public void systemPrinterTestPageComesOutOfTheSpoolerAsPdf() throws Exception {
        SettingsActivity settings = openSettings();

        // One tap must queue exactly one job with the stub print manager.
        tap(settings, "printerTestPress");

        List<StubPrintManager.Job> jobs = StubPrintManager.jobs();
        assertEquals(1, jobs.size());
        StubPrintManager.Job job = jobs.get(0);
        // The job writes its file in the background, so this waits for it to finish.
        assertTrue(waitFor(() -> job.finished));
        // The job is named "#" followed by the sample order's id.
        assertEquals("#" + PrintTemplateManager.getSampleOrderItem().getOrderId(), job.name);
        assertNull(job.failure);
        assertTrue(job.written);
        // The expected page count comes from the invoice rendered at 1680 × 2376, the size each
        // PDF page must have.
        int pages = PrintTemplateManager.getInvoiceBitmap(PrintTemplateManager.getSampleOrderItem(), 1680, 2376).size();
        // try-with-resources closes the loaded document even when an assertion fails.
        try (PDDocument pdf = Loader.loadPDF(job.file)) {
            assertEquals(pages, pdf.getNumberOfPages());
            assertEquals(1680, pdf.getPage(0).getMediaBox().getWidth(), 0);
            assertEquals(2376, pdf.getPage(0).getMediaBox().getHeight(), 0);
        }
    }
}
