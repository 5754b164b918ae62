/*
 * Holds a query document for NFS-e as JDOM elements. Construction creates them empty, and
 * vinculaXml fixes ModeloDocumento to "NFSe" and attaches all ten children under Consulta in a
 * fixed order. The remaining texts are left to the caller.
 */
package br.com.tellevia.framework.mobile.gne.nfse.xml;

import org.jdom2.Element;

/**
 * The element tree of the NFS-e query XML, kept in Objetos slot 6 and filled by
 * Op_XmlConsulta.preencherXmlConsultaNFCe. Names as in the NFC-e query (root Consulta).
 */
class ElementosXmlConsulta {

    Element consulta = new Element("Consulta");
    Element modeloDocumento = new Element("ModeloDocumento");
    Element versao = new Element("Versao");
    Element tpAmb = new Element("tpAmb");
    Element cnpjEmissor = new Element("CnpjEmissor");
    Element numIni = new Element("NumeroInicial");
    Element numFinal = new Element("NumeroFinal");
    Element serie = new Element("Serie");
    Element chaAcesso = new Element("ChaveAcesso");
    Element dataEmiIni = new Element("DataEmissaoInicial");
    Element dataEmiFinal = new Element("DataEmissaoFinal");

    /** Attaches every element to the root; a second call throws, as the elements have their parent already. */
    void vinculaXml() {
        // This is the only value set here; Versao, tpAmb, the number and date ranges, Serie and
        // the key stay empty until the caller fills them.
        modeloDocumento.setText("NFSe");
        consulta.addContent(modeloDocumento);
        consulta.addContent(versao);
        consulta.addContent(tpAmb);
        consulta.addContent(cnpjEmissor);
        consulta.addContent(numIni);
        consulta.addContent(numFinal);
        consulta.addContent(serie);
        consulta.addContent(chaAcesso);
        consulta.addContent(dataEmiIni);
        consulta.addContent(dataEmiFinal);
    }
}
