/*
 * Opens a customer from the list, checks the edit form's validation and save, and carries the edit
 * screen's result back to the list by hand, since Robolectric does not pass activity results. The
 * stored record is read from the reset API server to confirm what was saved.
 */
package com.taltevik.sale.activity.customer;

import static com.taltevik.sale.AppTestSupport.nextStartedActivity;
import static com.taltevik.sale.AppTestSupport.resetServer;
import static com.taltevik.sale.AppTestSupport.waitFor;
import static com.taltevik.sale.activity.customer.CustomerActivityTest.list;
import static com.taltevik.sale.activity.customer.CustomerActivityTest.openCustomers;
import static com.taltevik.sale.activity.customer.CustomerActivityTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.taltevik.sale.R;
import com.taltevik.sale.stubs.ApiServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Editing a customer opened from the list of alice's shop 2001. */
@RunWith(RobolectricTestRunner.class)
public class EditCustomerActivityTest {
    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        server = resetServer();
    }

    private static void setText(EditCustomerActivity edit, int id, String text) {
        ((EditText) edit.findViewById(id)).setText(text);
    }

    @Test
    public void savesNamePhoneAndNotesAndShowsThemInTheList() throws Exception {
        CustomerActivity customers = openCustomers();
        // row 1: Ella Novak (4022)
        list(customers).performItemClick(null, 1, 1);
        // Kept because it is also the request whose result is delivered to the list at the end.
        Intent opened = nextStartedActivity(customers);
        EditCustomerActivity edit = Robolectric.buildActivity(EditCustomerActivity.class, opened).setup().get();
        // The form starts filled from the chosen row.
        assertEquals("ella.novak@example.com", ((TextView) edit.findViewById(R.id.editCustomerEmailEdit)).getText().toString());
        assertEquals("Ella Novak", ((TextView) edit.findViewById(R.id.editCustomerNameEdit)).getText().toString());

        // An empty name is refused with a toast and the screen stays open.
        setText(edit, R.id.editCustomerNameEdit, "");
        edit.findViewById(R.id.editCustomerSaveButton).performClick();
        assertEquals(edit.getString(R.string.edit_customer_name_empty), ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());

        setText(edit, R.id.editCustomerNameEdit, "Ella Novak-Berg");
        setText(edit, R.id.editCustomerPhoneEdit, "555-0999");
        setText(edit, R.id.editCustomerNotesEdit, "Moved to Hill Road.");
        edit.findViewById(R.id.editCustomerSaveButton).performClick();
        // The save is asynchronous, and the screen finishes only after the server has answered.
        assertTrue(waitFor(edit::isFinishing));

        // Looked up by the customer's id, 4022, to check that each edited field was stored.
        JSONObject stored = server.find("customers", "shop_customer_id", "4022");
        assertEquals("Ella Novak-Berg", stored.getString("customer_name"));
        assertEquals("555-0999", stored.getString("customer_phone"));
        assertEquals("Moved to Hill Road.", stored.getString("notes"));

        // Hands the edit screen's result code and data to the list, with the intent that opened it
        // as the request.
        shadowOf(customers).receiveResult(opened, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        // Row 1 is updated in place with the new name and phone, and the e-mail is unchanged.
        assertEquals("ella.novak@example.com | Ella Novak-Berg  555-0999", row(customers, 1));
    }
}
