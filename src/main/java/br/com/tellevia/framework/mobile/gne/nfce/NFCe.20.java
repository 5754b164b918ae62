package br.com.tellevia.framework.mobile.gne.nfce;

import android.content.Context;
import br.com.tellevia.framework.mobile.gne.PersistenciaAuxiliar;
import br.com.tellevia.framework.mobile.gne.Utils;
import java.util.HashMap;

public class NFCe extends Utils {

    private Context context;

    /**
     * Fills vTotTrib and infAdProd for one item. The approximate federal, state and municipal tax
     * comes from the NCM table when the item's NCM is found there, and from the item's leiImposto*
     * tags otherwise.
     */
    private String fnAtualizarLeiImposto(double dbValorItem, String nmValorNfce) {
        double dbVlFederal = 0,
                dbVlEstadual = 0,
                dbVlMunicipal = 0,
                dbVlTotalImposto = 0;
        String stRetornoXml = nmValorNfce;
        String stRetorno = "";
        String numInscMun;
        String[][] stTabelaNcm = fnTratarTabelaNCM();
        String nmColunasArquivo = pesquisarValor(
                "NFCE\\LEIDOIMPOSTO\\ColunasArquivo", 1, context);
        String nmNCM = PersistenciaAuxiliar.fnRetornarValorTagXML(nmValorNfce, "NCM");
        HashMap<String, String> record = retInfoNcm(nmNCM, stTabelaNcm, nmColunasArquivo.split(";"));

        if (!record.isEmpty()) {
            String originProd = PersistenciaAuxiliar.fnRetornarValorTagXML(nmValorNfce, "orig");
            // Origins 0, 3, 4 and 5 take the national rate (ALIQNAC) and every other origin takes
            // the import rate (ALIQIMP). The origin is trimmed, so " 0" still counts as national.
            // If the record lacks the chosen rate column or it is not numeric, Double.valueOf
            // throws.
            double dbAliqProduto = (originProd.trim().equals("0") || originProd.trim().equals("3") || originProd.trim().equals("4") || originProd.trim().equals("5"))
                    ? Double.valueOf(record.get("ALIQNAC")) : Double.valueOf(record.get("ALIQIMP"));
            double aliquotaEst = Double.valueOf(record.get("ALIQEST"));
            dbVlFederal = arredondarTruncar((dbAliqProduto / 100) * dbValorItem, 2, context);
            dbVlEstadual = arredondarTruncar((aliquotaEst / 100) * dbValorItem, 2, context);
            numInscMun = pesquisarValor("EMIT\\IM", 1, context);
            // The municipal amount is computed and added to the total only when the emitter has a
            // municipal registration (EMIT\IM).
            if (!fnTaVazio(numInscMun)) {
                double aliquotaMun = Double.valueOf(record.get("ALIQMUN"));
                dbVlMunicipal = arredondarTruncar(dbValorItem * (aliquotaMun / 100), 2, context);
                dbVlTotalImposto = dbVlFederal + dbVlEstadual + dbVlMunicipal;
            } else {
                dbVlTotalImposto = dbVlFederal + dbVlEstadual;
            }
        } else {
            // With no NCM record, the rates come from per-item tags in the XML. A missing or empty
            // tag counts as 0%. For example, leiImpostoFederal 13.45 on an item of 10.00 gives a
            // raw 1.345 before arredondarTruncar reduces it to two decimals.
            String dbPoFederal = PersistenciaAuxiliar.fnRetornarValorTagXML(nmValorNfce, "leiImpostoFederal");
            dbVlFederal = arredondarTruncar(((!fnTaVazio(dbPoFederal) ? Double.valueOf(dbPoFederal) : 0) / 100) * dbValorItem, 2, context);
            dbVlTotalImposto = dbVlFederal;
            // The rate tag is removed from the returned XML once it is read. The value is used as
            // a regex, so a '.' in the rate matches any character. An empty rate removes an empty
            // tag pair.
            stRetornoXml = stRetornoXml.replaceAll("<leiImpostoFederal>" + dbPoFederal + "</leiImpostoFederal>", "");

            String dbPoEstadual = PersistenciaAuxiliar.fnRetornarValorTagXML(stRetornoXml, "leiImpostoEstadual");
            dbVlEstadual = arredondarTruncar(((!fnTaVazio(dbPoEstadual) ? Double.valueOf(dbPoEstadual) : 0) / 100) * dbValorItem, 2, context);
            dbVlTotalImposto += dbVlEstadual;
            stRetornoXml = stRetornoXml.replaceAll("<leiImpostoEstadual>" + dbPoEstadual + "</leiImpostoEstadual>", "");

            String dbPoMunicipal = PersistenciaAuxiliar.fnRetornarValorTagXML(stRetornoXml, "leiImpostoMunicipal");
            dbVlMunicipal = arredondarTruncar(dbValorItem * ((!fnTaVazio(dbPoMunicipal) ? Double.valueOf(dbPoMunicipal) : 0) / 100), 2, context);
            dbVlTotalImposto += dbVlMunicipal;
            stRetornoXml = stRetornoXml.replaceAll("<leiImpostoMunicipal>" + dbPoMunicipal + "</leiImpostoMunicipal>", "");
            // Clearing the registration here keeps the municipal part out of the infAdProd text
            // below. The tag-based municipal value is still counted in the vTotTrib total.
            numInscMun = "";
        }
        String vTotTrib = PersistenciaAuxiliar.fnRetornarValorTagXML(stRetornoXml, "vTotTrib");
        if (!fnTaVazio(vTotTrib)) {
            stRetorno = PersistenciaAuxiliar.fnAlterarValorTagXML(stRetornoXml, "vTotTrib",
                    fnFormatarValor("%.2f", dbVlTotalImposto));
        }
        // stRetornoXml is replaced only when vTotTrib existed and was rewritten. Otherwise the
        // infAdProd step below works on the XML as stripped so far.
        if(!fnTaVazio(stRetorno)){
            stRetornoXml = stRetorno;
        }

        String infAdProd = PersistenciaAuxiliar.fnRetornarValorTagXML(stRetornoXml, "infAdProd");
        if (!fnTaVazio(infAdProd)) {
            String vlImpostos = "";
            String cdVlImpostos = "";
            // The approximate-tax text is built only when at least one part is positive. When all
            // three parts are zero, only the FCP summary (if any) is written to infAdProd.
            if (dbVlFederal > 0 ||
                    dbVlEstadual > 0 ||
                    dbVlMunicipal > 0) {
                vlImpostos = pesquisarValor("NFCE\\LEIDOIMPOSTO\\Habilitar", 1, context);
                // A Habilitar value of "0" or "1" suppresses the text. Any other value, including
                // an empty one, produces it.
                if (!vlImpostos.equals("0") && !vlImpostos.equals("1")) {
                    vlImpostos = "Trib aprox R$: " + fnFormatarValor("%.2f", dbVlFederal) + " Federal, " +
                            fnFormatarValor("%.2f", dbVlEstadual) + " Estadual";
                    String nmUF = pesquisarValor("EMIT\\ENDEREMIT\\UF", 1, context);
                    if (!fnTaVazio(numInscMun)) {
                        vlImpostos += " e " + fnFormatarValor("%.2f", dbVlMunicipal) + " Municipal Fonte: IBPT/" + nmUF;
                    } else {
                        vlImpostos += " Fonte: IBPT/" + nmUF;
                    }
                } else {
                    vlImpostos = "";
                }
            }

            // VersaoNT must be an integer. An empty or non-numeric setting makes Integer.parseInt
            // throw NumberFormatException. The FCP fields are read only from version 400 on.
            int iVersaoNT = Integer.parseInt(pesquisarValor("CONFIGURACAO\\NT\\VersaoNT", 1, context));
            if (iVersaoNT >= 400) {
                String dbBcFcp = PersistenciaAuxiliar.fnRetornarValorTagXML(stRetornoXml, "vBCFCP");
                if (!fnTaVazio(dbBcFcp)) {
                    cdVlImpostos = "vBCFCP: " + dbBcFcp;
                }

                String dbPFcp = PersistenciaAuxiliar.fnRetornarValorTagXML(stRetornoXml, "pFCP");
                if (!fnTaVazio(dbPFcp)) {
                    cdVlImpostos += " pFCP: " + dbPFcp;
                }

                String dbVFcp = PersistenciaAuxiliar.fnRetornarValorTagXML(stRetornoXml, "vFCP");
                if (!fnTaVazio(dbVFcp)) {
                    cdVlImpostos += " vFCP: " + dbVFcp;
                }

                dbBcFcp = PersistenciaAuxiliar.fnRetornarValorTagXML(stRetornoXml, "vBCFCPST");
                if (!fnTaVazio(dbBcFcp)) {
                    cdVlImpostos += " vBCFCPST: " + dbBcFcp;
                }


                dbPFcp = PersistenciaAuxiliar.fnRetornarValorTagXML(stRetornoXml, "pFCPST");
                if (!fnTaVazio(dbPFcp)) {
                    cdVlImpostos += " pFCPST: " + dbPFcp;
                }

                dbVFcp = PersistenciaAuxiliar.fnRetornarValorTagXML(stRetornoXml, "vFCPST");
                if (!fnTaVazio(dbVFcp)) {
                    cdVlImpostos += " vFCPST: " + dbVFcp;
                }

                // Each part is prefixed with a space, so the trim drops the leading space when
                // vBCFCP is absent.
                cdVlImpostos  =   cdVlImpostos.trim();
            }

            // The two texts are joined with "; " only when both are present. Otherwise the one
            // that exists is used alone.
            if (!fnTaVazio(vlImpostos)) {
                if (!fnTaVazio(cdVlImpostos)) {
                    vlImpostos += "; " + cdVlImpostos;
                }
            } else {
                if (!fnTaVazio(cdVlImpostos)) {
                    vlImpostos += cdVlImpostos;
                }
            }

            stRetorno = PersistenciaAuxiliar.fnAlterarValorTagXML(stRetornoXml, "infAdProd",
                    vlImpostos);
        }

        // The result is empty when the item has neither vTotTrib nor infAdProd. When infAdProd
        // exists, the result is the full XML with infAdProd rewritten.
        return stRetorno;
    }

    /**
     * ICMS 00 uses the full item value as the base. For example, pICMS 18 on 100.00 gives vBC
     * 100.00 and vICMS 18.00. pICMS must be present and numeric.
     */
    private String fnAtualizarICMS00(double dbValorItem, String nmValorNfce) {
        double dbVlICMS;
        String infAdProd;

        double dbPoIcms = Double.valueOf(fnRetornarValorTagXML(nmValorNfce, "pICMS"));
        dbVlICMS = arredondarTruncar((dbPoIcms / 100) * dbValorItem, 2, context);
        String vBC = fnFormatarValor("%.2f", dbValorItem),
                vICMS = fnFormatarValor("%.2f", dbVlICMS);
        infAdProd = fnAlterarValorTagXML(nmValorNfce, "vBC", vBC);
        infAdProd = fnAlterarValorTagXML(infAdProd, "vICMS", vICMS);

        /**
         * Aplica Fundo de Combate a Pobreza
         */
        int iVersaoNT = Integer.parseInt(pesquisarValor("CONFIGURACAO\\NT\\VersaoNT", 1, context));
        if (iVersaoNT >= 400) {
            double dbVFCP = 0;
            String pFCP = fnRetornarValorTagXML(nmValorNfce, "pFCP");
            // FCP is computed on the item value and written only when pFCP is present. For
            // example, 2% of 100.00 gives vFCP 2.00.
            if (!fnTaVazio(pFCP)) {
                dbVFCP = Double.valueOf(pFCP);
                dbVFCP = arredondarTruncar(dbValorItem * (dbVFCP / 100), 2, context);
                String vFCP = fnFormatarValor("%.2f", dbVFCP);
                infAdProd = fnAlterarValorTagXML(infAdProd, "vFCP", vFCP);
            }
        }

        return infAdProd;
    }

    /**
     * ICMS 10 writes the own ICMS on the full item value and the ST base and ST value. Without
     * pMVAST the ST base is 0. pICMSST must be numeric.
     */
    private String fnAtualizarICMS10(double dbValorItem, String nmValorNfce) {

        double dbVlICMS,
                dbVlbST,
                dbVlICMSSTRet;
        String infAdProd;

        Double aliq_icms_fornecido = Double.valueOf(fnRetornarValorTagXML(nmValorNfce, "pICMS"));
        dbVlICMS = arredondarTruncar((aliq_icms_fornecido / 100) * dbValorItem, 2, context);
        String pMVAST = fnRetornarValorTagXML(nmValorNfce, "pMVAST");
        if (!fnTaVazio(pMVAST)) {
            dbVlbST = Double.valueOf(pMVAST) * dbValorItem + dbValorItem;
        } else {
            dbVlbST = 0.0;
        }
        double dbPoICMSST = Double.valueOf(fnRetornarValorTagXML(nmValorNfce, "pICMSST"));
        dbVlICMSSTRet = arredondarTruncar((dbPoICMSST * dbVlbST) - dbValorItem, 2, context);

        String vBC = fnFormatarValor("%.2f", dbValorItem),
                vICMS = fnFormatarValor("%.2f", dbVlICMS);
        String vBCST = fnFormatarValor("%.2f", dbVlbST),
                vICMSST = fnFormatarValor("%.2f", dbVlICMSSTRet);
        infAdProd = fnAlterarValorTagXML(nmValorNfce, "vBC", vBC);
        infAdProd = fnAlterarValorTagXML(infAdProd, "vICMS", vICMS);
        infAdProd = fnAlterarValorTagXML(infAdProd, "vBCST", vBCST);
        infAdProd = fnAlterarValorTagXML(infAdProd, "vICMSST", vICMSST);


        /**
         * Aplica Fundo de Combate a Pobreza
         */
        int iVersaoNT = Integer.parseInt(pesquisarValor("CONFIGURACAO\\NT\\VersaoNT", 1, context));
        if (iVersaoNT >= 400) {
            double dbVFCP = 0.0;

            String pFCP = fnRetornarValorTagXML(nmValorNfce, "pFCP");
            if (!fnTaVazio(pFCP)) {
                dbVFCP = Double.valueOf(pFCP);
                dbVFCP = arredondarTruncar(dbValorItem * (dbVFCP / 100), 2, context);
                String vFCP     =  fnFormatarValor("%.2f", dbVFCP);
                // vBCFCP reuses the own ICMS base, and vBCFCPST reuses the ST base computed above.
                infAdProd = fnAlterarValorTagXML(infAdProd , "vBCFCP", vBC);
                infAdProd = fnAlterarValorTagXML(infAdProd , "vFCP", vFCP);
            }

            double dbVFCPST = 0.0;

            String pFCPST = fnRetornarValorTagXML(nmValorNfce, "pFCPST");
            if (!fnTaVazio(pFCPST)) {
                dbVFCPST = Double.valueOf(pFCPST);
                dbVFCPST = arredondarTruncar(dbVlbST * (dbVFCPST / 100), 2, context);
                String vFCPST     =  fnFormatarValor("%.2f", dbVFCPST);
                infAdProd = fnAlterarValorTagXML(infAdProd , "vBCFCPST", vBCST);
                infAdProd = fnAlterarValorTagXML(infAdProd , "vFCPST", vFCPST);
            }
        }

        return infAdProd;
    }

    /**
     * ICMS 20 reduces the base by pRedBC before applying pICMS. For example, 100.00 with pRedBC 40
     * gives base 60.00, and pICMS 18 then gives vICMS 10.80. pICMS is written back with two
     * decimals.
     */
    private String fnAtualizarICMS20(double dbValorItem, String nmValorNfce) {

        double dbVlBCICMS,
                dbVlICMS,
                dbPoRedICMSnormal = 0,
                dbPoICMSnormal = 0;
        String infAdProd;

        dbPoRedICMSnormal = Double.valueOf(fnRetornarValorTagXML(nmValorNfce, "pRedBC"));
        // Only the reduction is rounded, and that happens before it is subtracted, so the base
        // keeps the item's own precision.
        dbVlBCICMS = dbValorItem - arredondarTruncar((dbPoRedICMSnormal / 100) * dbValorItem, 2, context);
        dbPoICMSnormal = Double.valueOf(fnRetornarValorTagXML(nmValorNfce, "pICMS"));
        dbVlICMS = arredondarTruncar((dbPoICMSnormal / 100) * dbVlBCICMS, 2, context);
        String vBC = fnFormatarValor("%.2f", dbVlBCICMS),
                vICMS = fnFormatarValor("%.2f", dbVlICMS);
        String pICMS = fnFormatarValor("%.2f", dbPoICMSnormal);
        infAdProd = fnAlterarValorTagXML(nmValorNfce, "vBC", vBC);
        infAdProd = fnAlterarValorTagXML(infAdProd, "vICMS", vICMS);
        infAdProd = fnAlterarValorTagXML(infAdProd, "pICMS", pICMS);

        /**
         * Aplica Fundo de Combate a Pobreza
         */
        int iVersaoNT = Integer.parseInt(pesquisarValor("CONFIGURACAO\\NT\\VersaoNT", 1, context));
        if (iVersaoNT >= 400) {
            double dbVFCP = 0.0;

            String pFCP = fnRetornarValorTagXML(nmValorNfce, "pFCP");
            if (!fnTaVazio(pFCP)) {
                dbVFCP = Double.valueOf(pFCP);
                // FCP here is taken on the reduced base, not the item value.
                dbVFCP = arredondarTruncar(dbVlBCICMS * (dbVFCP / 100), 2, context);
                String vFCP     =  fnFormatarValor("%.2f", dbVFCP);
                infAdProd = fnAlterarValorTagXML(infAdProd , "vBCFCP", vBC);
                infAdProd = fnAlterarValorTagXML(infAdProd , "vFCP", vFCP);
            }
        }

        return infAdProd;
    }

    /**
     * ICMS 30 has no own ICMS. The ST base is the item value with no MVA. For example, pICMSST 18
     * on 100.00 gives vICMSST 18.00.
     */
    private String fnAtualizarICMS30(double dbValorItem, String nmValorNfce) {

        double dbVlBCICMSST, dbVlICMSST, dbPICMSST;
        String infAdProd;
        dbPICMSST = Double.valueOf(fnRetornarValorTagXML(nmValorNfce, "pICMSST"));
        dbVlBCICMSST = dbValorItem;
        dbVlICMSST = arredondarTruncar((dbPICMSST / 100) * dbVlBCICMSST, 2, context);
        String vBCST = fnFormatarValor("%.2f", dbVlBCICMSST),
                vICMSST = fnFormatarValor("%.2f", dbVlICMSST);
        infAdProd = fnAlterarValorTagXML(nmValorNfce, "vICMSST", vICMSST);
        infAdProd = fnAlterarValorTagXML(infAdProd, "vBCST", vBCST);


        /**
         * Aplica Fundo de Combate a Pobreza
         */
        int iVersaoNT = Integer.parseInt(pesquisarValor("CONFIGURACAO\\NT\\VersaoNT", 1, context));
        if (iVersaoNT >= 400) {
            double dbVFCPST = 0.0;

            String pFCPST = fnRetornarValorTagXML(nmValorNfce, "pFCPST");
            if (!fnTaVazio(pFCPST)) {
                dbVFCPST = Double.valueOf(pFCPST);
                dbVFCPST = arredondarTruncar(dbValorItem * (dbVFCPST / 100), 2, context);
                String vFCPST     =  fnFormatarValor("%.2f", dbVFCPST);
                infAdProd = fnAlterarValorTagXML(infAdProd , "vBCFCPST", vBCST);
                infAdProd = fnAlterarValorTagXML(infAdProd , "vFCPST", vFCPST);
            }
        }

        return infAdProd;
    }

    /**
     * If pICMS is absent, infAdProd stays empty and the vBC and vICMS tags are not written.
     */
    private String fnAtualizarICMS51(double dbValorItem, String nmValorNfce) {

        double dbVlBCICMS, dbVlICMS, dbPoicmsnormal;
        String infAdProd = "";
        String pICMS = fnRetornarValorTagXML(nmValorNfce, "pICMS");
        if (!fnTaVazio(pICMS)) {
            dbPoicmsnormal = Double.valueOf(pICMS);
            dbVlBCICMS = dbValorItem;
            dbVlICMS = arredondarTruncar((dbPoicmsnormal / 100) * dbVlBCICMS, 2, context);
            String vBC = fnFormatarValor("%.2f", dbVlBCICMS),
                    vICMS = fnFormatarValor("%.2f", dbVlICMS);
            infAdProd = fnAlterarValorTagXML(nmValorNfce, "vBC", vBC);
            infAdProd = fnAlterarValorTagXML(infAdProd, "vICMS", vICMS);
        }


        /**
         * Aplica Fundo de Combate a Pobreza
         */
        int iVersaoNT = Integer.parseInt(pesquisarValor("CONFIGURACAO\\NT\\VersaoNT", 1, context));
        if (iVersaoNT >= 400) {
            double dbVFCP = 0.0;

            String pFCP = fnRetornarValorTagXML(nmValorNfce, "pFCP");
            if (!fnTaVazio(pFCP)) {
                dbVFCP = Double.valueOf(pFCP);
                dbVFCP = arredondarTruncar((dbVFCP / 100) * dbValorItem, 2, context);
                String  uVBCFCP =  fnFormatarValor("%.2f", dbValorItem);
                String vFCP     =  fnFormatarValor("%.2f", dbVFCP);
                infAdProd = fnAlterarValorTagXML(infAdProd , "vBCFCP", uVBCFCP);
                infAdProd = fnAlterarValorTagXML(infAdProd , "vFCP", vFCP);
            }
        }

        return infAdProd;
    }

    /**
     * ICMS 70 writes the own ICMS on the full value. The ST base adds the MVA percentage, and ST
     * is net of own ICMS. For example, 100.00 with pMVAST 40 gives vBCST 140.00. With pICMSST 18
     * and pICMS 18, that gives 25.20 - 18.00 = 7.20.
     */
    private String fnAtualizarICMS70(double dbValorItem, String nmValorNfce) {

        double dbVlBCICMS,
                dbVlICMS,
                dbVlbST,
                dbVlICMSST,
                dbPoMVAST,
                dbPoICMSnormal;
        String infAdProd;

        dbPoICMSnormal = Double.valueOf(fnRetornarValorTagXML(nmValorNfce, "pICMS"));
        dbVlBCICMS = dbValorItem;
        dbVlICMS = arredondarTruncar((dbPoICMSnormal / 100) * dbVlBCICMS, 2, context);

        String pMVAST = fnRetornarValorTagXML(nmValorNfce, "pMVAST");
        dbPoMVAST = fnTaVazio(pMVAST) ? 0 : Double.valueOf(pMVAST);
        // An absent pMVAST gives an ST base equal to the item value.
        dbVlbST = arredondarTruncar(dbValorItem + ((dbPoMVAST / 100) * dbValorItem), 2, context);
        dbVlICMSST = Double.valueOf(fnRetornarValorTagXML(nmValorNfce, "pICMSST"));
        dbVlICMSST = arredondarTruncar((dbVlICMSST / 100 * dbVlbST) - dbVlICMS, 2, context);

        String vBC = fnFormatarValor("%.2f", dbVlBCICMS),
                vICMS = fnFormatarValor("%.2f", dbVlICMS),
                vBCST = fnFormatarValor("%.2f", dbVlbST),
                vICMSST = fnFormatarValor("%.2f", dbVlICMSST);
        infAdProd = fnAlterarValorTagXML(nmValorNfce, "vBC", vBC);
        infAdProd = fnAlterarValorTagXML(infAdProd, "vICMS", vICMS);
        infAdProd = fnAlterarValorTagXML(infAdProd, "vBCST", vBCST);
        infAdProd = fnAlterarValorTagXML(infAdProd, "vICMSST", vICMSST);


        /**
         * Aplica Fundo de Combate a Pobreza
         */
        int iVersaoNT = Integer.parseInt(pesquisarValor("CONFIGURACAO\\NT\\VersaoNT", 1, context));
        if (iVersaoNT >= 400) {
            double dbVFCP = 0.0;

            String pFCP = fnRetornarValorTagXML(nmValorNfce, "pFCP");
            if (!fnTaVazio(pFCP)) {
                dbVFCP = Double.valueOf(pFCP);
                dbVFCP = arredondarTruncar((dbVFCP / 100) * dbValorItem, 2, context);
                String vFCP     =  fnFormatarValor("%.2f", dbVFCP);
                infAdProd = fnAlterarValorTagXML(infAdProd , "vBCFCP", vBC);
                infAdProd = fnAlterarValorTagXML(infAdProd , "vFCP", vFCP);
            }

            double dbVFCPST = 0.0;

            String pFCPST = fnRetornarValorTagXML(nmValorNfce, "pFCPST");
            if (!fnTaVazio(pFCPST)) {
                dbVFCPST = Double.valueOf(pFCPST);
                // FCP ST is reduced by the FCP already computed
                dbVFCPST = arredondarTruncar(dbVlbST * (dbVFCPST / 100) - dbVFCP, 2, context);
                String vFCPST     =  fnFormatarValor("%.2f", dbVFCPST);
                infAdProd = fnAlterarValorTagXML(infAdProd , "vBCFCPST", vBCST);
                infAdProd = fnAlterarValorTagXML(infAdProd , "vFCPST", vFCPST);
            }
        }

        return infAdProd;
    }

    /**
     * ICMS 90 handles the own and ST parts independently. Each is computed only when its modBC or
     * modBCST tag is present. stRetorno is empty if no part applies.
     */
    private String fnAtualizarICMS90(double dbValorItem, String nmValorNfce) {

        double dbVlBBC,
                dbVlICMS = 0,
                dbVlBBCST,
                dbVlICMSST = 0;
        String infAdProd = nmValorNfce, stRetorno;

        String modBC = fnRetornarValorTagXML(nmValorNfce, "modBC");
        if (!fnTaVazio(modBC)) {
            String pRedBC = fnRetornarValorTagXML(nmValorNfce, "pRedBC");
            dbVlBBC = dbValorItem;
            if (!fnTaVazio(pRedBC)) {
                // The reduction is applied to the item value, and the base is rounded to two
                // decimals after that.
                dbVlBBC -= (Double.valueOf(pRedBC) / 100) * dbVlBBC;
                dbVlBBC = arredondarTruncar(dbVlBBC, 2, context);
            }
            dbVlICMS = Double.valueOf(fnRetornarValorTagXML(nmValorNfce, "pICMS"));
            dbVlICMS = arredondarTruncar((dbVlICMS / 100) * dbVlBBC, 2, context);
            String vBC = fnFormatarValor("%.2f", dbVlBBC),
                    vICMS = fnFormatarValor("%.2f", dbVlICMS);
            infAdProd = fnAlterarValorTagXML(nmValorNfce, "vBC", vBC);
            infAdProd = fnAlterarValorTagXML(infAdProd, "vICMS", vICMS);
            stRetorno = infAdProd;
        } else {
            stRetorno = "";
            dbVlBBC = 0.0;
            dbVlICMS = 0.0;
        }

        if (!fnTaVazio(fnRetornarValorTagXML(infAdProd, "modBCST"))) {
            dbVlBBCST = dbValorItem;
            String pMVAST = fnRetornarValorTagXML(infAdProd, "pMVAST");
            String pRedBCST = fnRetornarValorTagXML(infAdProd, "pRedBCST");
            // When both are present, MVA takes precedence over the ST base reduction. Both are
            // applied to the item value, not to the reduced own base.
            if (!fnTaVazio(pMVAST)) {
                dbVlBBCST += (Double.valueOf(pMVAST) / 100) * dbValorItem;
                dbVlBBCST = arredondarTruncar(dbVlBBCST, 2, context);
            } else {
                if (!fnTaVazio(pRedBCST)) {
                    dbVlBBCST -= (Double.valueOf(pRedBCST) / 100) * dbValorItem;
                    dbVlBBCST = arredondarTruncar(dbVlBBCST, 2, context);
                }
            }
            dbVlICMSST = Double.valueOf(fnRetornarValorTagXML(infAdProd, "pICMSST"));
            // ST is net of the own ICMS. When modBC is absent, the own ICMS is 0, so nothing is
            // subtracted.
            dbVlICMSST = arredondarTruncar((dbVlICMSST / 100) * dbVlBBCST - dbVlICMS, 2, context);
            String vBCST = fnFormatarValor("%.2f", dbVlBBCST),
                    vICMSST = fnFormatarValor("%.2f", dbVlICMSST);
            infAdProd = fnAlterarValorTagXML(infAdProd, "vBCST", vBCST);
            infAdProd = fnAlterarValorTagXML(infAdProd, "vICMSST", vICMSST);
            stRetorno = infAdProd;
        } else {
            dbVlBBCST = 0.0;
        }


        /**
         * Aplica Fundo de Combate a Pobreza
         */
        int iVersaoNT = Integer.parseInt(pesquisarValor("CONFIGURACAO\\NT\\VersaoNT", 1, context));
        if (iVersaoNT >= 400) {
            // With no own base (or a base that rounded to 0), FCP falls back to the item value.
            // The same applies to the ST base below.
            if (dbVlBBC == 0.0) {
                dbVlBBC = dbValorItem;
            }

            double dbVFCP = 0.0;

            String pFCP = fnRetornarValorTagXML(infAdProd, "pFCP");
            if (!fnTaVazio(pFCP)) {
                dbVFCP = Double.valueOf(pFCP);
                dbVFCP = arredondarTruncar((dbVFCP / 100) * dbVlBBC, 2, context);
                String  uVBCFCP =  fnFormatarValor("%.2f", dbVlBBC);
                String vFCP     =  fnFormatarValor("%.2f", dbVFCP);
                infAdProd = fnAlterarValorTagXML(infAdProd , "vBCFCP", uVBCFCP);
                infAdProd = fnAlterarValorTagXML(infAdProd , "vFCP", vFCP);
                stRetorno = infAdProd;
            }

            if(dbVlBBCST == 0.0){
                dbVlBBCST = dbValorItem;
            }

            double dbVFCPST = 0.0;

            String pFCPST = fnRetornarValorTagXML(infAdProd, "pFCPST");
            if (!fnTaVazio(pFCPST)) {
                dbVFCPST = Double.valueOf(pFCPST);
                dbVFCPST = arredondarTruncar((dbVFCPST / 100) * dbVlBBCST, 2, context);
                String  uVBCFCPST =  fnFormatarValor("%.2f", dbVlBBCST);
                String vFCPST     =  fnFormatarValor("%.2f", dbVFCPST);
                // Only stRetorno receives the FCP ST tags. infAdProd is not read again after this
                // point.
                stRetorno = fnAlterarValorTagXML(infAdProd , "vBCFCPST", uVBCFCPST);
                stRetorno = fnAlterarValorTagXML(stRetorno , "vFCPST", vFCPST);
            }
        }

        return stRetorno;
    }

    /**
     * The partilha case applies both pICMS and pICMSST directly to the item value. There is no MVA
     * and no FCP step, and both tags must be numeric.
     */
    private String fnAtualizarICMSPart(double dbValorItem, String nmValorNfce) {
        double dbVlICMS,
                dbVlICMSST,
                dbPoicmspart,
                dbPoicmspartst;
        String infAdProd;

        dbPoicmspart = Double.valueOf(fnRetornarValorTagXML(nmValorNfce, "pICMS"));
        dbPoicmspartst = Double.valueOf(fnRetornarValorTagXML(nmValorNfce, "pICMSST"));

        dbVlICMS = arredondarTruncar((dbPoicmspart / 100) * dbValorItem, 2, context);
        dbVlICMSST = arredondarTruncar((dbPoicmspartst / 100) * dbValorItem, 2, context);

        String vBC = fnFormatarValor("%.2f", dbValorItem),
                vICMS = fnFormatarValor("%.2f", dbVlICMS),
                vICMSST = fnFormatarValor("%.2f", dbVlICMSST);
        infAdProd = fnAlterarValorTagXML(nmValorNfce, "vBC", vBC);
        infAdProd = fnAlterarValorTagXML(infAdProd, "vICMS", vICMS);
        infAdProd = fnAlterarValorTagXML(infAdProd, "vICMSST", vICMSST);
        return infAdProd;
    }

    /**
     * SN 201 computes ST on the MVA-adjusted base with no own ICMS to subtract. For example,
     * 100.00 with pMVAST 40 and pICMSST 18 gives vBCST 140.00 and vICMSST 25.20.
     */
    private String fnAtualizarICMSSN201(double dbValorItem, String nmValorNfce) {

        double dbVlBBCST, dbVlICMSST, dbPoMVAST;
        String infAdProd;

        String pMVAST = fnRetornarValorTagXML(nmValorNfce, "pMVAST");
        dbPoMVAST = fnTaVazio(pMVAST) ? 0 : Double.valueOf(pMVAST);
        // The ST base is not rounded here, so vBCST is formatted from the unrounded value.
        dbVlBBCST = dbValorItem + (dbPoMVAST / 100) * dbValorItem;
        dbVlICMSST = Double.valueOf(fnRetornarValorTagXML(nmValorNfce, "pICMSST"));
        dbVlICMSST = arredondarTruncar((dbVlICMSST / 100 * dbVlBBCST), 2, context);
        String vBCST = fnFormatarValor("%.2f", dbVlBBCST),
                vICMSST = fnFormatarValor("%.2f", dbVlICMSST);
        infAdProd = fnAlterarValorTagXML(nmValorNfce, "vBCST", vBCST);
        infAdProd = fnAlterarValorTagXML(infAdProd, "vICMSST", vICMSST);


        /**
         * Aplica Fundo de Combate a Pobreza
         */
        int iVersaoNT = Integer.parseInt(pesquisarValor("CONFIGURACAO\\NT\\VersaoNT", 1, context));
        if (iVersaoNT >= 400) {
            double dbVFCPST = 0.0;

            String pFCPST = fnRetornarValorTagXML(nmValorNfce, "pFCPST");
            if (!fnTaVazio(pFCPST)) {
                dbVFCPST = Double.valueOf(pFCPST);
                dbVFCPST = arredondarTruncar(dbVlBBCST * (dbVFCPST / 100), 2, context);
                String vFCPST     =  fnFormatarValor("%.2f", dbVFCPST);
                infAdProd = fnAlterarValorTagXML(infAdProd , "vBCFCPST", vBCST);
                infAdProd = fnAlterarValorTagXML(infAdProd , "vFCPST", vFCPST);
            }
        }

        return infAdProd;
    }

    /**
     * SN 202 follows the same formula as SN 201: an MVA-adjusted ST base, gross ST, and FCP ST on
     * that base.
     */
    private String fnAtualizarICMSSN202(double dbValorItem, String nmValorNfce) {

        double dbVlBBCST, dbVlICMSST, dbPoMVAST;
        String infAdProd;
        String pMVAST = fnRetornarValorTagXML(nmValorNfce, "pMVAST");
        dbPoMVAST = fnTaVazio(pMVAST) ? 0 : Double.valueOf(pMVAST);
        dbVlBBCST = dbValorItem + (dbPoMVAST / 100) * dbValorItem;
        dbVlICMSST = Double.valueOf(fnRetornarValorTagXML(nmValorNfce, "pICMSST"));
        dbVlICMSST = arredondarTruncar((dbVlICMSST / 100 * dbVlBBCST), 2, context);
        String vBCST = fnFormatarValor("%.2f", dbVlBBCST),
                vICMSST = fnFormatarValor("%.2f", dbVlICMSST);
        infAdProd = fnAlterarValorTagXML(nmValorNfce, "vBCST", vBCST);
        infAdProd = fnAlterarValorTagXML(infAdProd, "vICMSST", vICMSST);


        /**
         * Aplica Fundo de Combate a Pobreza
         */
        int iVersaoNT = Integer.parseInt(pesquisarValor("CONFIGURACAO\\NT\\VersaoNT", 1, context));
        if (iVersaoNT >= 400) {
            double dbVFCPST = 0.0;

            String pFCPST = fnRetornarValorTagXML(nmValorNfce, "pFCPST");
            if (!fnTaVazio(pFCPST)) {
                dbVFCPST = Double.valueOf(pFCPST);
                dbVFCPST = arredondarTruncar(dbVlBBCST * (dbVFCPST / 100), 2, context);
                String vFCPST     =  fnFormatarValor("%.2f", dbVFCPST);
                infAdProd = fnAlterarValorTagXML(infAdProd , "vBCFCPST", vBCST);
                infAdProd = fnAlterarValorTagXML(infAdProd , "vFCPST", vFCPST);
            }
        }

        return infAdProd;
    }

}
