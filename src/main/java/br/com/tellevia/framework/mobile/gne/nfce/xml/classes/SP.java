/*
 * Returns SP's production and homologation QR-code consultation addresses by reading the inherited
 * values keyed "Producao" and "Homologacao"; nothing here caches or checks them.
 */
package br.com.tellevia.framework.mobile.gne.nfce.xml.classes;

/** <URLS><SP>: the NFC-e addresses of SP (defaults in EstadoAuxiliar). */
public class SP extends EstadoAuxiliar {

    public SP() {
        super("SP");
    }

    /** QR-code consultation address, production. */
    public String getProdSP() {
        return getValor("Producao");
    }

    /** QR-code consultation address, homologation. */
    public String getHomoSP() {
        return getValor("Homologacao");
    }
}
