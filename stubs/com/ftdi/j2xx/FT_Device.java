/*
 * Stand-in for an FTDI USB-serial device of the D2xx driver (com.ftdi.j2xx.FT_Device): keeps what
 * is written to it, and reads back only the bytes a test queued as the device's reply.
 */
package com.ftdi.j2xx;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;

public class FT_Device {
	private boolean open;
	private final ByteArrayOutputStream written = new ByteArrayOutputStream();
	private final ArrayDeque<Byte> received = new ArrayDeque<>();

	synchronized void open() {
		open = true;
	}

	public synchronized boolean isOpen() {
		return open;
	}

	public synchronized void close() {
		open = false;
	}

	/** Bytes waiting to be read. */
	public synchronized int getQueueStatus() {
		return open ? received.size() : 0;
	}

	public synchronized int read(byte[] data, int length) {
		int count = 0;
		while (open && count < length && !received.isEmpty())
			data[count++] = received.poll();
		return count;
	}

	public synchronized int write(byte[] data, int length) {
		if (!open)
			return -1;
		written.write(data, 0, length);
		return length;
	}

	public synchronized boolean setLatencyTimer(byte latency) {
		// The latency argument is ignored here and only the open state comes back, whereas the
		// D2xx driver programs the chip's latency timer with it.
		return open;
	}

	public synchronized boolean setBitMode(byte mask, byte mode) {
		return open;
	}

	public synchronized boolean setBaudRate(int baudRate) {
		return open && baudRate > 0;
	}

	public synchronized boolean setDataCharacteristics(byte dataBits, byte stopBits, byte parity) {
		return open;
	}

	public synchronized boolean setFlowControl(short flowControl, byte xon, byte xoff) {
		return open;
	}

	/** The device's reply, as a test sends it. */
	public synchronized void queue(byte[] reply) {
		for (byte b : reply)
			received.add(b);
	}

	/** Everything written to the device so far. */
	public synchronized byte[] written() {
		return written.toByteArray();
	}
}
