/*
 * Sat is the entry point for the SAT fiscal device. abrirComunicacao picks an Interface_Sat
 * implementation from the configured brand and opens it. After that, enviarDados,
 * cancelarUltimaVenda and ConsultarStatusOperacional hand their work to that object; objSat stays
 * null until abrirComunicacao runs, so calling them first ends in a NullPointerException. Beside
 * the device calls it builds the CFeCanc cancellation XML with JDOM2, forwards XML text or files
 * to ComunicacaoWS, drives Layout for formatted sale and cancellation output, and answers
 * extended-info queries from values read with pesquisarValor.
 */
package br.com.tellevia.framework.mobile.gne.sat;

import android.content.Context;

import br.com.tellevia.framework.mobile.exception.TelleviaException;
import br.com.tellevia.framework.mobile.gne.Utils;
import br.com.tellevia.framework.mobile.gne.sat.xml.Objetos;
import br.com.tellevia.framework.mobile.gne.sat.xml.Op_XmlAuxiliar;
import br.com.tellevia.framework.mobile.webservice.ComunicacaoWS;

import java.util.Arrays;

import org.jdom2.output.XMLOutputter;

public class Sat extends Utils {

    /**
     * Static, so every Sat instance shares this one helper, which GerarXmlAuxiliar calls.
     */
    public static Op_XmlAuxiliar xmlAuxi =  (Op_XmlAuxiliar) Objetos.getInstance(6);

    private Context context = null;
    /**
     * Kept between calls, so each abrirComunicacao with brand SATCR reuses the same SatCr and the
     * connection it holds. Tellevia and Urano are built anew on every call.
     */
    private SatCr satCr = null;
	private ComunicacaoWS WS = new ComunicacaoWS();
    private Interface_Sat objSat = null;
    /**
     * Replaced by a new Layout on each formatted-output call; getObjLayout returns the last one
     * built.
     */
    private Layout objLayout = null;

	public Sat(Context context) {
        this.context = context;
	}

    private ComunicacaoWS getComunicacaoWS() {
        return this.WS;
    }

    private Interface_Sat getObjSat() {
        return this.objSat;
    }

    private void setObjSat(Interface_Sat objSat) {
        this.objSat = objSat;
    }

    public Layout getObjLayout() {
        return this.objLayout;
    }

    public void setObjLayout(Layout objLayout) {
        this.objLayout = objLayout;
    }
	
	/**
	 * Reads CONFIGURACAO\marcaSAT to choose the implementation. A brand matching no case is refused
	 * with -99.
	 */
	private void fnIdentificarSAT() {
        String marcaSat = pesquisarValor("CONFIGURACAO\\marcaSAT", 2, context);

        // Matching is exact and case-sensitive, so "satcr" falls to default. If the lookup
        // returned null, the switch itself would throw a NullPointerException.
        switch (marcaSat) {
            case "TELLEVIA": {
                setObjSat(new Tellevia(this.context));
                break;
            }
            case "URANO": {
                setObjSat(new Urano(this.context));
                break;
            }
            case "SATCR": {
                if (satCr == null) satCr = new SatCr(this.context);
                setObjSat(satCr);
                break;
            }
            default:
                throw new TelleviaException(-99, "Erro encontrado: Marca do SAT invalida [ CONFIGURACAO\\marcaSAT ]");
        }
	}

    /**
     * Accepts three shapes of pszPathXML, tested in this order. Text containing "><" is taken as
     * the XML itself. A value containing "/" is split into folder and file name and read from
     * there. A value containing ".xml" is read as a bare file name. Anything else, or an empty
     * value, fails with -99, and an empty read fails with -52. The result is what fnSairFuncao
     * returns for the code from fnEnviarXmlSat.
     */
    private int fnEnviarXML(String pszPathXML, Context context, int tipo_envio) throws TelleviaException {
        Context mctx = null;
        mctx = context;
        int iRetorno;
        fnAbrirFuncao("fnEnviarXML_SAT", pszPathXML, mctx+"", tipo_envio+"");

        try {
            // valida pszPathXML
            fnAuditar("Verificando XML de envio");

            //regras da validacao
            if (fnTaVazio(pszPathXML)) {
                throw new TelleviaException(-99, "Erro encontrado: Parametros invalidos ou ponteiro nulo de parametro [ pszPathXML ]");
            }
            String pszXML = "";
            //chegou-se o xml direto sem alteracao
            if (pszPathXML.contains("><")) {
                pszXML = pszPathXML.replace("\r\n", "");
            } else if (pszPathXML.contains("/")) {
                // le o arquivo a partir do caminho informado
                String[] arrSeparado = pszPathXML.split("/");
                int tamanho = arrSeparado.length;
                String nomeArquivo = arrSeparado[tamanho - 1];
                String xmlLido = fnLerLocalArquivo(nomeArquivo, pszPathXML.replace(nomeArquivo, ""), 2, this.context);
                if (fnTaVazio(xmlLido)) {
                    throw new TelleviaException(-52, "Erro encontrado: Erros ao gravar/ler em arquivo temporario de XML [ " + pszPathXML + " ]");
                } else {
                    // The declaration is stripped before the line breaks because its pattern
                    // includes the trailing CRLF; removing CRLF first would leave the declaration
                    // in place. Files with LF-only breaks keep both the declaration and those
                    // breaks.
                    pszXML =  xmlLido.replace("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n", "").replace("\r\n", "");
                }
            } else if (pszPathXML.contains(".xml")) {
                String xmlLido = fnLerLocalArquivo(pszPathXML, "", 2, this.context);
                if (fnTaVazio(xmlLido)) {
                    throw new TelleviaException(-52, "Erro encontrado: Erros ao gravar/ler em arquivo temporario de XML [ " + pszPathXML + " ]");
                } else {
                    pszXML = xmlLido.replace("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n", "").replace("\r\n", "");
                }
            } else {
                throw new TelleviaException(-99, "Erro encontrado: Parametros invalidos ou ponteiro nulo de parametro [ pszPathXML ]");
            }
            iRetorno = getComunicacaoWS().fnEnviarXmlSat(pszXML, context, tipo_envio);
        } catch (TelleviaException e) {
            throw e;
        }
        return fnSairFuncao("fnEnviarXML_SAT",iRetorno);
    }

    public int fnEnviarXML_SAT(String pszPathXML, Context context, int tipo_envio) throws TelleviaException {
        return fnEnviarXML(pszPathXML, context, tipo_envio);
    }

    /**
     * Must run before the delegating methods, since it sets objSat. Returns the chosen
     * implementation's result; with SatCr, a call while a link is already open returns false.
     */
    public boolean abrirComunicacao(Context context) {

        boolean retorno;
        try { 
            this.fnIdentificarSAT();
            retorno = getObjSat().abreComunicacao(context);
        } catch (TelleviaException e) {
            throw e;
        }
        return retorno;
    }

    public String enviarDados(String xmlVenda, int opcao) {
        try {     
            return getObjSat().enviaDados(xmlVenda, opcao);
        } catch (TelleviaException e) {
            throw e;
        }
    }

    /**
     * The key given (or the stored key, see gerarXmlCancelamentoUltimaVenda) becomes the
     * cancellation XML. EnvioSAT.xml is deleted and rewritten with it before the same text goes to
     * the device.
     */
    public String cancelarUltimaVenda(String xmlDadosCancelamento) {
        try {     
            String xmlCancelamento = this.gerarXmlCancelamentoUltimaVenda(xmlDadosCancelamento).replace("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n", "");
                                    
            this.apagarArquivo("EnvioSAT.xml", this.context);
            this.gerarArquivo(xmlCancelamento, "EnvioSAT.xml", this.context);
            return getObjSat().cancelaUltimaVenda(xmlCancelamento);
            
        } catch (TelleviaException e) {
            throw e;
        }
    }

    /**
     * The returned XML is compact on one line with no declaration, and empty elements are written
     * as start and end tags, e.g. "<emit></emit>" rather than "<emit/>".
     */
    public String gerarXmlCancelamentoUltimaVenda(String chaveConsulta) {
        try {

            // A non-empty key without "CFe" is prefixed and stored, so "123" becomes "CFe123". An
            // empty key, or one already containing "CFe", is not used; the stored chaveConsulta is
            // read instead.
            if (!(chaveConsulta.isEmpty()) && !(chaveConsulta.contains("CFe"))) {
                chaveConsulta = "CFe" + chaveConsulta;
                this.RegAlterarValor("CONFIGURACAO\\chaveConsulta",chaveConsulta,2,this.context);
            } else {
                chaveConsulta = this.pesquisarValor("CONFIGURACAO\\chaveConsulta", 2, this.context);
            }

            org.jdom2.Document document = new org.jdom2.Document();
            org.jdom2.Element cFeCanc = new org.jdom2.Element("CFeCanc");
            org.jdom2.Element infCFe = new org.jdom2.Element("infCFe");
            org.jdom2.Element ide = new org.jdom2.Element("ide");
            org.jdom2.Element CNPJide = new org.jdom2.Element("CNPJ");
            org.jdom2.Element signAC = new org.jdom2.Element("signAC");
            org.jdom2.Element numeroCaixa = new org.jdom2.Element("numeroCaixa");
            org.jdom2.Element emit = new org.jdom2.Element("emit");
            org.jdom2.Element dest = new org.jdom2.Element("dest");
            org.jdom2.Element CPF = new org.jdom2.Element("CPF");
            org.jdom2.Element CNPJdest = new org.jdom2.Element("CNPJ");
            org.jdom2.Element total = new org.jdom2.Element("total");
            org.jdom2.Element infAdic = new org.jdom2.Element("infAdic");

            // The order of addContent calls fixes the child order in the output: ide, emit, dest,
            // then total and infAdic.
            cFeCanc.addContent(infCFe);
            infCFe.setAttribute("chCanc", chaveConsulta);
            infCFe.addContent(ide);
            ide.addContent(CNPJide);
            ide.addContent(signAC);
            ide.addContent(numeroCaixa);
            infCFe.addContent(emit);
            infCFe.addContent(dest);
                    
            XMLOutputter xmloutputter;

            // dest gets content only for VersaoDadosEnt "0.06". An 11-character value goes into
            // CPF and a 14-character one into CNPJ. "NAO INFORMADO" removes dest entirely, and any
            // other length leaves it empty. For other versions dest is present and empty.
            if (this.pesquisarValor("CONFIGURACAO\\VersaoDadosEnt", 2, this.context).equals("0.06")) {

                String cpf = this.pesquisarValor("CONFIGURACAO\\CPF", 2, this.context);

                if (!(cpf.equals("NAO INFORMADO"))) {
                    if (cpf.length() == 11) {
                        dest.addContent(CPF);
                        CPF.setText(cpf);
                    } else if (cpf.length() == 14) {
                        dest.addContent(CNPJdest);
                        CNPJdest.setText(cpf);
                    }
                } else {
                    infCFe.removeContent(dest);
                }                
            }

            CNPJide.setText(this.pesquisarValor("IDENTIFICACAO_CFE\\CNPJ",2, this.context));
            signAC.setText(this.pesquisarValor("IDENTIFICACAO_CFE\\signAC",2, this.context));
            numeroCaixa.setText(this.pesquisarValor("IDENTIFICACAO_CFE\\numeroCaixa",2, this.context));
            infCFe.addContent(total);
            infCFe.addContent(infAdic);

            document.setRootElement(cFeCanc);
            xmloutputter = new org.jdom2.output.XMLOutputter();
            xmloutputter.setFormat(org.jdom2.output.Format.getCompactFormat()
                    .setLineSeparator(org.jdom2.output.LineSeparator.NONE).setOmitDeclaration(true).setExpandEmptyElements(true));

            return xmloutputter.outputString(document);

        } catch (TelleviaException e) {
            throw e;
        }
    }

    /**
     * Builds a fresh Layout, starts it with the configured printer and mode 0, then feeds it the
     * sale XML. The cancellation variant below differs only in passing 1 and calling
     * xmlCancelamento.
     */
    public void gerarArquivoFormatado_Sat(String documento, StringBuffer xml) {
        try {
            setObjLayout(new Layout());
            String impressora = this.pesquisarValor("CONFIGURACAO\\Impressora",2,this.context);
            this.getObjLayout().inicializaProcesso(impressora, documento, 0, this.context);
            this.getObjLayout().xmlVenda(xml, this.context);

        } catch (TelleviaException e) {
            throw e;
        }
    }

    public void gerarArquivoFormatadoCanc_Sat(String documento, StringBuffer xml) {
        try {
            setObjLayout(new Layout());
            String impressora = this.pesquisarValor("CONFIGURACAO\\Impressora",2,this.context);
            this.getObjLayout().inicializaProcesso(impressora, documento, 1, this.context);
            this.getObjLayout().xmlCancelamento(xml, this.context);

        } catch (TelleviaException e) {
            throw e;
        }
    }

    public void GerarXmlAuxiliar() throws TelleviaException {        
        try {            
            xmlAuxi.GerarXmlAuxiliar(this.context);
        } catch (TelleviaException e) {
            throw e;
        }
        
    }

    /**
     * Indices up to 7 first refresh indicesInfoEstSAT through preencherInfoRetSAT; higher ones
     * read the array as it stands. A TelleviaException becomes a generic error with erro 0 when
     * the index is below 8, otherwise a parameter error with erro -99. A non-numeric indice throws
     * NumberFormatException before the try.
     */
    public String retornarInfoEstendida(String indice) {
        int iRetorno;
        iRetorno = Integer.valueOf(indice);
        try {

            if (iRetorno <= 7) {
                preencherInfoRetSAT(this.context);
            }
            return indicesInfoEstSAT[iRetorno];
        }
        catch (TelleviaException e) {
            if(iRetorno < 8 && !indice.equals("")) {
                erro = 0;
                throw new TelleviaException(("Erro encontrado durante a execucao do metodo."));
            } else {
                erro = -99;
                throw new TelleviaException(("Parametro invalido ou ponteiro nulo de parametro"));
            }
        }
    }
    
    public int ConsultarStatusOperacional()
    {
        try {    
            return getObjSat().ConsultarStatusOperacional();            
        } catch (TelleviaException e) {
            throw e;
        }
    }
    
    /**
     * Walks the first insert keys, so chaves must hold at least insert entries. A result code of
     * 100, 101, 102, 109 or 150 deletes the local file named by the key, skipping null keys; any
     * other code sets erro to -1.
     */
    public void fnVerificaRetornoCont_SAT(int insert, int recusados, String[] chaves) {
        int i,j = 0;
        String[] mensagem = new String[insert];
        int erroID, erroDetect = 0;

        for (i = 0; i < insert; i++) {
            try {
                // The same retWS slot is read on every pass, so one code decides for every key.
                erroID = Integer.parseInt(retWS[9].toString());
                if (erroID == 100 || erroID == 101 || erroID == 102 || erroID == 109 || erroID == 150) {
                    
                    if (chaves[i] != null) {
                        //Se Documento foi autorizado e/ou recusado e/ou Contingencia
                        //Apagar Arquivo da Pasta Contingencia
                        fnApagarLocalArquivo(chaves[i], context);
                        
                    }
                    
                } else {
                    //SE Documento Nao Foi Autorizado
                       erro = -1;
                }
             
            } catch (TelleviaException e) {
                // A failing key is recorded as "key-message" and the loop moves on, so one failure
                // does not stop the deletions for the remaining keys.
                mensagem[erroDetect] = chaves[i] + "-" + e.getMessage();
                erroDetect += 1;
            }
        }

        if (erroDetect > 0) {
            String erros = "";
            for (j = 0; j < erroDetect; j++) {
                erros += mensagem[j] + "|";
            }
            // Arrays.toString prints all insert slots, unused ones as null; with insert 3 and one
            // failure the text ends "[key-message, null, null]".
            throw new TelleviaException("Alguma(s) nota(s) nao foram autorizada(s). Chave(s) de acesso(s) e retorno WS: " + Arrays.toString(mensagem));
        }

        return;
    }

    /**
     * Queries status only while the stored VersaoDadosEnt is empty or the placeholder "xx.xx";
     * with SatCr that query stores the version the device reports. Needs abrirComunicacao first.
     */
    public void fnVersaoDadosEnt_SAT_Tellevia() {
        String versaoDadosEnt = pesquisarValor("CONFIGURACAO\\VersaoDadosEnt", 2, this.context);
        if (fnTaVazio(versaoDadosEnt) || versaoDadosEnt.equals("xx.xx")) {
            this.ConsultarStatusOperacional();
        }

        return;

    }

    /**
     * Indices "1" to "6" each map to one stored value, which fnStringToChar copies into infoSAT
     * before returning 1. Example: "4" copies the stored chaveConsulta. A null lookup returns 0
     * and leaves infoSAT untouched, and any other index throws -99.
     */
    public int  fnInfoEstendida_SAT(String indice, char[] infoSAT)   {
        int retInfo;
        String resLerReg = "";

        try {

            if(indice.equals("1"))
            {
                resLerReg = pesquisarValor("IDENTIFICACAO_CFE\\nNF",2, this.context);
            }
            else if(indice.equals("2"))
            {
                resLerReg = pesquisarValor("IDENTIFICACAO_CFE\\nSerie",2, this.context);
            }
            else if(indice.equals("3"))
            {
                resLerReg = pesquisarValor("IDENTIFICACAO_CFE\\DataHoraEmissao",2, this.context);
            }
            else if(indice.equals("4"))
            {
                resLerReg = pesquisarValor("CONFIGURACAO\\chaveConsulta",2, this.context);
            }
            else if(indice.equals("5"))
            {
                resLerReg = pesquisarValor("PROD\\urlQRCode",2, this.context);
            }
            else if(indice.equals("6"))
            {
                resLerReg = pesquisarValor("IDENTIFICACAO_CFE\\vTotalCfe",2, this.context);
            }
            else
            {
                throw new TelleviaException(-99, "Erro encontrado: Indice invalido/nulo para InfoEstendida");
            }

            if (resLerReg != null)
            {
                fnStringToChar(resLerReg, infoSAT);
                return 1;
            }

            return 0;
        } catch (TelleviaException e) {
            throw e;
        }


    }

}
