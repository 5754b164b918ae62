/*
 * Returns RJ's production and homologation QR-code consultation addresses by reading the inherited
 * values keyed "Producao" and "Homologacao"; nothing here caches or checks them.
 */
package br.com.tellevia.framework.mobile.gne.nfce.xml.classes;

/** <URLS><RJ>: the NFC-e addresses of RJ (defaults in EstadoAuxiliar). */
public class RJ extends EstadoAuxiliar {

    public RJ() {
        super("RJ");
    }

    /** QR-code consultation address, production. */
    public String getProdRJ() {
        return getValor("Producao");
    }

    /** QR-code consultation address, homologation. */
    public String getHomoRJ() {
        return getValor("Homologacao");
    }
}
