/*
 * Stand-in for the terminal scan service's AIDL interface com.scan.service.IScan, written as plain
 * Java in the shape of aidl's output. Its Stub binds in process only: asInterface hands back the
 * local object that the bound service registered.
 */
package com.scan.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IScan extends IInterface {

    void init() throws RemoteException;

    void setChar(String charset) throws RemoteException;

    void setOnResultListener(IScanResult listener) throws RemoteException;

    void scan() throws RemoteException;

    void close() throws RemoteException;

    abstract class Stub extends Binder implements IScan {
        private static final String DESCRIPTOR = "com.scan.service.IScan";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null for a binder with no local IScan, where aidl's generated code returns a Proxy.
         */
        public static IScan asInterface(IBinder obj) {
            return obj == null ? null : (IScan) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
