package br.com.tellevia.framework.mobile.gne.imp;

import android.content.Context;

/**
 * DATEC350, an 80 mm printer: 48 columns, 57 condensed (the NFC-e title goes on one condensed
 * line), the QR command and the status reply of Tellevia, so NFCe.fnStatusImpressora reads its
 * "IMP" and "PAPEL" keys.
 */
public class Datec_350 extends Tellevia {

	public Datec_350(Context pContext) {
		super(pContext);
	}
}
