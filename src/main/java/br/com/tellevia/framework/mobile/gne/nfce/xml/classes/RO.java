/*
 * Returns RO's production and homologation QR-code consultation addresses by reading the inherited
 * values keyed "Producao" and "Homologacao"; nothing here caches or checks them.
 */
package br.com.tellevia.framework.mobile.gne.nfce.xml.classes;

/** <URLS><RO>: the NFC-e addresses of RO (defaults in EstadoAuxiliar). */
public class RO extends EstadoAuxiliar {

    public RO() {
        super("RO");
    }

    /** QR-code consultation address, production. */
    public String getProdRO() {
        return getValor("Producao");
    }

    /** QR-code consultation address, homologation. */
    public String getHomoRO() {
        return getValor("Homologacao");
    }
}
