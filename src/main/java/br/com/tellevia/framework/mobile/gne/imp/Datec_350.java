/*
 * Sets up a Tellevia_2100 subclass. Its one change runs after the parent constructor has set the
 * codes: it empties the logo on and off strings.
 */
package br.com.tellevia.framework.mobile.gne.imp;

import android.content.Context;

/**
 * DATEC350, an 80 mm printer laid out as Tellevia_2100: 48 columns, 64 condensed (the 58-character
 * NFC-e title goes on one condensed line), the QR command with its two length bytes, and a status
 * reply with the "IMP" key that NFCe.fnStatusImpressora reads. It prints no stored logo.
 */
public class Datec_350 extends Tellevia_2100 {

	public Datec_350(Context pContext) {
		super(pContext);
		logoLiga = "";
		logoDesliga = "";
	}
}
