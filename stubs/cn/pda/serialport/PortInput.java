/*
 * Part of the stand-ins for the terminal's serial ports (not a class of the terminal's libraries):
 * the receive side of an in-memory port. The device behind the port feeds it; a read never
 * blocks and returns 0 when nothing waits, as the managers' drain reads and receive loops expect.
 */
package cn.pda.serialport;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class PortInput extends InputStream {

    private byte[] waiting = new byte[0];
    private boolean closed;

    /** What the device sends to the port. */
    public synchronized void feed(byte[] bytes) {
        byte[] all = Arrays.copyOf(waiting, waiting.length + bytes.length);
        System.arraycopy(bytes, 0, all, waiting.length, bytes.length);
        waiting = all;
    }

    @Override
    public synchronized int read(byte[] b, int off, int len) throws IOException {
        if (closed) {
            throw new IOException("port closed");
        }
        int n = Math.min(len, waiting.length);
        System.arraycopy(waiting, 0, b, off, n);
        waiting = Arrays.copyOfRange(waiting, n, waiting.length);
        return n;
    }

    @Override
    public int read() throws IOException {
        byte[] one = new byte[1];
        return read(one, 0, 1) == 1 ? one[0] & 0xFF : -1;
    }

    @Override
    public synchronized void close() {
        closed = true;
    }
}
