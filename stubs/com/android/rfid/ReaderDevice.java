/*
 * Stand-in for the terminal's PSAM and HF reader module behind serial port 14 (not a class of the
 * terminal's libraries): a plain device in memory, shared by the PSAM port stand-in and the
 * RfidNative driver stand-in. What is in its slots and field is set by the caller: PSAMs in slots
 * 1 and 2, a contactless CPU card, a Mifare Classic 1K card and an ISO 15693 tag. Each reply is
 * computed from the command and that state; unpowered, it answers nothing, and a command that
 * finds nothing to act on gets the error status 01.
 *
 * ISO 15693 read and write come as raw requests, not as frames: a flags byte (with 0x10 the tag
 * must have been selected; addressed mode, 0x20, is not taken), the command (0x20 read single
 * block, 0x21 write single block), the block number, and for a write the block's 4 bytes. The
 * reply is a frame whose command byte is that command.
 */
package com.android.rfid;

import java.security.SecureRandom;
import java.util.Arrays;

public class ReaderDevice {

    /** The serial port that the reader is wired to; no other port opens. */
    public static final int PORT = 14;

    private static final byte[] EMPTY = new byte[0];
    private static final byte STATUS_ERROR = 0x01;
    /** The card type that the search gives before the UID: Mifare Classic 1K's ATQA. */
    private static final byte[] MIFARE_1K_TYPE = {0x00, 0x04};
    private static final int ISO15693_READ = 0x20;
    private static final int ISO15693_WRITE = 0x21;

    private static boolean powered;
    private static final byte[][] psamAtr = new byte[3][];
    private static final boolean[] psamActive = new boolean[3];
    private static byte[] cpuAtr;
    private static boolean cpuActive;
    private static byte[] mifareUid;
    private static byte[][] mifareBlocks;
    private static int mifareAuthSector = -1;
    private static byte[] tagUid;
    private static byte[][] tagBlocks;
    private static boolean tagSelected;
    private static final SecureRandom random = new SecureRandom();

    /** Takes everything out of the slots and the field. */
    public static synchronized void clear() {
        Arrays.fill(psamAtr, null);
        Arrays.fill(psamActive, false);
        cpuAtr = null;
        cpuActive = false;
        mifareUid = null;
        tagUid = null;
        tagSelected = false;
    }

    /** A PSAM with this ATR in slot 1 or 2; null empties the slot. */
    public static synchronized void insertPsam(int slot, byte[] atr) {
        psamAtr[slot] = atr;
        psamActive[slot] = false;
    }

    /** A contactless CPU card with this ATR in the field. */
    public static synchronized void placeCpuCard(byte[] atr) {
        cpuAtr = atr;
        cpuActive = false;
    }

    /**
     * A factory-fresh Mifare Classic 1K card with this 4-byte UID in the field: block 0 holds the
     * UID and its check byte, every sector trailer keys A and B of six FF bytes.
     */
    public static synchronized void placeMifareClassic(byte[] uid) {
        mifareUid = uid.clone();
        mifareBlocks = new byte[64][16];
        System.arraycopy(uid, 0, mifareBlocks[0], 0, 4);
        mifareBlocks[0][4] = (byte) (uid[0] ^ uid[1] ^ uid[2] ^ uid[3]);
        for (int sector = 0; sector < 16; sector++) {
            byte[] trailer = mifareBlocks[sector * 4 + 3];
            Arrays.fill(trailer, (byte) 0xFF);
            trailer[7] = 0x07;
            trailer[8] = (byte) 0x80;
            trailer[9] = 0x69;
        }
        mifareAuthSector = -1;
    }

    /** An ISO 15693 tag with this 8-byte UID and so many 4-byte blocks, all zero, in the field. */
    public static synchronized void placeIso15693Tag(byte[] uid, int blocks) {
        tagUid = uid.clone();
        tagBlocks = new byte[blocks][4];
        tagSelected = false;
    }

    public static synchronized void setPowered(boolean on) {
        powered = on;
        if (!on) {
            Arrays.fill(psamActive, false);
            cpuActive = false;
            mifareAuthSector = -1;
            tagSelected = false;
        }
    }

    /** The slot's ATR after a reset, or null for an empty slot. */
    public static synchronized byte[] resetPsam(int slot) {
        if (!powered || slot < 1 || slot > 2 || psamAtr[slot] == null) {
            return null;
        }
        psamActive[slot] = true;
        return psamAtr[slot].clone();
    }

    public static synchronized boolean closePsam(int slot) {
        if (!powered || slot < 1 || slot > 2 || !psamActive[slot]) {
            return false;
        }
        psamActive[slot] = false;
        return true;
    }

    /** The CPU card's ATR once it is activated, or null with no card in the field. */
    public static synchronized byte[] activateCpuCard() {
        if (!powered || cpuAtr == null) {
            return null;
        }
        cpuActive = true;
        return cpuAtr.clone();
    }

    public static synchronized boolean closeCpuCard() {
        if (!powered || !cpuActive) {
            return false;
        }
        cpuActive = false;
        return true;
    }

    /** The reply frame to one request written to the port, or null for none. */
    static synchronized byte[] exchange(byte[] request) {
        if (!powered || request.length == 0) {
            return null;
        }
        if (request[0] != PSAM.HEAD) {
            return iso15693(request);
        }
        byte[] body = PSAM.unframe(request);
        if (body == null) {
            return null;
        }
        int cmd = body[0] & 0xFF;
        byte[] data = Arrays.copyOfRange(body, 1, body.length);
        byte[] answer = null;
        switch (cmd) {
            case PSAM.SAM_RESET:
                answer = data.length == 1 ? resetPsam(data[0]) : null;
                break;
            case PSAM.SAM_SHUT_DOWN:
                answer = data.length == 1 && closePsam(data[0]) ? EMPTY : null;
                break;
            case PSAM.SAM_SEND:
                boolean active = data.length > 1 && data[0] >= 1 && data[0] <= 2 && psamActive[data[0]];
                answer = active ? apdu(Arrays.copyOfRange(data, 1, data.length)) : null;
                break;
            case PSAM.UCPU_OPEN:
                answer = activateCpuCard();
                break;
            case PSAM.UCPU_CLOSE:
                answer = closeCpuCard() ? EMPTY : null;
                break;
            case PSAM.UCPU_SEND:
                answer = cpuActive ? apdu(data) : null;
                break;
            case PSAM.RF_CARD:
                mifareAuthSector = -1;
                answer = mifareUid == null ? null : concat(MIFARE_1K_TYPE, mifareUid);
                break;
            case PSAM.RF_AUTHENTICATION:
                answer = authenticate(data) ? EMPTY : null;
                break;
            case PSAM.RF_READ:
                answer = data.length == 1 && authenticated(data[0]) ? mifareBlocks[data[0]].clone() : null;
                break;
            case PSAM.RF_WRITE:
                if (data.length == 17 && authenticated(data[0])) {
                    mifareBlocks[data[0]] = Arrays.copyOfRange(data, 1, 17);
                    answer = EMPTY;
                }
                break;
            case PSAM.ISO15693_INVENTORY:
                answer = tagUid == null ? null : tagUid.clone();
                break;
            case PSAM.ISO15693_SELECT:
                tagSelected = tagUid != null && Arrays.equals(tagUid, data);
                answer = tagSelected ? EMPTY : null;
                break;
            default:
                break;
        }
        return reply(cmd, answer);
    }

    private static byte[] reply(int cmd, byte[] answer) {
        return answer == null ? PSAM.frame(cmd, new byte[] {STATUS_ERROR}) : PSAM.frame(cmd, concat(new byte[1], answer));
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] all = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    /** A PSAM's or CPU card's answer: GET CHALLENGE gives Le random bytes and 9000, others 6D00. */
    private static byte[] apdu(byte[] apdu) {
        if (apdu.length == 5 && apdu[0] == 0x00 && apdu[1] == (byte) 0x84) {
            byte[] challenge = new byte[apdu[4] & 0xFF];
            random.nextBytes(challenge);
            return concat(challenge, new byte[] {(byte) 0x90, 0x00});
        }
        return new byte[] {0x6D, 0x00};
    }

    /** Key type 0 checks key A, 1 key B, against the trailer of the block's sector. */
    private static boolean authenticate(byte[] data) {
        mifareAuthSector = -1;
        if (mifareUid == null || data.length != 8 || (data[1] & 0xFF) >= 64 || data[0] < 0 || data[0] > 1) {
            return false;
        }
        int sector = (data[1] & 0xFF) / 4;
        int keyAt = data[0] == 0 ? 0 : 10;
        byte[] key = Arrays.copyOfRange(mifareBlocks[sector * 4 + 3], keyAt, keyAt + 6);
        if (!Arrays.equals(key, Arrays.copyOfRange(data, 2, 8))) {
            return false;
        }
        mifareAuthSector = sector;
        return true;
    }

    private static boolean authenticated(byte block) {
        return mifareUid != null && (block & 0xFF) < 64 && (block & 0xFF) / 4 == mifareAuthSector;
    }

    private static byte[] iso15693(byte[] request) {
        int command = request.length > 1 ? request[1] & 0xFF : 0;
        int block = request.length > 2 ? request[2] & 0xFF : -1;
        boolean reached = tagUid != null && (request[0] & 0x20) == 0
                && ((request[0] & 0x10) == 0 || tagSelected) && block >= 0 && block < tagBlocks.length;
        byte[] answer = null;
        if (reached && command == ISO15693_READ && request.length == 3) {
            answer = tagBlocks[block].clone();
        } else if (reached && command == ISO15693_WRITE && request.length == 7) {
            tagBlocks[block] = Arrays.copyOfRange(request, 3, 7);
            answer = EMPTY;
        }
        return reply(command, answer);
    }
}
