/*
 * Checks the 2D manager against a ScanService bound through Robolectric. Each test registers the
 * service for the manager's Intent, opens the manager with a main-looper Handler, puts codes in
 * the service's view and reads what reached the handler. The coded format is static, so @After
 * puts it back to GBK, which openedScannerDeliversEachCodeUntilClosed relies on when it scans GBK
 * bytes.
 */
package com.dallatix.Barcode2D;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.scan.service.ScanService;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Barcode2DManagerTest {

    private final ScanService service = new ScanService();
    private final List<String> received = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            received.add(msg.what + ":" + msg.getData().getString("data"));
        }
    };
    private Application app;

    @Before
    public void registerScanService() {
        app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent("com.scan.service").setPackage("com.scan.service");
        // The Intent must match the manager's in action and package, or the bind finds no service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("com.scan.service", "com.scan.service.ScanService"), service);
    }

    @After
    public void restoreFormat() {
        Barcode2DManager.SetCodedFormat("GBK");
    }

    /**
     * A single idle runs whatever the scan posted to the main looper; null means nothing reached
     * the handler.
     */
    private String scan(byte[] code) {
        service.putInView(code);
        received.clear();
        Barcode2DManager.Scan();
        shadowOf(Looper.getMainLooper()).idle();
        return received.isEmpty() ? null : received.get(0);
    }

    @Test
    public void openedScannerDeliversEachCodeUntilClosed() {
        assertTrue(Barcode2DManager.Open(handler, app));
        // Idling delivers the service connection before the first Scan.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1001:https://example.org/item/42", scan("https://example.org/item/42".getBytes()));
        assertEquals("1001:二维码", scan("二维码".getBytes(Charset.forName("GBK"))));
        assertTrue(Barcode2DManager.Close());
        // Once the manager is closed, a code in view no longer reaches the handler.
        assertEquals(null, scan("after close".getBytes()));
    }

    @Test
    public void formatSetBeforeOpenDecidesTheCharset() {
        // Set before Open, because the charset is chosen when the manager opens.
        Barcode2DManager.SetCodedFormat("UTF-8");
        Barcode2DManager.Open(handler, app);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1001:二维码", scan("二维码".getBytes(Charset.forName("UTF-8"))));
    }
}
