/*
 * Holds CPF or CNPJ plus xNome, set only through the validating constructor; fields left null are
 * omitted from the XML since none is required.
 */
package br.com.tellevia.framework.mobile.sat.elementosCFe;

import br.com.tellevia.framework.mobile.exception.TelleviaCheckedException;

import org.simpleframework.xml.Default;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Order;

@Default
@Order(elements = { "CPF", "CNPJ", "xNome" })
public class Dest {
    @Element(required = false)
    private String CPF;
    
    @Element(required = false)
    private String CNPJ;
    
    @Element(required = false)
    private String xNome;
    
    public Dest(String CPF_CNPJ, String nome) throws TelleviaCheckedException{
    	validaParametros(CPF_CNPJ, nome);
    }

    private void validaParametros(String CPF_CNPJ, String nome) throws TelleviaCheckedException{
    	// An empty CPF_CNPJ leaves every field null, even when a name is given. The length decides
    	// the field: 11 characters go to CPF, 14 to CNPJ, and anything else throws -99, as does a
    	// non-empty name outside 2 to 60 characters.
    	if (!CPF_CNPJ.isEmpty()) {
    		if(CPF_CNPJ.length() == 11) {
    			this.CPF = CPF_CNPJ;
    		} else if(CPF_CNPJ.length() == 14) {
    			this.CNPJ = CPF_CNPJ;
    		} else {
		    	throw new TelleviaCheckedException(-99, "Erro encontrado: Parâmetros inválidos (CPF_CNPJ).");
    		}
            
    		if (!nome.isEmpty()) {
    			if(nome.length() < 2 || nome.length() > 60)
    		    	throw new TelleviaCheckedException(-99, "Erro encontrado: Parâmetros inválidos (Nome).");
    		
	    		this.xNome = nome;
    		}
    	}
    }    
}
