// Stand-in for the GPrinter (Jiabo) SDK jar, a printer vendor's jar that no registry serves: the
// printer service's AIDL interface (GpService.aidl) with its Stub and binder Proxy, for the methods
// the app calls.
package com.gprinter.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface GpService extends IInterface {
    int openPort(int printerId, int portType, String deviceName, int portNumber) throws RemoteException;

    void closePort(int printerId) throws RemoteException;

    int getPrinterConnectStatus(int printerId) throws RemoteException;

    int printeTestPage(int printerId) throws RemoteException;

    int sendLabelCommand(int printerId, String b64) throws RemoteException;

    abstract class Stub extends Binder implements GpService {
        private static final String DESCRIPTOR = "com.gprinter.aidl.GpService";
        static final int OPEN_PORT = IBinder.FIRST_CALL_TRANSACTION;
        static final int CLOSE_PORT = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int CONNECT_STATUS = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TEST_PAGE = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int LABEL_COMMAND = IBinder.FIRST_CALL_TRANSACTION + 4;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static GpService asInterface(IBinder obj) {
            if (obj == null) return null;
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof GpService) return (GpService) local;
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code < OPEN_PORT || code > LABEL_COMMAND) return super.onTransact(code, data, reply, flags);
            data.enforceInterface(DESCRIPTOR);
            int printerId = data.readInt();
            int result = 0;
            switch (code) {
                case OPEN_PORT:
                    int portType = data.readInt();
                    String deviceName = data.readString();
                    result = openPort(printerId, portType, deviceName, data.readInt());
                    break;
                case CLOSE_PORT:
                    closePort(printerId);
                    break;
                case CONNECT_STATUS:
                    result = getPrinterConnectStatus(printerId);
                    break;
                case TEST_PAGE:
                    result = printeTestPage(printerId);
                    break;
                default:
                    result = sendLabelCommand(printerId, data.readString());
                    break;
            }
            // The reply carries an int even for the void closePort, which AIDL-generated stubs do
            // not write for a void method. The Proxy here reads it back, so both sides of this
            // stub agree.
            reply.writeNoException();
            reply.writeInt(result);
            return true;
        }

        private static class Proxy implements GpService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            private int call(int code, int printerId, Object... args) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(printerId);
                    for (Object arg : args) {
                        if (arg instanceof Integer) data.writeInt((Integer) arg);
                        else data.writeString((String) arg);
                    }
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int openPort(int printerId, int portType, String deviceName, int portNumber) throws RemoteException {
                return call(OPEN_PORT, printerId, portType, deviceName, portNumber);
            }

            @Override
            public void closePort(int printerId) throws RemoteException {
                call(CLOSE_PORT, printerId);
            }

            @Override
            public int getPrinterConnectStatus(int printerId) throws RemoteException {
                return call(CONNECT_STATUS, printerId);
            }

            @Override
            public int printeTestPage(int printerId) throws RemoteException {
                return call(TEST_PAGE, printerId);
            }

            @Override
            public int sendLabelCommand(int printerId, String b64) throws RemoteException {
                return call(LABEL_COMMAND, printerId, b64);
            }
        }
    }
}
