/*
 * Maps a numeric index to a configuration object, building it on first request and returning that
 * same instance for the rest of the process. criarSecao makes most sections as a SecaoAuxiliar
 * with an XML path and "key=default" pairs; a few use dedicated classes, and the per-state URL
 * objects share the same array. Op_XmlAuxiliar lives in a field of its own. obj always keeps the
 * last value handed out, which is what makes an unmapped index echo the previous result.
 */
package br.com.tellevia.framework.mobile.gne.nfce.xml;

import br.com.tellevia.framework.mobile.gne.Tags;
import br.com.tellevia.framework.mobile.gne.nfce.xml.classes.*;

/**
 * Keeps one lazily created, statically shared instance per NFC-e configuration group and of the
 * configuration manager. Creation is not synchronized.
 * 0 to 43 are the groups of GNE_Framework.xml, 46 to 72 the states AC ... TO (<URLS><UF>),
 * 74 the Op_XmlAuxiliar; 44 and 45 give null. A value above 72 other than 74 leaves obj
 * untouched and returns the previous result.
 */
public class Objetos {

    /**
     * Covers indexes 0 to 72; 74 lies outside, so it has its own branch. A slot whose criarSecao
     * result is null, such as 44 or 45, stays null and is rebuilt on every request.
     */
    static final int TOTAL_SECOES = 73;

    /**
     * One slot per index. A slot is filled once and then shared by every caller.
     */
    private static Tags[] secoes = new Tags[TOTAL_SECOES];
    /**
     * Kept apart from secoes because its index, 74, is past the array's end.
     */
    private static Op_XmlAuxiliar op_xmlAuxi;
    /**
     * Never cleared, and set on every mapped call. After a request for 44 it holds null, so a
     * later unmapped index also returns null.
     */
    static Object obj;

    /**
     * Example: getInstance(6) builds the IDE section once, and a second call finds secoes[6] set
     * and returns it. A following getInstance(80) returns that IDE object again, because only obj
     * is returned.
     */
    public static Object getInstance(int num) {
        // Negative numbers fail both branches, so like 73 and above they return the previous obj.
        if (num >= 0 && num < TOTAL_SECOES) {
            if (secoes[num] == null) {
                secoes[num] = criarSecao(num);
            }
            obj = secoes[num];
        } else if (num == 74) {
            if (op_xmlAuxi == null) {
                op_xmlAuxi = new Op_XmlAuxiliar();
            }
            obj = op_xmlAuxi;
        }
        return obj;
    }

    /**
     * Each SecaoAuxiliar gets its group's XML path first, then "key=default" entries. An entry
     * ending in '=' has an empty default.
     */
    private static Tags criarSecao(int num) {
        switch (num) {
            // Groups 0, 4, 10 and 15 use their own classes instead of the generic SecaoAuxiliar.
            case 0: return new ConfiguracaoAuxiliar();
            case 1: return new SecaoAuxiliar("CONFIGURACAO/EMAIL", "ServidorSMTP=", "Porta=587", "Conta=", "Senha=");
            case 2: return new SecaoAuxiliar("CONFIGURACAO/NT", "VersaoNT=400");
            case 3: return new SecaoAuxiliar("AVISOSERV", "email=", "dias=");
            case 4: return new EmitAuxiliar();
            // The default municipality 3550308 recurs in IDE (cMunFG) and ISSQN (cMunFG, cMun),
            // and cUF=35 in IDE matches UF=SP here. A different default location has to be changed
            // in all of these places.
            case 5: return new SecaoAuxiliar("EMIT/ENDEREMIT", "xLgr=", "Nro=", "xBairro=", "cMun=3550308", "xMun=Sao Paulo", "UF=SP", "CEP=");
            // ctgSerie=900 equals the low end of RangeCtg=900;999 in the NFCE group.
            case 6: return new SecaoAuxiliar("IDE", "cUF=35", "cNF=48273915", "natOP=VENDA", "indPag=0", "Mod=65", "Serie=1", "nNF=1",
                    "tpNF=1", "idDest=1", "cMunFG=3550308", "tpImp=4", "tpEmis=1", "finNfe=1", "indFinal=1", "indPres=1",
                    "indIntermed=0", "verProc=1.0", "xJust=", "ctgSerie=900", "ctgNNF=1");
            // RangeCtg holds two numbers separated by ';'.
            case 7: return new SecaoAuxiliar("NFCE", "ChaveAcesso=", "ProtocoloAutorizacao=", "urlQRCode=", "RangeCtg=900;999",
                    "MsgLeiDoImposto=Val. aprox. dos tributos R$ | (Fonte: IBPT)");
            // ColunasArquivo holds five column indexes separated by ';'. Habilitar=0 here and
            // Imprimir=0 below make both groups start switched off.
            case 8: return new SecaoAuxiliar("NFCE/LEIDOIMPOSTO", "Habilitar=0", "LocalArquivoNCM=", "ColunasArquivo=0;4;5;6;7");
            case 9: return new SecaoAuxiliar("NFCE/MSGPROMOCIONAL", "Imprimir=0", "Titulo=", "QtdLinhas=0");
            case 10: return new ProdAuxiliar();
            case 11: return new SecaoAuxiliar("PROD/CIDE", "qBCProd=", "vAliqProd=", "vCIDE=");
            case 12: return new SecaoAuxiliar("PROD/COMB", "cProdANP=", "descANP=", "pGLP=", "pGNn=", "pGNi=", "vPart=", "CODIF=", "qTemp=", "UFCons=");
            case 13: return new SecaoAuxiliar("TRANSP", "modFrete=9");
            case 14: return new SecaoAuxiliar("infIntermed", "CNPJ=", "idCadIntTran=");
            case 15: return new InfRespTecAuxiliar();
            // Money defaults in this group are written with two decimals and a dot, not a comma.
            case 16: return new SecaoAuxiliar("IMPOSTO/ISSQN", "vBC=0.00", "vISSQN=0.00", "cMunFG=3550308", "cListServ=01.01", "vDeducao=0.00",
                    "vOutro=0.00", "vDescIncond=0.00", "vDescCond=0.00", "vISSRet=0.00", "indISS=1", "cServico=", "cMun=3550308",
                    "cPais=1058", "nProcesso=", "indIncentivo=2");
            // ICMS: the sale loads the first group whose orig is filled, so only ICMS00 has one
            case 17: return new SecaoAuxiliar("IMPOSTO/ICMS/ICMS00", "orig=0", "CST=00", "modBC=3", "pFCP=");
            // Every ICMS group still has its CST or CSOSN filled in, so that code does not make a
            // group the chosen one; only a filled orig does.
            case 18: return new SecaoAuxiliar("IMPOSTO/ICMS/ICMS10", "orig=", "CST=10", "modBC=", "modBCST=", "pMVAST=", "pRedBCST=", "vBCST=", "pICMSST=", "pFCP=", "pFCPST=");
            case 19: return new SecaoAuxiliar("IMPOSTO/ICMS/ICMS20", "orig=", "CST=20", "modBC=", "pRedBC=", "pFCP=", "vICMSDeson=", "motDesICMS=");
            case 20: return new SecaoAuxiliar("IMPOSTO/ICMS/ICMS30", "orig=", "CST=30", "modBCST=", "pMVAST=", "pRedBCST=", "vBCST=", "pICMSST=", "pFCPST=", "vICMSDeson=", "motDesICMS=");
            case 21: return new SecaoAuxiliar("IMPOSTO/ICMS/ICMS40", "orig=", "CST=40", "vICMSDeson=", "motDesICMS=");
            case 22: return new SecaoAuxiliar("IMPOSTO/ICMS/ICMS51", "orig=", "CST=51", "modBC=", "pRedBC=", "vICMSOp=", "pDif=", "vICMSDif=", "pFCP=");
            case 23: return new SecaoAuxiliar("IMPOSTO/ICMS/ICMS60", "orig=", "CST=60", "vBCSTRet=", "pST=", "vICMSSubstituto=", "vICMSSTRet=", "pFCPSTRet=", "pRedBCEfet=", "vBCEfet=", "pICMSEfet=", "vICMSEfet=");
            case 24: return new SecaoAuxiliar("IMPOSTO/ICMS/ICMS70", "orig=", "CST=70", "modBC=", "pRedBC=", "modBCST=", "pMVAST=", "pRedBCST=", "vBCST=", "pICMSST=", "pFCP=", "pFCPST=", "vICMSDeson=", "motDesICMS=");
            case 25: return new SecaoAuxiliar("IMPOSTO/ICMS/ICMS90", "orig=", "CST=90", "modBC=", "pRedBC=", "modBCST=", "pMVAST=", "pRedBCST=", "vBCST=", "pICMSST=", "pFCP=", "pFCPST=", "vICMSDeson=", "motDesICMS=");
            // ICMSPart defaults to CST=90 and ICMSST to CST=41, not to a code that matches the
            // group's name.
            case 26: return new SecaoAuxiliar("IMPOSTO/ICMS/ICMSPart", "orig=", "CST=90", "modBC=", "pRedBC=", "modBCST=", "pMVAST=", "pRedBCST=", "vBCST=", "pICMSST=", "pBCOp=", "UFST=");
            case 27: return new SecaoAuxiliar("IMPOSTO/ICMS/ICMSST", "orig=", "CST=41", "vBCSTRet=", "vICMSSTRet=", "vBCSTDest=", "vICMSSTDest=");
            // The Simples Nacional groups from here on carry CSOSN instead of CST.
            case 28: return new SecaoAuxiliar("IMPOSTO/ICMS/ICMSSN101", "orig=", "CSOSN=101", "pCredSN=", "vCredICMSSN=");
            case 29: return new SecaoAuxiliar("IMPOSTO/ICMS/ICMSSN102", "orig=", "CSOSN=102");
            case 30: return new SecaoAuxiliar("IMPOSTO/ICMS/ICMSSN201", "orig=", "CSOSN=201", "modBCST=", "pMVAST=", "pRedBCST=", "vBCST=", "pICMSST=", "pFCPST=", "pCredSN=", "vCredICMSSN=");
            case 31: return new SecaoAuxiliar("IMPOSTO/ICMS/ICMSSN202", "orig=", "CSOSN=202", "modBCST=", "pMVAST=", "pRedBCST=", "vBCST=", "pICMSST=", "pFCPST=");
            case 32: return new SecaoAuxiliar("IMPOSTO/ICMS/ICMSSN500", "orig=", "CSOSN=500", "vBCSTRet=", "pST=", "vICMSSubstituto=", "vICMSSTRet=", "pFCPSTRet=", "pRedBCEfet=", "vBCEfet=", "pICMSEfet=", "vICMSEfet=");
            case 33: return new SecaoAuxiliar("IMPOSTO/ICMS/ICMSSN900", "orig=", "CSOSN=900", "modBC=", "pRedBC=", "modBCST=", "pMVAST=", "pRedBCST=", "vBCST=", "pICMSST=", "pFCPST=", "pCredSN=", "vCredICMSSN=");
            // PIS and COFINS: the first group whose CST is filled is loaded; the sale reads a rate under 1 as a factor, so 1.65 and 7.60 (percent)
            case 34: return new SecaoAuxiliar("IMPOSTO/PIS/PISALIQ", "CST=01", "pPIS=1.65");
            case 35: return new SecaoAuxiliar("IMPOSTO/PIS/PISQTDE", "CST=", "vAliqProd=");
            case 36: return new SecaoAuxiliar("IMPOSTO/PIS/PISNT", "CST=");
            case 37: return new SecaoAuxiliar("IMPOSTO/PIS/PISOUTR", "CST=", "pPIS=", "vAliqProd=");
            // PISST and COFINSST have no CST key at all, so under the first-filled-CST rule they
            // are never the group loaded.
            case 38: return new SecaoAuxiliar("IMPOSTO/PIS/PISST", "pPIS=", "vAliqProd=");
            case 39: return new SecaoAuxiliar("IMPOSTO/COFINS/COFINSALIQ", "CST=01", "pCOFINS=7.60");
            case 40: return new SecaoAuxiliar("IMPOSTO/COFINS/COFINSQTDE", "CST=", "vAliqProd=");
            case 41: return new SecaoAuxiliar("IMPOSTO/COFINS/COFINSNT", "CST=");
            case 42: return new SecaoAuxiliar("IMPOSTO/COFINS/COFINSOUTR", "CST=", "pCOFINS=", "vAliqProd=");
            case 43: return new SecaoAuxiliar("IMPOSTO/COFINS/COFINSST", "pCOFINS=", "vAliqProd=");
            // Indexes 46 to 72 follow the order of this switch, which is not strictly
            // alphabetical: AP is 48 and comes before AM at 49, and PB is 60 before PA at 61.
            case 46: return new AC();
            case 47: return new AL();
            case 48: return new AP();
            case 49: return new AM();
            case 50: return new BA();
            case 51: return new CE();
            case 52: return new DF();
            case 53: return new ES();
            case 54: return new GO();
            case 55: return new MA();
            case 56: return new MT();
            case 57: return new MS();
            case 58: return new MG();
            case 59: return new PR();
            case 60: return new PB();
            case 61: return new PA();
            case 62: return new PE();
            case 63: return new PI();
            case 64: return new RJ();
            case 65: return new RN();
            case 66: return new RS();
            case 67: return new RO();
            case 68: return new RR();
            case 69: return new SC();
            case 70: return new SE();
            case 71: return new SP();
            case 72: return new TO();
            // Also reached by 44 and 45. getInstance still sends them here because they fall below
            // TOTAL_SECOES.
            default: return null;
        }
    }
}
