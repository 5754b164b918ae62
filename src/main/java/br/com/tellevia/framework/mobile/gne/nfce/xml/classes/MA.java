/*
 * Binds MA to its row of the EstadoAuxiliar table under URLS/MA; the two getters read the QR-code
 * addresses, and the key-consultation addresses have no getter here.
 */
package br.com.tellevia.framework.mobile.gne.nfce.xml.classes;

/** <URLS><MA>: the NFC-e addresses of MA (defaults in EstadoAuxiliar). */
public class MA extends EstadoAuxiliar {

    public MA() {
        super("MA");
    }

    /** QR-code consultation address, production. */
    public String getProdMA() {
        return getValor("Producao");
    }

    /** QR-code consultation address, homologation. */
    public String getHomoMA() {
        return getValor("Homologacao");
    }
}
