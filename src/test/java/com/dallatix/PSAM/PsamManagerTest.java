/*
 * Checks PsamManager against the card reader model. fillReader puts a PSAM in slot 1 and a CPU
 * card, a Mifare Classic card and an ISO 15693 tag in the field, and every test opens the manager
 * on that setup. ReaderDevice keeps its cards in static state, so fillReader clears it first,
 * undoing writes from earlier tests. SamManagerTest reuses fillReader and the constants here. The
 * tests keep the call order: reset before sending, search and authenticate before Mifare reads and
 * writes, and select before 15693 writes.
 */
package com.dallatix.PSAM;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.rfid.ReaderDevice;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PsamManagerTest {

    static final byte[] PSAM_ATR = {0x3B, 0x6C, 0x00, 0x02, 0x11, 0x22, 0x33, 0x44};
    static final byte[] CPU_ATR = {0x3B, (byte) 0x8A, (byte) 0x80, 0x01, 0x55};
    static final byte[] MIFARE_UID = {(byte) 0xDE, (byte) 0xAD, (byte) 0xBE, (byte) 0xEF};
    static final byte[] TAG_UID = {(byte) 0xE0, 0x04, 0x01, 0x00, 0x12, 0x34, 0x56, 0x78};
    /**
     * An ISO 7816 GET CHALLENGE whose last byte asks for 8 bytes, so the reply is those 8 bytes
     * plus 2 status bytes, 10 in all.
     */
    static final byte[] GET_CHALLENGE = {0x00, (byte) 0x84, 0x00, 0x00, 0x08};
    static final byte[] KEY = {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
    /**
     * A Mifare Classic block is 16 bytes, and so is this text.
     */
    static final byte[] BLOCK = "sixteen bytes ok".getBytes();

    private final PsamManager psam = new PsamManager();

    /** A PSAM in slot 1 and a CPU card, a Mifare Classic card and an ISO 15693 tag in the field. */
    static void fillReader() {
        ReaderDevice.clear();
        ReaderDevice.insertPsam(1, PSAM_ATR);
        ReaderDevice.placeCpuCard(CPU_ATR);
        ReaderDevice.placeMifareClassic(MIFARE_UID);
        ReaderDevice.placeIso15693Tag(TAG_UID, 28);
    }

    @Before
    public void open() {
        fillReader();
        assertTrue(psam.Open());
    }

    @After
    public void close() {
        psam.Close();
    }

    @Test
    public void resetPsamGivesTheSlotsAtrAndNullForAnEmptySlot() {
        assertArrayEquals(PSAM_ATR, psam.ResetPsam(PsamManager.sam1));
        // Slot 2 is empty after fillReader, so there is no ATR and the result is null.
        assertNull(psam.ResetPsam(PsamManager.sam2));
        assertTrue(psam.ClosePsam(PsamManager.sam1));
    }

    @Test
    public void psamAnswersGetChallengeWithEightBytesAnd9000() {
        psam.ResetPsam(PsamManager.sam1);
        byte[] reply = psam.SendToPsam(PsamManager.sam1, GET_CHALLENGE);
        assertEquals(10, reply.length);
        // Bytes 8 and 9 of the 10 are the status 90 00. An instruction code of 0x10 gets 6D 00,
        // the ISO 7816 status for an instruction that is not supported. The empty slot 2 gets an
        // empty array, not null.
        assertArrayEquals(new byte[] {(byte) 0x90, 0x00}, Arrays.copyOfRange(reply, 8, 10));
        assertArrayEquals(new byte[] {0x6D, 0x00}, psam.SendToPsam(PsamManager.sam1, new byte[] {0x00, 0x10, 0x00, 0x00}));
        assertEquals(0, psam.SendToPsam(PsamManager.sam2, GET_CHALLENGE).length);
    }

    @Test
    public void cpuCardAnswersBetweenResetAndClose() {
        assertArrayEquals(CPU_ATR, psam.ResetCPUCard());
        // Asking for 4 bytes gives 4 plus 2 status bytes, 6 in all; after the close, a second
        // close fails and sends give an empty array.
        byte[] reply = psam.SendToCpu(new byte[] {0x00, (byte) 0x84, 0x00, 0x00, 0x04});
        assertEquals(6, reply.length);
        assertTrue(psam.CloseCPUCard());
        assertFalse(psam.CloseCPUCard());
        assertEquals(0, psam.SendToCpu(GET_CHALLENGE).length);
    }

    @Test
    public void searchCardGivesTypeAndUid() {
        // Two type bytes, then the UID given to placeMifareClassic.
        assertArrayEquals(new byte[] {0x00, 0x04, (byte) 0xDE, (byte) 0xAD, (byte) 0xBE, (byte) 0xEF},
                psam.ISO14443A_SearchCard());
    }

    @Test
    public void mifareBlockIsWrittenAndReadAfterAuthWithTheRightKey() {
        psam.ISO14443A_SearchCard();
        // Until an Auth with KEY succeeds, Write is refused; KEY is accepted here as a type B key,
        // and as a type A key in SamManagerTest.
        assertFalse(psam.ISO14443A_Auth(PsamManager.Password_TypeA, 1, new byte[6]));
        assertFalse(psam.ISO14443A_Write(1, PsamManager.Part_Value2, BLOCK));
        assertTrue(psam.ISO14443A_Auth(PsamManager.Password_TypeB, 1, KEY));
        assertTrue(psam.ISO14443A_Write(1, PsamManager.Part_Value2, BLOCK));
        assertArrayEquals(BLOCK, psam.ISO14443A_Read(1, PsamManager.Part_Value2));
        // The Read is on 2, not the authenticated 1, so it gives an empty array.
        assertEquals(0, psam.ISO14443A_Read(2, PsamManager.Part_Value0).length);
    }

    @Test
    public void iso15693TagIsFoundSelectedWrittenAndRead() {
        assertArrayEquals(TAG_UID, psam.ISO15693_Inventory());
        // 0x21 and 0x20 are the ISO 15693 Write and Read Single Block command codes. The write
        // before any select fails, as does selecting a UID other than TAG_UID. After TAG_UID is
        // selected, the four bytes written with {5} read back with {5}.
        assertFalse(psam.ISO15693_Write(new byte[] {0x12, 0x21}, new byte[] {5}, new byte[] {1, 2, 3, 4}));
        assertFalse(psam.ISO15693_SelectCard(new byte[8]));
        assertTrue(psam.ISO15693_SelectCard(TAG_UID));
        assertTrue(psam.ISO15693_Write(new byte[] {0x12, 0x21}, new byte[] {5}, new byte[] {1, 2, 3, 4}));
        assertArrayEquals(new byte[] {1, 2, 3, 4}, psam.ISO15693_Read(new byte[] {0x12, 0x20}, new byte[] {5}));
    }
}
