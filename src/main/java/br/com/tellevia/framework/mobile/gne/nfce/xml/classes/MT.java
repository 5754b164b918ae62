/*
 * Returns MT's production and homologation QR-code consultation addresses by reading the inherited
 * values keyed "Producao" and "Homologacao"; nothing here caches or checks them.
 */
package br.com.tellevia.framework.mobile.gne.nfce.xml.classes;

/** <URLS><MT>: the NFC-e addresses of MT (defaults in EstadoAuxiliar). */
public class MT extends EstadoAuxiliar {

    public MT() {
        super("MT");
    }

    /** QR-code consultation address, production. */
    public String getProdMT() {
        return getValor("Producao");
    }

    /** QR-code consultation address, homologation. */
    public String getHomoMT() {
        return getValor("Homologacao");
    }
}
