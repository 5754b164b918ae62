package br.com.tellevia.framework.mobile.gne.nfce;

import android.content.Context;
import br.com.tellevia.framework.mobile.gne.Utils;
import java.util.HashMap;

/**
 * Builds tax vectors for NFC-e items. Every entry is a tag name joined to its value by
 * D_CERQUILHA, and each method emits its tags at fixed positions.
 */
public class NFCe extends Utils {

    private Context context;

    /**
     * COFINS by rate. Every product and rate field read here must be numeric, or Double.valueOf
     * throws.
     */
    private String[] fnTratarCOFINSAliq(String[] vetorPISCOFINS, String[] vetorProduto) {
        String pszPrecoUnitario, pszQuantidade, pszvDesc, pszvOutr, pszvBC, pszpCOFINS;
        double db_PrecoUnitario, db_Quantidade, db_vDesc, db_vOutr, db_vBC, db_pALIQCOFINS, db_vCOFINS;
        
        String[] vetorCOFINS = new String[5];

        pszPrecoUnitario = procurarTagPersistencia("pszPrecoUnitario", vetorProduto);
        db_PrecoUnitario = Double.valueOf(pszPrecoUnitario);

        pszQuantidade = procurarTagPersistencia("pszQuantidade", vetorProduto);
        db_Quantidade = Double.valueOf(pszQuantidade);

        pszvDesc = procurarTagPersistencia("pszvDesc", vetorProduto);
        db_vDesc = Double.valueOf(pszvDesc);

        pszvOutr = procurarTagPersistencia("pszvOutr", vetorProduto);
        db_vOutr = Double.valueOf(pszvOutr);

        pszvBC = procurarTagPersistencia("pszvBC", vetorPISCOFINS);
        if (!fnTaVazio(pszvBC)) {
            db_vBC = Double.valueOf(pszvBC);
        } else {
            // When no base is given, it is derived from the product as price times quantity plus
            // other charges minus discount. Example: 10.00 * 3 + 2.00 - 1.50 = 30.50. pszvDesc and
            // pszvOutr must be numeric, since an empty string makes Double.valueOf throw.
            db_vBC = (db_PrecoUnitario * db_Quantidade) + db_vOutr - db_vDesc;
            db_vBC = arredondarTruncar(db_vBC, 2, context);
        }

        pszpCOFINS = procurarTagPersistencia("pszpCOFINS", vetorPISCOFINS);
        db_pALIQCOFINS = Double.valueOf(pszpCOFINS);

        // Rates of 1 or more are read as percentages and rates under 1 as fractions. Both 7.6 and
        // 0.076 on a base of 100.00 give 7.60. A value under 1 is always taken as a fraction, so
        // 0.65 gives 65% of the base.
        if (db_pALIQCOFINS >= 1) //Caso a aliquota seja maior ou igual a 1, vem em percentual
        {
            db_vCOFINS = ((db_pALIQCOFINS / 100) * db_vBC);
            db_vCOFINS = arredondarTruncar(db_vCOFINS, 2, context);
        } else {
            db_vCOFINS = (db_vBC * db_pALIQCOFINS);
            db_vCOFINS = arredondarTruncar(db_vCOFINS, 2, context);
        }

        // Position 0 repeats the first entry of the input vector unchanged. The same applies in
        // every method of this class.
        vetorCOFINS[0] = vetorPISCOFINS[0];
        vetorCOFINS[1] = "COFINSCST" + D_CERQUILHA + procurarTagPersistencia("pszCST", vetorPISCOFINS);
        vetorCOFINS[2] = "COFINSvBC" + D_CERQUILHA + fnFormatarValor("%.2f", db_vBC);
        vetorCOFINS[3] = "COFINSpCOFINS" + D_CERQUILHA + fnFormatarValor("%.4f", db_pALIQCOFINS);
        vetorCOFINS[4] = "COFINSvCOFINS" + D_CERQUILHA + fnFormatarValor("%.2f", db_vCOFINS);

        return vetorCOFINS;
    }

    private String[] fnTratarCOFINSQtde(String[] vetorPISCOFINS, String[] vetorProduto) {
        String pszvAliqProd, pszQuantidade;
        double db_vAliqProd, db_QTDCOFINS, db_vCOFINS;
        
        String[] vetorCOFINS = new String[5];

        pszvAliqProd = procurarTagPersistencia("pszvAliqProd", vetorPISCOFINS);
        pszQuantidade = procurarTagPersistencia("pszQuantidade", vetorProduto);
        db_vAliqProd = Double.valueOf(pszvAliqProd);
        db_QTDCOFINS = Double.valueOf(pszQuantidade);
        // The tax is the per-unit amount times the quantity. Example: 0.1234 * 3 = 0.3702, which
        // becomes 0.37 after two-decimal rounding.
        db_vCOFINS = (db_vAliqProd * db_QTDCOFINS);

        db_vCOFINS = arredondarTruncar(db_vCOFINS, 2, context);

        vetorCOFINS[0] = vetorPISCOFINS[0];
        vetorCOFINS[1] = "COFINSCST" + D_CERQUILHA + procurarTagPersistencia("pszCST", vetorPISCOFINS);
        // Quantity and per-unit amount are emitted exactly as received, without reformatting.
        vetorCOFINS[2] = "COFINSqBCProd" + D_CERQUILHA + pszQuantidade;
        vetorCOFINS[3] = "COFINSvAliqProd" + D_CERQUILHA + pszvAliqProd;
        vetorCOFINS[4] = "COFINSvCOFINS" + D_CERQUILHA + fnFormatarValor("%.2f", db_vCOFINS);

        return vetorCOFINS;
    }

    /**
     * Non-taxed COFINS carries only the header and the CST.
     */
    private String[] fnTratarCOFINSNT(String[] vetorPISCOFINS, String[] vetorProduto) {
        String[] vetorCOFINS = new String[2];

        vetorCOFINS[0] = vetorPISCOFINS[0];
        vetorCOFINS[1] = "COFINSCST" + D_CERQUILHA + procurarTagPersistencia("pszCST", vetorPISCOFINS);

        return vetorCOFINS;
    }

    private String[] fnTratarCOFINSOutr(String[] vetorPISCOFINS, String[] vetorProduto) {
        String pszPrecoUnitario, pszQuantidade, pszvDesc, pszvOutr, pszvBC, pszpCOFINS, pszvAliqProd;
        double db_PrecoUnitario, db_Quantidade, db_vDesc, db_vOutr, db_vBC, db_pALIQCOFINS, db_vCOFINS, db_vAliqProd;
        
        String[] vetorCOFINS = new String[7];

        vetorCOFINS[0] = vetorPISCOFINS[0];
        vetorCOFINS[1] = "COFINSCST" + D_CERQUILHA + procurarTagPersistencia("pszCST", vetorPISCOFINS);

        pszpCOFINS = procurarTagPersistencia("pszpCOFINS", vetorPISCOFINS);
        // An empty pszpCOFINS selects the quantity-based calculation. The fields of the branch not
        // taken are still emitted, as tag and separator with no value, so the array keeps all
        // seven positions.
        if (!fnTaVazio(pszpCOFINS)) {
            pszvBC = procurarTagPersistencia("pszvBC", vetorPISCOFINS);

            if (!fnTaVazio(pszvBC)) {
                db_vBC = Double.valueOf(pszvBC);
            } else {
                pszPrecoUnitario = procurarTagPersistencia("pszPrecoUnitario", vetorProduto);
                db_PrecoUnitario = Double.valueOf(pszPrecoUnitario);

                pszQuantidade = procurarTagPersistencia("pszQuantidade", vetorProduto);
                db_Quantidade = Double.valueOf(pszQuantidade);

                pszvDesc = procurarTagPersistencia("pszvDesc", vetorProduto);
                db_vDesc = Double.valueOf(pszvDesc);

                pszvOutr = procurarTagPersistencia("pszvOutr", vetorProduto);
                db_vOutr = Double.valueOf(pszvOutr);

                db_vBC = (db_PrecoUnitario * db_Quantidade) + db_vOutr - db_vDesc;
                db_vBC = arredondarTruncar(db_vBC, 2, context);
            }

            db_pALIQCOFINS = Double.valueOf(pszpCOFINS);

            if (db_pALIQCOFINS >= 1) //Caso a aliquota seja maior ou igual a 1, vem em percentual
            {
                db_vCOFINS = db_vBC * (db_pALIQCOFINS / 100);
                db_vCOFINS = arredondarTruncar(db_vCOFINS, 2, context);
            } else {
                db_vCOFINS = db_vBC * db_pALIQCOFINS;
                db_vCOFINS = arredondarTruncar(db_vCOFINS, 2, context);
            }
            vetorCOFINS[2] = "COFINSvBC" + D_CERQUILHA + fnFormatarValor("%.2f", db_vBC);
            vetorCOFINS[3] = "COFINSpCOFINS" + D_CERQUILHA + fnFormatarValor("%.4f", db_pALIQCOFINS);
            vetorCOFINS[4] = "COFINSqBCProd" + D_CERQUILHA;
            // The quantity fields are left empty because the rate-based branch fills the base and
            // rate instead.
            vetorCOFINS[5] = "COFINSvAliqProd" + D_CERQUILHA;
        } else {
            pszvAliqProd = procurarTagPersistencia("pszvAliqProd", vetorPISCOFINS);

            pszQuantidade = procurarTagPersistencia("pszQuantidade", vetorProduto);

            db_vAliqProd = Double.valueOf(pszvAliqProd);
            db_Quantidade = Double.valueOf(pszQuantidade);
            db_vCOFINS = db_Quantidade * db_vAliqProd;

            db_vCOFINS = arredondarTruncar(db_vCOFINS, 2, context);
            vetorCOFINS[2] = "COFINSvBC" + D_CERQUILHA;
            vetorCOFINS[3] = "COFINSpCOFINS" + D_CERQUILHA;
            vetorCOFINS[4] = "COFINSqBCProd" + D_CERQUILHA + pszQuantidade;
            vetorCOFINS[5] = "COFINSvAliqProd" + D_CERQUILHA + pszvAliqProd;
        }

        vetorCOFINS[6] = "COFINSvCOFINS" + D_CERQUILHA + fnFormatarValor("%.2f", db_vCOFINS);

        return vetorCOFINS;
    }

    /**
     * COFINS ST has no CST entry. Position 1 is the base, and either the rate fields or the
     * quantity fields are filled, depending on pszpCOFINS.
     */
    private String[] fnTratarCOFINSST(String[] vetorPISCOFINS, String[] vetorProduto) {
        String pszPrecoUnitario, pszQuantidade, pszvDesc, pszvOutr;
        String pszvAliqProd, pszpCOFINS;
        double db_PrecoUnitario, db_Quantidade, db_vDesc, db_vOutr, db_vBC;
        double db_vAliqProd, db_pALIQCOFINS, db_vCOFINS;
        
        String[] vetorCOFINS = new String[6];

        pszQuantidade = procurarTagPersistencia("pszQuantidade", vetorProduto);
        db_Quantidade = Double.valueOf(pszQuantidade);

        vetorCOFINS[0] = vetorPISCOFINS[0];

        pszpCOFINS = procurarTagPersistencia("pszpCOFINS", vetorPISCOFINS);
        if (!fnTaVazio(pszpCOFINS)) {
            pszPrecoUnitario = procurarTagPersistencia("pszPrecoUnitario", vetorProduto);
            db_PrecoUnitario = Double.valueOf(pszPrecoUnitario);

            pszvDesc = procurarTagPersistencia("pszvDesc", vetorProduto);
            db_vDesc = Double.valueOf(pszvDesc);

            pszvOutr = procurarTagPersistencia("pszvOutr", vetorProduto);
            db_vOutr = Double.valueOf(pszvOutr);

            db_pALIQCOFINS = Double.valueOf(pszpCOFINS);

            // ST never reads pszvBC. Its base is always derived from the product fields.
            db_vBC = (db_PrecoUnitario * db_Quantidade) + db_vOutr - db_vDesc;
            db_vBC = arredondarTruncar(db_vBC, 2, context);

            if (db_pALIQCOFINS >= 1)
            {
                db_vCOFINS = db_vBC * (db_pALIQCOFINS / 100);
                db_vCOFINS = arredondarTruncar(db_vCOFINS, 2, context);
            } else {
                db_vCOFINS = db_vBC * db_pALIQCOFINS;
                db_vCOFINS = arredondarTruncar(db_vCOFINS, 2, context);
            }
            vetorCOFINS[1] = "COFINSSTvBC" + D_CERQUILHA + fnFormatarValor("%.2f", db_vBC);
            vetorCOFINS[2] = "COFINSSTpCOFINS" + D_CERQUILHA + fnFormatarValor("%.2f", db_pALIQCOFINS);
            vetorCOFINS[3] = "COFINSSTqBCProd" + D_CERQUILHA;
            vetorCOFINS[4] = "COFINSSTvAliqProd" + D_CERQUILHA;
        }
        else
        {
            pszvAliqProd = procurarTagPersistencia("pszvAliqProd", vetorPISCOFINS);
            db_vAliqProd = Double.valueOf(pszvAliqProd);
            db_vCOFINS = db_Quantidade * db_vAliqProd;
            db_vCOFINS = arredondarTruncar(db_vCOFINS, 2, context);

            vetorCOFINS[1] = "COFINSSTvBC" + D_CERQUILHA;
            vetorCOFINS[2] = "COFINSSTpCOFINS" + D_CERQUILHA;
            // In ST the quantity is reformatted to four decimals, whereas fnTratarCOFINSQtde
            // copies the quantity string as given.
            vetorCOFINS[3] = "COFINSSTqBCProd" + D_CERQUILHA + fnFormatarValor("%.4f", db_Quantidade);
            vetorCOFINS[4] = "COFINSSTvAliqProd" + D_CERQUILHA + fnFormatarValor("%.4f", db_vAliqProd);
        }

        vetorCOFINS[5] = "COFINSSTvCOFINS" + D_CERQUILHA + fnFormatarValor("%.2f", db_vCOFINS);

        return vetorCOFINS;
    }

    /**
     * Only the header and the CST are emitted.
     */
    private String[] fnTratarCOFINSSN(String[] vetorPISCOFINS, String[] vetorProduto) {
        String[] vetorCOFINS = new String[2];

        vetorCOFINS[0] = vetorPISCOFINS[0];
        vetorCOFINS[1] = "COFINSCST" + D_CERQUILHA + procurarTagPersistencia("pszCST", vetorPISCOFINS);

        return vetorCOFINS;
    }

    /**
     * Any value other than "ISSQN" yields null, and callers must expect it.
     */
    private String[] fnTratarImpostoISS(String[] vetorISSQN, String[] vetorProduto) {
        String pszImpostoISS;
        String[] pszISS;

        pszImpostoISS = procurarTagPersistencia("pszImpostoISS", vetorISSQN);
        if (pszImpostoISS.equals("ISSQN")) {
            pszISS = fnTratarISSQN(vetorISSQN, vetorProduto);
        } else {
            pszISS = null;
        }

        return pszISS;
    }

    /**
     * Builds the 17 ISSQN positions. The base is always derived from the product and never read
     * from vetorISSQN.
     */
    private String[] fnTratarISSQN(String[] vetorISSQN, String[] vetorProduto) {
        String pszVBC, pszVAliq, pszAliquotaISS, pszvISS;
        String pszvDeducao, pszvOutro, pszvDescIncond, pszvDescCond, pszvISSRet;
        String pszPrecoUnitario, pszQuantidade, pszvDesc, pszvOutr;
        double db_vAux, db_vAux2, db_vAux3;
        double db_vDeducao, db_vOutro, db_vDescIncond, db_vDescCond, db_vISSRet, db_PrecoUnitario;
        double db_Quantidade, db_vDesc, db_vOutr;
        
        String[] vetorISS = new String[17];

        pszPrecoUnitario = procurarTagPersistencia("pszPrecoUnitario", vetorProduto);
        pszQuantidade = procurarTagPersistencia("pszQuantidade", vetorProduto);
        pszvDesc = procurarTagPersistencia("pszvDesc", vetorProduto);
        pszvOutr = procurarTagPersistencia("pszvOutr", vetorProduto);

        db_PrecoUnitario = Double.valueOf(pszPrecoUnitario);
        db_Quantidade = Double.valueOf(pszQuantidade);
        db_vDesc = Double.valueOf(pszvDesc);
        db_vOutr = Double.valueOf(pszvOutr);

        db_vAux = (db_PrecoUnitario * db_Quantidade) + db_vOutr - db_vDesc;

        db_vAux = arredondarTruncar(db_vAux, 2, context);

        vetorISS[0] = vetorISSQN[0];

        pszVBC = fnFormatarValor("%.2f", db_vAux);
        vetorISS[1] = "ISSQNvBC" + D_CERQUILHA + pszVBC; //BaseISS

        pszAliquotaISS = procurarTagPersistencia("pszvAliq", vetorISSQN);
        db_vAux2 = Double.valueOf(pszAliquotaISS);
        pszVAliq = fnFormatarValor("%.4f", db_vAux2);
        vetorISS[2] = "ISSQNvAliq" + D_CERQUILHA + pszVAliq;

        // The rate is turned into a fraction and cut to two decimals before it is applied, unlike
        // the COFINS paths, which keep the full rate. So 2.5 becomes 0.025 and then 0.02 or 0.03,
        // depending on the mode arredondarTruncar uses. On a base of 100.00 that gives 2.00 or
        // 3.00, never 2.50.
        db_vAux3 = (arredondarTruncar(db_vAux2 / 100, 2, context)) * db_vAux;

        db_vAux3 = arredondarTruncar(db_vAux3, 2, context);

        pszvISS = fnFormatarValor("%.2f", db_vAux3);

        vetorISS[3] = "ISSQNvISSQN" + D_CERQUILHA + pszvISS;

        vetorISS[4] = "ISSQNcMunFG" + D_CERQUILHA + procurarTagPersistencia("pszcMunFG", vetorISSQN);
        vetorISS[5] = "ISSQNcListServ" + D_CERQUILHA + procurarTagPersistencia("pszcListServ", vetorISSQN);

        pszvDeducao = procurarTagPersistencia("pszvDeducao", vetorISSQN);
        // Optional amounts are reformatted to two decimals when present. When absent they are
        // emitted with an empty value, so each field keeps its position.
        if (!fnTaVazio(pszvDeducao)) {
            db_vDeducao = Double.valueOf(pszvDeducao);
            pszvDeducao = fnFormatarValor("%.2f", db_vDeducao);
            vetorISS[6] = "ISSQNvDeducao" + D_CERQUILHA + pszvDeducao;
        } else {
            vetorISS[6] = "ISSQNvDeducao" + D_CERQUILHA;
        }

        pszvOutro = procurarTagPersistencia("pszvOutro", vetorISSQN);
        if (!fnTaVazio(pszvOutro)) {
            db_vOutro = Double.valueOf(pszvOutro);
            pszvOutro = fnFormatarValor("%.2f", db_vOutro);
            vetorISS[7] = "ISSQNvOutro" + D_CERQUILHA + pszvOutro;
        } else {
            vetorISS[7] = "ISSQNvOutro" + D_CERQUILHA;
        }

        pszvDescIncond = procurarTagPersistencia("pszvDescIncond", vetorISSQN);
        if (!fnTaVazio(pszvDescIncond)) {
            db_vDescIncond = Double.valueOf(pszvDescIncond);
            pszvDescIncond = fnFormatarValor("%.2f", db_vDescIncond);
            vetorISS[8] = "ISSQNvDescIncond" + D_CERQUILHA + pszvDescIncond;
        } else {
            vetorISS[8] = "ISSQNvDescIncond" + D_CERQUILHA;
        }

        pszvDescCond = procurarTagPersistencia("pszvDescCond", vetorISSQN);
        if (!fnTaVazio(pszvDescCond)) {
            db_vDescCond = Double.valueOf(pszvDescCond);
            pszvDescCond = fnFormatarValor("%.2f", db_vDescCond);
            vetorISS[9] = "ISSQNvDescCond" + D_CERQUILHA + pszvDescCond;
        } else {
            vetorISS[9] = "ISSQNvDescCond" + D_CERQUILHA;
        }

        pszvISSRet = procurarTagPersistencia("pszvISSRet", vetorISSQN);
        if (!fnTaVazio(pszvISSRet)) {
            db_vISSRet = Double.valueOf(pszvISSRet);
            pszvISSRet = fnFormatarValor("%.2f", db_vISSRet);
            vetorISS[10] = "ISSQNvISSRet" + D_CERQUILHA + pszvISSRet;
        } else {
            vetorISS[10] = "ISSQNvISSRet" + D_CERQUILHA;
        }

        vetorISS[11] = "ISSQNindISS" + D_CERQUILHA + procurarTagPersistencia("pszindISS", vetorISSQN);
        vetorISS[12] = "ISSQNcServico" + D_CERQUILHA + procurarTagPersistencia("pszcServico", vetorISSQN);
        vetorISS[13] = "ISSQNcMun" + D_CERQUILHA + procurarTagPersistencia("pszcMun", vetorISSQN);
        vetorISS[14] = "ISSQNcPais" + D_CERQUILHA + procurarTagPersistencia("pszcPais", vetorISSQN);
        vetorISS[15] = "ISSQNnProcesso" + D_CERQUILHA + procurarTagPersistencia("psznProcesso", vetorISSQN);
        vetorISS[16] = "ISSQNindIncentivo" + D_CERQUILHA + procurarTagPersistencia("pszindIncentivo", vetorISSQN);

        return vetorISS;
    }

    /**
     * Builds the 19 fuel positions. The optional numeric fields are reformatted to four decimals
     * when present and left empty when absent.
     */
    private String[] fnTratarImpostoCombustivel(String[] vetorCombustivel, String[] vetorProdutos) {
        String pszpMixGN, pszqTemp, pszvAliqProd, pszvCIDE;

        String pszUsoFuturo;

        String pszQuantidade;
        double db_pMixGN, db_qTemp, db_Quantidade, db_vAliqProd, db_vCIDE;

        String[] vetorCOMB = new String[19];

        pszQuantidade = procurarTagPersistencia("pszQuantidade", vetorProdutos);
        db_Quantidade = Double.valueOf(pszQuantidade);

        vetorCOMB[0] = vetorCombustivel[0];
        vetorCOMB[1] = "COMBcProdANP" + D_CERQUILHA + procurarTagPersistencia("pszcProdANP", vetorCombustivel);

        pszpMixGN = procurarTagPersistencia("pszpMixGN", vetorCombustivel);
        if(!fnTaVazio(pszpMixGN))
        {
            db_pMixGN = Double.valueOf(pszpMixGN);
            pszpMixGN = fnFormatarValor("%.4f", db_pMixGN);
            vetorCOMB[2] = "COMBpMixGN" + D_CERQUILHA + pszpMixGN;
        }
        else
        {
            vetorCOMB[2] = "COMBpMixGN" + D_CERQUILHA;
        }

        vetorCOMB[3] = "COMBCODIF" + D_CERQUILHA + procurarTagPersistencia("pszCODIF", vetorCombustivel);

        pszqTemp = procurarTagPersistencia("pszqTemp", vetorCombustivel);
        if(!fnTaVazio(pszqTemp))
        {
            db_qTemp = Double.valueOf(pszqTemp);
            pszqTemp = fnFormatarValor("%.4f", db_qTemp);
            vetorCOMB[4] = "COMBqTemp" + D_CERQUILHA + pszqTemp;
        }
        else
        {
            vetorCOMB[4] = "COMBqTemp" + D_CERQUILHA;
        }

        vetorCOMB[5] = "COMBUFCons" + D_CERQUILHA + procurarTagPersistencia("pszUFCons", vetorCombustivel);
        // É automaticamente preenchido como Quantidade dos Produtos
        vetorCOMB[6] = "COMBqBCProd" + D_CERQUILHA + fnFormatarValor("%.2f", db_Quantidade);

        pszvAliqProd = procurarTagPersistencia("pszvAliqProd", vetorCombustivel);
        if(!fnTaVazio(pszvAliqProd))
        {
            db_vAliqProd = Double.valueOf(pszvAliqProd);
            pszvAliqProd = fnFormatarValor("%.4f", db_vAliqProd);
            vetorCOMB[7] = "COMBvAliqProd" + D_CERQUILHA + pszvAliqProd;
        }
        else
        {
            vetorCOMB[7] = "COMBvAliqProd" + D_CERQUILHA;
        }

        pszvCIDE = procurarTagPersistencia("pszvCIDE", vetorCombustivel);
        if(!fnTaVazio(pszvCIDE))
        {
            db_vCIDE = Double.valueOf(pszvCIDE);
            pszvCIDE = fnFormatarValor("%.4f", db_vCIDE);
            vetorCOMB[8] = "COMBvCIDE" + D_CERQUILHA + pszvCIDE;
        }
        else
        {
            vetorCOMB[8] = "COMBvCIDE" + D_CERQUILHA;
        }

        vetorCOMB[9] = "COMBnBico" + D_CERQUILHA + procurarTagPersistencia("psznBico", vetorCombustivel);
        vetorCOMB[10] = "COMBnBomba" + D_CERQUILHA + procurarTagPersistencia("psznBomba", vetorCombustivel);
        vetorCOMB[11] = "COMBnTanque" + D_CERQUILHA + procurarTagPersistencia("psznTanque", vetorCombustivel);
        vetorCOMB[12] = "COMBvEncInicial" + D_CERQUILHA + procurarTagPersistencia("pszvEncInicial", vetorCombustivel);
        vetorCOMB[13] = "COMBvEncFinal" + D_CERQUILHA + procurarTagPersistencia("pszvEncFinal", vetorCombustivel);

        // parseInt throws when VersaoNT is empty or not numeric. At 400 or above, positions 14 to
        // 18 are filled. Metaparameters in pszUsoFuturo take priority over the PROD\COMB
        // configuration.
        int iVersaoNT = Integer.parseInt(pesquisarValor("CONFIGURACAO\\NT\\VersaoNT", 1, context));
        if(iVersaoNT >= 400)
        {
            pszUsoFuturo = procurarTagPersistencia("pszUsoFuturo", vetorCombustivel);
            if (!fnTaVazio(pszUsoFuturo)) {
                vetorCOMB[14] = "COMBdescANP" + D_CERQUILHA + fnRetornarMetaparametro(pszUsoFuturo, "descANP");
                vetorCOMB[15] = "COMBpGLP" + D_CERQUILHA + fnRetornarMetaparametro(pszUsoFuturo, "pGLP");
                vetorCOMB[16] = "COMBpGNn" + D_CERQUILHA + fnRetornarMetaparametro(pszUsoFuturo, "pGNn");
                vetorCOMB[17] = "COMBpGNi" + D_CERQUILHA + fnRetornarMetaparametro(pszUsoFuturo, "pGNi");
                vetorCOMB[18] = "COMBvPart" + D_CERQUILHA + fnRetornarMetaparametro(pszUsoFuturo, "vPart");
            } else {
                vetorCOMB[14] = "COMBdescANP" + D_CERQUILHA + pesquisarValor("PROD\\COMB\\descANP", 1, context);
                vetorCOMB[15] = "COMBpGLP" + D_CERQUILHA + pesquisarValor("PROD\\COMB\\pGLP", 1, context);
                vetorCOMB[16] = "COMBpGNn" + D_CERQUILHA + pesquisarValor("PROD\\COMB\\pGNn", 1, context);
                vetorCOMB[17] = "COMBpGNi" + D_CERQUILHA + pesquisarValor("PROD\\COMB\\pGNi", 1, context);
                vetorCOMB[18] = "COMBvPart" + D_CERQUILHA + pesquisarValor("PROD\\COMB\\vPart", 1, context);
            }
        }else{
            vetorCOMB[14] = "COMBdescANP" + D_CERQUILHA;
            vetorCOMB[15] = "COMBpGLP" + D_CERQUILHA;
            vetorCOMB[16] = "COMBpGNn" + D_CERQUILHA;
            vetorCOMB[17] = "COMBpGNi" + D_CERQUILHA;
            vetorCOMB[18] = "COMBvPart" + D_CERQUILHA;
        }
        return vetorCOMB;
    }

    /**
     * Builds the law-of-tax vector for one NCM. The column names come from configuration split on
     * ';', and rates the table lacks become empty strings.
     */
    private String[] fnTratarTagLeiImposto(String ncm)
    {
        HashMap<String, String> infoNCM;
        String [][] tabelaNCM = fnTratarTabelaNCM();
        String nomeColunasArquivoBD[] = pesquisarValor("NFCE\\LEIDOIMPOSTO\\ColunasArquivo", 1, context).split(";");

        String pszAliqNac;
        String pszAliqImp;
        String pszAliqEst;
        String pszAliqMun;

        infoNCM = retInfoNcm (ncm, tabelaNCM, nomeColunasArquivoBD);
        pszAliqNac = infoNCM.get("ALIQNAC");
        if ( (fnTaVazio(pszAliqNac)) )
        {
            pszAliqNac = "";
        }

        pszAliqImp = infoNCM.get("ALIQIMP");
        if ( (fnTaVazio(pszAliqImp)) )
        {
            pszAliqImp = "";
        }

        pszAliqEst = infoNCM.get("ALIQEST");
        if ( (fnTaVazio(pszAliqEst)) )
        {
            pszAliqEst = "";
        }

        pszAliqMun = infoNCM.get("ALIQMUN");
        if ( (fnTaVazio(pszAliqMun)) )
        {
            pszAliqMun = "";
        }


        String[] vetorProcessado = new String[7];
        vetorProcessado[0] = "pszNCM" + D_CERQUILHA + ncm;
        // Ex is always emitted empty and Tipo always as 0.
        vetorProcessado[1] = "pszEx" + D_CERQUILHA;
        vetorProcessado[2] = "pszTipo" + D_CERQUILHA + "0";
        vetorProcessado[3] = "pszNacionalFed" + D_CERQUILHA + pszAliqNac;
        vetorProcessado[4] = "pszImportadoFed" + D_CERQUILHA + pszAliqImp;
        vetorProcessado[5] = "pszEstadual" + D_CERQUILHA + pszAliqEst;
        vetorProcessado[6] = "pszMun" + D_CERQUILHA + pszAliqMun;

        return  vetorProcessado;
    }

    private String[] fnTratarImpostoLei(String[] vetorLei, String[] vetorProduto)
    {
        String pszPrecoUnitario, pszQuantidade, pszvDesc, pszvOutr;
        double db_PrecoUnitario, db_Quantidade, db_vDesc, db_vOutr, db_vBase,
                db_vFED, db_vEST, db_vMUN, db_TOTALIMP;

        String [] vetorProcessado = new String[6];

        // With no ICMS data there is no origin to choose a federal rate, so an array of six nulls
        // is returned.
        if (getImpostoICMS() == null)
        {
            return vetorProcessado;
        }

        String pszOrig = procurarTagPersistencia("pszOrig", getImpostoICMS());

        String pszNFed = procurarTagPersistencia("pszNacionalFed", vetorLei);
        String pszIFed = procurarTagPersistencia("pszImportadoFed", vetorLei);
        String pszEst = procurarTagPersistencia("pszEstadual", vetorLei);
        String pszMun = procurarTagPersistencia("pszMun", vetorLei);

        // When both federal rates are empty nothing is computed, and the returned array keeps six
        // null entries.
        if( (fnTaVazio(pszNFed)) && (fnTaVazio(pszIFed)) )
        {
            //Nada vai para o xml
        }
        else
        {
            pszPrecoUnitario = procurarTagPersistencia("pszPrecoUnitario", vetorProduto);
            db_PrecoUnitario = Double.valueOf(pszPrecoUnitario);

            pszQuantidade = procurarTagPersistencia("pszQuantidade", vetorProduto);
            db_Quantidade = Double.valueOf(pszQuantidade);

            pszvDesc = procurarTagPersistencia("pszvDesc", vetorProduto);
            db_vDesc = Double.valueOf(pszvDesc);

            pszvOutr = procurarTagPersistencia("pszvOutr", vetorProduto);
            db_vOutr = Double.valueOf(pszvOutr);

            db_vBase = (db_PrecoUnitario * db_Quantidade) + db_vOutr - db_vDesc;
            db_vBase = arredondarTruncar(db_vBase, 2, context);

            // Origens 0, 3, 4 e 5 usam a aliquota federal nacional; as demais, a de importados
            if ((pszOrig.trim().equals("0")) ||
                    (pszOrig.trim().equals("3")) ||
                    (pszOrig.trim().equals("4")) ||
                    (pszOrig.trim().equals("5")))
            {
                db_vFED = Double.valueOf(pszNFed);
            } else {
                db_vFED = Double.valueOf(pszIFed);
            }

            // Each share is the base times the rate over 100, rounded to two decimals. Example:
            // 30.50 * 10 / 100 = 3.05.
            db_vFED = ((db_vBase * (db_vFED / 100)));
            db_vFED = arredondarTruncar(db_vFED, 2, context);

            // pszEst is parsed without an emptiness check, so it must hold a number whenever a
            // federal rate is present.
            db_vEST = ((db_vBase * (Double.valueOf(pszEst) / 100)));
            db_vEST = arredondarTruncar(db_vEST, 2, context);

            String strCNPJ = pesquisarValor("EMIT\\IM", 1, context);

            // The municipal share is computed and added to the total only when EMIT\IM is set.
            // Otherwise it counts as 0.0. Example: base 30.50, federal 10 and state 18 give 3.05 +
            // 5.49 = 8.54.
            if(!fnTaVazio(strCNPJ))
            {
                db_vMUN = ((db_vBase * (Double.valueOf(pszMun) / 100)));
                db_vMUN = arredondarTruncar(db_vMUN, 2, context);
                db_TOTALIMP = db_vFED + db_vEST + db_vMUN;
            } else {
                db_vMUN = 0.0;
                db_TOTALIMP = db_vFED + db_vEST;
            }

            String uf_emitente = pesquisarValor("EMIT\\ENDEREMIT\\UF", 1, context);
            String strInfoAd = "Trib aprox R$: " + fnFormatarValor("%.2f", db_vFED) +" Federal, " + fnFormatarValor("%.2f", db_vEST) + " Estadual";
            if(!fnTaVazio(strCNPJ))
            {
                strInfoAd += " e " + fnFormatarValor("%.2f", db_vMUN) + " Municipal";
            }

            // The resulting text reads, for example, "Trib aprox R$: 3.05 Federal, 5.49 Estadual
            // Fonte: IBPT/SP".
            strInfoAd += " Fonte: IBPT/" + uf_emitente;

            vetorProcessado[0] = vetorLei[0];
            vetorProcessado[1] = "LeiImpostovTotTrib" + D_CERQUILHA + fnFormatarValor("%.2f", db_TOTALIMP);

            String strOpcInfoCompl = pesquisarValor("NFCE\\LEIDOIMPOSTO\\Habilitar", 1, context);
            // Only Habilitar values 2, 3 and 4 put the readable summary into infAdProd. Any other
            // value leaves that field empty, but vTotTrib is still filled.
            if(strOpcInfoCompl.equals("2") || strOpcInfoCompl.equals("3") || strOpcInfoCompl.equals("4"))
            {
                vetorProcessado[2] = "LeiImpostoinfAdProd" + D_CERQUILHA + strInfoAd;
            }
            else
            {
                vetorProcessado[2] = "LeiImpostoinfAdProd" + D_CERQUILHA;
            }

            // The federal rate reported here uses exact string comparison, so only origins 1 and 2
            // report the import rate.
            if( (pszOrig.equals("1")) || (pszOrig.equals("2")) )
            {
                vetorProcessado[3] = "LeiImpostoFederal" + D_CERQUILHA + pszIFed;
            } else {
                vetorProcessado[3] = "LeiImpostoFederal" + D_CERQUILHA + pszNFed;
            }

            // Entries 4 and 5 stay null when their rate is empty, so callers must allow nulls in
            // this array.
            if(!fnTaVazio(pszEst))
            {
                vetorProcessado[4] = "LeiImpostoEstadual" + D_CERQUILHA + pszEst;
            }

            if(!fnTaVazio(pszMun))
            {
                vetorProcessado[5] = "LeiImpostoMunicipal" + D_CERQUILHA + pszMun;
            }
        }

        return vetorProcessado;
    }
}
