/*
 * Binds CE to its row of the EstadoAuxiliar table under URLS/CE; the two getters read the QR-code
 * addresses, and the key-consultation addresses have no getter here.
 */
package br.com.tellevia.framework.mobile.gne.nfce.xml.classes;

/** <URLS><CE>: the NFC-e addresses of CE (defaults in EstadoAuxiliar). */
public class CE extends EstadoAuxiliar {

    public CE() {
        super("CE");
    }

    /** QR-code consultation address, production. */
    public String getProdCE() {
        return getValor("Producao");
    }

    /** QR-code consultation address, homologation. */
    public String getHomoCE() {
        return getValor("Homologacao");
    }
}
