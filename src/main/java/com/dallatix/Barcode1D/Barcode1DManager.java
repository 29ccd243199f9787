package com.dallatix.Barcode1D;

import android.os.Handler;

import java.io.IOException;

/**
 * Static front end to a single ScanThread. All state is class-wide, so every caller shares one
 * scanner.
 */
public class Barcode1DManager {


	public static int Port = 0;
	public static int Power = 2;
	public static int BaudRate=9600;         //默认波特率
	/*************************************************************************
	 **
	 ** Global variable definition
	 **
	 *************************************************************************/
	private static Handler mhandler;
    private static ScanThread scanThread;

	public static int Barcode1D = 1001;
    private static String CodedFormat= "";
	
	/** 
	 * Serial port to initialize the port number 
	 * @param handler Handler
	 * @return true on success, false if the scan thread could not be created
	 */
	public static boolean Open(final Handler handler) {
		// Port, BaudRate, Power and CodedFormat are read once, when the thread is built. Set them
		// before Open; changing them later does not reach a running thread through this class.
		mhandler = handler;
		boolean status = true;
		try {
			scanThread = new ScanThread(mhandler , Port  , BaudRate , Power , CodedFormat);
			scanThread.start();
		} catch (SecurityException e) {
			e.printStackTrace();
			status = false;
		} catch (IOException e) {
			e.printStackTrace();
			status = false;
		}
		return status;
	}
	
	
	/** 
	* Set the data communication coding  
	* @param format  Encoding
	*/
	public static void SetCodedFormat(String format) {
		CodedFormat = format;
	}
	
	/** 
	 * Barcode scanning 
	 */
	public static void Scan() {
		// Does nothing until Open has created a thread.
		if (scanThread != null)
			scanThread.scan();
	}
             
    /** 
    * Free serial port resources
    */
	public static boolean Close() {
        // Returns false only when Open never created a thread. The reference is kept after
        // closing.
        if (scanThread != null ) {
		    scanThread.interrupt();
            scanThread.close(Power,Port);
		    return true;
        }
        else {
		    return false;
	    }

   }
	
}
