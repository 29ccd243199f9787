/*
 * Stand-in for the terminal serial library's hex helpers (cn.pda.serialport.Tools), which no
 * registry serves. Both conversions hand on to java.util.HexFormat.
 */
package cn.pda.serialport;

import java.util.HexFormat;

public class Tools {

    /** "" gives an empty array; the hex digits may be of either case. */
    public static byte[] HexString2Bytes(String hex) {
        return HexFormat.of().parseHex(hex);
    }

    /** The first len bytes of b as upper-case hex. */
    public static String Bytes2HexString(byte[] b, int len) {
        return HexFormat.of().withUpperCase().formatHex(b, 0, len);
    }
}
