/*
 * Walks one SKU scan end to end. From the cart's search screen, the scan button opens
 * ScannerActivity. A camera preview frame carrying the barcode HB-500 is fed in until the scanner
 * finishes, and its result goes back to the search screen. The search then lists the matching
 * item, and its keyword field shows the SKU label and the code. Adding that item leaves a cart
 * line with the 500 g variation and a quantity of 1.
 */
package com.taltevik.sale.activity;

import static com.taltevik.sale.AppTestSupport.nextStartedActivity;
import static com.taltevik.sale.AppTestSupport.resetServer;
import static com.taltevik.sale.AppTestSupport.waitFor;
import static com.taltevik.sale.activity.cart.CartTestSupport.back;
import static com.taltevik.sale.activity.cart.CartTestSupport.itemNames;
import static com.taltevik.sale.activity.cart.CartTestSupport.openCart;
import static com.taltevik.sale.activity.cart.CartTestSupport.openSearch;
import static com.taltevik.sale.activity.cart.CartTestSupport.pick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.Camera;
import android.widget.EditText;

import com.taltevik.sale.AppGlobal;
import com.taltevik.sale.R;
import com.taltevik.sale.activity.cart.AddItemActivity;
import com.taltevik.sale.activity.cart.CartActivity;
import com.taltevik.sale.activity.cart.SearchItemActivity;
import com.taltevik.sale.data.CartItemItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** Adding an item by scanning its SKU: SearchItemActivity -> ScannerActivity -> search_items_by_sku. */
@RunWith(RobolectricTestRunner.class)
public class ScanItemIntoCartTest {

    @Test
    public void aScannedSkuFindsItsItemToAdd() throws Exception {
        // Reloads the seed so the item, its SKU and an empty cart are as the asserts expect.
        resetServer();
        CartActivity cart = openCart();
        SearchItemActivity search = openSearch(cart);
        // The camera permission is granted before the press, so the scanner can open the camera.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        search.scanButtonPress(null);
        ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class, nextStartedActivity(search)).setup().get();
        Camera camera = scanner.camera;
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The frame is sized to the camera's preview size, so it matches the buffers the preview
        // callback receives.
        byte[] frame = ScannerActivityTest.frameWithBarcode("HB-500", size.width, size.height);
        // The same frame is fed again on every poll until the scanner finishes or 10 s pass.
        assertTrue(waitFor(() -> {
            shadowOf(camera).invokePreviewCallback(frame);
            return scanner.isFinishing();
        }));
        // Hands the scanner's result back to the search screen that started it.
        back(search, scanner);

        // The SKU search answers from the server later, so the list is awaited.
        assertTrue(waitFor(() -> itemNames(search).equals(Arrays.asList("House Blend Coffee"))));
        assertEquals("[" + search.getString(R.string.sku) + "] HB-500", ((EditText) search.findViewById(R.id.searchItemKeywordEdit)).getText().toString());
        AddItemActivity add = pick(search, "House Blend Coffee", "0", "1");
        add.saveButtonPress(null);
        // Saving finishes the add screen later, so the test waits before it reads the first cart
        // line.
        assertTrue(waitFor(add::isFinishing));
        CartItemItem line = AppGlobal.getInstance().getCart().getDetails().get(0);
        assertEquals("500 g", line.getItemVariation());
        assertEquals(1.0, line.getQuantity(), 0);
    }
}
