/*
 * Stand-in for the terminal's serial port library (cn.pda.serialport.SerialPort) with the 1D
 * scanner engine behind the port, in memory. The code in the engine's view is set by the caller
 * (putInView); a powered engine sends it, ended by CR LF, each time it is triggered. Unpowered,
 * or with nothing in view, it sends nothing.
 */
package cn.pda.serialport;

import java.io.IOException;
import java.io.InputStream;

public class SerialPort {

    private static byte[] inView;
    private static boolean powered;

    private final PortInput input = new PortInput();

    /** Raw bytes of the code in front of the scanner; null for none. */
    public static synchronized void putInView(byte[] code) {
        inView = code;
    }

    public SerialPort(int port, int baudrate) throws SecurityException, IOException {
    }

    public InputStream getInputStream() {
        return input;
    }

    public void powerOn(int power) {
        powered = true;
    }

    public void powerOff(int power) {
        powered = false;
    }

    /** One scan: the engine reads what is in view. */
    public void trigger() {
        synchronized (SerialPort.class) {
            if (!powered || inView == null) {
                return;
            }
            byte[] line = new byte[inView.length + 2];
            System.arraycopy(inView, 0, line, 0, inView.length);
            line[inView.length] = '\r';
            line[inView.length + 1] = '\n';
            input.feed(line);
        }
    }

    public void close(int port) {
        input.close();
    }
}
