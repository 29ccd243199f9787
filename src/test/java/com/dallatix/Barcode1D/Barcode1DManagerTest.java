/*
 * Checks the 1D manager end to end. A code put in the scanner's view is triggered by Scan, read by
 * the manager's thread and delivered to a main-looper Handler as "what:data", with 1001 as the
 * what. The handler and the scan helper share the received list, which scan clears before each
 * trigger and reads after polling.
 */
package com.dallatix.Barcode1D;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.pda.serialport.SerialPort;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

// Barcode1DManager keeps its thread for good, so the test of Close before any Open runs first.
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class Barcode1DManagerTest {

    private final List<String> received = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            received.add(msg.what + ":" + msg.getData().getString("data"));
        }
    };

    /**
     * The code must be in view before Scan, since a trigger sends only what is in view at that
     * moment. The thread posts from off the main looper, so the loop idles it for up to about
     * three seconds and returns null if nothing came.
     */
    private String scan(byte[] code) throws InterruptedException {
        SerialPort.putInView(code);
        received.clear();
        Barcode1DManager.Scan();
        for (int i = 0; i < 300 && received.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return received.isEmpty() ? null : received.get(0);
    }

    @Test
    public void a_closeWithoutOpenGivesFalse() {
        assertFalse(Barcode1DManager.Close());
    }

    @Test
    public void codesReachTheHandlerOneAfterTheOther() throws Exception {
        // The coded format is static, and NAME_ASCENDING runs the GBK test just before this one,
        // so the format is reset here.
        Barcode1DManager.SetCodedFormat("");
        assertTrue(Barcode1DManager.Open(handler));
        assertEquals("1001:6901234567892", scan("6901234567892".getBytes()));
        assertEquals("1001:ABC-123", scan("ABC-123".getBytes()));
        assertTrue(Barcode1DManager.Close());
    }

    @Test
    public void codeIsDecodedWithTheFormatSetBeforeOpen() throws Exception {
        // Set before Open because ScanThread fixes its charset in its constructor; the three
        // characters become six GBK bytes and decode back to the same text.
        Barcode1DManager.SetCodedFormat("GBK");
        assertTrue(Barcode1DManager.Open(handler));
        assertEquals("1001:条形码", scan("条形码".getBytes(Charset.forName("GBK"))));
        assertTrue(Barcode1DManager.Close());
    }
}
