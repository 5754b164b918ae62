/*
 * Reads a sale document as XML, from a file found through fnLerLocalArquivoRetornaFile when the
 * sale text is empty or from the text itself, and copies chosen child texts under the RPS element
 * into four maps: invoice fields, provider and its address, service values, and taker. The maps
 * are only added to and never cleared, so a second call overwrites the same keys. Any failure,
 * including a missing element, surfaces as a TelleviaException carrying only the original message.
 */
package br.com.tellevia.framework.mobile.gne.nfse.xml;

import android.content.Context;

import br.com.tellevia.framework.mobile.exception.TelleviaException;
import br.com.tellevia.framework.mobile.gne.Utils;

import java.io.File;
import java.io.StringReader;
import java.util.HashMap;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class Op_XmlRetorno extends Utils {
	/**
	 * Keys are the fixed strings set below; a value is null when the matching element is absent,
	 * because getChildText returns null in that case.
	 */
	protected HashMap<String, String> retTomador = new HashMap<String, String>();
	protected HashMap<String, String> retPrestador = new HashMap<String, String>();
	protected HashMap<String, String> retServicos = new HashMap<String, String> ();
	protected HashMap<String, String> retNFse = new HashMap<String, String> ();

	
	/**
	 * venda must not be null: isEmpty on null throws, and the catch turns that into a
	 * TelleviaException.
	 */
	protected void lerXMlVendaTellevia(String strNomeArquivo, String venda, Context context ) {
		
		try{
		
		SAXBuilder sbLeitor = new SAXBuilder();
		// Entidades externas nao sao resolvidas
		sbLeitor.setEntityResolver(new EntityResolver() {
			@Override
			public InputSource resolveEntity(String publicId, String systemId) {
				// Every external entity resolves to an empty reader, so a DOCTYPE naming an
				// outside DTD parses without that DTD being read.
				return new InputSource(new StringReader(""));
			}
		});
		Document docXML = null;		
		
		 if(venda.isEmpty()){
			File file = fnLerLocalArquivoRetornaFile(strNomeArquivo, "", 0, context);
			 
			 if( file == null )
				 throw new TelleviaException("Erro ao carregar arquivo " + strNomeArquivo);
			 
			 docXML = sbLeitor.build(file);
		 }
		 else
			 docXML = sbLeitor.build(new StringReader(venda));
		 Element eltRaiz = docXML.getRootElement();
		 
		 // getChild returns null for a missing element and the next getChildText then throws, so
		 // RPS, Prestador, enderPrest, Servico, Valores and Tomador must all be present.
		 Element eltRPS = eltRaiz.getChild("RPS");
		 retNFse.put("RPSNumero", eltRPS.getChildText("RPSNumero"));
		 retNFse.put("RPSSerie", eltRPS.getChildText("RPSSerie"));
		 retNFse.put("dEmis", eltRPS.getChildText("dEmis"));
		 retNFse.put("tpAmb", eltRPS.getChildText("tpAmb"));
		 Element eltPrestador = eltRPS.getChild("Prestador");

		 retPrestador.put("CNPJ_prest", eltPrestador.getChildText("CNPJ_prest"));
		 retPrestador.put("xNome", eltPrestador.getChildText("xNome"));
		 retPrestador.put("IM", eltPrestador.getChildText("IM"));		

		 Element eltEnderPrestador = eltPrestador.getChild("enderPrest");
		 retPrestador.put("xLgr", eltEnderPrestador.getChildText("xLgr"));
		 retPrestador.put("nro", eltEnderPrestador.getChildText("nro"));
		 retPrestador.put("xBairro", eltEnderPrestador.getChildText("xBairro"));
		 retPrestador.put("UF", eltEnderPrestador.getChildText("UF"));

		 Element eltServico = eltRPS.getChild("Servico");
		 Element eltValores = eltServico.getChild("Valores");
			retServicos.put("ValServicos", eltValores.getChildText("ValServicos"));
			retServicos.put("ValDeducoes",	eltValores.getChildText("ValDeducoes"));
			retServicos.put("ValISS", eltValores.getChildText("ValISS"));
			retServicos.put("ValLiquido", eltValores.getChildText("ValLiquido"));
			retServicos.put("ValDescIncond", eltValores.getChildText("ValDescIncond"));
			retServicos.put("ValDescCond", eltValores.getChildText("ValDescCond"));
			// From here the map key differs from the element name, e.g. element ValINSS is stored
			// under ValorInss.
			retServicos.put("ValorInss", eltValores.getChildText("ValINSS"));
			retServicos.put("ValorIssRetido", eltValores.getChildText("ValISSRetido"));
			retServicos.put("ValorPis", eltValores.getChildText("ValPIS"));
			retServicos.put("ValorCofins", eltValores.getChildText("ValCOFINS"));
		    // Discriminacao is read directly under Servico, not under Valores.
		    retServicos.put("Discriminacao", eltServico.getChildText("Discriminacao"));
		     
		 Element eltTomador = eltRPS.getChild("Tomador");
		 retTomador.put("TomaCPF", eltTomador.getChildText("TomaCPF"));
		 retTomador.put("TomaCNPJ", eltTomador.getChildText("TomaCNPJ"));
		 retTomador.put("TomaRazaoSocial", eltTomador.getChildText("TomaRazaoSocial"));
		 // Address keys drop the Toma prefix: TomaEndereco is stored under Endereco.
		 retTomador.put("Endereco", eltTomador.getChildText("TomaEndereco"));
		 retTomador.put("Numero", eltTomador.getChildText("TomaNumero"));
		 retTomador.put("Bairro", eltTomador.getChildText("TomaBairro"));
		 retTomador.put("Uf", eltTomador.getChildText("TomaUF"));
		}catch(Exception e){
			// This also catches the TelleviaException thrown for a missing file and rewraps it,
			// keeping only the message text.
			throw new TelleviaException(e.getMessage());
		}
		 
	}
}
