package br.com.tellevia.framework.mobile.gne.nfce;

import android.content.Context;

import br.com.tellevia.framework.mobile.exception.TelleviaException;
import br.com.tellevia.framework.mobile.gne.PersistenciaAuxiliar;
import br.com.tellevia.framework.mobile.gne.Utils;
import java.util.ArrayList;
import java.util.List;

public class NFCe extends Utils {

    PersistenciaAuxiliar objPersistenciaAuxiliar = new PersistenciaAuxiliar();

    private Context context;

    /**
     * Builds the sixteen positional ISSQN values expected by fnConfigIssqn, so the slot order is
     * part of that contract. Monetary fields go through fnNormalizarDecimais, while codes are
     * passed as read. Slot 1 is the item's gross value supplied by the caller.
     */
    private int fnCarregarISS(String pszvProd) {

        String[] pszPropriedades = new String[16];

        try {

            pszPropriedades[0] = fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ISSQN\\vBC",1, context));
            pszPropriedades[1] = pszvProd;
            pszPropriedades[2] = fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ISSQN\\vISSQN",1, context));
            pszPropriedades[3] = pesquisarValor("IMPOSTO\\ISSQN\\cMunFG",1, context);
            pszPropriedades[4] = pesquisarValor("IMPOSTO\\ISSQN\\cListServ",1, context);
            pszPropriedades[5] = fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ISSQN\\vDeducao",1, context));
            pszPropriedades[6] = fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ISSQN\\vOutro",1, context));
            pszPropriedades[7] = fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ISSQN\\vDescIncond",1, context));
            pszPropriedades[8] = fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ISSQN\\vDescCond",1, context));
            pszPropriedades[9] = fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ISSQN\\vISSRet",1, context));
            pszPropriedades[10] = pesquisarValor("IMPOSTO\\ISSQN\\indISS",1, context);
            pszPropriedades[11] = pesquisarValor("IMPOSTO\\ISSQN\\cServico",1, context);
            pszPropriedades[12] = pesquisarValor("IMPOSTO\\ISSQN\\cMun",1, context);
            pszPropriedades[13] = pesquisarValor("IMPOSTO\\ISSQN\\cPais",1, context);
            pszPropriedades[14] = pesquisarValor("IMPOSTO\\ISSQN\\nProcesso",1, context);
            pszPropriedades[15] = pesquisarValor("IMPOSTO\\ISSQN\\indIncentivo",1, context);

            // vBCISSQN is cleared before the new configuration is applied.
            setvBCISSQN("");

            return fnConfigIssqn(pszPropriedades);

        } catch (TelleviaException oException) {
            throw oException;
        }
    }

    /**
     * The first group with a non-empty CST wins, in the order ALIQ, QTDE, NT, OUTR. Later groups
     * are not read. Returns 1 when no group has a CST.
     */
    private int fnCarregarPIS() {
        String pszPropriedades[];
        String pszCst;

        try {

            // The assignment inside each condition keeps the CST of the group being tested, so
            // pszCst always belongs to the branch that runs.
            if (!fnTaVazio(pszCst = pesquisarValor("IMPOSTO\\PIS\\PISALIQ\\CST",1, context))) {
                pszPropriedades = new String[2];
                pszPropriedades[0] = pszCst;
                pszPropriedades[1] = fnNormalizarDecimais(pesquisarValor("IMPOSTO\\PIS\\PISALIQ\\pPIS",1, context));
                setvBCPIS("");
                return fnConfigPisAliq(pszPropriedades);
            } else if (!fnTaVazio(pszCst = pesquisarValor("IMPOSTO\\PIS\\PISQTDE\\CST",1, context))) {
                pszPropriedades = new String[2];
                pszPropriedades[0] = pszCst;
                pszPropriedades[1] = pesquisarValor("IMPOSTO\\PIS\\PISQTDE\\vAliqProd",1, context);
                setvBCPIS("");
                return fnConfigPisQtde(pszPropriedades);
            } else if (!fnTaVazio(pszCst = pesquisarValor("IMPOSTO\\PIS\\PISNT\\CST",1, context))) {
                pszPropriedades = new String[1];
                pszPropriedades[0] = pszCst;
                setvBCPIS("");
                return fnConfigPisNT(pszPropriedades);
            } else if (!fnTaVazio(pszCst = pesquisarValor("IMPOSTO\\PIS\\PISOUTR\\CST",1, context))) {
                pszPropriedades = new String[3];
                pszPropriedades[0] = pszCst;
                pszPropriedades[1] = fnNormalizarDecimais(pesquisarValor("IMPOSTO\\PIS\\PISOUTR\\pPIS",1, context));
                pszPropriedades[2] = pesquisarValor("IMPOSTO\\PIS\\PISOUTR\\vAliqProd",1, context);
                setvBCPIS("");
                return fnConfigPisOutr(pszPropriedades);
            }
            return 1;
        } catch (TelleviaException oException) {
            throw oException;
        }
    }

    /**
     * A percentage takes precedence over a per-unit value. Only the matching slot is filled and
     * the other stays null. Returns 1 when neither is configured.
     */
    private int fnCarregarPISST() {

        String[] pszPropriedades = new String[2];

        try {

            String pszaliqPROD = pesquisarValor("IMPOSTO\\PIS\\PISST\\pPIS",1, context);

            if(!fnTaVazio(pszaliqPROD)){
                pszPropriedades[0] = fnNormalizarDecimais(pszaliqPROD);
                return fnConfigPisst(pszPropriedades);
            }

            String pszQtdePROD = pesquisarValor("IMPOSTO\\PIS\\PISST\\vAliqProd",1, context);

            if(!fnTaVazio(pszQtdePROD)){
                pszPropriedades[1] = pszQtdePROD;
                return fnConfigPisst(pszPropriedades);
            }

            return 1;

        } catch (TelleviaException oException) {
            throw oException;
        }
    }

    /**
     * Same precedence as PIS: ALIQ, QTDE, NT, then OUTR. Returns 0, not 1, when no group has a
     * CST.
     */
    private int fnCarregarCOFINS() {
        String pszPropriedades[];

        try {

            String pszCst = pesquisarValor("IMPOSTO\\COFINS\\COFINSALIQ\\CST",1, context);

            if (!fnTaVazio(pszCst)){
                pszPropriedades = new String[2];
                pszPropriedades[0] = pszCst;
                pszPropriedades[1] = fnNormalizarDecimais(pesquisarValor("IMPOSTO\\COFINS\\COFINSALIQ\\pCOFINS",1, context));
                setvBCCOFINS("");
                return fnConfigCofinsAliq(pszPropriedades);
            } else if (!fnTaVazio(pszCst = pesquisarValor("IMPOSTO\\COFINS\\COFINSQTDE\\CST",1, context))) {
                pszPropriedades = new String[2];
                pszPropriedades[0] = pszCst;
                pszPropriedades[1] = pesquisarValor("IMPOSTO\\COFINS\\COFINSQTDE\\vAliqProd",1, context);
                setvBCCOFINS("");
                return fnConfigCofinsQtde(pszPropriedades);
            } else if (!fnTaVazio(pszCst = pesquisarValor("IMPOSTO\\COFINS\\COFINSNT\\CST",1, context))) {
                pszPropriedades = new String[1];
                pszPropriedades[0] = pszCst;
                setvBCCOFINS("");
                return fnConfigCofinsNT(pszPropriedades);
            } else if (!fnTaVazio(pszCst = pesquisarValor("IMPOSTO\\COFINS\\COFINSOUTR\\CST",1, context))) {
                pszPropriedades = new String[3];
                pszPropriedades[0] = pszCst;
                pszPropriedades[1] = fnNormalizarDecimais(pesquisarValor("IMPOSTO\\COFINS\\COFINSOUTR\\pCOFINS",1, context));
                pszPropriedades[2] = pesquisarValor("IMPOSTO\\COFINS\\COFINSOUTR\\vAliqProd",1, context);
                setvBCCOFINS("");
                return fnConfigCofinsOutr(pszPropriedades);
            }
            return 0;
        } catch (TelleviaException oException) {
            throw oException;
        }
    }

    /**
     * A percentage takes precedence over a per-unit value, and only one of the two slots is
     * filled. Returns 1 when neither is configured.
     */
    private int fnCarregarCOFISST() {

        String[] pszPropriedades = new String[2];

        try {

            String pszaliqPROD = pesquisarValor("IMPOSTO\\COFINS\\COFINSST\\pCOFINS",1, context);

            if(!fnTaVazio(pszaliqPROD)){
                pszPropriedades[0] = fnNormalizarDecimais(pszaliqPROD);
                return fnConfigCofinsst(pszPropriedades);
            }

            String pszQtdePROD = pesquisarValor("IMPOSTO\\COFINS\\COFINSST\\vAliqProd",1, context);

            if(!fnTaVazio(pszQtdePROD)){
                pszPropriedades[1] = pszQtdePROD;
                return fnConfigCofinsst(pszPropriedades);
            }

            return 1;

        } catch (TelleviaException oException) {
            throw oException;
        }
    }

    /**
     * Fuel data is configured only when cProdANP is present, and returns 1 otherwise. Slot 1 is
     * always empty, as are slots 8 to 12.
     */
    private int fnCarregarCombustivel() {

        String pszcProdANP = "", pszDescProd = "", pszDescanp = "",
                pszpGLP = "", pszpGNn = "", pszpGNi = "", pszvPart = "", pszTagLOC = "";

        String[] pszPropriedades = new String[14];

        try {

            pszcProdANP = pesquisarValor("PROD\\COMB\\cProdANP",1, context);

            if(!fnTaVazio(pszcProdANP)){

                pszPropriedades[0] = pszcProdANP;
                pszPropriedades[1] = pszDescProd;
                pszPropriedades[2] = pesquisarValor("PROD\\COMB\\CODIF",1, context);
                pszPropriedades[3] = pesquisarValor("PROD\\COMB\\qTemp",1, context);
                pszPropriedades[4] = pesquisarValor("PROD\\COMB\\UFCons",1, context);
                pszPropriedades[5] = pesquisarValor("PROD\\CIDE\\qBCProd",1, context);
                pszPropriedades[6] = pesquisarValor("PROD\\CIDE\\vAliqProd",1, context);
                pszPropriedades[7] = pesquisarValor("PROD\\CIDE\\vCIDE",1, context);
                pszPropriedades[8] = "";
                pszPropriedades[9] = "";
                pszPropriedades[10] = "";
                pszPropriedades[11] = "";
                pszPropriedades[12] = "";

                // optional fields are joined as "tag=value;" pairs
                if (!fnTaVazio(pszDescanp = pesquisarValor("PROD\\COMB\\descANP",1, context))){
                    pszTagLOC += "descANP="+pszDescanp+";";
                }

                if (!fnTaVazio(pszpGLP = pesquisarValor("PROD\\COMB\\pGLP",1, context))){
                    pszTagLOC += "pGLP="+pszpGLP+";";
                }

                if (!fnTaVazio(pszpGNn = pesquisarValor("PROD\\COMB\\pGNn",1, context))){
                    pszTagLOC += "pGNn="+pszpGNn+";";
                }

                if (!fnTaVazio(pszpGNi = pesquisarValor("PROD\\COMB\\pGNi",1, context))){
                    pszTagLOC += "pGNi="+pszpGNi+";";
                }

                if (!fnTaVazio(pszvPart = pesquisarValor("PROD\\COMB\\vPart",1, context))){
                    pszTagLOC += "vPart="+pszvPart+";";
                }

                // Slot 13 holds the optional pairs, for example "pGLP=50;vPart=10;", or an empty
                // string when none are set.
                pszPropriedades[13] = pszTagLOC;

                return fnConfCombustivel(pszPropriedades);
            }

            return 1;
        } catch (TelleviaException oException) {
            throw oException;
        }
    }

    public int fnVenderCompletoNFCePersistencia(String pszCargaTributaria, String pszQuantidade, String pszPrecoUnitario,
                                                   String pszTipoDescAcresc, String pszValorDescAcresc, String pszCodigoItem,
                                                   String pszNCM, String pszCFOP, String pszUnidadeMedida,
                                                   String pszDescricaoItem, String pszMetaParametro) {

        int iRetorno = 0;

        // A sale is accepted only when the state check returns 1. Any other result is used as the
        // exception code.
        if (fnVerificarEstadoNota(2) != 1) {
            iRetorno = fnVerificarEstadoNota(2);
            throw new TelleviaException(iRetorno, "NFCe fora do estado necessario para vender");
        }

        try {

            iRetorno = fnCarregarImpostos(pszCargaTributaria);

            if (iRetorno != 1) {
                throw new TelleviaException(iRetorno, "Erro encontrado: Erro ao verificar impostos configurados");
            }

            if (pszCargaTributaria.contains("S") || pszCargaTributaria.contains("T")) {
                // The letters and every dot are stripped and the digits are read as hundredths.
                // For example "T1800" and "T18.00" both give 18.00. fnCarregarImpostos above still
                // receives the unconverted code.
                pszCargaTributaria = fnFormatarValor("%.2f", Double.parseDouble(
                        ( pszCargaTributaria.replace("S", "").replace("T", "").replace(".", "") ) ) / 100.0);
            }

            if (pszCargaTributaria.contains("I") || pszCargaTributaria.contains("F")) {
                pszCargaTributaria = "0.00";
            }

            // A metaparameter value wins over the configured default under PROD. xPed, nItemPed,
            // vFrete, uTrib, qTrib and vUnTrib have no configured fallback.
            String pszcEAN = fnRetornarMetaparametro(pszMetaParametro, "cEAN");
            if(fnTaVazio(pszcEAN)){
                pszcEAN = pesquisarValor("PROD\\cEAN",1, context);
            }
            String pszcBarra = fnRetornarMetaparametro(pszMetaParametro, "cBarra");
            if(fnTaVazio(pszcBarra)){
                pszcBarra = pesquisarValor("PROD\\cBarra",1, context);
            }
            String pszcEANTrib = fnRetornarMetaparametro(pszMetaParametro, "cEANTrib");
            if(fnTaVazio(pszcEANTrib)){
                pszcEANTrib = pesquisarValor("PROD\\cEANTrib",1, context);
            }
            String pszcBarraTrib = fnRetornarMetaparametro(pszMetaParametro, "cBarraTrib");
            if(fnTaVazio(pszcBarraTrib)){
                pszcBarraTrib = pesquisarValor("PROD\\cBarraTrib",1, context);
            }
            String pszxPed = fnRetornarMetaparametro(pszMetaParametro, "xPed");
            String psznItemPed = fnRetornarMetaparametro(pszMetaParametro, "nItemPed");
            String pszCEST = fnRetornarMetaparametro(pszMetaParametro, "CEST");
            if(fnTaVazio(pszCEST)){
                pszCEST = pesquisarValor("PROD\\CEST",1, context);
            }

            if (fnTaVazio(pszCFOP)) {
                pszCFOP = pesquisarValor("PROD\\CFOP",1, context);
            }

            if (fnTaVazio(pszNCM)) {
                pszNCM = pesquisarValor("PROD\\NCM", 1, context);
            }

            String pszvFrete = fnRetornarMetaparametro(pszMetaParametro, "vFrete");
            String pszindEscala = fnRetornarMetaparametro(pszMetaParametro, "indEscala");
            if(fnTaVazio(pszindEscala)){
                pszindEscala = pesquisarValor("PROD\\indEscala",1, context);
            }
            String pszCNPJFab = fnRetornarMetaparametro(pszMetaParametro, "CNPJFab");
            if(fnTaVazio(pszCNPJFab)){
                pszCNPJFab = pesquisarValor("PROD\\CNPJFab",1, context);
            }
            String pszcBenef = fnRetornarMetaparametro(pszMetaParametro, "cBenef");
            if(fnTaVazio(pszcBenef)){
                pszcBenef = pesquisarValor("PROD\\cBenef",1, context);
            }
            String pszuTrib = fnRetornarMetaparametro(pszMetaParametro, "uTrib");
            String pszqTrib = fnRetornarMetaparametro(pszMetaParametro, "qTrib");
            String pszvUnTrib = fnRetornarMetaparametro(pszMetaParametro, "vUnTrib");

            String[] pszPropriedades = {"pszCargaTributaria", "pszQuantidade", "pszPrecoUnitario", "pszTipoDescAcresc",
                    "pszValorDescAcresc", "pszCodigoItem", "pszNCM", "pszCFOP", "pszUnidadeMedida",
                    "pszDescricaoItem", "pszCEST", ""};

            String[] pszValores = {pszCargaTributaria, pszQuantidade, pszPrecoUnitario, pszTipoDescAcresc,
                    pszValorDescAcresc, pszCodigoItem, pszNCM, pszCFOP, pszUnidadeMedida, pszDescricaoItem, pszCEST, ""};

            // The trailing empty slot is included, so all twelve values share the same separator
            // handling.
            for (int iCont = 0; iCont < 12; iCont++) {
                pszValores[iCont] = fnTratarSeparadorDecimais(pszValores[iCont]);
            }

            // These two arrays are index-aligned with pszPropriedades and pszValores and are
            // passed to fnValidarParametro as per-field limits. Reordering or adding a field
            // requires changing all four arrays together.
            int[] pszMinimos = {5, 15, 15, 2, 15, 60, 8, 4, 6, 120, 500, 0};
            int[] pszPermitido = {1, 1, 1, 2, 1, 1, 2, 4, 1, 1, 1, 0};

            double dValorItem, dValorDescAcresc = 0.00, dValorDescontoSubItem = 0.00, dValorOutrasDespesas = 0.00;

            // Only the first ten values are mandatory. CEST (10) and the trailing slot (11) may be
            // empty.
            if (fnTaVazio(pszValores[0]) || fnTaVazio(pszValores[1])
                    || fnTaVazio(pszValores[2]) || fnTaVazio(pszValores[3])
                    || fnTaVazio(pszValores[4]) || fnTaVazio(pszValores[5])
                    || fnTaVazio(pszValores[6]) || fnTaVazio(pszValores[7])
                    || fnTaVazio(pszValores[8]) || fnTaVazio(pszValores[9])) {

                throw new TelleviaException(-99, "Erro na quantidade de parametros informados");
            }

            // The type (index 3) is text and is not range-checked. A non-numeric value here raises
            // NumberFormatException, which the TelleviaException catch below does not intercept.
            if (Double.valueOf(pszValores[0]) < 0
                    || Double.valueOf(pszValores[1]) < 0
                    || Double.valueOf(pszValores[2]) < 0
                    || Double.valueOf(pszValores[4]) < 0) {
                throw new TelleviaException(-99, "Parametro com valor negativo");
            }

            // The description is cleaned before validation, so its length limit applies to the
            // cleaned text.
            pszValores[9] = fnTratarCaracteresEspeciais(pszValores[9], 1);

            iRetorno = fnValidarParametro(pszPropriedades, pszValores, pszPermitido, pszMinimos);

            if (iRetorno != 1) {
                iRetorno = fnValidarParametro(pszPropriedades, pszValores, pszPermitido, pszMinimos);
                throw new TelleviaException(iRetorno, "Erro ao validar parametros da venda");
            }

            // Gross total is price times quantity, rounded or truncated to two places. For
            // example, 2.50 × 3 gives 7.50.
            double dValorTotalBruto = (arredondarTruncar(Double.valueOf(pszValores[2]) * Double.valueOf(pszValores[1]),
                    2, context));

            // "$" gives an absolute value, "%" a percentage of the gross total
            if (pszValores[3].contains("$")) {
                dValorDescAcresc = Double.valueOf(pszValores[4]);
            }
            else if (pszValores[3].contains("%")) {
                // For example, a gross total of 200.00 with value 10 gives 20.00.
                dValorDescAcresc = (dValorTotalBruto * (Double.valueOf(pszValores[4]) / 100));
            }

            // "D" applies it as a discount, "A" as an addition
            if (pszValores[3].contains("D")) {
                dValorDescontoSubItem = arredondarTruncar(dValorDescAcresc, 2, context);
            }
            else if (pszValores[3].contains("A")) {
                dValorOutrasDespesas = arredondarTruncar(dValorDescAcresc, 2, context);
            }

            // Slots 3, 4 and 11 change meaning here: the type and raw amount become the formatted
            // discount (pszvDesc) and addition (pszvOutr), and the empty slot becomes the gross
            // total (pszvProd). Later code, including dValorItem, reads these indexes under the
            // new meaning.
            pszValores[3] = (fnFormatarValor("%.2f", dValorDescontoSubItem));
            pszPropriedades[3] = "pszvDesc";
            pszValores[4] = fnFormatarValor("%.2f", dValorOutrasDespesas);
            pszPropriedades[4] = "pszvOutr";
            pszValores[11] = (fnFormatarValor("%.2f", dValorTotalBruto));
            pszPropriedades[11] = "pszvProd";

            List<String> ListaImpostos = new ArrayList<>();

            for (int iCont = 0; iCont < 12; iCont++) {
                // Each entry is the field name and its value joined by D_CERQUILHA.
                ListaImpostos.add(pszPropriedades[iCont] + D_CERQUILHA + pszValores[iCont]);
            }

            // toArray takes a snapshot of the twelve base entries only, so every tax handler below
            // receives the item fields and never sees tax entries appended to ListaImpostos
            // afterwards.
            pszPropriedades = ListaImpostos.toArray(new String[ListaImpostos.size()]);

            String[] pszImpostoCOFINS, pszImpostoPIS, pszImpostoPISST;
            String[] pszImpostoLei, pszImpostoComb, pszImpostoCOFINSST;
            String[] pszImpostoICMS, pszImpostoISSQN, pszImpostoRastro;
            String[] pszComb = getCombustivel();
            String psztribLei = "", endTagConf = "", pszHabilitaLeiImposto ="";

            pszImpostoICMS = getImpostoICMS();
            pszImpostoISSQN = getImpostoISS();
            pszImpostoPIS = getImpostoPIS();
            pszImpostoPISST = getImpostoPISST();
            pszImpostoCOFINS = getImpostoCOFINS();
            pszImpostoCOFINSST = getImpostoCOFINSST();
            pszImpostoRastro = getRastro();
            pszHabilitaLeiImposto = pesquisarValor("NFCE\\LEIDOIMPOSTO\\Habilitar",1, context);

            pszImpostoLei = getLeiImposto();

            //leitura da lei impostos nos parametros
            if (pszImpostoLei != null) {
                // An explicitly configured Lei do Imposto entry wins. The NCM-based tag is built
                // only when none exists and Habilitar is one of 1 to 4. Any other value, including
                // empty, adds nothing.
                pszImpostoLei = fnTratarImpostoLei(pszImpostoLei, pszPropriedades);
                for (int i = 0; i < pszImpostoLei.length; i++) {
                    if (!fnTaVazio(pszImpostoLei[i])) {
                        ListaImpostos.add(pszImpostoLei[i]);
                    }
                }
            }
            else {
                if (pszHabilitaLeiImposto.equals("1") || pszHabilitaLeiImposto.equals("2") || pszHabilitaLeiImposto.equals("3") || pszHabilitaLeiImposto.equals("4")){
                    psztribLei = pszNCM;
                    pszImpostoLei = fnTratarTagLeiImposto(psztribLei);
                    pszImpostoLei = fnTratarImpostoLei(pszImpostoLei, pszPropriedades);
                    for (int i = 0; i < pszImpostoLei.length; i++) {
                        if (!fnTaVazio(pszImpostoLei[i])) {
                            ListaImpostos.add(pszImpostoLei[i]);
                        }
                    }
                }
            }

            if (pszComb != null) {
                pszImpostoComb = fnTratarImpostoCombustivel(pszComb, pszPropriedades);
                for (int i = 0; i < pszImpostoComb.length; i++) {
                    if (!fnTaVazio(pszImpostoComb[i])) {
                        ListaImpostos.add(pszImpostoComb[i]);
                    }
                }
            }

            if (pszImpostoRastro != null) {
                for (int i = 0; i < pszImpostoRastro.length; i++) {
                    if (!fnTaVazio(pszImpostoRastro[i])) {
                        ListaImpostos.add(pszImpostoRastro[i]);
                    }
                }
            }

            // ICMS takes precedence over ISSQN. When ICMS is configured, the ISSQN configuration
            // is ignored for this item, and the sale is refused only when neither one is
            // configured.
            if (pszImpostoICMS != null) {

                endTagConf = procurarTagPersistencia("ConfImposto", pszImpostoICMS);

                // A ConfImposto tag equal to "1" selects computing the tax from the item values.
                // Any other value passes the configured entries through the tratar handler
                // instead.
                if (endTagConf.equals("1")) {
                    pszImpostoICMS = fnCalcularImpostoICMS(pszPropriedades, pszImpostoICMS);
                }
                else {
                    pszImpostoICMS = fnTratarImpostoICMS(pszImpostoICMS, pszPropriedades);
                }

                for (int i = 0; i < pszImpostoICMS.length; i++) {
                    if (!fnTaVazio(pszImpostoICMS[i])) {
                        ListaImpostos.add(pszImpostoICMS[i]);
                    }
                }
            }
            else if (pszImpostoISSQN != null) {

                endTagConf = procurarTagPersistencia("ConfImposto", pszImpostoISSQN);


                if (endTagConf.equals("1")) {
                    pszImpostoISSQN = fnCalcularImpostoISSQN(pszPropriedades, pszImpostoISSQN);
                }
                else {
                    pszImpostoISSQN = fnTratarImpostoISS(pszImpostoISSQN, pszPropriedades);
                }

                for (int i = 0; i < pszImpostoISSQN.length; i++) {
                    if (!fnTaVazio(pszImpostoISSQN[i])) {
                        ListaImpostos.add(pszImpostoISSQN[i]);
                    }
                }
            }
            else {
                throw new TelleviaException(-99, "Erro encontrado: ICMS/ISSQN nao configurado para venda");
            }

            if (pszImpostoPIS != null) {
                pszImpostoPIS = fnTratarImpostoPIS(pszImpostoPIS, pszPropriedades);
                for (int i = 0; i < pszImpostoPIS.length; i++) {
                    if (!fnTaVazio(pszImpostoPIS[i])) {
                        ListaImpostos.add(pszImpostoPIS[i]);
                    }
                }
            }

            if (pszImpostoPISST != null) {
                pszImpostoPISST = fnTratarPISST(pszImpostoPISST, pszPropriedades);
                for (int i = 0; i < pszImpostoPISST.length; i++) {
                    if (!fnTaVazio(pszImpostoPISST[i])) {
                        ListaImpostos.add(pszImpostoPISST[i]);
                    }
                }
            }

            if (pszImpostoCOFINS != null) {
                pszImpostoCOFINS = fnTratarImpostoCOFINS(pszImpostoCOFINS, pszPropriedades);
                for (int i = 0; i < pszImpostoCOFINS.length; i++) {
                    if (!fnTaVazio(pszImpostoCOFINS[i])) {
                        ListaImpostos.add(pszImpostoCOFINS[i]);
                    }
                }
            }

            if (pszImpostoCOFINSST != null) {
                pszImpostoCOFINSST = fnTratarCOFINSST(pszImpostoCOFINSST, pszPropriedades);
                for (int i = 0; i < pszImpostoCOFINSST.length; i++) {
                    if (!fnTaVazio(pszImpostoCOFINSST[i])) {
                        ListaImpostos.add(pszImpostoCOFINSST[i]);
                    }
                }
            }

            for (int iCont = 0; iCont < 11; iCont++) {
                pszValores[iCont] = fnTratarCaracteresEspeciais(pszValores[iCont], 1);
            }

            // Optional product fields are appended only when non-empty, after all tax entries.
            if(!fnTaVazio(pszcEAN)){ ListaImpostos.add("pszcEAN" + D_CERQUILHA + pszcEAN); }
            if(!fnTaVazio(pszcBarra)){ ListaImpostos.add("pszcBarra" + D_CERQUILHA + pszcBarra); }
            if(!fnTaVazio(pszcEANTrib)){ ListaImpostos.add("pszcEANTrib" + D_CERQUILHA + pszcEANTrib); }
            if(!fnTaVazio(pszcBarraTrib)){ ListaImpostos.add("pszcBarraTrib" + D_CERQUILHA + pszcBarraTrib); }
            if(!fnTaVazio(pszxPed)){ ListaImpostos.add("pszxPed" + D_CERQUILHA + pszxPed); }
            if(!fnTaVazio(psznItemPed)){ ListaImpostos.add("psznItemPed" + D_CERQUILHA + psznItemPed); }
            if(!fnTaVazio(pszvFrete)){ ListaImpostos.add("pszvFrete" + D_CERQUILHA + pszvFrete); }
            if(!fnTaVazio(pszindEscala)){ ListaImpostos.add("pszindEscala" + D_CERQUILHA + pszindEscala); }
            if(!fnTaVazio(pszCNPJFab)){ ListaImpostos.add("pszCNPJFab" + D_CERQUILHA + pszCNPJFab); }
            if(!fnTaVazio(pszcBenef)){ ListaImpostos.add("pszcBenef" + D_CERQUILHA + pszcBenef); }
            if(!fnTaVazio(pszuTrib)){ ListaImpostos.add("pszuTrib" + D_CERQUILHA + pszuTrib); }
            if(!fnTaVazio(pszqTrib)){ ListaImpostos.add("pszqTrib" + D_CERQUILHA + pszqTrib); }
            if(!fnTaVazio(pszvUnTrib)){ ListaImpostos.add("pszvUnTrib" + D_CERQUILHA + pszvUnTrib); }


            pszPropriedades = ListaImpostos.toArray(new String[ListaImpostos.size()]);

            // The persistence result replaces iRetorno and becomes the method's return value.
            iRetorno = objPersistenciaAuxiliar.fnGerarPersistencia(pszPropriedades, 2, context);

            // This runs after persistence whatever value iRetorno holds.
            fnLimparPropriedadesVenda();

            //Valor do Item
            dValorItem = Double.valueOf(pszValores[11]) + Double.valueOf(pszValores[4]) - Double.valueOf(pszValores[3]);

            setInfoEstendida(1, getContadorItens2String());
            // This stores the caller's original type string, not the converted discount value.
            setInfoEstendida(2, pszTipoDescAcresc);
            setInfoEstendida(3, fnFormatarValor("%.2f", dValorItem));

        } catch (TelleviaException oException) {
            throw oException;
        }

        // The note state is set to "2" only when no exception was thrown above.
        RegAlterarValor("CONFIGURACAO\\EstadoCFe", "2", 1, context);

        return iRetorno;
    }

}
