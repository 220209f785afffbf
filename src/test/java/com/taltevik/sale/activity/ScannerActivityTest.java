/*
 * Checks the barcode scanner under Robolectric in two tests. With camera permission granted,
 * preview frames are pushed through the shadow camera's callback until one decodes and the
 * activity finishes with RESULT_OK, carrying the text under "scan_result". With permission
 * refused, it shows a toast and finishes with RESULT_CANCELED. frameWithBarcode builds the
 * synthetic frame the first test feeds, sized from the camera's own preview size.
 */
package com.taltevik.sale.activity;

import static com.taltevik.sale.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;
import com.taltevik.sale.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The barcode scanner as SearchItem and EditOrderDetailsCourier start it (no extras). */
@RunWith(RobolectricTestRunner.class)
public class ScannerActivityTest {

    /**
     * An NV21 preview frame holding the barcode as a phone held upright sees it: the sensor lies
     * sideways, so the bars run along the sensor rows.
     */
    static byte[] frameWithBarcode(String text, int width, int height) {
        // Asks for a code height-40 wide and width/2 tall, so once turned sideways it leaves a 20
        // pixel margin above and below; for a 640x480 frame that is a 440x320 matrix.
        BitMatrix code = new Code128Writer().encode(text, BarcodeFormat.CODE_128, height - 40, width / 2);
        // NV21 is a full-size luma plane followed by a half-size interleaved chroma plane, hence
        // width*height*3/2 bytes.
        byte[] frame = new byte[width * height * 3 / 2];
        // The luma plane starts white, so only the bars set below come out dark.
        java.util.Arrays.fill(frame, 0, width * height, (byte) 255);
        // A chroma value of 128 is neutral, which keeps the whole frame grey.
        java.util.Arrays.fill(frame, width * height, frame.length, (byte) 128);
        // Centres the turned code: it spans code.getHeight() columns and code.getWidth() rows, so
        // a 640x480 frame gives left 160 and top 20.
        int left = (width - code.getHeight()) / 2;
        int top = (height - code.getWidth()) / 2;
        for (int y = 0; y < code.getWidth(); y++) {
            for (int x = 0; x < code.getHeight(); x++) {
                // The matrix is read transposed: its x runs down the frame rows and its y across
                // the columns, so each bar becomes a dark frame row.
                if (code.get(y, x)) {
                    // Only the luma byte is darkened; the chroma plane stays neutral.
                    frame[(top + y) * width + left + x] = 0;
                }
            }
        }
        return frame;
    }

    @Test
    public void decodedFrameReturnsTheScanResult() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // setup() takes the activity through create, start and resume before its camera field is
        // read.
        ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class).setup().get();

        Camera camera = scanner.camera;
        // The frames are built at the preview size the camera reports, so the decoder reads them
        // at the dimensions it expects.
        Camera.Size size = camera.getParameters().getPreviewSize();
        // a blank frame decodes to nothing and the scanner keeps going
        shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
        byte[] frame = frameWithBarcode("SKU-000123", size.width, size.height);

        // frames keep coming, as from a camera; those arriving during a decode are dropped
        assertTrue(waitFor(() -> {
            shadowOf(camera).invokePreviewCallback(frame);
            // Finishing is the sign that a scan was returned; until then waitFor keeps feeding the
            // frame.
            return scanner.isFinishing();
        }));
        ShadowActivity shadow = shadowOf(scanner);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals("SKU-000123", shadow.getResultIntent().getStringExtra("scan_result"));
    }

    @Test
    public void refusedCameraPermissionShowsAToastAndCancels() {
        ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class).setup().get();

        // Without a grant, setup leaves a pending CAMERA request, which the test answers by hand
        // with a denial.
        ShadowActivity.PermissionsRequest request = shadowOf(scanner).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        scanner.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});

        assertEquals(scanner.getString(R.string.scanner_failed_to_grant_permission), ShadowToast.getTextOfLatestToast());
        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner).getResultCode());
    }
}
