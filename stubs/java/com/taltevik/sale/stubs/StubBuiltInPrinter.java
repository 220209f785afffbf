/*
 * Test stand-in for the built-in printer service of a SUNMI device. Not the vendor's service:
 * it implements the app's own IBuiltInPrinter contract and only records what it receives, so
 * tests can check what SunmiPrintHelper sent. install() makes it the service Robolectric hands
 * out when SunmiPrintHelper binds IBuiltInPrinter.SERVICE_ACTION.
 */
package com.taltevik.sale.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;

import com.taltevik.sale.IBuiltInPrinter;

import java.util.ArrayList;
import java.util.List;

public class StubBuiltInPrinter extends IBuiltInPrinter.Stub {
    public static final ComponentName COMPONENT =
            new ComponentName("com.taltevik.stub.printer", "com.taltevik.stub.printer.PrinterService");

    public final List<Bitmap> printedBitmaps = new ArrayList<>();
    public int linesFed = 0;

    @Override
    public void printBitmap(Bitmap bitmap) {
        printedBitmaps.add(bitmap);
    }

    @Override
    public void lineWrap(int lines) {
        linesFed += lines;
    }

    /** Registers a new stand-in as the answer to SERVICE_ACTION in this application. */
    public static StubBuiltInPrinter install(Application app) {
        StubBuiltInPrinter printer = new StubBuiltInPrinter();

        Intent action = new Intent(IBuiltInPrinter.SERVICE_ACTION);
        ResolveInfo resolveInfo = new ResolveInfo();
        resolveInfo.serviceInfo = new ServiceInfo();
        resolveInfo.serviceInfo.packageName = COMPONENT.getPackageName();
        resolveInfo.serviceInfo.name = COMPONENT.getClassName();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(action, resolveInfo);

        // The same intent SunmiPrintHelper binds: the action made explicit with the component.
        Intent bound = new Intent(IBuiltInPrinter.SERVICE_ACTION).setComponent(COMPONENT);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bound, COMPONENT, printer);
        return printer;
    }
}
