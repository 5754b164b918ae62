/*
 * Binds DF to its row of the EstadoAuxiliar table under URLS/DF; the two getters read the QR-code
 * addresses, and the key-consultation addresses have no getter here.
 */
package br.com.tellevia.framework.mobile.gne.nfce.xml.classes;

/** <URLS><DF>: the NFC-e addresses of DF (defaults in EstadoAuxiliar). */
public class DF extends EstadoAuxiliar {

    public DF() {
        super("DF");
    }

    /** QR-code consultation address, production. */
    public String getProdDF() {
        return getValor("Producao");
    }

    /** QR-code consultation address, homologation. */
    public String getHomoDF() {
        return getValor("Homologacao");
    }
}
