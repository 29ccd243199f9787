/*
 * Binds to a scan service by intent and relays each scan result to the caller's handler. Open
 * stores the handler and context and starts the bind. On connection, the service is initialized,
 * given the coded format and given a listener that sends each result as a Message with what set to
 * Barcode2D and the text under "data". Scan and Close call the bound interface, so they rely on
 * the connection having arrived.
 */
package com.dallatix.Barcode2D;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.scan.service.IScan;
import com.scan.service.IScanResult;

public class Barcode2DManager {
	
	public static int Port = 0;
	public static int Power=2;
	public static int BaudRate=9600;        
	
	static IScan iScan;
	
	static  Handler mhandler;

	/** The context that Open bound the service with; Close unbinds through it. */
	static Context mContext;

    public static int Barcode2D = 1001;
	
	static String CodedFormat="GBK";
	
	public static boolean Open(final Handler handler, Context mcontext){
		
		mhandler = handler;  
		
		bindScanService(mcontext);
		
		// Returns true whatever the bind does, because the connection arrives later through conn.
		return true;

	}
	
	private static void bindScanService(Context mcontext){
		mContext = mcontext;
		Intent intent = new Intent();
		intent.setAction("com.scan.service");
		intent.setPackage("com.scan.service");
		mcontext.bindService(intent , conn , Context.BIND_AUTO_CREATE);
	}
	
	private static ServiceConnection conn = new ServiceConnection(){

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.e("", "onServiceDisconnected*****");
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.e("", "onServiceConnected----");
			iScan = IScan.Stub.asInterface(service);
			try {
				iScan.init();
				// The format is applied only here, so SetCodedFormat takes effect at the next
				// connection.
				iScan.setChar(CodedFormat);
				iScan.setOnResultListener(new IScanResult.Stub() {
					@Override
					public void onListener(String result)  throws RemoteException {
						
						// 将扫描结果发送给handler
						Message msg = new Message();  
						msg.what = Barcode2D;   
						Bundle b = new Bundle();
						b.putString("data", result);  
						msg.setData(b);
						mhandler.sendMessage(msg);  
						
					}  
				});  
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		
	};

	
	public static void Scan(){
		try {
			iScan.scan();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	public static boolean Close(){
		try {
			iScan.close();
			// Unbinding is skipped when close throws, and false is returned instead.
			mContext.unbindService(conn);
			return true;
		} catch (RemoteException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	
	public static void  SetCodedFormat(String format){
		CodedFormat = format;
	}
	
}
