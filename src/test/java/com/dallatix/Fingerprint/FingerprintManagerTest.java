/*
 * Checks FingerprintManager against the module model, with the finger on the sensor set by
 * NETLH_E.putFinger. Each test opens a manager on an emptied template library and closes it
 * afterwards. The library is static and outlasts any one manager, hence the empty in @Before.
 * Removing the finger there keeps a finger left by an earlier test from reaching detection.
 * chara() pairs putFinger with GetChara so that a template stands for a named finger.
 */
package com.dallatix.Fingerprint;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.BRMicro.NETLH_E;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FingerprintManagerTest {

    private static final byte[] THUMB = "right thumb".getBytes();
    private static final byte[] INDEX = "left index".getBytes();
    private static final byte[] MIDDLE = "left middle".getBytes();

    private FingerprintManager fm;

    @Before
    public void openOnAnEmptyLibrary() {
        NETLH_E.putFinger(null);
        fm = new FingerprintManager();
        assertTrue(fm.Open());
        assertTrue(fm.EmptyAllChara());
    }

    @After
    public void close() {
        fm.Close();
    }

    private byte[] chara(byte[] finger) {
        NETLH_E.putFinger(finger);
        return fm.GetChara();
    }

    @Test
    public void detectFingerOnlyWithAFingerOnAnOpenModule() {
        // There is no finger yet, from @Before, and detection also fails once the module is
        // closed.
        assertFalse(fm.DetectFinger());
        NETLH_E.putFinger(THUMB);
        assertTrue(fm.DetectFinger());
        assertTrue(fm.Close());
        assertFalse(fm.DetectFinger());
    }

    @Test
    public void libraryCallsFailOnAClosedModule() {
        // Each call here goes to a closed module and reports failure: false, or -1 for the
        // address.
        assertTrue(fm.Close());
        assertFalse(fm.EmptyAllChara());
        assertFalse(fm.EmptyChara(0));
        assertEquals(-1, fm.GetFreeAddress());
    }

    @Test
    public void imageIsThe256x288CaptureOfTheFinger() {
        NETLH_E.putFinger(THUMB);
        Bitmap image = fm.GetFingerprintImage();
        assertEquals(256, image.getWidth());
        assertEquals(288, image.getHeight());
        byte[] chara = fm.GetChara();
        assertEquals(chara[0] & 0xFF, Color.red(image.getPixel(0, 0)));
        assertEquals(chara[255] & 0xFF, Color.blue(image.getPixel(255, 287)));
        NETLH_E.putFinger(null);
        assertNull(fm.GetFingerprintImage());
    }

    @Test
    public void getCharaGivesTheFingersTemplateAndNullWithoutAFinger() {
        // The template is 256 bytes, and the same finger gives the same template twice; with no
        // finger, GetChara gives null.
        byte[] thumb = chara(THUMB);
        assertEquals(256, thumb.length);
        assertArrayEquals(thumb, fm.GetChara());
        assertNull(chara(null));
    }

    @Test
    public void matchScoresOneFingerHighAndTwoFingersLow() {
        byte[] thumb = chara(THUMB);
        // The same finger scores 100, a different finger stays under the pass mark of 60, and a
        // 10-byte template, rather than 256, scores 0.
        assertEquals(100, fm.MatchFingerprint(thumb, chara(THUMB)));
        assertTrue(fm.MatchFingerprint(thumb, chara(INDEX)) < 60);
        assertEquals(0, fm.MatchFingerprint(thumb, new byte[10]));
    }

    @Test
    public void registerStoresOnePastTheHighestOccupiedSlot() {
        byte[] thumb = chara(THUMB);
        byte[] index = chara(INDEX);
        // Both templates must match at 60 for a store; thumb against index does not, which gives
        // -1.
        assertEquals(0, fm.RegisterFingerprint(thumb, thumb, 60));
        assertEquals(1, fm.RegisterFingerprint(index, index, 60));
        assertEquals(-1, fm.RegisterFingerprint(thumb, index, 60));
        assertTrue(fm.EmptyChara(0));
        // The free address is one past the highest stored slot, not the first gap: slots {0, 1}
        // with 0 emptied leaves {1}, so the result is 2.
        assertEquals(2, fm.GetFreeAddress());
    }

    @Test
    public void searchFindsTheRegisteredSlot() {
        byte[] thumb = chara(THUMB);
        byte[] index = chara(INDEX);
        // The result is -1 on an empty library, -5 for a finger that is not stored, and -2 for a
        // template of the wrong length.
        assertEquals(-1, fm.SearchFingerprint(thumb));
        fm.RegisterFingerprint(thumb, thumb, 60);
        fm.RegisterFingerprint(index, index, 60);
        assertEquals(1, fm.SearchFingerprint(index));
        assertEquals(0, fm.SearchFingerprint(thumb));
        assertEquals(-5, fm.SearchFingerprint(chara(MIDDLE)));
        assertEquals(-2, fm.SearchFingerprint(new byte[10]));
    }

    @Test
    public void emptyCharaClearsOneSlotAndEmptyAllCharaTheLibrary() {
        byte[] thumb = chara(THUMB);
        byte[] index = chara(INDEX);
        fm.RegisterFingerprint(thumb, thumb, 60);
        fm.RegisterFingerprint(index, index, 60);
        assertTrue(fm.EmptyChara(1));
        assertEquals(1, fm.GetFreeAddress());
        assertEquals(-5, fm.SearchFingerprint(index));
        // The module holds 1000 slots, 0 to 999, so slot 1000 is refused.
        assertFalse(fm.EmptyChara(1000));
        assertTrue(fm.EmptyAllChara());
        assertEquals(0, fm.GetFreeAddress());
    }
}
