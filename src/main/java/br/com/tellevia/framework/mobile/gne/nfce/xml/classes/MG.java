/*
 * Binds MG to its row of the EstadoAuxiliar table under URLS/MG; the two getters read the QR-code
 * addresses, and the key-consultation addresses have no getter here.
 */
package br.com.tellevia.framework.mobile.gne.nfce.xml.classes;

/** <URLS><MG>: the NFC-e addresses of MG (defaults in EstadoAuxiliar). */
public class MG extends EstadoAuxiliar {

    public MG() {
        super("MG");
    }

    /** QR-code consultation address, production. */
    public String getProdMG() {
        return getValor("Producao");
    }

    /** QR-code consultation address, homologation. */
    public String getHomoMG() {
        return getValor("Homologacao");
    }
}
