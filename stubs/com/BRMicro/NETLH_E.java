/*
 * Stand-in for the fingerprint module's driver (com.BRMicro.NETLH_E): a plain model of the module,
 * in memory, with every member that FingerprintManager names. As the manager's comments say, a
 * call returns 1 when the module answered (NO_REPLY, -1, a communication error, when it is not
 * connected, powered and on its channel) and puts the module's status in _ErrFlag[0], 0 meaning OK.
 *
 * The finger on the sensor is set by the caller (putFinger): bytes that stand for the finger. A
 * capture turns them into a 256 x 288 8-bit image of 16 x 16 blocks of 16 x 18 pixels, each block
 * one grey level drawn from the finger; a template is the 256 block means of a capture, and two
 * templates score 100 less their mean difference. The library holds 1000 templates. The members
 * that no job reaches answer failure.
 */
package com.BRMicro;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Random;

public class NETLH_E {

    private static final int WIDTH = 256;
    private static final int HEIGHT = 288;
    private static final int BLOCK_W = 16;
    private static final int BLOCK_H = 18;
    private static final int CHAR_SIZE = 256;
    private static final int LIBRARY_SIZE = 1000;
    private static final int PASS_SCORE = 60;
    private static final String IMAGE_FILE = "/mnt/sdcard/Finger.bmp";

    private static final int NO_REPLY = -1;
    private static final int OK = 0;
    private static final int ERR_NO_FINGER = 1;
    private static final int ERR_NO_CHAR = 2;
    private static final int ERR_MB_ADDRESS = 3;
    private static final int ERR_NOT_FOUND = 4;

    private static volatile byte[] finger;
    private static volatile boolean connected;
    private static byte[] image;
    private static final byte[][] charBuffers = new byte[3][];
    private static final byte[][] library = new byte[LIBRARY_SIZE][];

    /** Bytes that stand for the finger on the sensor; null for none. */
    public static void putFinger(byte[] finger) {
        NETLH_E.finger = finger;
    }

    private static boolean answers() {
        return connected && SerialPort.moduleReachable();
    }

    /** The module's reply: 1 with the status in errFlag[0], or NO_REPLY when it does not answer. */
    private static int reply(int status, int[] errFlag) {
        if (!answers()) {
            return NO_REPLY;
        }
        errFlag[0] = status;
        return 1;
    }

    public int ConfigCommParameterCom(String _COM, int _BaudRate, int _DataBit,
            int _StopBit, int _CheckMode, int _DeviceAdd, int _Password) {
        connected = SerialPort.moduleReachable();
        return connected ? 1 : NO_REPLY;
    }

    public void CommClose() {
        connected = false;
    }

    public int CmdReadParaTable(PARA_TABLE _ParaTable, int[] _ErrFlag) {
        return reply(OK, _ErrFlag);
    }

    public int CmdDetectFinger(int[] _ErrFlag) {
        return reply(finger != null ? OK : ERR_NO_FINGER, _ErrFlag);
    }

    public int CmdGetRedressImage(int _DetectDn, int[] _ErrFlag) {
        if (!answers()) {
            return NO_REPLY;
        }
        image = finger == null ? null : capture(finger);
        return reply(image != null ? OK : ERR_NO_FINGER, _ErrFlag);
    }

    private static byte[] capture(byte[] finger) {
        Random levels = new Random(Arrays.hashCode(finger));
        byte[] pixels = new byte[WIDTH * HEIGHT];
        for (int by = 0; by < HEIGHT / BLOCK_H; by++) {
            for (int bx = 0; bx < WIDTH / BLOCK_W; bx++) {
                byte level = (byte) levels.nextInt(256);
                for (int y = by * BLOCK_H; y < (by + 1) * BLOCK_H; y++) {
                    Arrays.fill(pixels, y * WIDTH + bx * BLOCK_W, y * WIDTH + (bx + 1) * BLOCK_W, level);
                }
            }
        }
        return pixels;
    }

    /** Writes the last capture as a BMP to /mnt/sdcard/Finger.bmp. */
    public int CmdUpLoadRedressImage(byte[] _ImageBuf) {
        if (!answers() || image == null) {
            return 0;
        }
        File file = new File(IMAGE_FILE);
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(bmp(image));
            return 1;
        } catch (IOException e) {
            return 0;
        }
    }

    /** 14 bytes of file header, 40 of info header and 1024 of grey palette, then the rows bottom up. */
    private static byte[] bmp(byte[] pixels) {
        ByteBuffer b = ByteBuffer.allocate(1078 + pixels.length).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) 'B').put((byte) 'M').putInt(1078 + pixels.length).putInt(0).putInt(1078);
        b.putInt(40).putInt(WIDTH).putInt(HEIGHT).putShort((short) 1).putShort((short) 8);
        b.putInt(0).putInt(pixels.length).putInt(0).putInt(0).putInt(256).putInt(0);
        for (int i = 0; i < 256; i++) {
            b.put((byte) i).put((byte) i).put((byte) i).put((byte) 0);
        }
        for (int y = HEIGHT - 1; y >= 0; y--) {
            b.put(pixels, y * WIDTH, WIDTH);
        }
        return b.array();
    }

    /** A template from the last capture: the mean of each block, row by row. */
    public int CmdGenChar(int iBuffer, int[] _ErrFlag) {
        if (!answers()) {
            return NO_REPLY;
        }
        if (image == null) {
            return reply(ERR_NO_FINGER, _ErrFlag);
        }
        if (!isBuffer(iBuffer)) {
            return reply(ERR_NO_CHAR, _ErrFlag);
        }
        byte[] chara = new byte[CHAR_SIZE];
        for (int by = 0; by < HEIGHT / BLOCK_H; by++) {
            for (int bx = 0; bx < WIDTH / BLOCK_W; bx++) {
                int sum = 0;
                for (int y = by * BLOCK_H; y < (by + 1) * BLOCK_H; y++) {
                    for (int x = bx * BLOCK_W; x < (bx + 1) * BLOCK_W; x++) {
                        sum += image[y * WIDTH + x] & 0xFF;
                    }
                }
                chara[by * (WIDTH / BLOCK_W) + bx] = (byte) (sum / (BLOCK_W * BLOCK_H));
            }
        }
        charBuffers[iBuffer] = chara;
        return reply(OK, _ErrFlag);
    }

    private static boolean isBuffer(int iBuffer) {
        return iBuffer == 1 || iBuffer == 2;
    }

    public int CmdGetChar_eAlg(int iBuffer, byte[] CharBuf, int[] _ErrFlag) {
        if (!isBuffer(iBuffer) || charBuffers[iBuffer] == null || CharBuf.length < CHAR_SIZE) {
            return reply(ERR_NO_CHAR, _ErrFlag);
        }
        // The template is copied into CharBuf before reply checks whether the module answers, so
        // CharBuf is filled even when the call returns NO_REPLY. A real module sends the template
        // only in its reply, so nothing would arrive without one. CmdMatchChar (score) and
        // CmdSearchChar (index and score) also write their results before that check.
        System.arraycopy(charBuffers[iBuffer], 0, CharBuf, 0, CHAR_SIZE);
        return reply(OK, _ErrFlag);
    }

    public int CmdPutChar_eAlg(int iBuffer, byte[] CharBuf, int[] _ErrFlag) {
        if (!answers()) {
            return NO_REPLY;
        }
        if (!isBuffer(iBuffer) || CharBuf == null || CharBuf.length != CHAR_SIZE) {
            return reply(ERR_NO_CHAR, _ErrFlag);
        }
        charBuffers[iBuffer] = CharBuf.clone();
        return reply(OK, _ErrFlag);
    }

    private static int score(byte[] a, byte[] b) {
        int diff = 0;
        for (int i = 0; i < CHAR_SIZE; i++) {
            diff += Math.abs((a[i] & 0xFF) - (b[i] & 0xFF));
        }
        return Math.max(0, 100 - diff / CHAR_SIZE);
    }

    /** Scores buffer A against buffer B. */
    public int CmdMatchChar(int[] _RetScore, int[] _ErrFlag) {
        if (charBuffers[1] == null || charBuffers[2] == null) {
            return reply(ERR_NO_CHAR, _ErrFlag);
        }
        _RetScore[0] = score(charBuffers[1], charBuffers[2]);
        return reply(OK, _ErrFlag);
    }

    /** Stores buffer A at m_Addr. */
    public int CmdStoreChar(int m_Addr, int[] _RetMbIndex, int[] _RetScore, int[] _ErrFlag) {
        if (!answers()) {
            return NO_REPLY;
        }
        if (m_Addr < 0 || m_Addr >= LIBRARY_SIZE) {
            return reply(ERR_MB_ADDRESS, _ErrFlag);
        }
        if (charBuffers[1] == null) {
            return reply(ERR_NO_CHAR, _ErrFlag);
        }
        library[m_Addr] = charBuffers[1].clone();
        return reply(OK, _ErrFlag);
    }

    /** The best stored template for the buffer's, at or above the pass mark. */
    public int CmdSearchChar(int iBuffer, int[] _RetMbIndex, int[] _RetScore, int[] _ErrFlag) {
        if (!isBuffer(iBuffer) || charBuffers[iBuffer] == null) {
            return reply(ERR_NO_CHAR, _ErrFlag);
        }
        int best = -1;
        int bestScore = -1;
        for (int addr = 0; addr < LIBRARY_SIZE; addr++) {
            if (library[addr] != null) {
                int s = score(charBuffers[iBuffer], library[addr]);
                if (s > bestScore) {
                    best = addr;
                    bestScore = s;
                }
            }
        }
        if (bestScore < PASS_SCORE) {
            return reply(ERR_NOT_FOUND, _ErrFlag);
        }
        _RetMbIndex[0] = best;
        _RetScore[0] = bestScore;
        return reply(OK, _ErrFlag);
    }

    /** One occupancy byte a slot, 1 for a stored template, from slot gMBIndexStart on. */
    public int CmdGetMBIndex(byte[] gMBIndex, int gMBIndexStart, int gMBIndexNum, int[] _ErrFlag) {
        if (gMBIndexStart < 0 || gMBIndexNum < 0 || gMBIndexStart + gMBIndexNum > LIBRARY_SIZE
                || gMBIndexNum > gMBIndex.length) {
            return reply(ERR_MB_ADDRESS, _ErrFlag);
        }
        for (int i = 0; i < gMBIndexNum; i++) {
            gMBIndex[i] = (byte) (library[gMBIndexStart + i] != null ? 1 : 0);
        }
        return reply(OK, _ErrFlag);
    }

    public int CmdDelChar(int m_Addr, int[] _ErrFlag) {
        if (!answers()) {
            return NO_REPLY;
        }
        if (m_Addr < 0 || m_Addr >= LIBRARY_SIZE) {
            return reply(ERR_MB_ADDRESS, _ErrFlag);
        }
        library[m_Addr] = null;
        return reply(OK, _ErrFlag);
    }

    public int CmdEmptyChar(int[] _ErrFlag) {
        if (!answers()) {
            return NO_REPLY;
        }
        Arrays.fill(library, null);
        return reply(OK, _ErrFlag);
    }

    public int CmdDeviceInitGetPath(byte[] path) { return 0; }
    public int CmdDeviceGetChmod(int ErrCode) { return 0; }
    public int CmdDeviceGetChmod(String path) { return 0; }
    public int GetComList(char[] ComList) { return 0; }
    public int AsciiToHex(char[] _pInData, int _nInLength, char[] _pOutData, int[] _nOutLength) { return 0; }
    public int GetCurrentDirectoryPath(char[] _pCurrentPath, int _pLenth) { return 0; }
    public int GetAppDirectoryPath(char[] _pCurrentPath, int _pLenth) { return 0; }
    public int SetAppDirectoryPath(char[] _pCurrentPath, int _pLenth) { return 0; }
    public int ConfigCommParameterUDisk(int _DeviceAdd, int _Password) { return 0; }
    public int CmdDeviceReset(int[] _ErrFlag) { return 0; }
    public int CmdGetRawImage(int[] _ErrFlag) { return 0; }
    public int CmdUpLoadRawImage(byte[] _ImageBuf) { return 0; }
    public int CmdDownLoadImage(byte[] _ImagePath) { return 0; }
    public int CmdMergeChar(int[] _RetScore, int[] _ErrFlag) { return 0; }
    public int CmdStoreCharDirect_eAlg(int m_Addr, byte[] _FingerChar, int[] _ErrFlag) { return 0; }
    public int CmdStoreCharDirect_xAlg(int m_Addr, byte[] _FingerChar, int[] _ErrFlag) { return 0; }
    public int CmdReadCharDirect_eAlg(int m_Addr, byte[] _FingerChar, int[] _ErrFlag) { return 0; }
    public int CmdReadCharDirect_xAlg(int m_Addr, byte[] _FingerChar, int[] _ErrFlag) { return 0; }
    public int CmdGetChar_xAlg(int iBuffer, byte[] CharBuf, int[] _ErrFlag) { return 0; }
    public int CmdPutChar_xAlg(int iBuffer, byte[] CharBuf, int[] _ErrFlag) { return 0; }
    public int CmdVerifyChar(int iBuffer, int m_Addr, int[] _RetScor, int[] _ErrFlag) { return 0; }
    public int CmdReadNoteBook(int _PageID, byte[] _NoteText, int[] _ErrFlag) { return 0; }
    public int CmdWriteNoteBook(int _PageID, byte[] _NoteText, int[] _ErrFlag) { return 0; }
    public int CmdSetBaudRate(int _BaudRate, int[] _ErrFlag) { return 0; }
    public int CmdSetSecurLevel(int _SecurLevel, int[] _ErrFlag) { return 0; }
    public int CmdSetCmosPara(int _ExposeTimer, int DetectSensitive, int[] _ErrFlag) { return 0; }
    public int CmdGetRawImageBuf(byte[] _ImageBuf) { return 0; }
    public int CmdEraseProgram(int[] _ErrFlag) { return 0; }
    public int CmdResumeFactory(int[] _ErrFlag) { return 0; }
    public int GetLastCommErr() { return 0; }
    public int GetLastCommSystemErr() { return 0; }
    public void SetTimeOutValue(int _TimeOutValue) { }
    public int GetTimeOutValue() { return 0; }
    public int CmdUpLoadRedressImage256x360(byte[] _ImageBuf) { return 0; }
    public int CmdSetPsw(int _NewPsw, int[] _ErrFlag) { return 0; }
    public int CmdSetDeviceAddress(int _NewAddress, int[] _ErrFlag) { return 0; }
    public int CmdGetRandom(int[] _Random, int[] _ErrFlag) { return 0; }
    public int CmdSendDemon(byte[] data, int[] ErrFlag) { return 0; }
}
