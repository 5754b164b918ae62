/*
 * Keeps the SAT configuration file SAT_Framework.xml, in the app's base directory, in step with
 * shared static objects taken from Objetos. GerarXmlAuxiliar writes the file with default values
 * when it cannot be parsed. lerXmlAuxiliar copies its values into the shared CONFIGURACAO,
 * IDENTIFICACAO_CFE, EMIT, PROD and ISSQN objects. fnGravarValorXML copies those objects back into
 * the Xml_ElementosAux element tree and writes it. Every method works on the same static
 * instances, so values loaded or written here are the ones that other code holding those Objetos
 * instances sees.
 */
package br.com.tellevia.framework.mobile.gne.sat.xml;

import android.content.Context;

import br.com.tellevia.framework.mobile.TelleviaMobile;
import br.com.tellevia.framework.mobile.exception.TelleviaException;
import br.com.tellevia.framework.mobile.gne.Tags;
import br.com.tellevia.framework.mobile.gne.Utils;

import java.io.File;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;

public class Op_XmlAuxiliar {

    /**
     * Fetched once, at class load, by index 0 to 5; only o_aux is ever reassigned, in
     * GerarXmlAuxiliar, so the other fields keep pointing at their first instances.
     */
    private static CONFIGURACAO o_conf = (CONFIGURACAO)Objetos.getInstance(0);
    private static IDENTIFICACAO_CFE o_iden = (IDENTIFICACAO_CFE)Objetos.getInstance(1);
    private static EMIT o_emit = (EMIT)Objetos.getInstance(2);
    private static PROD o_prod = (PROD)Objetos.getInstance(3);
    private static ISSQN o_issqn = (ISSQN)Objetos.getInstance(4);
    private static Xml_ElementosAux o_aux = (Xml_ElementosAux)Objetos.getInstance(5);
    /**
     * Set only while fnGravarValorXML retries itself, so a failing write is retried at most once
     * per call.
     */
    private static boolean gravacaoRepetida = false;

    /**
     * Matches exact, case-sensitive names; any other name, including "Xml_ElementosAux", gives
     * null, and a null argument throws before any comparison.
     */
    public static Tags escolherObj(String whichObj){
        if(whichObj.equals("CONFIGURACAO")) return o_conf;
        else if(whichObj.equals("IDENTIFICACAO_CFE")) return o_iden;
        else if(whichObj.equals("EMIT")) return o_emit;
        else if(whichObj.equals("PROD")) return o_prod;
        else if(whichObj.equals("ISSQN")) return o_issqn;
        else return null;
    }//escolherObj

    public void GerarXmlAuxiliar(Context context) {
        // With native SAT no file is checked or created at all.
        if(TelleviaMobile.isSatNativo()) return;
        SAXBuilder builder = new SAXBuilder();

        try {
            // The parsed document is thrown away; the parse only tests the file, so a missing file
            // and a malformed one both lead to regenerating it with defaults.
            builder.build(new File(Utils.fnDiretorioBase(context), "SAT_Framework.xml"));
        } catch (Exception erroLeitura) {
                // no existing file found: create one with default values, in a fresh tree (the
                // shared one may already be attached and written)
                Objetos.renovarGsDanfe();
                o_aux = (Xml_ElementosAux) Objetos.getInstance(5);
                // Only some elements get a default below. The rest keep whatever text
                // fnAdicionarTagsXML leaves in them.
                o_aux.fnAdicionarTagsXML();

                String nsarquivo = "SAT_Framework.xml";
                // These defaults match the fallbacks in lerXmlAuxiliar: for example, numeroCaixa
                // 001, cRegTribISSQN 1, indRatISSQN N, indRegra T and Impressora TELLEVIA. A
                // generated file and a file missing those tags therefore load the same values.
                o_aux.numeroCaixa.setText("001");
                o_aux.CPFDest.setText("");
                o_aux.cRegTribISSQN.setText("1");
                o_aux.indRatISSQN.setText("N");
                o_aux.indRegra.setText("T");
                o_aux.EnviarXML.setText("0");
                o_aux.CopiaSeguranca.setText("0");
                o_aux.LocalArquivos.setText("");
                o_aux.Concentrador.setText("0");
                o_aux.VersaoDadosEnt.setText("xx.xx");
                o_aux.Impressora.setText("TELLEVIA");
                o_aux.urlQRCode.setText("");
                // The root element DARUMAMOBILESAT is what gets written, under the same name the
                // other methods read.
                Utils.gravarArquivoXml(o_aux.DARUMAMOBILESAT, nsarquivo, context);
        }
    }

    /**
     * Never reports failure to the caller; on any error the shared objects just keep the values
     * they already had.
     */
    public static void lerXmlAuxiliar(Context context) {
        SAXBuilder builder = new SAXBuilder();
        Document jdomDocument = null;

        try {

            jdomDocument = builder.build(new File(Utils.fnDiretorioBase(context), "SAT_Framework.xml"));

        } catch (Exception erroLeitura) {
            // No file, or one that does not parse, leaves every shared object untouched.
            return;
        }

        try {
            Element raiz = jdomDocument.getRootElement();
            // A missing child tag makes getChildText return null, which is replaced by the default
            // after the colon. A missing section such as EMIT makes getChild return null and
            // throws, so the load stops partway: the CONFIGURACAO and IDENTIFICACAO_CFE values are
            // already applied, while EMIT, PROD and ISSQN stay as they were.
            o_conf.setNumeroSessao(raiz.getChild("CONFIGURACAO").getChildText("numeroSessao") == null ? "" : raiz.getChild("CONFIGURACAO").getChildText("numeroSessao"));
            o_conf.setCodigoDeAtivacao(raiz.getChild("CONFIGURACAO").getChildText("codigoDeAtivacao") == null ? "" : raiz.getChild("CONFIGURACAO").getChildText("codigoDeAtivacao"));
            o_conf.setMarcaSAT(raiz.getChild("CONFIGURACAO").getChildText("marcaSAT") == null ? "" : raiz.getChild("CONFIGURACAO").getChildText("marcaSAT"));
            o_conf.setChaveConsulta(raiz.getChild("CONFIGURACAO").getChildText("chaveConsulta") == null ? "" : raiz.getChild("CONFIGURACAO").getChildText("chaveConsulta"));
            o_conf.setCPF(raiz.getChild("CONFIGURACAO").getChildText("CPF") == null ? "" : raiz.getChild("CONFIGURACAO").getChildText("CPF"));
            o_conf.setEnviarXML(raiz.getChild("CONFIGURACAO").getChildText("EnviarXML") == null ? "0" : raiz.getChild("CONFIGURACAO").getChildText("EnviarXML"));
            o_conf.setCopiaSeguranca(raiz.getChild("CONFIGURACAO").getChildText("CopiaSeguranca") == null ? "0" : raiz.getChild("CONFIGURACAO").getChildText("CopiaSeguranca"));
            o_conf.setLocalArquivos(raiz.getChild("CONFIGURACAO").getChildText("LocalArquivos") == null ? "" : raiz.getChild("CONFIGURACAO").getChildText("LocalArquivos"));
            o_conf.setConcentrador(raiz.getChild("CONFIGURACAO").getChildText("Concentrador") == null ? "0" : raiz.getChild("CONFIGURACAO").getChildText("Concentrador"));
            // Unlike its neighbours this has no fallback, so an absent VersaoDadosEnt tag passes
            // null to the setter.
            o_conf.setVersaoDadosEnt(raiz.getChild("CONFIGURACAO").getChildText("VersaoDadosEnt"));
            o_conf.setImpressora(raiz.getChild("CONFIGURACAO").getChildText("Impressora") == null ? "TELLEVIA" : raiz.getChild("CONFIGURACAO").getChildText("Impressora"));
            o_iden.setCNPJ(raiz.getChild("IDENTIFICACAO_CFE").getChildText("CNPJ") == null ? "" : raiz.getChild("IDENTIFICACAO_CFE").getChildText("CNPJ"));
            o_iden.setSignAC(raiz.getChild("IDENTIFICACAO_CFE").getChildText("signAC") == null ? "" : raiz.getChild("IDENTIFICACAO_CFE").getChildText("signAC"));
            o_iden.setNumeroCaixa(raiz.getChild("IDENTIFICACAO_CFE").getChildText("numeroCaixa") == null ? "001" : raiz.getChild("IDENTIFICACAO_CFE").getChildText("numeroCaixa"));
            o_iden.setnNF(raiz.getChild("IDENTIFICACAO_CFE").getChildText("nNF") == null ? "" : raiz.getChild("IDENTIFICACAO_CFE").getChildText("nNF"));
            o_iden.setnSerie(raiz.getChild("IDENTIFICACAO_CFE").getChildText("nSerie") == null ? "" : raiz.getChild("IDENTIFICACAO_CFE").getChildText("nSerie"));
            o_iden.setDataHoraEmissao(raiz.getChild("IDENTIFICACAO_CFE").getChildText("DataHoraEmissao") == null ? "" : raiz.getChild("IDENTIFICACAO_CFE").getChildText("DataHoraEmissao"));
            o_iden.setvTotalCfe(raiz.getChild("IDENTIFICACAO_CFE").getChildText("vTotalCfe") == null ? "" : raiz.getChild("IDENTIFICACAO_CFE").getChildText("vTotalCfe"));
            o_emit.setCNPJ(raiz.getChild("EMIT").getChildText("CNPJ") == null ? "" : raiz.getChild("EMIT").getChildText("CNPJ"));
            o_emit.setIE(raiz.getChild("EMIT").getChildText("IE") == null ? "" : raiz.getChild("EMIT").getChildText("IE"));
            o_emit.setIM(raiz.getChild("EMIT").getChildText("IM") == null ? "" : raiz.getChild("EMIT").getChildText("IM"));
            o_emit.setcRegTribISSQN(raiz.getChild("EMIT").getChildText("cRegTribISSQN") == null ? "1" : raiz.getChild("EMIT").getChildText("cRegTribISSQN"));
            o_emit.setIndRatISSQN(raiz.getChild("EMIT").getChildText("indRatISSQN") == null ? "N" : raiz.getChild("EMIT").getChildText("indRatISSQN"));
            o_prod.setIndRegra(raiz.getChild("PROD").getChildText("indRegra") == null ? "T" : raiz.getChild("PROD").getChildText("indRegra"));
            o_prod.setUrlQRCode(raiz.getChild("PROD").getChildText("urlQRCode") == null ? "" : raiz.getChild("PROD").getChildText("urlQRCode"));
            // ISSQN sits one level deeper, under IMPOSTO, not directly under the root.
            Element issqn = raiz.getChild("IMPOSTO").getChild("ISSQN");
            o_issqn.setcNatOp(issqn.getChildText("cNatOp") != null ? issqn.getChildText("cNatOp") : "");

        } catch (Exception erroConteudo) {
            // Values set before the failing line stay applied.
            return;
        }
    }


    /**
     * Copies every shared object's current value into its matching element, then adds the tags and
     * writes the file. If that write fails, a clone of the root is written instead. Any other
     * failure triggers one cleanup and a full retry; a second failure is thrown as
     * TelleviaException.
     */
    public static void fnGravarValorXML(Context context) throws TelleviaException {
        try {

            o_aux.marcaSAT.setText(o_conf.getMarcaSAT());
            o_aux.numeroSessao.setText(o_conf.getNumeroSessao());
            o_aux.codigoDeAtivacao.setText(o_conf.getCodigoDeAtivacao());
            o_aux.chaveConsulta.setText(o_conf.getChaveConsulta());
            o_aux.CPFDest.setText(o_conf.getCPF());
            o_aux.EnviarXML.setText(o_conf.getEnviarXML());
            o_aux.CopiaSeguranca.setText(o_conf.getCopiaSeguranca());
            o_aux.LocalArquivos.setText(o_conf.getLocalArquivos());
            o_aux.Concentrador.setText(o_conf.getConcentrador());
            o_aux.VersaoDadosEnt.setText(o_conf.getVersaoDadosEnt());
            o_aux.Impressora.setText(o_conf.getImpressora());
            o_aux.CNPJIden.setText(o_iden.getCNPJ());
            o_aux.signAC.setText(o_iden.getSignAC());
            o_aux.numeroCaixa.setText(o_iden.getNumeroCaixa());
            o_aux.nNF.setText(o_iden.getnNF());
            o_aux.nSerie.setText(o_iden.getnSerie());
            o_aux.DataHoraEmissao.setText(o_iden.getDataHoraEmissao());
            o_aux.vTotalCfe.setText(o_iden.getvTotalCfe());
            o_aux.CNPJEmit.setText(o_emit.getCNPJ());
            o_aux.IEEmit.setText(o_emit.getIE());
            o_aux.IMEmit.setText(o_emit.getIM());
            o_aux.cRegTribISSQN.setText(o_emit.getcRegTribISSQN());
            o_aux.indRatISSQN.setText(o_emit.getIndRatISSQN());
            o_aux.indRegra.setText(o_prod.getIndRegra());
            o_aux.urlQRCode.setText(o_prod.getUrlQRCode());
            // Every setText runs before fnAdicionarTagsXML and the write, so the written file
            // shows all values copied in this call.
            o_aux.cNatOp.setText(o_issqn.getcNatOp());

            try{
                o_aux.fnAdicionarTagsXML();
                Utils.gravarArquivoXml(o_aux.DARUMAMOBILESAT, "SAT_Framework.xml", context);
            }catch(Exception erro){
                // root already attached elsewhere: write a detached copy instead
                Element copia = o_aux.DARUMAMOBILESAT.clone();

                // The clone is written in place of the original, so the original tree stays where
                // it is attached.
                copia.detach();
                Utils.gravarArquivoXml(copia, "SAT_Framework.xml",context);
            }

        } catch (Exception erroGravacao) {
            // On the retry path the failure is passed to the caller instead of recursing again.
            if (gravacaoRepetida)
                throw new TelleviaException("Erro: " + erroGravacao.getMessage());
            // Utils.verificaArqErro runs on SAT_Framework.xml before the single retry.
            Utils.verificaArqErro("SAT_Framework.xml", context);
            gravacaoRepetida = true;
            try {
                // Repeats the whole copy-and-write with the flag set; a failure inside it reaches
                // the throw above.
                fnGravarValorXML(context);
            } finally {
                // Reset in finally, so the next separate call gets its own retry whether or not
                // this one succeeded.
                gravacaoRepetida = false;
            }
        }
    }

}//class
