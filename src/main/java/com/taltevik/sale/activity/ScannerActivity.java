/*
 * Opens the first back camera, or the default one, shows its preview on the layout's SurfaceView
 * and passes preview frames, one at a time, to a background HandlerThread where ZXing tries to
 * decode them. The camera and the decode thread live from onResume to onPause. The preview also
 * needs the surface, so startCamera and surfaceCreated each start it when the other part is
 * already there. The first decoded text is posted back to the main thread, and the done flag lets
 * only one result be set and stops the camera from being opened again afterwards.
 */
package com.taltevik.sale.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.taltevik.sale.R;

import java.io.IOException;
import java.util.List;

/**
 * Scans one barcode or QR code with the back camera. Returns RESULT_OK with the decoded text in
 * the "scan_result" extra, or RESULT_CANCELED when the user backs out, the camera permission is
 * refused or the camera cannot be opened.
 */
public class ScannerActivity extends BasicActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private static final String TAG = "ScannerActivity";

    public static final String EXTRA_SCAN_RESULT = "scan_result";

    /**
     * Matched only in onRequestPermissionsResult.
     */
    private static final int MY_PERMISSIONS_REQUEST_CAMERA = 110;
    /**
     * Used only when the camera lacks continuous-picture focus.
     */
    private static final int AUTO_FOCUS_INTERVAL_MS = 2000;
    /**
     * Target area for choosePreviewSize, not a required size.
     */
    private static final int PREFERRED_PREVIEW_WIDTH = 1280;
    private static final int PREFERRED_PREVIEW_HEIGHT = 720;

    /** The open camera, null while paused. Package-private so tests can feed it frames. */
    Camera camera;

    /**
     * Non-null only between surfaceCreated and surfaceDestroyed.
     */
    private SurfaceHolder surfaceHolder;
    private boolean permissionGranted = false;
    private boolean previewing = false;
    /**
     * Read back from the camera after setParameters, so frames are decoded with the size the
     * camera really uses.
     */
    private int previewWidth;
    private int previewHeight;

    /**
     * Reused across frames and touched only on the decode thread, one frame at a time.
     */
    private final MultiFormatReader reader = new MultiFormatReader();
    private HandlerThread decodeThread;
    private Handler decodeHandler;
    // Set while a frame is being decoded; frames arriving meanwhile are dropped.
    private volatile boolean decoding = false;
    /**
     * Set once, on the main thread, by deliver; the frame callback and startCamera read it.
     */
    private volatile boolean done = false;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Reschedules itself every 2 s while previewing. It stops once the camera is gone or
     * previewing is false, and stopCamera removes any pending run.
     */
    private final Runnable autoFocusTask = new Runnable() {
        @Override
        public void run() {
            if (camera != null && previewing) {
                try {
                    camera.autoFocus(null);
                } catch (RuntimeException e) {
                    Log.w(TAG, "autoFocus failed", e);
                }
                mainHandler.postDelayed(this, AUTO_FOCUS_INTERVAL_MS);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scanner);

        SurfaceView surfaceView = findViewById(R.id.scannerSurfaceView);
        // Registered before the surface exists, so surfaceCreated is not missed.
        surfaceView.getHolder().addCallback(this);

        // The default result, so leaving the screen in any way other than deliver returns
        // RESULT_CANCELED.
        setResult(RESULT_CANCELED);

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            permissionGranted = true;
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, MY_PERMISSIONS_REQUEST_CAMERA);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == MY_PERMISSIONS_REQUEST_CAMERA) {
            // A cancelled request gives empty arrays and counts as refused.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                permissionGranted = true;
                // If the answer comes while resumed, onResume already ran with permission false,
                // so the camera starts here; otherwise the coming onResume starts it.
                if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                    startCamera();
                }
            } else {
                // The application context lets the toast outlive the finishing activity.
                Toast.makeText(getApplicationContext(), getString(R.string.scanner_failed_to_grant_permission), Toast.LENGTH_LONG).show();
                setResult(RESULT_CANCELED);
                finish();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (permissionGranted) {
            startCamera();
        }
    }

    @Override
    protected void onPause() {
        // Released before super.onPause so the camera is free for other apps while this screen is
        // away.
        stopCamera();
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        backButtonPress(null);
    }

    /**
     * v is not read; onBackPressed passes null.
     */
    public void backButtonPress(View v) {
        setResult(RESULT_CANCELED);
        finish();
    }

    private void startCamera() {
        // Skips a second open, for example when the permission result and onResume both call in,
        // and any reopen after a result was delivered.
        if (camera != null || done) {
            return;
        }

        try {
            int cameraId = findBackCamera();
            // Camera.open() without an id returns null when there is no back camera; the null
            // check below covers that case and an exception alike.
            camera = cameraId >= 0 ? Camera.open(cameraId) : Camera.open();
        } catch (RuntimeException e) {
            Log.e(TAG, "Could not open the camera", e);
            camera = null;
        }
        if (camera == null) {
            Toast.makeText(getApplicationContext(), getString(R.string.scanner_failed_to_open_camera), Toast.LENGTH_LONG).show();
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        // A fresh decode thread per camera session; stopCamera quits it.
        decodeThread = new HandlerThread("ScannerDecode");
        decodeThread.start();
        decodeHandler = new Handler(decodeThread.getLooper());

        try {
            Camera.Parameters parameters = camera.getParameters();
            // Null when the camera lists no sizes, in which case its own default stays.
            Camera.Size size = choosePreviewSize(parameters.getSupportedPreviewSizes());
            if (size != null) {
                parameters.setPreviewSize(size.width, size.height);
            }
            List<String> focusModes = parameters.getSupportedFocusModes();
            // Continuous-picture focus needs no triggering; plain auto focus is driven by
            // autoFocusTask instead.
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            } else if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }
            camera.setParameters(parameters);
        } catch (RuntimeException e) {
            // Some cameras refuse a combination; the defaults still deliver NV21 frames.
            Log.w(TAG, "Could not set camera parameters", e);
        }

        Camera.Size previewSize = camera.getParameters().getPreviewSize();
        previewWidth = previewSize.width;
        previewHeight = previewSize.height;

        // Only the on-screen preview is turned; frames still arrive in sensor orientation, which
        // is why decode also tries a rotated copy.
        camera.setDisplayOrientation(displayOrientation(findBackCamera()));
        camera.setPreviewCallback(this);

        // Without a surface yet, surfaceCreated starts the preview later.
        if (surfaceHolder != null) {
            startPreview();
        }
    }

    private void startPreview() {
        if (camera == null || previewing) {
            return;
        }
        try {
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
            previewing = true;
            // Periodic autoFocus only when the camera did not take continuous-picture mode.
            if (!Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE.equals(camera.getParameters().getFocusMode())) {
                mainHandler.postDelayed(autoFocusTask, AUTO_FOCUS_INTERVAL_MS);
            }
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Could not start the preview", e);
        }
    }

    private void stopCamera() {
        // Removed first so no autoFocus call reaches a released camera.
        mainHandler.removeCallbacks(autoFocusTask);
        if (camera != null) {
            // Cleared before release so no frame arrives for a camera that is gone.
            camera.setPreviewCallback(null);
            if (previewing) {
                camera.stopPreview();
            }
            camera.release();
            camera = null;
        }
        previewing = false;
        if (decodeThread != null) {
            // quit drops queued frames that have not started decoding.
            decodeThread.quit();
            decodeThread = null;
            decodeHandler = null;
        }
        // A dropped frame never clears the flag itself, so it is reset here; otherwise the next
        // session would ignore every frame.
        decoding = false;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
        if (camera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The preview stops with the surface, but the camera stays open for the next
        // surfaceCreated.
        surfaceHolder = null;
        if (camera != null && previewing) {
            camera.stopPreview();
            previewing = false;
        }
    }

    /**
     * Preview frames arrive on the main thread in NV21; each goes to the decode thread unless a
     * decode is still running.
     */
    @Override
    public void onPreviewFrame(final byte[] data, Camera cam) {
        // The checks drop frames after a result, during a decode, after the decode thread is gone
        // or without data.
        if (done || decoding || decodeHandler == null || data == null) {
            return;
        }
        // Set on the main thread before posting and cleared on the decode thread; volatile makes
        // the clearing visible here.
        decoding = true;
        // Captured now, so the decode uses the size that belongs to this frame.
        final int width = previewWidth;
        final int height = previewHeight;
        decodeHandler.post(new Runnable() {
            @Override
            public void run() {
                final String text = decode(data, width, height);
                // Cleared before the result is posted, so frames keep flowing until deliver sets
                // done.
                decoding = false;
                if (text != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            deliver(text);
                        }
                    });
                }
            }
        });
    }

    private void deliver(String text) {
        // Two frames can both decode before the first deliver runs; only the first one sets the
        // result.
        if (done) {
            return;
        }
        done = true;
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_SCAN_RESULT, text));
        finish();
    }

    /**
     * Decodes the luminance (Y) plane of an NV21 frame as it lies on the sensor and, failing that,
     * turned a quarter: in portrait a barcode held upright lies across the sensor, and the 1D
     * readers only scan rows.
     */
    private String decode(byte[] data, int width, int height) {
        // An NV21 frame holds width*height*3/2 bytes, and only the first width*height bytes (Y)
        // are read. For example, 1280x720 uses 921,600 of 1,382,400 bytes.
        if (width <= 0 || height <= 0 || data.length < width * height) {
            return null;
        }
        Result result = decodeLuminance(new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false));
        if (result == null) {
            byte[] rotated = new byte[width * height];
            // Clockwise: source (x, y) goes to (height - 1 - y, x) in a height-wide image.
            for (int y = 0; y < height; y++) {
                int rowStart = y * width;
                for (int x = 0; x < width; x++) {
                    // Trace with width 4 and height 2: pixel (3, 0) lands at 3*2 + 1 = 7, the
                    // right end of the last row of the 2-wide result, so the top-right corner
                    // becomes the bottom-right.
                    rotated[x * height + (height - 1 - y)] = data[rowStart + x];
                }
            }
            // Width and height swap for the rotated copy.
            result = decodeLuminance(new PlanarYUVLuminanceSource(rotated, height, width, 0, 0, height, width, false));
        }
        return result == null ? null : result.getText();
    }

    private Result decodeLuminance(PlanarYUVLuminanceSource source) {
        try {
            // No hints are set on the reader, so it tries every format it supports.
            return reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            return null;
        } finally {
            // Clears reader state on success and failure alike before the next frame.
            reader.reset();
        }
    }

    /** Id of the first back-facing camera, or -1 when the device lists none. */
    private static int findBackCamera() {
        try {
            Camera.CameraInfo info = new Camera.CameraInfo();
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    return i;
                }
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "Could not list the cameras", e);
        }
        return -1;
    }

    /** Turns the preview upright for the current screen rotation. */
    private int displayOrientation(int cameraId) {
        // Assumes 90 when no back camera id is known or its info cannot be read.
        int sensorOrientation = 90;
        if (cameraId >= 0) {
            try {
                Camera.CameraInfo info = new Camera.CameraInfo();
                Camera.getCameraInfo(cameraId, info);
                sensorOrientation = info.orientation;
            } catch (RuntimeException e) {
                Log.w(TAG, "Could not read the camera orientation", e);
            }
        }
        int degrees = 0;
        switch (getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                break;
        }
        // For example, a sensor at 90 gives 90 at ROTATION_0, 0 at ROTATION_90 and (90 - 270 +
        // 360) % 360 = 180 at ROTATION_270.
        return (sensorOrientation - degrees + 360) % 360;
    }

    /** The supported size closest in area to 1280x720, which is enough for small barcodes. */
    private static Camera.Size choosePreviewSize(List<Camera.Size> sizes) {
        if (sizes == null || sizes.isEmpty()) {
            return null;
        }
        Camera.Size best = null;
        long bestDiff = Long.MAX_VALUE;
        long wanted = (long) PREFERRED_PREVIEW_WIDTH * PREFERRED_PREVIEW_HEIGHT;
        for (Camera.Size size : sizes) {
            // With 921,600 wanted, 640x480 (307,200, diff 614,400) beats 1920x1080 (2,073,600,
            // diff 1,152,000). The strict < keeps the earlier size on a tie.
            long diff = Math.abs((long) size.width * size.height - wanted);
            if (diff < bestDiff) {
                best = size;
                bestDiff = diff;
            }
        }
        return best;
    }
}
