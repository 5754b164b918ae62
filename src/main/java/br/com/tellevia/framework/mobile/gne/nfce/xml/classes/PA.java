/*
 * Returns PA's production and homologation QR-code consultation addresses by reading the inherited
 * values keyed "Producao" and "Homologacao"; nothing here caches or checks them.
 */
package br.com.tellevia.framework.mobile.gne.nfce.xml.classes;

/** <URLS><PA>: the NFC-e addresses of PA (defaults in EstadoAuxiliar). */
public class PA extends EstadoAuxiliar {

    public PA() {
        super("PA");
    }

    /** QR-code consultation address, production. */
    public String getProdPA() {
        return getValor("Producao");
    }

    /** QR-code consultation address, homologation. */
    public String getHomoPA() {
        return getValor("Homologacao");
    }
}
