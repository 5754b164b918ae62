/*
 * Binds MS to its row of the EstadoAuxiliar table under URLS/MS; the two getters read the QR-code
 * addresses, and the key-consultation addresses have no getter here.
 */
package br.com.tellevia.framework.mobile.gne.nfce.xml.classes;

/** <URLS><MS>: the NFC-e addresses of MS (defaults in EstadoAuxiliar). */
public class MS extends EstadoAuxiliar {

    public MS() {
        super("MS");
    }

    /** QR-code consultation address, production. */
    public String getProdMS() {
        return getValor("Producao");
    }

    /** QR-code consultation address, homologation. */
    public String getHomoMS() {
        return getValor("Homologacao");
    }
}
