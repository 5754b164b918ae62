// Stand-in for the Tellevia SAT driver library (TelleviaMobileSAT of br.com.tellevia.frameworksat),
// not served by any registry: directly or through the concentrator, its calls reach the SAT device
// stand-in it extends.
package br.com.tellevia.frameworksat.mobile;

import android.content.Context;

import dispositivo.sat.DispositivoSat;

public class TelleviaMobileSAT extends DispositivoSat {

	public TelleviaMobileSAT(Context context, boolean concentrador) {
		if (context == null)
			throw new IllegalArgumentException("Context nulo");
	}
}
