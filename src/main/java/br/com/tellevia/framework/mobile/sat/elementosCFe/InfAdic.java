/*
 * Wraps the optional complementary text of the CF-e as a single infCpl element that Simple XML
 * writes.
 */
package br.com.tellevia.framework.mobile.sat.elementosCFe;

import br.com.tellevia.framework.mobile.exception.TelleviaCheckedException;

import org.simpleframework.xml.Default;
import org.simpleframework.xml.Element;

@Default
public class InfAdic {

	@Element(required = false)
	private String infCpl;

	// The text may have up to 5000 characters; a longer one throws -99.
	public InfAdic(String infCpl) throws TelleviaCheckedException {
		// A null text throws NullPointerException here. Exactly 5000 characters is still accepted.
		if (infCpl.length() > 5000)
			throw new TelleviaCheckedException(-99, "Erro encontrado: Parâmetros inválidos (infCpl).");

		this.infCpl = infCpl;
	}
}
