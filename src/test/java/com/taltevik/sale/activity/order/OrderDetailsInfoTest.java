/*
 * Tests the payment, customer and attachment screens that open from rows of an order's details
 * screen, against a stub API server reset before each test. openRow opens the order, taps the
 * labelled row and builds the screen it starts. Each screen loads on its own, so each test waits
 * for either its info view to become visible or its loading indicator to show the expected
 * message. Each test covers an order that has data and an order that lacks it.
 */
package com.taltevik.sale.activity.order;

import static com.taltevik.sale.AppTestSupport.resetServer;
import static com.taltevik.sale.AppTestSupport.waitFor;
import static com.taltevik.sale.activity.order.OrderScreens.open;
import static com.taltevik.sale.activity.order.OrderScreens.start;
import static com.taltevik.sale.activity.order.OrderScreens.tapRow;
import static com.taltevik.sale.activity.order.OrderScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.taltevik.sale.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The payment, customer and attachments of an order, each opened from its details screen. */
@RunWith(RobolectricTestRunner.class)
public class OrderDetailsInfoTest {
    @Before
    public void setUp() throws Exception {
        resetServer();
    }

    /**
     * This opens a fresh details screen each time, so a test can open several orders one after
     * another.
     */
    private static <T extends Activity> T openRow(String orderId, int row, Class<T> screen) throws Exception {
        OrderDetailsActivity details = open(orderId);
        tapRow(details, details.getString(row));
        return start(details, screen);
    }

    // Waits for the screen's loading indicator to show the message.
    private static boolean says(Activity screen, int message) {
        // The message is compared to the resolved string resource, so the check matches in any
        // locale the test runs under.
        return waitFor(() -> screen.getString(message).equals(text(screen, R.id.loadingIndicatorTitleText)));
    }

    @Test
    public void paymentDetailsShowForACompletedPaymentOnly() throws Exception {
        OrderDetailsPaymentActivity payment = openRow("7001", R.string.row_payment_details, OrderDetailsPaymentActivity.class);
        View info = payment.findViewById(R.id.orderDetailsPaymentInfoView);
        // The info view becomes visible only after loading, so it is polled before its fields are
        // read.
        assertTrue(waitFor(() -> info.getVisibility() == View.VISIBLE));
        assertEquals("PayPal", text(payment, R.id.orderDetailsPaymentMethodTextView));
        assertEquals("Mia Jensen", text(payment, R.id.orderDetailsPaymentPayerNameTextView));
        assertEquals("$55", text(payment, R.id.orderDetailsPaymentAmountTextView));
        assertEquals("2024-06-10 14:35:12", text(payment, R.id.orderDetailsPaymentPaymentTimeTextView));

        // 7006 has a payment still waiting, 7002 none at all
        for (String orderId : new String[]{"7006", "7002"}) {
            OrderDetailsPaymentActivity none = openRow(orderId, R.string.row_payment_details, OrderDetailsPaymentActivity.class);
            assertTrue(orderId, says(none, R.string.order_payment_details_not_found));
            assertEquals(View.GONE, none.findViewById(R.id.orderDetailsPaymentInfoView).getVisibility());
        }
    }

    @Test
    public void customerRecordOrTheGuestMessage() throws Exception {
        OrderDetailsCustomerActivity customer = openRow("7001", R.string.row_customer_details, OrderDetailsCustomerActivity.class);
        View info = customer.findViewById(R.id.orderDetailsCustomerInfoView);
        assertTrue(waitFor(() -> info.getVisibility() == View.VISIBLE));
        assertEquals("Mia Jensen", text(customer, R.id.orderDetailsCustomerNameText));
        assertEquals("555-0118", text(customer, R.id.orderDetailsCustomerPhoneText));

        // An order with no customer record shows the guest message and keeps the info view hidden.
        OrderDetailsCustomerActivity guest = openRow("7002", R.string.row_customer_details, OrderDetailsCustomerActivity.class);
        assertTrue(says(guest, R.string.order_guest_order_no_record_found));
        assertEquals(View.GONE, guest.findViewById(R.id.orderDetailsCustomerInfoView).getVisibility());
    }

    @Test
    public void attachmentsAreDownloadedFromTheOrderImages() throws Exception {
        OrderDetailsAttachmentActivity attachments = openRow("7001", R.string.row_attachments, OrderDetailsAttachmentActivity.class);
        ListView list = attachments.findViewById(R.id.orderDetailsAttachmentListView);
        // The row count is checked without waiting, so the list of attachments is already there
        // when the screen is set up, while the images load later.
        assertEquals(2, list.getCount());
        // stubs/images/order_7001_receipt.png is 120 px wide, order_7001_parcel.png 160 px
        int[] widths = {120, 160};
        for (int i = 0; i < widths.length; i++) {
            // The loop index is copied because the lambda needs an effectively final variable.
            int row = i;
            assertTrue(waitFor(() -> {
                ImageView image = list.getAdapter().getView(row, null, list).findViewById(R.id.orderDetailAttachmentCellImageView);
                // Until the download finishes the view holds something other than a
                // BitmapDrawable, which keeps the wait going. The two widths differ, so the check
                // also proves each image landed in its own row.
                return image.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == widths[row];
            }));
        }

        // An order with no images shows the no-attachments message.
        OrderDetailsAttachmentActivity none = openRow("7002", R.string.row_attachments, OrderDetailsAttachmentActivity.class);
        assertTrue(says(none, R.string.order_no_attachments));
    }
}
