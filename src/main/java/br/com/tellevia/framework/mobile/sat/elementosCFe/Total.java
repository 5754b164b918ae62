/*
 * Groups the CF-e total. Only the DescAcrEntr subgroup is written to the XML, while the normalized
 * vCFe stays available through getvCFe.
 */
package br.com.tellevia.framework.mobile.sat.elementosCFe;

import java.util.Locale;

import org.simpleframework.xml.Default;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Transient;

@Default
public class Total {

	@Element(name = "DescAcrEntr", required = false)
	private DescAcrEntr descAcrEntr;

	// The amount due (sum of the item values after the subtotal share), kept with two decimals for
	// the payment checks. The SAT computes vCFe itself, so it is not written to the XML.
	@Transient
	private String vCFe;

	public Total(String vCFe, DescAcrEntr descAcrEntr) {
		// The value is normalized to two decimals with a dot, so "12.5" becomes "12.50". A
		// non-numeric string throws NumberFormatException, and null throws NullPointerException.
		this.vCFe = String.format(Locale.US, "%.2f", Double.parseDouble(vCFe));
		this.descAcrEntr = descAcrEntr;
	}

	public String getvCFe() {
		return vCFe;
	}
}
