// Stand-in for UsbSerialDriver of usb-serial-for-android (com.hoho.android.usbserial), which is
// served from JitPack only: a device with its one serial port.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.util.Collections;
import java.util.List;

public class UsbSerialDriver {

	private final UsbDevice device;
	private final List<UsbSerialPort> ports;

	UsbSerialDriver(UsbDevice device) {
		this.device = device;
		// There is always exactly one port here, whereas the library's drivers can list several
		// ports for a multi-port device.
		this.ports = Collections.singletonList(new UsbSerialPort(device));
	}

	public UsbDevice getDevice() {
		return device;
	}

	public List<UsbSerialPort> getPorts() {
		return ports;
	}
}
