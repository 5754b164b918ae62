package br.com.tellevia.framework.mobile.gne.nfce;

import android.content.Context;

import br.com.tellevia.framework.mobile.exception.TelleviaException;
import br.com.tellevia.framework.mobile.gne.PersistenciaAuxiliar;
import br.com.tellevia.framework.mobile.gne.Utils;

/**
 * Totals a SAT sale from the item records kept under "02", optionally spreading one discount or
 * surcharge over every item, and writes the totals group.
 */
public class NFCe extends Utils {

    /**
     * The only reader and writer of persisted item and total data in this class. Every step below
     * sees earlier edits made through it.
     */
    PersistenciaAuxiliar objPersistenciaAuxiliar = new PersistenciaAuxiliar();

    private Context context;

    ///////////////////////////////////////////// ABAIXO SAT /////////////////////////////////////////////

    public int fnTotalizarSATPersistencia(String[] strParametros) throws TelleviaException {
        int intRetorno = 1;

        try {

            // Normalizes the caller's array in place. Parameter 0 holds the type flags and
            // parameter 1 the amount. Both must exist, and a non-numeric amount throws
            // NumberFormatException, which is not caught here.
            for (int i = 0; i < strParametros.length; i++) {
                strParametros[i] = fnTratarSeparadorDecimais(strParametros[i]);
            }

            int intContadorItens = getContadorItens();
            String strVProd;
            String strVDesc;
            String strVOutro;
            double dblVProd;
            double dblVDesc;
            double dblVOutro;
            double dblVProdTotal = 0;
            double dblVDescTotal = 0;
            double dblVOutroTotal = 0;
            double dblVNF = 0;

            double dblTotalTributos = 0.0;

            //SOMAR O VALOR DOS ITENS PARA CALCULAR O PERCENTUAL
            for (int i = 1; i <= intContadorItens; i++) {
                // Items are numbered from 1 to getContadorItens(), keyed as strings. A missing
                // vProd, vDesc or vOutro counts as 0.0.
                strVProd = objPersistenciaAuxiliar.fnRetornarValorPersistencia("02", i + "", "vProd");
                dblVProd = !fnTaVazio(strVProd) ? Double.valueOf(strVProd) : 0.0;

                strVDesc = objPersistenciaAuxiliar.fnRetornarValorPersistencia("02", i + "", "vDesc");
                dblVDesc = !fnTaVazio(strVDesc) ? Double.valueOf(strVDesc) : 0.0;

                strVOutro = objPersistenciaAuxiliar.fnRetornarValorPersistencia("02", i + "", "vOutro");
                dblVOutro = !fnTaVazio(strVOutro) ? Double.valueOf(strVOutro) : 0.0;

                // Each item is brought to 2 decimals before it is added. For example, three items
                // of 3.333 add up to 9.99, not to whatever 9.999 would give.
                dblVProdTotal += arredondarTruncar(dblVProd + dblVOutro - dblVDesc, 2, context);
            }

            // Zero vDesc and vOutro entries are removed before any adjustment, so later reads of
            // them return 0.0.
            for (int i = 1; i <= intContadorItens; i++) {
                strVDesc = objPersistenciaAuxiliar.fnRetornarValorPersistencia("02", i + "", "vDesc");
                dblVDesc = !fnTaVazio(strVDesc) ? Double.valueOf(strVDesc) : 0.0;

                if (dblVDesc == 0.0) {
                    objPersistenciaAuxiliar.fnRemoverValorPersistencia("02", i + "", "vDesc");
                }

                strVOutro = objPersistenciaAuxiliar.fnRetornarValorPersistencia("02", i + "", "vOutro");
                dblVOutro = !fnTaVazio(strVOutro) ? Double.valueOf(strVOutro) : 0.0;

                if (dblVOutro == 0.0) {
                    objPersistenciaAuxiliar.fnRemoverValorPersistencia("02", i + "", "vOutro");
                }
            }

            // Com desconto/acrescimo passa a guardar o total do ultimo item ajustado
            double dblTotal = dblVProdTotal;

            //DESCONTO OU ACRESCIMO
            if (Double.valueOf(strParametros[1]) > 0.0) {
                //Calcular o percentual para cada item
                double dblValorPerc = Double.valueOf(strParametros[1]);

                // Without "%", the amount is turned into a percentage of the item sum. For
                // example, 10 on a 200.00 sale gives 5%. With a zero item sum this gives Infinity,
                // which the next check rejects.
                if (!strParametros[0].contains("%")) {
                    dblValorPerc = (dblValorPerc * 100.0) / dblVProdTotal;
                }

                // Only values above 100 are rejected. Exactly 100% passes.
                if (dblValorPerc > 100.0) {
                    throw new TelleviaException(-35, "Desconto/Acrescimo nao pode ser igual ou maior que o valor total");
                }

                // Any type containing "D" is a discount. Every other type is a surcharge.
                if (strParametros[0].contains("D")) {
                    dblVDescTotal = arredondarTruncar(dblVProdTotal * (dblValorPerc / 100.0), 2, context);
                } else {
                    dblVOutroTotal = arredondarTruncar(dblVProdTotal * (dblValorPerc / 100.0), 2, context);
                }

                // The header discount or surcharge comes from the overall sum, while items are
                // adjusted one by one below. Per-item rounding can therefore differ by cents from
                // this total. With 200.00 and 5% D, vNF is 190.00.
                dblVNF = dblVProdTotal - dblVDescTotal + dblVOutroTotal;
                //Calcular o acerto para cada item

                for (int i = 1; i <= intContadorItens; i++) {
                    strVProd = objPersistenciaAuxiliar.fnRetornarValorPersistencia("02", i + "", "vProd");
                    dblVProd = !fnTaVazio(strVProd) ? Double.valueOf(strVProd) : 0.0;

                    strVDesc = objPersistenciaAuxiliar.fnRetornarValorPersistencia("02", i + "", "vDesc");
                    dblVDesc = !fnTaVazio(strVDesc) ? Double.valueOf(strVDesc) : 0.0;

                    strVOutro = objPersistenciaAuxiliar.fnRetornarValorPersistencia("02", i + "", "vOutro");
                    dblVOutro = !fnTaVazio(strVOutro) ? Double.valueOf(strVOutro) : 0.0;

                    double dblVDescItem = 0;
                    double dblVOutroItem = 0;

                    double dblTotalItem = arredondarTruncar((dblVProd - dblVDesc + dblVOutro), 2, context);

                    if (strParametros[0].contains("D")) {
                        dblVDescItem = arredondarTruncar(dblTotalItem * (dblValorPerc / 100.0), 2, context);
                    } else {
                        dblVOutroItem = arredondarTruncar(dblTotalItem * (dblValorPerc / 100.0), 2, context);
                    }

                    dblTotalItem = dblTotalItem - dblVDescItem + dblVOutroItem;
                    dblTotal = dblTotalItem;

                    // Taxes are recalculated on the adjusted item total. A result other than 1
                    // aborts with -133, and items before i keep their in-memory updates.
                    if (fnAtualizarImpostos(i + "", dblTotalItem) != 1) {
                        throw new TelleviaException(-133, "Erro ao atualizar impostos do item " + i);
                    }

                    // Read after the tax update, so the tax total reflects the adjusted amounts.
                    String strVTotTrib = objPersistenciaAuxiliar.fnRetornarValorPersistencia("02", i + "", "vTotTrib");

                    if (!fnTaVazio(strVTotTrib)) {
                        dblTotalTributos += arredondarTruncar(Double.valueOf(strVTotTrib), 2, context);
                    }

                }
            } else {

                // Reached for a zero or negative amount. Items are summed as they are, and no
                // header discount or surcharge is written.
                for (int i = 1; i <= intContadorItens; i++) {

                    strVProd = objPersistenciaAuxiliar.fnRetornarValorPersistencia("02", i + "", "vProd");
                    dblVProd = !fnTaVazio(strVProd) ? Double.valueOf(strVProd) : 0.0;

                    strVDesc = objPersistenciaAuxiliar.fnRetornarValorPersistencia("02", i + "", "vDesc");
                    dblVDesc = !fnTaVazio(strVDesc) ? Double.valueOf(strVDesc) : 0.0;

                    strVOutro = objPersistenciaAuxiliar.fnRetornarValorPersistencia("02", i + "", "vOutro");
                    dblVOutro = !fnTaVazio(strVOutro) ? Double.valueOf(strVOutro) : 0.0;

                    double dblTotalItem = arredondarTruncar(dblVProd - dblVDesc + dblVOutro, 2, context);

                    String strVTotTrib = objPersistenciaAuxiliar.fnRetornarValorPersistencia("02", i + "", "vTotTrib");

                    if (!fnTaVazio(strVTotTrib)) {
                        dblTotalTributos += arredondarTruncar(Double.valueOf(strVTotTrib), 2, context);
                    }

                    dblVNF += dblTotalItem;
                }

                dblVDescTotal = 0;
                dblVOutroTotal = 0;

            }
            // Persists removals and per-item changes before the totals group is generated.
            objPersistenciaAuxiliar.fnAtualizarPersistencia(context);

            // The length must match the number of entries below, or the last j++ overflows. Only
            // vDesc, vOutro, vNF and vTotTrib are computed. The rest are fixed at 0.00.
            String[] strDadosTotal = new String[28];
            int j = 0;

            strDadosTotal[j++] = "ICMSTotvBC" + D_CERQUILHA + "0.00";
            strDadosTotal[j++] = "ICMSTotvICMS" + D_CERQUILHA + "0.00";
            strDadosTotal[j++] = "ICMSTotvICMSDeson" + D_CERQUILHA + "0.00";
            strDadosTotal[j++] = "ICMSTotvBCST" + D_CERQUILHA + "0.00";
            strDadosTotal[j++] = "ICMSTotvST" + D_CERQUILHA + "0.00";
            strDadosTotal[j++] = "ICMSTotvProd" + D_CERQUILHA + "0.00";
            strDadosTotal[j++] = "ICMSTotvFrete" + D_CERQUILHA + "0.00";
            strDadosTotal[j++] = "ICMSTotvSeg" + D_CERQUILHA + "0.00";
            strDadosTotal[j++] = "ICMSTotvDesc" + D_CERQUILHA + fnFormatarValor("%.2f", dblVDescTotal);
            strDadosTotal[j++] = "ICMSTotvII" + D_CERQUILHA + "0.00";
            strDadosTotal[j++] = "ICMSTotvIPI" + D_CERQUILHA + "0.00";
            strDadosTotal[j++] = "ICMSTotvPIS" + D_CERQUILHA + "0.00";
            strDadosTotal[j++] = "ICMSTotvCOFINS" + D_CERQUILHA + "0.00";
            strDadosTotal[j++] = "ICMSTotvOutro" + D_CERQUILHA + fnFormatarValor("%.2f", dblVOutroTotal);
            strDadosTotal[j++] = "ICMSTotvNF" + D_CERQUILHA + fnFormatarValor("%.2f", dblVNF);
            strDadosTotal[j++] = "ICMSTotvTotTrib" + D_CERQUILHA + fnFormatarValor("%.2f", dblTotalTributos);
            strDadosTotal[j++] = "ISSQNTotvServ" + D_CERQUILHA + "0.00";
            strDadosTotal[j++] = "ISSQNTotvBC" + D_CERQUILHA + "0.00";
            strDadosTotal[j++] = "ISSQNTotvISS" + D_CERQUILHA + "0.00";
            strDadosTotal[j++] = "ISSQNTotvPIS" + D_CERQUILHA + "0.00";
            strDadosTotal[j++] = "ISSQNTotvCOFINS" + D_CERQUILHA + "0.00";
            strDadosTotal[j++] = "ISSQNTotdCompet" + D_CERQUILHA + "0.00";
            strDadosTotal[j++] = "ISSQNTotvDeducao" + D_CERQUILHA + "0.00";
            strDadosTotal[j++] = "ISSQNTotvOutro" + D_CERQUILHA + "0.00";
            strDadosTotal[j++] = "ISSQNTotvDescIncond" + D_CERQUILHA + "0.00";
            strDadosTotal[j++] = "ISSQNTotvDescCond" + D_CERQUILHA + "0.00";
            strDadosTotal[j++] = "ISSQNTotvISSRet" + D_CERQUILHA + "0.00";
            strDadosTotal[j++] = "ISSQNTotcRegTrib" + D_CERQUILHA + "0.00";


            intRetorno = objPersistenciaAuxiliar.fnGerarPersistencia(strDadosTotal, 3, context);

            setInfoEstendida(8, fnFormatarValor("%.2f", dblTotal) + ";0.00;0.00;0.00;");
            setInfoEstendida(1, fnFormatarValor("%.2f", dblTotal));
            setInfoEstendida(9, fnFormatarValor("%.2f", dblTotalTributos));

        } catch (TelleviaException e) {
            // Any exception leaves the method here, so the state update below runs only after a
            // full success.
            throw e;
        }

        RegAlterarValor("CONFIGURACAO\\EstadoCFe", "3", 1, context);

        return intRetorno;
    }

    /**
     * Recomputes ICMS or ISSQN, the tax-law line, PIS, COFINS, PISST and COFINSST for one item
     * from valorTotalItem. Each write overwrites intRetorno, so the last write executed decides
     * the result. TelleviaException is thrown without being declared, so it is unchecked.
     */
    private int fnAtualizarImpostos(String strNroItem, double valorTotalItem) {

        String strTagImposto;
        String strLog;
        int intRetorno = -1;

        strLog = objPersistenciaAuxiliar.fnRetornarLinhaPersistencia("02", strNroItem);

        // ICMS is checked first. ISSQN is used only when the line has no "ICMS".
        if (strLog.contains("ICMS")) {
            strTagImposto = "ICMS";

            double valorImposto = 0;

            String strTagValor = fnRetornarValorTagXML(strLog, strTagImposto);

            // Only these CSTs prefer the stored base, looked up by a zero-based index. The others
            // always use the item total.
            if (strTagValor.contains("ICMS00") || strTagValor.contains("ICMS20") || strTagValor.contains("ICMS90") || strTagValor.contains("ICMSSN900")) {
                String strVBCIcms = getvBCICMS(Integer.valueOf(strNroItem) - 1);
                valorImposto = !fnTaVazio(strVBCIcms) ? Double.valueOf(strVBCIcms) : valorTotalItem;
            }

            if (strTagValor.contains("ICMS00")) {
                strTagValor = fnAtualizarICMS00(valorImposto, strTagValor);
            } else if (strTagValor.contains("ICMS10")) {
                strTagValor = fnAtualizarICMS10(valorTotalItem, strTagValor);
            } else if (strTagValor.contains("ICMS20")) {
                strTagValor = fnAtualizarICMS20(valorImposto, strTagValor);
            } else if (strTagValor.contains("ICMS30")) {
                strTagValor = fnAtualizarICMS30(valorTotalItem, strTagValor);
            } else if (strTagValor.contains("ICMS40")) {
                // Nothing to recompute here. It counts as success and the remaining taxes are
                // still processed.
                strTagValor = "";
                intRetorno = 1;
            } else if (strTagValor.contains("ICMS51")) {
                strTagValor = fnAtualizarICMS51(valorTotalItem, strTagValor);
                if (fnTaVazio(strTagValor)) {
                    intRetorno = 1;
                }
            } else if (strTagValor.contains("ICMS60")) {
                strTagValor = "";
                intRetorno = 1;
            } else if (strTagValor.contains("ICMS70")) {
                strTagValor = fnAtualizarICMS70(valorTotalItem, strTagValor);
            } else if (strTagValor.contains("ICMS90")) {
                strTagValor = fnAtualizarICMS90(valorImposto, strTagValor);
                if (fnTaVazio(strTagValor)) {
                    intRetorno = 1;
                }
            } else if (strTagValor.contains("ICMSPart")) {
                strTagValor = fnAtualizarICMSPart(valorTotalItem, strTagValor);
            } else if (strTagValor.contains("ICMSSN102")) {
                // Returns at once, so the tax-law line, PIS, COFINS and ST tags of this item are
                // left untouched.
                return 1;
            } else if (strTagValor.contains("ICMSSN201")) {
                strTagValor = fnAtualizarICMSSN201(valorTotalItem, strTagValor);
            } else if (strTagValor.contains("ICMSSN202")) {
                strTagValor = fnAtualizarICMSSN202(valorTotalItem, strTagValor);
            } else if (strTagValor.contains("ICMSSN500")) {
                return 1;
            } else if (strTagValor.contains("ICMSSN900")) {
                strTagValor = fnAtualizarICMSSN900(valorImposto, strTagValor);

                if (fnTaVazio(strTagValor)) {
                    intRetorno = 1;
                }
            } else {
                strTagValor = "";
            }

            String strNomeImposto = "ICMS";

            // An empty result writes nothing. intRetorno stays -1 unless the CST set it to 1 above
            // or a later write sets it.
            if (!fnTaVazio(strTagValor)) {

                intRetorno = objPersistenciaAuxiliar.fnAlterarValorPersistencia("02", strNroItem, strNomeImposto, strTagValor);
                strTagValor = "";
            }

        } else if (strLog.contains("ISSQN")) {
            strTagImposto = "ISSQN";

            String strTagValor = fnRetornarValorTagXML(strLog, strTagImposto);

            String strVBCISSQN = getvBCISSQN(Integer.valueOf(strNroItem) - 1);
            double valorImposto = !fnTaVazio(strVBCISSQN) ? Double.valueOf(strVBCISSQN) : valorTotalItem;

            strTagValor = fnAtualizarISSQN(valorImposto, strTagValor);

            // An empty ISSQN result is a failure, but a later successful write can still overwrite
            // it.
            if (fnTaVazio(strTagValor)) {
                intRetorno = -1;
            } else {
                String strNomeImposto = "ISSQN";

                intRetorno = objPersistenciaAuxiliar.fnAlterarValorPersistencia("02", strNroItem, strNomeImposto, strTagValor);
                strTagValor = "";
            }

        } else {
            // A line with neither tax aborts the whole totalization.
            throw new TelleviaException(-133, "Deve haver ICMS ou ISS na venda do item " + strNroItem);
        }

        String strTagValor = "";
        // Reread after each write so every section starts from the updated line.
        strLog = objPersistenciaAuxiliar.fnRetornarLinhaPersistencia("02", strNroItem + "");

        // Here the whole item line is replaced, not a single tag.
        if (strLog.contains("vTotTrib") || strLog.contains("infAdProd")) {

            strTagValor = fnAtualizarLeiImposto(valorTotalItem, strLog);

            if (!fnTaVazio(strTagValor)) {
                intRetorno = objPersistenciaAuxiliar.fnAlterarLinhaPersistencia("02", strNroItem + "", strTagValor);
                // Cleared so the PISST step below cannot write this line into the PISST tag.
                strTagValor = "";
            }
        } else {
            String strLeiImpostoFederal = PersistenciaAuxiliar.fnRetornarValorTagXML(strLog, "leiImpostoFederal");
            strLog = strLog.replaceAll("<leiImpostoFederal>" + strLeiImpostoFederal + "</leiImpostoFederal>", "");
            String strLeiImpostoEstadual = PersistenciaAuxiliar.fnRetornarValorTagXML(strLog, "leiImpostoEstadual");
            strLog = strLog.replaceAll("<leiImpostoEstadual>" + strLeiImpostoEstadual + "</leiImpostoEstadual>", "");
            String strLeiImpostoMunicipal = PersistenciaAuxiliar.fnRetornarValorTagXML(strLog, "leiImpostoMunicipal");
            strLog = strLog.replaceAll("<leiImpostoMunicipal>" + strLeiImpostoMunicipal + "</leiImpostoMunicipal>", "");
        }

        strLog = objPersistenciaAuxiliar.fnRetornarLinhaPersistencia("02", strNroItem + "");

        // A line holding only PISST also matches here.
        if (strLog.contains("PIS")) {
            strTagImposto = "PIS";

            String strTagValor1 = fnRetornarValorTagXML(strLog, strTagImposto);

            String strVBCPIS = getvBCPIS(Integer.valueOf(strNroItem) - 1);
            double valorImposto = !fnTaVazio(strVBCPIS) ? Double.valueOf(strVBCPIS) : valorTotalItem;

            if (strTagValor1.contains("PISAliq")) {
                strTagValor1 = fnAtualizarPISAliq(valorImposto, strTagValor1);

            } else if (strTagValor1.contains("PISOutr")) {

                strTagValor1 = fnAtualizarPISOutr(valorImposto, strTagValor1);
            } else {
                strTagValor1 = "";
            }

            String strNomeImposto = "PIS";
            if (!fnTaVazio(strTagValor1)) {
                intRetorno = objPersistenciaAuxiliar.fnAlterarValorPersistencia("02", strNroItem, strNomeImposto, strTagValor1);
                strTagValor1 = "";
            }

        }

        strLog = objPersistenciaAuxiliar.fnRetornarLinhaPersistencia("02", strNroItem + "");

        if (strLog.contains("COFINS")) {
            strTagImposto = "COFINS";

            String strTagValor1 = fnRetornarValorTagXML(strLog, strTagImposto);

            String strVBCCOFINS = getvBCCOFINS(Integer.valueOf(strNroItem) - 1);
            double valorImposto = !fnTaVazio(strVBCCOFINS) ? Double.valueOf(strVBCCOFINS) : valorTotalItem;

            if (strTagValor1.contains("COFINSAliq")) {
                strTagValor1 = fnAtualizarCOFINSAliq(valorImposto, strTagValor1);

            } else if (strTagValor1.contains("COFINSOutr")) {
                strTagValor1 = fnAtualizarCOFINSOutr(valorImposto, strTagValor1);
            } else {
                strTagValor1 = "";
            }

            String strNomeImposto = "COFINS";

            if (!fnTaVazio(strTagValor1)) {
                intRetorno = objPersistenciaAuxiliar.fnAlterarValorPersistencia("02", strNroItem, strNomeImposto, strTagValor1);
                strTagValor1 = "";

            }
        }

        strLog = objPersistenciaAuxiliar.fnRetornarLinhaPersistencia("02", strNroItem + "");

        // strTagValor is empty here unless PISST is present, so nothing is written otherwise.
        if (strLog.contains("PISST")) {
            strTagValor = fnAtualizarPISST(valorTotalItem, fnRetornarValorTagXML(strLog, "PISST"));
        }

        if (!fnTaVazio(strTagValor)) {
            intRetorno = objPersistenciaAuxiliar.fnAlterarValorPersistencia("02", strNroItem, "PISST", strTagValor);
            // Cleared so the COFINSST step cannot reuse the PISST value when the line has no
            // COFINSST.
            strTagValor = "";
        }

        strLog = objPersistenciaAuxiliar.fnRetornarLinhaPersistencia("02", strNroItem + "");

        if (strLog.contains("COFINSST")) {
            strTagValor = fnAtualizarCOFINSST(valorTotalItem, fnRetornarValorTagXML(strLog, "COFINSST"));
        }

        if (!fnTaVazio(strTagValor)) {
            intRetorno = objPersistenciaAuxiliar.fnAlterarValorPersistencia("02", strNroItem, "COFINSST", strTagValor);
        }

        return intRetorno;
    }

}
