/*
 * Drives the create-customer flow under Robolectric from a freshly reset API server and an open
 * customer list. Each test fills the create form and presses save. It then plays the success
 * screen's close and the create screen's result back into the list by hand, because Robolectric
 * does not pass results between activities. The helpers share the server and list set in setUp, so
 * a test that rebuilds the list must do it before opening the create screen.
 */
package com.taltevik.sale.activity.customer;

import static com.taltevik.sale.AppTestSupport.nextStartedActivity;
import static com.taltevik.sale.AppTestSupport.resetServer;
import static com.taltevik.sale.AppTestSupport.signIn;
import static com.taltevik.sale.AppTestSupport.waitFor;
import static com.taltevik.sale.activity.customer.CustomerActivityTest.openCustomers;
import static com.taltevik.sale.activity.customer.CustomerActivityTest.row;
import static com.taltevik.sale.activity.customer.CustomerActivityTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.taltevik.sale.R;
import com.taltevik.sale.activity.HomeActivity;
import com.taltevik.sale.stubs.ApiServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Creating a customer from the customer list of alice's shop 2001. */
@RunWith(RobolectricTestRunner.class)
public class CreateCustomerActivityTest {
    /**
     * Read after a save to see what was stored, and edited to make a list load fail.
     */
    private ApiServer server;
    /**
     * The list that openCreate starts from and that saveAndReturn hands the result to, so
     * replacing it changes both.
     */
    private CustomerActivity customers;

    @Before
    public void setUp() throws Exception {
        server = resetServer();
        customers = openCustomers();
    }

    /**
     * Calls the list's add handler directly, hence the null view, and builds the create screen
     * from the intent that call started, so that screen gets whatever extras the list put on it.
     */
    private CreateCustomerActivity openCreate() {
        customers.addButtonPress(null);
        return Robolectric.buildActivity(CreateCustomerActivity.class, nextStartedActivity(customers)).setup().get();
    }

    /**
     * Sets only e-mail and name; phone and notes stay empty unless a test fills them.
     */
    private static void fill(CreateCustomerActivity create, String email, String name) {
        ((EditText) create.findViewById(R.id.createCustomerEmailEdit)).setText(email);
        ((EditText) create.findViewById(R.id.createCustomerNameEdit)).setText(name);
    }

    // saves, opens the success screen it starts, closes it and hands the customer back to the list
    private CreateCustomerSucceedActivity saveAndReturn(CreateCustomerActivity create) {
        create.findViewById(R.id.createCustomerSaveButton).performClick();
        // This one intent builds the success screen and later serves as the request whose result
        // the create screen receives.
        Intent shown = nextStartedActivity(create);
        CreateCustomerSucceedActivity succeed = Robolectric.buildActivity(CreateCustomerSucceedActivity.class, shown).setup().get();
        succeed.backButtonPress(null);
        // The success screen's close is delivered as a cancel with no data, and the create screen
        // must finish on it, as asserted next.
        shadowOf(create).receiveResult(shown, Activity.RESULT_CANCELED, null);
        assertTrue(create.isFinishing());
        // Forwards the create screen's own result code and data to the list, which is how the new
        // or existing customer reaches it.
        shadowOf(customers).receiveResult(new Intent(customers, CreateCustomerActivity.class), shadowOf(create).getResultCode(), shadowOf(create).getResultIntent());
        return succeed;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void theChecksNameTheMissingOrBadField() {
        CreateCustomerActivity create = openCreate();
        // An empty e-mail is reported first, even though a name is given.
        fill(create, "", "Dana Reyes");
        create.findViewById(R.id.createCustomerSaveButton).performClick();
        assertEquals(create.getString(R.string.create_customer_email_empty), ShadowToast.getTextOfLatestToast());

        // A non-empty address with no dot in its domain part gets the format message, not the
        // empty one.
        fill(create, "dana.reyes@example", "Dana Reyes");
        create.findViewById(R.id.createCustomerSaveButton).performClick();
        assertEquals(create.getString(R.string.create_customer_invalid_email_format), ShadowToast.getTextOfLatestToast());

        // A well-formed address passes both e-mail checks, so the empty name is what gets
        // reported.
        fill(create, "dana.reyes@example.com", "");
        create.findViewById(R.id.createCustomerSaveButton).performClick();
        assertEquals(create.getString(R.string.create_customer_customer_name_empty), ShadowToast.getTextOfLatestToast());
        // None of the three refused saves started the success screen.
        assertNull(shadowOf(create).getNextStartedActivity());
    }

    @Test
    public void aNewEmailCreatesTheCustomerWithATemporaryPassword() throws Exception {
        CreateCustomerActivity create = openCreate();
        fill(create, "dana.reyes@example.com", "Dana Reyes");
        ((EditText) create.findViewById(R.id.createCustomerPhoneEdit)).setText("555-0199");
        ((EditText) create.findViewById(R.id.createCustomerNotesEdit)).setText("Met at the fair.");
        CreateCustomerSucceedActivity succeed = saveAndReturn(create);

        JSONObject stored = server.find("customers", "customer_email", "dana.reyes@example.com");
        // The shop id is not on the form; it comes from the signed-in user's shop, 2001.
        assertEquals("2001", stored.getString("shop_id"));
        assertEquals("Met at the fair.", stored.getString("notes"));
        assertEquals(succeed.getString(R.string.create_customer_succeed_temp_password), text(succeed, R.id.createCustomerSucceedLabelText));
        // The password shown is the one the server stored for the new customer.
        assertEquals(stored.getString("password"), text(succeed, R.id.createCustomerSucceedPasswordText));
        assertEquals(View.VISIBLE, succeed.findViewById(R.id.createCustomerSucceedHintText).getVisibility());
        assertEquals("Dana Reyes", text(succeed, R.id.createCustomerSucceedNameText));

        // The first page of 20 plus the new customer gives 21, with the new one inserted at row 0;
        // its details line is the name and the phone.
        assertEquals(21, rows(customers));
        assertEquals("dana.reyes@example.com | Dana Reyes  555-0199", row(customers, 0));
    }

    @Test
    public void aCustomerMadeAfterTheListFailedToLoadIsListed() throws Exception {
        // Builds its own list instead of the one from setUp. The password is changed on the server
        // so the first page fails to load, then restored so the create call succeeds.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, signIn("1001", "alice2024")).setup().get();
        server.find("users", "user_id", "1001").put("password", "changed");
        home.customerButtonPress(null);
        customers = Robolectric.buildActivity(CustomerActivity.class, nextStartedActivity(home)).setup().get();
        assertTrue(waitFor(() -> customers.getString(R.string.failed_to_load).equals(ShadowToast.getTextOfLatestToast())));
        server.find("users", "user_id", "1001").put("password", "alice2024");

        CreateCustomerActivity create = openCreate();
        fill(create, "dana.reyes@example.com", "Dana Reyes");
        saveAndReturn(create);
        // The list had no rows after the failed load, so the new customer is its only row.
        assertEquals(1, rows(customers));
    }

    @Test
    public void aKnownEmailGivesTheExistingCustomerWithoutAPassword() throws Exception {
        // The seeded customer count before saving, to show later that no record is added.
        int stored = server.seed().getJSONArray("customers").length();
        CreateCustomerActivity create = openCreate();
        // An e-mail already in the seed, typed with a different name.
        fill(create, "oscar.lund@example.com", "Someone Else");
        CreateCustomerSucceedActivity succeed = saveAndReturn(create);

        assertEquals(stored, server.seed().getJSONArray("customers").length());
        assertEquals(succeed.getString(R.string.create_customer_succeed_exist), text(succeed, R.id.createCustomerSucceedLabelText));
        assertEquals(View.GONE, succeed.findViewById(R.id.createCustomerSucceedPasswordText).getVisibility());
        assertEquals(View.GONE, succeed.findViewById(R.id.createCustomerSucceedHintText).getVisibility());
        // The success screen shows the stored name, not the typed one.
        assertEquals("Oscar Lund", text(succeed, R.id.createCustomerSucceedNameText));

        // moved to the top, not listed twice
        assertEquals(20, rows(customers));
        // Shows the stored name and phone, not what the form held.
        assertEquals("oscar.lund@example.com | Oscar Lund  555-0111", row(customers, 0));
    }
}
