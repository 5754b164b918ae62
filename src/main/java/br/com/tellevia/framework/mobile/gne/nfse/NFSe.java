/*
 * Turns the caller's opening, per-service and closing field arrays into persistence records, then
 * rebuilds the NFS-e send XML from those records. Each of the three persistence methods checks its
 * array, puts a new Persistencia subclass into objPers, and passes names, required flags and sizes
 * to processar with 1, 2 or 3 as its third argument. gerarXmlEnvio later reads the persisted lines
 * back through separarListasPersistencia, which also reloads the shared configuration objects. It
 * then feeds those lines to the shared envelope builder from Objetos. The remaining methods build
 * a query XML, write the default configuration file and classify a web-service reply.
 */
package br.com.tellevia.framework.mobile.gne.nfse;

import android.content.Context;

import br.com.tellevia.framework.mobile.exception.TelleviaException;
import br.com.tellevia.framework.mobile.gne.Persistencia;
import br.com.tellevia.framework.mobile.gne.Utils;
import br.com.tellevia.framework.mobile.gne.nfce.xml.Op_XmlConsulta;
import br.com.tellevia.framework.mobile.gne.nfse.xml.Objetos;
import br.com.tellevia.framework.mobile.gne.nfse.xml.Op_XmlAuxiliar;
import br.com.tellevia.framework.mobile.gne.nfse.xml.Xml_ElementosEnvioNFSe;

import java.util.ArrayList;

import org.jdom2.Document;
import org.jdom2.output.XMLOutputter;

public class NFSe extends Utils {

    private Context context;

    /**
     * Holds the handler of the latest call; each persistence method replaces it, so nothing
     * carries over between opening, sale and closing.
     */
    private Persistencia objPers;
    /**
     * Filled by separarListasPersistencia and read by gerarXmlEnvio. persAbertura and persEncerra
     * hold the pipe-split fields of the opening and closing lines, and listaVenda holds one array
     * per service line.
     */
    private String[] persAbertura;
    private ArrayList<String[]> listaVenda;
    private String[] persVenda;
    private String[] persEncerra;

    /**
     * Shared by every NFSe instance, since Objetos hands out one lazily built Op_XmlAuxiliar for
     * index 5.
     */
    public static Op_XmlAuxiliar xmlAuxi = (Op_XmlAuxiliar) Objetos.getInstance(5);

    public NFSe(Context ctx) {
        this.context = ctx;
    }

    /**
     * Le os dados da NFSe e gerar persistência.
     *
     * @param elementos - array contendo os dados da NFSe.
     * @throws TelleviaException caso algum parametro não tenha sido preenchido corretamente.
     */
    public int abrirNFSePersistencia(String[] elementos) throws TelleviaException {
        // With the + 2 below, index 10 is the last one the required-field check looks at.
        int obrigatorioAbertura = 9;

        objPers = new AberturaNfse();
        objPers.verificaMaquina(context); // before the file of an NFS-e in progress is deleted
        // Both the file and its in-memory copy are cleared, so an opening always starts a fresh
        // set of records.
        objPers.fnApagaArquivoPersistencia();
        objPers.fnZerarPersistenciaMemoria();

        boolean parmVazio = false;

        // The check runs only if some entry from index 3 onward is filled. The first filled entry
        // triggers a scan of indices 3 to 10, and the outer loop then stops. Example: elementos[3]
        // = "A" and elementos[6] = "" throws, while an array empty from index 3 on passes. Once
        // the scan runs, the array needs at least 11 entries.
        int aux = 3;
        int aux2 = 3;
        for (int i = aux; i < elementos.length; i++, aux2++) {
            if (elementos[i].equals("")) {
                continue;
            } else {
                for (int j = aux; j < obrigatorioAbertura + 2; j++) {
                    if (elementos[j].equals("")) {
                        parmVazio = true;
                        break;
                    }
                }
                break;
            }
        }

        if (parmVazio) {
            throw new TelleviaException(-99, "Erro na quantidade de parametos obrigatorios informados");
        }

        // Names, required flags and sizes are parallel arrays of twelve entries and are handed to
        // processar together with the raw array.
        String[] nomesParAbrirNFSe = {
                "cpfCnpjEst", "razao", "lgr", "tipoLgr", "nro", "cpl", "bairro", "cMun", "xMun", "uf", "cep", "email"};

        int[] obrigatorioParmAbrirNFSe = {1, 1, 1, 1, 1, 1, 1, 7, 1, 1, 1, 1};
        int[] tamanhoParmAbrirNFSe = {30, 115, 125, 10, 10, 60, 60, 7, 255, 2, 10, 80};

        objPers.processar(nomesParAbrirNFSe, elementos, 1, obrigatorioParmAbrirNFSe, tamanhoParmAbrirNFSe, context);

        // Returns 1 on every path that does not throw.
        return 1;
    }

    /**
     * Le os dados da venda e gerar persistência.
     *
     * @param elementos - array contendo os dados da NFSe.
     * @throws TelleviaException caso algum parametro não tenha sido preenchido corretamente.
     */
    public int venderNFCePersistencia(String[] elementos) throws TelleviaException {
        objPers = new VendeServNFSe();

        // The index jumps make this check only indices 0, 1, 4 and 5. After 1 the loop sets i to 3
        // and the increment moves it to 4; after 5 it jumps to the end. Entries 2 and 3
        // (ValISSRetido, valIss) may therefore be empty, and the array needs at least six entries.
        for (int i = 0; i < elementos.length; i++) {
            if (elementos[i].equals("")) {
                throw new TelleviaException(-123, "Tag obrigatoria nao tem valor preenchido");
            }
            if (i == 1) {
                i = 3;
            }
            if (i == 5) {
                i = elementos.length;
            }
        }

        // issRetido must be exactly "1" or "2". This runs before the decimal conversion, so the
        // string is compared as sent.
        if (!elementos[4].equals("2") && !elementos[4].equals("1")) {
            throw new TelleviaException(-99, "Valor invalido para a tag issRetido");
        }

        for (int i = 1; i < elementos.length; i++) { // disc (0) is text, not a value
            // The conversion works in place, so the caller's array is changed too.
            elementos[i] = fnTratarSeparadorDecimais(elementos[i]);
        }

        String[] nomesParVenderCupom = {
                "disc", "valServ", "ValISSRetido", "valIss", "issRetido",
                "descCond", "descInc", "valDed", "valPis",
                "valCofins", "valINSS", "valIR", "valCSLL"
        };

        int[] obrigatorioParmVenderCupom = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
        // Size limits per field: 2000 for the description, 1 for issRetido and 16 for each amount.
        int[] countPipesParmVenderCupom = {2000, 16, 16, 16, 1, 16, 16, 16, 16, 16, 16, 16, 16};

        objPers.processar(nomesParVenderCupom, elementos, 2, obrigatorioParmVenderCupom, countPipesParmVenderCupom, context);

        return 1;
    }

    /**
     * Le os dados do encerramento da NFSe e gerar persistência.
     *
     * @param stringParametros - valor de respRet.
     * @throws TelleviaException caso algum parametro não tenha sido preenchido corretamente.
     */
    public int encerrarNFSePersistencia(String stringParametros) throws TelleviaException {

        objPers = new EncerrarNFSe();

        // processar takes arrays, so the single respRet value is wrapped in a one-entry array.
        String[] elementos = new String[1];
        elementos[0] = stringParametros;
        String[] nomesParEncerrarNFSe = {"respRet"};

        //obrigatóriedade dos elementos
        int[] obrigatorioParmEncerrarNFSe = {1}; //1 = tag obrigatória

        //tamanho dos elementos
        int[] countPipesParmEncerrarNFSe = {1};

        // An empty value skips the range check and is left to processar. Otherwise the value is
        // parsed as a double, so "2.5" passes while "0" or "4" throw. Non-numeric text raises
        // NumberFormatException from Double.valueOf.
        if (!fnTaVazio(stringParametros)) {
            double aux = Double.valueOf(stringParametros);
            if ((aux < 1) || (aux > 3)) {
                throw new TelleviaException(-99, "Parametro respRet foi preenchido com valor invalido, apenas entre 1 e 3");
            }
        }

        objPers.processar(nomesParEncerrarNFSe, elementos, 3, obrigatorioParmEncerrarNFSe, countPipesParmEncerrarNFSe, context);

        return 1;
    }

    /**
     * Gerar o XML de envio.
     *
     * @return String contendo o XML de envio.
     * @throws TelleviaException - Em caso de erros em alguma tag obrigatória ou caminho do arquivo inválidos.
     */
    public String gerarXmlEnvio() throws TelleviaException {

        try {
            // Must run first: it fills persAbertura, listaVenda and persEncerra from the persisted
            // lines and reloads the shared configuration objects.
            separarListasPersistencia();
            // Objetos hands out one shared builder for index 2, so its element tree survives
            // between calls until renovarGsDanfe swaps it.
            Xml_ElementosEnvioNFSe gs_nfse = (Xml_ElementosEnvioNFSe) Objetos.getInstance(2);
            XMLOutputter xmlOutPut = new XMLOutputter();
            String Xml;

            Document doc = new Document();

            try {
                // Order of calls: the opening first, then one vinculaVenda per service line in
                // persisted order, then totals from the opening and closing fields.
                gs_nfse.vinculaAbertura();
                for (int i = 0; i < listaVenda.size(); i++) {
                    gs_nfse.vinculaVenda(listaVenda.get(i));
                }

                gs_nfse.vinculaTot(persAbertura, persEncerra);

                doc.setRootElement(gs_nfse.envio);
            } catch (Exception e) {
                // The half-filled shared builder is replaced before the error is raised, so the
                // next attempt starts from an empty tree.
                Objetos.renovarGsDanfe();
                throw new TelleviaException(-99, "Erro ao gerar XML de envio");
            }

            gs_nfse = new Xml_ElementosEnvioNFSe();
            // The shared builder is renewed on success too. doc still holds the finished root
            // element, so serialising afterwards is unaffected.
            Objetos.renovarGsDanfe();

            // An XMLOutputter built with no Format uses JDOM's raw format, which adds no
            // indentation.
            Xml = xmlOutPut.outputString(doc);

            // The file keeps the text as serialised; only the returned string has its accents
            // removed.
            if (fnGravarLocalArquivo(Xml, "EnvioWSNS", ".xml", "", 0, context) == -1) {
                throw new TelleviaException(-52, "Erro ao gravar arquivo EnvioWSNS.xml");
            }
            return retirarAcentuacao(Xml);
        } catch (TelleviaException e) {
            throw e;
        }
    }

    /**
     * Passes inicializaProcesso the file name that gerarXmlEnvio writes, and replaces any
     * TelleviaException with code -99.
     */
    public StringBuffer gerarArquivoFormatado_Nfse() {
        try {
            Layout lay = new Layout();
            StringBuffer sb = new StringBuffer();
            lay.inicializaProcesso("TELLEVIA", "EnvioWSNS.xml", "", context);
            lay.xmlVenda(sb, context);
            return sb;
        } catch (TelleviaException e) {
            throw new TelleviaException(-99, "Parametro invalido ou ponteiro nulo de parametro");
        }
    }

    private void separarListasPersistencia() {
        ArrayList<String> linhas = new ArrayList<>();
        lerPersistenciaPorLinha(linhas, context);

        int qtdlinhas = linhas.size();
        // Reloads the shared configuration objects on every send, so the latest GSE_Framework.xml
        // content is used.
        Op_XmlAuxiliar.lerXmlAuxiliar();

        // These are reset on each call. persEncerra is not, so without a closing line it keeps its
        // earlier value or stays null.
        persAbertura = new String[11];
        persVenda = new String[100];
        listaVenda = new ArrayList<>();

        String[] campos;
        String tipo = "";
        String num_item = "";

        for (int i = 0; i < qtdlinhas; i++) {
            // The backslash makes the separator character a literal in the regular expression.
            campos = linhas.get(i).split("\\" + D_ASTERISCO);

            if (!fnTaVazio(campos[0])) {
                // The first field is "NS", a type digit and an item number: "NS13" gives tipo "1"
                // and num_item "3". An empty first field becomes tipo "6", which no branch
                // handles, so that line is skipped.
                tipo = campos[0].replace("NS", "").substring(0, 1);
                num_item = campos[0].replace("NS", "").substring(1, campos[0].replace("NS", "").length());
            } else {
                tipo = "6";
            }

            if (tipo.equals("0")) {
                // An empty opening payload keeps the eleven-slot array of nulls set above.
                if (!campos[1].equals("")) {
                    persAbertura = campos[1].split("\\" + D_PIPE);
                }
            } else if (tipo.equals("1")) {
                // The item number becomes one more field, "Nitem" plus D_CERQUILHA plus the
                // number. The trailing pipe closes that field, and split drops any trailing empty
                // string.
                persVenda = (campos[1] + "Nitem" + D_CERQUILHA + num_item + D_PIPE).split("\\" + D_PIPE);
                listaVenda.add(persVenda);
            } else if (tipo.equals("2")) {
                persEncerra = campos[1].split("\\" + D_PIPE);
            }
        }
    }

    /**
     * Gera o XML de consulta da NFSe.
     *
     * @param tipo                       tipo de consulta.
     * @param doc,serieNFCe,numero,chave valores referentes a consulta.
     * @throws TelleviaException caso algum parametro não tenha sido preenchido corretamente.
     */
    public String consultaNFSe(String tipo, String doc, String serieNFCe, String numero, String chave) {
        // This Op_XmlConsulta is the nfce.xml class, whose ten-argument method builds the request.
        Op_XmlConsulta xmlCons = new Op_XmlConsulta();
        try {
            // The issuer CNPJ is looked up at NFSe\Prestador\Cnpj.
            String cnpj = pesquisarValor("NFSe\\Prestador\\Cnpj", 0, context);

            // For DATA, doc and serieNFCe carry the start and end dates as ddMMyyyy. Positions
            // 4-7, 2-3 and 0-1 are rearranged into yyyy-MM-dd; the start gets T00:00:01 and the
            // end T23:59:59. Both values need at least eight characters.
            if (tipo.equals("DATA")) {
                return xmlCons.preencherXmlConsultaNFCe("NFSe", "0", "0", "0",
                        "", doc.substring(4, 8) + "-" + doc.substring(2, 4) + "-"
                                + doc.substring(0, 2) + "T00:00:01", serieNFCe.substring(4, 8) + "-"
                                + serieNFCe.substring(2, 4) + "-" + serieNFCe.substring(0, 2) + "T23:59:59", cnpj, "2", context);
            } else if (tipo.equals("CHAVE")) {
                // CHAVE sends only the key. NUM sends doc, serieNFCe and numero as the three
                // numeric fields. Any other tipo sends zeros and empty values.
                return xmlCons.preencherXmlConsultaNFCe("NFSe", "0", "0", "0", chave, "", "", cnpj, "2", context);
            } else if (tipo.equals("NUM")) {
                return xmlCons.preencherXmlConsultaNFCe("NFSe", doc, serieNFCe, numero, "", "", "", cnpj, "2", context);
            } else {
                return xmlCons.preencherXmlConsultaNFCe("NFSe", "0", "0", "0", "", "", "", cnpj, "2", context);
            }
        } catch (TelleviaException e) {
            // Any TelleviaException is replaced by code -2 with a fixed message.
            throw new TelleviaException(-2, "Erro ao gerar XML de consulta");
        }
    }

    /**
     * Salva em um xml as informações para a abertura da NFSe .
     *
     * @throws TelleviaException qualquer tipo de inconsistência.
     */
    public void GerarXmlAuxiliar() throws TelleviaException {
        try {
            // Delegates to the shared instance, which writes defaults only when no configuration
            // file can be parsed.
            xmlAuxi.GerarXmlAuxiliar(context);
        } catch (TelleviaException e) {
            throw e;
        }
    }

    /**
     * Returns 1 only for SitCodigo 100, 101, 104 or 105, and -1 otherwise. pszRespostaRespRet
     * needs at least one slot, and it receives a readable message in every case.
     */
    public int fnVerificarRetornoWebServiceNFSe(String respostaWS, String[] pszRespostaRespRet) {
        String codigoRetorno = "";
        String descRetorno = "";
        int valorTag = 0;

        // Both tags are read before the emptiness check; for a blank reply the message below
        // replaces them.
        codigoRetorno = fnRetornarValorTagXML(respostaWS, "SitCodigo");
        descRetorno = fnRetornarValorTagXML(respostaWS, "SitDescricao");

        if (respostaWS.trim().isEmpty()) {
            pszRespostaRespRet[0] = "XML sem conteudo de retorno do WebService";
            return -1;
        } else {
            pszRespostaRespRet[0] = "SitCodigo: " + codigoRetorno + ", SitDescricao: " + descRetorno;
        }

        try {
            // A missing or non-numeric SitCodigo fails to parse and gives -1, with the message
            // already set. Example: SitCodigo 102 sets "SitCodigo: 102, SitDescricao: ..." and
            // returns -1.
            valorTag = Integer.parseInt(codigoRetorno);
        } catch (NumberFormatException e) {
            return -1;
        }

        switch (valorTag) {
            case 100:
            case 101:
            case 104:
            case 105:
                return 1;
            default:
                return -1;
        }
    }
}
