// Stand-in for UsbSerialPort of usb-serial-for-android (com.hoho.android.usbserial), which is
// served from JitPack only: a CDC-style port over Android's USB host API (bulk transfers, line
// coding by control transfer).
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.Closeable;
import java.io.IOException;

public class UsbSerialPort implements Closeable {

	public static final int PARITY_NONE = 0;

	private final UsbDevice device;
	private UsbDeviceConnection connection;
	private UsbEndpoint entrada, saida;

	UsbSerialPort(UsbDevice device) {
		this.device = device;
	}

	// The first interface with a bulk IN and a bulk OUT endpoint, or null.
	static UsbInterface interfaceSerial(UsbDevice device) {
		for (int i = 0; i < device.getInterfaceCount(); i++) {
			UsbInterface usbInterface = device.getInterface(i);
			if (endpoint(usbInterface, UsbConstants.USB_DIR_IN) != null && endpoint(usbInterface, UsbConstants.USB_DIR_OUT) != null)
				return usbInterface;
		}
		return null;
	}

	private static UsbEndpoint endpoint(UsbInterface usbInterface, int direcao) {
		for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
			UsbEndpoint endpoint = usbInterface.getEndpoint(i);
			if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && endpoint.getDirection() == direcao)
				return endpoint;
		}
		return null;
	}

	public void open(UsbDeviceConnection connection) throws IOException {
		UsbInterface usbInterface = interfaceSerial(device);
		// A second open claims the interface again without complaint, whereas the library throws
		// an IOException when the port is already open.
		if (connection == null || usbInterface == null || !connection.claimInterface(usbInterface, true))
			throw new IOException("Nao foi possivel abrir a porta serial USB");
		this.entrada = endpoint(usbInterface, UsbConstants.USB_DIR_IN);
		this.saida = endpoint(usbInterface, UsbConstants.USB_DIR_OUT);
		this.connection = connection;
	}

	// CDC SET_LINE_CODING: baud rate (4 bytes, little endian), stop bits (0 = 1, 2 = 2), parity,
	// data bits.
	public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
		// Here any stopBits other than 2 is sent as one stop bit, and a non-positive baud rate
		// goes out unchecked. The library's CDC driver sends 1.5 stop bits as code 1 and throws
		// IllegalArgumentException for a bad baud rate or an unknown stop-bit value.
		byte[] linha = { (byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
				(byte) (stopBits == 2 ? 2 : 0), (byte) parity, (byte) dataBits };
		if (conexao().controlTransfer(0x21, 0x20, 0, 0, linha, linha.length, 5000) < 0)
			throw new IOException("Parametros da porta serial recusados");
	}

	public void write(byte[] src, int timeout) throws IOException {
		if (conexao().bulkTransfer(saida, src, src.length, timeout) < 0)
			throw new IOException("Falha ao escrever na porta serial");
	}

	// The bytes received within timeout ms, 0 when none arrived.
	public int read(byte[] dest, int timeout) throws IOException {
		return Math.max(conexao().bulkTransfer(entrada, dest, dest.length, timeout), 0);
	}

	public boolean isOpen() {
		return connection != null;
	}

	@Override
	public void close() throws IOException {
		conexao().close();
		connection = null;
	}

	private UsbDeviceConnection conexao() throws IOException {
		if (connection == null)
			throw new IOException("Porta serial fechada");
		return connection;
	}
}
