// Stand-in for SerialInputOutputManager of usb-serial-for-android (com.hoho.android.usbserial),
// which is served from JitPack only: run on an executor, it reads the port until stopped and
// hands each chunk read to the listener.
package com.hoho.android.usbserial.util;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.io.IOException;
import java.util.Arrays;

public class SerialInputOutputManager implements Runnable {

	public interface Listener {
		void onNewData(byte[] data);

		void onRunError(Exception e);
	}

	private final UsbSerialPort port;
	private final Listener listener;
	private volatile boolean ativo = true;

	public SerialInputOutputManager(UsbSerialPort port, Listener listener) {
		this.port = port;
		this.listener = listener;
	}

	@Override
	public void run() {
		byte[] buffer = new byte[4096];
		try {
			while (ativo) {
				int lidos = port.read(buffer, 200);
				if (lidos > 0)
					listener.onNewData(Arrays.copyOf(buffer, lidos));
			}
		} catch (IOException e) {
			if (ativo)
				listener.onRunError(e);
		}
	}

	public void stop() {
		ativo = false;
	}
}
