/*
 * Stand-in for JBInterface of the 58 mm printer demo library (DASCOM printers): keeps in memory
 * the text printed since initPrinter, in its output stream, and the QR code image paths printed.
 */
package com.example.printer_demo_58mm;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class JBInterface {
	private static ByteArrayOutputStream output;
	public static final List<String> qrCodes = new CopyOnWriteArrayList<>();

	public static synchronized void initPrinter() {
		output = new ByteArrayOutputStream();
		qrCodes.clear();
	}

	public static synchronized OutputStream getOutput() {
		return output;
	}

	public static synchronized void printLatinText(String text) {
		output.writeBytes(text.getBytes(StandardCharsets.ISO_8859_1));
	}

	public static void printQRCodeWithPath(String path) {
		qrCodes.add(path);
	}
}
