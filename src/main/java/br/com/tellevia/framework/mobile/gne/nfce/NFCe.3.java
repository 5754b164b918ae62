package br.com.tellevia.framework.mobile.gne.nfce;

import android.content.Context;

import br.com.tellevia.framework.mobile.exception.TelleviaException;
import br.com.tellevia.framework.mobile.gne.Utils;

/**
 * Each private fnConfImposto* method validates one tax group, throws TelleviaException(-99) on the
 * first bad field and returns 1 on success, passing the built array to setImpostoICMS or
 * setImpostoPIS.
 */
public class NFCe extends Utils {

	private Context context;

	// region GerenciadorTags
	private int fnConfImpostoICMS90(String paOrig, String paCST,
			String paModBC, String pavBC, String papRedBC, String papICMS,
			String pavICMS, String pavBCFCP, String papFCP, String pavFCP,
			String pavBCST, String papST, String pavICMSST, String pamodBCST,
			String papMVAST, String papRedBCST, String papFCPST,
			String pavBCFCPST, String pavFCPST, String pavICMSDeson,
			String pamotDesICMS, String pavICMSOp, String papDif) {
		try {
			String lsParam = "";
			String lsPathNT = "CONFIGURACAO\\NT\\";
			String lsNameNT = "VersaoNT";

			// Pesquisar a versao da NT configurada
			String lsVersaoNT = pesquisarValor(lsPathNT + lsNameNT, 1, context);

			pavBC = fnNormalizarDecimais(pavBC);
			papRedBC = fnNormalizarDecimais(papRedBC);
			papICMS = fnNormalizarDecimais(papICMS);
			pavICMS = fnNormalizarDecimais(pavICMS);

			pavBCFCP = fnNormalizarDecimais(pavBCFCP);
			papFCP = fnNormalizarDecimais(papFCP);
			pavFCP = fnNormalizarDecimais(pavFCP);

			pavICMSDeson = fnNormalizarDecimais(pavICMSDeson);

			// Each tag has a fixed slot: 2 orig, 3 CST, 4-8 modBC/vBC/pRedBC/pICMS/vICMS, 9-11
			// FCP, 12-13 desoneração. setImpostoICMS therefore receives the tags in slot order,
			// and any slot whose tag was not emitted stays null.
			String[] laParam = new String[14];
			// Every entry has the form name + D_CERQUILHA + value. Slot 0 flags that a tax
			// configuration follows, and slot 1 names the ICMS variant.
			laParam[0] = "ConfImposto" + D_CERQUILHA + "1";
			laParam[1] = "ImpostoICMS" + D_CERQUILHA + "ICMS90";

			// Checked before any regex, so an empty orig or CST gets this message rather than a
			// format error.
			if (fnTaVazio(paOrig) || fnTaVazio(paCST))
				throw new TelleviaException(-99,
						"Erro encontrado: Parametros para configurar ICMS90 invalidos/nulos");

			// orig: sempre 1 digito
			if (!paOrig.matches("^[0-9]{1}$"))
				throw new TelleviaException(-99, "Erro encontrado: orig invalido");

			lsParam = "orig";
			laParam[2] = lsParam + D_CERQUILHA + paOrig;

			// CST: sempre 2 digitos
			if (!paCST.matches("^[0-9]{2}$"))
				throw new TelleviaException(-99, "Erro encontrado: CST invalido");

			lsParam = "CST";
			laParam[3] = lsParam + D_CERQUILHA + paCST;

			// modBC e pICMS so entram quando ambos foram informados
			if (!fnTaVazio(paModBC) && !fnTaVazio(papICMS)) {

				if (!paModBC.matches("^[0-9]{1}$"))
					throw new TelleviaException(-99,
							"Erro encontrado: modBC invalido");

				lsParam = "modBC";
				laParam[4] = lsParam + D_CERQUILHA + paModBC;

				// The ICMS base is stored before vBC is checked and may be empty. The else branch
				// clears it, so a base from an earlier call never stays in place when this group
				// is omitted.
				this.setvBCICMS(pavBC);

				if (!fnTaVazio(pavBC)) {
					// Money values allow 1 to 13 integer digits and exactly 2 decimals after a
					// dot, matched after fnNormalizarDecimais: "1234.50" passes, while "1234.5"
					// and "1234" fail.
					if (!pavBC.matches("^[0-9]{1,13}\\.[0-9]{2}$"))
						throw new TelleviaException(-99,
								"Erro encontrado: vBC invalido");

					lsParam = "vBC";
					laParam[5] = lsParam + D_CERQUILHA + pavBC;
				}

				if (!fnTaVazio(papRedBC)) {
					// Percentages allow 1 to 3 integer digits and 2 to 4 decimals: "18.00" and
					// "7.6000" pass, while "18" and "18.5" fail.
					if (!papRedBC.matches("^[0-9]{1,3}\\.[0-9]{2,4}$"))
						throw new TelleviaException(-99,
								"Erro encontrado: pRedBC invalido");

					lsParam = "pRedBC";
					laParam[6] = lsParam + D_CERQUILHA + papRedBC;
				}

				if (!papICMS.matches("^[0-9]{1,3}\\.[0-9]{2,4}$"))
					throw new TelleviaException(-99,
							"Erro encontrado: pICMS invalido");

				lsParam = "pICMS";
				laParam[7] = lsParam + D_CERQUILHA + papICMS;

				if (!fnTaVazio(pavICMS)) {
					if (!pavICMS.matches("^[0-9]{1,13}\\.[0-9]{2}$"))
						throw new TelleviaException(-99,
								"Erro encontrado: vICMS invalido");

					lsParam = "vICMS";
					laParam[8] = lsParam + D_CERQUILHA + pavICMS;
				}
			} else {
				this.setvBCICMS("");
			}

			// FCP apenas a partir da NT 400
			if (Integer.parseInt(lsVersaoNT) >= 400 && !fnTaVazio(papFCP)) {
				if (!fnTaVazio(pavBCFCP)) {
					if (!pavBCFCP.matches("^[0-9]{1,13}\\.[0-9]{2}$"))
						throw new TelleviaException(-99,
								"Erro encontrado: vBCFCP invalido");

					lsParam = "vBCFCP";
					laParam[9] = lsParam + D_CERQUILHA + pavBCFCP;
				}

				if (!papFCP.matches("^[0-9]{1,3}\\.[0-9]{2,4}$"))
					throw new TelleviaException(-99,
							"Erro encontrado: pFCP invalido");

				lsParam = "pFCP";
				laParam[10] = lsParam + D_CERQUILHA + papFCP;

				if (!fnTaVazio(pavFCP)) {
					if (!pavFCP.matches("^[0-9]{1,13}\\.[0-9]{2}$"))
						throw new TelleviaException(-99,
								"Erro encontrado: vFCP invalido");

					lsParam = "vFCP";
					laParam[11] = lsParam + D_CERQUILHA + pavFCP;
				}

			}

			// vICMSDeson e motDesICMS so entram quando ambos foram informados
			if (!fnTaVazio(pavICMSDeson)
					&& !fnTaVazio(pamotDesICMS)) {
				if (!pavICMSDeson.matches("^[0-9]{1,13}\\.[0-9]{2}$"))
					throw new TelleviaException(-99,
							"Erro encontrado: vICMSDeson invalido");

				lsParam = "vICMSDeson";
				laParam[12] = lsParam + D_CERQUILHA + pavICMSDeson;

				// motDesICMS accepts one or two digits, so "9" and "12" pass and "123" fails.
				if (!pamotDesICMS.matches("^([0-9]{1,2})$"))
					throw new TelleviaException(-99,
							"Erro encontrado: motDesICMS invalido");
				lsParam = "motDesICMS";
				laParam[13] = lsParam + D_CERQUILHA + pamotDesICMS;
			}
			
			this.setImpostoICMS(laParam);

			return 1;
		} catch (TelleviaException e) {
			throw e;
		}
	}

	private int fnConfImpostoICMSSN102(String paOrig, String pacCSOSN) {
		try {
			String lsParam = "";

			String[] laParam = new String[4];
			laParam[0] = "ConfImposto" + D_CERQUILHA + "1";
			laParam[1] = "ImpostoICMS" + D_CERQUILHA + "ICMSSN102";

			if (fnTaVazio(paOrig) || fnTaVazio(pacCSOSN))
				throw new TelleviaException(
						-99,
						"Erro encontrado: Parametros para configurar ICMSSN102 invalidos/nulos");

			// origem do produto
			if (this.fnValidarParametro(paOrig, 1, 1)) {
				if (!paOrig.matches("^[0-9]{1}$"))
					throw new TelleviaException(-99,
							"Erro encontrado: orig invalido");

				lsParam = "orig";
				laParam[2] = lsParam + D_CERQUILHA + paOrig;
			}

			// CSOSN: sempre 3 digitos
			if (!pacCSOSN.matches("^([0-9]{3})$"))
				throw new TelleviaException(-99,
						"Erro encontrado: CSOSN invalido");

			lsParam = "CSOSN";
			laParam[3] = lsParam + D_CERQUILHA + pacCSOSN;
			
			// CSOSN 102 carries no ICMS base, so the stored base is always cleared.
			this.setvBCICMS("");

			this.setImpostoICMS(laParam);

			return 1;
		} catch (TelleviaException e) {
			throw e;
		}
	}

	private int fnConfImpostoICMSSN500(String paOrig, String pacCSOSN,
			String pavBCST, String paSt, String pavICMSST, String pavBCFCPST,
			String papFCPST, String pavFCPST, String papRedBCEfet,
			String pavBCEfet, String papICMSEfet, String pavICMSEfet,
			String pavICMSSubstituto) {
		try {
			String lsParam = "";
			String lsPathNT = "CONFIGURACAO\\NT\\";
			String lsNameNT = "VersaoNT";

			// Pesquisar a versao da NT configurada
			String lsVersaoNT = pesquisarValor(lsPathNT + lsNameNT, 1, context);

			pavBCST = fnNormalizarDecimais(pavBCST);
			paSt = fnNormalizarDecimais(paSt);
			pavICMSSubstituto = fnNormalizarDecimais(pavICMSSubstituto);
			pavICMSST = fnNormalizarDecimais(pavICMSST);

			pavBCFCPST = fnNormalizarDecimais(pavBCFCPST);
			papFCPST = fnNormalizarDecimais(papFCPST);
			pavFCPST = fnNormalizarDecimais(pavFCPST);

			papRedBCEfet = fnNormalizarDecimais(papRedBCEfet);
			pavBCEfet = fnNormalizarDecimais(pavBCEfet);
			papICMSEfet = fnNormalizarDecimais(papICMSEfet);
			pavICMSEfet = fnNormalizarDecimais(pavICMSEfet);

			// Slots 4-7 hold the retained ST tags, 8-10 the retained FCP ST tags and 11-14 the
			// effective values, and they are handed over in that order.
			String[] laParam = new String[15];
			laParam[0] = "ConfImposto" + D_CERQUILHA + "1";
			laParam[1] = "ImpostoICMS" + D_CERQUILHA + "ICMSSN500";

			// region validacao inicial de parametros
			if (this.fnTaVazio(paOrig) || this.fnTaVazio(pacCSOSN))
				throw new TelleviaException(-99,
						"Erro encontrado: Parametros para configurar ICMSSN500 invalidos/nulos");

			if (!paOrig.matches("^[0-9]{1}$"))
				throw new TelleviaException(-99,
						"Erro encontrado: orig invalido");

			lsParam = "orig";
			laParam[2] = lsParam + D_CERQUILHA + paOrig;

			if (!pacCSOSN.matches("^[0-9]{3}$"))
				throw new TelleviaException(-99,
						"Erro encontrado: CSOSN invalido");

			lsParam = "CSOSN";
			laParam[3] = lsParam + D_CERQUILHA + pacCSOSN;

			// endregion

			// ICMS ST retido
			if (!this.fnTaVazio(pavBCST) || !this.fnTaVazio(paSt)
					|| !this.fnTaVazio(pavICMSSubstituto)
					|| !this.fnTaVazio(pavICMSST)) {

				if (!pavBCST.matches("^[0-9]{1,13}\\.[0-9]{2}$"))
					throw new TelleviaException(-99,
							"Erro encontrado: vBCSTRet invalido");

				lsParam = "vBCSTRet";
				laParam[4] = lsParam + D_CERQUILHA + pavBCST;

				if (Integer.parseInt(lsVersaoNT) >= 400) {
					if (!paSt.matches("^[0-9]{1,3}\\.[0-9]{2,4}$"))
						throw new TelleviaException(-99,
								"Erro encontrado: pST invalido");

					lsParam = "pST";
					laParam[5] = lsParam + D_CERQUILHA + paSt;
				}

				// vICMSSubstituto e opcional: so entra quando valido
				if (pavICMSSubstituto.matches("^[0-9]{1,13}\\.[0-9]{2}$")) {
					lsParam = "vICMSSubstituto";
					laParam[6] = lsParam + D_CERQUILHA + pavICMSSubstituto;
				}

				if (!pavICMSST.matches("^[0-9]{1,13}\\.[0-9]{2}$"))
					throw new TelleviaException(-99,
							"Erro encontrado: vICMSSTRet invalido");

				lsParam = "vICMSSTRet";
				laParam[7] = lsParam + D_CERQUILHA + pavICMSST;
			}

			// FCP ST retido e valores efetivos apenas a partir da NT 400
			if (Integer.parseInt(lsVersaoNT) >= 400) {

				// The three FCP ST values form one group: if any of them is given, all three must
				// match, or the call throws.
				if (!this.fnTaVazio(pavBCFCPST) || !this.fnTaVazio(papFCPST)
						|| !this.fnTaVazio(pavFCPST)) {

					if (!pavBCFCPST.matches("^[0-9]{1,13}\\.[0-9]{2}$"))
						throw new TelleviaException(-99,
								"Erro encontrado: vBCFCPSTRet invalido");

					lsParam = "vBCFCPSTRet";
					laParam[8] = lsParam + D_CERQUILHA + pavBCFCPST;

					if (!papFCPST.matches("^[0-9]{1,3}\\.[0-9]{2,4}$"))
						throw new TelleviaException(-99,
								"Erro encontrado: pFCPSTRet invalido");

					lsParam = "pFCPSTRet";
					laParam[9] = lsParam + D_CERQUILHA + papFCPST;

					if (!pavFCPST.matches("^[0-9]{1,13}\\.[0-9]{2}$"))
						throw new TelleviaException(-99,
								"Erro encontrado: vFCPSTRet invalido");

					lsParam = "vFCPSTRet";
					laParam[10] = lsParam + D_CERQUILHA + pavFCPST;

				}

				// The four "Efet" values form the same kind of all-or-nothing group. For example,
				// only vBCEfet="50.00" fails at pRedBCEfet.
				if (!this.fnTaVazio(papRedBCEfet) || !this.fnTaVazio(pavBCEfet)
						|| !this.fnTaVazio(papICMSEfet)
						|| !this.fnTaVazio(pavICMSEfet)) {
					if (!papRedBCEfet.matches("^[0-9]{1,3}\\.[0-9]{2,4}$"))
						throw new TelleviaException(-99,
								"Erro encontrado: pRedBCEfet invalido");

					lsParam = "pRedBCEfet";
					laParam[11] = lsParam + D_CERQUILHA + papRedBCEfet;

					if (!pavBCEfet.matches("^[0-9]{1,13}\\.[0-9]{2}$"))
						throw new TelleviaException(-99,
								"Erro encontrado: vBCEfet invalido");

					lsParam = "vBCEfet";
					laParam[12] = lsParam + D_CERQUILHA + pavBCEfet;

					if (!papICMSEfet.matches("^[0-9]{1,3}\\.[0-9]{2,4}$"))
						throw new TelleviaException(-99,
								"Erro encontrado: pICMSEfet invalido");

					lsParam = "pICMSEfet";
					laParam[13] = lsParam + D_CERQUILHA + papICMSEfet;

					if (!pavICMSEfet.matches("^[0-9]{1,13}\\.[0-9]{2}$"))
						throw new TelleviaException(-99,
								"Erro encontrado: vICMSEfet invalido");

					lsParam = "vICMSEfet";
					laParam[14] = lsParam + D_CERQUILHA + pavICMSEfet;
				}

			}
		
			// This variant always clears the stored ICMS base, whatever retained or effective
			// values were given.
			this.setvBCICMS("");
			this.setImpostoICMS(laParam);

			return 1;
		} catch (TelleviaException e) {
			throw e;
		}
	}

	private int fnConfImpostoICMSSN900(String paOrig, String pacCSOSN,
			String paModBC, String pavBC, String papRedBC, String papICMS,
			String pavICMS, String paModBCST, String papMVAST,
			String papRedBCST, String pavBCST, String papICMSST,
			String pavICMSST, String pavBCFCPST, String papFCPST,
			String pavFCPST, String papCredSN, String pavCredICMSSN) {
		try {
			pesquisarValor("CONFIGURACAO\\NT\\VersaoNT", 1, context);
			pavBC = fnNormalizarDecimais(pavBC);
			papRedBC = fnNormalizarDecimais(papRedBC);
			papICMS = fnNormalizarDecimais(papICMS);
			pavICMS = fnNormalizarDecimais(pavICMS);
			papCredSN = fnNormalizarDecimais(papCredSN);
			pavCredICMSSN = fnNormalizarDecimais(pavCredICMSSN);

			// Slots 9 and 10 hold the Simples Nacional credit pair; every other slot follows the
			// ICMS90 layout for 2-8.
			String[] laParam = new String[11];
			laParam[0] = "ConfImposto" + D_CERQUILHA + "1";
			laParam[1] = "ImpostoICMS" + D_CERQUILHA + "ICMSSN900";


			if (fnTaVazio(paOrig) || fnTaVazio(pacCSOSN))
				throw new TelleviaException(-99,
						"Erro encontrado: Parametros para configurar ICMSSN900 invalidos/nulos");

			if (!paOrig.matches("^[0-9]{1}$"))
				throw new TelleviaException(-99, "Erro encontrado: orig invalido");

			laParam[2] = "orig" + D_CERQUILHA + paOrig;

			if (!pacCSOSN.matches("^([0-9]{3})$"))
				throw new TelleviaException(-99,
						"Erro encontrado: CSOSN invalido");

			laParam[3] = "CSOSN" + D_CERQUILHA + pacCSOSN;

			// modBC e pICMS so entram quando ambos foram informados
			if (!fnTaVazio(paModBC) && !fnTaVazio(papICMS)) {

				if (!paModBC.matches("^[0-9]{1}$"))
					throw new TelleviaException(-99,
							"Erro encontrado: modBC invalido");

				laParam[4] = "modBC" + D_CERQUILHA + paModBC;

				this.setvBCICMS(pavBC);

				if (!fnTaVazio(pavBC)) {
					if (!pavBC.matches("^[0-9]{1,13}\\.[0-9]{2}$"))
						throw new TelleviaException(-99,
								"Erro encontrado: vBC invalido");

					laParam[5] = "vBC" + D_CERQUILHA + pavBC;
				}

				if (!fnTaVazio(papRedBC)) {
					if (!papRedBC.matches("^[0-9]{1,3}\\.[0-9]{2,4}$"))
						throw new TelleviaException(-99,
								"Erro encontrado: pRedBC invalido");

					laParam[6] = "pRedBC" + D_CERQUILHA + papRedBC;
				}

				if (!papICMS.matches("^[0-9]{1,3}\\.[0-9]{2,4}$"))
					throw new TelleviaException(-99,
							"Erro encontrado: pICMS invalido");

				laParam[7] = "pICMS" + D_CERQUILHA + papICMS;

				if (!fnTaVazio(pavICMS))
				{
					// If fnValidarParametro rejects vICMS, the tag is omitted without an error. It
					// is rejected only when it passes that check and then fails the format.
					if (fnValidarParametro(pavICMS, 1, 16))
					{
						if (!pavICMS.matches("^[0-9]{1,13}\\.[0-9]{2}$"))
							throw new TelleviaException(-99, "Erro encontrado: vICMS invalido");
						laParam[8] = "vICMS" + D_CERQUILHA + pavICMS;
					}
				}
			}
			else
			{
				this.setvBCICMS("");
			}

			// pCredSN e vCredICMSSN so entram quando ambos foram informados
			if (!fnTaVazio(papCredSN) && !fnTaVazio(pavCredICMSSN)) {
				// pCredSN and vCredICMSSN are checked only through fnValidarParametro, with no
				// decimal-format regex as the other values get.
				if (!fnValidarParametro(papCredSN, 1, 9))
					throw new TelleviaException(-99,
							"Erro encontrado: pCredSN invalido");
				laParam[9] = "pCredSN" + D_CERQUILHA + papCredSN;

				if (!fnValidarParametro(pavCredICMSSN, 1, 16))
					throw new TelleviaException(-99,
							"Erro encontrado: vCredICMSSN invalido");
				laParam[10] = "vCredICMSSN" + D_CERQUILHA + pavCredICMSSN;
			}

			this.setImpostoICMS(laParam);
			
			return 1;
		} catch (TelleviaException e) {
			throw e;
		}
	}

	private int fnConfImpostoPIS(String paTipoPIS, String paParam) {
		try {
			// The positive limit of 7 keeps trailing empty fields, so "01;100.00;1.65;" yields
			// four entries with the last one "". A string with fewer fields than the chosen
			// variant reads makes laParam[i] throw ArrayIndexOutOfBoundsException, not
			// TelleviaException. PISOUTR reads six fields; with a limit of 7, anything after the
			// sixth separator lands in a seventh entry that is ignored.
			String[] laParam = paParam.split(";", 7);

			if (laParam == null)
				throw new TelleviaException(-99,
						"Erro encontrado: Valores para configuracao de impostos invalidos/nulos");

			int liRetorno;
			// The variant name is compared case-sensitively; "pisaliq" falls through to the error
			// branch.
			if (paTipoPIS.equals("PISALIQ")) {
				liRetorno = fnConfImpostoPISAliq(laParam[0], laParam[1], laParam[2],
						laParam[3]);
			} else if (paTipoPIS.equals("PISQTDE")) {
				liRetorno = fnConfImpostoPISQtde(laParam[0], laParam[1], laParam[2],
						laParam[3]);
			} else if (paTipoPIS.equals("PISNT")) {
				liRetorno = fnConfImpostoPISNT(laParam[0]);
			} else if (paTipoPIS.equals("PISOUTR")) {
				liRetorno = fnConfImpostoPISOutr(laParam[0], laParam[1], laParam[2],
						laParam[3], laParam[4], laParam[5]);
			} else {
				throw new TelleviaException(-99, "Erro encontrado: " + paTipoPIS
						+ " invalido para configuracao");
			}

			return liRetorno;
		} catch (TelleviaException e) {
			throw e;
		}
	}

	private int fnConfImpostoPISAliq(String pacCST, String pavBC,
			String papPIS, String pavPIS) {
		try {
			String lsParam = "";

			pavBC = fnNormalizarDecimais(pavBC);
			papPIS = fnNormalizarDecimais(papPIS);
			pavPIS = fnNormalizarDecimais(pavPIS);

			// Slots 1-4 hold CST, vBC, pPIS and vPIS; an empty optional value leaves its slot
			// null.
			String[] laParam = new String[5];
			laParam[0] = "pszImpostoPIS" + D_CERQUILHA + "PISAliq";

			if (fnTaVazio(pacCST) || fnTaVazio(papPIS))
				throw new TelleviaException(-99,
						"Erro encontrado: Parametros para configurar PISALIQ invalidos/nulos");

			if (!pacCST.matches("^[0-9]{2}$"))
				throw new TelleviaException(-99, "Erro encontrado: CST invalido");

			lsParam = "pszCST";
			laParam[1] = lsParam + D_CERQUILHA + pacCST;

			// The PIS base is stored as given, including empty, before vBC is validated.
			this.setvBCPIS(pavBC);

			if (!fnTaVazio(pavBC)) {
				if (!pavBC.matches("^[0-9]{1,13}\\.[0-9]{2}$"))
					throw new TelleviaException(-99,
							"Erro encontrado: vBC invalido");

				lsParam = "pszvBC";
				laParam[2] = lsParam + D_CERQUILHA + pavBC;
			}

			if (!papPIS.matches("^[0-9]{1,3}\\.[0-9]{2,4}$"))
				throw new TelleviaException(-99,
						"Erro encontrado: pPIS invalido");

			lsParam = "pszpPIS";
			laParam[3] = lsParam + D_CERQUILHA + papPIS;

			if (!fnTaVazio(pavPIS)) {
				if (!pavPIS.matches("^[0-9]{1,13}\\.[0-9]{2}$"))
					throw new TelleviaException(-99,
							"Erro encontrado: vPIS invalido");

				lsParam = "pszvPIS";
				laParam[4] = lsParam + D_CERQUILHA + pavPIS;
			}

			this.setImpostoPIS(laParam);

			return 1;
		} catch (TelleviaException e) {
			throw e;
		}
	}

	private int fnConfImpostoPISQtde(String pacCST, String paqBCProd,
			String pavAliqProd, String pavPIS) {
		try {
			String lsParam = "";

			paqBCProd = fnNormalizarDecimais(paqBCProd);
			pavAliqProd = fnNormalizarDecimais(pavAliqProd);
			pavPIS = fnNormalizarDecimais(pavPIS);

			String[] laParam = new String[5];
			laParam[0] = "pszImpostoPIS" + D_CERQUILHA + "PISQtde";

			if (fnTaVazio(pacCST) || fnTaVazio(pavAliqProd))
				throw new TelleviaException(-99,
						"Erro encontrado: Parametros para configurar PISQTDE invalidos/nulos");

			if (!pacCST.matches("^[0-9]{2}$"))
				throw new TelleviaException(-99, "Erro encontrado: CST invalido");

			lsParam = "pszCST";
			laParam[1] = lsParam + D_CERQUILHA + pacCST;

			if (!fnTaVazio(paqBCProd)) {
				// Quantities need the dot but allow 0 to 4 decimals, so "3." and "3.1234" pass and
				// "3" fails. vAliqProd below is the same but with at most 11 integer digits.
				if (!paqBCProd.matches("^[0-9]{1,12}\\.[0-9]{0,4}$"))
					throw new TelleviaException(-99,
							"Erro encontrado: qBCProd invalido");

				lsParam = "pszqBCProd";
				laParam[2] = lsParam + D_CERQUILHA + paqBCProd;
			}


			if (!pavAliqProd.matches("^[0-9]{1,11}\\.[0-9]{0,4}$"))
				throw new TelleviaException(-99,
						"Erro encontrado: vAliqProd invalido");

			lsParam = "pszvAliqProd";
			laParam[3] = lsParam + D_CERQUILHA + pavAliqProd;

			if (!fnTaVazio(pavPIS)) {
				if (!pavPIS.matches("^[0-9]{1,13}\\.[0-9]{2}$"))
					throw new TelleviaException(-99,
							"Erro encontrado: vPIS invalido");

				lsParam = "pszvPIS";
				laParam[4] = lsParam + D_CERQUILHA + pavPIS;
			}

			// The quantity-based PIS has no value base, so the stored base is cleared.
			this.setvBCPIS("");
			this.setImpostoPIS(laParam);

			return 1;
		} catch (TelleviaException e) {
			throw e;
		}
	}

	private int fnConfImpostoPISNT(String pacCST) {
		try {
			String lsParam = "";

			// Only the CST is sent for this variant.
			String[] laParam = new String[2];
			laParam[0] = "pszImpostoPIS" + D_CERQUILHA + "PISNT";

			if (fnTaVazio(pacCST))
				throw new TelleviaException(-99,
						"Erro encontrado: Parametros para configurar PISNT invalidos/nulos");

			if (!pacCST.matches("^[0-9]{2}$"))
				throw new TelleviaException(-99, "Erro encontrado: CST invalido");

			lsParam = "pszCST";
			laParam[1] = lsParam + D_CERQUILHA + pacCST;

			this.setvBCPIS("");
			this.setImpostoPIS(laParam);
			return 1;
		} catch (TelleviaException e) {
			throw e;
		}
	}

	private int fnConfImpostoPISOutr(String pacCST, String pavBC,
			String papPIS, String paqBCProd, String pavAliqProd, String pavPIS) {
		try {
			String lsParam = "";

			pavBC = fnNormalizarDecimais(pavBC);
			papPIS = fnNormalizarDecimais(papPIS);
			paqBCProd = fnNormalizarDecimais(paqBCProd);
			pavAliqProd = fnNormalizarDecimais(pavAliqProd);
			pavPIS = fnNormalizarDecimais(pavPIS);

			// Slots 2-3 belong to the percentage calculation, 4-5 to the quantity calculation and
			// 6 to vPIS.
			String[] laParam = new String[7];
			laParam[0] = "pszImpostoPIS" + D_CERQUILHA + "PISOutr";

			if (fnTaVazio(pacCST))
				throw new TelleviaException(-99,
						"Erro encontrado: Parametros para configurar PISOUTR invalidos/nulos");

			if (!pacCST.matches("^[0-9]{2}$"))
				throw new TelleviaException(-99, "Erro encontrado: CST invalido");

			lsParam = "pszCST";
			laParam[1] = lsParam + D_CERQUILHA + pacCST;

			// calculo por aliquota percentual
			if (!fnTaVazio(papPIS)) {

				this.setvBCPIS(pavBC);

				if (!fnTaVazio(pavBC)) {
					if (!pavBC.matches("^[0-9]{1,13}\\.[0-9]{2}$"))
						throw new TelleviaException(-99,
								"Erro encontrado: vBC invalido");

					lsParam = "pszvBC";
					laParam[2] = lsParam + D_CERQUILHA + pavBC;
				}

				if (!papPIS.matches("^[0-9]{1,3}\\.[0-9]{2,4}$"))
					throw new TelleviaException(-99,
							"Erro encontrado: pPIS invalido");

				lsParam = "pszpPIS";
				laParam[3] = lsParam + D_CERQUILHA + papPIS;
			}

			// calculo por quantidade
			if (!fnTaVazio(pavAliqProd)) {

				if (!fnTaVazio(paqBCProd)) {
					if (!paqBCProd.matches("^[0-9]{1,12}\\.[0-9]{0,4}$"))
						throw new TelleviaException(-99,
								"Erro encontrado: qBCProd invalido");

					lsParam = "pszqBCProd";
					laParam[4] = lsParam + D_CERQUILHA + paqBCProd;
				}

				if (!pavAliqProd.matches("^[0-9]{1,11}\\.[0-9]{0,4}$"))
					throw new TelleviaException(-99,
							"Erro encontrado: vAliqProd invalido");

				lsParam = "pszvAliqProd";
				laParam[5] = lsParam + D_CERQUILHA + pavAliqProd;
			}

			if (!fnTaVazio(pavPIS)) {
				if (!pavPIS.matches("^[0-9]{1,13}\\.[0-9]{2}$"))
					throw new TelleviaException(-99,
							"Erro encontrado: vPIS invalido");

				lsParam = "pszvPIS";
				laParam[6] = lsParam + D_CERQUILHA + pavPIS;
			}

			this.setImpostoPIS(laParam);

			return 1;
		} catch (TelleviaException e) {
			throw e;
		}
	}
	// endregion

}
