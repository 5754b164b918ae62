/*
 * Stand-in for android_serialport_api.SerialPort (a serial port such as /dev/ttyS1 opened through
 * JNI): keeps in memory, per device file, the bytes written since the port was last opened.
 */
package android_serialport_api;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class SerialPort {
	private static final Map<String, ByteArrayOutputStream> devices = new HashMap<>();
	private final ByteArrayOutputStream output = new ByteArrayOutputStream();

	/**
	 * Baudrate and flags are ignored and no device is opened, unlike the real class, which opens
	 * the port through native code.
	 */
	public SerialPort(File device, int baudrate, int flags) throws SecurityException, IOException {
		synchronized (devices) {
			devices.put(device.getPath(), output);
		}
	}

	public OutputStream getOutputStream() {
		return output;
	}

	/** What was written to this device file since its last opening (for a test). */
	public static byte[] written(File device) {
		synchronized (devices) {
			ByteArrayOutputStream output = devices.get(device.getPath());
			return output == null ? new byte[0] : output.toByteArray();
		}
	}
}
