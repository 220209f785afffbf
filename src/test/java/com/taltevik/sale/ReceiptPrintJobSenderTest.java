/*
 * Checks how ReceiptPrintJobSender reports network and Bluetooth print jobs. Each test builds the
 * sender with a main-looper Handler that collects each message's what code in replies, queues
 * jobs, then polls through awaitReplies. A job that reaches the loopback ServerSocket must carry
 * exactly the raster of the bitmap followed by the cut command, and must yield a single 1. A
 * closed port, an empty or non-numeric port, Bluetooth off, and an unpaired address must each
 * yield exactly one 2.
 */
package com.taltevik.sale;

import static com.taltevik.sale.AppTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** Network receipt print jobs, against a socket on 127.0.0.1 standing in for the printer. */
@RunWith(RobolectricTestRunner.class)
public class ReceiptPrintJobSenderTest {
    private final List<Integer> replies = new ArrayList<>();
    /**
     * Bound to the main looper, so replies only grows while waitFor or idle() runs that looper;
     * the list is never touched from the sender's worker thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            replies.add(msg.what);
        }
    };

    /**
     * At 16 by 4 px, each raster row is 2 bytes; the one black dot keeps the raster from being all
     * zeros.
     */
    private static Bitmap receipt() {
        Bitmap bitmap = Bitmap.createBitmap(16, 4, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        bitmap.setPixel(0, 0, Color.BLACK);
        return bitmap;
    }

    // Waits for the worker to finish the jobs, then a little longer for stray replies.
    private void awaitReplies(int count) throws InterruptedException {
        assertTrue(waitFor(() -> replies.size() >= count));
        // The pause and the second idle give any extra reply time to land, so the exact-list
        // asserts also catch a job that reports twice.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void jobArrivesAtThePrinterAndReportsSent() throws Exception {
        Bitmap bitmap = receipt();
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        expected.write(ESCPOSUtils.bitmapToBytes(bitmap));
        expected.write(ESCPOSUtils.CUT_PAPER_COMMAND);

        try (ServerSocket printer = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            AtomicReference<byte[]> received = new AtomicReference<>();
            Thread reader = new Thread(() -> {
                try (Socket client = printer.accept(); InputStream in = client.getInputStream()) {
                    // readAllBytes returns only when the sender closes its side, so received holds
                    // the whole job or nothing.
                    received.set(in.readAllBytes());
                } catch (Exception ignored) {
                }
            });
            reader.start();

            new ReceiptPrintJobSender(handler).sendEthernetPrintJob("127.0.0.1", String.valueOf(printer.getLocalPort()), bitmap);

            awaitReplies(1);
            // Joined before the byte check so received is set before it is read.
            reader.join(5000);
            assertEquals(List.of(1), replies);
            assertArrayEquals(expected.toByteArray(), received.get());
        }
    }

    @Test
    public void unreachablePrinterAndBadPortReportFailedOncePerJob() throws Exception {
        int closedPort;
        // Opening and closing a socket yields a port that nothing listens on.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        ReceiptPrintJobSender sender = new ReceiptPrintJobSender(handler);

        sender.sendEthernetPrintJob("127.0.0.1", String.valueOf(closedPort), receipt());
        sender.sendEthernetPrintJob("127.0.0.1", "", receipt());
        // "91OO" ends in letters, so it does not parse as a port number.
        sender.sendEthernetPrintJob("127.0.0.1", "91OO", receipt());

        awaitReplies(3);
        assertEquals(List.of(2, 2, 2), replies);
    }

    @Test
    public void bluetoothOffOrPrinterNotPairedReportsFailed() throws Exception {
        // With the permission granted, the failures below come from the adapter state and the
        // unknown address alone.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ReceiptPrintJobSender sender = new ReceiptPrintJobSender(handler);

        shadowOf(adapter).setEnabled(false);
        sender.sendBluetoothPrintJob("00:11:22:33:44:55", receipt());
        awaitReplies(1);

        // The adapter is on now, but no device with this address is paired.
        shadowOf(adapter).setEnabled(true);
        sender.sendBluetoothPrintJob("00:11:22:33:44:55", receipt());
        awaitReplies(2);

        assertEquals(List.of(2, 2), replies);
    }
}
