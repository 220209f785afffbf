/*
 * Tests the customer list screen against a freshly reset API server and provides the helpers that
 * the create and edit tests reuse. The helpers open the list through the home screen and read rows
 * straight from the ListView adapter, building each row view on demand. A new page is requested by
 * selecting the last position. A load failure is forced by changing user 1001's stored password on
 * the server and restoring it afterwards.
 */
package com.taltevik.sale.activity.customer;

import static com.taltevik.sale.AppTestSupport.nextStartedActivity;
import static com.taltevik.sale.AppTestSupport.resetServer;
import static com.taltevik.sale.AppTestSupport.signIn;
import static com.taltevik.sale.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.taltevik.sale.R;
import com.taltevik.sale.activity.HomeActivity;
import com.taltevik.sale.stubs.ApiServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The customer list of alice's shop 2001 (23 customers in the seed, 4023 the newest). */
@RunWith(RobolectricTestRunner.class)
public class CustomerActivityTest {
    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        server = resetServer();
    }

    // Home → customers, with the first page loaded
    static CustomerActivity openCustomers() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, signIn("1001", "alice2024")).setup().get();
        home.customerButtonPress(null);
        CustomerActivity customers = Robolectric.buildActivity(CustomerActivity.class, nextStartedActivity(home)).setup().get();
        // Loading is asynchronous, so callers get the list only once its adapter is set; the
        // assert makes a list that never loads fail here.
        assertTrue(waitFor(() -> list(customers).getAdapter() != null));
        return customers;
    }

    static ListView list(CustomerActivity customers) {
        return customers.findViewById(R.id.customerListView);
    }

    // the customer rows shown (the loading footer not counted)
    static int rows(CustomerActivity customers) {
        // For a first page of 20 with the loading footer, the adapter counts 21 and the footer 1,
        // giving 20.
        return list(customers).getAdapter().getCount() - list(customers).getFooterViewsCount();
    }

    // the row's e-mail line and details line
    static String row(CustomerActivity customers, int position) {
        // A new view is built for the position with no recycled view, so it reflects the adapter's
        // current data.
        View cell = list(customers).getAdapter().getView(position, null, list(customers));
        return ((TextView) cell.findViewById(R.id.customerCellEmailText)).getText() + " | " + ((TextView) cell.findViewById(R.id.customerCellDetailsText)).getText();
    }

    private static void scrollToEnd(CustomerActivity customers) {
        // Selecting the last position, which is the footer while more can follow, makes the list
        // ask for its next page.
        list(customers).setSelection(list(customers).getCount() - 1);
    }

    private static void search(CustomerActivity customers, String keyword) {
        EditText edit = customers.findViewById(R.id.customerKeywordEdit);
        // The search button is taken as the second child of the field's parent, so this depends on
        // the layout keeping that order.
        edit.setText(keyword);
        ((ViewGroup) edit.getParent()).getChildAt(1).performClick();
    }

    private static String message(CustomerActivity customers) {
        // Holds the empty-state text, such as the no-result and no-customers messages.
        return ((TextView) customers.findViewById(R.id.loadingIndicatorTitleText)).getText().toString();
    }

    @Test
    public void listsTheShopsCustomersInPagesOf20() throws Exception {
        CustomerActivity customers = openCustomers();
        assertEquals(20, rows(customers));
        // One footer is shown while more pages may follow.
        assertEquals(1, list(customers).getFooterViewsCount());
        assertEquals("finn.murphy@example.com | Finn Murphy  555-0123", row(customers, 0));

        // a page that fails to load comes on the next scroll
        server.find("users", "user_id", "1001").put("password", "changed");
        // This scroll's request fails, shown only as a toast, and the 20 rows stay.
        scrollToEnd(customers);
        assertTrue(waitFor(() -> customers.getString(R.string.failed_to_load).equals(ShadowToast.getTextOfLatestToast())));
        server.find("users", "user_id", "1001").put("password", "alice2024");

        // the short last page ends the list
        scrollToEnd(customers);
        // The retried scroll brings the last 3 customers, 20 + 3 = 23, and the short page removes
        // the footer.
        assertTrue(waitFor(() -> rows(customers) == 23));
        assertEquals(0, list(customers).getFooterViewsCount());
        assertEquals("maria.lopez@example.com | Maria Lopez  555-0101", row(customers, 22));
        // A customer without a name shows the not-set text in place of the details.
        assertEquals("no.name@example.com | " + customers.getString(R.string.not_set), row(customers, 14));
    }

    @Test
    public void aFullPageThatReachesTheTotalEndsTheList() throws Exception {
        JSONArray all = server.seed().getJSONArray("customers");
        // 17 more customers of shop 2001 make 23 + 17 = 40, exactly two full pages of 20.
        for (int i = 1; i <= 17; i++) {
            all.put(new JSONObject().put("shop_customer_id", String.valueOf(4100 + i)).put("shop_id", "2001")
                    .put("customer_email", "buyer" + i + "@example.com").put("customer_name", "").put("customer_phone", "")
                    .put("notes", "").put("points", "0").put("create_time", "2024-06-01 09:00:00"));
        }
        CustomerActivity customers = openCustomers();
        scrollToEnd(customers);

        // The second page is full, yet the footer still goes because the rows reached the total.
        assertTrue(waitFor(() -> rows(customers) == 40));
        assertEquals(0, list(customers).getFooterViewsCount());
    }

    @Test
    public void searchesByKeywordAndNamesItWhenNothingMatches() throws Exception {
        CustomerActivity customers = openCustomers();

        // The upper-case keyword still finds two customers, one of them only because his surname
        // begins with it.
        search(customers, "SMITH");
        assertTrue(waitFor(() -> rows(customers) == 2));
        assertEquals("peter.smithson@example.com | Peter Smithson  555-0113", row(customers, 0));
        assertEquals("james.smith@example.com | James Smith  555-0102", row(customers, 1));

        // a search pressed while the last is under way lists its own results alone
        search(customers, "SMITH");
        search(customers, "zzz");
        // The no-result text followed by the keyword in curly quotes.
        String expected = customers.getString(R.string.no_result_for) + " “zzz”";
        assertTrue(waitFor(() -> expected.equals(message(customers))));
        assertEquals(0, rows(customers));

        // With no customers on the server, an empty search gives the no-customers text rather than
        // the no-result one.
        server.seed().put("customers", new JSONArray());
        search(customers, "");
        String none = customers.getString(R.string.customer_no_customers);
        assertTrue(waitFor(() -> none.equals(message(customers))));
    }
}
