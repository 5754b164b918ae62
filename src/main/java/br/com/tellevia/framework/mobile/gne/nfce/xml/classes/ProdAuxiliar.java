/*
 * Holds the product fields of the PROD group as strings and maps tag names onto them through the
 * pesquisarTag and inserirTag contract inherited from Tags. pesquisarTag can read eleven names.
 * inserirTag can write only nine of them, and it stores values with no length or format check,
 * unlike InfRespTecAuxiliar. An unmatched name in either method throws TelleviaException -99, and
 * the message does not include the name.
 */
package br.com.tellevia.framework.mobile.gne.nfce.xml.classes;

import br.com.tellevia.framework.mobile.exception.TelleviaException;
import br.com.tellevia.framework.mobile.gne.Tags;

public class ProdAuxiliar extends Tags {

    /**
     * These fields are package-private and start empty, so a tag that was never written reads back
     * as an empty char array.
     */
    String NCM = "", CEST = "", indEscala="", CNPJFab="", cBenef="", CFOP = "", indTot = "", cEAN = "", cEANTrib = "", cBarra = "", cBarraTrib = "";

    public ProdAuxiliar(){
        
    }

    public String getNCM() {
        return NCM;
    }

    public void setNCM(String NCM) {
        this.NCM = NCM;
    }

    public String getCEST() {
        return CEST;
    }

    public void setCEST(String CEST) {
        this.CEST = CEST;
    }
    
    public String getIndEscala() {
        return indEscala;
    }

    public void setIndEscala(String indEscala) {
        this.indEscala = indEscala;
    }

    public String getCNPJFab() {
        return CNPJFab;
    }

    public void setCNPJFab(String CNPJFab) {
        this.CNPJFab = CNPJFab;
    }

    public String getcBenef() {
        return cBenef;
    }

    public void setcBenef(String cBenef) {
        this.cBenef = cBenef;
    }
  
    
    public String getCFOP() {
        return CFOP;
    }

    public void setCFOP(String CFOP) {
        this.CFOP = CFOP;
    }

    public String getIndTot() {
        return indTot;
    }

    public void setIndTot(String indTot) {
        this.indTot = indTot;
    }

    public String getcEAN() {
        return cEAN;
    }

    public void setcEAN(String cEAN) {
        this.cEAN = cEAN;
    }

    public String getcEANTrib() {
        return cEANTrib;
    }

    public void setcEANTrib(String cEANTrib) {
        this.cEANTrib = cEANTrib;
    }

    public String getcBarra() {
        return cBarra;
    }

    public void setcBarra(String cBarra) {
        this.cBarra = cBarra;
    }

    public String getcBarraTrib() {
        return cBarraTrib;
    }

    public void setcBarraTrib(String cBarraTrib) {
        this.cBarraTrib = cBarraTrib;
    }

    @Override
    public char[] pesquisarTag(String str) throws TelleviaException {
        String strRetorno = "";

        if (str.equals("NCM")) {
            strRetorno = getNCM();
        } else if (str.equals("CEST")) {
            strRetorno = getCEST();
        } else if (str.equals("indEscala")) {
            strRetorno = getIndEscala();
        } else if (str.equals("CNPJFab")) {
            strRetorno = getCNPJFab();
        } else if (str.equals("cBenef")) {
            strRetorno = getcBenef();
        } else if (str.equals("CFOP")) {
            strRetorno = getCFOP();
        } else if (str.equals("indTot")) {
            strRetorno = getIndTot();
        } else if (str.equals("cEAN")) {
            strRetorno = getcEAN();
        } else if (str.equals("cEANTrib")) {
            strRetorno = getcEANTrib();
        } else if (str.equals("cBarra")) {
            strRetorno = getcBarra();
        } else if (str.equals("cBarraTrib")) {
            strRetorno = getcBarraTrib();
        } else {
            throw new TelleviaException(-99, "Tag nao encontrada em <PROD>");
        }

        return strRetorno.toCharArray();
    }

    @Override
    public void inserirTag(String str, String str2) throws TelleviaException {
        if (str.equals("NCM")) {
            setNCM(str2);
        } else if (str.equals("CEST")) {
            setCEST(str2);
        } else if (str.equals("indEscala")) {
            setIndEscala(str2);
        } else if (str.equals("CNPJFab")) {
            setCNPJFab(str2);
        } else if (str.equals("cBenef")) {
            setcBenef(str2);
        } else if (str.equals("CFOP")) {
            setCFOP(str2);
        } else if (str.equals("indTot")) {
            setIndTot(str2);
        } else if (str.equals("cEAN")) {
            setcEAN(str2);
        } else if (str.equals("cEANTrib")) {
            setcEANTrib(str2);
        } else {
            throw new TelleviaException(-99, "Tag nao encontrada em <PROD>");
        }
    }
}
