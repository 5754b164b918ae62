/*
 * Holds the subtotal discount or surcharge of the CF-e total as two optional elements, which
 * Simple XML writes in the order vDescSubtot, vAcresSubtot.
 */
package br.com.tellevia.framework.mobile.sat.elementosCFe;

import org.simpleframework.xml.Default;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Order;

@Default
@Order(elements = { "vDescSubtot", "vAcresSubtot" })
public class DescAcrEntr {

	@Element(required = false)
	private String vDescSubtot;

	@Element(required = false)
	private String vAcresSubtot;

	// One of the two is null (a discount or a surcharge on the subtotal), and its element is left
	// out.
	public DescAcrEntr(String vDescSubtot, String vAcresSubtot) {
		// The values are stored as given, with no check of their format.
		this.vDescSubtot = vDescSubtot;
		this.vAcresSubtot = vAcresSubtot;
	}
}
