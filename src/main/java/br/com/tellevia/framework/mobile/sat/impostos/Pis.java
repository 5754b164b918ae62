/*
 * Builds one GrupoPisCofins from the CST and rates. GrupoPisCofins.tipo then decides which of the
 * five element slots holds it, and completaDadosImposto later fills that group's base from the
 * final item values. The other slots stay null and are left out on writing.
 */
package br.com.tellevia.framework.mobile.sat.impostos;

import br.com.tellevia.framework.mobile.exception.TelleviaCheckedException;

import org.simpleframework.xml.Default;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Order;

/**
 * The item's PIS group of the CF-e (PISAliq, PISQtde, PISNT, PISSN or PISOutr, picked by the CST
 * as GrupoPisCofins.tipo says). Only one group is ever set.
 */
@Default
@Order(elements = { "PISAliq", "PISQtde", "PISNT", "PISSN", "PISOutr" })
public class Pis {

	@Element(required = false)
	private GrupoPisCofins PISAliq;

	@Element(required = false)
	private GrupoPisCofins PISQtde;

	@Element(required = false)
	private GrupoPisCofins PISNT;

	@Element(required = false)
	private GrupoPisCofins PISSN;

	@Element(required = false)
	private GrupoPisCofins PISOutr;

	// pPIS "0.0165" or vAliqProd "0.1000", the other one empty. A bad value throws -99.
	public Pis(String CST, String pPIS, String vAliqProd) throws TelleviaCheckedException {
		// vAliqProd goes into the constructor, but pPIS is set afterwards and only when it is
		// non-empty. An empty pPIS is therefore never written into the group here.
		GrupoPisCofins grupo = new GrupoPisCofins(CST, vAliqProd);
		if (!pPIS.isEmpty())
			grupo.pPIS = pPIS;

		// Any kind other than the four listed, including an unexpected one, lands in PISOutr.
		switch (GrupoPisCofins.tipo(CST, pPIS, vAliqProd)) {
			case "Aliq": PISAliq = grupo; break;
			case "Qtde": PISQtde = grupo; break;
			case "NT": PISNT = grupo; break;
			case "SN": PISSN = grupo; break;
			default: PISOutr = grupo;
		}
	}

	// Fills the base of the group from the item as it stands after apportionment.
	public void completaDadosImposto(String qCom, String vItem) {
		// Only PISAliq, PISQtde and PISOutr receive the base; PISNT and PISSN keep what the
		// constructor gave them. Null slots are skipped.
		for (GrupoPisCofins grupo : new GrupoPisCofins[] { PISAliq, PISQtde, PISOutr })
			if (grupo != null)
				grupo.completa(qCom, vItem);
	}
}
