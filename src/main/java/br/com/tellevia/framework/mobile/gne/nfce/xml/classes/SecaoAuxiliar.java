/*
 * Keeps one configuration group as a map from tag name to text, seeded from "name=default" pairs
 * that are split at construction. The two arrays keep names and defaults in the given order, so
 * restaurarPadrao can rewrite the map at any time. pesquisarTag and inserirTag, the Tags
 * overrides, accept only names already in the map. The set of tags is therefore fixed once the
 * object is built: callers can change values but never add tags.
 */
package br.com.tellevia.framework.mobile.gne.nfce.xml.classes;

import br.com.tellevia.framework.mobile.exception.TelleviaException;
import br.com.tellevia.framework.mobile.gne.Tags;

import java.util.HashMap;

/**
 * One group of the NFC-e configuration (GNE_Framework.xml), such as <IDE>, <CONFIGURACAO><EMAIL>
 * or <IMPOSTO><ICMS><ICMS00>: where it sits under the root, its tags in file order and their
 * default values. Tag names are matched case-sensitively; an unknown name throws -99.
 */
public class SecaoAuxiliar extends Tags {

    private final String strCaminho;
    private final String[] pszTags;
    private final String[] pszPadrao;
    private final HashMap<String, String> valores = new HashMap<String, String>();

    /**
     * @param caminho the group's elements from the root, separated by '/' ("IMPOSTO/ICMS/ICMS00")
     * @param tagsPadrao each tag as "name=default" ("CST=00", "pFCP=")
     */
    public SecaoAuxiliar(String caminho, String... tagsPadrao) {
        strCaminho = caminho;
        pszTags = new String[tagsPadrao.length];
        pszPadrao = new String[tagsPadrao.length];
        for (int i = 0; i < tagsPadrao.length; i++) {
            // Splits at the first '=': "CST=00" gives CST and 00, "pFCP=" gives pFCP and an empty
            // default, and "a=b=c" gives a and b=c. An entry with no '=' makes indexOf return -1,
            // and then substring throws.
            int iIgual = tagsPadrao[i].indexOf('=');
            pszTags[i] = tagsPadrao[i].substring(0, iIgual);
            pszPadrao[i] = tagsPadrao[i].substring(iIgual + 1);
        }
        restaurarPadrao();
    }

    public String getCaminho() {
        return strCaminho;
    }

    public String[] getTags() {
        return pszTags;
    }

    /** Puts every tag back to its default value. */
    public void restaurarPadrao() {
        for (int i = 0; i < pszTags.length; i++) {
            valores.put(pszTags[i], pszPadrao[i]);
        }
    }

    public String getValor(String tag) {
        // Unlike pesquisarTag, an unknown tag gives null here instead of -99.
        return valores.get(tag);
    }

    @Override
    public char[] pesquisarTag(String strTag) throws TelleviaException {
        if (!valores.containsKey(strTag))
            throw new TelleviaException(-99, "Tag " + strTag + " nao encontrada em <" + strCaminho.replace("/", "><") + ">");
        return valores.get(strTag).toCharArray();
    }

    @Override
    public void inserirTag(String strTag, String strValor) throws TelleviaException {
        if (!valores.containsKey(strTag))
            throw new TelleviaException(-99, "Tag " + strTag + " nao encontrada em <" + strCaminho.replace("/", "><") + ">");
        valores.put(strTag, strValor == null ? "" : strValor);
    }
}
