/*
 * Holds CNPJ, IE, IM, cRegTribISSQN and indRatISSQN. The constructor copies only non-empty strings
 * and leaves the rest null, so Simple XML omits those optional elements; a null argument throws at
 * isEmpty.
 */
package br.com.tellevia.framework.mobile.sat.elementosCFe;

import org.simpleframework.xml.Default;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Order;

@Default
@Order(elements={"CNPJ","IE","IM","cRegTribISSQN","indRatISSQN"})
public class Emit {
	
	@Element(required=false)
	String CNPJ;
	
	@Element(required=false)
	String IE;
	
	@Element(required=false)
	String IM;
	
	@Element(required=false)
	String cRegTribISSQN;
	
	@Element(required=false)
	String indRatISSQN;
	
	public Emit(String cnpj, String ie, String im, String cRegTribISSQN, String indRatISSQN) {
		if (!cnpj.isEmpty()) {
			this.CNPJ = cnpj;
		}
		
		if (!ie.isEmpty()) {
			this.IE = ie;
		}
		
		if (!im.isEmpty()) {
			this.IM = im;
		}
		
		if (!cRegTribISSQN.isEmpty()) {
			this.cRegTribISSQN = cRegTribISSQN;
		}
		
		if (!indRatISSQN.isEmpty()) {
			this.indRatISSQN = indRatISSQN;
		}
	}
}
