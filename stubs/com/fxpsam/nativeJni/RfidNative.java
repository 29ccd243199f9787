/*
 * Stand-in for the reader's native driver (com.fxpsam.nativeJni.RfidNative), on the same reader
 * stand-in (com.android.rfid.ReaderDevice) that the PSAM port talks to. A positive return is
 * success, as SamManager reads them.
 */
package com.fxpsam.nativeJni;

import com.android.rfid.ReaderDevice;

public class RfidNative {

    /** Powers the reader; -1 for a port that it is not wired to. */
    public int open(int port, int baudrate) {
        if (port != ReaderDevice.PORT) {
            return -1;
        }
        ReaderDevice.setPowered(true);
        return 1;
    }

    /** Writes the slot's ATR into buff and gives its length; -1 for an empty slot. */
    public int psamreset(int slot, byte[] buff) {
        return copy(ReaderDevice.resetPsam(slot), buff);
    }

    public int psamclose(int slot) {
        return ReaderDevice.closePsam(slot) ? 1 : -1;
    }

    /** Writes the CPU card's ATR into buff and gives its length; -1 with no card. */
    public int activeUcpu(byte[] buff) {
        return copy(ReaderDevice.activateCpuCard(), buff);
    }

    public int closeUCPU() {
        return ReaderDevice.closeCpuCard() ? 1 : -1;
    }

    /** Powers the reader off; -1 for a port that it is not wired to. */
    public int close(int port) {
        if (port != ReaderDevice.PORT) {
            return -1;
        }
        ReaderDevice.setPowered(false);
        return 1;
    }

    private static int copy(byte[] atr, byte[] buff) {
        if (atr == null) {
            return -1;
        }
        System.arraycopy(atr, 0, buff, 0, atr.length);
        return atr.length;
    }
}
