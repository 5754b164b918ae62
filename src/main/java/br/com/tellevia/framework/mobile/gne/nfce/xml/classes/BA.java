/*
 * Binds BA to its row of the EstadoAuxiliar table under URLS/BA; the two getters read the QR-code
 * addresses, and the key-consultation addresses have no getter here.
 */
package br.com.tellevia.framework.mobile.gne.nfce.xml.classes;

/** <URLS><BA>: the NFC-e addresses of BA (defaults in EstadoAuxiliar). */
public class BA extends EstadoAuxiliar {

    public BA() {
        super("BA");
    }

    /** QR-code consultation address, production. */
    public String getProdBA() {
        return getValor("Producao");
    }

    /** QR-code consultation address, homologation. */
    public String getHomoBA() {
        return getValor("Homologacao");
    }
}
