/*
 * Binds AL to its row of the EstadoAuxiliar table under URLS/AL; the two getters read the QR-code
 * addresses, and the key-consultation addresses have no getter here.
 */
package br.com.tellevia.framework.mobile.gne.nfce.xml.classes;

/** <URLS><AL>: the NFC-e addresses of AL (defaults in EstadoAuxiliar). */
public class AL extends EstadoAuxiliar {

    public AL() {
        super("AL");
    }

    /** QR-code consultation address, production. */
    public String getProdAL() {
        return getValor("Producao");
    }

    /** QR-code consultation address, homologation. */
    public String getHomoAL() {
        return getValor("Homologacao");
    }
}
