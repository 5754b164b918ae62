/*
 * Binds GO to its row of the EstadoAuxiliar table under URLS/GO; the two getters read the QR-code
 * addresses, and the key-consultation addresses have no getter here.
 */
package br.com.tellevia.framework.mobile.gne.nfce.xml.classes;

/** <URLS><GO>: the NFC-e addresses of GO (defaults in EstadoAuxiliar). */
public class GO extends EstadoAuxiliar {

    public GO() {
        super("GO");
    }

    /** QR-code consultation address, production. */
    public String getProdGO() {
        return getValor("Producao");
    }

    /** QR-code consultation address, homologation. */
    public String getHomoGO() {
        return getValor("Homologacao");
    }
}
