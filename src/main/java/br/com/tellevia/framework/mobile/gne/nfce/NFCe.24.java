package br.com.tellevia.framework.mobile.gne.nfce;

import android.content.Context;

import br.com.tellevia.framework.mobile.exception.TelleviaException;
import br.com.tellevia.framework.mobile.gne.Utils;
import br.com.tellevia.framework.mobile.gne.imp.Tellevia;
import br.com.tellevia.framework.mobile.gne.imp.Tellevia_2100;
import br.com.tellevia.framework.mobile.gne.imp.Datec_350;
import br.com.tellevia.framework.mobile.gne.nfce.xml.Op_XmlConsulta;

import java.io.StringReader;
import java.util.HashMap;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;

public class NFCe extends Utils
{
    Layout objlay;
    /**
     * Entries set by fnValidarParamentrosImpressao and fnMensagemPromocional build up across
     * calls. They are cleared only at the end of a successful gerarArquivoFormatado_Nfce, so an
     * exception before that keeps them for the next note.
     */
    private HashMap<String, String> parametrosAdicionais = new HashMap<String, String>();
    private Context context;

    /**
     * Método: fnValidarParamentrosImpressao
     * Objetivo: Efetuar plicação de validação dos parâmetros
     * @param pertences (DELIMITADOS POR ;)
     * @return parâmetros preenchidos ou erro na validação
     * @exception na ocorrência de um problema
     */

    public String fnValidarParamentrosImpressao(String cImpressora, String cCaminhoXML, String cIDToken, int iCSC, 
                                                String cInfAdic, int iTipoNF, String cDadosEspecificos)
    {
        // 1 - Regras de parametros
        if (cIDToken.length() > 500 || cDadosEspecificos.length() > 500 || String.valueOf(iTipoNF).length() > 2
            || String.valueOf(iCSC).length() > 2 || cImpressora.trim().equals(""))
        {
            throw new TelleviaException("Erro no preenchimento dos parametros.");
        }

        if (iTipoNF < 1 || iTipoNF > 5)
             throw new TelleviaException("Valor iTipoNF apenas entre 1 e 5.");
        
        if (!cDadosEspecificos.trim().equals("")) 
        {
            // Faz uma quebra de todos os parâmetros que foram enviados através do pertence.
            for (String cParametros : cDadosEspecificos.split("\\;")) 
            {
                // Regra de trabalho dos demais campos.
                if (cParametros.toUpperCase().contains("VALORPGTO"))
                    parametrosAdicionais.put("VALORPGTO", cParametros.split("\\=")[1]);
                else if (cParametros.toUpperCase().contains("TROCO")) 
                {
                    parametrosAdicionais.put("TROCO", cParametros.split("\\=")[1]);
                    // The change value is also saved to the TrocoUltimaNFCe setting, not only to
                    // the in-memory parameters.
                    RegAlterarValor("CONFIGURACAO" + "\\" + "TrocoUltimaNFCe", cParametros.split("\\=")[1], 1, context);
                }
                else if (cParametros.toUpperCase().contains("TXTLIVRE"))
                    parametrosAdicionais.put("TXTLIVRE", cParametros.split("\\=")[1]);
                else if (cParametros.toUpperCase().contains("QTDLINHAS")) 
                {
                    parametrosAdicionais.put("QTDLINHAS", cParametros.split("\\=")[1]);
                }
                else if (cParametros.toUpperCase().contains("LEIIMP"))
                {
                    parametrosAdicionais.put("LEIIMP", cParametros.split("\\=")[1]);
                }
            }
        }

        // 2 - Verifica se o caminho do arquivo é em XML, ou se é uma representação em STRING.
        // Verifica alguns pontos, se tem ><, se é branco, ou se está OFFLINE
        if ((cCaminhoXML.trim().contains("><")) || (cCaminhoXML.trim().equals("")) || (cCaminhoXML.trim().equals("OFFLINE")))
            return cCaminhoXML;
        else
        {
            return fnVerificarPathArquivoXML(cCaminhoXML, 1, context);
        }
    }

    /**
     * Método: fnSeparaInformacaoCancelamento
     * Objetivo: Efetuar a separação das informações do XML de cancelamento
     * @param pertences (XML de cancelamento, xml de retorno, tipo de busca e as informações)
     * @return informações referente aos campos vindo do XML de retorno
     * @exception gerado na ocorrência de um problema
     */
    public int fnSeparaInformacaoCancelamento(String cXMLCancelamento, String cXMLRetorno, int iTipo,
                                              char[] cCNPJ, char[] cSerie, char[] cNumeroNota,
                                              char[] cChave, char[] cProtocolo, char[] cCodigoSituacao)
    {
        try
        {            
            // Types 1 and 2 are handled the same. The CNPJ and key come from the cancellation XML,
            // and the rest from the return XML.
            if (iTipo == 1 || iTipo == 2)
            {
                String cDados1, cDados2, cDados3, cDados4, cDados5, cDados6;

                cDados1 = fnRetornarValorTagXML(cXMLCancelamento, "NtfCnpjEmissor");
                cDados2 = fnRetornarValorTagXML(cXMLCancelamento, "ChaAcesso");
                cDados3 = fnRetornarValorTagXML(cXMLRetorno, "DocNumero");
                cDados4 = fnRetornarValorTagXML(cXMLRetorno, "DocSerie");
                cDados5 = fnRetornarValorTagXML(cXMLRetorno, "DocProtocolo");
                cDados6 = fnRetornarValorTagXML(cXMLRetorno, "SitCodigo");

                fnStringToChar(cDados1, cCNPJ);
                fnStringToChar(cDados2, cChave);
                fnStringToChar(cDados4, cSerie);
                fnStringToChar(cDados3, cNumeroNota);
                fnStringToChar(cDados5, cProtocolo);
                fnStringToChar(cDados6, cCodigoSituacao);

                return 1;
            }
            else
            {
                throw new TelleviaException(-1, "Erro ao efetuar leitura do XML de cancelamento");
            }
        }
        catch (TelleviaException err)
        {
            throw err;
        }
    }

    /**
     * Método: fnAvisoErro
     * Objetivo: Retornar o aviso de erro ou atenção
     * @param códigoRetorno
     * @param mensagem de retorno
     * @return códigoRetorno e mensagem de retorno
     * @exception gerado na ocorrência de um problema
     */
    public int fnAvisoErro(StringBuilder pCodigo, StringBuilder pMensagem)
    {
        try
        {
            // Both entries must be non-empty. Index 9 is returned as the code and index 5 as the
            // message.
            if (!fnTaVazio(retWS[9]) && !fnTaVazio(retWS[5]))
            {
                pCodigo.append(retWS[9]);
                pMensagem.append(retWS[5]);
                return 1;
            }
            else
                throw new TelleviaException(-1, "Erro ao retornar codigo e descricao");
        }
        catch (TelleviaException err)
        {
            throw err;
        }
    }

    /**
     * Método: fnVerificarRetornoContingencia
     * Objetivo: verificar retorno de contingência.
     * @param identificador da resposta do serviço
     * @return valor inteiro.
     * @exception gerado na ocorrência de um problema
     */
    public int fnVerificarRetornoContingencia(String pRetornoEnvio, String cXMLRetorno, String cLocalArquivo, int iTipo)
    {
        try
        {
            boolean bRetornoValido = false;
            int iRetornoValidacao = verificaCodigo(iTipo, cXMLRetorno);

            // Accepted statuses are 100, 101, 102, 105, 109 and 150. Statuses 105 and 150 return 3
            // and the rest return 1. Any other status throws -1 and keeps the files.
            if (iRetornoValidacao == 100 || iRetornoValidacao == 101 || iRetornoValidacao == 102 || iRetornoValidacao == 105
                || iRetornoValidacao == 109 || iRetornoValidacao == 150)
                bRetornoValido = true;

            if (bRetornoValido)
            {
                fnApagarLocalArquivo(cLocalArquivo, context);
                // The paired .ctgParam file is deleted together with the .ctg file.
                fnApagarLocalArquivo(cLocalArquivo.replace(".ctg", ".ctgParam"), context);
                
                if (iRetornoValidacao == 105 || iRetornoValidacao == 150)
                    return 3;
                else
                    return 1;
            }
            throw new TelleviaException(-1, "Erro encontrado: Erro ao executar o metodo"); // Erro
        }
        catch (TelleviaException err)
        {
            throw err;
        }
    }

    /**
     * Método: fnVerificarRetornoContingencia
     * Objetivo: verificar retorno de contingência.
     * @param identificador da resposta do serviço
     * @return valor inteiro.
     * @exception gerado na ocorrência de um problema
     */
    public int fnVerificarRetornoContingencia(int iQtdLinhas, int iTipo, String[] pRetornoEnvio, String[] cLocalArquivo, StringBuffer sTexto)
    {
        // The arrays must hold at least iQtdLinhas entries. A failing entry does not stop the
        // loop; its file name and message are collected instead.
        String[] cMensagemErro = new String[iQtdLinhas];
        int iAux04 = 0;
        int iReturn = 0;
        int iAux05 = -1;
        for (iAux04 = 0; iAux04 < iQtdLinhas; iAux04++) 
        {
            try
            {
                boolean bRetornoValido = false;
                int iRetornoValidacao = verificaCodigo(iTipo, pRetornoEnvio[iAux04]);

                if (iRetornoValidacao == 100 || iRetornoValidacao == 101 || iRetornoValidacao == 102
                    || iRetornoValidacao == 105
                    || iRetornoValidacao == 109 || iRetornoValidacao == 150)
                    bRetornoValido = true;

                if (bRetornoValido)
                {
                    fnApagarLocalArquivo(cLocalArquivo[iAux04], context);
                    fnApagarLocalArquivo(cLocalArquivo[iAux04].replace(".ctg", ".ctgParam"), context);
                    iAux05 = iRetornoValidacao == 105 || iRetornoValidacao == 150 ? 3 : 1;
                }
                else
                    throw new TelleviaException(-1, "Erro encontrado: Erro ao executar o metodo"); // Erro

            }
            catch (TelleviaException err)
            {
                cMensagemErro[iReturn] = cLocalArquivo[iAux04] + "-" + err.getMessage(); 
                iReturn ++; // controlador de erro
            }
        }

        if (iReturn > 0)
        {
            String cMensagem = "";

            for (iAux04 = 0; iAux04 < iReturn; iAux04++)
            {
                cMensagem += cMensagemErro[iAux04] + "|";
            }
            sTexto.append(cMensagem);
            sTexto.append("\n");
        }
        // This is the result of the last entry that succeeded (3 or 1), or -1 if none did. Errors
        // are appended to sTexto separated by '|' and ended with a newline.
        return iAux05;
    }

    /**
     * Método: fnRetornarInfoEstendida
     * Objetivo: retornar informações Estendidas.
     * @param indice da informação
     * @return valor e alteração de ponteiro
     * @exception gerado na ocorrência de um problema
     */
    public int fnRetornarInfoEstendida(String iIndice, char[] cInfo)
    {
        try
        {
            if (fnTaVazio(iIndice))
                throw new TelleviaException(-99, "Parametro invalido e/ou ponteiro nulo");

            try
            {
                int iValor = Integer.parseInt(iIndice);
                if (iValor < 1 || iValor > 12)
                    throw new TelleviaException(-99, "Parametro invalido e/ou ponteiro nulo");
            }
            catch (NumberFormatException err)
            {
                throw new TelleviaException(-99, "Parametro invalido e/ou ponteiro nulo");
            }

            String cRetorno;
            // Parsing again cannot fail here, because the check above already accepted the value
            // as 1 to 12.
            int iValor = Integer.valueOf(iIndice);

            // Slot 12 holds the latest return message, so it is always refilled. Other slots are
            // refilled only while they are still null.
            if (getInfoEstendida(iValor) == null || iValor == 12)
            {
                fnPreencherInfoEstendida();
            }

            cRetorno = getInfoEstendida(iValor);

            if (!fnTaVazio(cRetorno))
            {
                fnStringToChar(cRetorno, cInfo);
            }
            else
            {
                // Only slot 12 may legitimately be empty; an empty value in any other slot is
                // error -99.
                if (iValor != 12)
                {
                    throw new TelleviaException(-99, "Indice para InfoEstendida vazio");
                }
                else
                {
                    fnStringToChar("", cInfo);
                }
            }

            return 1;
        }
        catch (TelleviaException err)
        {
            throw err;
        }
    }

    /**
     * Método: fnPreencherInfoEstendida
     * Objetivo: preencher informações estendidas.
     * @param void
     * @return valor logico
     * @exception gerado na ocorrência de um problema
     */
    public int fnPreencherInfoEstendida()
    {
        String cFinalRotina;
        String cRetornoWebService = fnLerArquivoTexto("RetornoWS.xml", context);

        // A discard acknowledgement returns 1 at once, leaving every InfoEstendida slot as it was.
        if (cRetornoWebService.contains("Solicitação de descarte de documento recebido"))
        {
            return 1;
        }

        if (fnTaVazio(cRetornoWebService))
            throw new TelleviaException(-52, "Erro ao ler XML de retorno do webservice");

        cFinalRotina = fnRetornarValorTagXML(cRetornoWebService, "SitCodigo");

        // Status 100 fills slots 1 to 7, 9 and 12. Slots 8, 10 and 11 are not touched on this
        // path.
        if (cFinalRotina.equals("100"))
        {
            String cNumeroCupom = fnRetornarValorTagXML(cRetornoWebService, "DocNumero");
            setInfoEstendida(2, cNumeroCupom);

            String cChaveAcesso = fnRetornarValorTagXML(cRetornoWebService, "DocChaAcesso");
            setInfoEstendida(3, cChaveAcesso);

            String cProtocolo = fnRetornarValorTagXML(cRetornoWebService, "DocProtocolo");
            RegAlterarValor("NFCE" + "\\" + "ProtocoloAutorizacao", cProtocolo, 1, context);
            setInfoEstendida(4, cProtocolo);

            String cSerie = fnRetornarValorTagXML(cRetornoWebService, "DocSerie");
            setInfoEstendida(5, cSerie);

            String cDataHoraProtocolo = fnRetornarValorTagXML(cRetornoWebService, "DocDhAut");
            setInfoEstendida(6, cDataHoraProtocolo);

            String cDigestValue = fnRetornarValorTagXML(cRetornoWebService, "DocDigestValue");
            setInfoEstendida(7, cDigestValue);

            String cMensagemRetorno = fnRetornarValorTagXML(cRetornoWebService, "DscMsg");
            setInfoEstendida(12, cMensagemRetorno);

            // Recuperação das informações do arquivo de envio. Usado para buscar a tag total.
            String cEnvioWebService = fnLerArquivoTexto("EnvioWS.xml", context);

            if (fnTaVazio(cEnvioWebService))
                throw new TelleviaException(-52, "Erro ao ler XML de retorno do webservice");

            String cTotal = fnRetornarValorTagXML(cEnvioWebService, "total");
            // vNF and vTotTrib are read from within the total section of the sent XML only.
            String cValorTotal = fnRetornarValorTagXML(cTotal, "vNF");
            setInfoEstendida(1, cValorTotal);

            String cValorTributos = fnRetornarValorTagXML(cTotal, "vTotTrib");
            setInfoEstendida(9, cValorTributos);

        }
        else if (cFinalRotina.equals("101"))
        {
            setInfoEstendida(1, "");
            setInfoEstendida(2, "");
            setInfoEstendida(3, "");
            setInfoEstendida(4, "");
            setInfoEstendida(5, "");
            setInfoEstendida(6, "");
            setInfoEstendida(7, "");
            setInfoEstendida(8, "");
            setInfoEstendida(10, "");
            setInfoEstendida(11, "");
            setInfoEstendida(12, "");

            String cProtoloCancelamento = fnRetornarValorTagXML(cRetornoWebService, "DocProtocolo");
            setInfoEstendida(9, cProtoloCancelamento);
        }
        else
        {
            // Verificar o motivo da falha e executar a exception correspondente
            int iCodigo = cRetornoWebService.indexOf("Codigo=");
            int iCodigoHardcode = cRetornoWebService.indexOf(";");

            if (iCodigo != -1 && iCodigoHardcode != -1)
            {
                // 7 is the length of "Codigo=". The end is the first ';' anywhere in the response,
                // so this relies on the Codigo field appearing before any other ';'.
                int iCodigoRetorno = fnTrataRetornoNFCe(cRetornoWebService.substring(iCodigo + 7, iCodigoHardcode));
                int iDescricao = cRetornoWebService.indexOf("Descricao=");
                int iDescricaoFim = cRetornoWebService.indexOf(";", iDescricao);

                if (iDescricao != -1 && iDescricaoFim != -1)
                {
                    // 10 is the length of "Descricao=". Without a Codigo or Descricao field
                    // nothing is thrown, and the method goes on to the PDF step and returns 1.
                    String cDescricao = cRetornoWebService.substring(iDescricao + 10, iDescricaoFim);
                    throw new TelleviaException(iCodigoRetorno, cDescricao);
                }
            }
        }

        if (pesquisarValor("CONFIGURACAO" + "\\" + "SalvarXMLPDF", 1, context).equals("1"))
        {
            String cMensagemResposta = fnRetornarValorTagXML(cRetornoWebService, "DocXMLBase64");
            String[] cTratarNomePropriedades = XmlBase64ParaUtf_Completo(cMensagemResposta, context);

            // Entry 2 of the result is the file name base and entry 0 the content. No PDF is made
            // when the name is null.
            if (cTratarNomePropriedades[2] != null)
            {
                gerarPdf(cTratarNomePropriedades[0], cTratarNomePropriedades[2] + "_XML", context);
            }
        }
        return 1;
    }

    /**
     * Método: fnRetornarEstadoNFCe
     * Objetivo: Retornar o estado da nota
     * @param void
     * @return valor do estado da nota
     * @exception gerado na ocorrência de um problema
     */
    public int fnRetornarEstadoNFCe()
    {
        try
        {
            // A non-numeric stored state throws NumberFormatException, which this catch does not
            // translate.
            return Integer.valueOf(pesquisarValor("CONFIGURACAO" + "\\" + "EstadoCFe", 1, context));
        }
        catch (TelleviaException err)
        {
            throw new TelleviaException(-1, "Erro ao verificar estado da nota");
        }
    }

    /**
     * Método: fnGerarConsulta
     * Objetivo: Gerar o XML de consulta de NFCe
     * @param String tipo, String data inicial, String data final String serie String chave
     * @return String
     * @exception gerado na ocorrência de um problema
     */
    public String fnGerarConsulta(String cTipoFiltro, String cDataInicial, String cDataFinal, String pSerie, String pChave,
                                  int iOpcaoOperacao)
    {
        String cConsultaXML = "";

        Op_XmlConsulta objConsultaNFCe = new Op_XmlConsulta();

        // Preenchimento dos dados que são recuperados através do XML
        try
        {
            String cEmitenteCNPJ = pesquisarValor("EMIT" + "\\" + "CNPJ", 1, context);
            String cTipoAmbiente = pesquisarValor("CONFIGURACAO" + "\\" + "TipoAmbiente", 1, context);

            // Chama o tratamento dependendo do tipo
            if (cTipoFiltro.equals("DATA"))
            {
                // Verifica se as datas foram informadas
                if (cDataInicial.trim().isEmpty() || cDataFinal.trim().isEmpty())
                    throw new TelleviaException(-99,
                        "Para consulta por DATA deve ser informado valor da data inicial e final do intervalo de pesquisa");

                // Converte a data de ddMMyyyy para yyyy-MM-dd com horário
                cDataInicial = cDataInicial.substring(4, 8) + "-" + cDataInicial.substring(2, 4) + "-" + cDataInicial.substring(0, 2) + "T00:00:01";
                cDataFinal = cDataFinal.substring(4, 8) + "-" + cDataFinal.substring(2, 4) + "-" + cDataFinal.substring(0, 2) + "T23:59:59";

                cConsultaXML = objConsultaNFCe.preencherXmlConsultaNFCe("NFCe", "0", "0", "0", "", cDataInicial, cDataFinal, cEmitenteCNPJ, cTipoAmbiente, context);
            }
            else if (cTipoFiltro.equals("CHAVE"))
            {
                // Verifica se a chave de acesso foi informada.
                if (pChave.trim().isEmpty()) // Se não houver chave de acesso correspondente um erro será gerado.
                    throw new TelleviaException(-99, "Para consulta por CHAVE DE ACESSO deve ser informado a chave de acesso");
                else // Caso tenha efetua a preparação da consulta por meio da chave de acesso
                {        
                    cConsultaXML = objConsultaNFCe.preencherXmlConsultaNFCe("NFCe", "0", "0", "0", pChave, "", "", cEmitenteCNPJ, cTipoAmbiente, context);
                }
            }
            else if (cTipoFiltro.equals("NUM"))
            {
                // Verifica se o número inicial, o final e a série foram informados.
                if (cDataInicial.trim().isEmpty() || cDataFinal.trim().isEmpty() || pSerie.trim().isEmpty())
                    throw new TelleviaException(-99,
                    "Para consulta por NUM deve ser informado valor inicial, final e a serie a consultar");
                else // Caso tenha efetua a preparação da consulta por meio do número e da série
                {
                    // For NUM, cDataInicial and cDataFinal carry the first and last note numbers,
                    // not dates.
                    cConsultaXML = objConsultaNFCe.preencherXmlConsultaNFCe("NFCe", cDataInicial, cDataFinal, pSerie, "", "", "", cEmitenteCNPJ, cTipoAmbiente, context);
                }

            }
            else
            {
                // Any other filter value sends a query with no range and an empty series.
                cConsultaXML = objConsultaNFCe.preencherXmlConsultaNFCe("NFCe", "0", "0", "", "", "", "", cEmitenteCNPJ, cTipoAmbiente, context);
            }
            return cConsultaXML;
        }
        catch (TelleviaException err)
        {
            throw err;
        }
    }

    /**
     * Método: fnConsultarContingencia
     * Objetivo: Procurar o XML de contingência pela chave ou pelo número e série
     * @param String numero String serie String chave
     * @return String
     * @exception gerado na ocorrência de um problema
     */
    public String fnConsultarContingencia(String cNumero, String cSerie, String cChave)
    {
        try
        {
            String[] cDados = procuraDescripto(0, ".ctg").get(0);
            String cXML;
            
            SAXBuilder builder = new SAXBuilder();

            for (int i = 0; i < cDados.length; i++)
            {
                // Verificando se a String tem algum lixo.
                cXML = cDados[i].trim().replace("\r", "").replace("\n", "");

                Element rootNode = builder.build(new StringReader(cXML)).getRootElement();
                // The first child of the root is taken as the infNFe element.
                Element xInfNFe = (Element)rootNode.getChildren().get(0);
                
                // JDOM's Attribute.toString gives the form [Attribute: Id="..."], so these
                // replaces strip that wrapper and the "NFe" prefix, leaving the bare access key. A
                // cChave given with the "NFe" prefix never matches.
                String cInfNFe_ID = xInfNFe.getAttribute("Id").toString().replace("NFe", "").replace("[Attribute: Id=\"", "")
                    .replace("\"]", "");
                // These offsets follow the access key layout: characters 22 to 24 hold the series
                // and 25 to 33 the note number. Integer.valueOf drops leading zeros, so
                // "000000123" matches a cNumero of "123".
                int iCodigo = Integer.valueOf(cInfNFe_ID.substring(25, 34));
                int iSerie = Integer.valueOf(cInfNFe_ID.substring(22, 25));

                if (cInfNFe_ID.equals(cChave))
                {
                    return cXML;
                }

                // Matching by number needs both number and series. A non-numeric cNumero or cSerie
                // throws NumberFormatException, and the catch below turns it into TelleviaException
                // -1.
                if (!cNumero.isEmpty() && !cSerie.isEmpty() && iCodigo == Integer.valueOf(cNumero).intValue()
                    && iSerie == Integer.valueOf(cSerie).intValue())
                {
                    return cXML;
                }
            }
            // null means no stored contingency XML matched the key or the number and series.
            return null;
        }
        catch (Exception err)
        {
            throw new TelleviaException(-1, err.getMessage());
        }
    }

    /**
     * Método: fnUrlQrCode
     * Objetivo: retornar url do QRCODE.
     * @param ponteiro que receberá o retorno
     * @return valor inteiro
     * @exception gerado na ocorrência de um problema
     */
    public int fnUrlQrCode(char[] cURL)
    {
        try
        {
            int iRetorno = retornarValorTag("NFCE" + "\\" + "urlQRCode", cURL, 1, context);

            if (iRetorno == 1)
                return iRetorno;
            else
                throw new TelleviaException(iRetorno, "Erro ao retornar URL do QRCODE");
        }
        catch (TelleviaException err)
        {
            throw err;
        }
    }

    /**
     * Método: fnMensagemPromocional
     * Objetivo: armazenar as mensagens de contingência e promocional.
     * @param mensagem de contingência e mensagem promocional
     * @return valor inteiro
     * @exception gerado na ocorrência de um problema
     */
    public int fnMensagemPromocional(String cMensagemContingencia, String cMensagemPromocional)
    {
        try
        {
            if (cMensagemContingencia.equals("") && cMensagemPromocional.equals(""))
                throw new TelleviaException(-99, "Pelo menos um parametro deve ser preenchido");

            // A message longer than 5000 characters is dropped without error.
            if (!cMensagemContingencia.equals("") && cMensagemContingencia.length() >= 1 && cMensagemContingencia.length() <= 5000)
                parametrosAdicionais.put("MSGCONT", cMensagemContingencia);

            if (!cMensagemPromocional.equals("") && cMensagemPromocional.length() >= 1 && cMensagemPromocional.length() <= 5000)
                parametrosAdicionais.put("MSGPROMO", cMensagemPromocional);

            return 1;
        }
        catch (TelleviaException err)
        {
            // The validation error is thrown again with code -100 instead of -99.
            throw new TelleviaException(-100, err.getMessage());
        }
    }

    /**
     * Método: fnStatusImpressora
     * Objetivo: Identificar status da impressora
     * @param pertences (impressora e status)
     * @return inteiro
     * @exception gerado na ocorrência de um problema
     */
    public int fnStatusImpressora(String status, String modelo_impressora)
    {
        HashMap<String, String> map;

        // Escolhe a classe da impressora conforme o modelo informado
        map = (modelo_impressora.equals("TELLEVIA") ? new Tellevia(context)
            : (modelo_impressora.equals("DATEC250") || modelo_impressora.equals("DATEC350")) ? new Datec_350(context)
            : modelo_impressora.equals("DARUMADR2100") ? new Tellevia_2100(context) : null).identificaStatus(status);

        int iRetorno = 0;
        // Only an operational printer starts from 1. Low paper changes that to -49, and only when
        // the printer is operational. No paper gives -51 in every case.
        if (map.get("IMP").equals("OPERACIONAL"))
            iRetorno = 1;

        if (map.get("PAPEL") != null && map.get("PAPEL").equals("POUCO") && iRetorno != 0)
            iRetorno = -49;

        if (map.get("PAPEL") != null && map.get("PAPEL").equals("SEM"))
            iRetorno = -51;
        return iRetorno;
    }

    /**
     * Método: fnSepararInfoContingenciaUnit
     * Objetivo: Separar os dados de contingência para um especifico XML
     * @param pertences
     * @return inteiro
     * @exception gerado na ocorrência de um problema
     */ 
    public int fnSepararInfoContingenciaUnit(String XmlEntrada, char[] cCNPJ, char[] cSerie, char[] cNumero, char[] cProtocolo,
                                             char[] cXMLChave, char[] cCodigoSituacao)
    {
        String cCNPJAux = pesquisarValor("EMIT" + "\\" + "CNPJ", 1, context);
        String cSerieAux = fnRetornarValorTagXML(XmlEntrada, "DocSerie");
        String cNumeroAux = fnRetornarValorTagXML(XmlEntrada, "DocNumero");
        String cProtocoloAux = fnRetornarValorTagXML(XmlEntrada, "DocProtocolo");
        String cChaveAux = fnRetornarValorTagXML(XmlEntrada, "DocChaAcesso");
        String cCodigoSituacaoAux = fnRetornarValorTagXML(XmlEntrada, "SitCodigo");

        // An empty value leaves the target array as it was.
        if (!fnTaVazio(cCNPJAux))
            fnStringToChar(cCNPJAux, cCNPJ);

        if (!fnTaVazio(cSerieAux))
            fnStringToChar(cSerieAux, cSerie);

        if (!fnTaVazio(cNumeroAux))
            fnStringToChar(cNumeroAux, cNumero);

        if (!fnTaVazio(cProtocoloAux))
            fnStringToChar(cProtocoloAux, cProtocolo);

        if (!fnTaVazio(cChaveAux))
            fnStringToChar(cChaveAux, cXMLChave);

        if (!fnTaVazio(cCodigoSituacaoAux))
            fnStringToChar(cCodigoSituacaoAux, cCodigoSituacao);

        return 1;
    }

    public void gerarArquivoFormatado_Nfce(String cPathNFe, String cFormatoImpressao, StringBuffer cLayout, String IMPRESSORA, String CINDICE, int extrato)
    {
        try
        {
            objlay = new Layout();
            objlay.inicializaProcesso(IMPRESSORA, cPathNFe, "", cFormatoImpressao, context);
            
            int modelo = Integer.valueOf(objlay.retIde.get(7));
            
            // Model 9 builds two layouts, the second with the last flag true, separated by a
            // dashed line. The PDF below follows the same rule but has no separator.
            if(modelo == 9){
                objlay.fnGerarLayoutNFCe(cLayout, parametrosAdicionais, extrato, false, context);
                cLayout.append("\n------------------------------------------------\n");
                objlay.fnGerarLayoutNFCe(cLayout, parametrosAdicionais, extrato, true, context);
            }else{
                objlay.fnGerarLayoutNFCe(cLayout, parametrosAdicionais, extrato, false, context);
            }
            
             // The old file is deleted before writing, so ultimaDanfe.bin always holds only the
             // latest layout.
             apagarArquivo("ultimaDanfe" + ".bin", context);
             // Gerar arquivo formatado.
             gerarArquivo(String.valueOf(cLayout), "ultimaDanfe" + ".bin" , context);
             
             // Salvar em PDF, caso exista solicitação
             if (pesquisarValor("CONFIGURACAO" + "\\" + "SalvarDanfePDF", 1, context).equals("1"))
             {
                 StringBuffer sLayoutPDF = new StringBuffer();
                 String cChaveNFE = pesquisarValor("NFCE" + "\\" + "ChaveAcesso", 1, context);
                 String cQRCode = pesquisarValor("NFCE" + "\\" + "urlQRCode", 1, context);
                 
                 if(modelo == 9){
                     objlay.fnGerarLayoutNFCePDF(sLayoutPDF, parametrosAdicionais, extrato, false, context);
                     objlay.fnGerarLayoutNFCePDF(sLayoutPDF, parametrosAdicionais, extrato, true, context);
                 }else{
                     objlay.fnGerarLayoutNFCePDF(sLayoutPDF, parametrosAdicionais, extrato, false, context);
                 }
                 
                 String cNomeArquivo = cChaveNFE + "_DANFE";
                 
                 gerarPdf(sLayoutPDF.toString(), cNomeArquivo, cQRCode, modelo, context);
             }
             // The reset happens only after the layout and PDF steps have succeeded.
             parametrosAdicionais = new HashMap<String, String>();
        }
        catch (TelleviaException err)
        {
            throw err;
        }
    }

    public String gerarQRCodeNFCe(String cPathNFCe, String cCSCToken, String cCSCCodigo, String cCaminhoImpressora)
    {
        try
        {
            objlay = new Layout();

            // Verifica o código de retorno do webservice
            if (retWS[9].equals("100") || retWS[9].equals("101") || retWS[9].equals("102") || retWS[9].equals("105")
                || retWS[9].equals("109") || retWS[9].equals("150"))
            {
                int pId = objlay.inicializaProcesso(cCaminhoImpressora, cPathNFCe, cCSCToken, cCSCCodigo, context);

                return objlay.gerarQRCodeXMl(pId, context);
            }
            else
                throw new TelleviaException(-1, "Erro ao gerar QRCODE");

        }
        catch (TelleviaException err)
        {
            throw err;
        }
    }

    /**
     * Método: gerarArquivoFormatadoPDF_Nfce
     * Objetivo: Gerar o layout do cupom sem formatação para o PDF
     * @param caminho do XML de entrada
     * @param formato de impressão
     * @param buffer que receberá os dados
     * @return cupom gerado
     * @exception: gerado na ocorrência de um problema
     */
    public String gerarArquivoFormatadoPDF_Nfce(String cPathNFE, String cFormatoImpressao, StringBuffer sLayout)
    {
        try
        {
            objlay = new Layout();
            int pId = objlay.inicializaProcesso("TELLEVIA", cPathNFE, "", cFormatoImpressao, context);

            String sRetorno;

            sRetorno = objlay.xmlVendaSemFormatacao(sLayout, 1, pId, parametrosAdicionais, context);

            // An empty result is treated as a failure and reported as -1.
            if (sRetorno.isEmpty())
                throw new TelleviaException(-1, "Erro ao gerar PDF");

            return sRetorno;
        }
        catch (TelleviaException err)
        {
            throw err;
        }
    }

    public int cancelarNFCe(String cNumeroNFCe, String cSerie, String cChave, String cProtocolo, StringBuffer cLayout, String IMPRESSORA,
                            boolean extrato)
    {

        String campo[] = new String[4];

        campo[0] = cNumeroNFCe;
        campo[1] = cSerie;
        campo[2] = cChave;
        campo[3] = cProtocolo;

        // verificar quantidade de campos preenchidos
        int n;

        int campoVazio = 0;
        int campoCheio = 0;
        for (n = 0; n < 4; n++)
        {

            if (fnTaVazio(campo[n]))
                campoVazio++;
            else
                campoCheio++;

        }

        objlay = new Layout();
        objlay.inicializaProcesso(IMPRESSORA, context);

        if (extrato == false)
        {

            // Without an extrato, 3 or 4 filled fields use the arguments, and no filled fields use
            // the stored last note.
            if (campoCheio == 4 || campoCheio == 3)
                objlay.fnGerarLayoutCancelamentoNFCe(cLayout, cNumeroNFCe, cSerie, cChave, cProtocolo, false, context);
            else if (campoVazio == 4)
            {
                String cNNF = pesquisarValor("IDE" + "\\" + "nNF", 1, context);
                String cSerie1 = pesquisarValor("IDE" + "\\" + "Serie", 1, context);
                String cProtocoloA = pesquisarValor("NFCE" + "\\" + "ProtocoloAutorizacao", 1, context);
                String cChaveA = pesquisarValor("NFCE" + "\\" + "ChaveAcesso", 1, context);
                objlay.fnGerarLayoutCancelamentoNFCe(cLayout, cNNF, cSerie1, cChaveA, cProtocoloA, false, context);
                if (cLayout.length() == 0)
                    throw new TelleviaException(-1, "Erro ao gerar layout de impressao de cancelamento");
            }
            else
                throw new TelleviaException(-99, "Favor preencher os parametros corretamente");
        }
        else
        {
            // With an extrato, 2 or 3 filled fields use the arguments and the protocol is never
            // passed. Here 1 or 4 filled fields produce no layout and no exception.
            if (campoCheio == 3 || campoCheio == 2)
            {
                objlay.fnGerarLayoutCancelamentoNFCe(cLayout, cNumeroNFCe, cSerie, cChave, "", true, context);
            }
            else if (campoVazio == 4)
            {
                String cNNF = pesquisarValor("IDE" + "\\" + "nNF", 1, context);
                String cSerie1 = pesquisarValor("IDE" + "\\" + "Serie", 1, context);
                String cChaveA = pesquisarValor("NFCE" + "\\" + "ChaveAcesso", 1, context);
                objlay.fnGerarLayoutCancelamentoNFCe(cLayout, cNNF, cSerie1, cChaveA, "", true, context);
                if (cLayout.length() == 0)
                    throw new TelleviaException(-1, "Erro ao gerar layout de impressao de cancelamento");
            }
        }

        // Salvar em PDF, caso exista solicitação
        if (pesquisarValor("CONFIGURACAO" + "\\" + "SalvarDanfePDF", 1, context).equals("1"))
        {
            StringBuffer sLayoutPDF = new StringBuffer();
            String cCNPJEmit = pesquisarValor("EMIT" + "\\" + "CNPJ", 1, context);
            // The name and the PDF layout use the arguments as given, even when the printed layout
            // used the stored values.
            String cNomeArquivo = cCNPJEmit + cNumeroNFCe + cSerie + "_DANFE";

            objlay.fnGerarLayoutCancelamentoNFCePDF(sLayoutPDF, cNumeroNFCe, cSerie, cChave, cProtocolo, extrato, context);
            gerarPdf(sLayoutPDF.toString(), cNomeArquivo, "", 5, context);
        }

        apagarArquivo("ultimaDanfe" + ".bin", context);
        // Gerar arquivo formatado.
        gerarArquivo(String.valueOf(cLayout), "ultimaDanfe" + ".bin", context);

        return 1;
    }

    public String[] trataLayoutNonus(String info)
    {
        int inDetalhe = 0;
        int inFinal = 0;

        String[] inconcistencia = new String[4];

        // Primeira parte: do início até o QR Code.
        inDetalhe = info.indexOf("QR Code");
        // "QR Code" is 7 characters long, so the first part ends just after that marker.
        inconcistencia[0] = info.substring(0, inDetalhe + 7);

        inFinal = info.indexOf("--------------------------");

        if (inFinal != -1)
        {
            // Pula a linha separadora e a quebra de linha que a segue.
            inFinal += 27;

            String segundaParte = info.substring(inFinal);
            // The third part ends just after the next "QR Code" marker, and the fourth part holds
            // everything after it.
            int inQrCode = segundaParte.indexOf("QR Code") + 7;

            inconcistencia[2] = segundaParte.substring(0, inQrCode);
            inconcistencia[3] = segundaParte.substring(inQrCode);
        }
        else
        {
            inFinal = info.length();
        }

        // The middle part runs from the end of the first part up to the separator, or to the end
        // of the text when there is none, with any separator text removed. Without a separator,
        // entries 2 and 3 stay null.
        inconcistencia[1] = info.substring(inconcistencia[0].length(), inFinal).replace("--------------------------", "");

        return inconcistencia;
    }
}
