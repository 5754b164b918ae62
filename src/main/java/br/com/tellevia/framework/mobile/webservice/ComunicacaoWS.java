/*
 * Sends an XML document to the import web service over SOAP and turns its reply into an integer
 * result. fnEnviarXmlSat is the public entry. The private worker reads settings through the
 * inherited pesquisarValor and builds a header that holds a digest of the accent-stripped XML. It
 * then wraps the document in Dados/DadosItem, posts it with ksoap2, stores the reply in retWS and
 * a backup file, and hands the status code to fnNormalizarRespostaWS. Most failures come back as
 * TelleviaException carrying a negative or zero code.
 */
package br.com.tellevia.framework.mobile.webservice;

import android.content.Context;

import br.com.tellevia.framework.mobile.exception.TelleviaException;
import br.com.tellevia.framework.mobile.gne.Utils;

import java.io.IOException;

import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpResponseException;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

public class ComunicacaoWS extends Utils
{

	/**
	 * Returns 1 when the service answers code 100 and 0 when the reply is not a SoapObject. It
	 * throws for missing settings, transport errors and the rejection codes handled in
	 * fnNormalizarRespostaWS.
	 */
	private int fnEnviarXmlSatWS(String sXml, Context ctx, int iTimeout)
	{
		int iRetorno = 0;

		fnAbrirFuncao("fnEnviarXmlSatWS", sXml, "" + ctx, "" + iTimeout);

		try
		{

			fnAuditar("Verificando dados de configuracao para envio de XML ao WS");

			// Pesquisar dados necessarios para realizar conexao com o
			// WebService
			String sEmpPK = pesquisarValor("CONFIGURACAO\\EmpPK", 1, ctx);
			// Each required setting that is empty stops the send with code -99 before anything is
			// built or sent.
			if (fnTaVazio(sEmpPK))
			{
				throw new TelleviaException(-99, "Erro encontrado: Parametros invalidos ou ponteiro nulo de parametro");
			}

			String sEmpCK = pesquisarValor("CONFIGURACAO\\EmpCK", 1, ctx);
			if (fnTaVazio(sEmpCK))
			{
				throw new TelleviaException(-99, "Erro encontrado: Parametros invalidos ou ponteiro nulo de parametro");
			}

			String sTipoAmbiente = pesquisarValor("CONFIGURACAO\\TipoAmbiente", 1, ctx);
			if (fnTaVazio(sTipoAmbiente))
			{
				throw new TelleviaException(-99, "Erro encontrado: Parametros invalidos ou ponteiro nulo de parametro");
			}

			// TipoAmbiente later indexes URL_ARM_WS, whose entries sit at 0, 1 and 2; "3" is
			// refused here with the same -99 error.
			if (sTipoAmbiente.equals("3"))
			{
				throw new TelleviaException(-99, "Erro encontrado: Parametros invalidos ou ponteiro nulo de parametro");
			}

			String sEmitCNPJ = pesquisarValor("EMIT\\CNPJ", 1, ctx);
			if (fnTaVazio(sEmitCNPJ))
			{
				throw new TelleviaException(-99, "Erro encontrado: Parametros invalidos ou ponteiro nulo de parametro");
			}

			fnAuditar("Gerando MD5");
			// The header's EmpCK field carries this digest of the stored key over the XML, not the
			// key itself.
			// The stripped text is what gets sent and digested, and the same text is later searched
			// for nCFe and nserieSAT.
			String sXmlSemAcentos = retirarAcentuacao(sXml);
			String sMD5Gerado = gerarMD5(sEmpCK, sXmlSemAcentos);

			// Cabecalho
			SoapObject soapObjCAB = new SoapObject("InvoiCy", "Cabecalho");
			soapObjCAB.addProperty("EmpPK", sEmpPK);
			soapObjCAB.addProperty("EmpCK", sMD5Gerado);
			soapObjCAB.addProperty("EmpCNPJ", sEmitCNPJ);

			fnAuditar("Gerando cabecalho de envio");

			SoapObject soapObjIMP = new SoapObject("InvoiCy", "InvoiCy");
			soapObjIMP.addProperty("Cabecalho", soapObjCAB);

			fnAuditar("Gerando dados de envio");

			SoapObject soapObjDADOSITEM = new SoapObject("InvoiCy", "DadosItem");
			soapObjDADOSITEM.addProperty("Documento", sXmlSemAcentos);

			SoapObject soapObjDADOS = new SoapObject("InvoiCy", "Dados");
			soapObjDADOS.addProperty("DadosItem", soapObjDADOSITEM);
			soapObjIMP.addProperty("Dados", soapObjDADOS);

			fnAuditar("Gerando requisicao de envio");

			final SoapObject request = new SoapObject("InvoiCy", "Importacao.Execute");
			request.addProperty("Importacaorecepcao", soapObjIMP);

			// 110 is the ksoap2 SOAP 1.1 version, and dotNet makes ksoap2 write the request in the
			// style .NET services expect.
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(110);
			envelope.setOutputSoapObject(request);
			envelope.dotNet = true;

			// Endereços WebService
			String URL_ARM_WS[] =
			{
			"",
			"https://upload.invoicy.com.br/aimportacao.aspx?wsdl",// Producao
			"https://uploadhml.invoicy.com.br/aimportacao.aspx?wsdl" // Homologacao
			};

			// EnderecoServidor
			String sEnderecoServidor = pesquisarValor("CONFIGURACAO\\EnderecoServidor", 1, ctx);
			if (fnTaVazio(sEnderecoServidor))
			{
				// With no configured server, TipoAmbiente "1" picks the production URL and "2" the
				// homologation URL; the parse assumes a numeric value.
				sEnderecoServidor = URL_ARM_WS[Integer.parseInt(sTipoAmbiente)];
			}

			fnAuditar("Endpoint de envio [ " + sEnderecoServidor + " ]");
			HttpTransportSE aht = new HttpTransportSE(sEnderecoServidor, iTimeout);

			fnAuditar("Enviando dados ao WS");
			try
			{
				// HTTP status errors map to code 0, I/O failures such as timeouts map to -14, and
				// unreadable replies map to -3.
				aht.call("InvoiCyaction/ARECEPCAO.Execute", envelope);
			}
			catch (HttpResponseException e)
			{
				throw new TelleviaException(0, "Erro encontrado: Erro ao enviar XML ao WS [ " + e.getMessage() + " ]");
			}
			catch (IOException e)
			{
				throw new TelleviaException(-14, "Erro encontrado: Erro ao enviar XML ao WS [ " + e.getMessage() + " ]");
			}
			catch (XmlPullParserException e)
			{
				throw new TelleviaException(-3, "Erro encontrado: Erro ao enviar XML ao WS [ " + e.getMessage() + " ]");
			}

			try
			{
				fnAuditar("Obtendo resposta do WS");
				final Object result = envelope.getResponse();

				if (result == null)
				{
					throw new TelleviaException(-1, "Erro ao ler resposta do WS");
				}

				// A reply that is not a SoapObject is not read further, so iRetorno stays 0.
				if (result instanceof SoapObject)
				{

					fnAuditar("Reposta do WS [ " + result + " ]");

					// The reply must contain Mensagem/MensagemItem. Its first property is the
					// status code, kept in retWS slot 9, and its second property is copied into
					// retWS slot 5.
					SoapObject objMensagem = (SoapObject)((SoapObject)result).getProperty("Mensagem");

					SoapObject objMensagemItem = (SoapObject)objMensagem.getProperty("MensagemItem");
					retWS[9] = objMensagemItem.getProperty(0).toString();
					retWS[5] = objMensagemItem.getProperty(1).toString();

					// Number and series come from the sent XML's nCFe and nserieSAT tags and
					// prefix the saved reply text.
					String sNumeroExtrato = "Extrato No. " + fnRetornarValorTagXML(sXmlSemAcentos, "nCFe");
					String sSerieExtrato = "Serie " + fnRetornarValorTagXML(sXmlSemAcentos, "nserieSAT");

					String sRetornoWS = retirarAcentuacao(sNumeroExtrato + " " + sSerieExtrato + " " + result);

					fnAuditar("Gravando resposta do WS");

					gerarArquivo(sRetornoWS, "RetornoBkpSAT.txt", ctx);

					iRetorno = fnNormalizarRespostaWS(objMensagemItem.getProperty(0).toString());
				}
			}
			catch (SoapFault e)
			{
				throw new TelleviaException(-1, "Erro encontrado: Erro ao ler resposta do WS [ " + e.getMessage() + " ]");
			}

		}
		catch (TelleviaException e)
		{
			// Rethrown unchanged, so fnSairFuncao is reached only on the normal path.
			throw e;
		}

		return fnSairFuncao("fnEnviarXmlSatWS", iRetorno);
	}

	public int fnEnviarXmlSat(String sXml, Context ctx, int iTimeout)
	{
		return fnEnviarXmlSatWS(sXml, ctx, iTimeout);
	}

	/**
	 * Example: "100" yields 1, "173" throws -2, "116" and "607" throw -9, "606" throws -8, and any
	 * other number gives -14. Non-numeric text raises NumberFormatException, which the catch below
	 * does not intercept.
	 */
	private int fnNormalizarRespostaWS(String sRetorno)
	{
		int iRetorno;

		try
		{
			int iRetornoWeb = Integer.parseInt(sRetorno);

			switch (iRetornoWeb)
			{
			case 100:
				// Nota enviada com sucesso
				iRetorno = 1;
			break;
			case 173:
				// Chave CK_ registrada no Webservice não é valida
				throw new TelleviaException(-2, "Erro encontrado: Chave invalida");
			case 116:
				// Extensao AddOn não está ativa
				throw new TelleviaException(-9, "Falha na importacao do documento: A extensao de armazenamento nao esta ativa para a empresa");
			case 606:
				// Usuario nao autorizado - Problema na validacao de acesso
				throw new TelleviaException(-8, "Erro encontrado: Usuario nao autorizado");
			case 607:
				// Usuario nao licenciado
				throw new TelleviaException(-9, "Erro encontrado: Usuario nao licenciado");
			default:
				// Erro enviar ao WS
				iRetorno = -14;
			}
		}
		catch (TelleviaException e)
		{
			throw e;
		}

		return iRetorno;
	}
}
