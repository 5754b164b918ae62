/*
 * Reads NFC-e XML, either the issued sale document or a web-service return, into positional string
 * lists and the inherited retWS array, then picks the per-state consultation link.
 * lerXMlVendaTellevia fills the ret* lists and listaVendas/listaPag from a file or string.
 * preencherInfoRetWS copies protocol, key, digest, status and messages from a return into retWS
 * and yields an environment code. verificarLink turns that code plus the emitter UF captured by
 * lerXMlVendaTellevia into a link, so lerXMlVendaTellevia must run before it unless the code is 3.
 * Every parsing failure is rethrown as TelleviaException.
 */
package br.com.tellevia.framework.mobile.gne.nfce.xml;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import br.com.tellevia.framework.mobile.exception.TelleviaException;
import br.com.tellevia.framework.mobile.gne.Utils;
import br.com.tellevia.framework.mobile.gne.nfce.xml.classes.AC;
import br.com.tellevia.framework.mobile.gne.nfce.xml.classes.AL;
import br.com.tellevia.framework.mobile.gne.nfce.xml.classes.AM;
import br.com.tellevia.framework.mobile.gne.nfce.xml.classes.AP;
import br.com.tellevia.framework.mobile.gne.nfce.xml.classes.BA;
import br.com.tellevia.framework.mobile.gne.nfce.xml.classes.CE;
import br.com.tellevia.framework.mobile.gne.nfce.xml.classes.DF;
import br.com.tellevia.framework.mobile.gne.nfce.xml.classes.ES;
import br.com.tellevia.framework.mobile.gne.nfce.xml.classes.GO;
import br.com.tellevia.framework.mobile.gne.nfce.xml.classes.MA;
import br.com.tellevia.framework.mobile.gne.nfce.xml.classes.MG;
import br.com.tellevia.framework.mobile.gne.nfce.xml.classes.MS;
import br.com.tellevia.framework.mobile.gne.nfce.xml.classes.MT;
import br.com.tellevia.framework.mobile.gne.nfce.xml.classes.PA;
import br.com.tellevia.framework.mobile.gne.nfce.xml.classes.PB;
import br.com.tellevia.framework.mobile.gne.nfce.xml.classes.PE;
import br.com.tellevia.framework.mobile.gne.nfce.xml.classes.PI;
import br.com.tellevia.framework.mobile.gne.nfce.xml.classes.PR;
import br.com.tellevia.framework.mobile.gne.nfce.xml.classes.RJ;
import br.com.tellevia.framework.mobile.gne.nfce.xml.classes.RN;
import br.com.tellevia.framework.mobile.gne.nfce.xml.classes.RO;
import br.com.tellevia.framework.mobile.gne.nfce.xml.classes.RR;
import br.com.tellevia.framework.mobile.gne.nfce.xml.classes.RS;
import br.com.tellevia.framework.mobile.gne.nfce.xml.classes.SC;
import br.com.tellevia.framework.mobile.gne.nfce.xml.classes.SE;
import br.com.tellevia.framework.mobile.gne.nfce.xml.classes.SP;
import br.com.tellevia.framework.mobile.gne.nfce.xml.classes.TO;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.Namespace;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.XMLOutputter;

public class Op_XmlRetorno extends Utils{
	/**
	 * Each ret* list is positional: entries are appended in a fixed tag order, and a consumer
	 * reads them by index. Optional names and street texts are appended only when present, so a
	 * missing tag shifts every later index down by one.
	 */
	protected ArrayList<String> retEmit = new ArrayList<>();
	protected ArrayList<String> retEnderEmit = new ArrayList<>();
	protected ArrayList<String> retEnderDest = new ArrayList<>();
	protected ArrayList<String> retDest = new ArrayList<>();
	protected ArrayList<String> retDet = new ArrayList<>();
	protected ArrayList<String> retImp = new ArrayList<>();
	protected ArrayList<String> retPag = new ArrayList<>();
	protected ArrayList<String> retTroco = new ArrayList<>();
	/**
	 * Holds ide values in this order: cNF, nNF, dhEmi, tpAmb, cUF, mod, serie, tpEmis, cDV, cDV,
	 * tpAmb, so eleven entries for each ide element.
	 */
	public ArrayList<String> retIde = new ArrayList<>();
	protected ArrayList<String> retInfoAdic = new ArrayList<>();
	protected ArrayList<String> retInfNFeSupl = new ArrayList<>();
	/**
	 * One inner list [tPag, vPag] per payment, in document order.
	 */
	protected ArrayList<ArrayList<String>> listaPag = new ArrayList<>();
	/**
	 * One inner list per det item, built as described where retDet is filled.
	 */
	protected ArrayList<ArrayList<String>> listaVendas = new ArrayList<>();
	/**
	 * Holds the infNFe versao attribute from the last read. It is null before any read and is
	 * reset to null at the start of each read.
	 */
	protected String strVersaoLayout = null;

	protected String getVersaoLayout() {
		return strVersaoLayout;
	}
	protected void setVersaoLayout(String strVersaoLayout) {
		this.strVersaoLayout = strVersaoLayout;
	}

	/**
	 * Sets retWS[0] to the digest taken from the qrCode text and retWS[2] to the access key taken
	 * from the infNFe Id. An empty strXML makes it load nomeArquivo from storage instead. Any
	 * failure becomes a TelleviaException carrying the original message.
	 */
	public static void armazenarDigestValueEChave(String nomeArquivo, String strXML, Context ctx){
		SAXBuilder sb = new SAXBuilder();
		try{
			Document doc;
			// The file is tried first on the fixed SD-card path. If that fails, it uses the
			// app-specific IT4R folder on SDK 30 and above, and the external storage root below
			// that.
			if(strXML.equals("")){
				try{
					doc = sb.build(new File("/storage/extSdCard", nomeArquivo));
				}catch (Exception e){
					doc = sb.build(Build.VERSION.SDK_INT >= 30 ? new File(ctx.getExternalFilesDir
					(null).getPath() + "//IT4R", nomeArquivo) : new File(Environment
					.getExternalStorageDirectory(), nomeArquivo));
				}
				// The parsed file is serialized back to text because the digest is cut out of the
				// raw qrCode string, not read from the tree.
				strXML = new XMLOutputter().outputString(doc);
			}
			else{
				doc = sb.build(new StringReader(strXML));
			}
			Element rootNode = doc.getRootElement();
			Namespace ns = rootNode.getNamespace();
			// Handles both layouts: a root that wraps an NFe child, and a root that is itself the
			// NFe element.
			Element nfe = rootNode.getChild("NFe", ns);
			if(nfe == null){
				nfe = doc.getRootElement();
			}
			retWS[0] = fnPegarDigValueDoXML(strXML);
			Element infnfe = nfe.getChild("infNFe",ns);
			// Removes "NFe" from the Id, so an Id of "NFe" followed by 44 digits leaves only the
			// 44 digits.
			retWS[2] = infnfe.getAttributeValue("Id").replace("NFe","");
		}catch(Exception e){
			throw new TelleviaException(e.getMessage());
		}
	}

	/**
	 * Returns "" when the qrCode text has no "digVal=" marker. Otherwise it returns exactly the 56
	 * characters after the marker, and substring throws if fewer than 56 remain.
	 */
	private static String fnPegarDigValueDoXML(String strXML){
		String qrcode = Utils.fnRetornarValorTagXML(strXML, "qrCode");
		int posDigVal = qrcode.indexOf("digVal=");
		if(posDigVal == -1){
			return "";
		}
		// Adds 7, the length of "digVal=". If the marker starts at index 40, the value spans
		// indexes 47 to 102.
		int inicio = posDigVal + 7;
		return qrcode.substring(inicio,inicio+56);
	}

	/**
	 * Fills every ret* list, listaVendas and listaPag from one sale XML, taken from strXML or,
	 * when strXML is empty, from nomeArquivo on storage. A null strXML or any missing mandatory
	 * element (emit, enderEmit, total/ICMSTot, pag, infNFeSupl) ends in TelleviaException -52, and
	 * the cause is discarded.
	 */
	public void lerXMlVendaTellevia(String nomeArquivo, String strXML, Context ctx){
		// All lists are replaced, not cleared, so repeated calls never accumulate data from an
		// earlier document. Lists handed out earlier keep their old contents.
		retIde = new ArrayList<>();
		retEmit = new ArrayList<>();
		retEnderEmit = new ArrayList<>();
		retDest = new ArrayList<>();
		retEnderDest = new ArrayList<>();
		retDet = new ArrayList<>();
		listaVendas = new ArrayList<>();
		retImp = new ArrayList<>();
		retPag = new ArrayList<>();
		retTroco = new ArrayList<>();
		listaPag = new ArrayList<>();
		retInfoAdic = new ArrayList<>();
		retInfNFeSupl = new ArrayList<>();
		setVersaoLayout(null);
		try{
			Document doc;
			SAXBuilder sb = new SAXBuilder();

			if(strXML.isEmpty()){
				try{
					doc = sb.build(new File("/storage/extSdCard", nomeArquivo));
				}catch (Exception e){
					// Uses the same storage fallback order as armazenarDigestValueEChave.
					doc = sb.build(Build.VERSION.SDK_INT >= 30 ? new File(ctx.getExternalFilesDir
					(null).getPath() + "//IT4R", nomeArquivo) : new File(Environment
					.getExternalStorageDirectory(), nomeArquivo));
				}
			}
			else{
				doc = sb.build(new StringReader(strXML));
			}

			Element rootNode = doc.getRootElement();
			Namespace ns = rootNode.getNamespace();
			Element nfe = rootNode.getChild("NFe", ns);
			if(nfe == null){
				nfe = doc.getRootElement();
			}
			Element infnfe = nfe.getChild("infNFe",ns);
			// The version must be read here because the pag parsing below depends on it. A missing
			// versao attribute leaves it null, and the matches call then throws.
			setVersaoLayout(infnfe.getAttributeValue("versao"));

			// retEmit becomes [CNPJ, xNome if present, IE, IM]. Absent CNPJ, IE or IM tags are
			// still added, as null.
			Element emit = infnfe.getChildren("emit", ns).get(0);
			retEmit.add(emit.getChildText("CNPJ", ns));
			if(emit.getChildText("xNome", ns) != null){
			    retEmit.add(fnTratarCaracteresEspeciais(emit.getChildText("xNome", ns), 0));
			}
			retEmit.add(emit.getChildText("IE", ns));
			retEmit.add(emit.getChildText("IM", ns));

			// retEnderEmit becomes [xLgr?, nro, xBairro?, xMun?, UF]. UF is at index 4 only when
			// all three optional texts exist, and verificarLink depends on that index.
			Element enderEmit = infnfe.getChildren("emit", ns).get(0);
			Element ender = enderEmit.getChildren("enderEmit", ns).get(0);
			if(ender.getChildText("xLgr", ns) != null){
				retEnderEmit.add(fnTratarCaracteresEspeciais(ender.getChildText("xLgr", ns), 0));
			}
			retEnderEmit.add(ender.getChildText("nro", ns));
			if(ender.getChildText("xBairro", ns) != null){
				retEnderEmit.add(fnTratarCaracteresEspeciais(ender.getChildText("xBairro", ns), 0));
			}
			if(ender.getChildText("xMun", ns) != null){
				retEnderEmit.add(fnTratarCaracteresEspeciais(ender.getChildText("xMun", ns), 0));
			}
			retEnderEmit.add(ender.getChildText("UF", ns));

			// Each det yields [cProd, xProd if present, qCom, uCom, vUnCom, infAdProd], where
			// infAdProd may be null.
			List infDet=infnfe.getChildren("det", ns);
			Iterator itDet=infDet.iterator();
			while (itDet.hasNext()){
				Element det = (Element) itDet.next();
				Element prod = det.getChild("prod",ns);
				retDet.add(prod.getChildText("cProd", ns));
				if(prod.getChildText("xProd", ns) != null) {
					retDet.add(fnTratarCaracteresEspeciais(prod.getChildText("xProd", ns), 0));
				}
				retDet.add(prod.getChildText("qCom", ns));
				retDet.add(prod.getChildText("uCom", ns));
				retDet.add(prod.getChildText("vUnCom", ns));
				retDet.add(det.getChildText("infAdProd", ns));
				listaVendas.add(retDet);
				// A fresh list is needed after each add, otherwise every listaVendas entry would
				// be the same object and keep collecting later items.
				retDet = new ArrayList<>();
			}

			// retImp order is vDesc, vOutro, vProd, vNF, vICMS, vTotTrib, with null for absent
			// tags.
			Element total = infnfe.getChildren("total",ns).get(0);
			Element impostos = total.getChildren("ICMSTot", ns).get(0);
			retImp.add(impostos.getChildText("vDesc", ns));
			retImp.add(impostos.getChildText("vOutro", ns));
			retImp.add(impostos.getChildText("vProd", ns));
			retImp.add(impostos.getChildText("vNF", ns));
			retImp.add(impostos.getChildText("vICMS", ns));
			retImp.add(impostos.getChildText("vTotTrib", ns));

			// vServ becomes a seventh retImp entry only when the first total has an ISSQNtot
			// element.
			List ISSQNtot=infnfe.getChildren("total",ns).get(0).getChildren("ISSQNtot",ns);
			if(!ISSQNtot.isEmpty()){
				impostos = (Element) ISSQNtot.get(0);
				retImp.add(impostos.getChildText("vServ", ns));
			}

			List pag;
			// Matches both "4.00" and "400". In that layout, payments are the detPag children of
			// the first pag. Any other version treats each pag element as one payment.
			if(getVersaoLayout().matches("4\\.?00")){
				pag = infnfe.getChildren("pag",ns).get(0).getChildren("detPag",ns);
			}
			else{
				pag = infnfe.getChildren("pag",ns);
			}
			Iterator ptPag = pag.iterator();
			while(ptPag.hasNext()){
				Element element = (Element)  ptPag.next();
				retPag.add(element.getChildText("tPag", ns));
				retPag.add(element.getChildText("vPag", ns));
				listaPag.add(retPag);
				retPag = new ArrayList<>();
			}

			// Each pag element with vTroco adds its value. A pag element without vTroco sets
			// retTroco to null.
			List troco=infnfe.getChildren("pag",ns);
			Iterator itTroco=troco.iterator();
			while (itTroco.hasNext()){
				Element element = (Element) itTroco.next();
				if(element.getChildText("vTroco", ns) != null){
					retTroco.add(element.getChildText("vTroco", ns));
				}
				else{
					retTroco = null;
				}
			}

			List lista=infnfe.getChildren("ide", ns);
			Iterator itLista=lista.iterator();
			while (itLista.hasNext()){
				Element ide = (Element) itLista.next();
				retIde.add(ide.getChildText("cNF", ns));
				retIde.add(ide.getChildText("nNF", ns));
				retIde.add(ide.getChildText("dhEmi", ns));
				retIde.add(ide.getChildText("tpAmb", ns));
				retIde.add(ide.getChildText("cUF", ns));
				retIde.add(ide.getChildText("mod", ns));
				retIde.add(ide.getChildText("serie", ns));
				retIde.add(ide.getChildText("tpEmis", ns));
				retIde.add(ide.getChildText("cDV", ns));
				retIde.add(ide.getChildText("cDV", ns));
				retIde.add(ide.getChildText("tpAmb", ns));
			}

			// Only infCpl texts that exist are added, one for each infAdic element.
			List infcomp=infnfe.getChildren("infAdic", ns);
			Iterator it=infcomp.iterator();
			while (it.hasNext())
			{
				Element infadic = (Element) it.next();
				if(infadic.getChildText("infCpl", ns) != null) {
					retInfoAdic.add(fnTratarCaracteresEspeciais(infadic.getChildText("infCpl", ns), 0));
				}
			}

			// Each dest adds CPF, CNPJ and idEstrangeiro, with null for the ones absent, then
			// xNome when present. With no dest element, retDest stays empty.
			List Dest=infnfe.getChildren("dest",ns);
			Iterator itDest=Dest.iterator();
			while (itDest.hasNext()){
				Element dest = (Element) itDest.next();
				retDest.add(dest.getChildText("CPF", ns));
				retDest.add(dest.getChildText("CNPJ", ns));
				retDest.add(dest.getChildText("idEstrangeiro", ns));
				if(dest.getChildText("xNome", ns) != null) {
					retDest.add(fnTratarCaracteresEspeciais(dest.getChildText("xNome", ns), 0));
				}
			}

			// Only the first dest's enderDest is read, giving [xLgr?, nro, xBairro?, xMun?, UF,
			// CEP].
			if(Dest.size() > 0){
				List<Element> endDest=infnfe.getChildren("dest",ns).get(0).getChildren("enderDest", ns);
				if(endDest.size() > 0){
					Element ptEnder = endDest.get(0);
					if(ptEnder.getChildText("xLgr", ns) != null) {
						retEnderDest.add(fnTratarCaracteresEspeciais(ptEnder.getChildText("xLgr", ns), 0));
					}
					retEnderDest.add(ptEnder.getChildText("nro", ns));
					if(ptEnder.getChildText("xBairro", ns) != null) {
						retEnderDest.add(fnTratarCaracteresEspeciais(ptEnder.getChildText("xBairro", ns), 0));
					}
					if(ptEnder.getChildText("xMun", ns) != null) {
						retEnderDest.add(fnTratarCaracteresEspeciais(ptEnder.getChildText("xMun", ns), 0));
					}
					retEnderDest.add(ptEnder.getChildText("UF", ns));
					retEnderDest.add( ptEnder.getChildText("CEP", ns));
				}
			}

			// qrCode is looked up first without namespace, then within the document namespace
			Element InfNFeSupl = nfe.getChild("infNFeSupl",ns);
			Element QrCode = InfNFeSupl.getChild("qrCode");
			if (QrCode != null){
				retInfNFeSupl.add(QrCode.getText());
			}
			else{
				// In the fallback, get(0) throws when no namespaced qrCode exists, which ends the
				// read with -52.
				InfNFeSupl = nfe.getChildren("infNFeSupl",ns).get(0);
				if((QrCode = InfNFeSupl.getChildren("qrCode",ns).get(0)) != null){
					retInfNFeSupl.add(QrCode.getText());
				}
			}
		}
		catch(Exception e){
			throw new TelleviaException(-52, "Erro ao ler XML de retorno");
		}
	}

	/**
	 * Parses a web-service return into retWS and returns the environment code: 1 or 2 from the
	 * download link or tpAmb, a configured value, or 3 when the fallback parse was used. It throws
	 * when the status description is not in the accepted list.
	 */
	public int preencherInfoRetWS(String strXML, Context ctx)throws TelleviaException {
		String strTag= "";
		int ambiente = 0;
		try{
			// Keeps only the span from "<Documento>" through "</Documento>", which drops any text
			// around that element before parsing.
			if(strXML.trim().contains("<Documento>")){
				int posDoc1 = strXML.indexOf("<Documento>");
				// Adding 12, the length of "</Documento>", includes the closing tag. With opening
				// at 5 and closing at 100, the substring is 5 to 112.
				int posDoc2 = strXML.indexOf("</Documento>") + 12;
				if(posDoc1 != -1 && posDoc2 != -1){
					strXML = strXML.substring(posDoc1, posDoc2);
				}
			}

			try{
				SAXBuilder docb =new SAXBuilder();
				Document doc = docb.build(new StringReader(strXML));
				Element RootNode = doc.getRootElement();
				Namespace ns =RootNode.getNamespace();
				Element Raiz;

				// A Documento root is read directly. A protNFe root is read through its infProt
				// child. Any other root must hold protNFe/infProt, and if it does not, the null
				// dereference moves control into the fallback below.
				if(!RootNode.getName().equals("Documento")){
					if(RootNode.getName().equals("protNFe")){
						Raiz = RootNode.getChild("infProt", ns);
					}
					else{
						Raiz = RootNode.getChild("protNFe", ns).getChild("infProt", ns);
					}
				}
				else{
					Raiz = RootNode;
				}

				List Info;
				// Only direct children are examined. Each tag name from either return format is
				// mapped to one retWS slot.
				Info=Raiz.getChildren();
				Iterator Itlst=Info.iterator();
				while (Itlst.hasNext()) {
                    Element Doc = (Element) Itlst.next();
                    strTag=Doc.getName();
                    if (strTag.equals("DocDigestValue") || strTag.equals("digVal")) {
                        retWS[0] = Doc.getText();  //DigestValue
                        continue;
                    }

					if (strTag.equals("DocProtocolo") || strTag.equals("nProt")) {
						retWS[1] = Doc.getText();  //Protocolo
						continue;
					}

					if (strTag.equals("DocChaAcesso") || strTag.equals("chNFe")) {
						retWS[2] = Doc.getText();  // Chave
						continue;
					}

					// When the element's own text is empty, the date is taken from its
					// DocDataEmissao child instead.
					if (strTag.equals("DocDhAut") || strTag.equals("dhRecbto") || strTag.equals("Resumo")) {
						retWS[3] = Doc.getText();
						if (retWS[3]==""){
							retWS[3] = Doc.getChildText("DocDataEmissao");
						}
						continue;
					}

					// This branch has no continue, so a Situacao element goes on to the
					// description branch below, and both the code and the description come from
					// the same element.
					if (strTag.equals("Situacao") || strTag.equals("cStat")) {
						retWS[9] = strTag.equals("cStat") ? Doc.getText() : Doc.getChildText("SitCodigo");  //Codigo
					}

					// The description comes from the SitDescricao child when present, otherwise
					// from the element's own text, as for xMotivo.
					if (strTag.equals("Situacao") || strTag.equals("xMotivo") || strTag.equals("DocSitDescricao")) {
						String descricao = Doc.getChildText("SitDescricao");
						if (descricao==null || descricao==""){
							descricao=Doc.getText();
						}
						retWS[5] = descricao;   //Descricao
						continue;
					}

					// Exact host fragments decide production (1) or homologation (2). Any other
					// link falls back to the configured TipoAmbiente, and a non-numeric value
					// there throws.
					if (strTag.equals("DocXMLDownload")) {
						String ambLink = Doc.getText();
						if(ambLink.contains("https://app.invoicy.com.br")){
							ambiente = 1; //Produção
						}
						else if(ambLink.contains("https://homolog.invoicy.com.br")){
							ambiente = 2; //Homologação
						}
						else{
							ambiente = Integer.valueOf(pesquisarValor("CONFIGURACAO\\TipoAmbiente",1,ctx));
						}
						continue;
					}

					if (strTag.equals("tpAmb")) {
						ambiente = Integer.valueOf(Doc.getText());
						continue;
					}

					if (strTag.equals("MensagemSefaz")) {
						retWS[6] = Doc.getChildText("CodMsg");
						retWS[7] = Doc.getChildText("DscMsg");
					}
				}
			}
			catch(Exception e){
				// Runs when the first parse or navigation throws, for example when the text has
				// several top-level elements or no infProt.
				SAXBuilder docb =new SAXBuilder();
				// Wrapping in a synthetic migrate root makes several sibling elements parse as one
				// document.
				Document doc = docb.build(new StringReader("<migrate>" + strXML + "</migrate>"));
				Element RootNode = doc.getRootElement();
				Element Raiz;

				char[] chave = new char[100];
				// The access key is read from the NFCE\ChaveAcesso setting into a 100-char buffer.
				// Trimming drops the padding around the stored value.
				retornarValorTag("NFCE\\ChaveAcesso", chave, 1, ctx);
				retWS[2]=String.valueOf(chave).trim();

				Raiz = RootNode;

				List Info;
				Info=Raiz.getChildren();
				Iterator Itlst=Info.iterator();
				while (Itlst.hasNext())
				{
					Element Doc = (Element) Itlst.next();
					strTag=Doc.getName();
					if (strTag.equals("DocProtocolo")){
						retWS[1] = Doc.getText();
						continue;
					}
				
					if (strTag.equals("LinkXML")){
						retWS[4] = Doc.getText();
						continue;
					}
				
					if (strTag.equals("Situacao")){
						retWS[9] = Doc.getChildText("SitCodigo");
						retWS[5] = Doc.getChildText("SitDescricao");
						continue;
					}
				
					if (strTag.equals("MensagemSefaz")) {
						retWS[6] = Doc.getChildText("CodMsg");
						retWS[7] = Doc.getChildText("DscMsg");
						continue;
					}
				}

				// Code 3 makes verificarLink return the LinkXML value stored in retWS[4] instead
				// of choosing a per-state link.
				ambiente = 3;
			}

			// Only an empty description or one of these exact status texts counts as success. Any
			// other text is thrown as the error message.
			if(retWS[5].equals("") || retWS[5].equals("Documento pendente") || retWS[5].equals("Servico em Operacao") || retWS[5].equals("Autorizado o uso da NF-e")
					|| retWS[5].equals("Autorizado o uso da NFC-e") || retWS[5].equals("Cancelamento de NF-e homologado") || retWS[5].equals("Cancelamento de NFC-e homologado")){
				return ambiente;
			}
			else{
				throw new TelleviaException(-1, retWS[5]);
			}
		}
		catch(Exception e){
			// Every failure here, including the status exception thrown just above, is rethrown as
			// code -1 with the caught message.
			throw new TelleviaException(-1,e.getMessage());
		}
	}

	/**
	 * Returns retWS[4] for code 3. Otherwise it picks a link from the emitter UF, using the Prod
	 * getter for code 1 and the Homo getter for any other code. It returns null for an unlisted
	 * UF.
	 */
	protected String verificarLink(int ambiente)throws TelleviaException{
		if(ambiente == 3){ //ambiente indefinido pois usa outro metodo de descoberta de link
			return retWS[4];
		}

		// Requires lerXMlVendaTellevia to have run with xLgr, xBairro and xMun present, so that
		// index 4 holds UF. Otherwise get throws or the UF check compares the wrong value.
		String estado = retEnderEmit.get(4).toString();

		// Each UF selects the matching class, fetched from Objetos by a fixed index, and calls its
		// Prod getter.
		if(ambiente == 1){
			if(estado.equals("AC")){
				AC ac = (AC) Objetos.getInstance(46);
				return ac.getProdAC();
			}
			else if(estado.equals("AL")){
				AL al = (AL) Objetos.getInstance(47);
				return al.getProdAL();
			}
			else if(estado.equals("AP")){
				AP ap = (AP) Objetos.getInstance(48);
				return ap.getProdAP();
			}
			else if(estado.equals("AM")){
				AM am = (AM) Objetos.getInstance(49);
				return am.getProdAM();
			}
			else if(estado.equals("BA")){
				BA ba = (BA) Objetos.getInstance(50);
				return ba.getProdBA();
			}
			else if(estado.equals("CE")){
                CE ce = (CE) Objetos.getInstance(51);
				return ce.getProdCE();
			}
			else if(estado.equals("DF")){
                DF df = (DF) Objetos.getInstance(52);
				return df.getProdDF();
			}
			else if(estado.equals("ES")){
                ES es = (ES) Objetos.getInstance(53);
				return es.getProdES();
			}
			else if(estado.equals("GO")){
                GO go = (GO) Objetos.getInstance(54);
				return go.getProdGO();
			}
			else if(estado.equals("MA")){
                MA ma = (MA) Objetos.getInstance(55);
				return ma.getProdMA();
			}
			else if(estado.equals("MT")){
                MT mt = (MT) Objetos.getInstance(56);
				return mt.getProdMT();
			}
			else if(estado.equals("MS")){
                MS ms = (MS) Objetos.getInstance(57);
				return ms.getProdMS();
			}
			else if(estado.equals("MG")){
                MG mg = (MG) Objetos.getInstance(58);
				return mg.getProdMG();
			}
			else if(estado.equals("PR")){
                PR pr = (PR) Objetos.getInstance(59);
				return pr.getProdPR();
			}
			else if(estado.equals("PB")){
                PB pb = (PB) Objetos.getInstance(60);
				return pb.getProdPB();
			}
			else if(estado.equals("PA")){
                PA pa = (PA) Objetos.getInstance(61);
				return pa.getProdPA();
			}
			else if(estado.equals("PE")){
                PE pe = (PE) Objetos.getInstance(62);
				return pe.getProdPE();
			}
			else if(estado.equals("PI")){
                PI pi = (PI) Objetos.getInstance(63);
				return pi.getProdPI();
			}
			else if(estado.equals("RJ")){
                RJ rj = (RJ) Objetos.getInstance(64);
				return rj.getProdRJ();
			}
			else if(estado.equals("RN")){
                RN rn = (RN) Objetos.getInstance(65);
				return rn.getProdRN();
			}
			else if(estado.equals("RS")){
                RS rs = (RS) Objetos.getInstance(66);
				return rs.getProdRS();
			}
			else if(estado.equals("RO")){
                RO ro = (RO) Objetos.getInstance(67);
				return ro.getProdRO();
			}
			else if(estado.equals("RR")){
                RR rr = (RR) Objetos.getInstance(68);
				return rr.getProdRR();
			}
			else if(estado.equals("SC")){
                SC sc = (SC) Objetos.getInstance(69);
				return sc.getProdSC();
			}
			else if(estado.equals("SE")){
                SE se = (SE) Objetos.getInstance(70);
				return se.getProdSE();
			}
			else if(estado.equals("SP")){
                SP sp = (SP) Objetos.getInstance(71);
				return sp.getProdSP();
			}
			else if(estado.equals("TO")){
                TO to = (TO) Objetos.getInstance(72);
				return to.getProdTO();
			}
		}
		else{
			if(estado.equals("AC")){
                AC ac = (AC) Objetos.getInstance(46);
				return ac.getHomoAC();
			}
			else if(estado.equals("AL")){
                AL al = (AL) Objetos.getInstance(47);
				return al.getHomoAL();
			}
			else if(estado.equals("AP")){
                AP ap = (AP) Objetos.getInstance(48);
				return ap.getHomoAP();
			}
			else if(estado.equals("AM")){
                AM am = (AM) Objetos.getInstance(49);
				return am.getHomoAM();
			}
			else if(estado.equals("BA")){
                BA ba = (BA) Objetos.getInstance(50);
				return ba.getHomoBA();
			}
			else if(estado.equals("CE")){
                CE ce = (CE) Objetos.getInstance(51);
				return ce.getHomoCE();
			}
			else if(estado.equals("DF")){
                DF df = (DF) Objetos.getInstance(52);
				return df.getHomoDF();
			}
			else if(estado.equals("ES")){
                ES es = (ES) Objetos.getInstance(53);
				return es.getHomoES();
			}
			else if(estado.equals("GO")){
                GO go = (GO) Objetos.getInstance(54);
				return go.getHomoGO();
			}
			else if(estado.equals("MA")){
                MA ma = (MA) Objetos.getInstance(55);
				return ma.getHomoMA();
			}
			else if(estado.equals("MT")){
                MT mt = (MT) Objetos.getInstance(56);
				return mt.getHomoMT();
			}
			else if(estado.equals("MS")){
                MS ms = (MS) Objetos.getInstance(57);
				return ms.getHomoMS();
			}
			else if(estado.equals("MG")){
                MG mg = (MG) Objetos.getInstance(58);
				return mg.getHomoMG();
			}
			else if(estado.equals("PR")){
                PR pr = (PR) Objetos.getInstance(59);
				return pr.getHomoPR();
			}
			else if(estado.equals("PB")){
                PB pb = (PB) Objetos.getInstance(60);
				return pb.getHomoPB();
			}
			else if(estado.equals("PA")){
                PA pa = (PA) Objetos.getInstance(61);
				return pa.getHomoPA();
			}
			else if(estado.equals("PE")){
                PE pe = (PE) Objetos.getInstance(62);
				return pe.getHomoPE();
			}
			else if(estado.equals("PI")){
                PI pi = (PI) Objetos.getInstance(63);
				return pi.getHomoPI();
			}
			else if(estado.equals("RJ")){
                RJ rj = (RJ) Objetos.getInstance(64);
				return rj.getHomoRJ();
			}
			else if(estado.equals("RN")){
                RN rn = (RN) Objetos.getInstance(65);
				return rn.getHomoRN();
			}
			else if(estado.equals("RS")){
                RS rs = (RS) Objetos.getInstance(66);
				return rs.getHomoRS();
			}
			else if(estado.equals("RO")){
                RO ro = (RO) Objetos.getInstance(67);
				return ro.getHomoRO();
			}
			else if(estado.equals("RR")){
                RR rr = (RR) Objetos.getInstance(68);
				return rr.getHomoRR();
			}
			else if(estado.equals("SC")){
                SC sc = (SC) Objetos.getInstance(69);
				return sc.getHomoSC();
			}
			else if(estado.equals("SE")){
                SE se = (SE) Objetos.getInstance(70);
				return se.getHomoSE();
			}
			else if(estado.equals("SP")){
                SP sp = (SP) Objetos.getInstance(71);
				return sp.getHomoSP();
			}
			else if(estado.equals("TO")){
                TO to = (TO) Objetos.getInstance(72);
				return to.getHomoTO();
			}
		}

		// Reached when the UF matches none of the listed codes.
		return null;
	}
}
