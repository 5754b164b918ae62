/*
 * Builds the ICMS part of an item. The constructor validates the origin, stores a single Grupo in
 * the field its code selects, and checks pICMS only where that group needs it. Simple XML then
 * writes that one group. Grupo carries CST for regime normal codes and CSOSN for Simples Nacional
 * codes, never both.
 */
package br.com.tellevia.framework.mobile.sat.impostos;

import br.com.tellevia.framework.mobile.exception.TelleviaCheckedException;

import org.simpleframework.xml.Default;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Order;

/**
 * The item's ICMS group of the CF-e. The code picks the group: CST 00, 20, 90 give ICMS00 and CST
 * 40, 41, 50, 60 give ICMS40 (regime normal); CSOSN 102, 300, 400, 500 give ICMSSN102 and CSOSN
 * 900 gives ICMSSN900 (Simples Nacional). Only one group is ever set.
 */
@Default
@Order(elements = { "ICMS00", "ICMS40", "ICMSSN102", "ICMSSN900" })
public class Icms {

	@Element(required = false)
	private Grupo ICMS00;

	@Element(required = false)
	private Grupo ICMS40;

	@Element(required = false)
	private Grupo ICMSSN102;

	@Element(required = false)
	private Grupo ICMSSN900;

	// Orig is one digit 0 to 8. pICMS ("18.00", up to three integer digits and two decimals) is
	// required by ICMS00 and ICMSSN900 and ignored by the other groups. A bad value throws -99.
	public Icms(String Orig, String CST_CSOSN, String pICMS) throws TelleviaCheckedException {
		// Orig is checked first, so a bad origin is reported even when CST_CSOSN is also bad.
		if (!Orig.matches("[0-8]"))
			throw new TelleviaCheckedException(-99, "Erro encontrado: Parâmetros inválidos (Orig).");

		Grupo grupo = new Grupo();
		grupo.Orig = Orig;
		if (CST_CSOSN.matches("00|20|90")) {
			grupo.CST = CST_CSOSN;
			ICMS00 = grupo;
		} else if (CST_CSOSN.matches("40|41|50|60")) {
			grupo.CST = CST_CSOSN;
			ICMS40 = grupo;
		} else if (CST_CSOSN.matches("102|300|400|500")) {
			grupo.CSOSN = CST_CSOSN;
			ICMSSN102 = grupo;
		} else if (CST_CSOSN.equals("900")) {
			grupo.CSOSN = CST_CSOSN;
			ICMSSN900 = grupo;
		} else
			throw new TelleviaCheckedException(-99, "Erro encontrado: Parâmetros inválidos (CST/CSOSN).");

		// pICMS is checked only after the group is chosen. "18.00" and "7.50" pass, while "18" and
		// "1000.00" fail. For ICMS40 and ICMSSN102, pICMS is not read at all.
		if (ICMS00 != null || ICMSSN900 != null) {
			if (!pICMS.matches("\\d{1,3}\\.\\d{2}"))
				throw new TelleviaCheckedException(-99, "Erro encontrado: Parâmetros inválidos (pICMS).");
			grupo.pICMS = pICMS;
		}
	}

	@Default
	@Order(elements = { "Orig", "CST", "CSOSN", "pICMS" })
	static class Grupo {
		@Element(required = false)
		String Orig;
		@Element(required = false)
		String CST;
		@Element(required = false)
		String CSOSN;
		@Element(required = false)
		String pICMS;
	}
}
