/*
 * Builds the COFINS part of an item. The constructor fills one GrupoPisCofins and stores it in
 * whichever of the five fields GrupoPisCofins.tipo names, so Simple XML writes a single group
 * element. completaDadosImposto must then be called with the item's final quantity and value to
 * fill in the base of that group.
 */
package br.com.tellevia.framework.mobile.sat.impostos;

import br.com.tellevia.framework.mobile.exception.TelleviaCheckedException;

import org.simpleframework.xml.Default;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Order;

/**
 * The item's COFINS group of the CF-e (COFINSAliq, COFINSQtde, COFINSNT, COFINSSN or COFINSOutr, picked by the CST
 * as GrupoPisCofins.tipo says). Only one group is ever set.
 */
@Default
@Order(elements = { "COFINSAliq", "COFINSQtde", "COFINSNT", "COFINSSN", "COFINSOutr" })
public class Cofins {

	@Element(required = false)
	private GrupoPisCofins COFINSAliq;

	@Element(required = false)
	private GrupoPisCofins COFINSQtde;

	@Element(required = false)
	private GrupoPisCofins COFINSNT;

	@Element(required = false)
	private GrupoPisCofins COFINSSN;

	@Element(required = false)
	private GrupoPisCofins COFINSOutr;

	// pCOFINS "0.0760" or vAliqProd "0.1000", the other one empty. A bad value throws -99.
	public Cofins(String CST, String pCOFINS, String vAliqProd) throws TelleviaCheckedException {
		// The group is built before tipo checks the arguments. If tipo throws, the constructor
		// fails and the group is discarded.
		GrupoPisCofins grupo = new GrupoPisCofins(CST, vAliqProd);
		// pCOFINS is set on the group here, and completa later checks it to choose vBC as the
		// base.
		if (!pCOFINS.isEmpty())
			grupo.pCOFINS = pCOFINS;

		switch (GrupoPisCofins.tipo(CST, pCOFINS, vAliqProd)) {
			case "Aliq": COFINSAliq = grupo; break;
			case "Qtde": COFINSQtde = grupo; break;
			case "NT": COFINSNT = grupo; break;
			case "SN": COFINSSN = grupo; break;
			default: COFINSOutr = grupo;
		}
	}

	// Fills the base of the group from the item as it stands after apportionment.
	public void completaDadosImposto(String qCom, String vItem) {
		// The NT and SN groups are skipped because they carry only a CST.
		for (GrupoPisCofins grupo : new GrupoPisCofins[] { COFINSAliq, COFINSQtde, COFINSOutr })
			if (grupo != null)
				grupo.completa(qCom, vItem);
	}
}
