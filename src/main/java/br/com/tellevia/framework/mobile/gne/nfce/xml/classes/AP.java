/*
 * Binds AP to its row of the EstadoAuxiliar table under URLS/AP; the two getters read the QR-code
 * addresses, and the key-consultation addresses have no getter here.
 */
package br.com.tellevia.framework.mobile.gne.nfce.xml.classes;

/** <URLS><AP>: the NFC-e addresses of AP (defaults in EstadoAuxiliar). */
public class AP extends EstadoAuxiliar {

    public AP() {
        super("AP");
    }

    /** QR-code consultation address, production. */
    public String getProdAP() {
        return getValor("Producao");
    }

    /** QR-code consultation address, homologation. */
    public String getHomoAP() {
        return getValor("Homologacao");
    }
}
