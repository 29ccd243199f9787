/*
 * Stand-in for the fingerprint driver's power and channel switch (com.BRMicro.SerialPort). The
 * module behind NETLH_E answers only while it is powered and switched to its channel, 12.
 */
package com.BRMicro;

public class SerialPort {

    private static volatile boolean powered;
    private static volatile int channel;

    static boolean moduleReachable() {
        return powered && channel == 12;
    }

    public void psam_poweron() {
        powered = true;
    }

    public void psam_poweroff() {
        powered = false;
    }

    public void switch2Channel(int channel) {
        SerialPort.channel = channel;
    }
}
