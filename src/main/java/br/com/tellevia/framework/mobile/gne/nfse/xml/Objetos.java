/*
 * Keeps one lazily created instance per index, 0 to 6, in static fields, so every caller asking
 * for the same index shares the same object. Callers cast the result to the type they expect.
 */
package br.com.tellevia.framework.mobile.gne.nfse.xml;

public class Objetos {

    private static ElementosXmlAuxiliar gs_nfse;
    private static NfseAuxiliar o_nfse;
    private static Xml_ElementosEnvioNFSe ele_nfse;

    private static Prestador o_p;
    private static EnderPrest o_ep;
    /**
     * Holds the last object returned. For an unknown index getInstance returns this value
     * unchanged: whatever was handed out before, or null on the first call.
     */
    static Object obj;

    private static Op_XmlAuxiliar op_xmlAuxi;
    private static ElementosXmlConsulta op_xmlCon;

    public static Object getInstance(int num) {

        switch (num) {
            case 0:
                if (gs_nfse == null) {
                    gs_nfse = new ElementosXmlAuxiliar();
                }
                obj = gs_nfse;
                break;
            case 1:
                if (o_nfse == null) {
                    o_nfse = new NfseAuxiliar();
                }
                obj = o_nfse;
                break;
            case 2:
                if (ele_nfse == null) {
                    ele_nfse = new Xml_ElementosEnvioNFSe();
                }
                obj = ele_nfse;
                break;
            case 3:
                if (o_p == null) {
                    o_p = new Prestador();
                }
                obj = o_p;
                break;
            case 4:
                if (o_ep == null) {
                    o_ep = new EnderPrest();
                }
                obj = o_ep;
                break;
            case 5:
                if (op_xmlAuxi == null) {
                    op_xmlAuxi = new Op_XmlAuxiliar();
                }
                obj = op_xmlAuxi;
                break;
            case 6:
                if (op_xmlCon == null) {
                    op_xmlCon = new ElementosXmlConsulta();
                }
                obj = op_xmlCon;
                break;
            default:
                break;
        }

        return obj;
    }

    /**
     * Replaces only the index 2 instance, so the next getInstance(2) returns a fresh builder while
     * earlier references keep the old one.
     */
    public static void renovarGsDanfe() {
        ele_nfse = new Xml_ElementosEnvioNFSe();
        obj = ele_nfse;
    }

}
