/*
 * Holds the eight address values as plain strings and exposes them to the generic Tags interface
 * by matching the file's tag names to the getters and setters.
 * Xml_ElementosEnvioNFSe.vinculaAbertura reads the getters directly.
 */
package br.com.tellevia.framework.mobile.gne.nfse.xml;

import br.com.tellevia.framework.mobile.exception.TelleviaException;
import br.com.tellevia.framework.mobile.gne.Tags;

/**
 * The provider's address of GSE_Framework.xml (group enderPrest).
 */
class EnderPrest extends Tags {

    /**
     * All fields start null and nothing here sets defaults, so a group never read from the file
     * stays empty.
     */
    private String cep;
    private String cMun;
    private String email;
    private String nro;
    private String tpEnd;
    private String uf;
    private String xBairro;
    private String xLgr;

    public String getCep() { return cep; }
    public void setCep(String cep) { this.cep = cep; }
    public String getcMun() { return cMun; }
    public void setcMun(String cMun) { this.cMun = cMun; }
    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }
    public String getNro() { return nro; }
    public void setNro(String nro) { this.nro = nro; }
    public String getTpEnd() { return tpEnd; }
    public void setTpEnd(String tpEnd) { this.tpEnd = tpEnd; }
    public String getUf() { return uf; }
    public void setUf(String uf) { this.uf = uf; }
    public String getxBairro() { return xBairro; }
    public void setxBairro(String xBairro) { this.xBairro = xBairro; }
    public String getxLgr() { return xLgr; }
    public void setxLgr(String xLgr) { this.xLgr = xLgr; }

    /** Tag names are those of the file. A tag never set reads as ""; an unknown one throws -99. */
    @Override
    public char[] pesquisarTag(String tag) throws TelleviaException {
        String valor;

        // Matching is exact and case-sensitive: "CEP", "UF" and "Email" are capitalized though
        // their fields are not, so "cep" throws -99.
        if (tag.equals("CEP")) valor = getCep();
        else if (tag.equals("cMun")) valor = getcMun();
        else if (tag.equals("Email")) valor = getEmail();
        else if (tag.equals("nro")) valor = getNro();
        else if (tag.equals("tpEnd")) valor = getTpEnd();
        else if (tag.equals("UF")) valor = getUf();
        else if (tag.equals("xBairro")) valor = getxBairro();
        else if (tag.equals("xLgr")) valor = getxLgr();
        else throw new TelleviaException(-99, "Tag nao encontrada em <EnderPrest>");

        // Null becomes "" only on this path; the getters still return null for unset fields.
        return (valor == null ? "" : valor).toCharArray();
    }

    @Override
    public void inserirTag(String tag, String valor) throws TelleviaException {
        // Stores the value as given, null included, and accepts only the eight names pesquisarTag
        // knows, so every tag that can be written can be read back.
        if (tag.equals("CEP")) setCep(valor);
        else if (tag.equals("cMun")) setcMun(valor);
        else if (tag.equals("Email")) setEmail(valor);
        else if (tag.equals("nro")) setNro(valor);
        else if (tag.equals("tpEnd")) setTpEnd(valor);
        else if (tag.equals("UF")) setUf(valor);
        else if (tag.equals("xBairro")) setxBairro(valor);
        else if (tag.equals("xLgr")) setxLgr(valor);
        else throw new TelleviaException(-99, "Tag nao encontrada em <EnderPrest>");
    }
}
