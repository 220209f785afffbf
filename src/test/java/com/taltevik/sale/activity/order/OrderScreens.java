package com.taltevik.sale.activity.order;

import static com.taltevik.sale.AppTestSupport.nextStartedActivity;
import static com.taltevik.sale.AppTestSupport.signIn;
import static com.taltevik.sale.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.taltevik.sale.R;
import com.taltevik.sale.activity.HomeActivity;
import com.taltevik.sale.data.OrderItem;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Drives the order screens as a user does, from the app's start (alice, shop 2001). */
final class OrderScreens {
    private OrderScreens() {
    }

    // Home → search orders → the keywords searched; returns the screen once the reply shows.
    static SearchOrderActivity search(String keywords) throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, signIn("1001", "alice2024")).setup().get();
        tapText(home, home.getString(R.string.home_search_orders));
        SearchOrderActivity search = start(home, SearchOrderActivity.class);
        ListView list = search.findViewById(R.id.searchOrderListView);
        assertTrue(waitFor(() -> list.getCount() > 0));
        EditText keywordEdit = search.findViewById(R.id.searchOrderKeywordEdit);
        keywordEdit.setText(keywords);
        keywordEdit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(waitFor(() -> !search.findViewById(R.id.loadingIndicatorProgressBar).isShown()));
        return search;
    }

    // Searches for the order id and opens the order found; returns its details once loaded.
    static OrderDetailsActivity open(String orderId) throws Exception {
        SearchOrderActivity search = search(orderId);
        ListView list = search.findViewById(R.id.searchOrderListView);
        assertEquals(orderId, ((OrderItem) list.getItemAtPosition(0)).getOrderId());
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        OrderDetailsActivity details = start(search, OrderDetailsActivity.class);
        assertTrue(waitFor(() -> details.findViewById(R.id.orderDetailsListView).getVisibility() == View.VISIBLE));
        return details;
    }

    // The screen the activity started, created from the intent it used.
    static <T extends Activity> T start(Activity from, Class<T> type) {
        Intent intent = nextStartedActivity(from);
        assertNotNull(intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    // Taps the screen's Save, waits for it to finish and hands its result to the parent.
    static void save(Activity parent, Activity child) {
        tapText(child, child.getString(R.string.save));
        assertTrue(waitFor(child::isFinishing));
        returnResult(parent, child);
    }

    static void returnResult(Activity parent, Activity child) {
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    // The text view under root showing exactly this text, or null.
    static TextView findText(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
            return (TextView) root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            TextView found = findText(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    // The row of the details list (headers and footers too) that shows the text, or null.
    static View row(OrderDetailsActivity details, String text) {
        ListView list = details.findViewById(R.id.orderDetailsListView);
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (findText(row, text) != null) {
                return row;
            }
        }
        return null;
    }

    static boolean shows(OrderDetailsActivity details, String text) {
        return row(details, text) != null;
    }

    // Taps what carries the handler for the text: the view showing it, or the row around it.
    static void tapText(View root, String text) {
        View view = findText(root, text);
        assertNotNull(text, view);
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    static void tapText(Activity activity, String text) {
        tapText(activity.getWindow().getDecorView(), text);
    }

    // Taps the row of the details list that shows the text.
    static void tapRow(OrderDetailsActivity details, String text) {
        tapText(row(details, text), text);
    }

    // Picks the entry with this title in the menu dialog last shown (a context menu).
    static void chooseMenuItem(String title) {
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.getCount(); i++) {
            if (((MenuItem) menu.getItemAtPosition(i)).getTitle().toString().equals(title)) {
                menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, i);
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }
}
