/*
 * Declares the EMIT group's defaults, all empty except CRT, and exposes the CNPJ that
 * gerarChaveAcesso pads to 14 digits.
 */
package br.com.tellevia.framework.mobile.gne.nfce.xml.classes;

/** The <EMIT> group of the NFC-e configuration (its address is the <EMIT><ENDEREMIT> group). */
public class EmitAuxiliar extends SecaoAuxiliar {

    public EmitAuxiliar() {
        super("EMIT", "CNPJ=", "xNome=", "IE=", "IM=", "CRT=3");
    }

    public String getCNPJ() {
        return getValor("CNPJ");
    }
}
