/*
 * Keeps the NFC-e configuration groups held in Objetos in step with one XML file under the app's
 * base directory. lerXmlAuxiliar walks each group's slash-separated path from the root and copies
 * the values it finds into memory, while montarXml builds the same shape from memory and
 * fnGravarValorXML writes it out. GerarXmlAuxiliar seeds defaults and saves them when the file
 * cannot be parsed. maquinaStatus checks the stored note state against an allowed list.
 * gerarChaveAcesso rereads the file and then assembles the access key and its check digit from the
 * IDE and EMIT groups.
 */
package br.com.tellevia.framework.mobile.gne.nfce.xml;

import android.content.Context;

import br.com.tellevia.framework.mobile.exception.TelleviaException;
import br.com.tellevia.framework.mobile.gne.Tags;
import br.com.tellevia.framework.mobile.gne.Utils;
import br.com.tellevia.framework.mobile.gne.nfce.xml.classes.ConfiguracaoAuxiliar;
import br.com.tellevia.framework.mobile.gne.nfce.xml.classes.EmitAuxiliar;
import br.com.tellevia.framework.mobile.gne.nfce.xml.classes.InfRespTecAuxiliar;
import br.com.tellevia.framework.mobile.gne.nfce.xml.classes.ProdAuxiliar;
import br.com.tellevia.framework.mobile.gne.nfce.xml.classes.SecaoAuxiliar;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;

/**
 * The NFC-e configuration manager: GNE_Framework.xml, beside SAT_Framework.xml. Each group of the
 * file is a Tags object of Objetos (0 to 43 and the states 46 to 72); Utils reaches a group
 * through escolherObj, loads the file with lerXmlAuxiliar and saves it with fnGravarValorXML.
 */
public class Op_XmlAuxiliar {

    /**
     * Bare file name: arquivoXml resolves it under Utils.fnDiretorioBase for reading, while saving
     * passes the name itself to Utils.gravarArquivoXml.
     */
    static final String ARQUIVO = "GNE_Framework.xml";

    /**
     * Fetched once at class initialisation and cast to fixed types, so slots 0, 4, 6, 10 and 15
     * must hold these classes or loading Op_XmlAuxiliar fails. caminho and tags recognise o_prod
     * by reference, so getInstance(10) must keep returning this same object.
     */
    protected static ConfiguracaoAuxiliar o_c = (ConfiguracaoAuxiliar) Objetos.getInstance(0);
    protected static EmitAuxiliar o_em = (EmitAuxiliar) Objetos.getInstance(4);
    private static SecaoAuxiliar o_ide = (SecaoAuxiliar) Objetos.getInstance(6);
    private static ProdAuxiliar o_prod = (ProdAuxiliar) Objetos.getInstance(10);
    private static InfRespTecAuxiliar o_resp = (InfRespTecAuxiliar) Objetos.getInstance(15);

    /**
     * Child names of the two groups that are not SecaoAuxiliar; this order is the order montarXml
     * writes them and lerXmlAuxiliar reads them.
     */
    private static final String[] TAGS_PROD = {"NCM", "CEST", "indEscala", "CNPJFab", "cBenef", "CFOP", "indTot", "cEAN", "cEANTrib", "cBarra", "cBarraTrib"};
    private static final String[] TAGS_RESPTEC = {"CNPJ", "xContato", "email", "Fone", "idCSRT", "CSRT"};

    /** The group named by the second-to-last segment of a configuration path, or null. */
    public static Tags escolherObj(String whichObj) {
        // Compares whichObj with the last path segment, so "URLS/AC" matches "AC", and a path with
        // no slash such as "CONFIGURACAO" is compared whole (lastIndexOf gives -1, so the
        // substring starts at 0); the lowest matching slot wins.
        for (int i = 0; i < Objetos.TOTAL_SECOES; i++) {
            Tags secao = (Tags) Objetos.getInstance(i);
            if (secao != null) {
                String caminho = caminho(secao);
                if (caminho.substring(caminho.lastIndexOf('/') + 1).equals(whichObj)) return secao;
            }
        }
        return null;
    }//escolherObj

    private static String caminho(Tags secao) {
        if (secao instanceof SecaoAuxiliar) return ((SecaoAuxiliar) secao).getCaminho();
        // Every non-SecaoAuxiliar group other than o_prod is treated as the infRespTec group.
        return secao == o_prod ? "PROD" : "infRespTec";
    }

    private static String[] tags(Tags secao) {
        if (secao instanceof SecaoAuxiliar) return ((SecaoAuxiliar) secao).getTags();
        return secao == o_prod ? TAGS_PROD : TAGS_RESPTEC;
    }

    static File arquivoXml(Context context) {
        return new File(Utils.fnDiretorioBase(context), ARQUIVO);
    }

    /** Writes the file with its default values when there is none (or it can't be read). */
    public void GerarXmlAuxiliar(Context context) {
        // The parse only tests that the file is present and well-formed, and its result is
        // discarded, so a corrupt file is also overwritten with defaults. fnGravarValorXML's
        // TelleviaException needs no throws clause here, so it is unchecked and a failed write
        // reaches the caller.
        try {
            new SAXBuilder().build(arquivoXml(context));
        } catch (Exception erroLeitura) {
            for (int i = 0; i < Objetos.TOTAL_SECOES; i++) {
                Object secao = Objetos.getInstance(i);
                if (secao instanceof SecaoAuxiliar) ((SecaoAuxiliar) secao).restaurarPadrao();
            }
            for (String tag : TAGS_RESPTEC) o_resp.inserirTag(tag, "");
            o_prod.setNCM(""); o_prod.setCEST(""); o_prod.setIndEscala(""); o_prod.setCNPJFab("");
            o_prod.setcBenef(""); o_prod.setcBarra(""); o_prod.setcBarraTrib("");
            // Only these four product fields get non-empty defaults.
            o_prod.setCFOP("5102");
            o_prod.setIndTot("1");
            o_prod.setcEAN("SEM GTIN");
            o_prod.setcEANTrib("SEM GTIN");
            fnGravarValorXML(context);
        }
    }

    /** Loads the file into the groups; without a file the values in memory stay. */
    public static void lerXmlAuxiliar(Context context) {
        Document jdomDocument;
        try {
            jdomDocument = new SAXBuilder().build(arquivoXml(context));
        } catch (Exception erroLeitura) {
            // A malformed file is treated like a missing one, and nothing is thrown.
            return;
        }

        Element raiz = jdomDocument.getRootElement();
        for (int i = 0; i < Objetos.TOTAL_SECOES; i++) {
            Tags secao = (Tags) Objetos.getInstance(i);
            if (secao == null) continue;
            Element grupo = raiz;
            // Descends one segment at a time, for example root, then URLS, then AC; once a segment
            // is missing grupo stays null and the whole group keeps its values in memory.
            for (String nome : caminho(secao).split("/")) {
                if (grupo != null) grupo = grupo.getChild(nome);
            }
            if (grupo == null) continue;
            for (String tag : tags(secao)) {
                String valor = grupo.getChildText(tag);
                // getChildText returns null only for a missing child, so an empty element still
                // overwrites the value with an empty string.
                if (valor == null) continue;
                // cBarra and cBarraTrib, which only TAGS_PROD lists, go through the product
                // setters instead of inserirTag.
                if (tag.equals("cBarra")) o_prod.setcBarra(valor);
                else if (tag.equals("cBarraTrib")) o_prod.setcBarraTrib(valor);
                else {
                    try {
                        secao.inserirTag(tag, valor);
                    } catch (TelleviaException erroValor) {
                        // a value the group's rule refuses keeps the one in memory
                    }
                }
            }
        }
    }

    private static Element montarXml() {
        Element raiz = new Element("GNE");
        for (int i = 0; i < Objetos.TOTAL_SECOES; i++) {
            Tags secao = (Tags) Objetos.getInstance(i);
            if (secao == null) continue;
            Element grupo = raiz;
            for (String nome : caminho(secao).split("/")) {
                // Reuses an existing segment element, so all URLS/<UF> groups share one URLS
                // parent, and two groups with the same full path would append their tags into one
                // element.
                Element filho = grupo.getChild(nome);
                if (filho == null) {
                    filho = new Element(nome);
                    grupo.addContent(filho);
                }
                grupo = filho;
            }
            for (String tag : tags(secao)) {
                grupo.addContent(new Element(tag).setText(new String(secao.pesquisarTag(tag))));
            }
        }
        return raiz;
    }

    /** Saves every group to the file. */
    public static void fnGravarValorXML(Context context) throws TelleviaException {
        // On any failure Utils.verificaArqErro runs, and the tree is then rebuilt and written once
        // more; an error on that second attempt propagates.
        try {
            Utils.gravarArquivoXml(montarXml(), ARQUIVO, context);
        } catch (Exception erroGravacao) {
            Utils.verificaArqErro(ARQUIVO, context);
            Utils.gravarArquivoXml(montarXml(), ARQUIVO, context);
        }
    }

    /** Throws unless CONFIGURACAO\EstadoCFe is one of the comma-separated states. */
    public void maquinaStatus(String status) {
        String maquinaStatus = o_c.getEstadoCFe();
        String statusNome = "";

        // Integer.valueOf throws NumberFormatException for a non-numeric EstadoCFe, and values
        // outside 0 to 6 leave statusNome empty in the message.
        switch (Integer.valueOf(maquinaStatus)) {
            case 0:
                statusNome = "NFC-e em estado inativo";
                break;
            case 1:
                statusNome = "NFC-e aberta";
                break;
            case 2:
                statusNome = "NFC-e em estado de venda";
                break;
            case 3:
                statusNome = "NFC-e em estado de totalizacao";
                break;
            case 4:
                statusNome = "NFC-e em estado de pagamento";
                break;
            case 5:
                statusNome = "NFC-e encerrada";
                break;
            case 6:
                statusNome = "NFC-e em estado de cancelamento";
                break;
        }

        boolean flag = false;
        // The match is textual after trimming each entry, so status "1, 2" accepts EstadoCFe "2",
        // but a stored "02" matches nothing even though it parses as 2.
        for (String permitido : status.split(",")) {
            if (permitido.trim().equals(maquinaStatus)) {
                flag = true;
            }
        }
        if (!flag) {
            throw new TelleviaException("Status atual - " + statusNome);
        }
    }

    /**
     * The 44-digit access key: cUF(2) AAMM(4) CNPJ(14) mod(2) serie(3) nNF(9) tpEmis(1) cNF(8)
     * and the check digit, from IDE and EMIT.
     */
    public String gerarChaveAcesso(Context context) {
        // Rereads the file first, so any in-memory value that the file also holds is replaced by
        // the saved one.
        lerXmlAuxiliar(context);
        // in contingency with its own series the note takes ctgSerie and ctgNNF (NFCe.fnGerarXMLEnvio(2))
        boolean ctg = o_ide.getValor("tpEmis").equals("9") && o_c.getValor("SerieContingencia").equals("S");
        // The field widths sum to 43 digits and the check digit makes 44. completar only pads, so
        // an over-long value such as a 15-character CNPJ lengthens the key. yyMM comes from the
        // device clock at call time.
        String chave = completar(o_ide.getValor("cUF"), 2)
                + new SimpleDateFormat("yyMM").format(new Date())
                + completar(o_em.getCNPJ(), 14)
                + completar(o_ide.getValor("Mod"), 2)
                + completar(o_ide.getValor(ctg ? "ctgSerie" : "Serie"), 3)
                + completar(o_ide.getValor(ctg ? "ctgNNF" : "nNF"), 9)
                + completar(o_ide.getValor("tpEmis"), 1)
                + completar(o_ide.getValor("cNF"), 8);
        return chave + digitoVerificador(chave);
    }

    private static String completar(String valor, int tamanho) {
        // Trims, then left-pads with zeros, so ("7", 3) gives "007". A value already at or past
        // the width comes back unchanged, and a null value throws NullPointerException.
        StringBuilder sb = new StringBuilder(valor.trim());
        while (sb.length() < tamanho) sb.insert(0, '0');
        return sb.toString();
    }

    /** Modulo 11 with weights 2 to 9 from the right; 0 when 11 - remainder is 10 or 11. */
    static int digitoVerificador(String chave) {
        int soma = 0, peso = 2;
        // Weights run 2 to 9 from the rightmost digit and then restart at 2. For "123" the sum is
        // 3*2 + 2*3 + 1*4 = 16, and 16 % 11 = 5 gives 6.
        for (int i = chave.length() - 1; i >= 0; i--) {
            soma += (chave.charAt(i) - '0') * peso;
            peso = peso == 9 ? 2 : peso + 1;
        }
        int dv = 11 - soma % 11;
        // A remainder of 0 or 1 gives 11 or 10, both mapped to 0. Non-digit characters are not
        // rejected; they add their offset from '0'.
        return dv >= 10 ? 0 : dv;
    }
}
