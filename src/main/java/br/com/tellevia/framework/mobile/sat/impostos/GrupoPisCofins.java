/*
 * Holds the fields shared by the PIS and COFINS groups. Every field is package-private and stays
 * null unless set, so Simple XML writes only the fields present, in @Order order. tipo validates a
 * CST against its rate and names the group. The constructor takes CST and vAliqProd, the owner
 * sets pPIS or pCOFINS itself, and completa later fills in vBC or qBCProd from the item.
 */
package br.com.tellevia.framework.mobile.sat.impostos;

import br.com.tellevia.framework.mobile.exception.TelleviaCheckedException;

import java.util.Locale;

import org.simpleframework.xml.Default;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Order;

/**
 * The inside of one PIS or COFINS group: CST, the base (vBC or qBCProd) and the rate (pPIS or
 * pCOFINS, or vAliqProd). Pis and Cofins hold it under their group names.
 */
@Default
@Order(elements = { "CST", "vBC", "pPIS", "pCOFINS", "qBCProd", "vAliqProd" })
class GrupoPisCofins {
	@Element(required = false)
	String CST;
	@Element(required = false)
	String vBC;
	@Element(required = false)
	String pPIS;
	@Element(required = false)
	String pCOFINS;
	@Element(required = false)
	String qBCProd;
	@Element(required = false)
	String vAliqProd;

	/**
	 * The group suffix for the CST: 01, 02, 05 give "Aliq" (a percentage as a fraction with four
	 * decimals, "0.0165"), 03 gives "Qtde" (a value per unit with four decimals), 04, 06 to 09
	 * give "NT", 49 gives "SN" and 99 gives "Outr" (either one). The value the CST does not use
	 * must be empty; anything else throws -99.
	 */
	static String tipo(String CST, String percentual, String vAliqProd) throws TelleviaCheckedException {
		// A percentage needs exactly one integer digit and four decimals, so "1.0000" passes and
		// "10.0000" fails.
		boolean aliq = percentual.matches("\\d\\.\\d{4}") && vAliqProd.isEmpty();
		// A value per unit allows up to eleven integer digits.
		boolean qtde = percentual.isEmpty() && vAliqProd.matches("\\d{1,11}\\.\\d{4}");
		boolean nenhum = percentual.isEmpty() && vAliqProd.isEmpty();

		// The conditions are tested in order. CST 99 takes either a percentage or a value per
		// unit, and it throws when both values are empty or both are filled.
		if (CST.matches("0[125]") && aliq) return "Aliq";
		else if (CST.equals("03") && qtde) return "Qtde";
		else if (CST.matches("0[46789]") && nenhum) return "NT";
		else if (CST.equals("49") && nenhum) return "SN";
		else if (CST.equals("99") && (aliq || qtde)) return "Outr";
		else
			throw new TelleviaCheckedException(-99, "Erro encontrado: Parâmetros inválidos (CST/Alíquota).");
	}

	GrupoPisCofins(String CST, String vAliqProd) {
		this.CST = CST;
		if (!vAliqProd.isEmpty())
			this.vAliqProd = vAliqProd;
	}

	// A percentage takes the item value as its base, a value per unit the quantity; a group with
	// neither (NT, SN) is left as it is.
	void completa(String qCom, String vItem) {
		// A percentage wins over a value per unit. vItem "19" gives vBC "19.00", and qCom "2"
		// gives qBCProd "2.0000". A non-numeric argument throws NumberFormatException.
		if (pPIS != null || pCOFINS != null)
			vBC = String.format(Locale.US, "%.2f", Double.parseDouble(vItem));
		else if (vAliqProd != null)
			qBCProd = String.format(Locale.US, "%.4f", Double.parseDouble(qCom));
	}
}
