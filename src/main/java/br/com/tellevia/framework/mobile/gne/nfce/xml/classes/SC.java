/*
 * Returns SC's production and homologation QR-code consultation addresses by reading the inherited
 * values keyed "Producao" and "Homologacao"; nothing here caches or checks them.
 */
package br.com.tellevia.framework.mobile.gne.nfce.xml.classes;

/** <URLS><SC>: the NFC-e addresses of SC (defaults in EstadoAuxiliar). */
public class SC extends EstadoAuxiliar {

    public SC() {
        super("SC");
    }

    /** QR-code consultation address, production. */
    public String getProdSC() {
        return getValor("Producao");
    }

    /** QR-code consultation address, homologation. */
    public String getHomoSC() {
        return getValor("Homologacao");
    }
}
