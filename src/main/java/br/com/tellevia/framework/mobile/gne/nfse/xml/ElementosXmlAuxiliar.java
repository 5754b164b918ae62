/*
 * Builds the tree of the NFS-e auxiliary file as one JDOM element per tag. The fields only create
 * unattached elements with empty text, and vinculaXml wires them into the root NFSe, its child
 * Prestador and the grandchild enderPrest. The order of the addContent calls is the order the
 * children will have in the document. The class is package-private, so only code in this package
 * fills or reads the elements.
 */
package br.com.tellevia.framework.mobile.gne.nfse.xml;

import org.jdom2.Element;

/**
 * The element tree of GSE_Framework.xml, in the layout Op_XmlAuxiliar.lerXmlAuxiliar reads: root values,
 * then Prestador with its enderPrest.
 */
class ElementosXmlAuxiliar {

    /**
     * Root of the tree; every field below it, up to prestador, becomes its direct child.
     */
    Element nfse = new Element("NFSe");
    Element incCult = new Element("incCult");
    Element natOp = new Element("natOp");
    Element operacao = new Element("Operacao");
    Element optSn = new Element("OPtSn");
    Element empck = new Element("EmpCK");
    Element emppk = new Element("EmpPK");
    Element empco = new Element("EmpCO");
    Element rpsNumero = new Element("rpsNumero");
    Element rpsSerie = new Element("rpsSerie");
    Element rpsTipo = new Element("rpsTipo");
    Element status = new Element("Status");
    Element tpAmb = new Element("tpAmb");
    Element estadoCfe = new Element("EstadoCFe");
    Element aliqIss = new Element("ValAliqISS");
    Element tribut = new Element("Tributavel");
    Element respRet = new Element("RespRetencao");
    Element tributMun = new Element("TributMunicipio");
    Element iteListServ = new Element("IteListServico");
    Element Cnae = new Element("Cnae");
    Element xml = new Element("xml");
    Element timeoutRet = new Element("TimeoutRet");
    Element impressaoCompleta = new Element("ImpressaoCompleta");
    Element historicoXML = new Element("HistoricoXML");
    Element localArquivos = new Element("LocalArquivos");
    /**
     * Prestador is added to the root last, after all the root values, and holds the provider's
     * identity plus enderPrest.
     */
    Element prestador = new Element("Prestador");
    Element cnpj = new Element("Cnpj");
    Element cpf = new Element("Cpf");
    Element ie = new Element("IE");
    Element im = new Element("IM");
    Element xFant = new Element("xFant");
    Element xNome = new Element("xNome");
    /**
     * Nested under Prestador, not the root; Email belongs to this address group, not to Prestador.
     */
    Element enderPrest = new Element("enderPrest");
    Element tpEnd = new Element("tpEnd");
    Element xLgr = new Element("xLgr");
    Element nro = new Element("nro");
    Element xBairro = new Element("xBairro");
    Element cMun = new Element("cMun");
    Element uf = new Element("UF");
    Element cep = new Element("CEP");
    Element email = new Element("Email");

    /** Attaches every element to its parent; a second call throws, as the elements have their parent already. */
    void vinculaXml() {
        // Root values come first, in the order of the fields; moving a line here moves that
        // element in the written file.
        nfse.addContent(incCult);
        nfse.addContent(natOp);
        nfse.addContent(operacao);
        nfse.addContent(optSn);
        nfse.addContent(empck);
        nfse.addContent(emppk);
        nfse.addContent(empco);
        nfse.addContent(rpsNumero);
        nfse.addContent(rpsSerie);
        nfse.addContent(rpsTipo);
        nfse.addContent(status);
        nfse.addContent(tpAmb);
        nfse.addContent(estadoCfe);
        nfse.addContent(aliqIss);
        nfse.addContent(tribut);
        nfse.addContent(respRet);
        nfse.addContent(tributMun);
        nfse.addContent(iteListServ);
        nfse.addContent(Cnae);
        nfse.addContent(xml);
        nfse.addContent(timeoutRet);
        nfse.addContent(impressaoCompleta);
        nfse.addContent(historicoXML);
        nfse.addContent(localArquivos);
        nfse.addContent(prestador);
        // Prestador's children are added after Prestador itself is attached; JDOM accepts either
        // order, and this grouping mirrors the nesting.
        prestador.addContent(cnpj);
        prestador.addContent(cpf);
        prestador.addContent(ie);
        prestador.addContent(im);
        prestador.addContent(xFant);
        prestador.addContent(xNome);
        prestador.addContent(enderPrest);
        // enderPrest is Prestador's last child, so its eight elements come after xNome.
        enderPrest.addContent(tpEnd);
        enderPrest.addContent(xLgr);
        enderPrest.addContent(nro);
        enderPrest.addContent(xBairro);
        enderPrest.addContent(cMun);
        enderPrest.addContent(uf);
        enderPrest.addContent(cep);
        enderPrest.addContent(email);
    }
}
