package com.taltevik.sale.activity.cart;

import static com.taltevik.sale.AppTestSupport.nextStartedActivity;
import static com.taltevik.sale.AppTestSupport.saveLogin;
import static com.taltevik.sale.AppTestSupport.waitFor;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.taltevik.sale.R;
import com.taltevik.sale.activity.HomeActivity;
import com.taltevik.sale.activity.MainActivity;
import com.taltevik.sale.data.ItemItem;

import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Drives the cart screens as a seller does, signed in as alice (shop 2001). */
public final class CartTestSupport {
    private CartTestSupport() {
    }

    // MainActivity -> HomeActivity -> createButtonPress -> CartActivity
    public static CartActivity openCart() {
        saveLogin("1001", "alice2024");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, nextStartedActivity(main)).setup().get();
        home.createButtonPress(null);
        return Robolectric.buildActivity(CartActivity.class, nextStartedActivity(home)).setup().get();
    }

    // Opens the screen the activity started next.
    public static <T extends Activity> T next(Activity from, Class<T> screen) {
        return Robolectric.buildActivity(screen, nextStartedActivity(from)).setup().get();
    }

    // The cart's add button -> SearchItemActivity, once its first page is listed.
    public static SearchItemActivity openSearch(CartActivity cart) {
        cart.addButtonPress(null);
        SearchItemActivity search = next(cart, SearchItemActivity.class);
        assertTrue(waitFor(() -> !itemNames(search).isEmpty()));
        return search;
    }

    public static List<String> itemNames(SearchItemActivity search) {
        ListAdapter adapter = ((ListView) search.findViewById(R.id.searchItemListView)).getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof ItemItem) {
                names.add(((ItemItem) adapter.getItem(i)).getItemName());
            }
        }
        return names;
    }

    // Types the keywords and searches; waits until the named item is listed.
    public static void search(SearchItemActivity search, String keywords, String name) {
        ((EditText) search.findViewById(R.id.searchItemKeywordEdit)).setText(keywords);
        search.searchButtonPress(null);
        assertTrue(waitFor(() -> itemNames(search).contains(name)));
    }

    // Taps the listed item and enters a quantity per row (one per variation) of AddItemActivity.
    public static AddItemActivity pick(SearchItemActivity search, String name, String... quantities) {
        ((ListView) search.findViewById(R.id.searchItemListView)).performItemClick(null, itemNames(search).indexOf(name), 0);
        AddItemActivity add = next(search, AddItemActivity.class);
        LinearLayout rows = add.findViewById(R.id.addItemContentList);
        for (int i = 0; i < quantities.length; i++) {
            ((EditText) rows.getChildAt(i).findViewById(R.id.addItemQtyEdit)).setText(quantities[i]);
        }
        return add;
    }

    // Adds the item through search and AddItemActivity and returns to the refreshed cart.
    public static void addToCart(CartActivity cart, String keywords, String name, String... quantities) {
        SearchItemActivity search = openSearch(cart);
        search(search, keywords, name);
        AddItemActivity add = pick(search, name, quantities);
        add.saveButtonPress(null);
        done(search, add);
        done(cart, search);
    }

    public static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    public static void type(Activity screen, int editTextId, String text) {
        ((EditText) screen.findViewById(editTextId)).setText(text);
    }

    // Waits for the child screen to finish and returns its result to the parent.
    public static void done(Activity parent, Activity child) {
        assertTrue(waitFor(child::isFinishing));
        back(parent, child);
    }

    // The text of the first cart row holding a view with this id.
    public static String cartText(CartActivity cart, int viewId) {
        ListView list = cart.findViewById(R.id.cartListView);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            if (row.findViewById(viewId) != null) {
                return text(row.findViewById(viewId));
            }
        }
        return null;
    }

    // Taps the row holding the text view, which opens its context menu, and chooses the title from it.
    public static void choose(Activity screen, int textViewId, String title) {
        ((View) screen.findViewById(textViewId).getParent()).performClick();
        MenuItem item = new RoboMenuItem().setTitle(title);
        screen.onContextItemSelected(item);
    }

    // Returns a finished child screen's result to the screen that started it.
    public static void back(Activity parent, Activity child) {
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    public static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    public static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
