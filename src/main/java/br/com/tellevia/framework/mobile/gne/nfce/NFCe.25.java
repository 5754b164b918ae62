package br.com.tellevia.framework.mobile.gne.nfce;

import android.content.Context;

import br.com.tellevia.framework.mobile.exception.TelleviaException;
import br.com.tellevia.framework.mobile.gne.Utils;
import br.com.tellevia.framework.mobile.gne.imp.Tellevia;
import br.com.tellevia.framework.mobile.gne.imp.Tellevia_2100;
import br.com.tellevia.framework.mobile.gne.imp.Datec_350;
import br.com.tellevia.framework.mobile.gne.imp.EPSON;
import br.com.tellevia.framework.mobile.gne.imp.M10;
import br.com.tellevia.framework.mobile.gne.nfce.xml.Objetos;
import br.com.tellevia.framework.mobile.gne.nfce.xml.Op_XmlAuxiliar;
import br.com.tellevia.framework.mobile.gne.nfce.xml.Op_XmlCanc;
import br.com.tellevia.framework.mobile.gne.nfce.xml.Op_XmlConsulta;
import br.com.tellevia.framework.mobile.gne.nfce.xml.Op_XmlContingencia;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.Namespace;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.XMLOutputter;

public class NFCe extends Utils {
	public static Op_XmlAuxiliar xmlAuxi = (Op_XmlAuxiliar) Objetos.getInstance(74);
	private Context context = null;

	public int gerarArquivoFormatadoCancNFCe(String XmlEnvio, String XmlRetorno, StringBuffer pdf64, String obs, boolean isContOff) {
		Op_XmlCanc oXmlEnv = new Op_XmlCanc();
		Document doc = oXmlEnv.fnLerXmlCanc(XmlEnvio, this.context);
		String info[] = oXmlEnv.separarInfo(doc);
		int valretorno = 0;

		String protCanc = null;

		if(XmlRetorno != null) {	
			String InicioNRotina = "<nProt>", FimNRotina = "</nProt>";
			XmlRetorno = XmlRetorno.replace("\r\n", "").trim();
			int Posicao = XmlRetorno.indexOf(InicioNRotina);
			int PosicaoFim = XmlRetorno.indexOf(FimNRotina);
			protCanc = (Posicao != -1 && PosicaoFim != -1) ? XmlRetorno.substring(Posicao, PosicaoFim).replace(InicioNRotina, "") : "0";

			if(protCanc.equals("0")) {
				this.fnPreencherInfoEstendida();
				protCanc = this.fnRetornarValorTagXML(XmlRetorno, "DocProtocolo");
			}	
		}

		if(info[3] == null)
			if(XmlRetorno != null)
				info[3] = this.fnRetornarValorTagXML(XmlRetorno, "DocChaAcesso");
		if(!isContOff){
			valretorno = this.cancelarNFCe(info[0], info[1], info[3], protCanc, pdf64, obs, isContOff);
		}else{
			valretorno = this.cancelarNFCe(info[0], info[1], info[3], "", pdf64, obs, isContOff);
		}

		gerarArquivo(String.valueOf(pdf64), "ultimaDanfe.bin", this.context);
		return valretorno;
	}

	public void GerarXmlAuxiliar() throws TelleviaException {
		try {
			xmlAuxi.GerarXmlAuxiliar(this.context);
		} catch (TelleviaException e) {
			throw e;
		}
	}

	public String contingenciaCanc(String XmlCaixa) {
		try {
			Op_XmlCanc oXml = new Op_XmlCanc();
			Document doc = oXml.fnLerXmlCanc(XmlCaixa, this.context);
			XMLOutputter Xop = new XMLOutputter();
			this.RegAlterarValor("CONFIGURACAO\\EstadoCFe", "6", 1, this.context);
			String[] info = oXml.separarInfo(doc);
			String XmlCaixaOut = Xop.outputString(doc).replace("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n", "");
			if(XmlCaixaOut.isEmpty()) {
				throw new TelleviaException(-1, "Erro ao XML de cancelamento em contingencia");
			}else{
				this.fnCriptografarContOff(XmlCaixaOut, info[2]+"_"+ info[1]+info[0]+".ctgCanc", info[2]);
				return XmlCaixaOut;
			}
		} catch (TelleviaException e) {
			throw e;
		}
	}

	public int verificaCodigo(int IDEquip, String XMLRetorno) {
		try{
			SAXBuilder builder = new SAXBuilder();
			Document doc = null;
			// Other equipment returns a fragment that needs a single root element
			if (IDEquip == 1 || IDEquip == 2) {
				doc = builder.build(new StringReader(XMLRetorno));
			} else {
				doc = builder.build(new StringReader("<migrate>"+XMLRetorno+"</migrate>"));
			}
			Element rootNode = doc.getRootElement();
			Element situacao = rootNode.getChild("Situacao");

			return Integer.valueOf(situacao.getChildText("SitCodigo"));
		} catch (Exception e) {
			throw new TelleviaException(-1, "Erro ao verificar codigo do retorno do webservice");
		}
	}
	public void separarInfoCont(String arquivoXML, String XmlRetorno, int IDEquip, char[] codUF, char[] CNPJCpf, char[] DataEmissao, char[] Protocolo, char[] ChaveAcesso, char[] codigoSit) {
		Op_XmlContingencia sXmlCont = new Op_XmlContingencia(this.context);
		sXmlCont.sepraraInfoXML(arquivoXML, codUF, CNPJCpf, DataEmissao);

		SAXBuilder builder = new SAXBuilder();
		Document doc = null;
		try {
			Element rootNode = null;
			char[] ChaveRetorno = null;
			if (IDEquip == 1 || IDEquip == 2) {
				doc = builder.build(new StringReader(XmlRetorno));
				rootNode = doc.getRootElement();
				ChaveRetorno = rootNode.getChildText("DocChaAcesso").toCharArray();
			} else {
				doc = builder.build(new StringReader("<migrate>"+XmlRetorno+"</migrate>"));
				rootNode = doc.getRootElement();
				ChaveRetorno = this.pesquisarValor("NFCE\\ChaveAcesso", 1, this.context).trim().toCharArray();
			}

			Element situacao = rootNode.getChild("Situacao");
			char[] SitCodigo = situacao.getChildText("SitCodigo").toCharArray();
			char[] DocProtocolo = rootNode.getChildText("DocProtocolo").toCharArray();

			String scSitCodigo = String.valueOf(SitCodigo);

			if(scSitCodigo.equals("100") || scSitCodigo.equals("101") ||
					scSitCodigo.equals("102") || scSitCodigo.equals("150")) {
				this.fnCharToChar(DocProtocolo, Protocolo);
			}
			this.fnCharToChar(SitCodigo, codigoSit);
			this.fnCharToChar(ChaveRetorno, ChaveAcesso);

		} catch (Exception e) {}
	}

	public String[] procuraDescripto(String cnpjDest){
		ArrayList<byte[]> arrayBytes = new ArrayList<byte[]>();
		String[] retornoFinal = new String[2];
		String[] retornoProc = lerArquivosMesmaExt(cnpjDest, arrayBytes, this.context);
		if(retornoProc[0] == null)  
			throw new TelleviaException(0,"Nao existem notas em contingencia");

		String CNPJEmit = this.pesquisarValor("EMIT\\CNPJ", 1, this.context);
		retornoFinal[0] = fnDescriptografarContOff(arrayBytes.get(0), CNPJEmit);
		retornoFinal[1] = retornoProc[0];

		return retornoFinal;
	}

	public ArrayList<String[]> procuraDescripto(int qtdNotas, String cnpjDest){
		ArrayList<byte[]> arrayBytes = new ArrayList<byte[]>();
		ArrayList<String[]> retornoFinal = new ArrayList<String[]>();
		String[] retornoProc = lerArquivosMesmaExt(cnpjDest, arrayBytes, this.context);
		if(retornoProc[0] == null)  
			throw new TelleviaException(0,"Nao existem notas em contingencia");

		String CNPJEmit = this.pesquisarValor("EMIT\\CNPJ", 1, this.context);
		if(qtdNotas == 0 || qtdNotas > arrayBytes.size())
			qtdNotas = arrayBytes.size();

		String[] vetDescrip = new String[qtdNotas];
		for (int i = 0; i < qtdNotas; i++) {
			vetDescrip[i] = fnDescriptografarContOff(arrayBytes.get(i), CNPJEmit); 
		}
		retornoFinal.add(vetDescrip);
		retornoFinal.add(retornoProc);

		return retornoFinal;
	}

	public String consultaNFCe_ReImprimir(String caminhoXml, String protocolo, String chave){
		Op_XmlConsulta oXmlConsulta = new Op_XmlConsulta();
		try {
			if(caminhoXml.equals("") && protocolo.equals("") && chave.equals(""))
				chave = this.pesquisarValor("NFCE\\ChaveAcesso", 1, this.context);
			else 
				if(!caminhoXml.equals("") && protocolo.equals("") || caminhoXml.equals("") && !protocolo.equals(""))
					throw new TelleviaException(-99, "Erro na quantidade de parametros informados");
			return oXmlConsulta.preencherXmlConsultaNFCe("NFCe", caminhoXml, caminhoXml, protocolo, chave, "", "", this.pesquisarValor("EMIT\\CNPJ", 1, this.context), this.pesquisarValor("CONFIGURACAO\\TipoAmbiente", 1, this.context), this.context);
		} catch (TelleviaException excecao) {
			throw new TelleviaException(-2,excecao.getMessage());
		}
	}
	public String geraLayoutTef(String arqComprovante, int quantasVias){
		String comprovanteTef = fnLerArquivoTexto(arqComprovante, this.context);
		String[] vetLinhas = comprovanteTef.split("\n");
		StringBuffer stbCNF = new StringBuffer();
		for (int i = 0; i < vetLinhas.length; i++) {
			if(vetLinhas[i].contains("\"")){
				stbCNF.append(vetLinhas[i].substring(vetLinhas[i].indexOf("\""), vetLinhas[i].length()));
			}
		}
		String strRetornoCNFs = "";
		for (int i = 0; i < quantasVias; i++) {
			strRetornoCNFs += stbCNF;
		}
		if(strRetornoCNFs.equals("")){
			for (int i = 0; i < quantasVias; i++) {
				strRetornoCNFs += comprovanteTef;
				strRetornoCNFs += "\n\n\n\n";
			}
		}
		return strRetornoCNFs.replace("\r","\r\n").replace("\"", "");
	}

	public String atualizarXML(String caminhoXml, String new_Values) {
		XMLOutputter serializador = new XMLOutputter();

		SAXBuilder builder = new SAXBuilder();

		try{
			String strXmlAssinado = this.fnLerArquivoTexto(caminhoXml, this.context);
			Document doc = null;
			doc = builder.build(new StringReader(strXmlAssinado));

			Element rootNode = doc.getRootElement();
			Namespace nameSpace = rootNode.getNamespace();
			Element InfNfe = ((Element)rootNode.getChild("NFe", nameSpace)).getChild("infNFe", nameSpace);

			Namespace prefixDecEletron = rootNode.getNamespace();
			String[] new_value = new_Values.split(";");

			for (int i = 0; i < new_value.length; i++) {
				int pos = new_value[i].indexOf("=");
				HashMap<String, String> deep = this.identificaTags(new_value[i].substring(0, pos));

				if(deep.size() == 4) {
					InfNfe.getChild(deep.get("0"), prefixDecEletron)
					.getChild(deep.get("1"), prefixDecEletron)
					.getChild(deep.get("2"), prefixDecEletron)
					.getChild(deep.get("3"), prefixDecEletron).setText(new_value[i].substring(pos+1));
				} else if(deep.size() == 3) {
					InfNfe.getChild(deep.get("0"), prefixDecEletron)
					.getChild(deep.get("1"), prefixDecEletron)
					.getChild(deep.get("2"), prefixDecEletron).setText(new_value[i].substring(pos+1));
				} else if(deep.size() == 2) {
					InfNfe.getChild(deep.get("0"), prefixDecEletron)
					.getChild(deep.get("1"), prefixDecEletron).setText(new_value[i].substring(pos+1));
				}
			}

			((Element) rootNode.getChild("NFe", prefixDecEletron)
					.getChildren().get(1)).detach();

			rootNode.getChild("protNFe", prefixDecEletron).detach();

			String getInfNfe = serializador.outputString(doc);

			int s = getInfNfe.indexOf("<NFe");
			getInfNfe = getInfNfe.substring(s).replace("</nfeProc>", "");

			Namespace noNameSpace = Namespace.getNamespace("http://www.portalfiscal.inf.br/nfe");
			Document nDoc = builder.build(new StringReader(getInfNfe));
			Element nRootNode = nDoc.getRootElement();

			nRootNode.removeNamespaceDeclaration(prefixDecEletron);
			nRootNode.setNamespace(noNameSpace);
			nRootNode.getChild("infNFe").removeNamespaceDeclaration(prefixDecEletron);
			for (Element i : nRootNode.getChildren()) {
				i.removeNamespaceDeclaration(prefixDecEletron);
				i.setNamespace(noNameSpace);
				for (Element e : i.getChildren()) {
					e.removeNamespaceDeclaration(prefixDecEletron);
					e.setNamespace(noNameSpace);
					for (Element a : e.getChildren()) {
						a.removeNamespaceDeclaration(prefixDecEletron);
						a.setNamespace(noNameSpace);
						for (Element b : a.getChildren()) {
							b.removeNamespaceDeclaration(prefixDecEletron);
							b.setNamespace(noNameSpace);
							for (Element d : b.getChildren()) {
								d.removeNamespaceDeclaration(prefixDecEletron);
								d.setNamespace(noNameSpace);
								for (Element f : d.getChildren()) {
									f.removeNamespaceDeclaration(prefixDecEletron);
									f.setNamespace(noNameSpace);
								}
							}
						}
					}
				}
			}
			return serializador.outputString(nDoc);
		} catch (Exception e) {
			throw new TelleviaException(-1, e.getMessage());
		}
	}
	public String statusImp(String strModnfe){
		return (strModnfe.equals("TELLEVIA") ? new Tellevia(this.context)
				: strModnfe.equals("DATEC250") || strModnfe.equals("DATEC350") ? new Datec_350(this.context)
				: strModnfe.equals("DARUMADR2100") ? new Tellevia_2100(this.context)
				: strModnfe.equals("DRM380") ? new Tellevia_2100(this.context)
				: strModnfe.equals("EPSON") ? new EPSON(this.context)
				: strModnfe.equals("M10") ? new M10(this.context) : null).status;
	}
	public void retornaConfHora(String arquivoXML, char[] confHora) {
		String saida = "";
		SimpleDateFormat sf = new SimpleDateFormat("yyyyMMddHHmm");

		String dataAtual = sf.format(new Date(System.currentTimeMillis()));

		int[] intDataReg = new int[5];
		int[] intDataXML = new int[5];

		try {
			SAXBuilder builder = new SAXBuilder();
			Document docXml = builder.build(new StringReader(arquivoXML));
			Element rootNode = docXml.getRootElement();
			List<Element> TipoScanner;

			TipoScanner = rootNode.getChildren();

			int tentativas = TipoScanner.get(11).getText().length();
			String dataXML = String.valueOf(TipoScanner.get(11).getText());

			dataXML = dataXML.substring(0, 19)
					.replace("-", "").replace(":", "")
					.replace(" ", "").replace("T", "");

			intDataXML[0] = Integer.valueOf(dataXML.substring(0, 4)); 
			intDataXML[1] = Integer.valueOf(dataXML.substring(4, 6)); 
			intDataXML[2] = Integer.valueOf(dataXML.substring(6, 8));
			intDataXML[3] = Integer.valueOf(dataXML.substring(8, 10));
			intDataXML[4] = Integer.valueOf(dataXML.substring(10, 12));
			intDataReg[0] = Integer.valueOf(dataAtual.substring(0, 4)); 
			intDataReg[1] = Integer.valueOf(dataAtual.substring(4, 6)); 
			intDataReg[2] = Integer.valueOf(dataAtual.substring(6, 8));
			intDataReg[3] = Integer.valueOf(dataAtual.substring(8, 10));
			intDataReg[4] = Integer.valueOf(dataAtual.substring(10, 12));


			for (int i = 0; i < intDataReg.length; i++) {
				int idata = intDataReg[i] - intDataXML[i];
				if(idata > 0)
					saida += "+"+(idata);
				else if(idata < 0)
					saida += idata;
				else
					saida += "+"+0;
			}

			char[] cTextoSaida = saida.toCharArray();
			for (int i = 0; i < cTextoSaida.length; i++) {
				confHora[i] = cTextoSaida[i];
			}

		} catch (Exception e) {
			throw new TelleviaException(-2, e.getMessage());
		}
	}
	public char[] consultaInfoRetorno(String cod, String cod_selec, boolean contingencia){
		try {
			String vetCodSel[] = cod_selec.split("\\+"), strSelec = "+"+cod_selec+"+";
			int tamVetor = vetCodSel.length, icodSelec = 0;
			StringBuilder stbValorParcial = new StringBuilder();
			String p_codigo = "(.*?)\\+", s_codigo = "\\+(.*?)", p = "\\+0\\+";
			Pattern codigo = Pattern.compile(p_codigo+p+s_codigo);
			Matcher m = codigo.matcher(strSelec);

			if(m.find()) {
				if(!contingencia){ 
					for (int k = 1; k >= 1 && k <= 14; k++) {
						icodSelec = k;
						stbValorParcial.append(separarCod(icodSelec, cod));
					}
				} else {
					for (int k = 1; k >= 1 && k <= 8; k++) {
						icodSelec = k;
						stbValorParcial.append(separarCodCont(icodSelec, cod));
					}
				}
			} else {
				k: for (int k = 0; k >= 0 && k < tamVetor; k++) {
					Pattern p_ = Pattern.compile(p_codigo+vetCodSel[k]+s_codigo);
					m = p_.matcher(strSelec); int NCod = 0;
					while(m.find()) {
						NCod++;
						if(NCod > 1)
							strSelec = strSelec.replace("+"+vetCodSel[k]+"+", "+");
					}
					if(NCod == 0)
						continue k;
					else if(!contingencia){
						icodSelec = Integer.valueOf(vetCodSel[k]);
						stbValorParcial.append(separarCod(icodSelec, cod));
					} else {
						icodSelec = Integer.valueOf(vetCodSel[k]);
						stbValorParcial.append(separarCodCont(icodSelec, cod));
					}
					NCod = 0;
				}
			}
			return stbValorParcial.toString().trim().toCharArray();
		} catch (TelleviaException ex) {
			throw new TelleviaException(-1, ex.getMessage());
		}
	}
	public String separarCod(int posCod, String cod){
		try {
			SAXBuilder builder = new SAXBuilder();
			Document docXml = builder.build(new StringReader(cod));
			Element rootNode = docXml.getRootElement();
			String strCodigos = "";
			switch (posCod) {
			case 1:
				String DocSitDescricao = rootNode.getChildText("DocSitDescricao");
				strCodigos += "<DocSitDescricao>"+DocSitDescricao+"</DocSitDescricao>";
				break;
			case 2:
				String DocSitCodigo = rootNode.getChildText("DocSitCodigo");
				strCodigos += "<DocSitCodigo>"+DocSitCodigo+"</DocSitCodigo>";
				break;
			case 3:
				String DocXML = rootNode.getChildText("DocXML");
				strCodigos += "<DocXML>"+DocXML+"</DocXML>";
				break;
			case 4:
				Element Resumo = rootNode.getChild("Resumo");
				String DocDataEmissao = Resumo.getChildText("DocDataEmissao");
				strCodigos += "<DocDataEmissao>"+DocDataEmissao+"</DocDataEmissao>";
				break;
			case 6: 
				Element Resumo1 = rootNode.getChild("Resumo");
				String DocCNPJDestinatario = Resumo1.getChildText("DocCNPJDestinatario");
				strCodigos += "<DocCNPJDestinatario>"+DocCNPJDestinatario+"</DocCNPJDestinatario>";
				break;
			case 7:
				Element Resumo2 = rootNode.getChild("Resumo");
				String DocVlrTotal = Resumo2.getChildText("DocVlrTotal");
				strCodigos += "<DocVlrTotal>"+DocVlrTotal+"</DocVlrTotal>";
				break;
			case 8:
				String DocModelo = rootNode.getChildText("DocModelo");
				strCodigos += "<DocModelo>"+DocModelo+"</DocModelo>";
				break;
			case 9:
				String DocNumero = rootNode.getChildText("DocNumero");
				strCodigos += "<DocNumero>"+DocNumero+"</DocNumero>";
				break;
			case 10:
				String DocSerie = rootNode.getChildText("DocSerie");
				strCodigos += "<DocSerie>"+DocSerie+"</DocSerie>";
				break;
			case 11:
				String DocChaAcesso = rootNode.getChildText("DocChaAcesso");
				strCodigos += "<DocChaAcesso>"+DocChaAcesso+"</DocChaAcesso>";
				break;
			case 12:
				String dhRecbto = rootNode.getChildText("dhRecbto");
				strCodigos += "<dhRecbto>"+dhRecbto+"</dhRecbto>";
				break;
			case 13:
				String DocProtocolo = rootNode.getChildText("DocProtocolo");
				strCodigos += "<DocProtocolo>"+DocProtocolo+"</DocProtocolo>";
				break;
			case 14:
				StringBuffer stbCNF = new StringBuffer();
				String ArrayRetorno[] = this.separarXmlRet64(cod, this.context);
				gerarArquivo(ArrayRetorno[0], "EnvioWSConsulta.xml", this.context);
				String pdf64 = this.gerarArquivoFormatadoPDF_Nfce("EnvioWSConsulta.xml", ArrayRetorno[1], stbCNF);
				this.gerarPdf(String.valueOf(stbCNF), ArrayRetorno[2]+"_DANFE", pdf64, 1, this.context);
				this.gerarPdf(ArrayRetorno[0], ArrayRetorno[2]+"_XML", this.context);
				break;
			}
			return strCodigos;
		} catch (Exception ex) {
			throw new TelleviaException(-1, "Erro ao executar o metodo");
		}
	}
	public String separarCodCont(int posCod, String cod){
		try {
			SAXBuilder builder = new SAXBuilder();
			Document docXml = builder.build(new StringReader(cod));
			Element rootNode = docXml.getRootElement();
			Namespace nameSpace = rootNode.getNamespace();
			String strCodigos = "";
			Element rootDet = rootNode.getChild("infNFe", nameSpace);
			switch (posCod) {
			case 1:
				String DocChaAcesso = rootDet.getAttributeValue("Id").replace("NFe", "").replace("[Attribute: Id=\"", "").replace("\"]", "");
				strCodigos = "<DocChaAcesso>"+DocChaAcesso+"</DocChaAcesso>";
				break;
			case 2:
				Element ide = rootDet.getChild("ide", nameSpace);
				String DocNumero = ide.getChildText("nNF", nameSpace);
				strCodigos = "<DocNumero>"+DocNumero+"</DocNumero>";
				break;
			case 3:
				Element ide1 = rootDet.getChild("ide", nameSpace);
				String DocSerie = ide1.getChildText("serie", nameSpace);
				strCodigos = "<DocSerie>"+DocSerie+"</DocSerie>";
				break;
			case 4:
				Element ide2 = rootDet.getChild("ide", nameSpace);
				String DocDataEmissao = ide2.getChildText("dhEmi", nameSpace);
				strCodigos = "<DocDataEmissao>"+DocDataEmissao+"</DocDataEmissao>";
				break;
			case 5:
				if(rootDet != null){
					String DestCPF = rootDet.getChild("dest", nameSpace).getChildText("CPF", nameSpace);
					String DestCnpj = rootDet.getChild("dest", nameSpace).getChildText("CNPJ", nameSpace);
					String DestId = rootDet.getChild("dest", nameSpace).getChildText("idEstrangeiro", nameSpace);
					if(DestCPF != null)
						strCodigos = "<DestCPF>"+DestCPF+"</DestCPF>";
					if(DestCnpj != null)
						strCodigos = "<DestCNPJ>"+DestCnpj+"</DestCNPJ>";
					if(DestId != null)
						strCodigos = "<DestID>"+DestId+"</DestID>";
				}
				break;
			case 6:
				if(rootDet != null){
					String DestxNome = rootDet.getChild("dest", nameSpace).getChildText("xNome", nameSpace);
					if(DestxNome!= null)
						strCodigos = "<DestxNome>"+DestxNome+"</DestxNome>";
				}
				break;
			case 7:
				List<Element> listTotal = rootDet.getChildren("total", nameSpace);
				Element filhoTotal = listTotal.get(0);
				List<Element> total2 = filhoTotal.getChildren();
				Element e_vNF = total2.get(0);
				String DocVlrTotal = e_vNF.getChildText("vNF", nameSpace);
				strCodigos = "<DocVlrTotal>"+DocVlrTotal+"</DocVlrTotal>";
				break;
			case 8:
				String DocQrCode = this.fnRetornarValorTagXML(cod, "qrCode");
				strCodigos = "<LinkQRCode>"+DocQrCode+"</LinkQRCode>";
				break;
			default:
				break;
			}
			return strCodigos;
		} catch (Exception ex) {
			throw new TelleviaException(-1, "Erro ao executar o metodo");
		}
	}
	public int fnEnviarEmail(String strEmail){
		try {
			if(strEmail.length() > 200 || strEmail.length() < 6)
				throw new TelleviaException(-99, "strEmail deve conter entre 6 a 200 caracteres");
			String ServidorSMTP = this.pesquisarValor("CONFIGURACAO\\EMAIL\\ServidorSMTP", 1, this.context); 
			String Conta = this.pesquisarValor("CONFIGURACAO\\EMAIL\\Conta", 1, this.context);
			String Senha = this.pesquisarValor("CONFIGURACAO\\EMAIL\\Senha", 1, this.context);
			String Porta = this.pesquisarValor("CONFIGURACAO\\EMAIL\\Porta", 1, this.context);
			String TipEmis = this.pesquisarValor("IDE\\tpEmis", 1, this.context);
			String UrlQrcode = this.pesquisarValor("NFCE\\urlQRCode", 1, this.context);
			String nfIde = this.pesquisarValor("IDE\\nNF", 1, this.context);
			String Serie = this.pesquisarValor("IDE\\Serie", 1, this.context);
			String Estab = this.pesquisarValor("EMIT\\xNome", 1, this.context);
			String dhEmi = "";

			if(!this.pesquisarValor("CONFIGURACAO\\TipoAmbiente", 1, this.context).equals("3")) {
				char[] codigo = new char[30];
				this.fnRetornarInfoEstendida("6", codigo);
				dhEmi = String.valueOf(codigo).trim();
			}

			String vNF = "";
			char[] codigo = new char[30];
			int valorSituacao = this.fnRetornarInfoEstendida("1", codigo);
			vNF = String.valueOf(codigo).trim();

			if(ServidorSMTP.equals("") || Conta.equals("") || Senha.equals("") || Porta.equals("")) {
				ServidorSMTP = "smtp.mailer.example"; 
				Conta = "sender@mailer.example";
				Senha = "YOUR_SMTP_PASSWORD";
				Porta = "587";
			}

			String corpoEmail = "Uma NFC-e foi emitida com o seu email! \r\nEstabelecimento emissor: "+Estab+"\r\nData/Hora emissao: "+dhEmi+
					"\r\nTipo de emissao: "+TipEmis+"\r\nNumero da nota: "+nfIde+"\r\nSerie: "+Serie+"\r\nValor: "+vNF+"\r\nLink QrCode: "+UrlQrcode;

			if(valorSituacao == 1) {
				this.sendEmail(strEmail, corpoEmail, ServidorSMTP, Conta, Senha, Porta);
			}
			return valorSituacao;
		} catch (TelleviaException excecao) {
			throw excecao;
		}
	}
	protected String montarChaveAcesso(){
		String chaveAcesso = xmlAuxi.gerarChaveAcesso(this.context);
		this.RegAlterarValor("NFCE\\ChaveAcesso", chaveAcesso, 1, this.context);
		this.retWS[2] = chaveAcesso;
		return chaveAcesso;
	}
}
