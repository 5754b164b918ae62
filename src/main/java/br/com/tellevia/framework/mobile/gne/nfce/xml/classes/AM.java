/*
 * Binds AM to its row of the EstadoAuxiliar table under URLS/AM; the two getters read the QR-code
 * addresses, and the key-consultation addresses have no getter here.
 */
package br.com.tellevia.framework.mobile.gne.nfce.xml.classes;

/** <URLS><AM>: the NFC-e addresses of AM (defaults in EstadoAuxiliar). */
public class AM extends EstadoAuxiliar {

    public AM() {
        super("AM");
    }

    /** QR-code consultation address, production. */
    public String getProdAM() {
        return getValor("Producao");
    }

    /** QR-code consultation address, homologation. */
    public String getHomoAM() {
        return getValor("Homologacao");
    }
}
