package br.com.tellevia.framework.mobile.gne.nfce;

import android.content.Context;
import br.com.tellevia.framework.mobile.gne.Utils;

/**
 * Tag vectors hold entries of the form name + D_CERQUILHA + value, read through
 * procurarTagPersistencia.
 */
public class NFCe extends Utils{
	
	private Context context;
	
	private String[] fnTratarICMSSN202(String[] _vetTagsItem, String[] _vetTagsProd) {
		// Slots 9 to 11 are set only when VersaoNT is at least 400. Below that they stay null, so
		// readers of the vector must accept null entries.
		String vetTagsICMS[] = new String[12];
		
		// Each Double.valueOf throws when its tag is missing or not a plain number, so the product
		// vector must carry all five values even when they are zero.
		double dbCargaTributaria 	= Double.valueOf(procurarTagPersistencia("pszCargaTributaria", _vetTagsProd));
		double dbPrecoUnitario   	= Double.valueOf(procurarTagPersistencia("pszPrecoUnitario", _vetTagsProd));
		double dbQuantidade 	 	= Double.valueOf(procurarTagPersistencia("pszQuantidade", _vetTagsProd));
		double dbvDesc 			 	= Double.valueOf(procurarTagPersistencia("pszvDesc", _vetTagsProd));
		double dbvOutr 				= Double.valueOf(procurarTagPersistencia("pszvOutr", _vetTagsProd));
		double dbBCST 			    = 0.0;

		String pszpMVAST            = null;
		String pszpFCPST            = null;
		
		// Base is unit price times quantity, plus other charges, minus discount, cut to two places
		// by arredondarTruncar. For example, 10.00 x 2 + 0.50 - 1.00 = 19.50.
		double dbValorBC      = arredondarTruncar((dbPrecoUnitario * dbQuantidade) + dbvOutr - dbvDesc, 2, context);
		double dbValorICMS    = arredondarTruncar((dbCargaTributaria / 100) * dbValorBC, 2, context);
		double dbValorICMSST  = 0.0;

		// Base de calculo da ST acrescida da margem de valor agregado, quando informada
		pszpMVAST = procurarTagPersistencia("pszpMVAST", _vetTagsItem);
		if(!fnTaVazio(pszpMVAST)){
			dbBCST = arredondarTruncar(dbValorBC + (Double.valueOf(pszpMVAST) / 100) * dbValorBC, 2, context);
		}
		else{
			dbBCST = arredondarTruncar(dbValorBC, 2, context);
		}

		double dbAliquotaIvaSt = Double.valueOf(procurarTagPersistencia("pszpICMSST", _vetTagsItem));
		// ST value is the ST rate on the MVA-raised base minus the item's own ICMS. For example,
		// BC 20.00 at carga 5 gives ICMS 1.00; pMVAST 40 gives BCST 28.00; pICMSST 18 then gives
		// 5.04 - 1.00 = 4.04. No floor is applied, so a result below zero is emitted as is.
		dbValorICMSST = arredondarTruncar((dbAliquotaIvaSt / 100) * dbBCST - dbValorICMS, 2, context);
		
		// Entry 0 is the item vector's first entry, carried over unchanged.
		vetTagsICMS[0] = _vetTagsItem[0];
		vetTagsICMS[1] = "ICMSorig"      + D_CERQUILHA + procurarTagPersistencia("pszOrig", _vetTagsItem);
		vetTagsICMS[2] = "ICMSCSOSN"     + D_CERQUILHA + procurarTagPersistencia("pszCSOSN", _vetTagsItem);
		vetTagsICMS[3] = "ICMSModBCST"   + D_CERQUILHA + procurarTagPersistencia("pszModBCST", _vetTagsItem);
		vetTagsICMS[4] = "ICMSpMVAST"    + D_CERQUILHA + procurarTagPersistencia("pszpMVAST", _vetTagsItem);
		vetTagsICMS[5] = "ICMSpRedBCST"  + D_CERQUILHA + procurarTagPersistencia("pszpRedBCST", _vetTagsItem);
		// vBCST is echoed from the item tags, while the computed dbBCST feeds only the ST and FCP
		// values.
		vetTagsICMS[6] = "ICMSvBCST"     + D_CERQUILHA + procurarTagPersistencia("pszvBCST", _vetTagsItem);
		vetTagsICMS[7] = "ICMSpICMSST"   + D_CERQUILHA + fnFormatarValor("%.2f", dbAliquotaIvaSt);
		vetTagsICMS[8] = "ICMSvICMSST"   + D_CERQUILHA + fnFormatarValor("%.2f", dbValorICMSST);
		
		// Campos de FCP ST existem apenas a partir da versao 4.00 do layout
		if( Integer.parseInt( pesquisarValor("CONFIGURACAO\\NT\\VersaoNT",
				                             1,
				                             context) ) >= 400 ) {
			
			pszpFCPST = procurarTagPersistencia("pszpFCPST", _vetTagsItem);
			if(!fnTaVazio(pszpFCPST)){
				
				double dbAliquotaFCPST = Double.valueOf(pszpFCPST);
				// FCP ST uses the same base as ST, e.g. pFCPST 2 on BCST 28.00 gives 0.56.
				double dbValorFCPST = arredondarTruncar(dbAliquotaFCPST / 100 * dbBCST, 2, context);
				
				vetTagsICMS[9]  = "ICMSvBCFCPST"  + D_CERQUILHA + fnFormatarValor("%.2f", dbBCST);
				vetTagsICMS[10] = "ICMSpFCPST"    + D_CERQUILHA + fnFormatarValor("%.2f", dbAliquotaFCPST);
				vetTagsICMS[11] = "ICMSvFCPST"    + D_CERQUILHA + fnFormatarValor("%.2f", dbValorFCPST);
				
			}
			else{
				// A blank field is the name plus separator with no value, which differs from a
				// null slot.
				vetTagsICMS[9] = "ICMSvBCFCPST"   + D_CERQUILHA;
				vetTagsICMS[10] = "ICMSpFCPST"    + D_CERQUILHA;
				vetTagsICMS[11] = "ICMSvFCPST"    + D_CERQUILHA;
			}
			
		}
		
		return vetTagsICMS;
	}
	
	private String[] fnTratarICMSSN500(String[] _vetTagsItem, String[] _vetTagsProd) {

		// Slots 7 to 13 are set only when VersaoNT is at least 400; otherwise they stay null.
		String vetTagsICMS[] = new String[14];

		vetTagsICMS[0] = _vetTagsItem[0];
		vetTagsICMS[1] = "ICMSorig" + D_CERQUILHA + procurarTagPersistencia("pszOrig", _vetTagsItem);
		vetTagsICMS[2] = "ICMSCSOSN" + D_CERQUILHA + procurarTagPersistencia("pszCSOSN", _vetTagsItem);

		String pszvBCSTRet = procurarTagPersistencia("pszvBCSTRet", _vetTagsItem);
		
		double dbvBCSTRet = 0.0;

		// Only vBCSTRet decides whether the retained ST group is filled. pST, vICMSSTRet and
		// vICMSSubstituto are copied as stored without parsing.
		if(!fnTaVazio(pszvBCSTRet)){

			dbvBCSTRet = Double.valueOf(pszvBCSTRet);
			vetTagsICMS[3] = "ICMSvBCSTRet" + D_CERQUILHA + pszvBCSTRet;
			
			vetTagsICMS[4] = "ICMSpST" + D_CERQUILHA + procurarTagPersistencia("pszpST", _vetTagsItem);
	
			vetTagsICMS[5] = "ICMSvICMSSTRet" + D_CERQUILHA + procurarTagPersistencia("pszvICMSSTRet", _vetTagsItem);
	
			vetTagsICMS[6] = "ICMSvICMSSubstituto" + D_CERQUILHA + procurarTagPersistencia("pszvICMSSubstituto", _vetTagsItem);
		
		}
		else{
			vetTagsICMS[3] = "ICMSvBCSTRet" + D_CERQUILHA;
			vetTagsICMS[4] = "ICMSpST" + D_CERQUILHA;
			vetTagsICMS[5] = "ICMSvICMSSTRet" + D_CERQUILHA;
			vetTagsICMS[6] = "ICMSvICMSSubstituto" + D_CERQUILHA;
		}
		
		// parseInt throws if VersaoNT is not an integer.
		if( Integer.parseInt( pesquisarValor("CONFIGURACAO\\NT\\VersaoNT",
				                             1,
				                             context) )
				                                      >= 400 ) {

			String pszpFCPSTRet = procurarTagPersistencia("pszpFCPSTRet", _vetTagsItem);
			if(!fnTaVazio(pszpFCPSTRet)){

				double dbPfcpStRet = Double.valueOf(pszpFCPSTRet);
				// The base is vBCSTRet, so a pFCPSTRet given without vBCSTRet yields base and
				// value 0.00 rather than blank fields.
				double dbVfcpStRet = arredondarTruncar((dbPfcpStRet / 100) * dbvBCSTRet, 2, context);

				vetTagsICMS[7] = "ICMSvBCFCPSTRet" + D_CERQUILHA + fnFormatarValor("%.2f", dbvBCSTRet);
				vetTagsICMS[8] = "ICMSpFCPSTRet" + D_CERQUILHA + fnFormatarValor("%.2f", dbPfcpStRet);
				vetTagsICMS[9] = "ICMSvFCPSTRet" + D_CERQUILHA + fnFormatarValor("%.2f", dbVfcpStRet);

			}
			else{
				
				vetTagsICMS[7] = "ICMSvBCFCPSTRet" + D_CERQUILHA;
				vetTagsICMS[8] = "ICMSpFCPSTRet" + D_CERQUILHA;
				vetTagsICMS[9] = "ICMSvFCPSTRet" + D_CERQUILHA;
				
			}

			String pszpRedBCEfet = procurarTagPersistencia("pszpRedBCEfet", _vetTagsItem);
			// Only pRedBCEfet decides whether the effective group is filled; the other three
			// values are copied as stored.
			if(!fnTaVazio(pszpRedBCEfet)){
				vetTagsICMS[10] = "ICMSpRedBCEfet" + D_CERQUILHA + pszpRedBCEfet;
				vetTagsICMS[11] = "ICMSvBCEfet" + D_CERQUILHA + procurarTagPersistencia("pszvBCEfet", _vetTagsItem);
				vetTagsICMS[12] = "ICMSpICMSEfet" + D_CERQUILHA + procurarTagPersistencia("pszpICMSEfet", _vetTagsItem);
				vetTagsICMS[13] = "ICMSvICMSEfet" + D_CERQUILHA + procurarTagPersistencia("pszvICMSEfet", _vetTagsItem);
			}
			else{
				vetTagsICMS[10] = "ICMSpRedBCEfet" + D_CERQUILHA;
				vetTagsICMS[11] = "ICMSvBCEfet" + D_CERQUILHA;
				vetTagsICMS[12] = "ICMSpICMSEfet" + D_CERQUILHA;
				vetTagsICMS[13] = "ICMSvICMSEfet" + D_CERQUILHA;
			}
		}
		return vetTagsICMS;
	}
	
	private String[] fnTratarICMSSN900(String[] _vetTagsItem, String[] _vetTagsProd) {
		
		// Slots 16 to 18 are set only when VersaoNT is at least 400; otherwise they stay null.
		String vetTagsICMS[] = new String[19];
		
		double dbPrecoUnitario   	= Double.valueOf(procurarTagPersistencia("pszPrecoUnitario", _vetTagsProd));
		double dbQuantidade 	 	= Double.valueOf(procurarTagPersistencia("pszQuantidade", _vetTagsProd));
		double dbvDesc 			 	= Double.valueOf(procurarTagPersistencia("pszvDesc", _vetTagsProd));
		double dbvOutr 				= Double.valueOf(procurarTagPersistencia("pszvOutr", _vetTagsProd));
		// This is computed on every call, so the product values must parse even when neither ICMS
		// group is filled.
		double dbValorBC            = arredondarTruncar((dbPrecoUnitario * dbQuantidade) + dbvOutr - dbvDesc, 2, context);
		
		String pszModBC             = null;

		pszModBC = procurarTagPersistencia("pszModBC", _vetTagsItem);
		if(!fnTaVazio(pszModBC)){
			
			double dbAliquotaICMS = Double.valueOf(procurarTagPersistencia("pszpICMS", _vetTagsItem));
			// pRedBC is echoed but not applied; vBC and vICMS use the unreduced base.
			double dbValorICMS = arredondarTruncar(dbValorBC * (dbAliquotaICMS / 100), 2, context);
			
			vetTagsICMS[3] = "ICMSModBC"   + D_CERQUILHA + pszModBC;
			vetTagsICMS[5] = "ICMSpRedBC"  + D_CERQUILHA + procurarTagPersistencia("pszpRedBC", _vetTagsItem);
			// Slots are placed by index, so the order of assignment does not change the output
			// order.
			vetTagsICMS[4] = "ICMSvBC"     + D_CERQUILHA + fnFormatarValor("%.2f", dbValorBC);
			vetTagsICMS[6] = "ICMSpICMS"   + D_CERQUILHA + fnFormatarValor("%.2f", dbAliquotaICMS);
			vetTagsICMS[7] = "ICMSvICMS"   + D_CERQUILHA + fnFormatarValor("%.2f", dbValorICMS);
		}
		else{
			vetTagsICMS[3] = "ICMSModBC"   + D_CERQUILHA;
			vetTagsICMS[5] = "ICMSpRedBC"  + D_CERQUILHA;
			vetTagsICMS[4] = "ICMSvBC"     + D_CERQUILHA;
			vetTagsICMS[6] = "ICMSpICMS"   + D_CERQUILHA;
			vetTagsICMS[7] = "ICMSvICMS"   + D_CERQUILHA;
		}
		
		String pszModBCST           = null;
		String pszpFCPST            = null;
		
		pszModBCST = procurarTagPersistencia("pszModBCST", _vetTagsItem);
		if(!fnTaVazio(pszModBCST)){
		
			double dbAliquotaICMSST = Double.valueOf(procurarTagPersistencia("pszpICMSST", _vetTagsItem));
			// Unlike the 202 path, ST here is taken on the plain dbValorBC with no MVA and nothing
			// subtracted, e.g. BC 20.00 at 18 gives 3.60. pMVAST and pRedBCST are only echoed.
			double dbValorICMSST = arredondarTruncar(dbValorBC * (dbAliquotaICMSST / 100), 2, context);
			
			vetTagsICMS[8]  = "ICMSModBCST"  + D_CERQUILHA + pszModBCST;
			vetTagsICMS[9]  = "ICMSpMVAST"   + D_CERQUILHA + procurarTagPersistencia("pszpMVAST",  _vetTagsItem);
			vetTagsICMS[10] = "ICMSpRedBCST" + D_CERQUILHA + procurarTagPersistencia("pszpRedBCST", _vetTagsItem);
			vetTagsICMS[11] = "ICMSvBCST"    + D_CERQUILHA + fnFormatarValor("%.2f", dbValorBC);
			vetTagsICMS[12] = "ICMSpICMSST"  + D_CERQUILHA + fnFormatarValor("%.2f", dbAliquotaICMSST);
			vetTagsICMS[13] = "ICMSvICMSST"  + D_CERQUILHA + fnFormatarValor("%.2f", dbValorICMSST);
		}
		else{
			vetTagsICMS[8]  = "ICMSModBCST"  + D_CERQUILHA;
			vetTagsICMS[9]  = "ICMSpMVAST"   + D_CERQUILHA;
			vetTagsICMS[10] = "ICMSpRedBCST" + D_CERQUILHA;
			vetTagsICMS[11] = "ICMSvBCST"    + D_CERQUILHA;
			vetTagsICMS[12] = "ICMSpICMSST"  + D_CERQUILHA;
			vetTagsICMS[13] = "ICMSvICMSST"  + D_CERQUILHA;
		}
		
		vetTagsICMS[0] = _vetTagsItem[0];
		vetTagsICMS[1] = "ICMSorig" + D_CERQUILHA + procurarTagPersistencia("pszOrig", _vetTagsItem);
		vetTagsICMS[2] = "ICMSCSOSN" + D_CERQUILHA + procurarTagPersistencia("pszCSOSN", _vetTagsItem);
		
		String pszpCSN   = procurarTagPersistencia("pszpCredSN", _vetTagsItem);
		String pszvCSNST = procurarTagPersistencia("pszvCredICMSSN", _vetTagsItem);
		
		// The credit pair is emitted only when both values are present. Either one alone leaves
		// both fields blank.
		if( !fnTaVazio(pszpCSN) && !fnTaVazio(pszvCSNST) ){
		
			vetTagsICMS[14] = "ICMSpCredSN" + D_CERQUILHA + pszpCSN;
			vetTagsICMS[15] = "ICMSvCredICMSSN" + D_CERQUILHA + pszvCSNST;
		}
		else{
			vetTagsICMS[14] = "ICMSpCredSN" + D_CERQUILHA;
			vetTagsICMS[15] = "ICMSvCredICMSSN" + D_CERQUILHA;
		}
		
		if( Integer.parseInt( pesquisarValor("CONFIGURACAO\\NT\\VersaoNT",
				                             1,
				                             context) ) >= 400 ) {

				pszpFCPST = procurarTagPersistencia("pszpFCPST", _vetTagsItem);
				if(!fnTaVazio(pszpFCPST)){
					
					double dbAliquotaFCPST = Double.valueOf(pszpFCPST);
					double dbValorFCPST = arredondarTruncar(dbAliquotaFCPST / 100 * dbValorBC, 2, context);
					
					vetTagsICMS[16]  = "ICMSvBCFCPST"    + D_CERQUILHA + fnFormatarValor("%.2f", dbValorBC);
					vetTagsICMS[17] = "ICMSpFCPST"    + D_CERQUILHA + fnFormatarValor("%.2f", dbAliquotaFCPST);
					vetTagsICMS[18] = "ICMSvFCPST"    + D_CERQUILHA + fnFormatarValor("%.2f", dbValorFCPST);
					
				}
				else{
					vetTagsICMS[16]  = "ICMSvBCFCPST"   + D_CERQUILHA;
					vetTagsICMS[17] = "ICMSpFCPST"    + D_CERQUILHA;
					vetTagsICMS[18] = "ICMSvFCPST"    + D_CERQUILHA;	
				}
			}
		
		return vetTagsICMS;
	}
	
	/**
	 * Dispatches on pszImpostoPIS; an unlisted value returns null.
	 */
	private String[] fnTratarImpostoPIS(String[] _vetTagsItem, String[] _vetTagsProd) {
		String pszImpostoPIS = procurarTagPersistencia("pszImpostoPIS", _vetTagsItem);
		
		return	(pszImpostoPIS.equals("PISAliq"))
				?
				fnTratarPISAliq(_vetTagsItem, _vetTagsProd)
				:
				(pszImpostoPIS.equals("PISQtde"))
				?
				fnTratarPISQtde(_vetTagsItem, _vetTagsProd)
				:
				(pszImpostoPIS.equals("PISNT"))
				?
				fnTratarPISNT(_vetTagsItem, _vetTagsProd)
				:
				(pszImpostoPIS.equals("PISOutr"))
				?
				fnTratarPISOutr(_vetTagsItem, _vetTagsProd)
				:
				(pszImpostoPIS.equals("PISSN"))
				?
				fnTratarPISSN(_vetTagsItem, _vetTagsProd)
				:
				null;
	}
	
	private String[] fnTratarPISAliq(String[] _vetTagsItem, String[] _vetTagsProd) {
		String vetTagsPISAliq[] = new String[5];

		double dbPrecoUnitario   	= Double.valueOf(procurarTagPersistencia("pszPrecoUnitario", _vetTagsProd));
		double dbQuantidade 	 	= Double.valueOf(procurarTagPersistencia("pszQuantidade", _vetTagsProd));
		double dbvDesc 			 	= Double.valueOf(procurarTagPersistencia("pszvDesc", _vetTagsProd));
		double dbvOutr 				= Double.valueOf(procurarTagPersistencia("pszvOutr", _vetTagsProd));
		double dbBC 			 	= 0.0;
		
		String pszBC = procurarTagPersistencia("pszvBC", _vetTagsItem);
		// A stored vBC is used as given, without the two-place cut applied to the computed base.
		if(!fnTaVazio(pszBC)){
			dbBC = Double.valueOf(pszBC);
		}
		else{
			dbBC = arredondarTruncar((dbPrecoUnitario * dbQuantidade) + dbvOutr - dbvDesc, 2, context);
		}		
		
		double dbAliquotaPIS = Double.valueOf(procurarTagPersistencia("pszpPIS", _vetTagsItem));
		double dbValorPIS = 0.0;
		
		// Aliquota a partir de 1 e tratada como percentual; abaixo disso, como fator
		if(dbAliquotaPIS >= 1)
			dbValorPIS = arredondarTruncar(dbAliquotaPIS / 100 * dbBC, 2, context);
		else
			dbValorPIS = arredondarTruncar(dbBC * dbAliquotaPIS, 2, context);
		
		vetTagsPISAliq[0] = _vetTagsItem[0];
		vetTagsPISAliq[1] = "PISCST"   + D_CERQUILHA + procurarTagPersistencia("pszCST", _vetTagsItem);
		vetTagsPISAliq[2] = "PISvBC"   + D_CERQUILHA + fnFormatarValor("%.2f", dbBC);
		// The rate is printed as entered, so a factor shows as 0.0165 and a percentage as 1.6500.
		vetTagsPISAliq[3] = "PISpPIS"  + D_CERQUILHA + fnFormatarValor("%.4f", dbAliquotaPIS);
		vetTagsPISAliq[4] = "PISvPIS"  + D_CERQUILHA + fnFormatarValor("%.2f", dbValorPIS);
		return vetTagsPISAliq;
	}
	
	private String[] fnTratarPISQtde(String[] _vetTagsItem, String[] _vetTagsProd) {
		String vetTagsPISQtde[] = new String[5];
		
		String pszvAliqProd = procurarTagPersistencia("pszvAliqProd", _vetTagsItem);
		String pszQuantidade = procurarTagPersistencia("pszQuantidade", _vetTagsProd);
		
		double dbAliqProd = Double.valueOf(pszvAliqProd);
		double dbQtd = Double.valueOf(pszQuantidade);
		// For example, quantity 3 at vAliqProd 0.1234 gives 0.3702, emitted as 0.37. qBCProd and
		// vAliqProd keep the stored text.
		double dbValorPIS = arredondarTruncar(dbQtd * dbAliqProd, 2, context);

		vetTagsPISQtde[0] = _vetTagsItem[0];
		vetTagsPISQtde[1] = "PISCST"   + D_CERQUILHA + procurarTagPersistencia("pszCST", _vetTagsItem);
		vetTagsPISQtde[2] = "PISqBCProd"   + D_CERQUILHA + pszQuantidade;
		vetTagsPISQtde[3] = "PISvAliqProd"  + D_CERQUILHA + pszvAliqProd;
		vetTagsPISQtde[4] = "PISvPIS" + D_CERQUILHA + fnFormatarValor("%.2f", dbValorPIS);
		
		return vetTagsPISQtde;
	}
	
	private String[] fnTratarPISNT(String[] _vetTagsItem, String[] _vetTagsProd) {
		
		// These variants carry only the CST.
		String vetTagsPISNT[] = {_vetTagsItem[0],
								 "PISCST"   + D_CERQUILHA + procurarTagPersistencia("pszCST", _vetTagsItem) };
		
		return vetTagsPISNT;
	}

	private String[] fnTratarPISOutr(String[] _vetTagsItem, String[] _vetTagsProd) {
		
		// A present pPIS selects the percentage form; otherwise the per-quantity form is used. The
		// pair belonging to the other form is left blank.
		String vetTagsPISOutr[] = new String[7];
		vetTagsPISOutr[0] = _vetTagsItem[0];
		vetTagsPISOutr[1] = "PISCST"   + D_CERQUILHA + procurarTagPersistencia("pszCST", _vetTagsItem);

		double dbValorPIS = 0.0;
		
		String pszAliquotaPIS = procurarTagPersistencia("pszpPIS", _vetTagsItem);
		if(!fnTaVazio(pszAliquotaPIS)){
			
			String pszvBC = procurarTagPersistencia("pszvBC", _vetTagsItem);
			
			double dbvBC = 0.0;
			
			if(!fnTaVazio(pszvBC)){
				dbvBC = Double.valueOf(pszvBC);
			}
			else{
				double dbPrecoUnitario   = Double.valueOf(procurarTagPersistencia("pszPrecoUnitario", _vetTagsProd));
				double dbQuantidade 	 = Double.valueOf(procurarTagPersistencia("pszQuantidade", _vetTagsProd));
				double dbvDesc 			 = Double.valueOf(procurarTagPersistencia("pszvDesc", _vetTagsProd));
				double dbvOutr 			 = Double.valueOf(procurarTagPersistencia("pszvOutr", _vetTagsProd));
				dbvBC = arredondarTruncar((dbPrecoUnitario * dbQuantidade) + dbvOutr - dbvDesc, 2, context);
			}
			
			double dbAliquotaPIS = Double.valueOf(pszAliquotaPIS);
			
			// Same threshold as fnTratarPISAliq: exactly 1 counts as 1 percent. A rate of 1.65 and
			// a rate of 0.0165 both give 1.65 on a base of 100.00.
			if( dbAliquotaPIS >= 1 )
				dbValorPIS = arredondarTruncar( dbvBC * (dbAliquotaPIS / 100), 2, context );
			else
				dbValorPIS = arredondarTruncar( dbvBC * dbAliquotaPIS, 2, context );
			
			vetTagsPISOutr[2] = "PISvBC"  + D_CERQUILHA + fnFormatarValor("%.2f", dbvBC);
			vetTagsPISOutr[3] = "PISpPIS" + D_CERQUILHA + fnFormatarValor("%.4f", dbAliquotaPIS);
			vetTagsPISOutr[4] = "PISqBCProd"   + D_CERQUILHA;
			vetTagsPISOutr[5] = "PISvAliqProd"  + D_CERQUILHA;
			
		}
		else{

			String pszQuantidade = procurarTagPersistencia("pszQuantidade", _vetTagsProd);
			String pszvAliqProd = procurarTagPersistencia("pszvAliqProd", _vetTagsItem);
			double dbQtd = Double.valueOf(pszQuantidade); 
			double dbAliqProd = Double.valueOf(pszvAliqProd); 
			
			dbValorPIS = arredondarTruncar(dbQtd * dbAliqProd, 2, context);
			
			vetTagsPISOutr[2] = "PISvBC"  + D_CERQUILHA ;
			vetTagsPISOutr[3] = "PISpPIS" + D_CERQUILHA;
			vetTagsPISOutr[4] = "PISqBCProd"   + D_CERQUILHA + pszQuantidade;
			vetTagsPISOutr[5] = "PISvAliqProd"  + D_CERQUILHA + pszvAliqProd;
		}
		
		vetTagsPISOutr[6] = "PISvPIS" + D_CERQUILHA + fnFormatarValor("%.2f", dbValorPIS);
		
		return vetTagsPISOutr;
	}
	
	private String[] fnTratarPISST(String[] _vetTagsItem, String[] _vetTagsProd) {
		
		String vetTagsPISST[] = new String[6];
		double dbValorPIS = 0.0, dbQuant = 0.0;

		String pszQuantidade = procurarTagPersistencia("pszQuantidade", _vetTagsProd);
		// Quantity is parsed before the branch, so it must be numeric in both forms.
		dbQuant = Double.valueOf(pszQuantidade);
		
		vetTagsPISST[0] = _vetTagsItem[0];

		String pszPISST = procurarTagPersistencia("pszpPIS", _vetTagsItem);
		if(!fnTaVazio(pszPISST)){
			
			double dbPrecoUnitario = Double.valueOf(procurarTagPersistencia("pszPrecoUnitario", _vetTagsProd));
			double dbvDesc = Double.valueOf(procurarTagPersistencia("pszvDesc", _vetTagsProd));
			double dbvOutr = Double.valueOf(procurarTagPersistencia("pszvOutr", _vetTagsProd));
			
			// The base is always computed here; no stored vBC is consulted.
			double dbBC = arredondarTruncar((dbPrecoUnitario * dbQuant) + dbvOutr - dbvDesc, 2, context);
			
			double dbAliquotaPIS = Double.valueOf(procurarTagPersistencia("pszpPIS", _vetTagsItem));
			
			if(dbAliquotaPIS >= 1)
				dbValorPIS = arredondarTruncar(dbAliquotaPIS / 100 * dbBC, 2, context);
			else
				dbValorPIS = arredondarTruncar(dbBC * dbAliquotaPIS, 2, context);
			
			vetTagsPISST[1] = "PISSTvBC"     + D_CERQUILHA + fnFormatarValor("%.2f", dbBC);
			// The rate is printed with two places here, against four in the Aliq and Outr forms.
			vetTagsPISST[2] = "PISSTpPIS"    + D_CERQUILHA + fnFormatarValor("%.2f", dbAliquotaPIS);
			vetTagsPISST[3] = "PISSTqBCProd" + D_CERQUILHA;
			vetTagsPISST[4] = "PISSTvAliqProd"  + D_CERQUILHA;
		}
		else{
			
			String pszvAliqProd = procurarTagPersistencia("pszvAliqProd", _vetTagsItem);
			double dbAliqProd = Double.valueOf(pszvAliqProd); 
						
			dbValorPIS = arredondarTruncar(dbQuant * dbAliqProd, 2, context);
			
			vetTagsPISST[1] = "PISSTvBC"  + D_CERQUILHA;
			vetTagsPISST[2] = "PISSTpPIS" + D_CERQUILHA;
			// Quantity and rate are reformatted to four places here, while PISQtde copies them as
			// stored.
			vetTagsPISST[3] = "PISSTqBCProd"   + D_CERQUILHA + fnFormatarValor("%.4f", dbQuant);
			vetTagsPISST[4] = "PISSTvAliqProd"  + D_CERQUILHA + fnFormatarValor("%.4f", dbAliqProd);
		}
		
		vetTagsPISST[5] = "PISSTvPIS" + D_CERQUILHA + fnFormatarValor("%.2f", dbValorPIS);
		
		return vetTagsPISST;
	}
	
	private String[] fnTratarPISSN(String[] _vetTagsItem, String[] _vetTagsProd) {
		
		String vetTagsPISSN[] = {_vetTagsItem[0],
								 "PISCST"   + D_CERQUILHA + procurarTagPersistencia("pszCST", _vetTagsItem) };
		
		return vetTagsPISSN;
	}
	
	
	/**
	 * Same dispatch rule as for PIS; an unlisted value returns null.
	 */
	private String[] fnTratarImpostoCOFINS(String[] _vetTagsItem, String[] _vetTagsProd) {
		String pszImpostoCOFINS = procurarTagPersistencia("pszImpostoCOFINS", _vetTagsItem);
		return (pszImpostoCOFINS.equals("COFINSAliq"))
				?
				fnTratarCOFINSAliq(_vetTagsItem, _vetTagsProd)
				:
				(pszImpostoCOFINS.equals("COFINSQtde"))
				?
				fnTratarCOFINSQtde(_vetTagsItem, _vetTagsProd)
				:
				(pszImpostoCOFINS.equals("COFINSNT"))
				?
				fnTratarCOFINSNT(_vetTagsItem, _vetTagsProd)
				:
				(pszImpostoCOFINS.equals("COFINSOutr"))
				?
				fnTratarCOFINSOutr(_vetTagsItem, _vetTagsProd)
				:
				(pszImpostoCOFINS.equals("COFINSSN"))
				?
				fnTratarCOFINSSN(_vetTagsItem, _vetTagsProd)
				:
				null;
	}
}
