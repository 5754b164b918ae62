/*
 * Returns RR's production and homologation QR-code consultation addresses by reading the inherited
 * values keyed "Producao" and "Homologacao"; nothing here caches or checks them.
 */
package br.com.tellevia.framework.mobile.gne.nfce.xml.classes;

/** <URLS><RR>: the NFC-e addresses of RR (defaults in EstadoAuxiliar). */
public class RR extends EstadoAuxiliar {

    public RR() {
        super("RR");
    }

    /** QR-code consultation address, production. */
    public String getProdRR() {
        return getValor("Producao");
    }

    /** QR-code consultation address, homologation. */
    public String getHomoRR() {
        return getValor("Homologacao");
    }
}
