/*
 * Adds nothing to Datec_250. The constructor only forwards the Context, so widths and commands
 * come from the parent; the choice to print a bitmap is made in the layout.
 */
package br.com.tellevia.framework.mobile.gne.imp;

import android.content.Context;

/**
 * M10, a 58 mm printer laid out as Datec_250: 32 columns, 42 condensed (the NFC-e layout gives it
 * the short contingency banner). Its QR code is printed from a bitmap: the NFC-e layout writes a
 * QRCODEBMP line in its place.
 */
public class M10 extends Datec_250 {

	public M10(Context pContext) {
		super(pContext);
	}
}
