package com.taltevik.sale;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.util.Log;

import java.util.List;

/**
 * Talks to the built-in receipt printer of SUNMI devices through the device's printer service
 * (see IBuiltInPrinter). init(Context) binds to it once at app start. Until the service answers,
 * and on every device without one, the print calls only log and return: nothing is printed and
 * nothing is thrown, since no caller reads a result.
 */
public class SunmiPrintHelper {
    private static final String TAG = "SunmiPrintHelper";

    /** Blank lines fed after a receipt so it clears the tear bar. */
    private static final int FEED_LINES = 3;

    private static final SunmiPrintHelper ourInstance = new SunmiPrintHelper();

    private Context appContext;
    private volatile IBuiltInPrinter printerService;
    // True from a successful bindService until unbindService, connected or not.
    private boolean bound = false;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            printerService = IBuiltInPrinter.Stub.asInterface(service);
            if (printerService == null) {
                Log.w(TAG, "Printer service " + name + " gave no binder");
            } else {
                Log.i(TAG, "Printer service connected: " + name);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The binding stays registered; the system reconnects when the service restarts.
            printerService = null;
            Log.w(TAG, "Printer service disconnected: " + name);
        }

        @Override
        public void onBindingDied(ComponentName name) {
            printerService = null;
            unbind();
            Log.w(TAG, "Printer service binding died: " + name);
        }
    };

    public static SunmiPrintHelper getInstance() {
        return ourInstance;
    }

    private SunmiPrintHelper() {
    }

    /**
     * Binds to the device's printer service. Safe to call on every start; a call with the same
     * application keeps the existing binding.
     */
    public synchronized void init(Context context) {
        Context app = context.getApplicationContext();
        if (app == null) {
            app = context;
        }
        if (app == appContext && bound) {
            return;
        }
        unbind();
        appContext = app;
        bind();
    }

    /** Prints the bitmap; does nothing (but log) while no printer service is bound. */
    public void printBitmap(Bitmap bitmap) {
        IBuiltInPrinter service = connectedService();
        if (service == null || bitmap == null) {
            return;
        }
        try {
            service.printBitmap(bitmap);
        } catch (Exception e) {
            Log.e(TAG, "printBitmap failed", e);
        }
    }

    /** Feeds a few lines of paper; does nothing (but log) while no printer service is bound. */
    public void feedPaper() {
        IBuiltInPrinter service = connectedService();
        if (service == null) {
            return;
        }
        try {
            service.lineWrap(FEED_LINES);
        } catch (Exception e) {
            Log.e(TAG, "feedPaper failed", e);
        }
    }

    private synchronized IBuiltInPrinter connectedService() {
        IBuiltInPrinter service = printerService;
        if (service == null) {
            Log.w(TAG, "Built-in printer not connected; nothing printed");
            // The service may have come up after start: try again for the next job.
            if (appContext != null && !bound) {
                bind();
            }
        }
        return service;
    }

    private void bind() {
        Intent intent = new Intent(IBuiltInPrinter.SERVICE_ACTION);
        // Services must be bound by an explicit intent, so look up who answers the action.
        List<ResolveInfo> services = appContext.getPackageManager().queryIntentServices(intent, 0);
        if (services == null || services.isEmpty() || services.get(0).serviceInfo == null) {
            Log.i(TAG, "No built-in printer service on this device");
            return;
        }
        intent.setComponent(new ComponentName(services.get(0).serviceInfo.packageName, services.get(0).serviceInfo.name));
        try {
            bound = appContext.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        } catch (RuntimeException e) {
            bound = false;
            Log.e(TAG, "Could not bind the printer service", e);
        }
        if (!bound) {
            Log.w(TAG, "Printer service " + intent.getComponent() + " refused the binding");
        }
    }

    private void unbind() {
        if (appContext != null && bound) {
            try {
                appContext.unbindService(connection);
            } catch (RuntimeException ignored) {
            }
        }
        bound = false;
        printerService = null;
    }
}
