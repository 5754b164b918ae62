/*
 * Stand-in for FTDI's D2xx driver for Android (com.ftdi.j2xx.D2xxManager): lists the FT_Device
 * stand-ins attached to it and opens them by index. Constants keep the driver's values.
 */
package com.ftdi.j2xx;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class D2xxManager {
	public static final short FT_FLOW_NONE = 0;
	public static final short FT_FLOW_RTS_CTS = 256;
	public static final short FT_FLOW_XON_XOFF = 1024;
	public static final byte FT_DATA_BITS_7 = 7;
	public static final byte FT_DATA_BITS_8 = 8;
	public static final byte FT_STOP_BITS_1 = 0;
	public static final byte FT_STOP_BITS_2 = 2;
	public static final byte FT_PARITY_NONE = 0;
	public static final byte FT_PARITY_ODD = 1;
	public static final byte FT_PARITY_EVEN = 2;
	public static final byte FT_PARITY_MARK = 3;
	public static final byte FT_PARITY_SPACE = 4;
	public static final byte FT_BITMODE_RESET = 0;

	private static D2xxManager instance;
	private final List<FT_Device> attached = new ArrayList<>();
	private final List<FT_Device> infoList = new ArrayList<>();

	public static synchronized D2xxManager getInstance(Context context) {
		if (instance == null)
			instance = new D2xxManager();
		return instance;
	}

	/** Plugs a device in (for a test), as a cable would. */
	public synchronized void attach(FT_Device device) {
		attached.add(device);
	}

	public synchronized void detach(FT_Device device) {
		attached.remove(device);
	}

	/**
	 * Lists only the devices passed to attach, where FTDI's driver enumerates the FTDI devices
	 * found on USB.
	 */
	public synchronized int createDeviceInfoList(Context context) {
		infoList.clear();
		infoList.addAll(attached);
		return infoList.size();
	}

	/** The device at this index of the last info list, opened; null if there is none. */
	public synchronized FT_Device openByIndex(Context context, int index) {
		if (index < 0 || index >= infoList.size())
			return null;
		FT_Device device = infoList.get(index);
		device.open();
		return device;
	}
}
