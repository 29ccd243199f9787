/*
 * Talks to a card reader through two channels. RfidNative, created in the constructor, opens the
 * port and performs PSAM and CPU card reset and close, while a PSAM port object on the same port
 * number supplies the streams that carry framed card commands. Open starts both channels and Close
 * shuts both, so Open comes first. Stream-based methods write a command, then gather the reply by
 * recursive reads into the shared fields receivedData, data, times and data_buffer, which each
 * exchange clears, so calls must not overlap; gettruedata strips the framing.
 */
package com.dallatix.PSAM;

import android.util.Log;

import cn.pda.serialport.Tools;

import com.android.rfid.PSAM;
import com.fxpsam.nativeJni.RfidNative;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SamManager {


    protected OutputStream mOutputStream;
    protected PSAM mSerialPort;
    private InputStream mInputStream;

    /**
     * Read by the native open, the PSAM port object and Close.
     */
    public static int Port=14;
    public static int Baudrate=115200;

    /**
     * Slot numbers passed straight to the native PSAM reset and close calls.
     */
    public static int sam1=1;
    public static int sam2=2;
    /**
     * Key type byte, placed first in the payload built by ISO14443A_Auth.
     */
    public static String Password_TypeA="00";
    public static String Password_TypeB="01";
    /**
     * Block offsets inside a four-block sector, parsed as decimal and added to sector * 4 by the
     * M1 read and write.
     */
    public static String Part_Value0="00";
    public static String Part_Value1="01";
    public static String Part_Value2="02";
    public static String Part_Value3="03";

    /**
     * Native channel used for opening, closing, and PSAM and CPU card reset and close; one
     * instance per SamManager.
     */
    private RfidNative rfidNative;

    public SamManager(){
        rfidNative=new RfidNative();
    }

    /**
     * @return false when the port cannot be opened
     */
    public boolean Open() {
        // A positive native result counts as success, as in Close.
        int ret=rfidNative.open(Port,Baudrate);
        try {
            // The PSAM object is created regardless of the native result. If its creation fails,
            // false is returned even when the native open succeeded.
            mSerialPort = new PSAM(Port, Baudrate);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        mOutputStream = mSerialPort.getOutputStream();
        mInputStream = mSerialPort.getInputStream();
        // The streams are kept even when a non-positive native result makes this return false.
        return ret>0;
    }


    /**
     * Reset PSAM,before use CPU card
     *
     * @return
     */
    public byte[] ResetPsam(int sami) {
        byte[] buff=new byte[256];
        // The native call writes the answer-to-reset into buff and returns its length. The first
        // size bytes come back through a hex round trip; a size of 0 or less gives null.
        int size=rfidNative.psamreset(sami,buff);
        if (size>0) {
            return Tools.HexString2Bytes(Tools.Bytes2HexString(buff, size));
        }
        else
            return null;
    }

    /**
     * Close PSAM
     *
     * @return
     */
    public boolean ClosePsam(int sami) {
        // Any positive native result counts as closed.
        int ret=rfidNative.psamclose(sami);
        if (ret>0)
            return true;
        return  false;
    }

    /**
     * Reset CPUCard
     *
     * @return
     */
    public byte[] ResetCPUCard() {
        byte[] buff=new byte[256];
        // Follows the same rule as ResetPsam: the first size bytes, or null when size is 0 or
        // less.
        int size=rfidNative.activeUcpu(buff);
        if (size>0) {
            return Tools.HexString2Bytes(Tools.Bytes2HexString(buff, size));
        }
        else
            return null;
    }

    /**
     * Close CPU Card
     *
     * @return
     */
    public boolean CloseCPUCard() {
        int ret=rfidNative.closeUCPU();
        if (ret>0)
            return true;
        return  false;
    }

    /**
     * Close Device
     *
     */
    public boolean Close() {
        // The PSAM port is closed first if Open created it; the return value reflects only the
        // native close.
        if (mSerialPort != null)
            mSerialPort.close(Port);
        int ret=rfidNative.close(Port);
        if (ret>0)
            return true;
        return  false;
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
        // Logs the command hex at error level before the reply is collected.
        Log.e("bs",Tools.Bytes2HexString(cmd,cmd.length));
        // ReceiveTrueData clears these same fields again before its first read.
        receivedData = "";
        data = "";
        times = 0;
        data_buffer = new StringBuffer();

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

        // The raw framed reply goes to rf_check_data; 0x00 means the card was selected.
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
        // without framing from the PSAM object.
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
        // The check area, address and data are concatenated in that order and written unframed.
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
        // A status of 0x00 from the raw reply means the write succeeded.
        int auth = mSerialPort.rf_check_data(Tools.HexString2Bytes(data));
        if (auth == 0x00) {
            return true;
        } else {
            return false;
        }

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
        String data = ReceiveTrueData();

        return Tools.HexString2Bytes(data);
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

        // The block is the sector's first, sector * 4, as two hex digits. For example, sector 3
        // gives 0c and sector 5 gives 14.
        int sector_int_temp = sector * 4;
        String sector_hex="";
        if (sector_int_temp > 0xf) {
            sector_hex = Integer.toHexString(sector_int_temp);
        } else {
            sector_hex = "0" + Integer.toHexString(sector_int_temp);
        }

        // The payload is the key type byte, the block byte, then the key. For example,
        // Password_TypeB with sector 1 and a 6-byte key gives 01 04 followed by the key.
        byte[] cmd0 = Tools.HexString2Bytes(PasswordType+sector_hex + Tools.Bytes2HexString(password, password.length));
        byte[] cmd = mSerialPort.rf_authentication_cmd(cmd0);
        // Logs the unframed payload, cmd0, not the frame actually written.
        Log.e("cmd",Tools.Bytes2HexString(cmd0,cmd0.length));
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
        // Part_Value1 gives 9, sent as 09; sector 4 with Part_Value0 gives 16, sent as 10.
        int value = sector * 4 + Integer.parseInt(part_value);
        String value_str="";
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

        // The block byte is followed by the data bytes, then framed by rf_write_cmd.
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
     * Clears the shared receive state, collects one reply, strips its framing with gettruedata and
     * logs the resulting hex. The result is payload hex, or an empty string when nothing resolves.
     */
    private String ReceiveTrueData() {
        receivedData = "";
        data = "";
        times = 0;
        data_buffer = new StringBuffer();

        receivedData = receiveData();
        receivedData = gettruedata(receivedData);
        Log.e("ddd","接收数据："+receivedData);

        return receivedData;
    }

    /**
     * Send Cmd to Psam
     *
     * @param sam PSAM slot
     * @param cmd Send Cmd
     * @return Received data
     */
    public byte[] SendToPsam(String sam, byte[] cmd) {
        // A single read into a throwaway buffer drains leftover bytes so they are not prepended to
        // this reply.
        byte[] staleInput=new byte[4950];
        try {
            mInputStream.read(staleInput);
        } catch (IOException e) {
            e.printStackTrace();
        }
        String cmdString = Tools.Bytes2HexString(cmd, cmd.length);
        // sam is hex text such as "01", joined in front of the command hex before sam_send_cmd
        // frames it.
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
        byte[] staleInput=new byte[1024];

        try {
            // The drain read shares a try block with the write, so a read failure means the
            // command is not sent.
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
    private String data="";
    private int times=0;
    private StringBuffer data_buffer = new StringBuffer();
    /**
     * Collects one reply by recursion. Each call reads up to 128 bytes, appends their hex to
     * data_buffer, copies it into receivedData and recurses. Nested return values are dropped; the
     * outermost call returns the receivedData field, or an empty string if its own read fails.
     */
    private String receiveData() {
        try {
            // Logs the call count and buffered hex on every call, including empty-read retries.
            Log.e("buffer:",times+"b:"+data_buffer.toString());
            int count = 0;
            int datalen = 0;
            times++;
            byte[] buffer = new byte[128];
            try {
                count = mInputStream.read(buffer);
            } catch (IOException e) {
                e.printStackTrace();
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
                // With three or more bytes buffered, an empty read ends the wait and returns the
                // collected hex.
                if (receivedData.length()>= 6) {
                    {
                        if (receivedData.length()>datalen) {
                            return receivedData;
                        }
                    }


                } else {
                    // Otherwise the read is retried after 10 ms sleeps until times reaches 100,
                    // then whatever is buffered is returned, possibly empty.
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
     * Converts the hex back to bytes for resolveDataFromDevice and re-encodes its payload; a null
     * result becomes an empty string.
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
     * The length field must equal the frame size minus five bytes. For example, a 12-byte frame of
     * 24 hex characters passes only when dataLen reads 0007.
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
