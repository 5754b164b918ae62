/*
 * Holds a fresh Contingencia element and its nNF and serie children as public fields; callers set
 * their text and call vinculaXml once.
 */
package br.com.tellevia.framework.mobile.gne.nfce.xml.classes;

import org.jdom2.Element;

/**
 * The elements of a contingency note reference (number and series) that Op_XmlContingencia
 * fills; vinculaXml puts them under the root and throws if they are already attached.
 */
public class ElementosXMLContingencia {

    public Element contingencia = new Element("Contingencia");
    public Element nNF = new Element("nNF");
    public Element serie = new Element("serie");

    public void vinculaXml() {
        contingencia.addContent(nNF);
        contingencia.addContent(serie);
    }
}
