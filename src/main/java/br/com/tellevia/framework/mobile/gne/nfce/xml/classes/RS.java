/*
 * Returns RS's production and homologation QR-code consultation addresses by reading the inherited
 * values keyed "Producao" and "Homologacao"; nothing here caches or checks them.
 */
package br.com.tellevia.framework.mobile.gne.nfce.xml.classes;

/** <URLS><RS>: the NFC-e addresses of RS (defaults in EstadoAuxiliar). */
public class RS extends EstadoAuxiliar {

    public RS() {
        super("RS");
    }

    /** QR-code consultation address, production. */
    public String getProdRS() {
        return getValor("Producao");
    }

    /** QR-code consultation address, homologation. */
    public String getHomoRS() {
        return getValor("Homologacao");
    }
}
