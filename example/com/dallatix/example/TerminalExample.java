/*
 * Drives each device manager once, in the order an app would. It first sets what each device will
 * see and registers the scan service binding, then opens, uses and closes the 1D scanner, the 2D
 * scanner, the fingerprint module and the PSAM/card reader in turn, printing each result. Scan
 * results arrive asynchronously on a Handler bound to the main looper. The shared scanned flag,
 * set there and polled by waitForScan, ties each Scan call to its result. Under Robolectric the
 * main looper runs posted messages only when it is idled, so every wait idles it by hand.
 */
package com.dallatix.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.pda.serialport.SerialPort;
import cn.pda.serialport.Tools;

import com.BRMicro.NETLH_E;
import com.android.rfid.ReaderDevice;
import com.dallatix.Barcode1D.Barcode1DManager;
import com.dallatix.Barcode2D.Barcode2DManager;
import com.dallatix.Fingerprint.FingerprintManager;
import com.dallatix.PSAM.PsamManager;
import com.scan.service.ScanService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The library used as an app on the terminal would use it, with Robolectric as the Android host
 * and the stand-ins in stubs/ as the terminal's devices. Run by the README's command.
 */
@RunWith(RobolectricTestRunner.class)
public class TerminalExample {

    /**
     * Set on the main looper by the handler and cleared by waitForScan, so each wait sees only the
     * result of its own Scan.
     */
    private boolean scanned;

    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            System.out.println("scanned (what " + msg.what + "): " + msg.getData().getString("data"));
            scanned = true;
        }
    };

    /**
     * Polls up to 300 times at 10 ms, about three seconds in all, idling the main looper each
     * round; without the idle, the message the scanner posted would never be handled.
     */
    private void waitForScan() throws InterruptedException {
        for (int i = 0; i < 300 && !scanned; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        scanned = false;
    }

    private static String hex(byte[] b) {
        return b == null ? "null" : Tools.Bytes2HexString(b, b.length);
    }

    @Test
    public void run() throws Exception {
        // What is in front of the devices.
        SerialPort.putInView("6901234567892".getBytes());
        ScanService scanService = new ScanService();
        scanService.putInView("https://example.org/item/42".getBytes());
        NETLH_E.putFinger("right thumb".getBytes());
        ReaderDevice.insertPsam(1, Tools.HexString2Bytes("3B6C00021122334455667788"));
        ReaderDevice.placeMifareClassic(Tools.HexString2Bytes("DEADBEEF"));

        // The host's part: the application, and the scan service bound for the manager's Intent.
        Application app = RuntimeEnvironment.getApplication();
        // The Intent must equal the one Barcode2DManager binds with, action and package, for
        // Robolectric to connect that bind to scanService.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.scan.service").setPackage("com.scan.service"),
                new ComponentName("com.scan.service", "com.scan.service.ScanService"), scanService);

        Barcode1DManager.Open(handler);
        Barcode1DManager.Scan();
        waitForScan();
        Barcode1DManager.Close();

        Barcode2DManager.Open(handler, app);
        // Robolectric delivers the service connection through the main looper, so idling here
        // makes the connection before Scan is called.
        shadowOf(Looper.getMainLooper()).idle();
        Barcode2DManager.Scan();
        waitForScan();
        Barcode2DManager.Close();

        FingerprintManager fingerprint = new FingerprintManager();
        fingerprint.Open();
        byte[] chara = fingerprint.GetChara();
        // Two captures of the same finger give the same template, so they match at 60 and are
        // stored; the printed search result for chara is then that same address.
        int address = fingerprint.RegisterFingerprint(chara, fingerprint.GetChara(), 60);
        System.out.println("fingerprint registered at " + address + ", found at " + fingerprint.SearchFingerprint(chara));
        fingerprint.Close();

        PsamManager psam = new PsamManager();
        psam.Open();
        System.out.println("PSAM ATR: " + hex(psam.ResetPsam(PsamManager.sam1)));
        // An ISO 7816 GET CHALLENGE whose last byte asks for 8 bytes; ResetPsam on the slot comes
        // first, in the same order PsamManagerTest uses.
        byte[] getChallenge = {0x00, (byte) 0x84, 0x00, 0x00, 0x08};
        System.out.println("PSAM challenge: " + hex(psam.SendToPsam(PsamManager.sam1, getChallenge)));
        System.out.println("card found: " + hex(psam.ISO14443A_SearchCard()));
        byte[] key = Tools.HexString2Bytes("FFFFFFFFFFFF");
        // Search, then Auth on 1, then Write and Read on 1, as in PsamManagerTest, where a Write
        // before a successful Auth is refused.
        System.out.println("authenticated: " + psam.ISO14443A_Auth(PsamManager.Password_TypeA, 1, key));
        // Exactly 16 bytes, one Mifare Classic block.
        byte[] block = "hello, terminal!".getBytes();
        System.out.println("written: " + psam.ISO14443A_Write(1, PsamManager.Part_Value0, block));
        System.out.println("read back: " + new String(psam.ISO14443A_Read(1, PsamManager.Part_Value0)));
        psam.Close();
    }
}
