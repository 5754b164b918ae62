package br.com.tellevia.framework.mobile.gne.nfce.xml;

import android.content.Context;

import br.com.tellevia.framework.mobile.gne.Tags;

/**
 * The NFC-e configuration manager (GNE_Framework.xml). Placeholder of the members that Utils calls,
 * filled by the NFC-e configuration part.
 */
public class Op_XmlAuxiliar {

    public static Tags escolherObj(String nomeManager) {
        return null;
    }

    public static void lerXmlAuxiliar(Context context) {
    }

    public static void fnGravarValorXML(Context context) {
    }
}
