/*
 * Holds the indRegra and urlQRCode values of the <PROD> element and reads or writes them by tag
 * name through the Tags methods. inserirTag accepts indRegra only as exactly "A" or "T". It stores
 * urlQRCode with no check at all, so an empty string or null is kept, and pesquisarTag later
 * reports null as an empty array. Unknown tag names throw TelleviaException -99.
 */
package br.com.tellevia.framework.mobile.gne.sat.xml;

import br.com.tellevia.framework.mobile.exception.TelleviaException;
import br.com.tellevia.framework.mobile.gne.Tags;

// ##############################################################
// ##                          <PROD>                          ##
// ##############################################################

class PROD extends Tags {

    String pszIndRegra                          = null;
    String pszUrlQRCode                         = null;

    public PROD() {}//construtor sem parametro

    public String getIndRegra() {
        return pszIndRegra;
    }//getIndRegra()

    public void setIndRegra(String pszIndRegra) {
        this.pszIndRegra = pszIndRegra;
    }//setIndRegra(String)

    public String getUrlQRCode() {
        return pszUrlQRCode;
    }//getUrlQRCode()

    public void setUrlQRCode(String pszUrlQRCode) {
        this.pszUrlQRCode = pszUrlQRCode;
    }//setUrlQRCode(String)

    @Override
    public char[] pesquisarTag(String strTag) throws TelleviaException {

        String strValor;

        if(strTag.equals("indRegra"))                   strValor = this.getIndRegra();
        else if(strTag.equals("urlQRCode"))             strValor = this.getUrlQRCode();
        else throw new TelleviaException(-99,"Tag nao encontrada em <PROD>");

        if(strValor == null ) strValor = "";

        return strValor.toCharArray();
    }//pesquisarTag(String)

    @Override
    public void inserirTag(String strTag, String strValor) throws TelleviaException {

        // The comparison is exact and case-sensitive, so "a" or "A " is rejected. A null value
        // throws NullPointerException here.
        if(strTag.equals("indRegra"))                   // A (arredondamento) ou T (truncamento)
            if(!strValor.equals("A") && !strValor.equals("T"))
                throw new TelleviaException(-99,"Valor tag indRegra esta invalido");
            else this.setIndRegra(strValor);

        else if(strTag.equals("urlQRCode"))
            this.setUrlQRCode(strValor);

        else throw new TelleviaException(-99,"Tag nao encontrada em <PROD>");
    }//inserirTag(String, String)

}//PROD
