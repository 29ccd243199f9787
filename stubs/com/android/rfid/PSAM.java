/*
 * Stand-in for the terminal's serial-port and reader-protocol library (com.android.rfid.PSAM),
 * with the members that PsamManager and SamManager call. The port is in memory: what is written
 * to it goes to the reader stand-in (ReaderDevice), whose replies wait in a stream that reads
 * without blocking.
 *
 * A frame is a head byte AA, a two-byte length, a command byte and its data, a check byte (the
 * XOR of the length, command and data bytes) and an end byte BB; the length counts the command and
 * data bytes, so it is the frame's byte count less five. A reply carries the command it answers,
 * then a status (0 for success) and its data.
 */
package com.android.rfid;

import cn.pda.serialport.PortInput;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class PSAM {

    static final byte HEAD = (byte) 0xAA;
    static final byte END = (byte) 0xBB;

    static final int SAM_RESET = 0x10;
    static final int SAM_SHUT_DOWN = 0x11;
    static final int SAM_SEND = 0x12;
    static final int UCPU_OPEN = 0x20;
    static final int UCPU_CLOSE = 0x21;
    static final int UCPU_SEND = 0x22;
    static final int RF_CARD = 0x30;
    static final int RF_AUTHENTICATION = 0x31;
    static final int RF_READ = 0x32;
    static final int RF_WRITE = 0x33;
    static final int ISO15693_INVENTORY = 0x40;
    static final int ISO15693_SELECT = 0x41;

    private final PortInput input = new PortInput();
    private final OutputStream output = new OutputStream() {
        @Override
        public void write(int b) {
            write(new byte[] {(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] b, int off, int len) {
            byte[] reply = ReaderDevice.exchange(Arrays.copyOfRange(b, off, off + len));
            if (reply != null) {
                input.feed(reply);
            }
        }
    };

    public PSAM(int port, int baudrate) throws SecurityException, IOException {
        if (port != ReaderDevice.PORT) {
            throw new IOException("no serial port " + port);
        }
    }

    public InputStream getInputStream() {
        return input;
    }

    public OutputStream getOutputStream() {
        return output;
    }

    public void PowerOn_HFPsam() {
        ReaderDevice.setPowered(true);
    }

    public void PowerOff_HFPsam() {
        ReaderDevice.setPowered(false);
    }

    public void close(int port) {
        input.close();
    }

    static byte[] frame(int cmd, byte[] data) {
        byte[] f = new byte[data.length + 6];
        int len = data.length + 1;
        f[0] = HEAD;
        f[1] = (byte) (len >> 8);
        f[2] = (byte) len;
        f[3] = (byte) cmd;
        System.arraycopy(data, 0, f, 4, data.length);
        f[f.length - 2] = check(f);
        f[f.length - 1] = END;
        return f;
    }

    private static byte check(byte[] f) {
        byte x = 0;
        for (int i = 1; i < f.length - 2; i++) {
            x ^= f[i];
        }
        return x;
    }

    /** The command byte and data of a well-formed frame, else null. */
    static byte[] unframe(byte[] f) {
        if (f == null || f.length < 6 || f[0] != HEAD || f[f.length - 1] != END
                || ((f[1] & 0xFF) << 8 | f[2] & 0xFF) != f.length - 5 || check(f) != f[f.length - 2]) {
            return null;
        }
        return Arrays.copyOfRange(f, 3, f.length - 2);
    }

    /** data: the slot byte. */
    public byte[] sam_reset(byte[] data) {
        return frame(SAM_RESET, data);
    }

    /** data: the slot byte. */
    public byte[] sam_shut_dowm(byte[] data) {
        return frame(SAM_SHUT_DOWN, data);
    }

    /** data: the slot byte, then the APDU. */
    public byte[] sam_send_cmd(byte[] data) {
        return frame(SAM_SEND, data);
    }

    public byte[] ucpu_open() {
        return frame(UCPU_OPEN, new byte[0]);
    }

    public byte[] ucpu_close() {
        return frame(UCPU_CLOSE, new byte[0]);
    }

    /** data: the APDU. */
    public byte[] ucpu_send_cmd(byte[] data) {
        return frame(UCPU_SEND, data);
    }

    public byte[] rf_card() {
        return frame(RF_CARD, new byte[0]);
    }

    /** data: the key type (0 key A, 1 key B), the block, the 6-byte key. */
    public byte[] rf_authentication_cmd(byte[] data) {
        return frame(RF_AUTHENTICATION, data);
    }

    /** data: the block. */
    public byte[] rf_read_cmd(byte[] data) {
        return frame(RF_READ, data);
    }

    /** data: the block, then its 16 bytes. */
    public byte[] rf_write_cmd(byte[] data) {
        return frame(RF_WRITE, data);
    }

    public byte[] ISO15693_Inventory() {
        return frame(ISO15693_INVENTORY, new byte[0]);
    }

    public byte[] ISO15693_Select(byte[] uid) {
        return frame(ISO15693_SELECT, uid);
    }

    /** The data of a well-formed success reply, else null. */
    public byte[] resolveDataFromDevice(byte[] reply) {
        byte[] body = unframe(reply);
        if (body == null || body.length < 2 || body[1] != 0) {
            return null;
        }
        return Arrays.copyOfRange(body, 2, body.length);
    }

    /** The reply's status: 0 for success; -1 for a malformed reply. */
    public int rf_check_data(byte[] reply) {
        byte[] body = unframe(reply);
        return body == null || body.length < 2 ? -1 : body[1] & 0xFF;
    }
}
