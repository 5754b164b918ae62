package br.com.tellevia.framework.mobile.gne.nfce;

import android.content.Context;

import br.com.tellevia.framework.mobile.exception.TelleviaException;
import br.com.tellevia.framework.mobile.gne.Utils;

/**
 * Turns ICMS tax settings for an NFC-e item into an array of name/value entries and passes it to
 * setImpostoICMS. Each entry is built as a name, D_CERQUILHA, then the value.
 */
public class NFCe extends Utils {
    private Context context; // Contexto usado para pesquisar valores de configuracao

    /**
     * toArray holds the values in the same order as the parameters of the matching
     * fnConfImpostoICMS* method. ICMS00 reads 8 fields, ICMS20 12, ICMS40 4, ICMS60 13, ICMS90 23,
     * ICMSSN102 2, ICMSSN500 13 and ICMSSN900 18. With fewer fields, an
     * ArrayIndexOutOfBoundsException propagates instead of a TelleviaException.
     */
    private int fnConfImpostoICMS(final String pszCSTICMS, final String toArray) throws TelleviaException {
        int iRetorno = -99;

        try {
            // A positive limit keeps trailing empty fields, so "0;40;;" gives 4 elements and
            // optional values can be left blank at the end. With limit 24, anything past the 23rd
            // separator stays joined in the last element.
            final String[] vetores = toArray.split(";", 24);

            if(vetores == null) {
                throw new TelleviaException(-99, "Erro encontrado: Valores para configuracao de impostos invalidos/nulos");
            }

            if (pszCSTICMS.equals("ICMS00")) {
                iRetorno = fnConfImpostoICMS00(vetores[0], vetores[1], vetores[2], vetores[3], vetores[4], vetores[5], vetores[6], vetores[7]);
            } else if (pszCSTICMS.equals("ICMS20")) {
                iRetorno = fnConfImpostoICMS20(vetores[0], vetores[1], vetores[2], vetores[3], vetores[4], vetores[5], vetores[6], vetores[7], vetores[8], vetores[9], vetores[10], vetores[11]);
            } else if (pszCSTICMS.equals("ICMS40")) {
                iRetorno = fnConfImpostoICMS40(vetores[0], vetores[1], vetores[2], vetores[3]);
            } else if (pszCSTICMS.equals("ICMS60")) {
                iRetorno = fnConfImpostoICMS60(vetores[0], vetores[1], vetores[2], vetores[3], vetores[4], vetores[5], vetores[6], vetores[7], vetores[8], vetores[9], vetores[10], vetores[11], vetores[12]);
            } else if (pszCSTICMS.equals("ICMS90")) {
                iRetorno = fnConfImpostoICMS90(vetores[0], vetores[1], vetores[2], vetores[3], vetores[4], vetores[5], vetores[6], vetores[7], vetores[8], vetores[9], vetores[10], vetores[11], vetores[12], vetores[13], vetores[14], vetores[15], vetores[16], vetores[17], vetores[18], vetores[19], vetores[20], vetores[21], vetores[22]);
            } else if (pszCSTICMS.equals("ICMSSN102")) {
                iRetorno = fnConfImpostoICMSSN102(vetores[0], vetores[1]);
            } else if (pszCSTICMS.equals("ICMSSN500")) {
                iRetorno = fnConfImpostoICMSSN500(vetores[0], vetores[1], vetores[2], vetores[3], vetores[4], vetores[5], vetores[6], vetores[7], vetores[8], vetores[9], vetores[10], vetores[11], vetores[12]);
            } else if (pszCSTICMS.equals("ICMSSN900")) {
                iRetorno = fnConfImpostoICMSSN900(vetores[0], vetores[1], vetores[2], vetores[3], vetores[4], vetores[5], vetores[6], vetores[7], vetores[8], vetores[9], vetores[10], vetores[11], vetores[12], vetores[13], vetores[14], vetores[15], vetores[16], vetores[17]);
            } else {
                throw new TelleviaException(-99, "Erro encontrado: " + pszCSTICMS + " invalido para configuracao");
            }

            // Reached only when the chosen group was configured without an exception. It always
            // clears the ISSQN base after an ICMS setup.
            setvBCISSQN("");

        } catch (TelleviaException tellevia) {
            throw tellevia;
        }

        return iRetorno;
    }


    /**
     * Sets up CST group ICMS00 and returns 1 on success. Any invalid value throws
     * TelleviaException(-99) before setImpostoICMS runs.
     */
    private int fnConfImpostoICMS00(final String pszOrig, final String pszCST, final String pszModBC, final String pszvBC, final String pszPICMS, final String pszvICMS, final String pszPFCP,
                                    final String pszvFCP) throws TelleviaException {

        try {
            /* Pega VersaoNT da NFCe */
            final String versaoNT = pesquisarValor("CONFIGURACAO\\NT\\VersaoNT", 1, this.context);

            // Values are normalized before they are checked, so the emptiness test and the format
            // checks below see the normalized text.
            String vBCNormalizado = fnNormalizarDecimais(pszvBC);
            String pICMSNormalizado = fnNormalizarDecimais(pszPICMS);
            String vICMSNormalizado = fnNormalizarDecimais(pszvICMS);
            String pFCPNormalizado = fnNormalizarDecimais(pszPFCP);
            String vFCPNormalizado = fnNormalizarDecimais(pszvFCP);

            // Slots 0-4 are always filled once validation passes. Slots 5-9 stay null when their
            // value is empty or the NT version is below 400.
            String[] pimposto = new String[5 + 5];

            pimposto[0] = "ConfImposto" + D_CERQUILHA + "1";
            pimposto[1] = "ImpostoICMS" + D_CERQUILHA + "ICMS00";

            /* Verifica parametros invalidos/nulos */
            if ((fnTaVazio(pszOrig)) ||
                    (fnTaVazio(pszCST)) ||
                    (fnTaVazio(pszModBC)) ||
                    (fnTaVazio(pICMSNormalizado))) {
                throw new TelleviaException(-99, "Erro encontrado: Parametros para configurar ICMS00 invalidos/nulos");
            }

            // orig must be exactly one digit, e.g. "0".
            if (!pszOrig.matches("^[0-9]$")) {
                throw new TelleviaException(-99, "Erro encontrado: orig invalido");
            }
            pimposto[2] = "orig" + D_CERQUILHA + pszOrig;

            // Only the shape is checked: any two digits pass, e.g. "00" or "20", whatever the
            // group is.
            if (!pszCST.matches("^[0-9]{2}$")) {
                throw new TelleviaException(-99, "Erro encontrado: CST invalido");
            }
            pimposto[3] = "CST" + D_CERQUILHA + pszCST;

            if (!pszModBC.matches("^[0-9]$")) {
                throw new TelleviaException(-99, "Erro encontrado: modBC invalido");
            }
            pimposto[4] = "modBC" + D_CERQUILHA + pszModBC;

            // Stores the normalized vBC before it is validated, even when it is empty.
            setvBCICMS(vBCNormalizado);

            if (!fnTaVazio(vBCNormalizado)) {
                // Money format: 1 to 13 integer digits and exactly 2 decimals, e.g. "1500.00";
                // "1500.5" is rejected.
                if (!vBCNormalizado.matches("^[0-9]{1,13}\\.[0-9]{2}$")) {
                    throw new TelleviaException(-99, "Erro encontrado: vBC invalido");
                }
                pimposto[5] = "vBC" + D_CERQUILHA + vBCNormalizado;
            }

            // Rate format: 1 to 3 integer digits and 2 to 4 decimals, e.g. "18.00" or "7.6000".
            if (!pICMSNormalizado.matches("^[0-9]{1,3}\\.[0-9]{2,4}$")) {
                throw new TelleviaException(-99, "Erro encontrado: pICMS invalido");
            }
            pimposto[6] = "pICMS" + D_CERQUILHA + pICMSNormalizado;

            if (!fnTaVazio(vICMSNormalizado)) {
                if (!vICMSNormalizado.matches("^[0-9]{1,13}\\.[0-9]{2}$")) {
                    throw new TelleviaException(-99, "Erro encontrado: vICMS invalido");
                }
                pimposto[7] = "vICMS" + D_CERQUILHA + vICMSNormalizado;
            }

            /* pFCP - vFCP sao validos apenas a partir da versao 4.00 da NT */
            if (Integer.parseInt(versaoNT) >= 400) {
                if (!fnTaVazio(pFCPNormalizado)) {
                    if (!pFCPNormalizado.matches("^[0-9]{1,3}\\.[0-9]{2,4}$")) {
                        throw new TelleviaException(-99, "Erro encontrado: pFCP invalido");
                    }
                    pimposto[8] = "pFCP" + D_CERQUILHA + pFCPNormalizado;
                }

                if (!fnTaVazio(vFCPNormalizado)) {
                    if (!vFCPNormalizado.matches("^[0-9]{1,13}\\.[0-9]{2}$")) {
                        throw new TelleviaException(-99, "Erro encontrado: vFCP invalido");
                    }
                    pimposto[9] = "vFCP" + D_CERQUILHA + vFCPNormalizado;
                }
            }

            setImpostoICMS(pimposto);

            return 1;
        } catch (TelleviaException tellevia) {
            throw tellevia;
        }
    }

    /**
     * Sets up ICMS20. Unlike ICMS00, pRedBC is mandatory here and uses the rate format.
     */
    private int fnConfImpostoICMS20(final String pszOrig, final String pszCST, final String pszModBC, final String pszpRedBC, final String pszvBC, final String pszPICMS, final String pszvICMS,
                                    final String pszvBCFCP, final String pszPFCP, final String pszvFCP, final String pszvICMSDeson, final String pszmotDesICMS) throws TelleviaException {

        try {
            /* Pega VersaoNT da NFCe */
            final String versaoNT = pesquisarValor("CONFIGURACAO\\NT\\VersaoNT", 1, this.context);

            String pRedBCNormalizado = fnNormalizarDecimais(pszpRedBC);
            String vBCNormalizado = fnNormalizarDecimais(pszvBC);
            String pICMSNormalizado = fnNormalizarDecimais(pszPICMS);
            String vICMSNormalizado = fnNormalizarDecimais(pszvICMS);
            String vBCFCPNormalizado = fnNormalizarDecimais(pszvBCFCP);
            String pFCPNormalizado = fnNormalizarDecimais(pszPFCP);
            String vFCPNormalizado = fnNormalizarDecimais(pszvFCP);
            String vICMSDesonNormalizado = fnNormalizarDecimais(pszvICMSDeson);

            // Slots 5-13 follow the parameter order. Optional slots stay null when their value is
            // empty or not allowed by the NT version.
            String[] pimposto = new String[5 + 9];
            pimposto[0] = "ConfImposto" + D_CERQUILHA + "1";
            pimposto[1] = "ImpostoICMS" + D_CERQUILHA + "ICMS20";

            /* Verifica parametros invalidos/nulos */
            if ((fnTaVazio(pszOrig)) ||
                    (fnTaVazio(pszCST)) ||
                    (fnTaVazio(pszModBC)) ||
                    (fnTaVazio(pRedBCNormalizado)) ||
                    (fnTaVazio(pICMSNormalizado))) {
                throw new TelleviaException(-99, "Erro encontrado: Parametros para configurar ICMS20 invalidos/nulos");
            }

            if (!pszOrig.matches("^[0-9]$")) {
                throw new TelleviaException(-99, "Erro encontrado: orig invalido");
            }
            pimposto[2] = "orig" + D_CERQUILHA + pszOrig;

            if (!pszCST.matches("^[0-9]{2}$")) {
                throw new TelleviaException(-99, "Erro encontrado: CST invalido");
            }
            pimposto[3] = "CST" + D_CERQUILHA + pszCST;

            if (!pszModBC.matches("^[0-9]$")) {
                throw new TelleviaException(-99, "Erro encontrado: modBC invalido");
            }
            pimposto[4] = "modBC" + D_CERQUILHA + pszModBC;

            if (!pRedBCNormalizado.matches("^[0-9]{1,3}\\.[0-9]{2,4}$")) {
                throw new TelleviaException(-99, "Erro encontrado: pRedBC invalido");
            }
            pimposto[5] = "pRedBC" + D_CERQUILHA + pRedBCNormalizado;

            setvBCICMS(vBCNormalizado);

            if (!fnTaVazio(vBCNormalizado)) {
                if (!vBCNormalizado.matches("^[0-9]{1,13}\\.[0-9]{2}$")) {
                    throw new TelleviaException(-99, "Erro encontrado: vBC invalido");
                }
                pimposto[6] = "vBC" + D_CERQUILHA + vBCNormalizado;
            }

            if (!pICMSNormalizado.matches("^[0-9]{1,3}\\.[0-9]{2,4}$")) {
                throw new TelleviaException(-99, "Erro encontrado: pICMS invalido");
            }
            pimposto[7] = "pICMS" + D_CERQUILHA + pICMSNormalizado;

            if (!fnTaVazio(vICMSNormalizado)) {
                if (!vICMSNormalizado.matches("^[0-9]{1,13}\\.[0-9]{2}$")) {
                    throw new TelleviaException(-99, "Erro encontrado: vICMS invalido");
                }
                pimposto[8] = "vICMS" + D_CERQUILHA + vICMSNormalizado;
            }

            /* vBCFCP - pFCP - vFCP sao validos apenas a partir da versao 4.00 da NT */
            if (Integer.parseInt(versaoNT) >= 400) {
                if (!fnTaVazio(vBCFCPNormalizado)) {
                    if (!vBCFCPNormalizado.matches("^[0-9]{1,13}\\.[0-9]{2}$")) {
                        throw new TelleviaException(-99, "Erro encontrado: vBCFCP invalido");
                    }
                    pimposto[9] = "vBCFCP" + D_CERQUILHA + vBCFCPNormalizado;
                }

                if (!fnTaVazio(pFCPNormalizado)) {
                    if (!pFCPNormalizado.matches("^[0-9]{1,3}\\.[0-9]{2,4}$")) {
                        throw new TelleviaException(-99, "Erro encontrado: pFCP invalido");
                    }
                    pimposto[10] = "pFCP" + D_CERQUILHA + pFCPNormalizado;
                }

                if (!fnTaVazio(vFCPNormalizado)) {
                    if (!vFCPNormalizado.matches("^[0-9]{1,13}\\.[0-9]{2}$")) {
                        throw new TelleviaException(-99, "Erro encontrado: vFCP invalido");
                    }
                    pimposto[11] = "vFCP" + D_CERQUILHA + vFCPNormalizado;
                }
            }

            /* Cria tag vICMSDeson somente se os valores de vICMSDeson e motDesICMS forem diferentes de vazio */
            if (!fnTaVazio(vICMSDesonNormalizado) && !fnTaVazio(pszmotDesICMS)) {
                if (!vICMSDesonNormalizado.matches("^[0-9]{1,13}\\.[0-9]{2}$")) {
                    throw new TelleviaException(-99, "Erro encontrado: vICMSDeson invalido");
                }
                pimposto[12] = "vICMSDeson" + D_CERQUILHA + vICMSDesonNormalizado;

                // motDesICMS accepts one or two digits, e.g. "9" or "12".
                if (!pszmotDesICMS.matches("^[0-9]{1,2}$")) {
                    throw new TelleviaException(-99, "Erro encontrado: motDesICMS invalido");
                }
                pimposto[13] = "motDesICMS" + D_CERQUILHA + pszmotDesICMS;
            }

            setImpostoICMS(pimposto);

            return 1;
        } catch (TelleviaException tellevia) {
            throw tellevia;
        }
    }

    /**
     * Sets up ICMS40. It has no base or rate fields, so it does not look up the NT version.
     */
    private int fnConfImpostoICMS40(final String pszOrig, final String pszCST, final String pszvICMSDeson, final String pszmotDesICMS) throws TelleviaException {
        try {
            // Only vICMSDeson is normalized; motDesICMS is used as given.
            String vICMSDesonNormalizado = fnNormalizarDecimais(pszvICMSDeson);

            String[] pimposto = new String[5 + 1];
            pimposto[0] = "ConfImposto" + D_CERQUILHA + "1";
            pimposto[1] = "ImpostoICMS" + D_CERQUILHA + "ICMS40";

            /* Verifica parametros invalidos/nulos */
            if ((fnTaVazio(pszOrig)) ||
                    (fnTaVazio(pszCST))) {
                throw new TelleviaException(-99, "Erro encontrado: Parametros para configurar ICMS40 invalidos/nulos");
            }

            if (!pszOrig.matches("^[0-9]$")) {
                throw new TelleviaException(-99, "Erro encontrado: orig invalido");
            }
            pimposto[2] = "orig" + D_CERQUILHA + pszOrig;

            if (!pszCST.matches("^[0-9]{2}$")) {
                throw new TelleviaException(-99, "Erro encontrado: CST invalido");
            }
            pimposto[3] = "CST" + D_CERQUILHA + pszCST;

            /* Cria tag vICMSDeson somente se os valores de vICMSDeson e motDesICMS forem diferentes de vazio */
            if (!fnTaVazio(vICMSDesonNormalizado) && !fnTaVazio(pszmotDesICMS)) {
                if (!vICMSDesonNormalizado.matches("^[0-9]{1,13}\\.[0-9]{2}$")) {
                    throw new TelleviaException(-99, "Erro encontrado: vICMSDeson invalido");
                }
                pimposto[4] = "vICMSDeson" + D_CERQUILHA + vICMSDesonNormalizado;

                if (!pszmotDesICMS.matches("^[0-9]{1,2}$")) {
                    throw new TelleviaException(-99, "Erro encontrado: motDesICMS invalido");
                }
                pimposto[5] = "motDesICMS" + D_CERQUILHA + pszmotDesICMS;
            }

            // Clears the ICMS base, so a vBC left over from an earlier ICMS00/ICMS20 setup does
            // not carry over.
            setvBCICMS("");
            setImpostoICMS(pimposto);

            return 1;
        } catch (TelleviaException tellevia) {
            throw tellevia;
        }
    }

    /**
     * Sets up ICMS60. The optional fields come in groups, and each group is all-or-nothing: if any
     * field of a group is filled, its required members must all be valid.
     */
    private int fnConfImpostoICMS60(final String pszOrig, final String pszCST, final String pszvBCSTRet, final String pszpST, final String pszvICMSSTRet, final String pszvBCFCPSTRet,
                                    final String pszpFCPSTRet, final String pszvFCPSTRet, final String pszpRedBCEfet, final String pszvBCEfet, final String pszpICMSEfet, final String pszvICMSEfet,
                                    final String pszvICMSSubstituto) throws TelleviaException {

        try {
            /* Pega VersaoNT da NFCe */
            final String versaoNT = pesquisarValor("CONFIGURACAO\\NT\\VersaoNT", 1, this.context);

            String vBCSTRetNormalizado = fnNormalizarDecimais(pszvBCSTRet);
            String pSTNormalizado = fnNormalizarDecimais(pszpST);
            String vICMSSubstitutoNormalizado = fnNormalizarDecimais(pszvICMSSubstituto);
            String vICMSSTRetNormalizado = fnNormalizarDecimais(pszvICMSSTRet);
            String vBCFCPSTRetNormalizado = fnNormalizarDecimais(pszvBCFCPSTRet);
            String pFCPSTRetNormalizado = fnNormalizarDecimais(pszpFCPSTRet);
            String vFCPSTRetNormalizado = fnNormalizarDecimais(pszvFCPSTRet);
            String pRedBCEfetNormalizado = fnNormalizarDecimais(pszpRedBCEfet);
            String vBCEfetNormalizado = fnNormalizarDecimais(pszvBCEfet);
            String pICMSEfetNormalizado = fnNormalizarDecimais(pszpICMSEfet);
            String vICMSEfetNormalizado = fnNormalizarDecimais(pszvICMSEfet);

            String[] pimposto = new String[5 + 10];

            pimposto[0] = "ConfImposto" + D_CERQUILHA + "1";
            pimposto[1] = "ImpostoICMS" + D_CERQUILHA + "ICMS60";

            /* Verifica parametros invalidos/nulos */
            if ((fnTaVazio(pszOrig)) ||
                    (fnTaVazio(pszCST))) {
                throw new TelleviaException(-99, "Erro encontrado: Parametros para configurar ICMS60 invalidos/nulos");
            }

            if (!pszOrig.matches("^[0-9]$")) {
                throw new TelleviaException(-99, "Erro encontrado: orig invalido");
            }
            pimposto[2] = "orig" + D_CERQUILHA + pszOrig;

            if (!pszCST.matches("^[0-9]{2}$")) {
                throw new TelleviaException(-99, "Erro encontrado: CST invalido");
            }
            pimposto[3] = "CST" + D_CERQUILHA + pszCST;

            // The empty branch accepts a sale with no ST retention data. If any one of these four
            // is filled, vBCSTRet and vICMSSTRet are both required. pST is also required, but only
            // when the NT version is 400 or higher.
            if (fnTaVazio(vBCSTRetNormalizado) &&
                    fnTaVazio(pSTNormalizado) &&
                    fnTaVazio(vICMSSubstitutoNormalizado) &&
                    fnTaVazio(vICMSSTRetNormalizado)) {
            } else {
                if (!vBCSTRetNormalizado.matches("^[0-9]{1,13}\\.[0-9]{2}$")) {
                    throw new TelleviaException(-99, "Erro encontrado: vBCSTRet invalido");
                }
                pimposto[4] = "vBCSTRet" + D_CERQUILHA + vBCSTRetNormalizado;

                /* pST é valido apenas a partir da versao 4.00 da NT */
                if (Integer.parseInt(versaoNT) >= 400) {
                    if (!pSTNormalizado.matches("^[0-9]{1,3}\\.[0-9]{2,4}$")) {
                        throw new TelleviaException(-99, "Erro encontrado: pST invalido");
                    }
                    pimposto[5] = "pST" + D_CERQUILHA + pSTNormalizado;
                }

                // Unlike the other fields, vICMSSubstituto is never mandatory. It is added only
                // when it matches the money format; otherwise it is left out without an error.
                if (vICMSSubstitutoNormalizado.matches("^[0-9]{1,13}\\.[0-9]{2}$")) {
                    pimposto[6] = "vICMSSubstituto" + D_CERQUILHA + vICMSSubstitutoNormalizado;
                }

                if (!vICMSSTRetNormalizado.matches("^[0-9]{1,13}\\.[0-9]{2}$")) {
                    throw new TelleviaException(-99, "Erro encontrado: vICMSSTRet invalido");
                }
                pimposto[7] = "vICMSSTRet" + D_CERQUILHA + vICMSSTRetNormalizado;
            }

            /* vBCFCPSTRet - pFCPSTRet - vFCPSTRet sao validos apenas a partir da versao 4.00 da NT */
            if (Integer.parseInt(versaoNT) >= 400) {
                // FCP retention group: if any of the three is filled, all three must be valid.
                if (fnTaVazio(vBCFCPSTRetNormalizado) &&
                        fnTaVazio(pFCPSTRetNormalizado) &&
                        fnTaVazio(vFCPSTRetNormalizado)) {
                } else {
                    if (!vBCFCPSTRetNormalizado.matches("^[0-9]{1,13}\\.[0-9]{2}$")) {
                        throw new TelleviaException(-99, "Erro encontrado: vBCFCPSTRet invalido");
                    }
                    pimposto[8] = "vBCFCPSTRet" + D_CERQUILHA + vBCFCPSTRetNormalizado;

                    if (!pFCPSTRetNormalizado.matches("^[0-9]{1,3}\\.[0-9]{2,4}$")) {
                        throw new TelleviaException(-99, "Erro encontrado: pFCPSTRet invalido");
                    }
                    pimposto[9] = "pFCPSTRet" + D_CERQUILHA + pFCPSTRetNormalizado;

                    if (!vFCPSTRetNormalizado.matches("^[0-9]{1,13}\\.[0-9]{2}$")) {
                        throw new TelleviaException(-99, "Erro encontrado: vFCPSTRet invalido");
                    }
                    pimposto[10] = "vFCPSTRet" + D_CERQUILHA + vFCPSTRetNormalizado;
                }

                // Effective-values group: if any of the four is filled, all four must be valid.
                // Rates use the 2-4 decimal format and amounts the 2-decimal format.
                if (fnTaVazio(pRedBCEfetNormalizado) &&
                        fnTaVazio(vBCEfetNormalizado) &&
                        fnTaVazio(pICMSEfetNormalizado) &&
                        fnTaVazio(vICMSEfetNormalizado)) {
                } else {
                    if (!pRedBCEfetNormalizado.matches("^[0-9]{1,3}\\.[0-9]{2,4}$")) {
                        throw new TelleviaException(-99, "Erro encontrado: pRedBCEfet invalido");
                    }

                    pimposto[11] = "pRedBCEfet" + D_CERQUILHA + pRedBCEfetNormalizado;

                    if (!vBCEfetNormalizado.matches("^[0-9]{1,13}\\.[0-9]{2}$")) {
                        throw new TelleviaException(-99, "Erro encontrado: vBCEfet invalido");
                    }

                    pimposto[12] = "vBCEfet" + D_CERQUILHA + vBCEfetNormalizado;
                    if (!pICMSEfetNormalizado.matches("^[0-9]{1,3}\\.[0-9]{2,4}$")) {
                        throw new TelleviaException(-99, "Erro encontrado: pICMSEfet invalido");
                    }

                    pimposto[13] = "pICMSEfet" + D_CERQUILHA + pICMSEfetNormalizado;

                    if (!vICMSEfetNormalizado.matches("^[0-9]{1,13}\\.[0-9]{2}$")) {
                        throw new TelleviaException(-99, "Erro encontrado: vICMSEfet invalido");
                    }

                    pimposto[14] = "vICMSEfet" + D_CERQUILHA + vICMSEfetNormalizado;
                }
            }

            // ICMS60 carries no own ICMS base, so the stored base is cleared just like in ICMS40.
            setvBCICMS("");
            setImpostoICMS(pimposto);

            return 1;
        } catch (TelleviaException tellevia) {
            throw tellevia;
        }
    }

}
