/*
 * Checks each ISSQN value of a CF-e item against a fixed text pattern and keeps the strings
 * exactly as given, so the serializer writes them unchanged in the @Order sequence. There are no
 * setters, so after construction the fields change only if a reader fills them directly, and such
 * values skip these checks.
 */
package br.com.tellevia.framework.mobile.sat.impostos;

import br.com.tellevia.framework.mobile.exception.TelleviaCheckedException;

import org.simpleframework.xml.Default;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Order;

/**
 * The item's ISSQN group of the CF-e. The same element, with cNatOp alone, is the IMPOSTO\ISSQN
 * section of SAT_Framework.xml.
 */
@Default
@Order(elements = { "vDeducISSQN", "vAliq", "cMunFG", "cNatOp", "indIncFisc" })
public class Issqn {

	@Element(required = false)
	private String vDeducISSQN;

	@Element(required = false)
	private String vAliq;

	@Element(required = false)
	private String cMunFG;

	@Element(required = false)
	private String cNatOp;

	@Element(required = false)
	private String indIncFisc;

	// Values: vDeducISSQN "0.00" (two decimals), vAliq "5.00" (up to three integer digits), cMunFG
	// seven digits or empty (then omitted), cNatOp "01" to "08", indIncFisc "1" or "2". The first
	// bad value throws -99.
	public Issqn(String vDeducISSQN, String vAliq, String cMunFG, String cNatOp, String indIncFisc) throws TelleviaCheckedException {
		// Checks run in parameter order and stop at the first mismatch. A null argument fails with
		// NullPointerException, not -99. The pattern accepts "0.00" and "1234.56" but refuses "5",
		// "5.0" and "1,00".
		if (!vDeducISSQN.matches("\\d{1,13}\\.\\d{2}"))
			throw new TelleviaCheckedException(-99, "Erro encontrado: Parâmetros inválidos (vDeducISSQN).");
		if (!vAliq.matches("\\d{1,3}\\.\\d{2}"))
			throw new TelleviaCheckedException(-99, "Erro encontrado: Parâmetros inválidos (vAliq).");
		// Empty input skips the pattern entirely, while "123456" (six digits) is refused.
		if (!cMunFG.isEmpty() && !cMunFG.matches("\\d{7}"))
			throw new TelleviaCheckedException(-99, "Erro encontrado: Parâmetros inválidos (cMunFG).");
		if (!cNatOp.matches("0[1-8]"))
			throw new TelleviaCheckedException(-99, "Erro encontrado: Parâmetros inválidos (cNatOp).");
		if (!indIncFisc.matches("[12]"))
			throw new TelleviaCheckedException(-99, "Erro encontrado: Parâmetros inválidos (indIncFisc).");

		this.vDeducISSQN = vDeducISSQN;
		this.vAliq = vAliq;
		// An empty input leaves the field null rather than "", which is what keeps the element
		// out.
		if (!cMunFG.isEmpty())
			this.cMunFG = cMunFG;
		this.cNatOp = cNatOp;
		this.indIncFisc = indIncFisc;
	}
}
