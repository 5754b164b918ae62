/*
 * Returns PR's production and homologation QR-code consultation addresses by reading the inherited
 * values keyed "Producao" and "Homologacao"; nothing here caches or checks them.
 */
package br.com.tellevia.framework.mobile.gne.nfce.xml.classes;

/** <URLS><PR>: the NFC-e addresses of PR (defaults in EstadoAuxiliar). */
public class PR extends EstadoAuxiliar {

    public PR() {
        super("PR");
    }

    /** QR-code consultation address, production. */
    public String getProdPR() {
        return getValor("Producao");
    }

    /** QR-code consultation address, homologation. */
    public String getHomoPR() {
        return getValor("Homologacao");
    }
}
