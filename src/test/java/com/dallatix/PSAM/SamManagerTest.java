/*
 * Runs the same card jobs through SamManager on the reader filled by PsamManagerTest.fillReader,
 * plus a second PSAM in slot 2, so that each slot's own ATR can be told apart. Every test must
 * leave this manager open, because @After asserts that Close succeeds. The port test opens a
 * separate instance and leaves this one alone.
 */
package com.dallatix.PSAM;

import static com.dallatix.PSAM.PsamManagerTest.BLOCK;
import static com.dallatix.PSAM.PsamManagerTest.CPU_ATR;
import static com.dallatix.PSAM.PsamManagerTest.GET_CHALLENGE;
import static com.dallatix.PSAM.PsamManagerTest.KEY;
import static com.dallatix.PSAM.PsamManagerTest.PSAM_ATR;
import static com.dallatix.PSAM.PsamManagerTest.TAG_UID;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.rfid.ReaderDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SamManagerTest {

    private static final byte[] SLOT2_ATR = {0x3B, 0x68, 0x00, 0x00, 0x01, 0x02};

    private final SamManager sam = new SamManager();

    @Before
    public void open() {
        PsamManagerTest.fillReader();
        ReaderDevice.insertPsam(2, SLOT2_ATR);
        assertTrue(sam.Open());
    }

    @After
    public void close() {
        assertTrue(sam.Close());
    }

    @Test
    public void openFailsOnAPortWithoutTheReader() {
        // Port is static and read by every SamManager, so it is put back to 14 in finally; left at
        // 13, later Opens in any test would fail as this one does.
        SamManager.Port = 13;
        try {
            assertFalse(new SamManager().Open());
        } finally {
            SamManager.Port = 14;
        }
    }

    @Test
    public void resetPsamGivesEachSlotsOwnAtr() {
        assertArrayEquals(PSAM_ATR, sam.ResetPsam(SamManager.sam1));
        assertArrayEquals(SLOT2_ATR, sam.ResetPsam(SamManager.sam2));
        // A slot closes once, so the second ClosePsam on it fails. Taking the card out makes the
        // next reset give null.
        assertTrue(sam.ClosePsam(SamManager.sam2));
        assertFalse(sam.ClosePsam(SamManager.sam2));
        ReaderDevice.insertPsam(2, null);
        assertNull(sam.ResetPsam(SamManager.sam2));
    }

    @Test
    public void psamAnswersGetChallengeAfterReset() {
        sam.ResetPsam(SamManager.sam1);
        // Here the slot is given as the text "01"; the reply is 8 challenge bytes and the status,
        // with 90 first.
        byte[] reply = sam.SendToPsam("01", GET_CHALLENGE);
        assertEquals(10, reply.length);
        assertEquals((byte) 0x90, reply[8]);
    }

    @Test
    public void cpuCardAnswersBetweenResetAndClose() {
        assertArrayEquals(CPU_ATR, sam.ResetCPUCard());
        // 8 challenge bytes plus 2 status bytes.
        assertEquals(10, sam.SendToCpu(GET_CHALLENGE).length);
        assertTrue(sam.CloseCPUCard());
        assertFalse(sam.CloseCPUCard());
    }

    @Test
    public void mifareCardIsFoundAuthenticatedWrittenAndRead() {
        // Two type bytes and the four-byte UID, 6 in all.
        assertEquals(6, sam.ISO14443A_SearchCard().length);
        // A wrong key fails and KEY as a type A key passes; the write and read on 3 then follow.
        assertFalse(sam.ISO14443A_Auth(SamManager.Password_TypeA, 3, new byte[6]));
        assertTrue(sam.ISO14443A_Auth(SamManager.Password_TypeA, 3, KEY));
        assertTrue(sam.ISO14443A_Write(3, SamManager.Part_Value1, BLOCK));
        assertArrayEquals(BLOCK, sam.ISO14443A_Read(3, SamManager.Part_Value1));
    }

    @Test
    public void iso15693TagIsFoundAndSelected() {
        assertArrayEquals(TAG_UID, sam.ISO15693_Inventory());
        assertTrue(sam.ISO15693_SelectCard(TAG_UID));
    }
}
