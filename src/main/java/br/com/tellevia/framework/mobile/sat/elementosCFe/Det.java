/*
 * One numbered item: a Prod built from the constructor's strings plus an Imposto whose ICMS,
 * ISSQN, PIS and COFINS are set separately, with most other methods delegating to prod. setRateio
 * applies a share to the product and then recomputes PIS and COFINS from the product's qCom and
 * vItem.
 */
package br.com.tellevia.framework.mobile.sat.elementosCFe;

import br.com.tellevia.framework.mobile.exception.TelleviaCheckedException;
import br.com.tellevia.framework.mobile.sat.impostos.Cofins;
import br.com.tellevia.framework.mobile.sat.impostos.Icms;
import br.com.tellevia.framework.mobile.sat.impostos.Issqn;
import br.com.tellevia.framework.mobile.sat.impostos.Pis;
import br.com.tellevia.framework.mobile.sat.xmlConfiguracao.Imposto;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Default;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Order;

@Default
@Order(elements={"prod", "imposto"})
public class Det {
	
	@Element(required=false)
	Prod prod;
	
	@Element(required=false)
	private Imposto imposto;
	
	@Attribute
	String nItem;
	
	public Det(String cProd, String cEAN, String xProd, String NCM, String CFOP,
				String uCom, String qCom, String vUnCom, String vDesc, String vOutro,
				String indRegra, int numero) throws TelleviaCheckedException {
		
		// Tax parts are filled afterwards through the setters below.
		imposto = new Imposto();
		
		this.prod = new Prod(cProd, cEAN, xProd, NCM, CFOP, uCom, qCom, vUnCom,
							 vDesc, vOutro, indRegra);
		
		setnItem(numero);
	}
	
	// Uses whatever PIS and COFINS objects imposto holds at that moment, so setPIS and setCOFINS
	// belong before setRateio.
	private void completaImposto() {
		imposto.getCOFINS().completaDadosImposto(prod.getqCom(), prod.getvItem());
		imposto.getPIS().completaDadosImposto(prod.getqCom(), prod.getvItem());
	}
	
	public void setnItem(int numero) {
		// Pads to at least three digits: 7 becomes "007", while 1234 stays "1234".
		this.nItem = String.format("%03d", numero);
	}
	
	public void setICMS(Icms icms) {
		imposto.setICMS(icms);
	}
	
	public void setISSQN(Issqn issqn) {
		imposto.setISSQN(issqn);
	}
	
	public void setPIS(Pis PIS)  {
		imposto.setPIS(PIS);
	}
	
	public void setCOFINS(Cofins cofins) {
		imposto.setCOFINS(cofins);
	}
	
	public void setDescAcresc(String tipo, String valor, String opcao) {
		prod.setDescAcresc(tipo, valor, opcao);
	}
	
	public String getvUnCom() {
		return prod.getvUnCom();
	}
	
	public String getqCom() {
		return prod.getqCom();
	}
	
	public Double getValorTotalSemRateio() {
		return prod.getValorTotalSemRateio();
	}
	
	public void limpaAuxiliares() {
		prod.limpaAuxiliares();
	}
	
	public String getvItem() {
		return prod.getvItem();
	}
	
	public void setRateio(Double vRateio, String tipo, String opcao) throws TelleviaCheckedException {
		prod.setRateio(vRateio, tipo, opcao);
		// The tax values depend on vItem, which the share just changed, so they are recomputed
		// here.
		completaImposto();
	}
	
	public String getnItem() {
		return nItem;
	}
	
	public Prod getProd() {
		return this.prod;
	}
}
