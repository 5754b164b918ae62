/*
 * Stores the technical-responsible fields (CNPJ, contact, e-mail, phone, CSRT id and CSRT) as
 * strings and exposes them through the generic tag interface inherited from Tags. pesquisarTag
 * reads one field by its tag name and returns its characters. inserirTag writes one field after
 * checking the value's length. An unknown tag name, or a value outside the allowed length, raises
 * TelleviaException with code -121.
 */
package br.com.tellevia.framework.mobile.gne.nfce.xml.classes;

import br.com.tellevia.framework.mobile.exception.TelleviaException;
import br.com.tellevia.framework.mobile.gne.Tags;

public class InfRespTecAuxiliar extends Tags {

    /**
     * Every field starts as an empty string, so reading a tag that was never set returns an empty
     * array instead of failing.
     */
    private String strCNPJ = "", strContato = "", strEmail = "", strFone = "";
    private String strIdCSRT = "", strCSRT = "";

    public InfRespTecAuxiliar() {

    }

    public String getCNPJ() {
        return strCNPJ;
    }

    public void setCNPJ(String strCNPJ) {
        this.strCNPJ = strCNPJ;
    }

    public String getContato() {
        return strContato;
    }

    public void setContato(String strContato) {
        this.strContato = strContato;
    }

    public String getEmail() {
        return strEmail;
    }

    public void setEmail(String strEmail) {
        this.strEmail = strEmail;
    }

    public String getFone() {
        return strFone;
    }

    public void setFone(String strFone) {
        this.strFone = strFone;
    }

    public String getIdCSRT() {
        return strIdCSRT;
    }

    public void setIdCSRT(String strIdCSRT) {
        this.strIdCSRT = strIdCSRT;
    }

    public String getCSRT() {
        return strCSRT;
    }

    public void setCSRT(String strCSRT) {
        this.strCSRT = strCSRT;
    }

    @Override
    public char[] pesquisarTag(String str) throws TelleviaException {
        String strRetorno = "";

        try {
            if (str.equals("CNPJ")) {
                strRetorno = getCNPJ();
            } else if (str.equals("xContato")) {
                strRetorno = getContato();
            } else if (str.equals("email")) {
                strRetorno = getEmail();
            } else if (str.equals("Fone")) {
                strRetorno = getFone();
            } else if (str.equals("idCSRT")) {
                strRetorno = getIdCSRT();
            } else if (str.equals("CSRT")) {
                strRetorno = getCSRT();
            } else {
                throw new TelleviaException(-121, "Erro encontrado: Tag " + str + " nao encontrada em <infRespTec>");
            }
        } catch (TelleviaException ex) {
            throw ex;
        }

        return strRetorno.toCharArray();
    }

    @Override
    public void inserirTag(String str, String str2) throws TelleviaException {
        try {
            if (str.equals("CNPJ") && (str2.length() == 0 || str2.length() == 14)) {
                setCNPJ(str2);
            } else if (str.equals("xContato") && (str2.length() == 0 || str2.length() >= 2 && str2.length() <= 60)) {
                setContato(str2);
            } else if (str.equals("email") && (str2.length() == 0 || str2.length() >= 6 && str2.length() <= 60)) {
                setEmail(str2);
            } else if (str.equals("Fone") && (str2.length() == 0 || str2.length() <= 14)) {
                setFone(str2);
            } else if (str.equals("idCSRT") && (str2.length() == 0 || str2.length() == 2)) {
                setIdCSRT(str2);
            } else if (str.equals("CSRT") && (str2.length() == 0 || str2.length() >= 16 && str2.length() <= 60)) {
                setCSRT(str2);
            } else {
                throw new TelleviaException(-121, "Erro encontrado: Tag " + str + " com valor " + str2 + " incorreto em <infRespTec>");
            }
        } catch (TelleviaException ex) {
            throw ex;
        }
    }
}
