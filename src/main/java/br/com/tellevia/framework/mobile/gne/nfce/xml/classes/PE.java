/*
 * Returns PE's production and homologation QR-code consultation addresses by reading the inherited
 * values keyed "Producao" and "Homologacao"; nothing here caches or checks them.
 */
package br.com.tellevia.framework.mobile.gne.nfce.xml.classes;

/** <URLS><PE>: the NFC-e addresses of PE (defaults in EstadoAuxiliar). */
public class PE extends EstadoAuxiliar {

    public PE() {
        super("PE");
    }

    /** QR-code consultation address, production. */
    public String getProdPE() {
        return getValor("Producao");
    }

    /** QR-code consultation address, homologation. */
    public String getHomoPE() {
        return getValor("Homologacao");
    }
}
