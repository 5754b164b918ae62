/*
 * Holds CNPJ, signAC and numeroCaixa; the constructor keeps only non-empty strings, so empty ones
 * stay null and are omitted from the XML.
 */
package br.com.tellevia.framework.mobile.sat.elementosCFe;

import org.simpleframework.xml.Default;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Order;

@Default
@Order(elements={"CNPJ", "signAC", "numeroCaixa"})
public class Ide {
	
	@Element(required=false)
	String CNPJ;
	
	@Element(required=false)
	String signAC;
 
	@Element(required=false)
	String numeroCaixa;
	
	public Ide(String cnpj, String signAC, String numeroCaixa ) {
		if (!cnpj.isEmpty()) {
			this.CNPJ = cnpj;
		}
		
		if (!signAC.isEmpty()) {
			this.signAC = signAC;
		}
		
		if (!numeroCaixa.isEmpty()) {
			this.numeroCaixa = numeroCaixa;
		}
	}
}
