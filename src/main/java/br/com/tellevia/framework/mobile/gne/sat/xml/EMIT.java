/*
 * Holds the five values of the <EMIT> element as strings and lets them be read and written by tag
 * name through pesquisarTag and inserirTag, which override the Tags methods. inserirTag checks the
 * length or content of a value before storing it through the matching setter. A value read back is
 * therefore one that passed those checks, one set directly through a public setter, or still null.
 * pesquisarTag turns an unset value into an empty char array. Both methods compare tag names
 * exactly and case-sensitively, and an unknown name throws TelleviaException -99.
 */
package br.com.tellevia.framework.mobile.gne.sat.xml;

import br.com.tellevia.framework.mobile.exception.TelleviaException;
import br.com.tellevia.framework.mobile.gne.Tags;

// ##############################################################
// ##                          <EMIT>                          ##
// ##############################################################

class EMIT extends Tags {

    String pszCNPJ                              = null;
    String pszIE                                = null;
    String pszIM                                = null;
    String pszcRegTribISSQN                     = null;
    String pszIndRatISSQN                       = null;

    public EMIT() {}//construtor sem parametro

    public String getCNPJ() {
        return pszCNPJ;
    }//getCNPJ()

    public void setCNPJ(String pszCNPJ) {
        this.pszCNPJ = pszCNPJ;
    }//setCNPJ(String)

    public String getIE() {
        return pszIE;
    }//getIE()

    public void setIE(String pszIE) {
        this.pszIE = pszIE;
    }//setIE(String)

    public String getIM() {
        return pszIM;
    }//getIM()

    public void setIM(String pszIM) {
        this.pszIM = pszIM;
    }//setIM(String)

    public String getcRegTribISSQN() {
        return pszcRegTribISSQN;
    }//getcRegTribISSQN()

    public void setcRegTribISSQN(String pszcRegTribISSQN) {
        this.pszcRegTribISSQN = pszcRegTribISSQN;
    }//setcRegTribISSQN(String)

    public String getIndRatISSQN() {
        return pszIndRatISSQN;
    }//getIndRatISSQN()

    public void setIndRatISSQN(String pszIndRatISSQN) {
        this.pszIndRatISSQN = pszIndRatISSQN;
    }//setIndRatISSQN(String)

    @Override
    public char[] pesquisarTag(String strTag) throws TelleviaException {

        String strValor;

        // Tag names are case-sensitive and do not always follow the getter names: the tag is
        // "indRatISSQN" with a lower-case i, so "IndRatISSQN" throws.
        if(strTag.equals("CNPJ"))                       strValor = this.getCNPJ();
        else if(strTag.equals("IE"))                    strValor = this.getIE();
        else if(strTag.equals("IM"))                    strValor = this.getIM();
        else if(strTag.equals("cRegTribISSQN"))         strValor = this.getcRegTribISSQN();
        else if(strTag.equals("indRatISSQN"))           strValor = this.getIndRatISSQN();
        else throw new TelleviaException(-99,"Tag nao encontrada em <EMIT>");

        // An unset field and a field set to "" both come back as a zero-length array, so a caller
        // cannot tell them apart.
        if(strValor == null ) strValor = "";

        return strValor.toCharArray();
    }//pesquisarTag(String)

    @Override
    public void inserirTag(String strTag, String strValor) throws TelleviaException {

        // The length is taken before the tag name is matched, so a null value throws
        // NullPointerException even for an unknown tag.
        int iTamanho = strValor.length();

        // Each else binds to the nearest open if, so each inner if/else is one statement under its
        // tag test, and the next "else if" belongs to that tag test. For example, IE "12" passes
        // because 2 ≤ 2 ≤ 14. IM "" also passes, because IM has only an upper bound.
        if(strTag.equals("CNPJ"))                       // 14 caracteres
            if( iTamanho != 14)
                throw new TelleviaException(-99,"Valor tag CNPJ esta invalido");
            else this.setCNPJ(strValor);

        else if(strTag.equals("IE"))                    // de 2 a 14 caracteres
            if( iTamanho < 2 || iTamanho > 14)
                throw new TelleviaException(-99,"Valor tag IE esta invalido");
            else this.setIE(strValor);

        else if(strTag.equals("IM"))                    // maximo de 15 caracteres
            if( iTamanho > 15)
                throw new TelleviaException(-99,"Valor tag IM esta invalido");
            else this.setIM(strValor);

        else if(strTag.equals("cRegTribISSQN"))         // 1 caractere
            if( iTamanho != 1)
                throw new TelleviaException(-99,"Valor tag cRegTribISSQN esta invalido");
            else this.setcRegTribISSQN(strValor);

        else if(strTag.equals("indRatISSQN"))           // S ou N
            if(!strValor.equals("S") && !strValor.equals("N"))
                throw new TelleviaException(-99,"Valor tag indRatISSQN esta invalido");
            else this.setIndRatISSQN(strValor);

        else throw new TelleviaException(-99,"Tag nao encontrada em <EMIT>");
    }//inserirTag(String, String)

}//EMIT
