/*
 * Turns a receipt bitmap into one byte array, the raster image followed by the paper-cut command,
 * and writes it to a printer through a paired Bluetooth device or a TCP socket. Each public send
 * method wraps its printer path in a Callable and queues it on the static single-thread executor,
 * so the calling thread never blocks and one job finishes before the next starts. The Callable's
 * boolean result, or false when it throws, picks the handler message.
 */
package com.taltevik.sale;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Sends a receipt bitmap as an ESC/POS raster job to a Bluetooth (RFCOMM) or network (TCP) receipt
 * printer. The send methods return at once; the work runs on one worker thread shared by all
 * senders, so jobs go out one after the other. Each job posts exactly one message to the handler:
 * MSG_JOB_SENT (1) or MSG_JOB_FAILED (2).
 */
public class ReceiptPrintJobSender {
    private static final String TAG = "ReceiptPrintJobSender";

    /**
     * Values for Message.what on the caller's handler; the caller tells the two outcomes apart
     * only by these.
     */
    public static final int MSG_JOB_SENT = 1;
    public static final int MSG_JOB_FAILED = 2;

    // Serial Port Profile, the RFCOMM service receipt printers offer.
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Bounds only the TCP connect; the Bluetooth path does not use it.
     */
    private static final int CONNECT_TIMEOUT_MS = 5000;
    /**
     * Passed to setSoTimeout once the TCP socket is connected; the Bluetooth path does not use it.
     */
    private static final int WRITE_TIMEOUT_MS = 10000;

    /**
     * Static, so every sender instance in the process feeds one queue. The daemon flag keeps an
     * idle worker from holding the process open.
     */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "ReceiptPrintJob");
            thread.setDaemon(true);
            return thread;
        }
    });

    /**
     * May be null, in which case reply drops the outcome.
     */
    private final Handler handler;

    public ReceiptPrintJobSender(Handler handler) {
        this.handler = handler;
    }

    /**
     * Returns before anything is checked or sent; a bad address shows up only later, as
     * MSG_JOB_FAILED.
     */
    public void sendBluetoothPrintJob(final String macAddress, final Bitmap receipt) {
        send("Bluetooth", () -> printOverBluetooth(macAddress, receipt));
    }

    /**
     * The port arrives as text; trimming, parsing and the range check all happen on the worker.
     */
    public void sendEthernetPrintJob(final String ip, final String port, final Bitmap receipt) {
        send("Network", () -> printOverNetwork(ip, port, receipt));
    }

    // Runs the job on the worker thread and replies once, whatever it throws.
    private void send(final String kind, final Callable<Boolean> job) {
        // Catching Throwable rather than IOException means an exception thrown while encoding the
        // bitmap also ends in a reply. In that case sent keeps its false.
        worker.execute(() -> {
            boolean sent = false;
            try {
                sent = job.call();
            } catch (Throwable e) {
                Log.e(TAG, kind + " print job failed", e);
            }
            reply(sent);
        });
    }

    /**
     * obtainMessage and sendToTarget hand the result to the handler's looper thread, not the
     * worker.
     */
    private void reply(boolean sent) {
        if (handler != null) {
            handler.obtainMessage(sent ? MSG_JOB_SENT : MSG_JOB_FAILED).sendToTarget();
        }
    }

    /**
     * Image first, then cut. For example, a 4,000-byte image and a c-byte cut give an array of
     * 4,000 + c bytes, with the cut copied starting at index 4,000.
     */
    private static byte[] buildJob(Bitmap receipt) {
        byte[] image = ESCPOSUtils.bitmapToBytes(receipt);
        byte[] cut = ESCPOSUtils.CUT_PAPER_COMMAND;
        byte[] job = new byte[image.length + cut.length];
        System.arraycopy(image, 0, job, 0, image.length);
        System.arraycopy(cut, 0, job, image.length, cut.length);
        return job;
    }

    /**
     * Bad input returns false, while connect or write failures throw IOException; send turns both
     * into MSG_JOB_FAILED.
     */
    private boolean printOverBluetooth(String macAddress, Bitmap receipt) throws IOException {
        // checkBluetoothAddress accepts only upper-case hex, so a lower-case address is
        // upper-cased for the check. The bonded-device match below ignores case anyway.
        if (receipt == null || macAddress == null || !BluetoothAdapter.checkBluetoothAddress(macAddress.toUpperCase())) {
            Log.w(TAG, "No receipt or bad Bluetooth address: " + macAddress);
            return false;
        }
        // getDefaultAdapter gives null on a device without Bluetooth.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            Log.w(TAG, "Bluetooth is not available or switched off");
            return false;
        }

        // Only a bonded (paired) printer is used; that is what the device list offers.
        BluetoothDevice printer = null;
        for (BluetoothDevice device : adapter.getBondedDevices()) {
            if (macAddress.equalsIgnoreCase(device.getAddress())) {
                printer = device;
                break;
            }
        }
        if (printer == null) {
            Log.w(TAG, "No bonded device with address " + macAddress);
            return false;
        }

        // Encoded before the socket is opened, so an encoding failure never leaves a connection
        // behind.
        byte[] job = buildJob(receipt);

        // Discovery slows an RFCOMM connection down; it is not ours to keep running.
        adapter.cancelDiscovery();
        BluetoothSocket socket = printer.createRfcommSocketToServiceRecord(SPP_UUID);
        try {
            // Blocks until RFCOMM connects or throws.
            socket.connect();
            OutputStream out = socket.getOutputStream();
            out.write(job);
            out.flush();
        } finally {
            // Runs on success and on failure; a failing close is ignored because the outcome is
            // already decided by then.
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
        // True means connect, write and flush returned without error.
        return true;
    }

    private boolean printOverNetwork(String ip, String port, Bitmap receipt) throws IOException {
        // The port must pass AppGlobal.isInteger after trimming before it is parsed.
        if (receipt == null || TextUtils.isEmpty(ip) || port == null || !AppGlobal.isInteger(port.trim())) {
            Log.w(TAG, "No receipt or bad printer address: " + ip + ":" + port);
            return false;
        }
        int portNumber = Integer.parseInt(port.trim());
        // For example, " 9100 " trims to 9100 and passes, while "0" or "70000" return false.
        if (portNumber < 1 || portNumber > 65535) {
            Log.w(TAG, "Port out of range: " + port);
            return false;
        }

        byte[] job = buildJob(receipt);

        // Created unconnected so that connect can take a timeout.
        Socket socket = new Socket();
        try {
            // The trimmed host may also be a name, which InetSocketAddress resolves here.
            socket.connect(new InetSocketAddress(ip.trim(), portNumber), CONNECT_TIMEOUT_MS);
            socket.setSoTimeout(WRITE_TIMEOUT_MS);
            OutputStream out = socket.getOutputStream();
            out.write(job);
            out.flush();
            // Half-closes the connection so the printer sees the end of the data before the socket
            // closes.
            socket.shutdownOutput();
        } finally {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
        return true;
    }
}
