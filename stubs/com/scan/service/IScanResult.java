/*
 * Stand-in for the terminal scan service's AIDL callback com.scan.service.IScanResult, written as
 * plain Java in the shape of aidl's output; in process only.
 */
package com.scan.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IScanResult extends IInterface {

    void onListener(String result) throws RemoteException;

    /**
     * Lacks aidl's onTransact, so transactions from another process reach no method.
     */
    abstract class Stub extends Binder implements IScanResult {
        private static final String DESCRIPTOR = "com.scan.service.IScanResult";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
