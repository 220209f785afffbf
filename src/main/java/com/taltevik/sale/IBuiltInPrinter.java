package com.taltevik.sale;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The calls SunmiPrintHelper makes on the device's built-in printer service, written by hand in
 * the shape an AIDL compiler gives: a Stub for the service side and a Proxy for the client side,
 * both speaking the transactions below.
 *
 * This is the app's own contract, derived from what the print paths need (a bitmap, then a paper
 * feed). It is not taken from any vendor SDK: a device service answering SERVICE_ACTION must
 * implement exactly this descriptor and these transaction codes.
 */
public interface IBuiltInPrinter extends IInterface {
    String DESCRIPTOR = "com.taltevik.sale.IBuiltInPrinter";

    /** Intent action the printer service is bound with. */
    String SERVICE_ACTION = "com.taltevik.sale.action.BUILT_IN_PRINTER";

    int TRANSACTION_PRINT_BITMAP = IBinder.FIRST_CALL_TRANSACTION;
    int TRANSACTION_LINE_WRAP = IBinder.FIRST_CALL_TRANSACTION + 1;

    /** Prints the bitmap at the current position, left aligned. */
    void printBitmap(Bitmap bitmap) throws RemoteException;

    /** Feeds the paper by the given number of text lines. */
    void lineWrap(int lines) throws RemoteException;

    abstract class Stub extends Binder implements IBuiltInPrinter {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The local object when the service lives in this process, otherwise a Proxy.
         */
        public static IBuiltInPrinter asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IBuiltInPrinter) {
                return (IBuiltInPrinter) local;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_PRINT_BITMAP: {
                    data.enforceInterface(DESCRIPTOR);
                    Bitmap bitmap = data.readInt() != 0 ? Bitmap.CREATOR.createFromParcel(data) : null;
                    printBitmap(bitmap);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_LINE_WRAP: {
                    data.enforceInterface(DESCRIPTOR);
                    lineWrap(data.readInt());
                    reply.writeNoException();
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }

    class Proxy implements IBuiltInPrinter {
        private final IBinder remote;

        Proxy(IBinder remote) {
            this.remote = remote;
        }

        @Override
        public IBinder asBinder() {
            return remote;
        }

        @Override
        public void printBitmap(Bitmap bitmap) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken(DESCRIPTOR);
                if (bitmap != null) {
                    data.writeInt(1);
                    bitmap.writeToParcel(data, 0);
                } else {
                    data.writeInt(0);
                }
                remote.transact(TRANSACTION_PRINT_BITMAP, data, reply, 0);
                reply.readException();
            } finally {
                reply.recycle();
                data.recycle();
            }
        }

        @Override
        public void lineWrap(int lines) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeInt(lines);
                remote.transact(TRANSACTION_LINE_WRAP, data, reply, 0);
                reply.readException();
            } finally {
                reply.recycle();
                data.recycle();
            }
        }
    }
}
