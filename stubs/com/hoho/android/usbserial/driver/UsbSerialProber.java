// Stand-in for UsbSerialProber of usb-serial-for-android (com.hoho.android.usbserial), which is
// served from JitPack only: it takes any USB device with a bulk IN and a bulk OUT endpoint on one
// interface (a CDC-style serial device) as a one-port serial driver.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

public class UsbSerialProber {

	public static UsbSerialProber getDefaultProber() {
		return new UsbSerialProber();
	}

	public UsbSerialDriver probeDevice(UsbDevice device) {
		return UsbSerialPort.interfaceSerial(device) == null ? null : new UsbSerialDriver(device);
	}
}
