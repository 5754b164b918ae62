/*
 * Drives a SAT device through TelleviaMobileSAT, and abreComunicacao must run first because it
 * creates the device object used by the sale, cancellation and status calls. Sale and cancellation
 * share one flow: check authorization with the web service, send to the device, split the
 * pipe-separated reply, demand the success code, decode the Base64 document in field 6, report it
 * to the web service, store the key from field 8 under CONFIGURACAO\chaveConsulta and write copy
 * files as CopiaSeguranca asks. Cancellation reads that stored key, so it depends on the key left
 * by the last successful call.
 */
package br.com.tellevia.framework.mobile.gne.sat;

import android.content.Context;

import br.com.tellevia.framework.mobile.exception.TelleviaException;
import br.com.tellevia.frameworksat.mobile.TelleviaMobileSAT;

import org.kobjects.base64.Base64;

/**
 * Each operation reads its settings, calls TELLEVIA and parses the pipe-separated reply.
 */
public class Tellevia extends Interface_Sat {
	private TelleviaMobileSAT TELLEVIA = null;
	/**
	 * Used by the sale, cancellation and status calls; abreComunicacao uses its own parameter
	 * instead.
	 */
	private Context context;

	public Tellevia(Context context) {
		this.context = context;
	}

	@Override
	public boolean abreComunicacao(Context context) {
		try {
			// A Concentrador value of "2" opens the device with true, any other value with false;
			// any exception, including a missing setting, becomes code -7.
			if (pesquisarValor("CONFIGURACAO\\Concentrador", 2, context).equals("2")) {
				TELLEVIA = new TelleviaMobileSAT(context, true);

			} else {
				TELLEVIA = new TelleviaMobileSAT(context, false);
			}

			return true;
		} catch (Exception e) {
			throw new TelleviaException( -7,"Erro encontrado: Nao foi possivel comunicar com o SAT");
		}
	}

	@Override
	public String enviaDados(String xmlENT, int nfce) {
		try {
			
			 verificarWs(context);
			
			// A nonzero nfce converts an NFC-e document first, so the audit, the device and the
			// web service report all receive the converted XML.
			if (nfce != 0)
				xmlENT = ParseNFCe_2_SAT.parseNFCe2Sat(xmlENT, context);
		
			String massaEntrada = "";
			
			fnAuditar("XML de envio para o SAT [ " + xmlENT + " ]");
			
			String codigoDeAtivacao = pesquisarValor("CONFIGURACAO\\codigoDeAtivacao", 2, context);
			String retornoSat = "";
			
			// Any device error, including a null TELLEVIA when abreComunicacao never ran, leaves
			// retornoSat empty; "" matches neither pattern below, so the method ends with code -7.
			try {
				retornoSat = TELLEVIA.EnviarDadosVenda(numeroSessao(context),
						codigoDeAtivacao, xmlENT);
			} catch (Exception e) {

			}
			
			apagarArquivo("EnvioWS.xml", context);
			
			if(retornoSat.contains("CLIENTE BLOQUEADO")){
				throw new TelleviaException(-8,
						"CLIENTE BLOQUEADO PELO SERVIDOR REMOTAMENTE");
			}
			
			int retornoInt = -7;
			int retornoSessao  = 0;
			String retornoStr = "";
			
			// Here field 0 (session) and field 1 (result code) must be digits; when only the
			// message in field 3 is present, the second pattern applies and the code stays -7, and
			// any other reply becomes the message whole.
			if (retornoSat.matches("\\d+\\|\\d+\\|\\d*\\|.*\\|.*\\|.*\\|?.*")) {
				
				retornoStr= retornoSat.split("\\|")[3];
				
				if(retornoStr.contains("CLIENTE BLOQUEADO"))
					throw new TelleviaException(-8, retornoStr);
				
				retornoSessao = Integer.parseInt(retornoSat.split("\\|")[0]);
				retornoInt = Integer.parseInt(retornoSat.split("\\|")[1]);
				
			} else if (retornoSat.matches("\\d*\\|\\d*\\|\\d*\\|.+\\|.*\\|.*\\|?.*")) {

				retornoStr= retornoSat.split("\\|")[3];
				
				if(retornoStr.contains("CLIENTE BLOQUEADO"))
					throw new TelleviaException(-8, retornoStr);
				
			} else {
				retornoStr= retornoSat;
			}
			fnAuditar("Retorno do SAT [ " + retornoSessao + " | " + retornoInt + " | "
					+ retornoStr + " ]");
			// 6000 is the only code accepted for a sale, e.g. "123|6000|...|msg|..." proceeds
			// while any other code throws with the device message.
			if (retornoInt != 6000) {
				throw new TelleviaException(retornoInt, "Erro retornado pelo SAT: " + retornoStr);
			}

			// The reply must have at least nine fields, since fields 6 and 8 are read; a shorter
			// one throws an exception that the TelleviaException handler does not catch.
			byte[] massa = Base64.decode(retornoSat.split("\\|")[6]);
			massaEntrada = new String(massa);
			//Enviar dados emissao SAT
					
			enviarDadosEmissao(xmlENT, massaEntrada, context);
			
			String chCFe = retornoSat.split("\\|")[8];
			
			RegAlterarValor("CONFIGURACAO\\chaveConsulta", chCFe, 2, context);
			
			String auxChCFe = chCFe + ".xml";
			// Every "CFe" in the name becomes "AD", e.g. CFe123.xml gives AD123.xml.
			String auxChCFeAD = auxChCFe.replace("CFe", "AD");

			String CopiaSeguranca = pesquisarValor("CONFIGURACAO\\CopiaSeguranca", 2, context);
			
			// "0" writes both files, "1" only the CFe copy, "2" only the AD copy; any other value
			// writes none.
			if (CopiaSeguranca.equals("0")) {
				fnAuditar("CopiaSeguranca [ 0 ]");
				fnAuditar("Gerando arquivo CFe [ " + auxChCFe + " ]");
				gerarArquivoSAT(massaEntrada, auxChCFe, context );
				fnAuditar("Gerando arquivo AD [ " + auxChCFeAD + " ]");
				gerarArquivoSAT(massaEntrada, auxChCFeAD , context);
				
			} else if (CopiaSeguranca.equals("1")) {
				fnAuditar("CopiaSeguranca [ 1 ]");
				fnAuditar("Gerando arquivo CFe [ " + auxChCFe + " ]");
				gerarArquivoSAT(massaEntrada, auxChCFe , context);
				
			} else if(CopiaSeguranca.equals("2")) {
				fnAuditar("CopiaSeguranca [ 2 ]");
				fnAuditar("Gerando arquivo AD [ " + auxChCFeAD + " ]");
				gerarArquivoSAT(massaEntrada, auxChCFeAD, context);
			}

		
			
			return massaEntrada;
			
		} catch (TelleviaException e) {
			throw e;
		}
	}

	@Override
	public String cancelaUltimaVenda(String xml) {
		try {
			
			 verificarWs(context);
			
			String massaEntrada = "";
			
			fnAuditar("XML de envio para o SAT [ " + xml + " ]");
			
			String codigoDeAtivacao = pesquisarValor("CONFIGURACAO\\codigoDeAtivacao", 2, context);
			// The key saved by the last successful sale or cancellation names the document to
			// cancel.
			String chCFe = pesquisarValor("CONFIGURACAO\\chaveConsulta", 2, context);
			String retornoSat ="";
			try {
				retornoSat = TELLEVIA.CancelarUltimaVenda(numeroSessao(context),
						codigoDeAtivacao, chCFe, xml);
			} catch (Exception e) {
			}
			
			int retornoInt = -7;
			
			int retornoSessao = 0;
			String retornoStr = "";
			
			if (retornoSat.matches("\\d+\\|\\d+\\|\\d*\\|.*\\|.*\\|.*\\|?.*")) {
				
				retornoStr= retornoSat.split("\\|")[3];
				
				if(retornoStr.contains("CLIENTE BLOQUEADO"))
					throw new TelleviaException(-8, retornoStr);
				
				retornoSessao = Integer.parseInt(retornoSat.split("\\|")[0]);
				retornoInt = Integer.parseInt(retornoSat.split("\\|")[1]);
				
			} else if (retornoSat.matches("\\d*\\|\\d*\\|\\d*\\|.+\\|.*\\|.*\\|?.*")) {

				retornoStr= retornoSat.split("\\|")[3];
				
				if(retornoStr.contains("CLIENTE BLOQUEADO"))
					throw new TelleviaException(-8, retornoStr);
				
			} else {
				retornoStr= retornoSat;
			}
			
			fnAuditar("Retorno do SAT [ " + retornoSessao  + " | " + retornoInt + " | "
					+ retornoStr + " ]");
			// 7000 is the only code accepted for a cancellation.
			if (retornoInt != 7000) {
				throw new TelleviaException(retornoInt, "Erro retornado pelo SAT: " + retornoStr);
			}
			byte[] massa = Base64.decode(retornoSat.split("\\|")[6]);
			massaEntrada = new String(massa);
			
			//Enviar dados emissao SAT
			enviarDadosEmissao(xml, massaEntrada, context);
			
			String chCFeCanc = retornoSat.split("\\|")[8];
			// The cancellation's own key replaces the stored one, so a later cancel call targets
			// it rather than the sale.
			RegAlterarValor("CONFIGURACAO\\chaveConsulta", chCFeCanc, 2, context);
			String auxChCFe = chCFeCanc + ".xml";
			// Cancel copies use "ADC" in place of "CFe", and CopiaSeguranca picks files the same
			// way as in the sale path.
			String auxChCFeADC = auxChCFe.replace("CFe", "ADC");
			
			String CopiaSeguranca = pesquisarValor("CONFIGURACAO\\CopiaSeguranca", 2, context);

			if (CopiaSeguranca.equals("0")) {
				fnAuditar("CopiaSeguranca [ 0 ]");
				fnAuditar("Gerando arquivo CFe [ " + auxChCFe + " ]");
				gerarArquivoSAT(massaEntrada, auxChCFe , context);
				fnAuditar("Gerando arquivo ADC [ " + auxChCFeADC + " ]");
				gerarArquivoSAT(massaEntrada, auxChCFeADC, context);
				
			} else if (CopiaSeguranca.equals("1")) {
					fnAuditar("CopiaSeguranca [ 1 ]");
					fnAuditar("Gerando arquivo CFe [ " + auxChCFe + " ]");
					gerarArquivoSAT(massaEntrada, auxChCFe, context);
			} else if (CopiaSeguranca.equals("2")) {
					fnAuditar("CopiaSeguranca [ 2 ]");
					fnAuditar("Gerando arquivo ADC  [ " + auxChCFeADC + " ]");
					gerarArquivoSAT(massaEntrada, auxChCFeADC, context);
			}
			return massaEntrada;
		} catch (TelleviaException e) {
			throw e;
		}
	}

	@Override
	public int ConsultarStatusOperacional() {
		try {
			
			int retornoInt = -7;
			
			String codigoDeAtivacao = pesquisarValor("CONFIGURACAO\\codigoDeAtivacao", 2, context);

			String retornoSat = null;
			
			try {
				retornoSat = TELLEVIA.ConsultarStatusOperacional(numeroSessao(context),
						codigoDeAtivacao);
			} catch (Exception e) {
				// Unlike the sale and cancel paths, a device failure here throws -7 at once.
				throw new TelleviaException(-7, "Erro encontrado: Nao foi possivel comunicar com o SAT");

			}
			fnAuditar("Retorno do SAT [ " + retornoSat + "]");
			
			retornoInt = Integer.parseInt(retornoSat.split("\\|")[1]);
			// The status reply carries its message in field 2, not field 3.
			String retornoStr = retornoSat.split("\\|")[2];
			
			// 10000 is the only code accepted for a status query.
			if (retornoInt != 10000) {
				throw new TelleviaException(retornoInt, "Erro retornado pelo SAT: " + retornoStr);
			}else{
				
				String versaoDadosEnt = pesquisarValor("CONFIGURACAO\\VersaoDadosEnt", 2, context);
				// Field 19 of the reply is stored only when the saved version equals "xx.xx" or
				// fnTaVazio reports it empty, so any other existing value is kept.
				if( versaoDadosEnt.trim().equals("xx.xx") || fnTaVazio(versaoDadosEnt)){
				String stringVersaoDadosEnt = retornoSat.split("\\|")[19];
				fnAuditar("VersaoDadosEnt [ " + stringVersaoDadosEnt + "]");
				RegAlterarValor("CONFIGURACAO\\VersaoDadosEnt", stringVersaoDadosEnt, 2, context);
				}
			}
			
			return retornoInt;
		} catch (TelleviaException e) {
			throw e;
		}

	}

}
