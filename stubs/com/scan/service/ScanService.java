/*
 * Stand-in for the terminal's scan service with its 2D engine, in memory, as the binder that the
 * host hands to a client binding the "com.scan.service" Intent. The code in the engine's view is
 * set by the caller (putInView); scan decodes it with the charset set by setChar and hands the
 * text to the listener. Before init or after close, scan gives nothing.
 */
package com.scan.service;

import android.os.RemoteException;

import java.nio.charset.Charset;

public class ScanService extends IScan.Stub {

    private byte[] inView;
    private String charset;
    private IScanResult listener;
    private boolean ready;

    /** Raw bytes of the code in front of the engine; null for none. */
    public void putInView(byte[] code) {
        inView = code;
    }

    @Override
    public void init() {
        ready = true;
    }

    @Override
    public void setChar(String charset) {
        this.charset = charset;
    }

    @Override
    public void setOnResultListener(IScanResult listener) {
        this.listener = listener;
    }

    @Override
    public void scan() throws RemoteException {
        if (ready && inView != null && listener != null) {
            listener.onListener(new String(inView, Charset.forName(charset)));
        }
    }

    @Override
    public void close() {
        ready = false;
    }
}
