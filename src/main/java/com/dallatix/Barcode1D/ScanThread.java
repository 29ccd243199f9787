/*
 * Runs a background loop that reads bytes from the 1D scanner's serial port, gathers them into
 * codes split at CR or LF, and posts each code to a Handler. The constructor fixes the charset and
 * opens and powers the port before start() is called. scan() triggers the engine from any thread,
 * and close() powers the engine off and closes the port. A read that throws IOException ends
 * run().
 */
package com.dallatix.Barcode1D;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import cn.pda.serialport.SerialPort;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * Reads the 1D scanner on its serial port. Each code the scanner sends, ended by CR or LF, is
 * decoded with the coded format and posted to the handler the way Barcode2DManager posts its
 * results: what = Barcode1DManager.Barcode1D, the text under "data".
 */
public class ScanThread extends Thread {

	private final Handler handler;
	private final SerialPort serialPort;
	private final InputStream input;
	private final Charset charset;

	public ScanThread(Handler handler, int port, int baudRate, int power, String codedFormat)
			throws SecurityException, IOException {
		this.handler = handler;
		// An empty format, Barcode1DManager's default, means the platform's default charset.
		charset = codedFormat.isEmpty() ? Charset.defaultCharset() : Charset.forName(codedFormat);
		// An unknown format makes Charset.forName throw before this line, so a bad format never
		// opens or powers the port.
		serialPort = new SerialPort(port, baudRate);
		serialPort.powerOn(power);
		input = serialPort.getInputStream();
	}

	@Override
	public void run() {
		ByteArrayOutputStream code = new ByteArrayOutputStream();
		byte[] buffer = new byte[128];
		// A code may arrive over several reads; code keeps its bytes across reads until a
		// terminator comes, so a split code is still sent whole.
		while (!isInterrupted()) {
			int n;
			try {
				n = input.read(buffer);
			} catch (IOException e) {
				return;
			}
			// With nothing waiting, the loop sleeps 10 ms rather than spinning; an interrupt
			// during the sleep ends the thread.
			if (n <= 0) {
				try {
					sleep(10);
				} catch (InterruptedException e) {
					return;
				}
			}
			for (int i = 0; i < n; i++) {
				// A CR LF pair ends a code once: the CR sends it, and the LF then finds code empty
				// and is skipped, as are blank lines.
				if (buffer[i] != '\r' && buffer[i] != '\n') {
					code.write(buffer[i]);
				} else if (code.size() > 0) {
					send(new String(code.toByteArray(), charset));
					code.reset();
				}
			}
		}
	}

	private void send(String text) {
		Message msg = new Message();
		msg.what = Barcode1DManager.Barcode1D;
		Bundle b = new Bundle();
		b.putString("data", text);
		msg.setData(b);
		handler.sendMessage(msg);
	}

	/** Triggers one scan. */
	public void scan() {
		serialPort.trigger();
	}

	/** Powers the scanner off and closes its port. */
	public void close(int power, int port) {
		serialPort.powerOff(power);
		serialPort.close(port);
	}
}
