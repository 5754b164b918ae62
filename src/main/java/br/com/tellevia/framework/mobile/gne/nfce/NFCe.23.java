package br.com.tellevia.framework.mobile.gne.nfce;

import android.content.Context;

import br.com.tellevia.framework.mobile.exception.TelleviaException;
import br.com.tellevia.framework.mobile.gne.Utils;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

public class NFCe extends Utils {

	private Context context;

	/**
	 * <b>Gera o QRCode para a NFC-e</b>
	 * <p>
	 * Metodo que gera o QRCode para a NFC-e a partir do XML
	 * <p>
	 * @param p_strXML O XML referente a MENSAGEM da NFC-e
	 * @return String contento a tag <b>\<infNFeSupl\>\<qrCode\>\</infNFeSupl\></b>
	 **/
	public String fnGerarQRCodeNT2(String p_strXML) {

		String strSenderPath = "";
		String strChavePath = "";
		String strSender = "";
		String strChave = "";

		String UF = pesquisarValor("EMIT\\ENDEREMIT\\UF", 1, context);
		
		// Identifica se eh ambiente de producao ou homologacao [ tpAmb = 1 -> Producao | demais -> Homologacao ]
		String tpAmb = fnRetornarValorTagXML(p_strXML, "tpAmb");

		if(tpAmb.equals("1")){
			strSenderPath = "URLS\\" + UF + "\\Producao";
			strChavePath = "URLS\\" + UF + "\\ChaveConsultaProducao";
		} else {
			strSenderPath = "URLS\\" + UF + "\\Homologacao";
			strChavePath = "URLS\\" + UF + "\\ChaveConsultaHomologacao";
		}

		// Obtem o endereco do webservice de envio
		strSender = pesquisarValor(strSenderPath, 1, context);

		// Obtem o endereco do webservice de consultaChave
		strChave = pesquisarValor(strChavePath, 1, context);

		String chaveAcesso = pesquisarValor("NFCE\\ChaveAcesso", 1, context);

		//  Identifica se eh contingencia offLine ou n [ tpEmis do XML = 9 -> eh contingencia ]
		String tpEmis = fnRetornarValorTagXML(p_strXML, "tpEmis");
		
		String strQRCode = chaveAcesso + "|2|" + tpAmb; 
		
		String strSubstring;
		String vNF;
		String digVal;
		
		// Se for contingencia offLine
		if (tpEmis.equals("9")){
			// Obtem o dia da data de emissao
			strSubstring = fnRetornarValorTagXML(p_strXML, "dhEmi").substring(8, 10);

			// Obtem o valor total
			vNF = fnRetornarValorTagXML(fnRetornarValorTagXML(p_strXML, "total"), "vNF");

			// Obtem o digest value do XML
			digVal = tratarDigValue(p_strXML);

			// Salva no infoEstendida para posterior verificacao
			setInfoEstendida(7, digVal);

			String digTratado = "";
			digTratado = String.format("%040x", new BigInteger(digVal.getBytes()));

			// Monta o QRCode
			strQRCode += "|" + strSubstring + "|" + vNF + "|" + digTratado;
		}

		// Obtem o CSCIdToken [ idToken ]
		String idToken = pesquisarValor("CONFIGURACAO\\IdToken", 1, context);

		// Obtem o CSC [ token ]
		String hashCSC = pesquisarValor("CONFIGURACAO\\Token", 1, context);

		String idTokenTratado = Integer.parseInt(idToken)+"";

		strQRCode = strQRCode + "|" + idTokenTratado;
		String strUrl = strSender + "?p="+strQRCode;

		strQRCode += hashCSC;

		String strSHA1 = "";

		// Tenta realizar o calculo SHA1
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			md.update(strQRCode.getBytes());
			byte[] digest = md.digest();

			String hex = "";
			for (int i = 0; i < digest.length; i++) {
				hex = Integer.toHexString(0xFF & digest[i]);

				if (hex.length() == 1){
					hex = "0" + hex;
				}

				strSHA1 = strSHA1 + hex.toUpperCase();
			}
		} 
		catch (NoSuchAlgorithmException e) {
			throw new TelleviaException(-1, "Erro encontrado: Erro ao gerar hash do QRCode");
		}

		strQRCode = strUrl + "|"+ strSHA1;

		RegAlterarValor("NFCE\\urlQRCode", strQRCode, 1, context);
		
		// Monta a tag infNFeSupl conforme a versao da NT
		int VersaoNT = Integer.parseInt(pesquisarValor("CONFIGURACAO\\NT\\VersaoNT", 1, context));
		if(VersaoNT >= 400){
			strQRCode = "<infNFeSupl><qrCode><![CDATA["+strQRCode+"]]></qrCode><urlChave>" + strChave + "</urlChave></infNFeSupl>";
		}
		else{
			strQRCode = "<infNFeSupl><qrCode><![CDATA["+strQRCode+"]]></qrCode></infNFeSupl>";
		}
		return(strQRCode);
	}


	public int fnVerificarSeries(String p_tipoSerie, String p_strSerie){
		
		String strRangeCtg;
		int iSerie, iRangeInicial, iRangeFinal;
		
		try
		{
			if(fnTaVazio(p_strSerie))
				throw new TelleviaException(-99, "Erro encontrado: Numero serie/serie contingencia invalido/nulo");

			strRangeCtg = pesquisarValor("NFCE\\RangeCtg", 1, context);
			if(fnTaVazio(strRangeCtg) || !strRangeCtg.contains(";"))
				throw new TelleviaException(-99, "Erro encontrado: Tag RangeCtg com valor "+strRangeCtg+" invalido/nulo");
			
			iSerie = Integer.valueOf(p_strSerie);
			iRangeInicial = Integer.valueOf(strRangeCtg.split("\\;")[0]);
			iRangeFinal = Integer.valueOf(strRangeCtg.split("\\;")[1]);
			
			if(iRangeInicial > iRangeFinal)
				throw new TelleviaException(-99, "Erro encontrado: RangeCtg com valor inicial ["+iRangeInicial+"] maior que valor final ["+iRangeFinal+"]");
			
			if(p_tipoSerie.equals("Serie")){
				if(iSerie >= iRangeInicial && iSerie <= iRangeFinal)
					throw new TelleviaException(-124, "Erro encontrado: Numero "+p_strSerie+" invalido para serie [Deve ser cofigurado fora do Range de "+iRangeInicial+" a "+iRangeFinal+"]");
			}
			else{
				if(iSerie < iRangeInicial || iSerie > iRangeFinal)
					throw new TelleviaException(-125, "Erro encontrado: Numero "+p_strSerie+" invalido para serie de contingencia [Range de "+iRangeInicial+" a "+iRangeFinal+"]");
			}
			
			return 1;
		}
		catch (TelleviaException tellevia)
		{
			throw tellevia;
		}
	}


	public int fnAtualizarSerieNNF(String p_strParametro, String p_strSerie, String p_strRetWeb){

		String strDocNumero;
		String strDocSerie;
		String proxStrDocNumero;
		int iValorDocNumero;
		try
		{
			if(fnTaVazio(p_strRetWeb))
				throw new TelleviaException(-14, "Erro encontrado: Webservice sem retorno para consulta");

			// Obtem o valor de <DocNumero>
			strDocNumero = fnRetornarValorTagXML(p_strRetWeb, "DocNumero");
			
			// Obtem o valor de <DocSerie>
			strDocSerie = fnRetornarValorTagXML(p_strRetWeb, "DocSerie");
			if(!fnTaVazio(strDocSerie))
				p_strSerie = strDocSerie;
			
			if(fnTaVazio(strDocNumero))
				throw new TelleviaException(-99, "Erro encontrado: Tag <DocNumero> nao encontrada no retorno do webservice ["+p_strRetWeb+"]");

			// Tratamento do valor do nNF
			iValorDocNumero = Integer.valueOf(strDocNumero);

			// Obtem o proximo numero da nNF
			proxStrDocNumero = String.valueOf(iValorDocNumero + 1);

			if(p_strParametro.equals("Serie")){
				RegAlterarValor("IDE\\nNF", proxStrDocNumero, 1, context);
				return RegAlterarValor("IDE\\Serie", p_strSerie, 1, context);	
			}
			else{
				RegAlterarValor("IDE\\ctgNNF", proxStrDocNumero, 1, context);
				return RegAlterarValor("IDE\\ctgSerie", p_strSerie, 1, context);	
			}
		}
		catch (TelleviaException tellevia)
		{
			throw tellevia;
		}
	}

	/**
	 * <b>Realiza o descarte/substituicao de uma nota</b>
	 * <p>
	 * Metodo que consulta o arquivo .tmp, quando for contingencia offLine, e faz o preenchimento da tag pricipal substitui&ccedil;ao
	 * <p>
	 * A tag do webservice tem o seguinte formato
	 * <p>
	 * <b>CNPJ_emit</b>: CNPJ do emitente da Nota no qual se deseja realizar o descarte. [Tamanho: 14]
	 * <p>
	 * <b>nNF</b>: Número da Nota no qual se deseja realizar o descarte. [Tamanho: 9]
	 * <p>
	 * <b>serie</b>: Série da Nota no qual se deseja realizar o descarte. [Tamanho: 3]
	 * <p>
	 * <b>Exemplo de string</b> <SubstituirDocumento><CNPJ_emit>00000000000000</CNPJ_emit><nNF>1</nNF><serie>1</serie></SubstituirDocumento>
	 * <p>
	 * @return Retorna o XML referente a tag <b>SubstituirDocumento</b>, o conteudo do arquivo .tmp ou vazio
	 **/
	public String fnRetornarDescarteSubstituicao(){

		try{

			ArrayList<byte[]> arquivoCont = new ArrayList<byte[]>();
			String[] tmpInfo = null;
			String strDescarte = "";
			String NNFSubst, SerieSubst;
			String strCNPJ;

			tmpInfo = lerArquivosMesmaExt(".tmp", arquivoCont, context);
			strCNPJ = pesquisarValor("EMIT\\CNPJ", 1, context);

			NNFSubst = getNNFSubstituicao();
			SerieSubst = getSerieSubstituicao();

			// Faz a verificacao de alguma NFe foi informada via parametro pelo usuario
			if(!fnTaVazio(NNFSubst) && !fnTaVazio(SerieSubst)){

				// Realiza a montagem da strDescarte
				strDescarte = "<SubstituirDocumento>" +
						"<CNPJ_emit>"+strCNPJ+"</CNPJ_emit>"+
						"<nNF>"+NNFSubst+"</nNF>"+
						"<serie>"+SerieSubst+"</serie>" +
						"</SubstituirDocumento>";
			}
			else 
				strDescarte = (arquivoCont.size() > 0) ? fnDescriptografarContOff(arquivoCont.get(0), strCNPJ).trim() : "";	

			// Apaga o arquivo temporario da contingencia offline recuperada
			if (!fnTaVazio(tmpInfo[0]))
				fnApagarLocalArquivo(tmpInfo[0], context);

			fnLimparParametrosSubstituicao();
			return strDescarte;
		}
		catch(TelleviaException tellevia){
			throw tellevia;
		}
	}


	public String fnIniciarContingencia(boolean isSerieConting){
		RegAlterarValor("IDE\\tpEmis", "9", 1, context);
		String xml = "";
		String cnpj = pesquisarValor("EMIT\\CNPJ", 1, context);
		String chave;
		chave = montarChaveAcesso();
		setInfoEstendida(3, chave);
		xml = fnGerarXMLEnvio(2);
		if(pesquisarValor("CONFIGURACAO\\SalvarXMLPDF", 1, context).equals("1")){
			gerarPdf(xml, chave+"_XML", context);
		}
		if(isSerieConting){	
			fnCriptografarContOff(xml, chave+".ctg", cnpj);
		}
		if(Utils.pesquisarValor("CONFIGURACAO\\HistoricoXML", 1, context).trim().equals("1") && !xml.trim().isEmpty()) {
			Utils.fnGravarLocalArquivo(xml, chave, ".xml", "", 1, context);
		}
		if(Utils.pesquisarValor("CONFIGURACAO\\SerieContingencia", 1, context).equals("S")){
			if(pesquisarValor("CONFIGURACAO\\NumeracaoAutomatica", 1, context).equals("1")){
				log(16, "Numeracao Automatica [ 1 ]");
				int currentNumber = Integer.valueOf(fnRetornarValorTagXML(xml, "nNF"));
				currentNumber +=1;
				RegAlterarValor("IDE\\ctgNNF", currentNumber+"", 1, context);
				log(16, "Numero da proxima nota contingencia [ "+currentNumber+" ]");
			}
		}
		return xml;
	}				

	public void fnCriptografarContOff(String conteudo, String nome, String cnpj){

		String conteudoUnico = conteudo;
		byte[] bufCrip;
		byte[] bufPlain = conteudoUnico.getBytes();
		byte[] cnpjBuf = cnpj.getBytes();
		int pos = 0;
		bufCrip = new byte[bufPlain.length];
		int i=0;
		for(i=0;i<bufPlain.length;i++){
			int valor = bufPlain[i];
			if (pos == cnpjBuf.length){
				pos = 0;
			}
			valor += 87;
			int val2 = (int)(valor + (cnpjBuf[pos] - 3));
			bufCrip[i] = (byte)val2;
			pos++;
		}	
		//criando arquivo de contingencia
		gerarArquivoBytes(bufCrip, nome, context);
	}

	public String fnGerarCancelamento(String p_strNNF, String p_strSerie, String p_strChaNFe, String p_strProtocolo, String p_strJustificativa) throws TelleviaException{

		String strRetWeb;
		String jstCanc;
		String nNF, Serie, ChaNFe, Protocolo;

		try{
			if((fnVerificarEstadoNota() >= 1 && fnVerificarEstadoNota() <= 4)){
				RegAlterarValor("CONFIGURACAO\\EstadoCFe", "6", 1, context);
				throw new TelleviaException(1, "Cancelamento realizado com sucesso");
			}
			jstCanc = Utils.fnTratarCaracteresEspeciais(p_strJustificativa, 1);
			if(fnTaVazio(p_strNNF) && fnTaVazio(p_strSerie) && fnTaVazio(p_strChaNFe) && fnTaVazio(p_strProtocolo) && fnTaVazio(jstCanc)){

				if(fnVerificarEstadoNota()!= 6){
					nNF = Integer.valueOf(pesquisarValor("IDE\\nNF", 1, context)) - 1 + "";
					Serie =  pesquisarValor("IDE\\Serie", 1, context);
					ChaNFe = pesquisarValor("NFCE\\ChaveAcesso", 1, context);
					Protocolo = "";
				}
				else 
					throw new TelleviaException(-100, "Estado da NFCe inv\u00e1lido para utilizar o m\u00e9todo");
				
				strRetWeb = fnGerarXMLCancelamento(nNF, Serie, ChaNFe, Protocolo, jstCanc, false);
			}
			else if((fnTaVazio(p_strNNF) && fnTaVazio(p_strSerie) && fnTaVazio(p_strChaNFe)))
				throw new TelleviaException(-99, "Erro na quantidade de parametros informados");
			else 
				strRetWeb = fnGerarXMLCancelamento(p_strNNF, p_strSerie, p_strChaNFe, p_strProtocolo, jstCanc, false);
				
			return strRetWeb;
		}
		catch (TelleviaException tellevia)
		{
			throw tellevia;
		}
	}

	public String fnGerarCancelamentoContingencia(String p_strNNF, String p_strSerie, String p_strChaNFe, String p_strJustificativa){

		String strRetWeb;
		String jstCanc;

		try{
			if((fnVerificarEstadoNota() >= 1 && fnVerificarEstadoNota() <= 4)){
				RegAlterarValor("CONFIGURACAO\\EstadoCFe", "6", 1, context);
				throw new TelleviaException(1, "Encerramento realizado com sucesso");
			}
			jstCanc = Utils.fnTratarCaracteresEspeciais(p_strJustificativa, 1);
			if(fnTaVazio(p_strNNF) && fnTaVazio(p_strSerie) && fnTaVazio(p_strChaNFe)){
				p_strNNF = (Integer.valueOf(pesquisarValor("IDE\\nNF", 1, context)) - 1)+"";
				p_strSerie =  pesquisarValor("IDE\\Serie", 1, context);
				p_strChaNFe = pesquisarValor("NFCE\\ChaveAcesso", 1, context);
				strRetWeb = fnGerarXMLCancelamento(p_strNNF, p_strSerie, p_strChaNFe, "", jstCanc, true);
			}
			else 
				strRetWeb = fnGerarXMLCancelamento(p_strNNF, p_strSerie, p_strChaNFe, "", jstCanc, true);

			String serie_contingencia;
			String numero_nota;
			String cnpj_emitente;

			numero_nota = p_strNNF;
			if(Utils.pesquisarValor("CONFIGURACAO\\HistoricoXML", 1, context).trim().equals("1") && strRetWeb != null)
				Utils.fnGravarLocalArquivo(strRetWeb, "Canc"+fnRetornarValorTagXML(strRetWeb, "ChaAcesso"), ".xml", "", 1, context);
			if(Utils.pesquisarValor("CONFIGURACAO\\SalvarXMLPDF", 1, context).equals("1"))
				this.gerarPdf(strRetWeb, Utils.pesquisarValor("EMIT\\CNPJ", 1, context)+numero_nota+p_strSerie+"_XML", context);
			serie_contingencia = p_strSerie;
			cnpj_emitente = pesquisarValor("EMIT\\CNPJ", 1, context);
			String ip = pesquisarValor("CONFIGURACAO\\Impressora", 1, context);
			StringBuffer bufferType = new StringBuffer();
			fnCriptografarContOff(strRetWeb, cnpj_emitente+"_"+serie_contingencia+numero_nota+".ctgCanc", cnpj_emitente);
			this.cancelarNFCe(numero_nota,serie_contingencia, p_strChaNFe, "", bufferType, ip, true);
			return bufferType.toString();
		}
		catch (TelleviaException tellevia)
		{
			throw tellevia;
		}
	}

	public String fnGerarInutilizacao(String p_strNNFInit, String p_strNNFFin, String p_strSerie, String p_strJustificativa){

		StringBuffer xml = new StringBuffer();
		String versaoAtual;

		try{

			if(fnTaVazio(p_strNNFInit) || fnTaVazio(p_strNNFFin) || fnTaVazio(p_strSerie) || fnTaVazio(p_strJustificativa))
				throw new TelleviaException(-99, "Parametros obrigatorios nao preenchidos");

			String tpAmbiente = pesquisarValor("CONFIGURACAO\\TipoAmbiente", 1, context);
			String cnpj = pesquisarValor("EMIT\\CNPJ", 1, context);
			String justificativa = Utils.fnTratarCaracteresEspeciais(p_strJustificativa, 1);
			String nT = pesquisarValor("CONFIGURACAO\\NT\\VersaoNT", 1, context);

			if(nT.equals("15002"))
				versaoAtual = "3.10";
			else
				versaoAtual = "4.00";

			xml.append("<Inutilizacao>");
			xml.append("<ModeloDocumento>NFCe</ModeloDocumento>");
			xml.append("<Versao>" + versaoAtual + "</Versao>");
			xml.append("<CnpjEmissor>" + cnpj + "</CnpjEmissor>");
			xml.append("<tpAmb>" + tpAmbiente + "</tpAmb>");
			xml.append("<NumeroInicial>" + p_strNNFInit + "</NumeroInicial>");
			xml.append("<NumeroFinal>" + p_strNNFFin + "</NumeroFinal>");
			xml.append("<Serie>" + p_strSerie + "</Serie>");
			xml.append("<Justificativa>" + justificativa + "</Justificativa>");
			xml.append("</Inutilizacao>");

			apagarArquivo("XML_Inutilizacao.xml", context);
			gerarArquivo(xml.toString() , "XML_Inutilizacao.xml", context);

			return xml.toString();
		}
		catch (TelleviaException tellevia)
		{
			throw tellevia;
		}
	}

	public String fnGerarDescarte(String p_strNNF, String p_strSerie){

		StringBuffer xml = new StringBuffer();

		try{

			if(fnTaVazio(p_strNNF) || fnTaVazio(p_strSerie))
				throw new TelleviaException(-99, "Parametros obrigatorios nao preenchidos");

			String tpAmbiente = pesquisarValor("CONFIGURACAO\\TipoAmbiente", 1, context);
			String cnpj = pesquisarValor("EMIT\\CNPJ", 1, context);

			xml.append("<DescartarDocumento>");
			xml.append("<ModeloDocumento>NFCe</ModeloDocumento>");
			xml.append("<tpAmb>" + tpAmbiente + "</tpAmb>");
			xml.append("<CNPJ_emit>" + cnpj + "</CNPJ_emit>");
			xml.append("<Numero>" + p_strNNF + "</Numero>");
			xml.append("<Serie>" + p_strSerie + "</Serie>");
			xml.append("</DescartarDocumento>");

			apagarArquivo("EnvioWS.xml", context);
			gerarArquivo(xml.toString(), "EnvioWS.xml", context);

			return xml.toString();
		}
		catch (TelleviaException tellevia)
		{
			throw tellevia;
		}
	}

	public String fnGerarDescarteSubstituicao(String p_strNNF, String p_strSerie){

		StringBuffer xml = new StringBuffer();

		try{

			if(fnTaVazio(p_strNNF) || fnTaVazio(p_strSerie))
				throw new TelleviaException(-99, "Erro encontrado: Parametros obrigatorios nao informados [NNF ou Serie]");

			String tpAmbiente = pesquisarValor("CONFIGURACAO\\TipoAmbiente", 1, context);
			String cnpj = pesquisarValor("EMIT\\CNPJ", 1, context);

			// Obtem de/para do parametro 1
			String NNF = p_strNNF.split("\\;")[0];
			String NNFSubst = p_strNNF.split("\\;")[1];

			// Obtem de/para do parametro 2
			String Serie = p_strSerie.split("\\;")[0];
			String SerieSubst = p_strSerie.split("\\;")[1];

			// Verifica se foram informados os parametros obrigatorios para substituicao
			if(fnTaVazio(NNFSubst) || fnTaVazio(SerieSubst))
				throw new TelleviaException(-99, "Erro encontrado: Parametros obrigatorios de substituicao nao informados [NNF ou Serie]");

			// Validacao de NNF e NNFSubst
			if(!NNF.matches("^[0-9]{1,9}$") || !NNFSubst.matches("^[0-9]{1,9}$"))
				throw new TelleviaException(-99, "Erro encontrado: Valor de NNF ["+NNF+"] ou NNF substituita ["+NNFSubst+"] invalido");

			// Validacao de Serie e SerieSubst
			if(!Serie.matches("^[0-9]{1,3}$") || !SerieSubst.matches("^[0-9]{1,3}$"))
				throw new TelleviaException(-99, "Erro encontrado: Valor de Serie ["+Serie+"] ou Serie substituta ["+SerieSubst+"] invalido");

			// Monta o arquivo XML
			xml.append("<DescartarDocumento>");
			xml.append("<ModeloDocumento>NFCe</ModeloDocumento>");
			xml.append("<tpAmb>" + tpAmbiente + "</tpAmb>");
			xml.append("<CNPJ_emit>" + cnpj + "</CNPJ_emit>");
			xml.append("<Numero>" + NNF + "</Numero>");
			xml.append("<Serie>" + Serie + "</Serie>");
			xml.append("<NumeroSubstituta>" + NNFSubst + "</NumeroSubstituta>");
			xml.append("<SerieSubstituta>" + SerieSubst + "</SerieSubstituta>");
			xml.append("</DescartarDocumento>");

			// Apaga o arquivo temporario EnvioWS.xml e gera novo
			apagarArquivo("EnvioWS.xml", context);
			gerarArquivo(xml.toString(), "EnvioWS.xml", context);

			return xml.toString();
		}
		catch (TelleviaException tellevia)
		{
			throw tellevia;
		}
	}

	public String fnRetornarInformacao(String xmlRet, String parametro){

		String[] partes;
		String json;

		try{
			int indice = Integer.valueOf(parametro);

			if (indice == 1)
				json = "<DocSitDescricao>"+fnRetornarValorTagXML(xmlRet, "DocSitDescricao")+"</DocSitDescricao>";
			else if (indice == 2)
				json = "<DocSitCodigo>"+fnRetornarValorTagXML(xmlRet, "DocSitCodigo")+"</DocSitCodigo>";
			else if (indice == 3)
				json = "<DocXMLLink>"+fnRetornarValorTagXML(xmlRet, "DocXMLLink")+"</DocXMLLink>";
			else if (indice == 4)
				json = "<DocDataEmissao>"+fnRetornarValorTagXML(xmlRet, "DocDataEmissao")+"</DocDataEmissao>";
			else if (indice == 5)
				json = "<DocCNPJDestinatario>"+fnRetornarValorTagXML(xmlRet, "DocCNPJDestinatario")+"</DocCNPJDestinatario>";
			else if (indice == 6)
				json = "<DocNomeDestinatario>"+fnRetornarValorTagXML(xmlRet, "DocNomeDestinatario")+"</DocNomeDestinatario>";
			else if (indice == 7)
				json = "<DocVlrTotal>"+fnRetornarValorTagXML(xmlRet, "DocVlrTotal")+"</DocVlrTotal>";
			else if (indice == 8)
				json = "<DocModelo>"+fnRetornarValorTagXML(xmlRet, "DocModelo")+"</DocModelo>";
			else if (indice == 9)
				json = "<DocNumero>"+fnRetornarValorTagXML(xmlRet, "DocNumero")+"</DocNumero>";
			else if (indice == 10)
				json = "<DocSerie>"+fnRetornarValorTagXML(xmlRet, "DocSerie")+"</DocSerie>";
			else if (indice == 11)
				json = "<DocChaAcesso>"+fnRetornarValorTagXML(xmlRet, "DocChaAcesso")+"</DocChaAcesso>";
			else if (indice == 12)
				json = "<dhRecbto>"+fnRetornarValorTagXML(xmlRet, "dhRecbto")+"</dhRecbto>";
			else if (indice == 13)
				json = "<DocSitDescricao>"+fnRetornarValorTagXML(xmlRet, "DocSitDescricao")+"</DocSitDescricao>"+
						"<DocSitCodigo>"+fnRetornarValorTagXML(xmlRet, "DocSitCodigo")+"</DocSitCodigo>"+
						"<DocXMLLink>"+fnRetornarValorTagXML(xmlRet, "DocXMLLink")+"</DocXMLLink>"+
						"<DocDataEmissao>"+fnRetornarValorTagXML(xmlRet, "DocDataEmissao")+"</DocDataEmissao>"+
						"<DocCNPJDestinatario>"+fnRetornarValorTagXML(xmlRet, "DocCNPJDestinatario")+"</DocCNPJDestinatario>"+
						"<DocNomeDestinatario>"+fnRetornarValorTagXML(xmlRet, "DocNomeDestinatario")+"</DocNomeDestinatario>"+
						"<DocVlrTotal>"+fnRetornarValorTagXML(xmlRet, "DocVlrTotal")+"</DocVlrTotal>"+
						"<DocModelo>"+fnRetornarValorTagXML(xmlRet, "DocModelo")+"</DocModelo>"+
						"<DocNumero>"+fnRetornarValorTagXML(xmlRet, "DocNumero")+"</DocNumero>"+
						"<DocSerie>"+fnRetornarValorTagXML(xmlRet, "DocSerie")+"</DocSerie>"+
						"<DocChaAcesso>"+fnRetornarValorTagXML(xmlRet, "DocChaAcesso")+"</DocChaAcesso>"+
						"<dhRecbto>"+fnRetornarValorTagXML(xmlRet, "dhRecbto")+"</dhRecbto>";
			else if (indice == 14){
				partes = separarXmlRet64(xmlRet, context);
				gerarPdf(partes[0], partes[2]+"_XML", context);
				json = "";
			}
			else if (indice == 15){
				partes = separarXmlRet64(xmlRet, context);
				apagarArquivo("EnvioWSConsulta.xml", context);
				gerarArquivo(partes[0].trim(), "EnvioWSConsulta.xml", context);
				StringBuffer bufferType = new StringBuffer();
				String path = gerarArquivoFormatadoPDF_Nfce("EnvioWSConsulta.xml", partes[1].trim(), bufferType);
				gerarPdf(bufferType.toString(), partes[2].trim()+"_DANFE", path, 1, context);	
				json = "";
			}
			else if(indice == 16){
				xmlRet = fnRetornarValorTagXML(xmlRet, "DocProtocolo");
				json = "<DocProtocolo>"+xmlRet+"</DocProtocolo>";
			}
			else if(indice == 17){
				partes = separarXmlRet64(xmlRet, context);
				String tmp_PDF = partes[2];
				if (partes[4].equals("101")){
					json = partes[0]+"\n\n\n"+partes[3];
				}
				else{
					json = partes[0];
				}
				json += D_PIPE+tmp_PDF;
			}
			else
				throw new TelleviaException(-11, "Erro ao procurar indice e/ou indice inexistente");


			return json;
		}
		catch (TelleviaException tellevia)
		{
			throw tellevia;
		}
	}
}
