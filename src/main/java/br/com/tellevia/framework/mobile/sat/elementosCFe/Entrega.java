/*
 * Six fields checked and stored by the constructor and written in the @Order sequence rather than
 * declaration order; a null argument fails at its first length or isEmpty call.
 */
package br.com.tellevia.framework.mobile.sat.elementosCFe;

import br.com.tellevia.framework.mobile.exception.TelleviaCheckedException;

import org.simpleframework.xml.Default;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Order;

@Default
@Order(elements = { "xLgr", "nro", "xCpl", "xBairro", "xMun", "UF" })
public class Entrega {
    @Element(required = false)
    private String UF = null;
    
    @Element(required = false)
    private String nro = null;
    
    @Element(required = false)
    private String xBairro = null;
    
    @Element(required = false)
    private String xCpl = null;
    
    @Element(required = false)
    private String xLgr = null;
    
    @Element(required = false)
    private String xMun = null;
    
    public Entrega(String xLgr, String nro, String xCpl, String xBairro, String xMun, String uf) throws TelleviaCheckedException{
    	validaParametros(xLgr, nro, xCpl, xBairro, xMun, uf);
    }

    private void validaParametros(String xLgr, String nro, String xCpl, String xBairro, String xMun, String uf) throws TelleviaCheckedException{
    	// xLgr and xMun need 2 to 60 characters, nro and xBairro 1 to 60, xCpl is optional up to
    	// 60, and uf needs exactly 2; each failure throws -99 naming the field. Checks run in this
    	// order and stop at the first failure, so an empty nro together with a one-letter xMun
    	// reports Nro.
    	if(xLgr.length() < 2 || xLgr.length() > 60) { 
    	    	throw new TelleviaCheckedException(-99, "Erro encontrado: Parâmetros inválidos (Lgr).");
    	    }
    	    
    	this.xLgr = xLgr;
    	
    	if(nro.isEmpty() || nro.length() > 60)
    		throw new TelleviaCheckedException(-99, "Erro encontrado: Parâmetros inválidos (Nro).");
    	
    	this.nro = nro;
    	
    	// An empty xCpl stays null and is left out of the XML.
    	if (!xCpl.isEmpty()) {
	    	if(xCpl.length() > 60)
	    		throw new TelleviaCheckedException(-99, "Erro encontrado: Parâmetros inválidos (Cpl).");
	    	
	    	this.xCpl = xCpl;
    	}
    	
    	if(xBairro.isEmpty() || xBairro.length() > 60)
    		throw new TelleviaCheckedException(-99, "Erro encontrado: Parâmetros inválidos (Bairro).");
    	
    	this.xBairro = xBairro;
    	
    	if(xMun.length() < 2 || xMun.length() > 60) {
    		throw new TelleviaCheckedException(-99, "Erro encontrado: Parâmetros inválidos (Municipio).");
    	}
    	
    	this.xMun = xMun;
    	
    	if(uf.length() != 2) {
    		throw new TelleviaCheckedException(-99, "Erro encontrado: Parâmetros inválidos (UF).");
    	}

    	this.UF = uf;
    }
}
