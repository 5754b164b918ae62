/*
 * Reuses Tellevia_2100 unchanged. The constructor only passes the Context up, so every command and
 * width comes from the parent.
 */
package br.com.tellevia.framework.mobile.gne.imp;

import android.content.Context;

/**
 * EPSON, an 80 mm printer laid out as Tellevia_2100: 48 columns, 64 condensed, the QR command with
 * its two length bytes, and gerarCodBarras, which the SAT layout calls with the whole 44-digit key
 * as one barcode.
 */
public class EPSON extends Tellevia_2100 {

	public EPSON(Context pContext) {
		super(pContext);
	}
}
