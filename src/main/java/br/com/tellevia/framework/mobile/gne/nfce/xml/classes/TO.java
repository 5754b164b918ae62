/*
 * Returns TO's production and homologation QR-code consultation addresses by reading the inherited
 * values keyed "Producao" and "Homologacao"; nothing here caches or checks them.
 */
package br.com.tellevia.framework.mobile.gne.nfce.xml.classes;

/** <URLS><TO>: the NFC-e addresses of TO (defaults in EstadoAuxiliar). */
public class TO extends EstadoAuxiliar {

    public TO() {
        super("TO");
    }

    /** QR-code consultation address, production. */
    public String getProdTO() {
        return getValor("Producao");
    }

    /** QR-code consultation address, homologation. */
    public String getHomoTO() {
        return getValor("Homologacao");
    }
}
