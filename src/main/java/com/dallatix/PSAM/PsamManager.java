/*
 * Drives a card reader over one serial port. Open builds the PSAM port object, powers it on and
 * keeps its streams, and Close powers it off and releases it, so Open must succeed before any
 * other call. Each card method writes one command and collects one reply. Most commands come from
 * builder methods on the PSAM object; the ISO 15693 read and write send the caller's bytes as they
 * are. Replies are gathered by receiveData into the shared fields receivedData, data, times and
 * data_buffer, which each exchange clears first, so calls must not overlap; gettruedata then
 * strips the device framing from the hex reply.
 */
package com.dallatix.PSAM;

import cn.pda.serialport.Tools;

import com.android.rfid.PSAM;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PsamManager {
    protected OutputStream mOutputStream;
    protected PSAM mSerialPort;
    private InputStream mInputStream;

    /**
     * Port number used both when opening the port and when closing it in Close.
     */
    private final int port=14;

    /**
     * Slot codes as two hex digits. ResetPsam and ClosePsam turn the chosen code into one slot
     * byte, and SendToPsam puts it in front of the command hex.
     */
    public static String sam1="01";
    public static String sam2="02";
    /**
     * Key type byte, placed first in the authentication payload built by ISO14443A_Auth.
     */
    public static String Password_TypeA="00";
    public static String Password_TypeB="01";
    /**
     * Block offsets inside a four-block sector. ISO14443A_Read and ISO14443A_Write parse them as
     * decimal and add them to sector * 4, so they contribute 0 to 3.
     */
    public static String Part_Value0="00";
    public static String Part_Value1="01";
    public static String Part_Value2="02";
    public static String Part_Value3="03";

    /**
     * @return false when the port cannot be opened
     */
    public boolean Open() {
        try {
            // If this throws, Open returns false, and the exchange methods have no open port.
            mSerialPort = new PSAM(port, 115200);

        } catch (SecurityException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        if (mSerialPort == null)
            return false;
        // The module is powered once per Open; Close powers it off again before releasing the
        // port.
        mSerialPort.PowerOn_HFPsam();
        mOutputStream = mSerialPort.getOutputStream();
        mInputStream = mSerialPort.getInputStream();
        return true;
    }

    /**
     * Reset PSAM,before use CPU card
     *
     * @return
     */
    public byte[] ResetPsam(String sam) {
        // Clears what receiveData accumulates and its retry count. Stale content would be prefixed
        // to this reply and would shorten the wait.
        receivedData="";
        data="";
        data_buffer = new StringBuffer();
        times=0;
        try {
            // The slot text, for example sam1 "01", becomes a single byte, and sam_reset wraps it
            // in a reset frame.
            byte[] cmdcheckpsam = mSerialPort.sam_reset(Tools.HexString2Bytes(sam));
            mOutputStream.write(cmdcheckpsam);
            receivedData = receiveData();
            // At least six hex characters (three bytes) are needed before the length field at hex
            // positions 2 to 6 can be read.
            if (receivedData.length()>=6) {
                // checkData requires that field to equal the frame size minus five bytes. For
                // example, a 10-byte reply of 20 hex characters passes only if the field reads
                // 0005; on a mismatch, null is returned without decoding.
                if (checkData(receivedData.substring(2, 6), receivedData)) {
                    // An empty decode also gives null, so the caller gets either a non-empty
                    // answer-to-reset or null.
                    receivedData = gettruedata(receivedData);
                    if(receivedData.length()>0)
                    return Tools.HexString2Bytes(receivedData);
                    else
                        return null;
                } else {
                    return null;
                }
            } else {
                return null;
            }

        } catch (IOException e) {
            // A failed write prints the stack trace and falls through to null, the same result as
            // a bad reply.
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Close Psam
     *
     * @return
     */
    public boolean ClosePsam(String sam) {
        receivedData="";
        data="";
        data_buffer = new StringBuffer();
        times=0;
        try {
            // Uses the same one-byte slot encoding as ResetPsam, framed by sam_shut_dowm.
            byte[] cmdpsam = mSerialPort.sam_shut_dowm(Tools.HexString2Bytes(sam));
            mOutputStream.write(cmdpsam);
            receivedData = receiveData();
            // The status from rf_check_data is not kept; true is returned whenever the write did
            // not throw.
            mSerialPort.rf_check_data(Tools.HexString2Bytes(receivedData));
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Reset CPUCard
     *
     * @return
     */
    public byte[] ResetCPUCard() {
        receivedData="";
        data="";
        data_buffer = new StringBuffer();
        times=0;

        try {
            byte[] cmdcheckpsam = mSerialPort.ucpu_open();
            mOutputStream.write(cmdcheckpsam);
            receivedData = receiveData();
            // Applies the same three-byte minimum and length check as ResetPsam, here to the
            // ucpu_open reply.
            if (receivedData.length()>=6) {
                if (checkData(receivedData.substring(2, 6), receivedData)) {
                    receivedData = gettruedata(receivedData);
                    if(receivedData.length()>0)
                    return Tools.HexString2Bytes(receivedData);
                    else
                        return  null;
                } else {
                    return null;
                }
            } else {
                return null;
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Close CPU Card
     *
     * @return
     */
    public boolean CloseCPUCard() {
        receivedData="";
        data="";
        data_buffer = new StringBuffer();
        times=0;
        try {
            byte[] cmdpsam = mSerialPort.ucpu_close();
            mOutputStream.write(cmdpsam);
            receivedData = receiveData();
            // Only a status of 0 counts as a successful close.
            int flag = mSerialPort.rf_check_data(Tools.HexString2Bytes(receivedData));
            if (flag == 0) {
                return true;
            } else {
                return false;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Close Device
     *
     */
    public void Close() {
        // Both streams are closed only when the input stream exists. If closing the input stream
        // throws, the output close is skipped.
        if (mInputStream != null) {
            try {
                mInputStream.close();
                mOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Power-off comes before the port is released, the reverse of Open, which powers on after
        // the port is created.
        if (mSerialPort != null) {
            mSerialPort.PowerOff_HFPsam();
            mSerialPort.close(port);

        }

    }

    /**
     * Inventory ICode2 Card
     *
     * @return
     */
    public byte[] ISO15693_Inventory() {
        byte[] cmd = mSerialPort.ISO15693_Inventory();
        try {
            mOutputStream.write(cmd);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The reset comes after the write and before any read, so the reply is still collected
        // fresh. ReceiveTrueData repeats it.
        receivedData = "";
        data = "";
        times = 0;
        data_buffer = new StringBuffer();

        String data = ReceiveTrueData();

        return Tools.HexString2Bytes(data);
    }

    /**
     * Search Card，return cardType + UID
     *
     * @return
     */
    public byte[] ISO14443A_SearchCard() {
        byte[] cmd = mSerialPort.rf_card();

        try {
            mOutputStream.write(cmd);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // No explicit reset of the receive state is needed here because ReceiveTrueData clears it
        // before reading.
        String data = ReceiveTrueData();

        return Tools.HexString2Bytes(data);
    }

    /**
     * ISO15693 Select Card
     *
     * @param uid
     * @return
     */
    public boolean ISO15693_SelectCard(byte[] uid) {
        byte[] cmd = mSerialPort.ISO15693_Select(uid);
        try {
            mOutputStream.write(cmd);
        } catch (IOException e) {
            e.printStackTrace();
        }
        receivedData = "";
        data = "";
        times = 0;
        data_buffer = new StringBuffer();

        // rf_check_data receives the raw framed reply, not the payload from gettruedata; a status
        // of 0x00 means the card was selected.
        String data = receiveData();
        int auth = mSerialPort.rf_check_data(Tools.HexString2Bytes(data));

        if (auth == 0x00) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * ISO15693 Read
     *
     * @param area  add Padding
     * @param value Need Read Address( 1 byte)
     * @return
     */
    public byte[] ISO15693_Read(byte[] area, byte[] value) {
        // The area and address bytes are joined through a hex round trip and written unchanged,
        // without any framing from the PSAM object.
        byte[] cmd = Tools.HexString2Bytes(Tools.Bytes2HexString(area, area.length) + Tools.Bytes2HexString(value, value.length));

        try {
            mOutputStream.write(cmd);
        } catch (IOException e) {
            e.printStackTrace();
        }

        String data = ReceiveTrueData();

        return Tools.HexString2Bytes(data);

    }

    /**
     * ISO15693 Write
     *
     * @param check_area  add Padding
     * @param check_value Need Write Address( 1 byte)
     * @param write_data  Write Data
     * @return
     */
    public boolean ISO15693_Write(byte[] check_area, byte[] check_value, byte[] write_data) {
        // The command is the check area, then the address, then the data, concatenated in that
        // order and written unframed.
        byte[] cmd = Tools.HexString2Bytes(Tools.Bytes2HexString(check_area, check_area.length) + Tools.Bytes2HexString(check_value, check_value.length) + Tools.Bytes2HexString(write_data, write_data.length));
        try {
            mOutputStream.write(cmd);
        } catch (IOException e) {
            e.printStackTrace();
        }
        receivedData = "";
        data = "";
        times = 0;
        data_buffer = new StringBuffer();

        String data = receiveData();
        // Success is judged on the raw reply, with 0x00 meaning written, as in
        // ISO15693_SelectCard.
        int auth = mSerialPort.rf_check_data(Tools.HexString2Bytes(data));

        if (auth == 0x00) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * authentication card with ISO14443 protocol
     *
     * @param PasswordType type_A or type_B
     * @param sector       card block number, 0,1,2,3.....,
     * @param password     card password  (6 byte)
     * @return
     */
    public boolean ISO14443A_Auth(String PasswordType, int sector, byte[] password) {

        // The key is checked against the sector's first block, sector * 4, as two hex digits. For
        // example, sector 3 gives 12, sent as 0c, and sector 5 gives 20, sent as 14.
        int sector_int_temp = sector * 4;
        String sector_hex = "";
        if (sector_int_temp > 0xf) {
            sector_hex = Integer.toHexString(sector_int_temp);
        } else {
            sector_hex = "0" + Integer.toHexString(sector_int_temp);
        }

        // The payload is the key type byte, the block byte, then the key. For example,
        // Password_TypeA with sector 1 and a 6-byte key gives 8 bytes: 00 04 followed by the key.
        byte[] cmd0 = Tools.HexString2Bytes(PasswordType + sector_hex + Tools.Bytes2HexString(password, password.length));
        byte[] cmd = mSerialPort.rf_authentication_cmd(cmd0);
        try {
            mOutputStream.write(cmd);
        } catch (IOException e) {
            e.printStackTrace();
        }
        receivedData = "";
        data = "";
        times = 0;
        data_buffer = new StringBuffer();

        String data = receiveData();
        // rf_check_data reads the raw reply; a status of 0x00 means authenticated.
        int auth = mSerialPort.rf_check_data(Tools.HexString2Bytes(data));

        if (auth == 0x00) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * M1 card Read with ISO14443 protocol
     *
     * @param sector     card block number, 0,1,2,3.....,
     * @param part_value first sector
     *                   00
     *                   04,08...3C;
     *                   second sector
     *                   01
     *                   05,09...3D;
     *                   third sector
     *                   02
     *                   06,0A...3E;
     *                   fourth sector
     *                   03
     *                   07,0B...3F;
     * @return
     */
    public byte[] ISO14443A_Read(int sector, String part_value) {

        // The block number is sector * 4 plus part_value parsed as decimal. Sector 2 with
        // Part_Value3 gives 11, sent as 0b; sector 15 with Part_Value3 gives 63, sent as 3f.
        int value = sector * 4 + Integer.parseInt(part_value);
        String value_str = "";
        if (value > 0xf) {
            value_str = Integer.toHexString(value);
        } else {
            value_str = "0" + Integer.toHexString(value);
        }

        byte[] cmd0 = Tools.HexString2Bytes(value_str);


        byte[] cmd = mSerialPort.rf_read_cmd(cmd0);
        try {
            mOutputStream.write(cmd);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // When gettruedata finds no payload, the empty hex string is what gets converted and
        // returned.
        String data = ReceiveTrueData();
        return Tools.HexString2Bytes(data);
    }

    /**
     * M1 card Write with ISO14443 protocol
     *
     * @param sector     card block number, 0,1,2,3.....,
     * @param part_value first sector
     *                   00
     *                   04,08...3C;
     *                   second sector
     *                   01
     *                   05,09...3D;
     *                   third sector
     *                   02
     *                   06,0A...3E;
     *                   fourth sector
     *                   03
     *                   07,0B...3F;
     * @param dataBytes  Write Bytes
     * @return
     */
    public boolean ISO14443A_Write(int sector, String part_value, byte[] dataBytes) {

        int value = sector * 4 + Integer.parseInt(part_value);
        String value_str = "";
        if (value > 0xf) {
            value_str = Integer.toHexString(value);
        } else {
            value_str = "0" + Integer.toHexString(value);
        }
        // The block byte is followed by the data bytes; rf_write_cmd then frames the whole
        // payload.
        byte[] cmd0 = Tools.HexString2Bytes(value_str + Tools.Bytes2HexString(dataBytes, dataBytes.length));


        byte[] cmd = mSerialPort.rf_write_cmd(cmd0);

        try {
            mOutputStream.write(cmd);
        } catch (IOException e) {
            e.printStackTrace();
        }
        receivedData = "";
        data = "";
        times = 0;
        data_buffer = new StringBuffer();

        String data = receiveData();
        int auth = mSerialPort.rf_check_data(Tools.HexString2Bytes(data));

        if (auth == 0x00) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Clears the shared receive state, collects one reply through receiveData, and strips its
     * framing with gettruedata. The result is payload hex, or an empty string when nothing could
     * be resolved.
     */
    private String ReceiveTrueData() {
        receivedData = "";
        data = "";
        times = 0;
        data_buffer = new StringBuffer();

        receivedData = receiveData();
        receivedData = gettruedata(receivedData);

        return receivedData;
    }

    /**
     * Send Cmd to Psam
     *
     * @param sam PSAM slot, sam1 or sam2
     * @param cmd Send Cmd
     * @return Received data
     */
    public byte[] SendToPsam(String sam, byte[] cmd) {
        // A single read into a throwaway buffer drains bytes left over from earlier exchanges, so
        // they are not taken as the start of this reply.
        byte[] staleInput=new byte[4950];
        try {
            mInputStream.read(staleInput);
        } catch (IOException e) {
            e.printStackTrace();
        }
        String cmdString = Tools.Bytes2HexString(cmd, cmd.length);
        // The slot hex goes first. For example, sam1 with command bytes A1 B2 becomes hex 01A1B2,
        // which sam_send_cmd then frames.
        byte[] bscmd = mSerialPort.sam_send_cmd(Tools.HexString2Bytes(sam + cmdString));
        try {
            mOutputStream.write(bscmd);
        } catch (IOException e) {
            e.printStackTrace();
        }
        String data=ReceiveTrueData();
        return Tools.HexString2Bytes(data);
    }

    /**
     * Send Cmd to CPU Card
     *
     * @param cmd Send Cmd
     * @return Received data
     */
    public byte[] SendToCpu(byte[] cmd) {
        byte[] bscmd = mSerialPort.ucpu_send_cmd(cmd);
        // The drain read shares a try block with the write, so a read failure means the command is
        // never sent.
        byte[] staleInput=new byte[1024];
        try {
            mInputStream.read(staleInput);
            mOutputStream.write(bscmd);
        } catch (IOException e) {
            e.printStackTrace();
        }
        String data=ReceiveTrueData();
        return Tools.HexString2Bytes(data);
    }

    /**
     * Receive data
     */
    private String receivedData="";
    /**
     * Hex of the latest chunk read. It is cleared right after being appended, so the reply lives
     * only in data_buffer and receivedData.
     */
    private String data="";
    /**
     * Counts receiveData calls since the last reset, retries included; the empty-read wait stops
     * when it reaches 100.
     */
    private int times=0;
    /**
     * Hex of every chunk read since the last reset, appended in arrival order.
     */
    private StringBuffer data_buffer = new StringBuffer();
    /**
     * Collects one reply by recursion. Each call reads up to 128 bytes, appends their hex to
     * data_buffer, copies it into receivedData and calls itself again. Inner calls' return values
     * are dropped; the reply comes back through the receivedData field, which the outermost call
     * returns.
     */
    private String receiveData() {
        try {
            int count = 0;
            int datalen = 0;
            times++;
            byte[] buffer = new byte[128];
            try {
                count = mInputStream.read(buffer);
            } catch (IOException e) {
                e.printStackTrace();
                // Only an error in the outermost call returns an empty string to the caller. An
                // error in a nested call leaves the outer frames to return the hex already
                // buffered.
                return "";
            }
            if (count > 0) {
                data= Tools.Bytes2HexString(buffer, count);
                data_buffer.append(data);

                if (data_buffer.toString().length()>=6){
                    // Bytes 1 and 2 of the buffered frame are read as a big-endian 16-bit number.
                    // For example, buffered hex AA000C... gives 12.
                    datalen = Integer.parseInt(data_buffer.substring(2, 6), 16);
                    data="";
                    receivedData = data_buffer.toString();
                    receiveData();
                }else {
                    data="";
                    receivedData = data_buffer.toString();
                    receiveData();
                }
            } else {
                // Once at least three bytes are buffered, a read that returns nothing ends the
                // wait and hands back what was collected.
                if (receivedData.length()>= 6) {
                    {
                        if (receivedData.length()>datalen) {
                            return receivedData;
                        }
                    }


                } else {
                    // With fewer than three bytes buffered, the read is retried after 10 ms sleeps
                    // until times reaches 100, then whatever is buffered is returned, which may be
                    // empty.
                    if (times < 100) {
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        receiveData();
                    } else {
                        return receivedData;
                    }
                }
            }
            return receivedData;
        } catch (StackOverflowError e) {
            return receivedData;
        }
    }

    /**
     * Converts the hex reply back to bytes for resolveDataFromDevice and re-encodes its payload as
     * hex. A null result becomes an empty string, which ResetPsam and ResetCPUCard treat as
     * failure.
     */
    private String gettruedata(String receivedData) {
        byte[] bs=Tools.HexString2Bytes(receivedData);
        byte[] truebs=mSerialPort.resolveDataFromDevice(bs);
        if (truebs!=null) {
            return Tools.Bytes2HexString(truebs, truebs.length);
        }else {
            return "";
        }
    }

    /**
     * dataLen is the four hex characters at positions 2 to 6. data.length() / 2 is the frame size
     * in bytes, so five bytes of the frame fall outside the counted length.
     */
    private boolean checkData(String dataLen, String data) {
        boolean result = false;
        int length = Integer.parseInt(dataLen, 16);
        if (length == data.length() / 2 - 5) {
            result = true;
        }
        return result;
    }
}
