package br.com.tellevia.framework.mobile.gne.nfce;

import android.content.Context;

import br.com.tellevia.framework.mobile.exception.TelleviaException;
import br.com.tellevia.framework.mobile.gne.PersistenciaAuxiliar;
import br.com.tellevia.framework.mobile.gne.Utils;

import java.io.StringReader;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.Namespace;
import org.jdom2.input.SAXBuilder;

/**
 * Item-level operations on the sale in progress: registering an item from its XML and cancelling
 * all or part of an item or its discount/surcharge. Each public method first checks the note state
 * and throws TelleviaException with the state code if it is not 1. Items are addressed in
 * persistence group "02" by item number.
 */
public class NFCe extends Utils{

	PersistenciaAuxiliar objPersistenciaAuxiliar = new PersistenciaAuxiliar();
	private Context context;
	

	/**
	 * Registers one item from an XML fragment holding the product fields followed by an <imposto>
	 * block. Each tax group is configured first, and the sale is registered only if the last
	 * configuration returned 1. Any exception inside the try is turned into a return of the
	 * current intRet rather than propagated.
	 */
	public int fnLerXmlVenda(String xml) {

		
		// Outside the try, so this exception reaches the caller unlike the ones below.
		if ((fnVerificarEstadoNota(2) != 1))
			throw new TelleviaException(fnVerificarEstadoNota(2), "NFCe fora do estado necessario para vender");

		
		int intRet = -1;
		
		try {

			// separa os dados do produto do grupo de impostos
			SAXBuilder builder = new SAXBuilder();
			// The text before the first "<imposto>" must be a complete document on its own, so the
			// product element has to close before the tax block starts. With no "<imposto>"
			// present, index 1 does not exist and the method returns -1.
			String[] arquivoDividido = xml.split("<imposto>");
			Document doc = builder.build(new StringReader(arquivoDividido[0]));
			// The split removes the delimiter, so it is put back to make the tax part parse as a
			// document rooted at <imposto>.
			Document doc1 = builder.build(new StringReader("<imposto>" + arquivoDividido[1]));

			Element rootdoc = doc.getRootElement();
			Element rootdoc1 = doc1.getRootElement();

			String strQCom, strVUnCom, strTipoDescAcrs = "D$", strValordescAcrs = "0";
			Namespace xmlNamespace = rootdoc.getNamespace();

			// vDesc takes precedence; vOutro is used, as an "A$" surcharge, only when no vDesc
			// exists. With neither, a "D$" discount of "0" is sent.
			if ((rootdoc.getChild("vDesc") != null))
				strValordescAcrs = rootdoc.getChildText("vDesc");
			else if ((rootdoc.getChild("vOutro") != null)) {
				strTipoDescAcrs = "A$";
				strValordescAcrs = rootdoc.getChildText("vOutro");
			}
			
			// These carry over between tax groups. The rate passed to the sale is whatever the
			// last group that set strAliqImp left in it, so the order of groups inside <imposto>
			// decides the value.
			String strAliqImp = "0", strAliqSegur = "0", strAliqSegSub = "";


			// The tag name of the first child of each tax group (ICMS00, PISALIQ, ISSQN and so on)
			// selects the configuration call. An unknown name leaves intRet unchanged.
			for (int ind = 0; ind < rootdoc1.getContent().size(); ind++) {

				// o primeiro filho de cada grupo de imposto identifica a tributacao
				Element colunASubs1 = (Element) rootdoc1.getChildren().get(ind);
				Element colunASubs2 = (Element) colunASubs1.getChildren().get(0);
				
				try {
					
					String tag = String.valueOf(colunASubs2.getName());
					
					if(tag.equals("ICMS00")){
						
						strAliqImp = colunASubs2.getChildText("pICMS");
						
						// Optional fields are sent as "" rather than null when the tag is absent.
						strAliqSegur = colunASubs2.getChildText("pFCP") != null ? colunASubs2.getChildText("pFCP") : "";					
						
						intRet = fnConfigIcms00(new String[] { colunASubs2.getChildText("orig"), colunASubs2.getChildText("CST"),
								colunASubs2.getChildText("modBC"), strAliqImp, strAliqSegur});
						
						
					}else if(tag.equals("ICMS10")){
						
						strAliqImp = colunASubs2.getChildText("pICMS");
						strAliqSegur = colunASubs2.getChildText("pFCP") != null ? colunASubs2 .getChildText("pFCP") : "";
						strAliqSegSub = colunASubs2.getChildText("pFCPST") != null ? colunASubs2
								.getChildText("pFCPST") : "";

						intRet = fnConfigIcms10(new String[] { colunASubs2.getChildText("orig"), colunASubs2.getChildText("CST"),
								colunASubs2.getChildText("modBC"), strAliqImp,
								colunASubs2.getChildText("modBCST"), colunASubs2.getChildText("pMVAST"), colunASubs2.getChildText("pRedBCST"),
								colunASubs2.getChildText("vBCST"), colunASubs2.getChildText("pICMSST"), strAliqSegur, strAliqSegSub});
						
					}else if(tag.equals("ICMS20")){
						
						strAliqImp = colunASubs2.getChildText("pICMS");

						strAliqSegur = colunASubs2.getChildText("pICMS") != null ? colunASubs2.getChildText("pFCP") : "";

						intRet = fnConfigIcms20(new String[] {colunASubs2.getChildText("orig"),colunASubs2.getChildText("CST"),
								colunASubs2.getChildText("modBC"),colunASubs2.getChildText("pRedBC"),strAliqImp,colunASubs2.getChildText("vICMSDeson"),
								colunASubs2.getChildText("motDesICMS"),strAliqSegur});
						
					}else if(tag.equals("ICMS30")){
						
						strAliqSegSub = colunASubs2.getChildText("pFCPST") != null ? colunASubs2.getChildText("pFCPST") : "";

						intRet = fnConfigIcms30(new String[] { colunASubs2.getChildText("orig"), colunASubs2.getChildText("CST"),
								colunASubs2.getChildText("modBCST"), colunASubs2.getChildText("pMVAST"), colunASubs2.getChildText("pRedBCST"),
								colunASubs2.getChildText("vBCST"), colunASubs2.getChildText("pICMSST"), colunASubs2.getChildText("vICMSDeson"),
								colunASubs2.getChildText("motDesICMS"), strAliqSegSub});
						
					}else if(tag.equals("ICMS40")){
						
						intRet = fnConfigIcms40(new String[] { colunASubs2.getChildText("orig"), colunASubs2.getChildText("CST"),
								colunASubs2.getChildText("vICMSDeson"), colunASubs2.getChildText("motDesICMS")});
						
					}else if(tag.equals("ICMS51")){
						
						strAliqImp = colunASubs2.getChildText("pICMS");
						strAliqSegur = colunASubs2.getChildText("pFCP") != null ? colunASubs2.getChildText("pFCP") : "";

						intRet = fnConfigIcms51(new String[] { colunASubs2.getChildText("orig"), colunASubs2.getChildText("CST"),
								colunASubs2.getChildText("modBC"), colunASubs2.getChildText("pRedBCST"), strAliqImp,
								colunASubs2.getChildText("vICMSOp"), colunASubs2.getChildText("pDif"),colunASubs2.getChildText("vICMSDif"),									
								colunASubs2.getChildText("motDesICMS"),strAliqSegur});
			
					}else if(tag.equals("ICMS60")){
						
						strAliqSegSub = colunASubs2.getChildText("pFCPSTRet") != null ? colunASubs2.getChildText("pFCPSTRet") : "";

						intRet = fnConfigIcms60(new String[] { colunASubs2.getChildText("orig"), colunASubs2.getChildText("CST"),
								colunASubs2.getChildText("vBCSTRet"), colunASubs2.getChildText("vICMSSTRet"), strAliqSegSub});
						
					}else if(tag.equals("ICMS70")){
						
						strAliqImp = colunASubs2.getChildText("pICMS");

						strAliqSegur = colunASubs2.getChildText("pFCP") != null ? colunASubs2.getChildText("pFCP") : "";

						strAliqSegSub = colunASubs2.getChildText("pFCPST") != null ? colunASubs2.getChildText("pFCPST") : "";

						intRet = fnConfigIcms70(new String[] { colunASubs2.getChildText("orig"),colunASubs2.getChildText("CST"),
								colunASubs2.getChildText("modBC"), colunASubs2.getChildText("pRedBC"), strAliqImp, colunASubs2.getChildText("modBCST"),
								colunASubs2.getChildText("pMVAST"),colunASubs2.getChildText("pRedBCST"),colunASubs2.getChildText("vBCST"),	
								colunASubs2.getChildText("pICMSST"),colunASubs2.getChildText("vICMSDeson"),colunASubs2.getChildText("pszmotDesICMS"),
								strAliqSegur, strAliqSegSub });
						
					}else if(tag.equals("ICMS90")){
						
						strAliqImp = colunASubs2.getChildText("pICMS");

						strAliqSegur = colunASubs2.getChildText("pFCP") != null ? colunASubs2.getChildText("pFCP") : "";						

						strAliqSegSub = colunASubs2.getChildText("pFCPST") != null ? colunASubs2.getChildText("pFCPST") : "";

						intRet = fnConfigIcms90(new String[] { colunASubs2.getChildText("orig"), colunASubs2.getChildText("CST"),
								colunASubs2.getChildText("modBC"), colunASubs2.getChildText("pRedBC"), strAliqImp,
								colunASubs2.getChildText("modBCST"), colunASubs2.getChildText("pMVAST"),colunASubs2.getChildText("pRedBCST"),	
								colunASubs2.getChildText("vBCST"),colunASubs2.getChildText("pICMSST"),colunASubs2.getChildText("vICMSDeson"),
								colunASubs2.getChildText("motDesICMS"),strAliqSegur, strAliqSegSub });
						
					}else if(tag.equals("ICMSPart")){
						
						strAliqImp = colunASubs2.getChildText("pICMS");						

						intRet = fnConfigIcmsPart(new String[] { colunASubs2.getChildText("orig"), colunASubs2.getChildText("CST"),
								colunASubs2.getChildText("modBC"), colunASubs2.getChildText("pRedBC"), strAliqImp,
								colunASubs2.getChildText("modBCST"), colunASubs2.getChildText("pMVAST"),colunASubs2.getChildText("pRedBCST"),	
								colunASubs2.getChildText("vBCST"),colunASubs2.getChildText("pICMSST"),colunASubs2.getChildText("pBCOp"), colunASubs2.getChildText("UFST")});
						
					}else if(tag.equals("ICMSST")){
						
						intRet = fnConfigIcmsST(new String[] { colunASubs2.getChildText("orig"), colunASubs2.getChildText("CST"),
								colunASubs2.getChildText("vBCSTRet"),colunASubs2.getChildText("vBCSTRet"),	
								colunASubs2.getChildText("vICMSSTRet"),colunASubs2.getChildText("vBCSTDest"), colunASubs2.getChildText("vICMSSTDest")});
						
					}else if(tag.equals("ICMSSN101")){
						
						intRet = fnConfigIcmsSN101(new String[] { colunASubs2.getChildText("orig"), colunASubs2.getChildText("CSOSN"),
								colunASubs2.getChildText("pCredSN"),colunASubs2.getChildText("vCredICMSSN")});
						
					}else if(tag.equals("ICMSSN102")){
						
						intRet = fnConfigIcmsSN102(new String[] { colunASubs2.getChildText("orig"), colunASubs2.getChildText("CSOSN")});
						
					}else if(tag.equals("ICMSSN201")){
						
						strAliqImp = colunASubs2.getChildText("pICMS");
						strAliqSegSub = colunASubs2.getChildText("pFCPST") != null ? colunASubs2.getChildText("pFCPST") : "";

						intRet = fnConfigIcmsSN201(new String[] { colunASubs2.getChildText("orig"), colunASubs2.getChildText("CSOSN"),
								colunASubs2.getChildText("modBCST"), colunASubs2.getChildText("pMVAST"), colunASubs2.getChildText("pRedBCST"),
								colunASubs2.getChildText("pICMSST"),colunASubs2.getChildText("pCredSN"),colunASubs2.getChildText("vCredICMSSN"),
								strAliqSegSub});
						
					}else if(tag.equals("ICMSSN202")){
						
						strAliqImp = colunASubs2.getChildText("pICMS");
						strAliqSegSub = colunASubs2.getChildText("pFCPST") != null ? colunASubs2.getChildText("pFCPST") : "";

						intRet = fnConfigIcmsSN202(new String[] { colunASubs2.getChildText("orig"), colunASubs2.getChildText("CSOSN"),
								colunASubs2.getChildText("modBCST"), colunASubs2.getChildText("pMVAST"), colunASubs2.getChildText("pRedBCST"),
								colunASubs2.getChildText("pICMSST"), strAliqSegSub});
						
					}else if(tag.equals("ICMSSN500")){
						
						strAliqSegSub = colunASubs2.getChildText("pFCPSTRet") != null ? colunASubs2.getChildText("pFCPSTRet") : "";
						String strAliqSTRet = colunASubs2.getChildText("pST") != null ? colunASubs2.getChildText("pST") : "";

						intRet = fnConfigIcmsSN500(new String[] { colunASubs2.getChildText("orig"), colunASubs2.getChildText("CSOSN"),
								colunASubs2.getChildText("vBCSTRet"), colunASubs2.getChildText("vICMSSTRet"), strAliqSegSub, 
								strAliqSTRet});
						
					}else if(tag.equals("ICMSSN900")){
						
						strAliqImp = colunASubs2.getChildText("pICMS");
						strAliqSegSub = colunASubs2.getChildText("pFCPST") != null ? colunASubs2.getChildText("pFCPST") : "";

						intRet = fnConfigIcmsSN900(new String[] { colunASubs2.getChildText("orig"), colunASubs2.getChildText("CST"),
								colunASubs2.getChildText("modBC"), colunASubs2.getChildText("pRedBC"), strAliqImp,
								colunASubs2.getChildText("modBCST"), colunASubs2.getChildText("pMVAST"), colunASubs2.getChildText("pRedBCST"),
								colunASubs2.getChildText("vBCST"), colunASubs2.getChildText("pICMSST"), colunASubs2.getChildText("pCredSN"),
								colunASubs2.getChildText("vCredICMSSN"), strAliqSegSub});
						
					}else if(tag.equals("PISALIQ")){
												

						intRet = fnConfigPisAliq(new String[] { colunASubs2.getChildText("CST"), colunASubs2.getChildText("vBC"),
								colunASubs2.getChildText("pPIS"),colunASubs2.getChildText("vPIS")});
						
					}else if(tag.equals("PISNT")){

						fnConfigPisNT(new String[] { colunASubs2.getChildText("CST")});
						
					}else if(tag.equals("PISOutr")){
						
						strAliqImp = colunASubs2.getChildText("vAliqProd");
												

						intRet = fnConfigPisOutr(new String[] { colunASubs2.getChildText("CST"), colunASubs2.getChildText("vBC"),
								colunASubs2.getChildText("pPIS"),colunASubs2.getChildText("qBCProd"), strAliqImp,colunASubs2.getChildText("vPIS")});
						
					}else if(tag.equals("PISQtde")){
						
						strAliqImp = colunASubs2.getChildText("vAliqProd");
												

						intRet = fnConfigPisQtde(new String[] { colunASubs2.getChildText("CST"), colunASubs2.getChildText("qBCProd"),
								strAliqImp, colunASubs2.getChildText("vPIS")});
						
					}else if(tag.equals("PISST")){
						
						strAliqImp = colunASubs2.getChildText("vAliqProd");
						
						intRet = fnConfigPisst(new String[] { colunASubs2.getChildText("vBC"), colunASubs2.getChildText("pPIS"),
								colunASubs2.getChildText("qBCProd"),strAliqImp,colunASubs2.getChildText("vPIS")});
						
					}else if(tag.equals("COFINSAliq")){

						strAliqImp = colunASubs2.getChildText("pCOFINS");

						intRet = fnConfigCofinsAliq(new String[] { colunASubs2.getChildText("CST"), colunASubs2.getChildText("vBC"),
								strAliqImp, colunASubs2.getChildText("vCOFINS")});
						
					}else if(tag.equals("COFINSNT")){
						
						intRet = fnConfigCofinsNT(new String[] { colunASubs2.getChildText("CST")});
						
					}else if(tag.equals("COFINSOutr")){

						strAliqImp = colunASubs2.getChildText("pCOFINS");

						intRet = fnConfigCofinsOutr(new String[] { colunASubs2.getChildText("CST"), colunASubs2.getChildText("vBC"),
								strAliqImp, colunASubs2.getChildText("qBCProd"),colunASubs2.getChildText("vAliqProd"), colunASubs2.getChildText("vCOFINS") });
						
					}else if(tag.equals("COFINSQtde")){
						
						strAliqImp = colunASubs2.getChildText("vAliqProd");
												

						intRet = fnConfigCofinsQtde(new String[] { colunASubs2.getChildText("CST"), colunASubs2.getChildText("qBCProd"),
								strAliqImp, colunASubs2.getChildText("vCOFINS")});
						
					}else if(tag.equals("COFINSST")){
						
						strAliqImp = colunASubs2.getChildText("vAliqProd");
												

						intRet = fnConfigCofinsst(new String[] { colunASubs2.getChildText("vBC"), colunASubs2.getChildText("pPIS"),
								colunASubs2.getChildText("qBCProd"),strAliqImp,colunASubs2.getChildText("vPIS")});
						
					}else if(tag.equals("ISSQN")){
						
						strAliqImp = colunASubs2.getChildText("vAliqProd");
												

						intRet = fnConfigIssqn(new String[] { colunASubs2.getChildText("vBC"), strAliqImp,colunASubs2.getChildText("vISSQN"),
								colunASubs2.getChildText("cMunFG"), colunASubs2.getChildText("cListServ"), colunASubs2.getChildText("vDeducao"),
								colunASubs2.getChildText("vOutro"), colunASubs2.getChildText("vDescIncond"), colunASubs2.getChildText("vDescCond"), 
								colunASubs2.getChildText("vISSRet"), colunASubs2.getChildText("indISS"), colunASubs2.getChildText("cServico"), 
								colunASubs2.getChildText("cMun"), colunASubs2.getChildText("cPais"), colunASubs2.getChildText("nProcesso"), 
								colunASubs2.getChildText("indIncentivo")});
						
					}
						
				} catch (Exception e) {
					// Any failure while reading a group ends the whole method here with the intRet
					// of the last completed call, and no sale is registered.
					return intRet;
				}
			}

			// Built as "name=value;" pairs, e.g. "CEST=1234567;cEAN=7891234567895;". Absent tags
			// add nothing.
			String strParametros = "";

			String strCEST = rootdoc.getChildText("CEST", xmlNamespace);

			if ((strCEST != null)) {
				// CEST must be exactly 7 characters. This throw is inside the try, so the outer
				// catch turns it into a return of the current intRet.
				if ((strCEST.length() != 7))
					throw new TelleviaException(-120, "TAG invalida encontrada");
				strParametros += "CEST" + "=" + strCEST + ";";
			} else
				strParametros += "";

			String strCodEanForn = rootdoc.getChildText("cEAN", xmlNamespace);

			if ((strCodEanForn != null)) {
				// cEAN and cEANTrib accept at most 14 characters, cBarra and cBarraTrib at most
				// 30. The same catch applies to these throws.
				if ((strCodEanForn.length() > 14))
					throw new TelleviaException(-120, "TAG invalida encontrada");

				strParametros += "cEAN" + "=" + strCodEanForn + ";";
			}
			String strCodbarForn = rootdoc.getChildText("cBarra", xmlNamespace);

			if ((strCodbarForn != null)) {
				if ((strCodbarForn.length() > 30))
					throw new TelleviaException(-120, "TAG invalida encontrada");

				strParametros += "cBarra" + "=" + strCodbarForn + ";";
			}
			
			strCodEanForn = rootdoc.getChildText("cEANTrib", xmlNamespace);

			if ((strCodEanForn != null)) {
				if ((strCodEanForn.length() > 14))
					throw new TelleviaException(-120, "TAG invalida encontrada");

				strParametros += "cEANTrib" + "=" + strCodEanForn + ";";
			}
			strCodbarForn = rootdoc.getChildText("cBarraTrib", xmlNamespace);

			if ((strCodbarForn != null)) {
				if ((strCodbarForn.length() > 30))
					throw new TelleviaException(-120, "TAG invalida encontrada");

				strParametros += "cBarraTrib" + "=" + strCodbarForn + ";";
			}

			// intRet here is the result of the last tax configuration. Any other value skips the
			// sale and is returned as is.
			if (intRet == 1){
				
				strQCom = rootdoc.getChildText("qCom", xmlNamespace);
				strVUnCom = rootdoc.getChildText("vUnCom", xmlNamespace);
				
				intRet = fnVenderCompletoNFCePersistencia(strAliqImp, strQCom, strVUnCom,
						strTipoDescAcrs, strValordescAcrs, rootdoc.getChildText("cProd", xmlNamespace), rootdoc.getChildText("NCM", xmlNamespace),
						rootdoc.getChildText("CFOP"), rootdoc.getChildText("uCom", xmlNamespace),
						rootdoc.getChildText("xProd", xmlNamespace), strParametros);
			}		

		} catch (Exception e) {
			return intRet;
		}

		return intRet;
	}
	
	/**
	 * Removes the whole item line and rewrites the persistence only if the removal returned 1.
	 */
	public int fnCancelarItemNFCePersistencia(String pszNumItem) {

		if ((fnVerificarEstadoNota(62) != 1))
			throw new TelleviaException(fnVerificarEstadoNota(62), "NFCe fora do estado necessario para cancelar itens");

		try{

			int intRet = objPersistenciaAuxiliar.fnRemoverLinhaPersistencia("02", pszNumItem);
			
			if (intRet == 1)
				intRet = objPersistenciaAuxiliar.fnAtualizarPersistencia(context);

			return intRet;
		}catch(TelleviaException e){
			throw e;
		}
	}
	
	/**
	 * Removes pszQtd units from an item, keeping at least some quantity. Removing everything needs
	 * a full item cancel. An empty item number means the last item.
	 */
	public int fnCancelarItemParcialNFCePersistencia(String pszNumItem, String pszQtd) {

		if ((fnVerificarEstadoNota(63) != 1))
			throw new TelleviaException(fnVerificarEstadoNota(63), "NFCe fora do estado necessario para cancelar itens parcialmente");

		if (fnTaVazio(pszNumItem))
			pszNumItem = getContadorItens2String();

		// Outside the try. A non-numeric pszNumItem fails here with NumberFormatException.
		if (Integer.parseInt(pszNumItem) > getContadorItens())
			throw new TelleviaException(-11, "pszNumItem e maior que o total de itens");

		try{
			int intRet;
			double dblNovaQtd, dblVlrIcms;
			String strVPROD;

			// pszQtd goes through fnTratarSeparadorDecimais before parsing, while persisted values
			// are parsed directly with Double.valueOf.
			dblNovaQtd = Double.valueOf(fnTratarSeparadorDecimais(pszQtd));

			// "0", "00" and "000" pass the range check above and are treated here as the last
			// item, like an empty value.
			if (fnTaVazio(pszNumItem) || (pszNumItem.equals("0")) || (pszNumItem.equals("00")) || (pszNumItem.equals("000")))
				pszNumItem = getContadorItens2String();

			double dblQtdAtual = Double.valueOf(objPersistenciaAuxiliar.fnRetornarValorPersistencia("02", pszNumItem, "qCom"));

			// The amount removed must be strictly less than the current quantity, e.g. 3 in stock
			// with 3 requested is rejected with -31.
			if (dblNovaQtd >= dblQtdAtual)
				throw new TelleviaException(-31, "Quantidade informada maior ou igual a existente na persistencia");

			// Worked example: qCom 3.0000 and pszQtd 1 give 2.0000. With vUnCom 2.50 the new vProd
			// is 2 × 2.50 = 5.00.
			double dblNovoVlr = dblQtdAtual - dblNovaQtd;

			String strQtd = fnFormatarValor("%.4f", dblNovoVlr);

			String str11 = objPersistenciaAuxiliar.fnRetornarValorPersistencia("02", pszNumItem, "vUnCom");

			if (!fnTaVazio(str11))
				dblVlrIcms = Double.valueOf(str11);
			else
				dblVlrIcms = 0;

			dblVlrIcms = (dblNovoVlr * dblVlrIcms);

			// vProd is stored with two decimals, rounded or truncated by arredondarTruncar using
			// the context.
			dblVlrIcms = arredondarTruncar(dblVlrIcms, 2, context);

			strVPROD = fnFormatarValor("%.2f", dblVlrIcms);

			intRet = objPersistenciaAuxiliar.fnAlterarValorPersistencia("02", pszNumItem, "vProd", strVPROD);

			// Quantities are rewritten only after vProd was accepted. qCom and qTrib are kept
			// equal.
			if (intRet == 1) {

				objPersistenciaAuxiliar.fnAlterarValorPersistencia("02", pszNumItem, "qCom", strQtd);
				objPersistenciaAuxiliar.fnAlterarValorPersistencia("02", pszNumItem, "qTrib", strQtd);

				double dblDesconto, dblAcrescimo, dblICMS;
				
				String strStringDesconto =  objPersistenciaAuxiliar.fnRetornarValorPersistencia("02", pszNumItem, "vDesc");

				if (!fnTaVazio(strStringDesconto)) {					
					dblDesconto = Double.valueOf(strStringDesconto);
				} else {					
					dblDesconto = 0;
				}
				
				String strStringAcrescimo = objPersistenciaAuxiliar.fnRetornarValorPersistencia("02", pszNumItem, "vOutro");
				
				if (!fnTaVazio(strStringAcrescimo)) {					
					dblAcrescimo = Double.valueOf(strStringAcrescimo);
				} else {					
					dblAcrescimo = 0;
				}				

				// Tax base is vProd + vOutro - vDesc, e.g. 5.00 + 0 - 0.50 = 4.50. A missing
				// discount or surcharge counts as 0.
				dblICMS = dblVlrIcms + dblAcrescimo - dblDesconto;

				// Persistence is rewritten only when the taxes were recalculated successfully.
				intRet = fnAtualizarImpostos(pszNumItem, dblICMS);

				if (intRet == 1) {
					intRet = objPersistenciaAuxiliar.fnAtualizarPersistencia(context);
				}
			}

			return intRet;
		}catch(TelleviaException e){
			throw e;
		}
	} 

	/**
	 * Zeroes the discount or surcharge of an item and recalculates its taxes. pszTpDescAcres must
	 * be exactly "DESCONTO" or "ACRESCIMO". Any other value returns -1 without changes. An empty
	 * item number means the last item.
	 */
	public int fnCancelarDescAcresItemPersistencia(String pszNumItem, String pszTpDescAcres) {

		
		if ((fnVerificarEstadoNota(64) != 1))
			throw new TelleviaException(fnVerificarEstadoNota(64), "NFCe fora do estado necessario para cancelar desconto/acrescimo dos itens");

		int intRet;

		try{

			double dblDesconto = 0, dblAcrescimo = 0, dblVlrIcms = 0, dblICMS;
			String str11;

			if (fnTaVazio(pszNumItem))
				pszNumItem = getContadorItens2String();

			String str2342 = objPersistenciaAuxiliar.fnRetornarValorPersistencia("02", pszNumItem, "vProd");
			if (!fnTaVazio(str2342))
				dblVlrIcms = Double.valueOf(str2342);

			if (pszTpDescAcres.equals("DESCONTO")) {
				str11 = objPersistenciaAuxiliar.fnRetornarValorPersistencia("02", pszNumItem, "vDesc");
				// A stored value of zero is rejected with -21. An empty stored value is not
				// rejected and is still written as "0.00".
				if (!fnTaVazio(str11)){
					if (Double.valueOf(str11) == 0)
						throw new TelleviaException(-21, "Nao existe desconto a ser cancelado");
				}
				intRet = objPersistenciaAuxiliar.fnAlterarValorPersistencia("02", pszNumItem, "vDesc", "0.00");

			} else if (pszTpDescAcres.equals("ACRESCIMO")) {
				str11 = objPersistenciaAuxiliar.fnRetornarValorPersistencia("02", pszNumItem, "vOutro");
				if (!fnTaVazio(str11)){
					if (Double.valueOf(str11) == 0)
						throw new TelleviaException(-21, "Nao existe acrescimo a ser cancelado");
				}
				intRet = objPersistenciaAuxiliar.fnAlterarValorPersistencia("02", pszNumItem, "vOutro", "0.00");
			}else{
				intRet = -1;
			}

			// dblDesconto and dblAcrescimo are never read from persistence in this method, so the
			// base passed on equals vProd.
			if (intRet == 1) {
				/*
				 * ---------- REALIZA A PERSISTENCIA DOS IMPOSTOS REFERENTES AO
				 * ITEM ----------
				 */
				dblICMS = dblVlrIcms + dblAcrescimo - dblDesconto;

				intRet = fnAtualizarImpostos(pszNumItem, dblICMS);

				if (intRet == 1) {
					intRet = objPersistenciaAuxiliar.fnAtualizarPersistencia(context);
				}

			}

			return intRet;
		}catch(TelleviaException e){
			throw e;
		}
	}

}
