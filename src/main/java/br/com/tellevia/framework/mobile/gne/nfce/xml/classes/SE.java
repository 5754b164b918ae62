/*
 * Returns SE's production and homologation QR-code consultation addresses by reading the inherited
 * values keyed "Producao" and "Homologacao"; nothing here caches or checks them.
 */
package br.com.tellevia.framework.mobile.gne.nfce.xml.classes;

/** <URLS><SE>: the NFC-e addresses of SE (defaults in EstadoAuxiliar). */
public class SE extends EstadoAuxiliar {

    public SE() {
        super("SE");
    }

    /** QR-code consultation address, production. */
    public String getProdSE() {
        return getValor("Producao");
    }

    /** QR-code consultation address, homologation. */
    public String getHomoSE() {
        return getValor("Homologacao");
    }
}
