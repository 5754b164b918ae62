package br.com.tellevia.framework.mobile.gne.nfce;

import android.content.Context;

import br.com.tellevia.framework.mobile.exception.TelleviaException;
import br.com.tellevia.framework.mobile.gne.PersistenciaAuxiliar;
import br.com.tellevia.framework.mobile.gne.Utils;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Works out the NFC-e totals from the items kept in the auxiliary persistence and writes them
 * back.
 */
public class NFCe extends Utils {

	PersistenciaAuxiliar objPersistenciaAuxiliar = new PersistenciaAuxiliar();
	private Context context;

	/**
	 * <b>Descricao: </b><br>
	 * Aplica o desconto/acréscimo aos itens, calcula os totais da NFC-e
	 * e grava esses dados em persistência.<br>
	 * <br>
	 * 
	 * @param parametros
	 *            Array de strings contendo os parâmetros na ordem abaixo:<br>
	 *            <tt>
	 *            <ul>
	 *            <li>0. pszTipoDescAcresc - "A" para acréscimo, "D" para desconto;
	 *            com "%" o valor é percentual.</li>
	 *            <li>1. pszValorDescAcresc - valor do desconto/acréscimo.</li>
	 *            </ul>
	 *            </tt>
	 * @return retorno da gravação da persistência
	 * @throws TelleviaException
	 */
	public int fnTotalizarNFCePersistencia(String[] parametros) throws TelleviaException {
		int iRetorno;

		// The note must be in the state for which this check returns 1. Any other result becomes
		// the exception's error code.
		if (fnVerificarEstadoNota(3) != 1) {
			iRetorno = fnVerificarEstadoNota(3);
			throw new TelleviaException(iRetorno, "NFCe fora do estado necessario para totalizar");
		}

		if (getTotalItens() < 1) {
			throw new TelleviaException(-133, "Nao ha itens a serem totalizados");
		}

		try {
			// Any empty entry fails with -99. Entries 0 and 1 are read below.
			for (int i = 0; i < parametros.length; i++) {
				if (fnTaVazio(parametros[i])) {
					throw new TelleviaException(-99, "Erro na quantidade de parametros informados");
				}
			}

			for (int i = 0; i < parametros.length; i++) {
				// This rewrites the caller's array in place. It must run before the Double.valueOf
				// below so the value can be parsed.
				parametros[i] = fnTratarSeparadorDecimais(parametros[i]);
			}

			if(Double.valueOf(parametros[1]) < 0 ){
				throw new TelleviaException(-99, "Parametro com valor negativo");
			}


			String[] pStrNomes = { "pszTipoDescAcresc", "pszValorDescAcresc" };
			// The type must be exactly two characters long, and the value 1 to 15 characters long.
			int[] pIntTamMaximo = { 2, 15 };
			int[] pIntTamMinimo = { 2, 1 };

			if (fnValidarParametro(pStrNomes, parametros, pIntTamMinimo, pIntTamMaximo) != 1) {
				iRetorno = fnValidarParametro(pStrNomes, parametros, pIntTamMinimo, pIntTamMaximo);
				throw new TelleviaException(iRetorno, "Erro ao validar parametros da totalizacao");
			}

			// With SAT enabled, the work is handed off after validation and before any item is
			// changed. The state update at the end of this method is not reached on that path.
			if (pesquisarValor("CONFIGURACAO\\HabilitarSAT", 1, context).equals("1")) {
				return fnTotalizarSATPersistencia(parametros);
			}

			int numItens = getContadorItens();

			double vProd = 0.0;
			double vFrete = 0.0;
			double vSeg = 0.0;
			double vDesc = 0.0;
			double vII = 0.0;
			double vIPI = 0.0;
			double vPIS = 0.0;
			double vCOFINS = 0.0;
			double vOutro = 0.0;
			double vTotTrib = 0.0;
			double isso = 0;

			double vServ = 0.0;
			double vDescISS = 0.0;
			double vOutroISS = 0.0;

			double vItem = 0.0;
			String strItem = "";

			double vBCICMS = 0.0;
			double vICMS = 0.0;
			double vICMSDeson = 0.0;
			double vBCST = 0.0;
			double vST = 0.0;
			double vDescAcresc = 0.0;
			double vDescAcrescItem = 0.0;


			// Adds up every item's net value (vProd + vOutro - vDesc) before any adjustment. A
			// field that is not stored counts as 0.0.
			for (int i = 1; i <= numItens; i++) {
				strItem = objPersistenciaAuxiliar.fnRetornarValorPersistencia("02", i + "", "vProd");
				vProd = (!fnTaVazio(strItem)) ? Double.valueOf(strItem) : 0.0;
				strItem = objPersistenciaAuxiliar.fnRetornarValorPersistencia("02", i + "", "vDesc");
				vDesc = (!fnTaVazio(strItem)) ? Double.valueOf(strItem) : 0.0;
				strItem = objPersistenciaAuxiliar.fnRetornarValorPersistencia("02", i + "", "vOutro");
				vOutro = (!fnTaVazio(strItem)) ? Double.valueOf(strItem) : 0.0;

				vItem += vProd + vOutro - vDesc;
			}

			vDescAcresc = Double.valueOf(parametros[1]);
			boolean aplicarDescAcresc = vDescAcresc > 0;
			if (aplicarDescAcresc) {
				if (parametros[0].trim().contains("%") == true) {

				} else {
					// An absolute amount is turned into a percentage of the summed net value: 5.00
					// over 200.00 gives 2.5. A net total of zero gives Infinity, and the check
					// below rejects that with -35.
					vDescAcresc = (vDescAcresc * 100) / vItem;
				}

				// Only values above 100 percent are rejected; exactly 100 is accepted.
				if (vDescAcresc > 100) {
					throw new TelleviaException(-35, "Desconto/Acrescimo nao pode ser igual ou maior que o valor total");
				}

				vDescAcresc = vDescAcresc / 100;
				// sobra is the whole amount still to spread, at two decimals: 2.5% of 200.00 gives
				// 5.00.
				double sobra = arredondarTruncar(vItem * vDescAcresc, 2, context);

				// distribui o desconto/acrescimo proporcionalmente entre os itens
				int itemMaxDesc = 0;
				double vMaxDesc = 0;
				for (int i = 1; i <= numItens; i++) {
					strItem = objPersistenciaAuxiliar.fnRetornarValorPersistencia("02", i + "", "vProd");
					vProd = (!fnTaVazio(strItem)) ? Double.valueOf(strItem) : 0.0;
					strItem = objPersistenciaAuxiliar.fnRetornarValorPersistencia("02", i + "", "vDesc");
					vDesc = (!fnTaVazio(strItem)) ? Double.valueOf(strItem) : 0.0;
					strItem = objPersistenciaAuxiliar.fnRetornarValorPersistencia("02", i + "", "vOutro");
					vOutro = (!fnTaVazio(strItem)) ? Double.valueOf(strItem) : 0.0;

					vItem = vProd + vOutro - vDesc;

					// Every item uses the same fraction of its own net value, so an item worth
					// 50.00 of the 200.00 takes 1.25 of the 5.00.
					vDescAcrescItem = arredondarTruncar(vItem * vDescAcresc, 2, context);

					// Once less than one cent remains, the loop stops and the remaining items get
					// nothing.
					if (sobra >= 0.01) {
						if (vDescAcrescItem > sobra) {
							vDescAcrescItem = arredondarTruncar(sobra, 2, context);
						}
						// "A" is checked before "D", so a type that contains both letters is
						// handled as an acréscimo.
						if (parametros[0].trim().contains("A")) {
							sobra = sobra - vDescAcrescItem;

							vOutro = vOutro + vDescAcrescItem;
							strItem = fnFormatarValor("%.2f", vOutro);
							objPersistenciaAuxiliar.fnAlterarValorPersistencia("02", i + "", "vOutro", strItem);
						} else if (parametros[0].trim().contains("D")) {
							sobra = (sobra - vDescAcrescItem);

							vDesc = vDesc + vDescAcrescItem;
							strItem = fnFormatarValor("%.2f", vDesc);
							objPersistenciaAuxiliar.fnAlterarValorPersistencia("02", i + "", "vDesc", strItem);
						}

						if (vDescAcrescItem > vMaxDesc) {
							vMaxDesc = vDescAcrescItem;
							itemMaxDesc = i;
						}
					} else {
						break;
					}
				}

				// o residuo do arredondamento vai para o item de maior parcela
				if (sobra > 0) {
					int item = itemMaxDesc;
					// When no item took a share, the leftover goes instead to the first item whose
					// vProd is greater than the leftover.
					if (itemMaxDesc < 1) {
						for (int i = 1; i <= numItens; i++) {
							strItem = objPersistenciaAuxiliar.fnRetornarValorPersistencia("02", i + "", "vProd");
							if(fnTaVazio(strItem)){
								continue;
							} else {
								vProd = Double.valueOf(strItem);
								if (vProd > sobra) {
									item = i;
									break;
								}
							}
						}
					}

					strItem = objPersistenciaAuxiliar.fnRetornarValorPersistencia("02", item + "", "vProd");
					vProd = (!fnTaVazio(strItem)) ? Double.valueOf(strItem) : 0.0;
					strItem = objPersistenciaAuxiliar.fnRetornarValorPersistencia("02", item + "", "vDesc");
					if (!fnTaVazio(strItem)) {
						vDesc = Double.valueOf(strItem);
					}
					strItem = objPersistenciaAuxiliar.fnRetornarValorPersistencia("02", item + "", "vOutro");
					vOutro = (!fnTaVazio(strItem)) ? Double.valueOf(strItem) : 0.0;

					// For a discount the leftover is added to the chosen item's vDesc, so the item
					// discounts together reach sobra.
					if (parametros[0].trim().contains("D")) {
						vDesc = vDesc + sobra;
						strItem = fnFormatarValor("%.2f", vDesc);							
						objPersistenciaAuxiliar.fnAlterarValorPersistencia("02", item + "", "vDesc", strItem);
					} else if (parametros[0].trim().contains("A")) {
						strItem = fnFormatarValor("%.2f", vDesc);	
						objPersistenciaAuxiliar.fnAlterarValorPersistencia("02", item + "", "vDesc", strItem);

					}
				}
			}

			// A vDesc or vOutro that ends at exactly zero is removed from the item. Every read
			// here treats a missing field as 0.0.
			for (int i = 1; i <= numItens; i++) {

				strItem = objPersistenciaAuxiliar.fnRetornarValorPersistencia("02", i + "", "vDesc");
				vDesc = (!fnTaVazio(strItem)) ? Double.valueOf(strItem) : 0.0;
				strItem = objPersistenciaAuxiliar.fnRetornarValorPersistencia("02", i + "", "vOutro");
				vOutro = (!fnTaVazio(strItem)) ? Double.valueOf(strItem) : 0.0;


				if(vDesc == 0.0){
					objPersistenciaAuxiliar.fnRemoverValorPersistencia("02", i + "", "vDesc");

				}
				if(vOutro == 0.0){
					objPersistenciaAuxiliar.fnRemoverValorPersistencia("02", i + "", "vOutro");
				}				
			}

			// Taxes are recalculated from each item's new net value, and only when an amount was
			// spread. This runs after the leftover and the zero cleanup, so the values it reads
			// are final.
			if (aplicarDescAcresc) {
				for (int i = 1; i <= numItens; i++) {
					strItem = objPersistenciaAuxiliar.fnRetornarValorPersistencia("02", i + "", "vProd");
					vProd = (!fnTaVazio(strItem)) ? Double.valueOf(strItem) : 0.0;
					strItem = objPersistenciaAuxiliar.fnRetornarValorPersistencia("02", i + "", "vDesc");
					vDesc = (!fnTaVazio(strItem)) ? Double.valueOf(strItem) : 0.0;
					strItem = objPersistenciaAuxiliar.fnRetornarValorPersistencia("02", i + "", "vOutro");
					vOutro = (!fnTaVazio(strItem)) ? Double.valueOf(strItem) : 0.0;

					vItem = vProd + vOutro - vDesc;

					if (fnAtualizarImpostos(i + "", vItem) != 1) {
						throw new TelleviaException(-133, "Erro ao atualizar impostos do item " + i);
					}
				}
			}

			for (int i = 1; i <= numItens; i++) {
				objPersistenciaAuxiliar.fnRemoverValorPersistencia("02", i + "", "leiImpostoFederal");
				objPersistenciaAuxiliar.fnRemoverValorPersistencia("02", i + "", "leiImpostoEstadual");
				objPersistenciaAuxiliar.fnRemoverValorPersistencia("02", i + "", "leiImpostoMunicipal");
			}
			
			// Saves the item changes before the totals pass reads each item's whole line.
			objPersistenciaAuxiliar.fnAtualizarPersistencia(context);

			String string20 = "";

			// Slots 28 to 31 are filled only when VersaoNT is 400 or higher; otherwise they stay
			// null.
			String[] strParametros = new String[32];

			// VersaoNT must hold an integer. Otherwise parseInt below throws
			// NumberFormatException, which the TelleviaException catch does not intercept.
			String versaoNT = pesquisarValor("CONFIGURACAO\\NT\\VersaoNT", 1, context);

			String dCompet = "";

			double vNF = 0.0;
			vProd = 0.0;
			vDesc = 0.0;
			vOutro = 0.0;
			vBCICMS = 0.0;
			vICMS = 0.0;
			vPIS = 0.0;
			vCOFINS = 0.0;

			double vFCPST = 0.0;

			double vBCISSQN = 0.0;
			double vISSQN = 0.0;
			double vPISISS = 0.0;
			double vCOFINSISS = 0.0;

			double vDescIncond = 0.0;
			double vDescCond = 0.0;
			double vDeducao = 0.0;
			double vISSRet = 0.0;

			double vFCP = 0.0;
			double vFCPSTRet = 0.0;

			double vIPIDev = 0.0;
			
			for (int i = 1; i <= numItens; i++) {
				string20 = objPersistenciaAuxiliar.fnRetornarLinhaPersistencia("02", i + "");

				// A line that contains "ICMS" is totalled as goods even if it also mentions ISSQN.
				// Only lines without it reach the ISSQN branch.
				if (string20.contains("ICMS") == true) {
					string20 = fnRetornarValorTagXML(string20, "ICMS");

					// Items under ICMS30, ICMS40, ICMS60, ICMSSN102 or ICMSSN500 add nothing to
					// the ICMS base. Other items add their vBC tag, or their net value when that
					// tag is empty.
					if(!string20.contains("ICMS30") && !string20.contains("ICMS40") && !string20.contains("ICMS60")
					&& !string20.contains("ICMSSN102") && !string20.contains("ICMSSN500"))	{
						strItem = fnRetornarValorTagXML(string20, "vBC");

						if (!fnTaVazio(strItem)) {
							vBCICMS += Double.valueOf(strItem);
						}
						else{
							strItem = objPersistenciaAuxiliar.fnRetornarValorPersistencia("02", i + "", "vProd");
							double vProdItem = (!fnTaVazio(strItem)) ? Double.valueOf(strItem) : 0.0;
							strItem = objPersistenciaAuxiliar.fnRetornarValorPersistencia("02", i + "", "vDesc");
							double vDescItem = (!fnTaVazio(strItem)) ? Double.valueOf(strItem) : 0.0;
							strItem = objPersistenciaAuxiliar.fnRetornarValorPersistencia("02", i + "", "vOutro");
							double vOutroItem = (!fnTaVazio(strItem)) ? Double.valueOf(strItem) : 0.0;

							vBCICMS += (vProdItem + vOutroItem) - vDescItem;
						}						
					}

					strItem = objPersistenciaAuxiliar.fnRetornarValorPersistencia("02", i + "", "vICMS");
					if (!fnTaVazio(strItem)) {
						vICMS += Double.valueOf(strItem);
					}

					strItem = objPersistenciaAuxiliar.fnRetornarValorPersistencia("02", i + "", "vICMSDeson");
					if (!fnTaVazio(strItem)) {
						vICMSDeson += Double.valueOf(strItem);
					}

					strItem = objPersistenciaAuxiliar.fnRetornarValorPersistencia("02", i + "", "vBCST");
					if (!fnTaVazio(strItem)) {
						vBCST += Double.valueOf(strItem);
					}

					strItem = objPersistenciaAuxiliar.fnRetornarValorPersistencia("02", i + "", "vICMSST");
					if (!fnTaVazio(strItem)) {
						vST += Double.valueOf(strItem);
					}

					strItem = objPersistenciaAuxiliar.fnRetornarValorPersistencia("02", i + "", "vProd");
					if (!fnTaVazio(strItem)) {
						vProd += Double.valueOf(strItem);
					}
					strItem = objPersistenciaAuxiliar.fnRetornarValorPersistencia("02", i + "", "vFrete");
					if (!fnTaVazio(strItem)) {
						vFrete += Double.valueOf(strItem);
					}
					strItem = objPersistenciaAuxiliar.fnRetornarValorPersistencia("02", i + "", "vDesc");
					if (!fnTaVazio(strItem)) {
						vDesc += Double.valueOf(strItem);
					}
					strItem = objPersistenciaAuxiliar.fnRetornarValorPersistencia("02", i + "", "vPIS");
					if (!fnTaVazio(strItem)) {
						vPIS += Double.valueOf(strItem);
					}
					strItem = objPersistenciaAuxiliar.fnRetornarValorPersistencia("02", i + "", "vCOFINS");
					if (!fnTaVazio(strItem)) {
						vCOFINS += Double.valueOf(strItem);
					}
					strItem = objPersistenciaAuxiliar.fnRetornarValorPersistencia("02", i + "", "vOutro");
					if (!fnTaVazio(strItem)) {
						vOutro += Double.valueOf(strItem);
					}
					strItem = objPersistenciaAuxiliar.fnRetornarValorPersistencia("02", i + "", "vTotTrib");
					if (!fnTaVazio(strItem)) {
						vTotTrib += Double.valueOf(strItem);
				    }
					// FCP and returned-IPI amounts are summed only for VersaoNT 400 and higher,
					// matching the slots written below.
					if(Integer.parseInt(versaoNT) >= 400 ){
					strItem = objPersistenciaAuxiliar.fnRetornarValorPersistencia("02", i + "", "vFCP");
						if (!fnTaVazio(strItem)) {
								vFCP+= Double.valueOf(strItem);	
							}
					strItem = objPersistenciaAuxiliar.fnRetornarValorPersistencia("02", i + "", "vFCPST");
						if (!fnTaVazio(strItem)) {
								vFCPST+= Double.valueOf(strItem);
							}
					strItem = objPersistenciaAuxiliar.fnRetornarValorPersistencia("02", i + "", "vFCPSTRet");
						if (!fnTaVazio(strItem)) {
								vFCPSTRet+= Double.valueOf(strItem);
							}
					strItem = objPersistenciaAuxiliar.fnRetornarValorPersistencia("02", i + "", "vIPIDevol");
						if (!fnTaVazio(strItem)) {
							vIPIDev+= Double.valueOf(strItem);
							}
					}
				} else if (string20.contains("ISSQN") == true) {
					// A service item's vProd goes into vServ, and its discount and other charges
					// into vDescISS and vOutroISS, so they stay out of the goods totals.
					strItem = objPersistenciaAuxiliar.fnRetornarValorPersistencia("02", i + "", "vProd");
					if(!fnTaVazio(strItem)){
						vServ += Double.valueOf(strItem);
					}
					strItem = objPersistenciaAuxiliar.fnRetornarValorPersistencia("02", i + "", "vProd");
					double vProdItem = (!fnTaVazio(strItem)) ? Double.valueOf(strItem) : 0.0;
					strItem = objPersistenciaAuxiliar.fnRetornarValorPersistencia("02", i + "", "vDesc");
					double vDescItem = (!fnTaVazio(strItem)) ? Double.valueOf(strItem) : 0.0;
					strItem = objPersistenciaAuxiliar.fnRetornarValorPersistencia("02", i + "", "vOutro");
					double vOutroItem = (!fnTaVazio(strItem)) ? Double.valueOf(strItem) : 0.0;

					// getvBCISSQN is indexed from zero, while persisted items are numbered from
					// one.
					strItem = getvBCISSQN(i - 1);
					if (!fnTaVazio(strItem)) {
						vBCISSQN += Double.valueOf(strItem);
					} else {
						vBCISSQN += (vProdItem + vOutroItem) - vDescItem;
					}

					strItem = objPersistenciaAuxiliar.fnRetornarValorPersistencia("02", i + "", "vISSQN");
					if (!fnTaVazio(strItem)) {
						vISSQN += Double.valueOf(strItem);
					}

					strItem = objPersistenciaAuxiliar.fnRetornarValorPersistencia("02", i + "", "vPIS");
					if (!fnTaVazio(strItem)) {
						vPISISS += Double.valueOf(strItem);
					}

					strItem = objPersistenciaAuxiliar.fnRetornarValorPersistencia("02", i + "", "vCOFINS");
					if (!fnTaVazio(strItem)) {
						vCOFINSISS += Double.valueOf(strItem);
					}

					// dCompet is today's date and is set only when at least one ISSQN item exists;
					// otherwise the tag is written with an empty value.
					SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
					dCompet = df.format(new Date(System.currentTimeMillis()));
					strItem = objPersistenciaAuxiliar.fnRetornarValorPersistencia("02", i + "", "vDeducao");
					if (!fnTaVazio(strItem)) {
						vDeducao += Double.valueOf(strItem);
					}

					strItem = objPersistenciaAuxiliar.fnRetornarValorPersistencia("02", i + "", "vOutro");
					if (!fnTaVazio(strItem)) {
						Double.valueOf(strItem);
					}

					strItem = objPersistenciaAuxiliar.fnRetornarValorPersistencia("02", i + "", "vDescIncond");
					if (!fnTaVazio(strItem)) {
						vDescIncond += Double.valueOf(strItem);
					}

					strItem = objPersistenciaAuxiliar.fnRetornarValorPersistencia("02", i + "", "vDescCond");
					if (!fnTaVazio(strItem)) {
						vDescCond += Double.valueOf(strItem);
					}

					strItem = objPersistenciaAuxiliar.fnRetornarValorPersistencia("02", i + "", "vISSRet");
					if (!fnTaVazio(strItem)) {
						vISSRet += Double.valueOf(strItem);
					}

					vDescISS += vDescItem;
					vOutroISS += vOutroItem;
				}
			}

			// vSeg, vII and vIPI stay at 0.0 in this method. Example: vProd 100.00, vDesc 5.00,
			// vServ 50.00 and vDescISS 2.00 give vNF 143.00.
			vNF = (vProd - vDesc - vICMSDeson + vST + vFCPST + vFrete + vSeg + vOutro + vII + vIPI + vServ - vDescISS + vOutroISS);

			strParametros[0] = "ICMSTotvBC" + D_CERQUILHA + fnFormatarValor("%.2f", vBCICMS);
			strParametros[1] = "ICMSTotvICMS" + D_CERQUILHA + fnFormatarValor("%.2f", vICMS);
			strParametros[2] = "ICMSTotvICMSDeson" + D_CERQUILHA + fnFormatarValor("%.2f", vICMSDeson);
			strParametros[3] = "ICMSTotvBCST" + D_CERQUILHA + fnFormatarValor("%.2f", vBCST);
			strParametros[4] = "ICMSTotvST" + D_CERQUILHA + fnFormatarValor("%.2f", vST);
			strParametros[5] = "ICMSTotvProd" + D_CERQUILHA + fnFormatarValor("%.2f", vProd);
			strParametros[6] = "ICMSTotvFrete" + D_CERQUILHA + fnFormatarValor("%.2f", vFrete);
			strParametros[7] = "ICMSTotvSeg" + D_CERQUILHA + fnFormatarValor("%.2f", vSeg);
			// The total discount tag and the total other-charges tag both combine goods and
			// service amounts.
			strParametros[8] = "ICMSTotvDesc" + D_CERQUILHA + fnFormatarValor("%.2f", vDesc + vDescISS);
			strParametros[9] = "ICMSTotvII" + D_CERQUILHA + fnFormatarValor("%.2f", vII);
			strParametros[10] = "ICMSTotvIPI" + D_CERQUILHA + fnFormatarValor("%.2f", vIPI);
			strParametros[11] = "ICMSTotvPIS" + D_CERQUILHA + fnFormatarValor("%.2f", vPIS);
			strParametros[12] = "ICMSTotvCOFINS" + D_CERQUILHA + fnFormatarValor("%.2f", vCOFINS);
			strParametros[13] = "ICMSTotvOutro" + D_CERQUILHA + fnFormatarValor("%.2f", vOutro + vOutroISS);
			strParametros[14] = "ICMSTotvNF" + D_CERQUILHA + fnFormatarValor("%.2f", vNF);
			strParametros[15] = "ICMSTotvTotTrib" + D_CERQUILHA + fnFormatarValor("%.2f", vTotTrib);
			strParametros[16] = "ISSQNTotvServ" + D_CERQUILHA + fnFormatarValor("%.2f", vServ);
			strParametros[17] = "ISSQNTotvBC" + D_CERQUILHA + fnFormatarValor("%.2f", vBCISSQN);
			strParametros[18] = "ISSQNTotvISS" + D_CERQUILHA + fnFormatarValor("%.2f", vISSQN);
			strParametros[19] = "ISSQNTotvPIS" + D_CERQUILHA + fnFormatarValor("%.2f", vPISISS);
			strParametros[20] = "ISSQNTotvCOFINS" + D_CERQUILHA + fnFormatarValor("%.2f", vCOFINSISS);
			strParametros[21] = "ISSQNTotdCompet" + D_CERQUILHA + dCompet;
			strParametros[22] = "ISSQNTotvDeducao" + D_CERQUILHA + fnFormatarValor("%.2f", vDeducao);
			strParametros[23] = "ISSQNTotvOutro" + D_CERQUILHA + fnFormatarValor("%.2f", 0.0);
			strParametros[24] = "ISSQNTotvDescIncond" + D_CERQUILHA + fnFormatarValor("%.2f", vDescIncond);
			strParametros[25] = "ISSQNTotvDescCond" + D_CERQUILHA + fnFormatarValor("%.2f", vDescCond);
			strParametros[26] = "ISSQNTotvISSRet" + D_CERQUILHA + fnFormatarValor("%.2f", vISSRet);
			strParametros[27] = "ISSQNTotcRegTrib" + D_CERQUILHA + fnFormatarValor("%.2f", isso);
			
			if(Integer.parseInt(versaoNT) >= 400 ){
			strParametros[28] = "ICMSTotvFCP" + D_CERQUILHA + fnFormatarValor("%.2f", vFCP);
			strParametros[29] = "ICMSTotvFCPST" + D_CERQUILHA + fnFormatarValor("%.2f", vFCPST);
			strParametros[30] = "ICMSTotvFCPSTRet" + D_CERQUILHA + fnFormatarValor("%.2f", vFCPSTRet);
			strParametros[31] = "ICMSTotvIPIDevol" + D_CERQUILHA + fnFormatarValor("%.2f",  vIPIDev);
			}	

			// The method returns this code. The extended info and the state below are set whatever
			// its value.
			iRetorno = objPersistenciaAuxiliar.fnGerarPersistencia(strParametros, 3, context);

				setInfoEstendida(8, fnFormatarValor("%.2f", vBCICMS) + ";" + fnFormatarValor("%.2f", vICMS) + ";"
						+ fnFormatarValor("%.2f", vPIS) + ";" + fnFormatarValor("%.2f", vCOFINS));

				setInfoEstendida(1, fnFormatarValor("%.2f", vNF));

				setInfoEstendida(9, fnFormatarValor("%.2f", vTotTrib));

				fnLimparvBC();

		} catch (TelleviaException e) {
			throw e;
		}

		// Reached only on the non-SAT path.
		RegAlterarValor("CONFIGURACAO\\EstadoCFe", "3", 1, context);
		return iRetorno;
	}

	
}
