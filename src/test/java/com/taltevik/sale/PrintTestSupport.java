package com.taltevik.sale;

import static com.taltevik.sale.AppTestSupport.nextStartedActivity;
import static com.taltevik.sale.AppTestSupport.signIn;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.taltevik.sale.activity.HomeActivity;
import com.taltevik.sale.activity.settings.SettingsActivity;
import com.taltevik.sale.activity.settings.SettingsReceiptPrinterActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;

/** Screen steps shared by the printing and settings tests. */
public final class PrintTestSupport {
    private PrintTestSupport() {
    }

    // Taps the view whose android:onClick names the handler (the handler runs at once; what it
    // posts waits for the main looper).
    public static void tap(Activity activity, String handler) {
        View view = findByHandler(activity.getWindow().getDecorView(), handler);
        assertNotNull("no view calls " + handler, view);
        assertTrue(view.performClick());
    }

    private static View findByHandler(View view, String handler) {
        Object info = ReflectionHelpers.getField(view, "mListenerInfo");
        Object listener = info == null ? null : ReflectionHelpers.getField(info, "mOnClickListener");
        if (listener != null && listener.getClass().getName().endsWith("DeclaredOnClickListener")
                && handler.equals(ReflectionHelpers.getField(listener, "mMethodName"))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findByHandler(((ViewGroup) view).getChildAt(i), handler);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    // Picks the entry with this title from the context menu that is showing (the activity handles
    // it at once; what it posts waits for the main looper).
    public static void choose(String title) {
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (title.contentEquals(((MenuItem) adapter.getItem(i)).getTitle())) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                return;
            }
        }
        fail("no menu entry " + title);
    }

    // Opens the screen the parent last started for a result, types the values into its fields and
    // saves; when it finishes, its result goes back to the parent. Returns the form.
    public static Activity fillIn(Activity parent, int[] fields, String... values) {
        ShadowActivity.IntentForResult started = shadowOf(parent).getNextStartedActivityForResult();
        Activity form = Robolectric.buildActivity(activityClass(started.intent), started.intent).setup().get();
        for (int i = 0; i < fields.length; i++) {
            ((EditText) form.findViewById(fields[i])).setText(values[i]);
        }
        tap(form, "saveButtonPress");
        if (form.isFinishing()) {
            shadowOf(parent).receiveResult(started.intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        }
        return form;
    }

    @SuppressWarnings("unchecked")
    public static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    // What a receipt printer receives for a receipt: its raster image, then the cut.
    public static byte[] escPosJob(Bitmap receipt) {
        ByteArrayOutputStream job = new ByteArrayOutputStream();
        job.writeBytes(ESCPOSUtils.bitmapToBytes(receipt));
        job.writeBytes(ESCPOSUtils.CUT_PAPER_COMMAND);
        return job.toByteArray();
    }

    // Starts the app signed in as alice, then Home → Settings.
    public static SettingsActivity openSettings() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, signIn("1001", "alice2024")).setup().get();
        tap(home, "settingButtonPress");
        return Robolectric.buildActivity(SettingsActivity.class, nextStartedActivity(home)).setup().get();
    }

    // … → Settings → Receipt printer.
    public static SettingsReceiptPrinterActivity openReceiptPrinterSettings() throws Exception {
        SettingsActivity settings = openSettings();
        tap(settings, "receiptSettingsPress");
        return Robolectric.buildActivity(SettingsReceiptPrinterActivity.class, nextStartedActivity(settings)).setup().get();
    }
}
