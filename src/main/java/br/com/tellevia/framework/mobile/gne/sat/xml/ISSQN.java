/*
 * Holds the single cNatOp value of the <ISSQN> element that sits under <IMPOSTO>, and reads or
 * writes it by tag name through the Tags methods. inserirTag stores the value only if it has
 * exactly two characters. pesquisarTag returns it as a char array, which is empty while the value
 * is unset. Any other tag name throws TelleviaException -99.
 */
package br.com.tellevia.framework.mobile.gne.sat.xml;

import br.com.tellevia.framework.mobile.exception.TelleviaException;
import br.com.tellevia.framework.mobile.gne.Tags;

// ##############################################################
// ##                     <IMPOSTO><ISSQN>                     ##
// ##############################################################

class ISSQN extends Tags {

    String pszcNatOp                            = null;

    public ISSQN() {}//construtor sem parametro

    public String getcNatOp() {
        return pszcNatOp;
    }//getcNatOp()

    public void setcNatOp(String pszcNatOp) {
        this.pszcNatOp = pszcNatOp;
    }//setcNatOp(String)

    @Override
    public char[] pesquisarTag(String strTag) throws TelleviaException {

        String strValor;

        if(strTag.equals("cNatOp"))                     strValor = this.getcNatOp();
        else throw new TelleviaException(-99,"Tag nao encontrada em <ISSQN>");

        if(strValor == null ) strValor = "";

        return strValor.toCharArray();
    }//pesquisarTag(String)

    @Override
    public void inserirTag(String strTag, String strValor) throws TelleviaException {

        // Only the length is checked, so "ab" is accepted just as "01" is. A null value throws
        // NullPointerException here.
        if(strTag.equals("cNatOp"))                     // 2 caracteres
            if( strValor.length() != 2)
                throw new TelleviaException(-99,"Valor tag cNatOp esta invalido");
            else this.setcNatOp(strValor);

        else throw new TelleviaException(-99,"Tag nao encontrada em <ISSQN>");
    }//inserirTag(String, String)

}//ISSQN
