/*
 * Holds the six identity values of the service provider as strings and routes the file's tag names
 * to them for the Tags interface. vinculaAbertura reads Cnpj, xNome, xFant, IM and IE straight
 * from the getters to fill the RPS Prestador.
 */
package br.com.tellevia.framework.mobile.gne.nfse.xml;

import br.com.tellevia.framework.mobile.exception.TelleviaException;
import br.com.tellevia.framework.mobile.gne.Tags;

/**
 * The service provider of GSE_Framework.xml (group Prestador).
 */
class Prestador extends Tags {

    /**
     * All fields start null; cnpj ends up under CNPJ_prest in the RPS, a different element name
     * from the tag Cnpj used here.
     */
    private String cnpj;
    private String cpf;
    private String ie;
    private String im;
    private String xFant;
    private String xNome;

    public String getCnpj() { return cnpj; }
    public void setCnpj(String cnpj) { this.cnpj = cnpj; }
    public String getCpf() { return cpf; }
    public void setCpf(String cpf) { this.cpf = cpf; }
    public String getIe() { return ie; }
    public void setIe(String ie) { this.ie = ie; }
    public String getIm() { return im; }
    public void setIm(String im) { this.im = im; }
    public String getxFant() { return xFant; }
    public void setxFant(String xFant) { this.xFant = xFant; }
    public String getxNome() { return xNome; }
    public void setxNome(String xNome) { this.xNome = xNome; }

    /** Tag names are those of the file. A tag never set reads as ""; an unknown one throws -99. */
    @Override
    public char[] pesquisarTag(String tag) throws TelleviaException {
        String valor;

        // Names are exact and case-sensitive: "IE" and "IM" are upper case though their fields are
        // not, so "ie" throws -99.
        if (tag.equals("Cnpj")) valor = getCnpj();
        else if (tag.equals("Cpf")) valor = getCpf();
        else if (tag.equals("IE")) valor = getIe();
        else if (tag.equals("IM")) valor = getIm();
        else if (tag.equals("xFant")) valor = getxFant();
        else if (tag.equals("xNome")) valor = getxNome();
        else throw new TelleviaException(-99, "Tag nao encontrada em <Prestador>");

        // Null becomes "" only here, so an unset Cpf reads as empty through the tag but as null
        // through getCpf.
        return (valor == null ? "" : valor).toCharArray();
    }

    @Override
    public void inserirTag(String tag, String valor) throws TelleviaException {
        if (tag.equals("Cnpj")) setCnpj(valor);
        else if (tag.equals("Cpf")) setCpf(valor);
        else if (tag.equals("IE")) setIe(valor);
        else if (tag.equals("IM")) setIm(valor);
        else if (tag.equals("xFant")) setxFant(valor);
        else if (tag.equals("xNome")) setxNome(valor);
        else throw new TelleviaException(-99, "Tag nao encontrada em <Prestador>");
    }
}
