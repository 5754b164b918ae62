/*
 * Asks a remote licensing web service whether emission may proceed and answers 1 (allowed), -8
 * (blocked) or -14 (no connection). Each public method POSTs a JSON body: verificarWs sends a
 * query built from identifiers, and the emission senders send a record that parseDados pulls from
 * the command XML. All three map the HTTP status through the same switch. A 200 or 423 reply
 * writes the current time, encrypted, into the stored ValidadeServ setting through
 * atualizarTempoWs. Any other reply asks validarTempoWs whether that stamp is within
 * BLOCK_MAX_TIME hours, so the device keeps a bounded offline grace period.
 */
package br.com.tellevia.framework.mobile.webservice;

import android.content.Context;

import br.com.tellevia.framework.mobile.exception.TelleviaException;
import br.com.tellevia.framework.mobile.gne.Utils;
import br.com.tellevia.framework.mobile.log.TelleviaLogger;
import br.com.tellevia.framework.mobile.webservice.modelo.DadosConsulta;
import br.com.tellevia.framework.mobile.webservice.modelo.InfoEmissao;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Has no instance state, so the one shared object from getInstancia only groups the calls; the
 * only state they share is the ValidadeServ setting kept through Utils.
 */
public class ITServiceWs
{
	private static final String URL_WS = "https://webservice.example/api/service?code=FUNCTION_KEY_PLACEHOLDER";

	/**
	 * Measured in hours by validarTempoWs: a non-200/423 reply still counts as "no connection"
	 * while the last stamped reply is at most this many hours away.
	 */
	private static final int BLOCK_MAX_TIME = 120;
	private static final int STATUS_OK = 200;
	/**
	 * A 423 reply means the service answered but refuses use; it still refreshes the stamp,
	 * because the server was reachable.
	 */
	private static final int STATUS_BLOCK = 423;

	/**
	 * volatile makes sure a thread that sees a non-null reference also sees the fully built
	 * object, which the unlocked first check in getInstancia relies on.
	 */
	private static volatile ITServiceWs instancia;

	private ITServiceWs()
	{
	}

	public static ITServiceWs getInstancia()
	{
		// The first check skips the lock once the instance exists; the second, under the lock,
		// stops two threads that both saw null from each creating one.
		if (instancia == null)
		{
			synchronized (ITServiceWs.class)
			{
				if (instancia == null)
				{
					instancia = new ITServiceWs();
				}
			}
		}
		
		return instancia;
	}

	/**
	 ********************************************************************************************* 
	 * <p>
	 * ITServiceWs. verificarWS
	 * </p>
	 * 
	 * <p>
	 * Verificar se o gertificador pode ser liberado para executar
	 * </p>
	 * 
	 * @param cnpjCertificador
	 *            - Identificador do certificador
	 * @param cnpjEmpresa
	 *            - Identificador do emissor
	 * @param marcaImpressora
	 *            - Descrição da marca/modelo da impressora
	 * @param context
	 *            - Contexto da aplicação
	 *            
	 * @return comando
	 *            - Status de liberação da emissão - [1 - liberada | -8 - bloqueada | -14 - sem conexão]
	 * 
	 ********************************************************************************************* 
	 */
    public int verificarWs(String cnpjCertificador, String cnpjEmpresa, String marcaImpressora, Context context) 
    {
    	log(1, "verificarWS(" + cnpjCertificador + ", " + cnpjEmpresa + ", " + marcaImpressora + ")");
		
		// Only the certifier CNPJ and printer brand are checked; cnpjEmpresa is passed to
		// DadosConsulta as given.
		if (cnpjCertificador == null || cnpjCertificador.trim().isEmpty())
    	{
    		throw new TelleviaException(-99, "O parametro de CNPJ esta vazio ou invalida");
    	}
    	if (marcaImpressora == null || marcaImpressora.trim().isEmpty())
    	{
    		throw new TelleviaException(-99, "O parametro de marcaImpressora esta vazio ou invalido");
    	}
    	
    	int ret = 1;
    	
    	HttpURLConnection connection = null;
    	
		try 
    	{
    		// The system property, when set, replaces the built-in endpoint for every request in
    		// this class.
    		URL obj = new URL(System.getProperty("tellevia.licenca.url", URL_WS));
    		connection = (HttpURLConnection) obj.openConnection();
    		connection.setRequestProperty("Content-Type", "application/json");
    		connection.setDoOutput(true);
    		 
    		byte[] dadosAtivacao = new DadosConsulta(cnpjCertificador, cnpjEmpresa, marcaImpressora).toJsonByteArray();
    		 
    		// Fixed-length streaming sends the body with a known Content-Length and without
    		// buffering; it must be set before getOutputStream is called, or the connection
    		// rejects it.
    		connection.setFixedLengthStreamingMode(dadosAtivacao.length);
    		connection.getOutputStream().write(dadosAtivacao);
    		 
    		// Reading the status code sends the request and waits for the reply; the response body
    		// is never read.
    		int statusCode = connection.getResponseCode();
    		
    		
			switch(statusCode)
			{
				// Certificador com utilização permitida
				case STATUS_OK:
				{
					ret = 1;
					log(16, "Retorno do webservice [ " + statusCode + " ]");
					atualizarTempoWs(context);
					break;
				}
				
				// Certificador com utilização bloqueada
				case STATUS_BLOCK:
				{
					ret = -8;
					log(16, "Retorno do webservice [ 423 ]");
					atualizarTempoWs(context);
					break;
				}
				
				default:
				{
					// The grace window decides the result: a stamp within BLOCK_MAX_TIME hours
					// gives -14 (treated as offline), an older or unreadable one gives -8.
					if (validarTempoWs(context))
					{
						ret = -14;						
					}
					else
					{
						ret = -8;
						log(16, "ValidadeServ maior que limite");
					}

					log(16, "Retorno do webservice [ " + statusCode + " ]");
					break;
				}
			}
    		
			log(16, "verificarWS(" + ret + ")");
    	}
		catch (Exception ex)
		{
			// Only a failed host lookup maps to -14, and it returns at once without consulting the
			// grace window; every other failure, including a stamp that cannot be saved, is
			// rethrown as error -1.
			if (ex.getMessage().contains("Unable to resolve host"))
			{
				ret = -14;
				log(16, "Sem conexão com o servidor");
				log(16, "verificarWS(" + ret + ")");
			}
			else
			{
				throw new TelleviaException(-1, "Erro ao obter a resposta do webservice [ " + ex.getMessage() + " ]");
			}
		}
		finally
		{
			// Runs on every path, including the rethrow, so the connection is released even when
			// an exception leaves the method.
			if(connection != null)
			{
				connection.disconnect();
			}
		}
	
    	return ret;
    }
	
	/**
	 ********************************************************************************************* 
	 * <p>
	 * ITServiceWs. enviarDadosEmissao
	 * </p>
	 * 
	 * <p>
	 * Enviar dados do XML para o servidor após uma emissão.
	 * </p>
	 * 
	 * @param cmd
	 *            - XML do comando executado
	 * @param retFunc
	 *            - XML de retorno da função executada
	 * @param marcaImpressora
	 *            - Descrição da marca/modelo da impressora
	 * @param dados1 ... dados6
	 * 			  - Dados adicionais enviados ao servidor
	 * @param context
	 *            - Contexto da aplicação
	 *            
	 * @return comando
	 *            - Status de liberação da emissão - [1 - liberado | -8 - bloqueado | -14 - sem conexão]
	 * 
	 ********************************************************************************************* 
	 */
    public int enviarDadosEmissao(String cmd, String retFunc, String marcaImpressora, String dados1, String dados2, String dados3, String dados4, String dados5, String dados6, Context context)
    {
		// A "<Consulta>" command never reaches the network here: it refreshes the stamp and
		// reports 1, so parseDados' Consulta branch is reached only through enviarDadosEmissaoCtg.
		if (cmd.startsWith("<Consulta>"))
		{
			atualizarTempoWs(context);
			return 1;
		}
		else
		{
			log(1, "enviarDadosEmissao(" + marcaImpressora + ", " + dados1 + ", " + dados2 + ", " + dados3 + ", " + dados4 + ", " + dados5 + ", " + dados6 + ")");
		}
		
		int ret = 1;
		
		HttpURLConnection connection = null;
    	
    	try 
    	{
    		URL obj = new URL(System.getProperty("tellevia.licenca.url", URL_WS));
    		connection = (HttpURLConnection) obj.openConnection();
    		connection.setRequestProperty("Content-Type", "application/json");
    		connection.setDoOutput(true);
    		 
    		// The payload depends on the command's leading tag; an unrecognized one yields an
    		// empty array, and a zero-length POST is still sent.
    		byte[] dadosAtivacao = parseDados(cmd, retFunc, marcaImpressora, dados1, dados2, dados3, dados4, dados5, dados6);
    		 
    		connection.setFixedLengthStreamingMode(dadosAtivacao.length);
    		connection.getOutputStream().write(dadosAtivacao);
    		 
    		int statusCode = connection.getResponseCode();
    		
    		switch(statusCode)
			{
				// Certificador com utilização permitida
				case STATUS_OK:
				{
					ret = 1;
					log(16, "Retorno do webservice [ " + statusCode + " ]");
					atualizarTempoWs(context);
					break;
				}
				
				// Certificador com utilização bloqueada
				case STATUS_BLOCK:
				{
					ret = -8;
					log(16, "Retorno do webservice [ 423 ]");
					atualizarTempoWs(context);
					break;
				}
				
				default:
				{
					if (validarTempoWs(context))
					{
						ret = -14;						
					}
					else
					{
						ret = -8;
						log(16, "ValidadeServ maior que limite");
					}

					log(16, "Retorno do webservice [ " + statusCode + " ]");
					break;
				}
			}
    		
			log(16, "enviarDadosEmissao(" + ret + ")");
    	}
		catch (Exception ex)
		{
			if (ex.getMessage().contains("Unable to resolve host"))
			{
				ret = -14;
				log(16, "Sem conexão com o servidor");
				log(16, "enviarDadosEmissao(" + ret + ")");
			}
			else
			{
				throw new TelleviaException(-1, "Erro ao obter a resposta do webservice [ " + ex.getMessage() + " ]");
			}
		}
		finally
		{
			if(connection != null)
			{
				connection.disconnect();
			}
		}
	
    	return ret;
    }
    
	/**
	 ********************************************************************************************* 
	 * <p>
	 * ITServiceWs. enviarDadosEmissaoCtg
	 * </p>
	 * 
	 * <p>
	 * Enviar dados do XML para o servidor.
	 * </p>
	 * 
	 * @param xmlNfce
	 * 			  - XML do documento emitido
	 * 
	 * @param marcaImpressora
	 *            - Descrição da marca/modelo da impressora
	 * 
	 * @param dados1 ... dados6
	 * 			  - Dados adicionais enviados ao servidor
	 * 
	 * @param context
	 *            - Contexto da aplicação
	 *            
	 * @return comando
	 *            - Status de liberação da emissão - [1 - liberado | -8 - bloqueado | -14 - sem conexão]
	 * 
	 ********************************************************************************************* 
	 */
    public int enviarDadosEmissaoCtg(String xmlNfce, String marcaImpressora, String dados1, String dados2, String dados3, String dados4, String dados5, String dados6, Context context)
    {
		log(1, "enviarDadosEmissaoCtg(" + marcaImpressora + ", " + dados1 + ", " + dados2 + ", " + dados3 + ", " + dados4 + ", " + dados5 + ", " + dados6 + ")");
		
		int ret = -8;
		
		HttpURLConnection connection = null;
    	
    	try 
    	{
    		URL obj = new URL(System.getProperty("tellevia.licenca.url", URL_WS));
    		connection = (HttpURLConnection) obj.openConnection();
    		connection.setRequestProperty("Content-Type", "application/json");
    		connection.setDoOutput(true);
    		 
    		// No function return XML exists on this path, so an empty string stands in for it; the
    		// NFe and EnvioEvento branches read only the command XML and are unaffected.
    		byte[] dadosAtivacao = parseDados(xmlNfce, "", marcaImpressora, dados1, dados2, dados3, dados4, dados5, dados6);
    		 
    		connection.setFixedLengthStreamingMode(dadosAtivacao.length);
    		connection.getOutputStream().write(dadosAtivacao);
    		 
    		int statusCode = connection.getResponseCode();
    		
    		switch(statusCode)
			{
				// Certificador com utilização permitida
				case STATUS_OK:
				{
					ret = 1;
					log(16, "Retorno do webservice [ " + statusCode + " ]");
					atualizarTempoWs(context);
					break;
				}
				
				// Certificador com utilização bloqueada
				case STATUS_BLOCK:
				{
					ret = -8;
					log(16, "Retorno do webservice [ 423 ]");
					atualizarTempoWs(context);
					break;
				}
				
				default:
				{
					if (validarTempoWs(context))
					{
						ret = -14;						
					}
					else
					{
						ret = -8;
						log(16, "ValidadeServ maior que limite");
					}

					log(16, "Retorno do webservice [ " + statusCode + " ]");
					break;
				}
			}
    		
			log(16, "enviarDadosEmissaoCtg(" + ret + ")");
    	}
		catch (Exception ex)
		{
			if (ex.getMessage().contains("Unable to resolve host"))
			{
				ret = -14;
				log(16, "Sem conexão com o servidor");
				log(16, "enviarDadosEmissaoCtg(" + ret + ")");
			}
			else
			{
				throw new TelleviaException(-1, "Erro ao obter a resposta do webservice [ " + ex.getMessage() + " ]");
			}
			
		}
		finally
		{
			if(connection != null)
			{
				connection.disconnect();
			}
		}
    	return ret;
    }
    
    /**
	 ********************************************************************************************* 
	 * <p>
	 * ITServiceWs. parseDados
	 * </p>
	 * 
	 * <p>
	 * Serealizar os dados recebidos para uma estrutura de dados que armazena
	 * </p>
	 * 
	 * @param cmd
	 *            - XML do comando, conforme o tipo de documento
	 *            <li>&lt;Consulta&gt; - consulta</li>
	 *            <li>&lt;NFe - NFC-e</li>
	 *            <li>&lt;EnvioEvento&gt; - evento</li>
	 *            <li>&lt;CFe&gt;&lt;infCFe - SAT CF-e</li>
	 *            <li>&lt;CFeCanc&gt;&lt;infCFe - cancelamento SAT CF-e</li>
	 * @param xmlNfe
	 *            - XML de retorno da função executada
	 * @param marcaImpressora
	 *            - Descrição da marca/modelo da impressora
	 * @param dados1 ... dados6
	 * 			  - Dados adicionais enviados ao servidor
	 * @return byte[]
	 * 			  - Dados de InfoEmissao em JSON, ou vazio para comando não reconhecido
	 * 
	 ********************************************************************************************* 
	 */
    private byte[] parseDados(String cmd, String xmlNfe, String marcaImpressora, String dados1, String dados2, String dados3, String dados4, String dados5, String dados6) 
    {    	
    	try
		{
    		// Branches are picked by the literal start of cmd, so leading whitespace or an XML
    		// declaration sends it to the empty-array fallback; "<CFe><infCFe" and
    		// "<CFeCanc><infCFe" cannot both match.
    		if (cmd.startsWith("<Consulta>"))
    		{
    			String cnpjEmpresa = Utils.fnRetornarValorTagXML(cmd, "CnpjEmissor");
        		String ambiente = Utils.fnRetornarValorTagXML(cmd, "tpAmb");
        		String dataHoraAutorizacao = Utils.fnRetornarValorTagXML(xmlNfe, "dhRecbto");
        		
        		// Each branch sends a fixed type code ("3" here), with the company name left empty
        		// where the XML gives none.
        		return new InfoEmissao(cnpjEmpresa, "", marcaImpressora, dataHoraAutorizacao, ambiente, "3", dados1, dados2, dados3, dados4, dados5, dados6).toJsonByteArray();
    		}
    		else if (cmd.startsWith("<NFe"))
        	{
    			String cnpjEmpresa = Utils.fnRetornarValorTagXML(cmd, "CNPJ");
        		String nomeEmpresa = Utils.fnRetornarValorTagXML(cmd, "xNome");
        		String ambiente = Utils.fnRetornarValorTagXML(cmd, "tpAmb");
        		String dataHoraAutorizacao = Utils.fnRetornarValorTagXML(cmd, "dhEmi");
        		
        		return new InfoEmissao(cnpjEmpresa, nomeEmpresa, marcaImpressora, dataHoraAutorizacao, ambiente, "1", dados1, dados2, dados3, dados4, dados5, dados6).toJsonByteArray();
        	}
    		else if (cmd.startsWith("<EnvioEvento>"))
    		{
    			String cnpjEmpresa = Utils.fnRetornarValorTagXML(cmd, "NtfCnpjEmissor");
        		String ambiente = Utils.fnRetornarValorTagXML(cmd, "tpAmb");
        		String dataEvento = Utils.fnRetornarValorTagXML(cmd, "EveDh");
        		
        		return new InfoEmissao(cnpjEmpresa, "", marcaImpressora, dataEvento, ambiente, "2", dados1, dados2, dados3, dados4, dados5, dados6).toJsonByteArray();
    		}
    		else if (cmd.startsWith("<CFe><infCFe"))
        	{
    			// The CNPJ is cut as the 14 characters right after the first "<emit><CNPJ>" in the
    			// return XML, not read as a tag value, so it assumes exactly 14 digits follow.
    			int endIndex = xmlNfe.indexOf("<emit><CNPJ>") + "<emit><CNPJ>".length();
    			String cnpjEmpresa = xmlNfe.substring(endIndex, endIndex + 14);
    			String nomeEmpresa = Utils.fnRetornarValorTagXML(xmlNfe, "xNome");
    			String ambiente = Utils.fnRetornarValorTagXML(xmlNfe, "tpAmb");
    			String data = Utils.fnRetornarValorTagXML(xmlNfe, "dEmi");
    			String hora = Utils.fnRetornarValorTagXML(xmlNfe, "hEmi");
    			// SAT gives date and time as separate digit strings; they are joined into the
    			// NFC-e style timestamp the other branches send.
    			String dataHoraAutorizacaoNfce = this.formatarDataHoraSatToNfce(data, hora);
        		
        		return new InfoEmissao(cnpjEmpresa, nomeEmpresa, marcaImpressora, dataHoraAutorizacaoNfce, ambiente, "7", dados1, dados2, dados3, dados4, dados5, dados6).toJsonByteArray();
        	}
    		else if (cmd.startsWith("<CFeCanc><infCFe"))
        	{
    			int endIndex = xmlNfe.indexOf("<emit><CNPJ>") + "<emit><CNPJ>".length();
    			String signAc = Utils.fnRetornarValorTagXML(xmlNfe, "signAC");
    			String cnpjEmpresa = xmlNfe.substring(endIndex, endIndex + 14);
    			String nomeEmpresa = Utils.fnRetornarValorTagXML(xmlNfe, "xNome");
    			
    			// Os códigos de emissão de ambiente do NFC-e e do SAT CF-e não condizem [ 1 - producao, NFC-e : 2 - homologacao, SAT CF-e ]    			
    			String ambiente = signAc.equals("SGR-SAT SISTEMA DE GESTAO E RETAGUARDA DO SAT") ? "2" : "1";
    			
    			// The ambiente for a cancellation comes from signAC instead of tpAmb: "2" when it
    			// equals that exact text, otherwise "1".
    			String data = Utils.fnRetornarValorTagXML(xmlNfe, "dEmi");
    			String hora = Utils.fnRetornarValorTagXML(xmlNfe, "hEmi");
    			String dataHoraAutorizacaoNfce = this.formatarDataHoraSatToNfce(data, hora);
        		
        		return new InfoEmissao(cnpjEmpresa, nomeEmpresa, marcaImpressora, dataHoraAutorizacaoNfce, ambiente, "8", dados1, dados2, dados3, dados4, dados5, dados6).toJsonByteArray();
        	}
		}
    	catch (Exception ex)
    	{
    		// Any extraction failure, such as a substring past the end of a short XML, aborts the
    		// send as error -1 instead of posting partial data.
    		ex.printStackTrace();
    		throw new TelleviaException(-1, "Erro ao obter a resposta do webservice [ " + ex.getMessage() + " ]");
    	}      
        
		// Reached only when no prefix matched; callers then post an empty body.
		return new byte[0];
    }
    
    private boolean validarTempoWs(Context context)
    {
		// Must match the pattern in atualizarTempoWs, since this parses the text that method
		// stores.
		SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
		
		try 
		{
			String validadeStr = Utils.pesquisarValor("CONFIGURACAO\\ValidadeServ", 1, context);
			
			Date validadeServ;
			Date dataAtual = new Date(System.currentTimeMillis());
			
			if (!validadeStr.isEmpty()) 
			{
				// The stored value is encrypted and must be decrypted before parsing; a decrypt or
				// parse failure lands in the catch and yields false.
				validadeServ = sdf.parse(Utils.descriptografarTag(validadeStr));
				
				long diff = dataAtual.getTime() - validadeServ.getTime();
				// Math.abs makes a stamp in the future count the same as one in the past, and the
				// conversion truncates. Example: a stamp 100 h old gives 100 ≤ 120 and returns
				// true; one 120 h 59 min old gives 120 and is still valid; one 121 h old gives
				// false.
				long diffHours = TimeUnit.HOURS.convert(Math.abs(diff), TimeUnit.MILLISECONDS);
				
				// ValidadeServ ainda dentro de BLOCK_MAX_TIME horas
				if (diffHours <= BLOCK_MAX_TIME)
				{
					return true;
				}
			}
			else
			{
				log(16, "ValidadeServ está vazia");
				// A missing stamp is seeded with the current time and accepted, which starts a new
				// grace window on the first failed reply.
				Utils.RegAlterarValor("CONFIGURACAO\\ValidadeServ", Utils.criptografarTag(sdf.format(dataAtual)), 1, context);
				return true;
			}
			
			return false;
		}
		catch (Exception ex)
		{
			log(16, "Erro em validação de ValidadeServ [ " + ex.getMessage() + " ]");
			// Any error reading the stamp counts as expired, so callers return -8.
			return false;
		}	
    }
    
    private void atualizarTempoWs(Context context)
    {
    	SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
    	
    	try
		{
    		// Same date pattern as validarTempoWs, encrypted before storing, so the next check can
    		// decrypt and parse it.
    		Utils.RegAlterarValor("CONFIGURACAO\\ValidadeServ", Utils.criptografarTag(sdf.format(new Date(System.currentTimeMillis()))), 1, context);
		}
		catch (Exception ex)
		{
			log(16, "Erro em atualização de ValidadeServ [ " + ex.getMessage() + " ]");
			// Rethrown so the calling method's catch turns a failed save into error -1, unless its
			// message contains the host-lookup text.
			throw ex;
		}
    }
    
    private String formatarDataHoraSatToNfce(String data, String hora)
    {
    	// Expects data as yyyyMMdd and hora as HHmmss, for example 8 and 6 digit strings giving
    	// "yyyy-MM-ddTHH:mm:ss-03:00"; the offset is always the fixed -03:00, and shorter strings
    	// throw, which parseDados turns into error -1.
    	return data.substring(0, 4) + "-" +
			data.substring(4, 6) + "-" +
			data.substring(6, 8) + "T" +
			hora.substring(0, 2) + ":" +
			hora.substring(2, 4) + ":" +
			hora.substring(4, 6) + "-03:00";
    }
    
    private void log(int type, String data)
    {
    	// Every message goes out under the "ITService" tag; type 1 marks method entries and type
    	// 16 marks results in this class.
    	TelleviaLogger.getReference().log(type, "ITService", data);
    }	
}
