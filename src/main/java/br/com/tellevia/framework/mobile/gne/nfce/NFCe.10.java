package br.com.tellevia.framework.mobile.gne.nfce;

import android.content.Context;
import br.com.tellevia.framework.mobile.gne.Utils;

/*
 * Private helpers that build the ICMS tax field lists for an invoice item,
 * one helper per ICMS situation code. Each entry has the form
 * "<tag>" + D_CERQUILHA + "<value>"; the first entry is the item entry itself.
 */
public class NFCe extends Utils {
    private Context context;

    /**
     * Builds the ICMS entries for situation 70, with own ICMS plus ST. The ST value is derived
     * from the own ICMS, so the ICMS must be computed before the ST.
     */
    private String[] fnTratarICMS70(String[] szICMS, String[] szProduto) {

        // There are 22 slots. Entries 0 to 15 are always written, while 16 to 21 are written only
        // when the configured version is 400 or more and otherwise stay null.
        String[] szICMSAux = new String[22];

        double dValorUnitario, dQuantidade, dValorAcessorias, dValorDesconto, dBaseICMS;
        // The product values below are parsed with Double.valueOf, so an empty or non-numeric tag
        // throws NumberFormatException. All four product tags must hold numbers.
        double dAliquota, dValorICMS, dAliquotaST, dMVAST, dBaseICMSST, dValorICMSST;

        // Obtendo os valores cadastrados no Produto
        dValorUnitario = Double.valueOf(procurarTagPersistencia("pszPrecoUnitario", szProduto));
        dQuantidade = Double.valueOf(procurarTagPersistencia("pszQuantidade", szProduto));
        dValorDesconto = Double.valueOf(procurarTagPersistencia("pszvDesc", szProduto));
        dValorAcessorias = Double.valueOf(procurarTagPersistencia("pszvOutr", szProduto));

        // Obtendo Base de Calculo
        dBaseICMS = (dValorUnitario * dQuantidade) + dValorAcessorias - dValorDesconto;
        // The base is rounded here, and every later value is derived from the rounded base.
        dBaseICMS = arredondarTruncar(dBaseICMS, 2, context);

        // Realizando o Calculo do ICMS
        dAliquota = Double.valueOf(procurarTagPersistencia("pszpICMS", szICMS));
        dValorICMS = (dAliquota / 100) * dBaseICMS;
        dValorICMS = arredondarTruncar(dValorICMS, 2, context);

        // Calculo da base ST
        String szMVAST = procurarTagPersistencia("pszpMVAST", szICMS);
        // An empty MVA is treated as 0, so the ST base then equals the ICMS base.
        dMVAST = ((fnTaVazio(szMVAST)) ? 0.00 : Double.valueOf(szMVAST));
        dBaseICMSST = (dBaseICMS + ((dMVAST / 100) * dBaseICMS));
        dBaseICMSST = arredondarTruncar(dBaseICMSST, 2, context);

        // Realizando o Calculo do ICMSST
        dAliquotaST = Double.valueOf(procurarTagPersistencia("pszpICMSST", szICMS));
        // The ST value is the tax on the ST base minus the item's own ICMS. For example, unit
        // 10.00 x qty 3 + others 2.00 - discount 1.00 = base 31.00; 18% gives ICMS 5.58; MVA 40
        // gives ST base 43.40; 18% of that is 7.812, minus 5.58 gives 2.23.
        dValorICMSST = ((dAliquotaST / 100) * dBaseICMSST) - dValorICMS;
        dValorICMSST = arredondarTruncar(dValorICMSST, 2, context);

        // Remontando array para Retorno do ICMS
        szICMSAux[0] = szICMS[0];
        szICMSAux[1] = "ICMSorig" + D_CERQUILHA + procurarTagPersistencia("pszOrig", szICMS);
        szICMSAux[2] = "ICMSCST" + D_CERQUILHA + procurarTagPersistencia("pszCST", szICMS);
        szICMSAux[3] = "ICMSModBC" + D_CERQUILHA + procurarTagPersistencia("pszModBC", szICMS);
        szICMSAux[4] = "ICMSpRedBC" + D_CERQUILHA + procurarTagPersistencia("pszpRedBC", szICMS);
        szICMSAux[5] = "ICMSvBC" + D_CERQUILHA + fnFormatarValor("%.2f", dBaseICMS);
        szICMSAux[6] = "ICMSpICMS" + D_CERQUILHA + fnFormatarValor("%.2f", dAliquota);
        szICMSAux[7] = "ICMSvICMS" + D_CERQUILHA + fnFormatarValor("%.2f", dValorICMS);
        szICMSAux[8] = "ICMSModBCST" + D_CERQUILHA + procurarTagPersistencia("pszModBCST", szICMS);
        // pMVAST is echoed exactly as stored, even when empty, while vBCST carries the computed
        // value.
        szICMSAux[9] = "ICMSpMVAST" + D_CERQUILHA + procurarTagPersistencia("pszpMVAST", szICMS);
        szICMSAux[10] = "ICMSpRedBCST" + D_CERQUILHA + procurarTagPersistencia("pszpRedBCST", szICMS);
        szICMSAux[11] = "ICMSvBCST" + D_CERQUILHA + fnFormatarValor("%.2f", dBaseICMSST);
        szICMSAux[12] = "ICMSpICMSST" + D_CERQUILHA + fnFormatarValor("%.2f", dAliquotaST);
        szICMSAux[13] = "ICMSvICMSST" + D_CERQUILHA + fnFormatarValor("%.2f", dValorICMSST);

        // ICMS desonerado: so informado quando valor e motivo estao presentes
        String szvICMSDeson = procurarTagPersistencia("pszvICMSDeson", szICMS);
        String szmotDesICMS = procurarTagPersistencia("pszmotDesICMS", szICMS);
        // Both fields are required. If either one is empty, both tags are written with no value.
        if ((!fnTaVazio(szvICMSDeson)) && (!fnTaVazio(szmotDesICMS))) {
            //NFe.ICMS.vICMSDeson
            szICMSAux[14] = "ICMSvICMSDeson" + D_CERQUILHA + szvICMSDeson;
            //NFe.ICMS.motDesICMS
            szICMSAux[15] = "ICMSmotDesICMS" + D_CERQUILHA + szmotDesICMS;
        } else {
            //NFe.ICMS.vICMSDeson
            szICMSAux[14] = "ICMSvICMSDeson" + D_CERQUILHA;
            //NFe.ICMS.motDesICMS
            szICMSAux[15] = "ICMSmotDesICMS" + D_CERQUILHA;
        }

        // Campos de FCP somente a partir da versao 4.00
        if (Integer.parseInt(pesquisarValor("CONFIGURACAO\\NT\\VersaoNT", 1, context)) >= 400) {
            // The FCP base is the ICMS base itself, and vBCFCP repeats it.
            String szpFCP = procurarTagPersistencia("pszpFCP", szICMS);
            double dpFCP, dvFCP;
            if (!fnTaVazio(szpFCP)) {
                dpFCP = Double.valueOf(szpFCP);
                dvFCP = (dpFCP / 100.00) * dBaseICMS; // NFe.ICMS.vBCFCP * NFe.ICMS.pFCP
                dvFCP = arredondarTruncar(dvFCP, 2, context);

                //NFe.ICMS.vBCFCP
                szICMSAux[16] = "ICMSvBCFCP" + D_CERQUILHA + fnFormatarValor("%.2f", dBaseICMS);
                //NFe.ICMS.pFCP
                szICMSAux[17] = "ICMSpFCP" + D_CERQUILHA + fnFormatarValor("%.2f", dpFCP);
                //NFe.ICMS.vFCP
                szICMSAux[18] = "ICMSvFCP" + D_CERQUILHA + fnFormatarValor("%.2f", dvFCP);
            } else {
                //NFe.ICMS.vBCFCP
                szICMSAux[16] = "ICMSvBCFCP" + D_CERQUILHA;
                //NFe.ICMS.pFCP
                szICMSAux[17] = "ICMSpFCP" + D_CERQUILHA;
                //NFe.ICMS.vFCP
                szICMSAux[18] = "ICMSvFCP" + D_CERQUILHA;
                // Zeroed so the FCPST step below can always subtract dvFCP, even when no pFCP is
                // given.
                dvFCP = 0.00;
            }
            String szpFCPST = procurarTagPersistencia("pszpFCPST", szICMS);
            double dpFCPST, dvFCPST;
            if (!fnTaVazio(szpFCPST)) {
                //NFe.ICMS.pFCPST
                dpFCPST = Double.valueOf(szpFCPST);
                dvFCPST = (dpFCPST / 100.00) * dBaseICMSST; // NFe.ICMS.vBCFCPST * NFe.ICMS.pFCPST
                // FCPST is stored net of the item's own FCP, and rounding is applied after the
                // subtraction. With an ICMS base of 100.00, MVA 50 (ST base 150.00), pFCP 2 and
                // pFCPST 2, the FCP is 2.00 and the FCPST is 3.00 - 2.00 = 1.00.
                dvFCPST = arredondarTruncar(dvFCPST - dvFCP, 2, context);

                //NFe.ICMS.vBCFCPST
                szICMSAux[19] = "ICMSvBCFCPST" + D_CERQUILHA + fnFormatarValor("%.2f", dBaseICMSST);
                //NFe.ICMS.pFCPST
                szICMSAux[20] = "ICMSpFCPST" + D_CERQUILHA + fnFormatarValor("%.2f", dpFCPST);
                //NFe.ICMS.vFCPST
                szICMSAux[21] = "ICMSvFCPST" + D_CERQUILHA + fnFormatarValor("%.2f", dvFCPST);
            } else {
                //NFe.ICMS.vBCFCPST
                szICMSAux[19] = "ICMSvBCFCPST" + D_CERQUILHA;
                //NFe.ICMS.pFCPST
                szICMSAux[20] = "ICMSpFCPST" + D_CERQUILHA;
                //NFe.ICMS.vFCPST
                szICMSAux[21] = "ICMSvFCPST" + D_CERQUILHA;
            }
        }

        return szICMSAux;
    }

    /**
     * Builds the ICMS entries for situation 90. The own ICMS part is computed only when ModBC is
     * given, and the ST part only when ModBCST is given. A missing part leaves its tags empty and
     * its values at 0.
     */
    private String[] fnTratarICMS90(String[] szICMS, String[] szProduto) {

        String[] szICMSAux = new String[22];

        String szModBCICMS, szModBCST;
        double dValorUnitario, dQuantidade, dValorAcessorias, dValorDesconto, dBaseOperacao, dBaseICMS;
        double dAliquota, dValorICMS, dAliquotaST, dBaseICMSST, dValorICMSST, dBaseFCPST;

        // Obtendo os valores cadastrados no Produto
        dValorUnitario = Double.valueOf(procurarTagPersistencia("pszPrecoUnitario", szProduto));
        dQuantidade = Double.valueOf(procurarTagPersistencia("pszQuantidade", szProduto));
        dValorDesconto = Double.valueOf(procurarTagPersistencia("pszvDesc", szProduto));
        dValorAcessorias = Double.valueOf(procurarTagPersistencia("pszvOutr", szProduto));

        dBaseOperacao = (dValorUnitario * dQuantidade) + dValorAcessorias - dValorDesconto;
        // The operation value is the common starting point for both the ICMS and the ST base.
        dBaseOperacao = arredondarTruncar(dBaseOperacao, 2, context);

        // Base do FCPST fica zerada quando a ST nao esta definida
        dBaseFCPST = 0.00;

        // Verificando se BaseICMS esta Definido
        szModBCICMS = procurarTagPersistencia("pszModBC", szICMS);
        if (!fnTaVazio(szModBCICMS)) {
            String szpRedBC;

            // Realizando o Calculo do ICMS
            szpRedBC = procurarTagPersistencia("pszpRedBC", szICMS);
            if (!fnTaVazio(szpRedBC)) {
                // For example, 200.00 with pRedBC 10 gives 180.00.
                dBaseICMS = (dBaseOperacao - dBaseOperacao * (Double.valueOf(szpRedBC) / 100));
                dBaseICMS = arredondarTruncar(dBaseICMS, 2, context);
            } else {
                // Without a reduction, the base is the operation value and entry 5 carries an
                // empty pRedBC.
                dBaseICMS = dBaseOperacao;
            }

            dAliquota = Double.valueOf(procurarTagPersistencia("pszpICMS", szICMS));
            dValorICMS = (dAliquota / 100) * dBaseICMS;
            dValorICMS = arredondarTruncar(dValorICMS, 2, context);

            // Remontando array para Retorno do ICMS
            szICMSAux[3] = "ICMSModBC" + D_CERQUILHA + szModBCICMS;
            szICMSAux[4] = "ICMSvBC" + D_CERQUILHA + fnFormatarValor("%.2f", dBaseICMS);
            szICMSAux[5] = "ICMSpRedBC" + D_CERQUILHA + szpRedBC;
            szICMSAux[6] = "ICMSpICMS" + D_CERQUILHA + fnFormatarValor("%.2f", dAliquota);
            szICMSAux[7] = "ICMSvICMS" + D_CERQUILHA + fnFormatarValor("%.2f", dValorICMS);
        } else {
            // Remontando array para Retorno do ICMS
            szICMSAux[3] = "ICMSModBC" + D_CERQUILHA;
            szICMSAux[4] = "ICMSvBC" + D_CERQUILHA;
            szICMSAux[5] = "ICMSpRedBC" + D_CERQUILHA;
            szICMSAux[6] = "ICMSpICMS" + D_CERQUILHA;
            szICMSAux[7] = "ICMSvICMS" + D_CERQUILHA;
            // Zeroed so the ST subtraction and the FCP step use 0 when the ICMS part is absent.
            // vFCP then formats as 0.00.
            dValorICMS = 0.00;
            dBaseICMS = 0.00;
        }

        // Verificando se BaseICMSST esta Definido; a base ST parte do valor da operacao
        dBaseICMSST = dBaseOperacao;
        szModBCST = procurarTagPersistencia("pszModBCST", szICMS);
        // The ST base starts from the operation value, not from the reduced ICMS base.
        if (!fnTaVazio(szModBCST)) {
            String szMVAST, szpRedBCST;

            szMVAST = procurarTagPersistencia("pszpMVAST", szICMS);
            szpRedBCST = procurarTagPersistencia("pszpRedBCST", szICMS);

            // Realizando o Calculo do ICMSST
            if (!fnTaVazio(szMVAST)) {
                // MVA takes precedence: when both pMVAST and pRedBCST are given, only the MVA is
                // applied, but both are still echoed at entries 9 and 10. For example, 100.00 with
                // MVA 40 gives 140.00.
                dBaseICMSST = (dBaseICMSST + ((Double.valueOf(szMVAST) / 100) * dBaseICMSST));
                dBaseICMSST = arredondarTruncar(dBaseICMSST, 2, context);
            } else if (!fnTaVazio(szpRedBCST)) {
                // Reduction applies only when MVA is empty. For example, 100.00 with pRedBCST 20
                // gives 80.00.
                dBaseICMSST = (dBaseICMSST - (Double.valueOf(szpRedBCST) / 100) * dBaseICMSST);
                dBaseICMSST = arredondarTruncar(dBaseICMSST, 2, context);
            }

            dAliquotaST = Double.valueOf(procurarTagPersistencia("pszpICMSST", szICMS));
            // The ST value is net of the item's own ICMS. When ModBC is empty, the full ST amount
            // is kept.
            dValorICMSST = ((dAliquotaST / 100) * dBaseICMSST) - dValorICMS;
            dValorICMSST = arredondarTruncar(dValorICMSST, 2, context);

            // Remontando array para Retorno do ICMS
            szICMSAux[8] = "ICMSModBCST" + D_CERQUILHA + szModBCST;
            szICMSAux[9] = "ICMSpMVAST" + D_CERQUILHA + szMVAST;
            szICMSAux[10] = "ICMSpRedBCST" + D_CERQUILHA + szpRedBCST;
            szICMSAux[11] = "ICMSvBCST" + D_CERQUILHA + fnFormatarValor("%.2f", dBaseICMSST);
            szICMSAux[12] = "ICMSpICMSST" + D_CERQUILHA + fnFormatarValor("%.2f", dAliquotaST);
            szICMSAux[13] = "ICMSvICMSST" + D_CERQUILHA + fnFormatarValor("%.2f", dValorICMSST);
            // dBaseFCPST becomes nonzero only here, so without ModBCST any FCPST value comes out
            // as 0.00 on a 0.00 base.
            dBaseFCPST = dBaseICMSST;
        } else {
            // Remontando array para Retorno do ICMS
            szICMSAux[8] = "ICMSModBCST" + D_CERQUILHA;
            szICMSAux[9] = "ICMSpMVAST" + D_CERQUILHA;
            szICMSAux[10] = "ICMSpRedBCST" + D_CERQUILHA;
            szICMSAux[11] = "ICMSvBCST" + D_CERQUILHA;
            szICMSAux[12] = "ICMSpICMSST" + D_CERQUILHA;
            szICMSAux[13] = "ICMSvICMSST" + D_CERQUILHA;
        }

        // Remontando array para Retorno do ICMS
        szICMSAux[0] = szICMS[0];
        szICMSAux[1] = "ICMSorig" + D_CERQUILHA + procurarTagPersistencia("pszOrig", szICMS);
        szICMSAux[2] = "ICMSCST" + D_CERQUILHA + procurarTagPersistencia("pszCST", szICMS);

        // ICMS desonerado: so informado quando valor e motivo estao presentes
        String szvICMSDeson = procurarTagPersistencia("pszvICMSDeson", szICMS);
        String szmotDesICMS = procurarTagPersistencia("pszmotDesICMS", szICMS);
        if ((!fnTaVazio(szvICMSDeson)) && (!fnTaVazio(szmotDesICMS))) {
            //NFe.ICMS.vICMSDeson
            szICMSAux[14] = "ICMSvICMSDeson" + D_CERQUILHA + szvICMSDeson;
            //NFe.ICMS.motDesICMS
            szICMSAux[15] = "ICMSmotDesICMS" + D_CERQUILHA + szmotDesICMS;
        } else {
            //NFe.ICMS.vICMSDeson
            szICMSAux[14] = "ICMSvICMSDeson" + D_CERQUILHA;
            //NFe.ICMS.motDesICMS
            szICMSAux[15] = "ICMSmotDesICMS" + D_CERQUILHA;
        }

        // Campos de FCP somente a partir da versao 4.00
        if (Integer.parseInt(pesquisarValor("CONFIGURACAO\\NT\\VersaoNT", 1, context)) >= 400) {
            String szpFCP = procurarTagPersistencia("pszpFCP", szICMS);
            double dpFCP, dvFCP;
            if (!fnTaVazio(szpFCP)) {
                dpFCP = Double.valueOf(szpFCP);
                dvFCP = (dpFCP / 100.00) * dBaseICMS; // NFe.ICMS.vBCFCP * NFe.ICMS.pFCP
                dvFCP = arredondarTruncar(dvFCP, 2, context);

                //NFe.ICMS.vBCFCP
                szICMSAux[16] = "ICMSvBCFCP" + D_CERQUILHA + fnFormatarValor("%.2f", dBaseICMS);
                //NFe.ICMS.pFCP
                szICMSAux[17] = "ICMSpFCP" + D_CERQUILHA + fnFormatarValor("%.2f", dpFCP);
                //NFe.ICMS.vFCP
                szICMSAux[18] = "ICMSvFCP" + D_CERQUILHA + fnFormatarValor("%.2f", dvFCP);

            } else {
                //NFe.ICMS.vBCFCP
                szICMSAux[16] = "ICMSvBCFCP" + D_CERQUILHA;
                //NFe.ICMS.pFCP
                szICMSAux[17] = "ICMSpFCP" + D_CERQUILHA;
                //NFe.ICMS.vFCP
                szICMSAux[18] = "ICMSvFCP" + D_CERQUILHA;
            }
            String szpFCPST = procurarTagPersistencia("pszpFCPST", szICMS);
            double dpFCPST, dvFCPST;
            if (!fnTaVazio(szpFCPST)) {
                dpFCPST = Double.valueOf(szpFCPST);
                // Unlike the ICMS70 helper, this FCPST value is not reduced by the FCP value.
                dvFCPST = (dpFCPST / 100.00) * dBaseFCPST; // NFe.ICMS.vBCFCPST * NFe.ICMS.pFCPST
                dvFCPST = arredondarTruncar(dvFCPST, 2, context);

                //NFe.ICMS.vBCFCPST
                szICMSAux[19] = "ICMSvBCFCPST" + D_CERQUILHA + fnFormatarValor("%.2f", dBaseFCPST);
                //NFe.ICMS.pFCPST
                szICMSAux[20] = "ICMSpFCPST" + D_CERQUILHA + fnFormatarValor("%.2f", dpFCPST);
                //NFe.ICMS.vFCPST
                szICMSAux[21] = "ICMSvFCPST" + D_CERQUILHA + fnFormatarValor("%.2f", dvFCPST);

            } else {
                //NFe.ICMS.vBCFCPST
                szICMSAux[19] = "ICMSvBCFCPST" + D_CERQUILHA;
                //NFe.ICMS.pFCPST
                szICMSAux[20] = "ICMSpFCPST" + D_CERQUILHA;
                //NFe.ICMS.vFCPST
                szICMSAux[21] = "ICMSvFCPST" + D_CERQUILHA;
            }
        }

        return szICMSAux;
    }

    /**
     * Builds 16 entries for the Part situation. There is no version check and no FCP field, and
     * several entries are copied from stored tags.
     */
    private String[] fnTratarICMSPart(String[] szICMS, String[] szProduto) {

        String[] szICMSAux = new String[16];

        double dValorUnitario, dQuantidade, dValorAcessorias, dValorDesconto, dBaseICMS, dAliquota, dAliquotaST, dValorICMS, dValorICMSST;
        double dFatorAliquota, dFatorAliquotaST;

        // Obtendo os valores cadastrados no Produto
        dValorUnitario = Double.valueOf(procurarTagPersistencia("pszPrecoUnitario", szProduto));
        dQuantidade = Double.valueOf(procurarTagPersistencia("pszQuantidade", szProduto));
        dValorDesconto = Double.valueOf(procurarTagPersistencia("pszvDesc", szProduto));
        dValorAcessorias = Double.valueOf(procurarTagPersistencia("pszvOutr", szProduto));

        // Obtendo Base de Calculo
        dBaseICMS = (dValorUnitario * dQuantidade) + dValorAcessorias - dValorDesconto;
        dBaseICMS = arredondarTruncar(dBaseICMS, 2, context);

        // Obtendo Valores Aliquotas
        dAliquota = Double.valueOf(procurarTagPersistencia("pszpICMS", szICMS));
        dAliquotaST = Double.valueOf(procurarTagPersistencia("pszpICMSST", szICMS));

        // The rate is turned into a two-decimal factor before it is multiplied. A rate such as
        // 12.25 gives a factor of 0.12 or 0.13, depending on the mode of arredondarTruncar, and
        // the tax value follows that factor rather than the exact rate.
        dFatorAliquota = arredondarTruncar((dAliquota / 100), 2, context);
        dFatorAliquotaST = arredondarTruncar((dAliquotaST / 100), 2, context);

        // Obtendo Valores ICMS
        dValorICMS = (dBaseICMS * dFatorAliquota);
        dValorICMS = arredondarTruncar(dValorICMS, 2, context);

        // The ST value uses the same base as the ICMS and is not net of it. Entry 11 (vBCST) is
        // copied from the stored tag, not computed.
        dValorICMSST = (dBaseICMS * dFatorAliquotaST);
        dValorICMSST = arredondarTruncar(dValorICMSST, 2, context);

        // Remontando array para Retorno do ICMS
        szICMSAux[0] = szICMS[0];
        szICMSAux[1] = "ICMSorig" + D_CERQUILHA + procurarTagPersistencia("pszOrig", szICMS);
        szICMSAux[2] = "ICMSCST" + D_CERQUILHA + procurarTagPersistencia("pszCST", szICMS);
        szICMSAux[3] = "ICMSModBC" + D_CERQUILHA + procurarTagPersistencia("pszModBC", szICMS);
        szICMSAux[4] = "ICMSvBC" + D_CERQUILHA + fnFormatarValor("%.2f", dBaseICMS);
        szICMSAux[5] = "ICMSpRedBC" + D_CERQUILHA + procurarTagPersistencia("pszpRedBC", szICMS);
        szICMSAux[6] = "ICMSpICMS" + D_CERQUILHA + fnFormatarValor("%.2f", dAliquota);
        szICMSAux[7] = "ICMSvICMS" + D_CERQUILHA + fnFormatarValor("%.2f", dValorICMS);
        szICMSAux[8] = "ICMSModBCST" + D_CERQUILHA + procurarTagPersistencia("pszModBCST", szICMS);
        szICMSAux[9] = "ICMSpMVAST" + D_CERQUILHA + procurarTagPersistencia("pszpMVAST", szICMS);
        szICMSAux[10] = "ICMSpRedBCST" + D_CERQUILHA + procurarTagPersistencia("pszpRedBCST", szICMS);
        szICMSAux[11] = "ICMSvBCST" + D_CERQUILHA + procurarTagPersistencia("pszvBCST", szICMS);
        szICMSAux[12] = "ICMSpICMSST" + D_CERQUILHA + fnFormatarValor("%.2f", dAliquotaST);
        szICMSAux[13] = "ICMSvICMSST" + D_CERQUILHA + fnFormatarValor("%.2f", dValorICMSST);
        szICMSAux[14] = "ICMSpBCOp" + D_CERQUILHA + procurarTagPersistencia("pszpBCOp", szICMS);
        szICMSAux[15] = "ICMSUFST" + D_CERQUILHA + procurarTagPersistencia("pszmotDesICMS", szICMS);

        return szICMSAux;
    }

    /**
     * Performs no calculation. Every entry except entry 0 is copied from the stored retained and
     * destination ST tags.
     */
    private String[] fnTratarICMSST(String[] szICMS, String[] szProduto) {

        String[] szICMSAux = new String[7];

        // Remontando o ICMSST com as informações da NFe
        szICMSAux[0] = szICMS[0];
        szICMSAux[1] = "ICMSorig" + D_CERQUILHA + procurarTagPersistencia("pszOrig", szICMS);
        szICMSAux[2] = "ICMSCST" + D_CERQUILHA + procurarTagPersistencia("pszCST", szICMS);
        szICMSAux[3] = "ICMSvBCSTRet" + D_CERQUILHA + procurarTagPersistencia("pszvBCSTRet", szICMS);
        szICMSAux[4] = "ICMSvICMSSTRet" + D_CERQUILHA + procurarTagPersistencia("pszvICMSSTRet", szICMS);
        szICMSAux[5] = "ICMSvBCSTDest" + D_CERQUILHA + procurarTagPersistencia("pszvBCSTDest", szICMS);
        szICMSAux[6] = "ICMSvICMSSTDest" + D_CERQUILHA + procurarTagPersistencia("pszvICMSSTDest", szICMS);

        return szICMSAux;
    }

    private String[] fnTratarICMSSN101(String[] szICMS, String[] szProduto) {

        String[] szICMSAux = new String[5];

        double dAliquota;

        // Alterando ICMS para Remontar ICMS101.
        dAliquota = Double.valueOf(procurarTagPersistencia("pszpCredSN", szICMS));

        szICMSAux[0] = szICMS[0];
        szICMSAux[1] = "ICMSorig" + D_CERQUILHA + procurarTagPersistencia("pszOrig", szICMS);
        szICMSAux[2] = "ICMSCSOSN" + D_CERQUILHA + procurarTagPersistencia("pszCSOSN", szICMS);
        szICMSAux[3] = "ICMSpCredSN" + D_CERQUILHA + fnFormatarValor("%.2f", dAliquota);
        szICMSAux[4] = "ICMSvCredICMSSN" + D_CERQUILHA + procurarTagPersistencia("pszvCredICMSSN", szICMS);

        return szICMSAux;
    }

    /**
     * Only origin and CSOSN are written, and no value is parsed.
     */
    private String[] fnTratarICMSSN102(String[] szICMS, String[] szProduto) {

        String[] szICMSAux = new String[3];

        // Remontando o ICMS102.
        szICMSAux[0] = szICMS[0];
        szICMSAux[1] = "ICMSorig" + D_CERQUILHA + procurarTagPersistencia("pszOrig", szICMS);
        szICMSAux[2] = "ICMSCSOSN" + D_CERQUILHA + procurarTagPersistencia("pszCSOSN", szICMS);

        return szICMSAux;
    }

    private String[] fnTratarICMSSN201(String[] szICMS, String[] szProduto) {

        // There are 14 slots. Entries 9 to 13 are written only when the configured version is 400
        // or more, and otherwise stay null.
        String[] szICMSAux = new String[14];

        double dAliquota, dValorUnitario, dQuantidade, dValorAcessorias, dValorDesconto, dBaseCalculo, dValorICMS, dMVAST;

        // Obtendo os valores cadastrados no Produto
        dValorUnitario = Double.valueOf(procurarTagPersistencia("pszPrecoUnitario", szProduto));
        dQuantidade = Double.valueOf(procurarTagPersistencia("pszQuantidade", szProduto));
        dValorDesconto = Double.valueOf(procurarTagPersistencia("pszvDesc", szProduto));
        dValorAcessorias = Double.valueOf(procurarTagPersistencia("pszvOutr", szProduto));

        // Obtendo Base de Calculo
        dBaseCalculo = (dValorUnitario * dQuantidade) + dValorAcessorias - dValorDesconto;
        dBaseCalculo = arredondarTruncar(dBaseCalculo, 2, context);

        // Obtendo Base de Calculo ST
        String szMVAST = procurarTagPersistencia("pszpMVAST", szICMS);
        dMVAST = ((fnTaVazio(szMVAST)) ? 0.00 : Double.valueOf(szMVAST));
        // dBaseCalculo now holds the ST base (operation value plus MVA), and both vICMSST and the
        // FCPST base below use it.
        dBaseCalculo = arredondarTruncar((dBaseCalculo + ((dMVAST / 100) * dBaseCalculo)), 2, context);

        dAliquota = Double.valueOf(procurarTagPersistencia("pszpICMSST", szICMS));
        // The ST value here is the full tax on the ST base, with no own ICMS to subtract.
        dValorICMS = dBaseCalculo * (dAliquota / 100);
        dValorICMS = arredondarTruncar(dValorICMS, 2, context);

        // Remontando o ICMS201 com as informações da NFe.
        szICMSAux[0] = szICMS[0];
        szICMSAux[1] = "ICMSorig" + D_CERQUILHA + procurarTagPersistencia("pszOrig", szICMS);
        szICMSAux[2] = "ICMSCSOSN" + D_CERQUILHA + procurarTagPersistencia("pszCSOSN", szICMS);
        szICMSAux[3] = "ICMSModBCST" + D_CERQUILHA + procurarTagPersistencia("pszModBCST", szICMS);
        szICMSAux[4] = "ICMSpMVAST" + D_CERQUILHA + procurarTagPersistencia("pszpMVAST", szICMS);
        szICMSAux[5] = "ICMSpRedBCST" + D_CERQUILHA + procurarTagPersistencia("pszpRedBCST", szICMS);
        // vBCST is copied from the stored tag, not from the computed dBaseCalculo.
        szICMSAux[6] = "ICMSvBCST" + D_CERQUILHA + procurarTagPersistencia("pszvBCST", szICMS);
        szICMSAux[7] = "ICMSpICMSST" + D_CERQUILHA + fnFormatarValor("%.2f", dAliquota);
        szICMSAux[8] = "ICMSvICMSST" + D_CERQUILHA + fnFormatarValor("%.2f", dValorICMS);

        // Campos de FCPST somente a partir da versao 4.00
        if (Integer.parseInt(pesquisarValor("CONFIGURACAO\\NT\\VersaoNT", 1, context)) >= 400) {
            String szpFCPST;
            szpFCPST = procurarTagPersistencia("pszpFCPST", szICMS);
            if (!fnTaVazio(szpFCPST)) {
                double dAliquotaFCPST, dValorFCPST;

                dAliquotaFCPST = Double.valueOf(szpFCPST);

                // Realizando o Calculo do FCPST sobre a base ST
                dValorFCPST = (dAliquotaFCPST / 100) * dBaseCalculo;
                dValorFCPST = arredondarTruncar(dValorFCPST, 2, context);

                // The credit entries (pCredSN, vCredICMSSN) are filled only in this branch, when
                // pFCPST is present.
                szICMSAux[9] = "ICMSpCredSN" + D_CERQUILHA + procurarTagPersistencia("pszpCredSN", szICMS);
                szICMSAux[10] = "ICMSvCredICMSSN" + D_CERQUILHA + procurarTagPersistencia("pszvCredICMSSN", szICMS);
                szICMSAux[11] = "ICMSvBCFCPST" + D_CERQUILHA + fnFormatarValor("%.2f", dBaseCalculo);
                szICMSAux[12] = "ICMSpFCPST" + D_CERQUILHA + fnFormatarValor("%.2f", dAliquotaFCPST);
                szICMSAux[13] = "ICMSvFCPST" + D_CERQUILHA + fnFormatarValor("%.2f", dValorFCPST);
            } else {
                szICMSAux[9] = "ICMSpCredSN" + D_CERQUILHA;
                szICMSAux[10] = "ICMSvCredICMSSN" + D_CERQUILHA;
                szICMSAux[11] = "ICMSvBCFCPST" + D_CERQUILHA;
                szICMSAux[12] = "ICMSpFCPST" + D_CERQUILHA;
                szICMSAux[13] = "ICMSvFCPST" + D_CERQUILHA;
            }
        }

        return szICMSAux;
    }
}
