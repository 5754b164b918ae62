/*
 * Holds a fresh Inutilizacao element and its eight children as public fields for the caller to
 * fill with text and then nest with vinculaXml.
 */
package br.com.tellevia.framework.mobile.gne.nfce.xml.classes;

import org.jdom2.Element;

/**
 * The elements of the <Inutilizacao> request (void a number range) that Op_XmlInutilizacao
 * fills; vinculaXml puts them under the root and throws if they are already attached.
 */
public class ElementosXMlInutilizacao {

    public Element inutilizacao = new Element("Inutilizacao");
    public Element modeloDocumento = new Element("ModeloDocumento");
    public Element versao = new Element("Versao");
    public Element cnpjEmissor = new Element("CnpjEmissor");
    /**
     * The field is named ambiente, but the element it holds is written as tpAmb.
     */
    public Element ambiente = new Element("tpAmb");
    public Element numeroInicial = new Element("NumeroInicial");
    public Element numeroFinal = new Element("NumeroFinal");
    public Element serie = new Element("Serie");
    public Element justificativa = new Element("Justificativa");

    /**
     * Children are appended in exactly this order, which fixes their order in the produced XML, so
     * reordering these lines changes the document.
     */
    public void vinculaXml() {
        inutilizacao.addContent(modeloDocumento);
        inutilizacao.addContent(versao);
        inutilizacao.addContent(cnpjEmissor);
        inutilizacao.addContent(ambiente);
        inutilizacao.addContent(numeroInicial);
        inutilizacao.addContent(numeroFinal);
        inutilizacao.addContent(serie);
        inutilizacao.addContent(justificativa);
    }
}
