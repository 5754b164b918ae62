/*
 * Binds ES to its row of the EstadoAuxiliar table under URLS/ES; the two getters read the QR-code
 * addresses, and the key-consultation addresses have no getter here.
 */
package br.com.tellevia.framework.mobile.gne.nfce.xml.classes;

/** <URLS><ES>: the NFC-e addresses of ES (defaults in EstadoAuxiliar). */
public class ES extends EstadoAuxiliar {

    public ES() {
        super("ES");
    }

    /** QR-code consultation address, production. */
    public String getProdES() {
        return getValor("Producao");
    }

    /** QR-code consultation address, homologation. */
    public String getHomoES() {
        return getValor("Homologacao");
    }
}
