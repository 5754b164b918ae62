package br.com.tellevia.framework.mobile.gne.nfce;

import android.content.Context;
import br.com.tellevia.framework.mobile.gne.Utils;

/**
 * Each fnTratarICMSxx builds a String array whose entries are a tag name, D_CERQUILHA and a value.
 * Absent optional values leave only the name and separator, and computed amounts are formatted
 * with %.2f.
 */
public class NFCe extends Utils {

    // recebe o contexto da aplicacaoo; para a utilizacao da persistencia
    private Context context;

    // \brief Metodo para retornar as tags de ICMS 10
    // \param[in] pszICMS
    // \param[in] pszProduto
    // \return ICMS tratado na lista
    private String[] fnTratarICMS10(String[] pszICMS, String[] pszProduto) {
        String a_achar = null;
        // 13 fixed slots plus 6 FCP slots (indices 13 to 18).
        String[] aICMS = new String[19];

        /* para os calculos */
        double d_valor_unit = Double.valueOf(procurarTagPersistencia("pszPrecoUnitario", pszProduto));
        double d_quantidade = Double.valueOf(procurarTagPersistencia("pszQuantidade", pszProduto));

        /* descontar o vDesc somente depois de ICMS desnbutacao */
        double d_desconto = Double.valueOf(procurarTagPersistencia("pszvDesc", pszProduto));
        double d_outras = Double.valueOf(procurarTagPersistencia("pszvOutr", pszProduto));
        // Line base = unit price x quantity + other charges - discount, e.g. 10.50 x 3 + 2.00 -
        // 1.50 = 32.00, then cut to 2 decimals.
        double d_calculo = ((d_valor_unit * d_quantidade) + d_outras) - d_desconto;

        /* pegar os valores de calculo e truncar os centavos */
        d_calculo = arredondarTruncar(d_calculo, 2, context);

        /* tratar valores da aliquota de ICMS */
        double d_aliquota = Double.valueOf(procurarTagPersistencia("pszpICMS", pszICMS));
        // Example: rate 18 on base 100.00 gives 18.00.
        double d_vICMS = (d_aliquota / 100) * d_calculo;
        d_vICMS = arredondarTruncar(d_vICMS, 2, context);

        /* ICMS ST */
        a_achar = procurarTagPersistencia("pszpMVAST", pszICMS);
        double d_MVA_ST = 0.0;

        // An empty pMVAST counts as 0, so the ST base equals d_calculo, while slot 8 still copies
        // the empty tag text.
        if (!fnTaVazio(a_achar)) {
            d_MVA_ST = Double.valueOf(a_achar);
        }

        // MVA raises the base, e.g. 100.00 with pMVAST 40 gives 140.00 before cutting to 2
        // decimals.
        double d_calculo_st = d_calculo + ((d_MVA_ST / 100) * d_calculo);
        d_calculo_st = arredondarTruncar(d_calculo_st, 2, context);
        // pICMSST is required; an empty value makes Double.valueOf throw.
        double d_aliquota_icms_st = Double.valueOf(procurarTagPersistencia("pszpICMSST", pszICMS));
        double d_vICMS_ST = arredondarTruncar(((d_aliquota_icms_st / 100) * d_calculo_st) - d_calculo, 2, context);

        /* mtar as tags de ICMS */
        aICMS[0] = pszICMS[0];
        aICMS[1] = "ICMSorig" + D_CERQUILHA + procurarTagPersistencia("pszOrig", pszICMS);
        aICMS[2] = "ICMSCST" + D_CERQUILHA + procurarTagPersistencia("pszCST", pszICMS);
        aICMS[3] = "ICMSModBC" + D_CERQUILHA + procurarTagPersistencia("pszModBC", pszICMS);
        aICMS[4] = "ICMSvBC" + D_CERQUILHA + fnFormatarValor("%.2f", d_calculo);
        aICMS[5] = "ICMSpICMS" + D_CERQUILHA + fnFormatarValor("%.2f", d_aliquota);
        aICMS[6] = "ICMSvICMS" + D_CERQUILHA + fnFormatarValor("%.2f", d_vICMS);
        aICMS[7] = "ICMSModBCST" + D_CERQUILHA + procurarTagPersistencia("pszModBCST", pszICMS);
        aICMS[8] = "ICMSpMVAST" + D_CERQUILHA + procurarTagPersistencia("pszpMVAST", pszICMS);
        aICMS[9] = "ICMSpRedBCST" + D_CERQUILHA + procurarTagPersistencia("pszpRedBCST", pszICMS);
        aICMS[10] = "ICMSvBCST" + D_CERQUILHA + fnFormatarValor("%.2f", d_calculo_st);
        aICMS[11] = "ICMSpICMSST" + D_CERQUILHA + fnFormatarValor("%.2f", d_aliquota_icms_st);
        aICMS[12] = "ICMSvICMSST" + D_CERQUILHA + fnFormatarValor("%.2f", d_vICMS_ST);

        // VersaoNT must parse as an integer or parseInt throws. Below 400 the FCP block is skipped
        // and slots 13 to 18 stay null, so callers must accept null entries.
        int i_tipo = Integer.parseInt(pesquisarValor("CONFIGURACAO\\NT\\VersaoNT", 1, context));

        /* ICMS 10 com fundo de pobreza */
        if (i_tipo >= 400) {

            a_achar = procurarTagPersistencia("pszpFCP", pszICMS);

            if (!fnTaVazio(a_achar)) {

                double d_FCP = Double.valueOf(a_achar);

                // FCP uses the own-operation base d_calculo, while FCP-ST below uses the ST base.
                double d_vFCP = d_calculo * (d_FCP / 100);

                /* arredondar para 2 casas decimais e truncar */
                d_vFCP = arredondarTruncar(d_vFCP, 2, context);

                aICMS[13] = "ICMSvBCFCP" + D_CERQUILHA + fnFormatarValor("%.2f", d_calculo);
                aICMS[14] = "ICMSpFCP" + D_CERQUILHA + fnFormatarValor("%.2f", d_FCP);
                aICMS[15] = "ICMSvFCP" + D_CERQUILHA + fnFormatarValor("%.2f", d_vFCP);
            } else {
                aICMS[13] = "ICMSvBCFCP" + D_CERQUILHA;
                aICMS[14] = "ICMSpFCP" + D_CERQUILHA;
                aICMS[15] = "ICMSvFCP" + D_CERQUILHA;
            }

            a_achar = procurarTagPersistencia("pszpFCPST", pszICMS);
            if (!fnTaVazio(a_achar)) {

                /* fcp-ST */
                double d_FCPST = Double.valueOf(a_achar);
                // FCP-ST is taken on the MVA-raised base d_calculo_st.
                double d_vFCPST = (d_FCPST / 100) * d_calculo_st;
                d_vFCPST = arredondarTruncar(d_vFCPST, 2, context);

                aICMS[16] = "ICMSvBCFCPST" + D_CERQUILHA + fnFormatarValor("%.2f", d_calculo_st);
                aICMS[17] = "ICMSpFCPST" + D_CERQUILHA + fnFormatarValor("%.2f", d_FCPST);
                aICMS[18] = "ICMSvFCPST" + D_CERQUILHA + fnFormatarValor("%.2f", d_vFCPST);
            } else {
                aICMS[16] = "ICMSvBCFCPST" + D_CERQUILHA;
                aICMS[17] = "ICMSpFCPST" + D_CERQUILHA;
                aICMS[18] = "ICMSvFCPST" + D_CERQUILHA;
            }
        }

        return (aICMS);
    }

    // \brief Metodo para retornar as tags de ICMS 20
    // \param[in] pszICMS
    // \param[in] pszProduto
    // \return ICMS tratado na lista
    private String[] fnTratarICMS20(String[] pszICMS, String[] pszProduto) {
        // 10 fixed slots plus 3 FCP slots (indices 10 to 12).
        String[] aICMS = new String[13];
        String a_vICMSDeson_tag = null;
        String a_motDesICMS_tag = null;
        String a_FCP_tag = null;

        /* para os calculos */
        double d_valor_unit = Double.valueOf(procurarTagPersistencia("pszPrecoUnitario", pszProduto));
        double d_quantidade = Double.valueOf(procurarTagPersistencia("pszQuantidade", pszProduto));

        /* descontar o vDesc somente depois de ICMS desnbutacao */
        double d_desconto = Double.valueOf(procurarTagPersistencia("pszvDesc", pszProduto));
        double d_outras = Double.valueOf(procurarTagPersistencia("pszvOutr", pszProduto));
        double d_calculo = ((d_valor_unit * d_quantidade) + d_outras) - d_desconto;

        /* pegar os valores de calculo e truncar os centavos */
        d_calculo = arredondarTruncar(d_calculo, 2, context);

        /* tratar valores da aliquota de ICMS */
        double d_pRedBC = Double.valueOf(procurarTagPersistencia("pszpRedBC", pszICMS));
        double d_fator_reducao = d_pRedBC / 100;
        // Only the reduction amount is cut to 2 decimals before subtracting, e.g. base 200.00 with
        // pRedBC 30 gives 200.00 - 60.00 = 140.00.
        double d_vBC = d_calculo - arredondarTruncar((d_fator_reducao * d_calculo), 2, context);

        double d_aliquota = Double.valueOf(procurarTagPersistencia("pszpICMS", pszICMS));

        /* fora do SAT a aliquota e ajustada pelo fator de reducao */
        int i_tipo_sat = Integer.parseInt(pesquisarValor("CONFIGURACAO\\HabilitarSAT", 1, context));
        if (i_tipo_sat != 1) {
            // Outside SAT mode the rate is scaled up by the reduction factor, e.g. pICMS 12 with
            // pRedBC 30 gives 12 / 0.7 = 17.142..., cut to 2 decimals by arredondarTruncar. pRedBC
            // must stay below 100, since at 100 the divisor is zero and the double result is
            // infinite.
            d_aliquota = arredondarTruncar(d_aliquota / (1 - d_fator_reducao), 2, context);
        }

        double d_vICMS = arredondarTruncar(((d_aliquota / 100) * d_vBC), 2, context);

        /* mtar as tags de ICMS */
        aICMS[0] = pszICMS[0];
        aICMS[1] = "ICMSorig" + D_CERQUILHA + procurarTagPersistencia("pszOrig", pszICMS);
        aICMS[2] = "ICMSCST" + D_CERQUILHA + procurarTagPersistencia("pszCST", pszICMS);
        aICMS[3] = "ICMSModBC" + D_CERQUILHA + procurarTagPersistencia("pszModBC", pszICMS);
        aICMS[4] = "ICMSpRedBC" + D_CERQUILHA + procurarTagPersistencia("pszpRedBC", pszICMS);
        aICMS[5] = "ICMSvBC" + D_CERQUILHA + fnFormatarValor("%.2f", d_vBC);
        aICMS[6] = "ICMSpICMS" + D_CERQUILHA + fnFormatarValor("%.2f", d_aliquota);
        aICMS[7] = "ICMSvICMS" + D_CERQUILHA + fnFormatarValor("%.2f", d_vICMS);

        a_vICMSDeson_tag = procurarTagPersistencia("pszvICMSDeson", pszICMS);
        a_motDesICMS_tag = procurarTagPersistencia("pszmotDesICMS", pszICMS);

        // Deson value and reason are emitted only as a pair. ICMS30 checks only vICMSDeson, and
        // ICMS40 always writes the reason.
        if ((!fnTaVazio(a_vICMSDeson_tag)) && (!fnTaVazio(a_motDesICMS_tag))) {
            aICMS[8] = "ICMSvICMSDeson" + D_CERQUILHA + a_vICMSDeson_tag;
            // This reads the same tag already held in a_motDesICMS_tag.
            aICMS[9] = "ICMSmotDesICMS" + D_CERQUILHA + procurarTagPersistencia("pszmotDesICMS", pszICMS);
        } else {
            aICMS[8] = "ICMSvICMSDeson" + D_CERQUILHA;
            aICMS[9] = "ICMSmotDesICMS" + D_CERQUILHA;
        }

        // Same VersaoNT rule as the other builders: below 400, slots 10 to 12 stay null.
        int i_tipo = Integer.parseInt(pesquisarValor("CONFIGURACAO\\NT\\VersaoNT", 1, context));
        if (i_tipo >= 400) {
            a_FCP_tag = procurarTagPersistencia("pszpFCP", pszICMS);

            if (!fnTaVazio(a_FCP_tag)) {

                double d_FCP = Double.valueOf(a_FCP_tag);

                // FCP here is taken on the reduced base vBC, not on the full d_calculo.
                double d_vFCP = d_vBC * (d_FCP / 100);

                /* arredondar para 2 casas decimais e truncar */
                d_vFCP = arredondarTruncar(d_vFCP, 2, context);

                aICMS[10] = "ICMSvBCFCP" + D_CERQUILHA + fnFormatarValor("%.2f", d_vBC);
                aICMS[11] = "ICMSpFCP" + D_CERQUILHA + fnFormatarValor("%.2f", d_FCP);
                aICMS[12] = "ICMSvFCP" + D_CERQUILHA + fnFormatarValor("%.2f", d_vFCP);
            } else {
                aICMS[10] = "ICMSvBCFCP" + D_CERQUILHA;
                aICMS[11] = "ICMSpFCP" + D_CERQUILHA;
                aICMS[12] = "ICMSvFCP" + D_CERQUILHA;
            }
        }

        return aICMS;
    }

    // \brief Metodo para retornar as tags de ICMS 30
    // \param[in] pszICMS
    // \param[in] pszProduto
    // \return ICMS tratado na lista
    private String[] fnTratarICMS30(String[] pszICMS, String[] pszProduto) {
        String a_vICMSDeson_tag = null;
        // 11 fixed slots plus 3 FCP-ST slots (indices 11 to 13).
        String[] aICMS = new String[14];

        /* para os calculos */
        double d_valor_unit = Double.valueOf(procurarTagPersistencia("pszPrecoUnitario", pszProduto));
        double d_quantidade = Double.valueOf(procurarTagPersistencia("pszQuantidade", pszProduto));

        /* descontar o vDesc somente depois de ICMS desnbutacao */
        double d_desconto = Double.valueOf(procurarTagPersistencia("pszvDesc", pszProduto));
        double d_outras = Double.valueOf(procurarTagPersistencia("pszvOutr", pszProduto));
        double d_calculo = ((d_valor_unit * d_quantidade) + d_outras) - d_desconto;

        /* pegar os valores de calculo e truncar os centavos */
        d_calculo = arredondarTruncar(d_calculo, 2, context);

        // The ST base here is d_calculo itself. pMVAST and pRedBCST are copied as text only and do
        // not enter the calculation.
        double d_aliquota_icms_st = Double.valueOf(procurarTagPersistencia("pszpICMSST", pszICMS));
        double d_vICMS_ST = arredondarTruncar(((d_aliquota_icms_st / 100) * d_calculo), 2, context);

        /* mtar as tags de ICMS */
        aICMS[0] = pszICMS[0];
        aICMS[1] = "ICMSorig" + D_CERQUILHA + procurarTagPersistencia("pszOrig", pszICMS);
        aICMS[2] = "ICMSCST" + D_CERQUILHA + procurarTagPersistencia("pszCST", pszICMS);
        aICMS[3] = "ICMSModBCST" + D_CERQUILHA + procurarTagPersistencia("pszModBCST", pszICMS);
        aICMS[4] = "ICMSpMVAST" + D_CERQUILHA + procurarTagPersistencia("pszpMVAST", pszICMS);
        aICMS[5] = "ICMSpRedBCST" + D_CERQUILHA + procurarTagPersistencia("pszpRedBCST", pszICMS);
        aICMS[6] = "ICMSvBCST" + D_CERQUILHA + fnFormatarValor("%.2f", d_calculo);
        aICMS[7] = "ICMSpICMSST" + D_CERQUILHA + fnFormatarValor("%.2f", d_aliquota_icms_st);
        aICMS[8] = "ICMSvICMSST" + D_CERQUILHA + fnFormatarValor("%.2f", d_vICMS_ST);

        a_vICMSDeson_tag = procurarTagPersistencia("pszvICMSDeson", pszICMS);
        if (!fnTaVazio(a_vICMSDeson_tag)) {
            aICMS[9] = "ICMSvICMSDeson" + D_CERQUILHA + a_vICMSDeson_tag;
            aICMS[10] = "ICMSmotDesICMS" + D_CERQUILHA + procurarTagPersistencia("pszmotDesICMS", pszICMS);
        } else {
            aICMS[9] = "ICMSvICMSDeson" + D_CERQUILHA;
            aICMS[10] = "ICMSmotDesICMS" + D_CERQUILHA;
        }

        /* Preparar dados para o campo fundo de pobreza. */
        int i_tipo = Integer.parseInt(pesquisarValor("CONFIGURACAO\\NT\\VersaoNT", 1, context));
        if (i_tipo >= 400) {
            String a_pFCPST_tag = procurarTagPersistencia("pszpFCPST", pszICMS);
            if (!fnTaVazio(a_pFCPST_tag)) {
                /* aliquota do FCP ST */
                double d_vFCPST_aliq = Double.valueOf(a_pFCPST_tag);

                double d_vFCPST_tag = (d_vFCPST_aliq / 100) * d_calculo;

                /* arredondar caso haja mais de 2 casas decimais */
                d_vFCPST_tag = arredondarTruncar(d_vFCPST_tag, 2, context);

                aICMS[11] = "ICMSvBCFCPST" + D_CERQUILHA + fnFormatarValor("%.2f", d_calculo);
                aICMS[12] = "ICMSpFCPST" + D_CERQUILHA + fnFormatarValor("%.2f", d_vFCPST_aliq);
                aICMS[13] = "ICMSvFCPST" + D_CERQUILHA + fnFormatarValor("%.2f", d_vFCPST_tag);
            } else {
                aICMS[11] = "ICMSvBCFCPST" + D_CERQUILHA;
                aICMS[12] = "ICMSpFCPST" + D_CERQUILHA;
                aICMS[13] = "ICMSvFCPST" + D_CERQUILHA;
            }
        }

        return (aICMS);
    }

    // \brief Metodo para retornar as tags de ICMS 40
    // \param[in] pszICMS
    // \param[in] pszProduto
    // \return ICMS tratado na lista
    private String[] fnTratarICMS40(String[] pszICMS, String[] pszProduto) {
        String a_vICMSDeson_tag = null;
        String[] aICMS = new String[5];

        /* mtar as tags de ICMS */
        aICMS[0] = pszICMS[0];
        aICMS[1] = "ICMSorig" + D_CERQUILHA + procurarTagPersistencia("pszOrig", pszICMS);
        aICMS[2] = "ICMSCST" + D_CERQUILHA + procurarTagPersistencia("pszCST", pszICMS);

        a_vICMSDeson_tag = procurarTagPersistencia("pszvICMSDeson", pszICMS);
        if (!fnTaVazio(a_vICMSDeson_tag)) {

            // A non-empty vICMSDeson must be numeric so it can be reformatted to 2 decimals.
            // ICMS20 and ICMS30 copy it as raw text instead.
            double d_vICMSDeson = Double.valueOf(a_vICMSDeson_tag);

            aICMS[3] = "ICMSvICMSDeson" + D_CERQUILHA + fnFormatarValor("%.2f", d_vICMSDeson);
        } else {
            aICMS[3] = "ICMSvICMSDeson" + D_CERQUILHA;
        }

        // The reason is written whatever vICMSDeson holds, so an empty value can sit beside a
        // filled reason.
        aICMS[4] = "ICMSmotDesICMS" + D_CERQUILHA + procurarTagPersistencia("pszmotDesICMS", pszICMS);

        return aICMS;
    }

    // \brief Metodo para retornar as tags de ICMS 51
    // \param[in] pszICMS
    // \param[in] pszProduto
    // \return ICMS tratado na lista
    private String[] fnTratarICMS51(String[] pszICMS, String[] pszProduto) {
        String a_achar = null;
        String[] aICMS = new String[14];

        /* para os calculos */
        double d_valor_unit = Double.valueOf(procurarTagPersistencia("pszPrecoUnitario", pszProduto));
        double d_quantidade = Double.valueOf(procurarTagPersistencia("pszQuantidade", pszProduto));

        /* descontar o vDesc somente depois de ICMS desnbutacao */
        double d_desconto = Double.valueOf(procurarTagPersistencia("pszvDesc", pszProduto));
        double d_outras = Double.valueOf(procurarTagPersistencia("pszvOutr", pszProduto));
        double d_calculo = ((d_valor_unit * d_quantidade) + d_outras) - d_desconto;

        /* pegar os valores de calculo e truncar os centavos */
        d_calculo = arredondarTruncar(d_calculo, 2, context);

        // Slots 5, 6 and 10 are filled here, ahead of the fixed slots. Slot 10 holds vICMS after
        // the Dif fields, so the array index, not the fill order, sets output order.
        a_achar = procurarTagPersistencia("pszpICMS", pszICMS);
        if (!fnTaVazio(a_achar)) {

            double d_aliquota = Double.valueOf(a_achar);

            double d_vICMS = arredondarTruncar(d_calculo * (d_aliquota / 100), 2, context);

            aICMS[5] = "ICMSvBC" + D_CERQUILHA + fnFormatarValor("%.2f", d_calculo);
            aICMS[6] = "ICMSpICMS" + D_CERQUILHA + fnFormatarValor("%.2f", d_aliquota);
            aICMS[10] = "ICMSvICMS" + D_CERQUILHA + fnFormatarValor("%.2f", d_vICMS);
        } else {
            aICMS[5] = "ICMSvBC" + D_CERQUILHA;
            aICMS[6] = "ICMSpICMS" + D_CERQUILHA;
            aICMS[10] = "ICMSvICMS" + D_CERQUILHA;
        }

        /* mtar as tags de ICMS */
        aICMS[0] = pszICMS[0];
        aICMS[1] = "ICMSorig" + D_CERQUILHA + procurarTagPersistencia("pszOrig", pszICMS);
        aICMS[2] = "ICMSCST" + D_CERQUILHA + procurarTagPersistencia("pszCST", pszICMS);
        aICMS[3] = "ICMSModBC" + D_CERQUILHA + procurarTagPersistencia("pszModBC", pszICMS);
        aICMS[4] = "ICMSpRedBC" + D_CERQUILHA + procurarTagPersistencia("pszpRedBC", pszICMS);
        aICMS[7] = "ICMSvICMSOp" + D_CERQUILHA + procurarTagPersistencia("pszvICMSOp", pszICMS);
        aICMS[8] = "ICMSpDif" + D_CERQUILHA + procurarTagPersistencia("pszpDif", pszICMS);
        aICMS[9] = "ICMSvICMSDif" + D_CERQUILHA + procurarTagPersistencia("pszvICMSDif", pszICMS);

        /* Obter dados para preecnher a tag de fundo de pobreza. */
        int i_tipo = Integer.parseInt(pesquisarValor("CONFIGURACAO\\NT\\VersaoNT", 1, context));
        if (i_tipo >= 400) {
            a_achar = procurarTagPersistencia("pszpFCP", pszICMS);
            if (!fnTaVazio(a_achar)) {

                double d_FCP = Double.valueOf(a_achar);

                // FCP is taken on the unreduced d_calculo even though pRedBC is present, since
                // pRedBC is only copied as text.
                double d_vFCP = arredondarTruncar((d_calculo * (d_FCP / 100)), 2, context);

                aICMS[11] = "ICMSvBCFCP" + D_CERQUILHA + fnFormatarValor("%.2f", d_calculo);
                aICMS[12] = "ICMSpFCP" + D_CERQUILHA + fnFormatarValor("%.2f", d_FCP);
                aICMS[13] = "ICMSvFCP" + D_CERQUILHA + fnFormatarValor("%.2f", d_vFCP);
            } else {
                aICMS[11] = "ICMSvBCFCP" + D_CERQUILHA;
                aICMS[12] = "ICMSpFCP" + D_CERQUILHA;
                aICMS[13] = "ICMSvFCP" + D_CERQUILHA;
            }
        }

        return (aICMS);
    }

    // \brief Metodo para retornar as tags de ICMS 60
    // \param[in] pszICMS
    // \param[in] pszProduto
    // \return ICMS tratado na lista
    private String[] fnTratarICMS60(String[] pszICMS, String[] pszProduto) {
        String a_substitutoICMS_tag = null;
        String a_retAliqICMS_tag = null;
        // Slots 0 to 5 are always filled. Slots 6 to 13 depend on VersaoNT.
        String[] aICMS = new String[14];

        double d_vBCSTRet;

        /* mtar as tags de ICMS */
        aICMS[0] = pszICMS[0];
        aICMS[1] = "ICMSorig" + D_CERQUILHA + procurarTagPersistencia("pszOrig", pszICMS);
        aICMS[2] = "ICMSCST" + D_CERQUILHA + procurarTagPersistencia("pszCST", pszICMS);

        String a_vBCSTRet_tag = procurarTagPersistencia("pszvBCSTRet", pszICMS);
        a_substitutoICMS_tag = procurarTagPersistencia("pszvICMSSubstituto", pszICMS);

        // Both tags must be present before either is written. A lone vBCSTRet is dropped and is
        // not used as the FCP base.
        if ((!fnTaVazio(a_vBCSTRet_tag)) && (!fnTaVazio(a_substitutoICMS_tag))) {
            d_vBCSTRet = Double.valueOf(a_vBCSTRet_tag);

            aICMS[3] = "ICMSvBCSTRet" + D_CERQUILHA + fnFormatarValor("%.2f", d_vBCSTRet);

            aICMS[4] = "ICMSvICMSSubstituto" + D_CERQUILHA + a_substitutoICMS_tag;

        } else {
            aICMS[3] = "ICMSvBCSTRet" + D_CERQUILHA;
            aICMS[4] = "ICMSvICMSSubstituto" + D_CERQUILHA;
            // The zero base is also needed for the FCP-ST-Ret step below, which then yields 0.00
            // whenever vBCSTRet or vICMSSubstituto is empty.
            d_vBCSTRet = 0.0;
        }

        String a_vICMSSTRet_tag = procurarTagPersistencia("pszvICMSSTRet", pszICMS);
        if (!fnTaVazio(a_vICMSSTRet_tag)) {

            double d_vICMSSTRet = Double.valueOf(a_vICMSSTRet_tag);

            aICMS[5] = "ICMSvICMSSTRet" + D_CERQUILHA + fnFormatarValor("%.2f", d_vICMSSTRet);
        } else {
            aICMS[5] = "ICMSvICMSSTRet" + D_CERQUILHA;
        }

        // Below 400, slots 6 to 13 stay null, including pST and the effective-rate group.
        int i_tipo = Integer.parseInt(pesquisarValor("CONFIGURACAO\\NT\\VersaoNT", 1, context));
        if (i_tipo >= 400) {

            String a_pFCPSTRet_tag = procurarTagPersistencia("pszpFCPSTRet", pszICMS);

            if (!fnTaVazio(a_pFCPSTRet_tag)) {

                double d_pFCPSTRet = Double.valueOf(a_pFCPSTRet_tag);
                // With d_vBCSTRet at 0.0 this always gives 0.00.
                double d_vFCPSTRet_tag = arredondarTruncar((d_vBCSTRet * (d_pFCPSTRet / 100)), 2, context);

                aICMS[6] = "ICMSvBCFCPSTRet" + D_CERQUILHA + fnFormatarValor("%.2f", d_vBCSTRet);
                aICMS[7] = "ICMSpFCPSTRet" + D_CERQUILHA + fnFormatarValor("%.2f", d_pFCPSTRet);
                aICMS[8] = "ICMSvFCPSTRet" + D_CERQUILHA + fnFormatarValor("%.2f", d_vFCPSTRet_tag);
            } else {
                aICMS[6] = "ICMSvBCFCPSTRet" + D_CERQUILHA;
                aICMS[7] = "ICMSpFCPSTRet" + D_CERQUILHA;
                aICMS[8] = "ICMSvFCPSTRet" + D_CERQUILHA;
            }

            aICMS[9] = "ICMSpST" + D_CERQUILHA + procurarTagPersistencia("pszpST", pszICMS);

            a_retAliqICMS_tag = procurarTagPersistencia("pszpRedBCEfet", pszICMS);

            // The four effective-rate tags go out together, gated only by pRedBCEfet. The other
            // three are copied as text without a check.
            if (!fnTaVazio(a_retAliqICMS_tag)) {
                aICMS[10] = "ICMSpRedBCEfet" + D_CERQUILHA + a_retAliqICMS_tag;
                aICMS[11] = "ICMSvBCEfet" + D_CERQUILHA + procurarTagPersistencia("pszvBCEfet", pszICMS);
                aICMS[12] = "ICMSpICMSEfet" + D_CERQUILHA + procurarTagPersistencia("pszpICMSEfet", pszICMS);
                aICMS[13] = "ICMSvICMSEfet" + D_CERQUILHA + procurarTagPersistencia("pszvICMSEfet", pszICMS);
            } else {
                aICMS[10] = "ICMSpRedBCEfet" + D_CERQUILHA;
                aICMS[11] = "ICMSvBCEfet" + D_CERQUILHA;
                aICMS[12] = "ICMSpICMSEfet" + D_CERQUILHA;
                aICMS[13] = "ICMSvICMSEfet" + D_CERQUILHA;
            }
        }

        return (aICMS);
    }
}
