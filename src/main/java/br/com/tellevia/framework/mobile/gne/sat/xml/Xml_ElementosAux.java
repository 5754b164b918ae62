/*
 * Each element of the tree is created once as a package-private field, empty and unattached.
 * fnAdicionarTagsXML then links the elements under DARUMAMOBILESAT. Code in this package can set
 * the text of an element through its field either before or after linking, because a JDOM element
 * keeps its content when it is attached. Under the root, the children appear in the order they are
 * added: CONFIGURACAO, IDENTIFICACAO_CFE, EMIT, PROD, IMPOSTO.
 */
package br.com.tellevia.framework.mobile.gne.sat.xml;

import org.jdom2.Element;

/**
 * The element tree of SAT_Framework.xml: DARUMAMOBILESAT with CONFIGURACAO, IDENTIFICACAO_CFE,
 * EMIT, PROD and IMPOSTO/ISSQN, in the layout Op_XmlAuxiliar.lerXmlAuxiliar reads.
 */
public class Xml_ElementosAux {

    /**
     * The root is the only element that never gets a parent, so it is the one to hand to a
     * Document or an outputter once the tree is linked.
     */
    Element DARUMAMOBILESAT             = new Element("DARUMAMOBILESAT");

    Element CONFIGURACAO                = new Element("CONFIGURACAO");
    Element marcaSAT                    = new Element("marcaSAT");
    Element numeroSessao                = new Element("numeroSessao");
    Element codigoDeAtivacao            = new Element("codigoDeAtivacao");
    Element chaveConsulta               = new Element("chaveConsulta");
    /**
     * Field names differ from element names where two elements would clash. For example, the field
     * CPFDest produces the element <CPF>.
     */
    Element CPFDest                     = new Element("CPF");
    Element EnviarXML                   = new Element("EnviarXML");
    Element CopiaSeguranca              = new Element("CopiaSeguranca");
    Element LocalArquivos               = new Element("LocalArquivos");
    Element Concentrador                = new Element("Concentrador");
    Element VersaoDadosEnt              = new Element("VersaoDadosEnt");
    Element Impressora                  = new Element("Impressora");

    Element IDENTIFICACAO_CFE           = new Element("IDENTIFICACAO_CFE");
    /**
     * CNPJIden and CNPJEmit both produce <CNPJ>. Only the parent tells them apart, so a lookup by
     * name must start from IDENTIFICACAO_CFE or from EMIT.
     */
    Element CNPJIden                    = new Element("CNPJ");
    Element signAC                      = new Element("signAC");
    Element numeroCaixa                 = new Element("numeroCaixa");
    Element nNF                         = new Element("nNF");
    Element nSerie                      = new Element("nSerie");
    Element DataHoraEmissao             = new Element("DataHoraEmissao");
    Element vTotalCfe                   = new Element("vTotalCfe");

    /**
     * The fields EMIT, PROD and ISSQN share their names with classes of this package. Inside this
     * class the simple names denote the fields, so a call such as EMIT.addContent works on the
     * JDOM element.
     */
    Element EMIT                        = new Element("EMIT");
    Element CNPJEmit                    = new Element("CNPJ");
    Element IEEmit                      = new Element("IE");
    Element IMEmit                      = new Element("IM");
    Element cRegTribISSQN               = new Element("cRegTribISSQN");
    Element indRatISSQN                 = new Element("indRatISSQN");

    Element PROD                        = new Element("PROD");
    Element indRegra                    = new Element("indRegra");
    Element urlQRCode                   = new Element("urlQRCode");

    Element IMPOSTO                     = new Element("IMPOSTO");
    Element ISSQN                       = new Element("ISSQN");
    Element cNatOp                      = new Element("cNatOp");

    public Xml_ElementosAux() {}

    /**
     * Attaches every element to its parent. A second call throws IllegalAddException, because the
     * elements already have their parent; callers then write a detached copy.
     */
    public void fnAdicionarTagsXML() {
        // Each group is attached to the root before its children are added to it. JDOM accepts
        // either order, and the child order in the output follows the order of the addContent
        // calls.
        DARUMAMOBILESAT.addContent(CONFIGURACAO);
        CONFIGURACAO.addContent(marcaSAT);
        CONFIGURACAO.addContent(numeroSessao);
        CONFIGURACAO.addContent(codigoDeAtivacao);
        CONFIGURACAO.addContent(chaveConsulta);
        CONFIGURACAO.addContent(CPFDest);
        CONFIGURACAO.addContent(EnviarXML);
        CONFIGURACAO.addContent(CopiaSeguranca);
        CONFIGURACAO.addContent(LocalArquivos);
        CONFIGURACAO.addContent(Concentrador);
        CONFIGURACAO.addContent(VersaoDadosEnt);
        CONFIGURACAO.addContent(Impressora);

        DARUMAMOBILESAT.addContent(IDENTIFICACAO_CFE);
        IDENTIFICACAO_CFE.addContent(CNPJIden);
        IDENTIFICACAO_CFE.addContent(signAC);
        IDENTIFICACAO_CFE.addContent(numeroCaixa);
        IDENTIFICACAO_CFE.addContent(nNF);
        IDENTIFICACAO_CFE.addContent(nSerie);
        IDENTIFICACAO_CFE.addContent(DataHoraEmissao);
        IDENTIFICACAO_CFE.addContent(vTotalCfe);

        DARUMAMOBILESAT.addContent(EMIT);
        EMIT.addContent(CNPJEmit);
        EMIT.addContent(IEEmit);
        EMIT.addContent(IMEmit);
        EMIT.addContent(cRegTribISSQN);
        EMIT.addContent(indRatISSQN);

        DARUMAMOBILESAT.addContent(PROD);
        PROD.addContent(indRegra);
        PROD.addContent(urlQRCode);

        // ISSQN sits one level deeper than the other groups, under IMPOSTO, which gives the
        // <IMPOSTO><ISSQN> path.
        DARUMAMOBILESAT.addContent(IMPOSTO);
        IMPOSTO.addContent(ISSQN);
        ISSQN.addContent(cNatOp);
    }//fnAdicionarTagsXML()

}//Xml_ElementosAux
