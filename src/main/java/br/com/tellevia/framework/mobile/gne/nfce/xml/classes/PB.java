/*
 * Returns PB's production and homologation QR-code consultation addresses by reading the inherited
 * values keyed "Producao" and "Homologacao"; nothing here caches or checks them.
 */
package br.com.tellevia.framework.mobile.gne.nfce.xml.classes;

/** <URLS><PB>: the NFC-e addresses of PB (defaults in EstadoAuxiliar). */
public class PB extends EstadoAuxiliar {

    public PB() {
        super("PB");
    }

    /** QR-code consultation address, production. */
    public String getProdPB() {
        return getValor("Producao");
    }

    /** QR-code consultation address, homologation. */
    public String getHomoPB() {
        return getValor("Homologacao");
    }
}
