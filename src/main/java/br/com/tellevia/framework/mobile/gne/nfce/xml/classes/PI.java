/*
 * Returns PI's production and homologation QR-code consultation addresses by reading the inherited
 * values keyed "Producao" and "Homologacao"; nothing here caches or checks them.
 */
package br.com.tellevia.framework.mobile.gne.nfce.xml.classes;

/** <URLS><PI>: the NFC-e addresses of PI (defaults in EstadoAuxiliar). */
public class PI extends EstadoAuxiliar {

    public PI() {
        super("PI");
    }

    /** QR-code consultation address, production. */
    public String getProdPI() {
        return getValor("Producao");
    }

    /** QR-code consultation address, homologation. */
    public String getHomoPI() {
        return getValor("Homologacao");
    }
}
