/*
 * Returns RN's production and homologation QR-code consultation addresses by reading the inherited
 * values keyed "Producao" and "Homologacao"; nothing here caches or checks them.
 */
package br.com.tellevia.framework.mobile.gne.nfce.xml.classes;

/** <URLS><RN>: the NFC-e addresses of RN (defaults in EstadoAuxiliar). */
public class RN extends EstadoAuxiliar {

    public RN() {
        super("RN");
    }

    /** QR-code consultation address, production. */
    public String getProdRN() {
        return getValor("Producao");
    }

    /** QR-code consultation address, homologation. */
    public String getHomoRN() {
        return getValor("Homologacao");
    }
}
