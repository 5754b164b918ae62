/*
 * Binds AC to its row of the EstadoAuxiliar table under URLS/AC; the two getters read the QR-code
 * addresses, and the key-consultation addresses have no getter here.
 */
package br.com.tellevia.framework.mobile.gne.nfce.xml.classes;

/** <URLS><AC>: the NFC-e addresses of AC (defaults in EstadoAuxiliar). */
public class AC extends EstadoAuxiliar {

    public AC() {
        super("AC");
    }

    /** QR-code consultation address, production. */
    public String getProdAC() {
        return getValor("Producao");
    }

    /** QR-code consultation address, homologation. */
    public String getHomoAC() {
        return getValor("Homologacao");
    }
}
