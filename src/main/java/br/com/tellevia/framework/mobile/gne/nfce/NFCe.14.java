package br.com.tellevia.framework.mobile.gne.nfce;

import android.content.Context;

import br.com.tellevia.framework.mobile.exception.TelleviaException;
import br.com.tellevia.framework.mobile.gne.Utils;

/**
 * Builds the NFC-e ICMS tax group from stored configuration values and hands it to the matching
 * fnConfigIcms* method inherited from Utils.
 */
public class NFCe extends Utils
{
	/**
	 * Every pesquisarValor lookup in this class goes through this context, so it must be set
	 * before any loader runs.
	 */
	private Context context;
	
	//
	// MÉTODOS PRIVADOS
	//

	// Responsável por carregar as informações de configuração do ICMS: o primeiro grupo com
	// origem preenchida é enviado ao método de configuração correspondente
	private int fnCarregarICMS(String vBC)
	{
		String VersaoNT = "";
		String orig;
		String [] vetorICMS;
		
		try
		{
			// VersaoNT is read once, but it is parsed with Integer.parseInt inside each group that
			// has version-dependent fields. If the value is empty or not numeric, a
			// NumberFormatException comes out of this method, not a TelleviaException. Groups 40,
			// Part, ST, SN101 and SN102 never parse it, so they work whatever it holds.
			VersaoNT = pesquisarValor("CONFIGURACAO\\NT\\VersaoNT", 1, context);
			
			//ICMS00
			orig = pesquisarValor("IMPOSTO\\ICMS\\ICMS00\\orig", 1, context);
			if(!fnTaVazio(orig))
			{
				// Each array is positional, and the receiving fnConfig method reads fields by
				// index. For example, vBC is slot 3 here but slot 4 in ICMS20, 51, 70, 90, Part
				// and SN900, after pRedBC. Inserting or reordering an element shifts every field
				// after it.
				vetorICMS = new String[]{orig,
										pesquisarValor("IMPOSTO\\ICMS\\ICMS00\\CST", 1, context),
										pesquisarValor("IMPOSTO\\ICMS\\ICMS00\\modBC", 1, context),
										vBC,
										Integer.parseInt(VersaoNT) >= 400 ? fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMS00\\pFCP", 1, context)) : null
				};
				// Groups 00, 20, 40, 60, 90, SN102, SN500 and SN900 clear vBCICMS before
				// delegating. Groups 10, 30, 51, 70, Part, ST, SN101, SN201 and SN202 leave it as
				// it was. The call comes after the array is built and before delegation.
				setvBCICMS("");
				return fnConfigIcms00(vetorICMS);
			}

			//ICMS10
			orig = pesquisarValor("IMPOSTO\\ICMS\\ICMS10\\orig", 1, context);
			if(!fnTaVazio(orig))
			{
				vetorICMS = new String[]{orig,
										 pesquisarValor("IMPOSTO\\ICMS\\ICMS10\\CST", 1, context),
										 pesquisarValor("IMPOSTO\\ICMS\\ICMS10\\modBC", 1, context),
										 vBC,
										 pesquisarValor("IMPOSTO\\ICMS\\ICMS10\\modBCST", 1, context),
										 fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMS10\\pMVAST", 1, context)),
										 fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMS10\\pRedBCST", 1, context)),
										 fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMS10\\vBCST", 1, context)),
										 fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMS10\\pICMSST", 1, context)),
										 Integer.parseInt(VersaoNT) >= 400 ? fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMS10\\pFCP", 1, context)) : null,
										 Integer.parseInt(VersaoNT) >= 400 ? fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMS10\\pFCPST", 1, context)) : null
				};
				return fnConfigIcms10(vetorICMS);
			}

			//ICMS20
			orig = pesquisarValor("IMPOSTO\\ICMS\\ICMS20\\orig", 1, context);
			if(!fnTaVazio(orig))
			{
				vetorICMS = new String[]{orig,
										 pesquisarValor("IMPOSTO\\ICMS\\ICMS20\\CST", 1, context),
										 pesquisarValor("IMPOSTO\\ICMS\\ICMS20\\modBC", 1, context),
										 fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMS20\\pRedBC", 1, context)),
										 vBC,
										 fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMS20\\vICMSDeson", 1, context)),
										 pesquisarValor("IMPOSTO\\ICMS\\ICMS20\\motDesICMS", 1, context),
										 Integer.parseInt(VersaoNT) >= 400 ? fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMS20\\pFCP", 1, context)) : null
				};
				setvBCICMS("");
				return fnConfigIcms20(vetorICMS);
			}

			//ICMS30
			orig = pesquisarValor("IMPOSTO\\ICMS\\ICMS30\\orig", 1, context);
			if(!fnTaVazio(orig))
			{
				// This group has no modBC and no vBC. The slots go straight from CST to the ST
				// fields, so vBC is not used on this path.
				vetorICMS = new String[]{orig,
										 pesquisarValor("IMPOSTO\\ICMS\\ICMS30\\CST", 1, context),
										 pesquisarValor("IMPOSTO\\ICMS\\ICMS30\\modBCST", 1, context),
										 fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMS30\\pMVAST", 1, context)),
										 fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMS30\\pRedBCST", 1, context)),
										 fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMS30\\vBCST", 1, context)),
										 fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMS30\\pICMSST", 1, context)),
										 fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMS30\\vICMSDeson", 1, context)),
										 pesquisarValor("IMPOSTO\\ICMS\\ICMS30\\motDesICMS", 1, context),
										 Integer.parseInt(VersaoNT) >= 400 ? fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMS30\\pFCPST", 1, context)) : null
				};
				return fnConfigIcms30(vetorICMS);
			}

			//ICMS40
			orig = pesquisarValor("IMPOSTO\\ICMS\\ICMS40\\orig", 1, context);
			if(!fnTaVazio(orig))
			{
				vetorICMS = new String[]{orig,
										 pesquisarValor("IMPOSTO\\ICMS\\ICMS40\\CST", 1, context),
										 fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMS40\\vICMSDeson", 1, context)),
										 pesquisarValor("IMPOSTO\\ICMS\\ICMS40\\motDesICMS", 1, context)
				};
				setvBCICMS("");
				return fnConfigIcms40(vetorICMS);
			}

			//ICMS51
			orig = pesquisarValor("IMPOSTO\\ICMS\\ICMS51\\orig", 1, context);
			if(!fnTaVazio(orig))
			{
				vetorICMS = new String[]{orig,
										 pesquisarValor("IMPOSTO\\ICMS\\ICMS51\\CST", 1, context),
										 pesquisarValor("IMPOSTO\\ICMS\\ICMS51\\modBC", 1, context),
										 fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMS51\\pRedBC", 1, context)),
										 vBC,
										 fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMS51\\vICMSOp", 1, context)),
										 fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMS51\\pDif", 1, context)),
										 fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMS51\\vICMSDif", 1, context)),
										 Integer.parseInt(VersaoNT) >= 400 ? fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMS51\\pFCP", 1, context)) : null
				};
				return fnConfigIcms51(vetorICMS);
			}

			//ICMS60
			orig = pesquisarValor("IMPOSTO\\ICMS\\ICMS60\\orig", 1, context);
			if(!fnTaVazio(orig))
			{
				// Seven trailing slots, pFCPSTRet through vICMSEfet, are null below version 400.
				// This array always has eleven elements. SN500 uses the same layout after CSOSN.
				vetorICMS = new String[]{orig,
										 pesquisarValor("IMPOSTO\\ICMS\\ICMS60\\CST", 1, context),
										 fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMS60\\vBCSTRet", 1, context)),
										 fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMS60\\vICMSSTRet", 1, context)),
										 Integer.parseInt(VersaoNT) >= 400 ? fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMS60\\pFCPSTRet", 1, context)) : null,
										 Integer.parseInt(VersaoNT) >= 400 ? fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMS60\\pST", 1, context)) : null,
										 Integer.parseInt(VersaoNT) >= 400 ? fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMS60\\vICMSSubstituto", 1, context)) : null,
										 Integer.parseInt(VersaoNT) >= 400 ? fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMS60\\pRedBCEfet", 1, context)) : null,
										 Integer.parseInt(VersaoNT) >= 400 ? fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMS60\\vBCEfet", 1, context)) : null,
										 Integer.parseInt(VersaoNT) >= 400 ? fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMS60\\pICMSEfet", 1, context)) : null,
										 Integer.parseInt(VersaoNT) >= 400 ? fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMS60\\vICMSEfet", 1, context)) : null
				};
				setvBCICMS("");
				return fnConfigIcms60(vetorICMS);
			}

			//ICMS70
			orig = pesquisarValor("IMPOSTO\\ICMS\\ICMS70\\orig", 1, context);
			if(!fnTaVazio(orig))
			{
				vetorICMS = new String[]{orig,
										 pesquisarValor("IMPOSTO\\ICMS\\ICMS70\\CST", 1, context),
										 pesquisarValor("IMPOSTO\\ICMS\\ICMS70\\modBC", 1, context),
										 fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMS70\\pRedBC", 1, context)),
										 vBC,
										 pesquisarValor("IMPOSTO\\ICMS\\ICMS70\\modBCST", 1, context),
										 fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMS70\\pMVAST", 1, context)),
										 fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMS70\\pRedBCST", 1, context)),
										 fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMS70\\vBCST", 1, context)),
										 fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMS70\\pICMSST", 1, context)),
										 fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMS70\\vICMSDeson", 1, context)),
										 pesquisarValor("IMPOSTO\\ICMS\\ICMS70\\motDesICMS", 1, context),
										 Integer.parseInt(VersaoNT) >= 400 ? fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMS70\\pFCP", 1, context)) : null,
										 Integer.parseInt(VersaoNT) >= 400 ? fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMS70\\pFCPST", 1, context)) : null
				};
				return fnConfigIcms70(vetorICMS);
			}

			//ICMS90
			orig = pesquisarValor("IMPOSTO\\ICMS\\ICMS90\\orig", 1, context);
			if(!fnTaVazio(orig))
			{
				vetorICMS = new String[]{orig,
										 pesquisarValor("IMPOSTO\\ICMS\\ICMS90\\CST", 1, context),
										 pesquisarValor("IMPOSTO\\ICMS\\ICMS90\\modBC", 1, context),
										 fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMS90\\pRedBC", 1, context)),
										 vBC,
										 pesquisarValor("IMPOSTO\\ICMS\\ICMS90\\modBCST", 1, context),
										 fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMS90\\pMVAST", 1, context)),
										 fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMS90\\pRedBCST", 1, context)),
										 fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMS90\\vBCST", 1, context)),
										 fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMS90\\pICMSST", 1, context)),
										 fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMS90\\vICMSDeson", 1, context)),
										 pesquisarValor("IMPOSTO\\ICMS\\ICMS90\\motDesICMS", 1, context),
										 Integer.parseInt(VersaoNT) >= 400 ? fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMS90\\pFCP", 1, context)) : null,
										 Integer.parseInt(VersaoNT) >= 400 ? fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMS90\\pFCPST", 1, context)) : null
				};
				setvBCICMS("");
				return fnConfigIcms90(vetorICMS);
			}

			//ICMSPART
			orig = pesquisarValor("IMPOSTO\\ICMS\\ICMSPart\\orig", 1, context);
			if(!fnTaVazio(orig))
			{
				// ICMSPart carries pBCOp and UFST instead of the FCP fields. It has no
				// version-dependent slot, so its twelve elements never depend on VersaoNT.
				vetorICMS = new String[]{orig,
										 pesquisarValor("IMPOSTO\\ICMS\\ICMSPart\\CST", 1, context),
										 pesquisarValor("IMPOSTO\\ICMS\\ICMSPart\\modBC", 1, context),
										 fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMSPart\\pRedBC", 1, context)),
										 vBC,
										 pesquisarValor("IMPOSTO\\ICMS\\ICMSPart\\modBCST", 1, context),
										 fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMSPart\\pMVAST", 1, context)),
										 fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMSPart\\pRedBCST", 1, context)),
										 fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMSPart\\vBCST", 1, context)),
										 fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMSPart\\pICMSST", 1, context)),
										 fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMSPart\\pBCOp", 1, context)),
										 pesquisarValor("IMPOSTO\\ICMS\\ICMSPart\\UFST", 1, context)
				};
				return fnConfigIcmsPart(vetorICMS);
			}

			//ICMSST
			orig = pesquisarValor("IMPOSTO\\ICMS\\ICMSST\\orig", 1, context);
			if(!fnTaVazio(orig))
			{
				// Only monetary values follow orig and CST here, and all four are passed through
				// fnNormalizarDecimais.
				vetorICMS = new String[]{orig,
										 pesquisarValor("IMPOSTO\\ICMS\\ICMSST\\CST", 1, context),
										 fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMSST\\vBCSTRet", 1, context)),
										 fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMSST\\vICMSSTRet", 1, context)),
										 fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMSST\\vBCSTDest", 1, context)),
										 fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMSST\\vICMSSTDest", 1, context))
				};
				return fnConfigIcmsST(vetorICMS);
			}

			//ICMSSN101
			orig = pesquisarValor("IMPOSTO\\ICMS\\ICMSSN101\\orig", 1, context);
			if(!fnTaVazio(orig))
			{
				// Simples Nacional groups send CSOSN in slot 1 where the other groups send CST.
				// Codes such as CST, CSOSN, modBC, modBCST, motDesICMS and UFST are passed raw.
				// Only numeric amounts and rates are normalized.
				vetorICMS = new String[]{orig,
										 pesquisarValor("IMPOSTO\\ICMS\\ICMSSN101\\CSOSN", 1, context),
										 fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMSSN101\\pCredSN", 1, context)),
										 fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMSSN101\\vCredICMSSN", 1, context))
				};
				return fnConfigIcmsSN101(vetorICMS);
			}

			//ICMSSN102
			orig = pesquisarValor("IMPOSTO\\ICMS\\ICMSSN102\\orig", 1, context);
			if(!fnTaVazio(orig))
			{
				// SN102 sends only orig and CSOSN. The trailing comma does not add an element, so
				// the array has two entries.
				vetorICMS = new String[]{orig,
										 pesquisarValor("IMPOSTO\\ICMS\\ICMSSN102\\CSOSN", 1, context),
				};
				setvBCICMS("");
				return fnConfigIcmsSN102(vetorICMS);
			}

			//ICMSSN201
			orig = pesquisarValor("IMPOSTO\\ICMS\\ICMSSN201\\orig", 1, context);
			if(!fnTaVazio(orig))
			{
				// This array has ten elements: nine fixed ones plus pFCPST, which is null below
				// version 400. SN202 uses the same layout without pCredSN and vCredICMSSN, giving
				// eight elements.
				vetorICMS = new String[]{orig,
										 pesquisarValor("IMPOSTO\\ICMS\\ICMSSN201\\CSOSN", 1, context),
										 pesquisarValor("IMPOSTO\\ICMS\\ICMSSN201\\modBCST", 1, context),
										 fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMSSN201\\pMVAST", 1, context)),
										 fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMSSN201\\pRedBCST", 1, context)),
										 fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMSSN201\\vBCST", 1, context)),
										 fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMSSN201\\pICMSST", 1, context)),
										 fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMSSN201\\pCredSN", 1, context)),
										 fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMSSN201\\vCredICMSSN", 1, context)),
										 Integer.parseInt(VersaoNT) >= 400 ? fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMSSN201\\pFCPST", 1, context)) : null
				};
				return fnConfigIcmsSN201(vetorICMS);
			}

			//ICMSSN202
			orig = pesquisarValor("IMPOSTO\\ICMS\\ICMSSN202\\orig", 1, context);
			if(!fnTaVazio(orig))
			{
				vetorICMS = new String[]{orig,
										 pesquisarValor("IMPOSTO\\ICMS\\ICMSSN202\\CSOSN", 1, context),
										 pesquisarValor("IMPOSTO\\ICMS\\ICMSSN202\\modBCST", 1, context),
										 fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMSSN202\\pMVAST", 1, context)),
										 fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMSSN202\\pRedBCST", 1, context)),
										 fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMSSN202\\vBCST", 1, context)),
										 fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMSSN202\\pICMSST", 1, context)),
										 Integer.parseInt(VersaoNT) >= 400 ? fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMSSN202\\pFCPST", 1, context)) : null
				};
				return fnConfigIcmsSN202(vetorICMS);
			}

			//ICMSSN500
			orig = pesquisarValor("IMPOSTO\\ICMS\\ICMSSN500\\orig", 1, context);
			if(!fnTaVazio(orig))
			{
				vetorICMS = new String[]{orig,
										 pesquisarValor("IMPOSTO\\ICMS\\ICMSSN500\\CSOSN", 1, context),
										 fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMSSN500\\vBCSTRet", 1, context)),
										 fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMSSN500\\vICMSSTRet", 1, context)),
										 Integer.parseInt(VersaoNT) >= 400 ? fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMSSN500\\pFCPSTRet", 1, context)) : null,
										 Integer.parseInt(VersaoNT) >= 400 ? fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMSSN500\\pST", 1, context)) : null,
										 Integer.parseInt(VersaoNT) >= 400 ? fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMSSN500\\vICMSSubstituto", 1, context)) : null,
										 Integer.parseInt(VersaoNT) >= 400 ? fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMSSN500\\pRedBCEfet", 1, context)) : null,
										 Integer.parseInt(VersaoNT) >= 400 ? fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMSSN500\\vBCEfet", 1, context)) : null,
										 Integer.parseInt(VersaoNT) >= 400 ? fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMSSN500\\pICMSEfet", 1, context)) : null,
										 Integer.parseInt(VersaoNT) >= 400 ? fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMSSN500\\vICMSEfet", 1, context)) : null
				};
				setvBCICMS("");
				return fnConfigIcmsSN500(vetorICMS);
			}

			//ICMSSN900
			orig = pesquisarValor("IMPOSTO\\ICMS\\ICMSSN900\\orig", 1, context);
			if(!fnTaVazio(orig))
			{
				// SN900 is the last group checked. Even when it is filled, it is only used if
				// every group above has an empty orig.
				vetorICMS = new String[]{orig,
										 pesquisarValor("IMPOSTO\\ICMS\\ICMSSN900\\CSOSN", 1, context),
										 pesquisarValor("IMPOSTO\\ICMS\\ICMSSN900\\modBC", 1, context),
										 fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMSSN900\\pRedBC", 1, context)),
										 vBC,
										 pesquisarValor("IMPOSTO\\ICMS\\ICMSSN900\\modBCST", 1, context),
										 fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMSSN900\\pMVAST", 1, context)),
										 fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMSSN900\\pRedBCST", 1, context)),
										 fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMSSN900\\vBCST", 1, context)),
										 fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMSSN900\\pICMSST", 1, context)),
										 fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMSSN900\\pCredSN", 1, context)),
										 fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMSSN900\\vCredICMSSN", 1, context)),
										 Integer.parseInt(VersaoNT) >= 400 ? fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMSSN900\\pFCPST", 1, context)) : null
				};
				setvBCICMS("");
				return fnConfigIcmsSN900(vetorICMS);
			}

			// This return is reached only when no group has a non-empty orig. In that case nothing
			// is configured and vBCICMS is left untouched.
			return 1;
		}
		catch(TelleviaException e)
		{
			// A TelleviaException from a lookup or a fnConfig call is rethrown unchanged. Unchecked
			// exceptions such as NumberFormatException are not caught here and propagate as well.
			throw e;
		}
	}
}
