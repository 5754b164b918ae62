package br.com.tellevia.framework.mobile.gne.nfce;

import br.com.tellevia.framework.mobile.exception.TelleviaException;
import br.com.tellevia.framework.mobile.gne.Utils;

/**
 * Builds the tax groups of an NFC-e item. Every method follows the same steps: check the note
 * state, check the required fields are present, convert decimal separators, validate sizes, then
 * pass a list of name/value strings joined by D_CERQUILHA to the matching setter. Every failure is
 * thrown, so a returned value is always 1.
 */
public class NFCe extends Utils {
	
	/**
	 * Expects orig, CST, vBCSTRet, vICMSSTRet, vBCSTDest, vICMSSTDest in that order, all six
	 * non-empty. An array shorter than six fails on indexing with ArrayIndexOutOfBoundsException,
	 * not TelleviaException.
	 */
	public int fnConfigIcmsST(String[] parametros) {
        int iRetorno = 1;
        //****** Verifica o estado da nota    *********
        if(fnVerificarEstadoNota(21) != 1) {
            // The state is queried a second time only to keep its result in iRetorno before
            // throwing.
            iRetorno = fnVerificarEstadoNota(21);
            throw new TelleviaException("NFCe fora do estado necessario para configurar imposto");       
        }
        try {            
            //******** Se os parâmetros usados forem inválidos *******
            if(fnTaVazio(parametros[0]) || fnTaVazio(parametros[1]) ||
               fnTaVazio(parametros[2]) || fnTaVazio(parametros[3]) ||
               fnTaVazio(parametros[4]) ||
               fnTaVazio(parametros[5])) {
                throw new TelleviaException(-99, "Quantidade de parametros informados e invalido para ICMSST");
            }
            //********* Tratando parametros ************
            for(int i = 0; i < parametros.length; i++) {
                // Runs before fnValidarParametro, so sizes are checked against the converted text.
                // The caller's array is changed in place. Trailing entries beyond sNomes.length
                // are converted but never sent.
                parametros[i] = fnTratarSeparadorDecimais(parametros[i]); 
            }
            // sNomes, iTamanhos and iObrigatorio are parallel by index, and parametros must use
            // the same order. A new field needs an entry in all three at the same position.
            String [] sNomes = {"pszOrig", "pszCST", "pszvBCSTRet", "pszvICMSSTRet", "pszvBCSTDest", "pszvICMSSTDest"};
            int [] iTamanhos = new int [] {1, 2, 16, 16, 16, 16};
            int [] iObrigatorio = new int [] {1, 2, 1, 1, 1, 1};

            //********* Se os parâmetros foram validados *********
            if(fnValidarParametro(sNomes, parametros, iObrigatorio, iTamanhos) != 1) {
                iRetorno = fnValidarParametro(sNomes, parametros, iObrigatorio, iTamanhos);
                throw new TelleviaException(iRetorno,"Erro ao validar parametros de ICMSST");
            }
            // One extra slot holds the group header. With six names this gives seven entries.
            // Entry 0 is "pszImpostoICMS" + D_CERQUILHA + "ICMSST". Entry i pairs sNomes[i-1] with
            // parametros[i-1], so entry 2 is "pszCST" + D_CERQUILHA + parametros[1].
            String[] sParametros = new String [sNomes.length +1];
            for(int i = 0; i < sParametros.length; i++) {
                if(i == 0) {
                    sParametros[i] = "pszImpostoICMS" + D_CERQUILHA  + "ICMSST";
                } else {
                    sParametros[i] = 	sNomes[i - 1] + D_CERQUILHA + parametros[i - 1];
                }
            }
            // Reached only after the state, presence and validation checks have all passed.
            setImpostoICMS(sParametros);            
            
        } catch (TelleviaException e) {
            // Only TelleviaException is caught and it is rethrown unchanged. Runtime exceptions such
            // as a short array propagate the same way.
            throw e;
        }
        return iRetorno;
    }
    
    /**
     * Expects orig, CSOSN, pCredSN, vCredICMSSN in that order, all four non-empty.
     */
    public int fnConfigIcmsSN101(String[] parametros){
        int iRetorno = 1;
        //****** Verifica o estado da nota    *********
        if(fnVerificarEstadoNota(21) != 1) {
            iRetorno = fnVerificarEstadoNota(21);
            throw new TelleviaException(iRetorno, "NFCe fora do estado necessario para configurar imposto");       
        }
        try {
            //******** Se os parâmetros usados forem inválidos *******
            if(fnTaVazio(parametros[0]) || fnTaVazio(parametros[1]) ||
               fnTaVazio(parametros[2]) ||
               fnTaVazio(parametros[3])) {
                throw new TelleviaException(-99, "Quantidade de parametros informados e invalido para ICMSSN101");
            }
            //********* Tratando parametros ************
            for(int i = 0; i < parametros.length; i++) {
                parametros[i] = fnTratarSeparadorDecimais(parametros[i]); 
            }
            String [] sNomes = new String [] {"pszOrig", "pszCSOSN", "pszpCredSN", "pszvCredICMSSN"};
            int [] iTamanhos = new int [] {1, 3, 8, 16};
            int [] iObrigatorio = new int [] {1, 3, 1, 1};

            //********* Se os parâmetros foram validados *********
            if(fnValidarParametro(sNomes, parametros, iObrigatorio, iTamanhos) != 1) {
                iRetorno = fnValidarParametro(sNomes, parametros, iObrigatorio, iTamanhos);
                throw new TelleviaException(iRetorno,"Erro ao validar parametros de ICMSSN101");
            }

            String[] sParametros = new String [sNomes.length +1];
            for(int i = 0; i < sParametros.length; i++) {
                if(i == 0) {
                    sParametros[i] = "pszImpostoICMS" + D_CERQUILHA  + "ICMSSN101";
                } else {
                    sParametros[i] = 	sNomes[i - 1] + D_CERQUILHA + parametros[i - 1];
                }
            }
            setImpostoICMS(sParametros);            

        } catch (TelleviaException e) {
            throw e;
        }
        return iRetorno;
    }
    
    /**
     * Only orig and CSOSN. There is no separator conversion here, so the values reach validation
     * exactly as given.
     */
    public int fnConfigIcmsSN102(String[] parametros){
        int iRetorno = 1;
        //****** Verifica o estado da nota    *********
        if(fnVerificarEstadoNota(21) != 1) {
            iRetorno = fnVerificarEstadoNota(21);
            throw new TelleviaException(iRetorno, "NFCe fora do estado necessario para configurar imposto");       
        }
        try {
            //******** Se os parâmetros usados forem inválidos *******
            if(fnTaVazio(parametros[0]) || fnTaVazio(parametros[1])) {
                throw new TelleviaException(-99, "Quantidade de parametros informados e invalido para ICMSSN102");
            }
            String [] sNomes = new String [] {"pszOrig", "pszCSOSN"};
            int [] iTamanhos = new int [] {1, 3};
            int [] iObrigatorio = new int [] {1, 3};

            //********* Se os parâmetros foram validados *********
            if(fnValidarParametro(sNomes, parametros, iObrigatorio, iTamanhos) != 1) {
                iRetorno = fnValidarParametro(sNomes, parametros, iObrigatorio, iTamanhos);
                throw new TelleviaException("Erro ao validar parametros de ICMSSN102");
            }

            String[] sParametros = new String [sNomes.length +1];
            for(int i = 0; i < sParametros.length; i++) {
                if(i == 0) {
                    sParametros[i] = "pszImpostoICMS" + D_CERQUILHA  + "ICMSSN102";
                } else {
                    sParametros[i] = 	sNomes[i - 1] + D_CERQUILHA + parametros[i - 1];
                }
            }
            setImpostoICMS(sParametros);            

        } catch (TelleviaException e) {
            throw e;
        }
        return iRetorno;
    }
    
    /**
     * Nine positions are expected. Only indexes 0, 1, 2, 5 and 6 (orig, CSOSN, ModBCST, pICMSST,
     * pCredSN) must be non-empty here. pMVAST, pRedBCST, vCredICMSSN and pFCPST are left to
     * fnValidarParametro. The array must hold nine entries, because the builder reads
     * parametros[8].
     */
    public int fnConfigIcmsSN201(String[] parametros){
        int iRetorno = 1;
        //****** Verifica o estado da nota    *********
        if(fnVerificarEstadoNota(21) != 1) {
            iRetorno = fnVerificarEstadoNota(21);
            throw new TelleviaException(iRetorno, "NFCe fora do estado necessario para configurar imposto");       
        }
        try {
            //******** Se os parâmetros usados forem inválidos *******
            if(fnTaVazio(parametros[0]) || fnTaVazio(parametros[1]) ||
               fnTaVazio(parametros[2]) ||
               fnTaVazio(parametros[5]) || fnTaVazio(parametros[6])) {
                throw new TelleviaException(-99, "Quantidade de parametros informados e invalido para ICMSSN201");
            }
            //********* Tratando parametros ************
            for(int i = 0; i < parametros.length; i++) {
                parametros[i] = fnTratarSeparadorDecimais(parametros[i]); 
            }
            String [] sNomes = new String [] {"pszOrig", "pszCSOSN", "pszModBCST", "pszpMVAST",
                            "pszpRedBCST", "pszpICMSST", "pszpCredSN", "pszvCredICMSSN", 
                "pszpFCPST"};
            int [] iTamanhos = new int [] {1, 3, 1, 8, 8, 8, 8, 16, 8};
            // pszpFCPST is the only entry with 0 here.
            int [] iObrigatorio = new int [] {1, 3, 1, 1,
            	1, 1, 1, 1,
                0};

            //********* Se os parâmetros foram validados *********
            if(fnValidarParametro(sNomes, parametros, iObrigatorio, iTamanhos) != 1) {
                iRetorno = fnValidarParametro(sNomes, parametros, iObrigatorio, iTamanhos);
                throw new TelleviaException(iRetorno,"Erro ao validar parametros de ICMSSN201");
            }

            String[] sParametros = new String [sNomes.length +1];
            for(int i = 0; i < sParametros.length; i++) {
                if(i == 0) {
                    sParametros[i] = "pszImpostoICMS" + D_CERQUILHA  + "ICMSSN201";
                } else {
                    sParametros[i] = 	sNomes[i - 1] + D_CERQUILHA + parametros[i - 1];
                }
            }
            setImpostoICMS(sParametros);            

        } catch (TelleviaException e) {
            throw e;
        }
        return iRetorno;
    }
    
    /**
     * Eight positions are expected. Indexes 0, 1, 2, 5 and 6 (orig, CSOSN, ModBCST, vBCST,
     * pICMSST) must be non-empty. pMVAST, pRedBCST and pFCPST are not checked at this step.
     */
    public int fnConfigIcmsSN202(String[] parametros) {
        int iRetorno = 1;
        //****** Verifica o estado da nota    *********
        if(fnVerificarEstadoNota(21) != 1) {
            iRetorno = fnVerificarEstadoNota(21);
            throw new TelleviaException(iRetorno, "NFCe fora do estado necessario para configurar imposto");       
        }
        try {
            //******** Se os parâmetros usados forem inválidos *******
            if(fnTaVazio(parametros[0]) || fnTaVazio(parametros[1]) ||
               fnTaVazio(parametros[2]) || 
               fnTaVazio(parametros[5]) || fnTaVazio(parametros[6])) {
                throw new TelleviaException(-99, "Quantidade de parametros informados e invalido para ICMSSN202");
            }
            //********* Tratando parametros ************
            for(int i = 0; i < parametros.length; i++) {
                parametros[i] = fnTratarSeparadorDecimais(parametros[i]); 
            }
            String [] sNomes = new String [] {"pszOrig", "pszCSOSN", "pszModBCST", "pszpMVAST",
                            "pszpRedBCST", "pszvBCST", "pszpICMSST", "pszpFCPST"};
            int [] iTamanhos = new int [] {1, 3, 1, 8, 8, 16, 8, 8};
            int [] iObrigatorio = new int [] {1, 3, 1, 1,
                            1, 1, 1, 0};

            //********* Se os parâmetros foram validados *********
            if(fnValidarParametro(sNomes, parametros, iObrigatorio, iTamanhos) != 1) {
                iRetorno = fnValidarParametro(sNomes, parametros, iObrigatorio, iTamanhos);
                throw new TelleviaException(iRetorno,"Erro ao validar parametros de ICMSSN202");
            }

            String[] sParametros = new String [sNomes.length +1];
            for(int i = 0; i < sParametros.length; i++) {
                if(i == 0) {
                    sParametros[i] = "pszImpostoICMS" + D_CERQUILHA  + "ICMSSN202";
                } else {
                    sParametros[i] = 	sNomes[i - 1] + D_CERQUILHA + parametros[i - 1];
                }
            }
            setImpostoICMS(sParametros);            

        } catch (TelleviaException e) {
            throw e;
        }	
        return iRetorno;
    }
    
    /**
     * Eleven positions are expected, but only orig and CSOSN are required non-empty. The array
     * must still hold eleven entries, because the builder reads up to parametros[10].
     */
    public int fnConfigIcmsSN500(String[] parametros){
        int iRetorno = 1;
        //****** Verifica o estado da nota    *********
        if(fnVerificarEstadoNota(21) != 1) {
            iRetorno = fnVerificarEstadoNota(21);
            throw new TelleviaException(iRetorno, "NFCe fora do estado necessario para configurar imposto");       
        }
        try {
            //******** Se os parâmetros usados forem inválidos *******
            if(fnTaVazio(parametros[0]) || fnTaVazio(parametros[1])) {
                throw new TelleviaException(-99, "Quantidade de parametros informados e invalido para ICMSSN500");
            }
            //********* Tratando parametros ************
            for(int i = 0; i < parametros.length; i++) {
                parametros[i] = fnTratarSeparadorDecimais(parametros[i]); 
            }
            String [] sNomes = new String [] {"pszOrig", "pszCSOSN", "pszvBCSTRet", "pszvICMSSTRet",
                            "pszpFCPSTRet", "pszpST", "pszvICMSSubstituto", "pszpRedBCEfet",
                            "pszvBCEfet", "pszpICMSEfet", "pszvICMSEfet"};
            // The retained-ST values use size 13 here, while the ICMSST group allows 16 for
            // similar fields.
            int [] iTamanhos = new int [] {1, 3, 13, 13, 8, 8, 13, 8, 16, 8, 16};
            int [] iObrigatorio = new int [] {1, 3, 1, 1,
                0, 0, 1, 0, 0, 0, 0};

            //********* Se os parâmetros foram validados *********
            if(fnValidarParametro(sNomes, parametros, iObrigatorio, iTamanhos) != 1) {
                iRetorno = fnValidarParametro(sNomes, parametros, iObrigatorio, iTamanhos);
                throw new TelleviaException(iRetorno,"Erro ao validar parametros de ICMSSN500");
            }

            String[] sParametros = new String [sNomes.length +1];
            for(int i = 0; i < sParametros.length; i++) {
                if(i == 0) {
                    sParametros[i] = "pszImpostoICMS" + D_CERQUILHA  + "ICMSSN500";
                } else {
                    sParametros[i] = 	sNomes[i - 1] + D_CERQUILHA + parametros[i - 1];
                }
            }
            setImpostoICMS(sParametros);
        } catch (TelleviaException e) {
            throw e;
        }
        return iRetorno;
    }
    
    /**
     * Thirteen positions are expected, in the order of sNomes below. The cross-field checks run
     * first, on raw text before separator conversion, and before orig/CSOSN are checked. A
     * dependency error is therefore reported even when orig is empty.
     */
    public int fnConfigIcmsSN900(String[] parametros){
        int iRetorno = 1;
        //****** Verifica o estado da nota    *********
        if(fnVerificarEstadoNota(21) != 1) {
            iRetorno = fnVerificarEstadoNota(21);
            throw new TelleviaException(iRetorno, "NFCe fora do estado necessario para configurar imposto");       
        }
        try {
            //****** tag orig e CST sempre devem ser preenchidas ********
            int [] niTamanhos = new int [] {1, 3, 1, 8, 8, 1, 8, 8, 8, 16, 8, 16, 8};

            //***** Algumas validações são feitas antes mesmo de validar os dados ******
            //
            //se a tag modBC-> pICMS é obrigatorio não importanto a ordem em que (modBC, pRedBC) são preenchidas, permite gerar nota sem modBC,pRedBC

            if(!fnTaVazio(parametros[2]) && fnTaVazio(parametros[4])) {
                throw new TelleviaException(-99, "Se a tag modBC for preenchida, a tag pICMS tambem deve ser preenchida");
            }
            //se a tag modBCST-> vBCST e pICMSST são obrigatorias não importanto a ordem em que (modBCST, pMVAST, pRedBCST) são preenchidas, permite gerar nota sem (modBCST, pMVAST, pRedBCST)

            if(!fnTaVazio(parametros[5])) {
                if(fnTaVazio(parametros[8]) || fnTaVazio(parametros[9])) {
                    throw new TelleviaException(-99, "Se a tag modBCST for preenchida, as tags vBCST e pICMSST tambem devem ser preenchidas");
                }
            }
            //se pCredSN->vCredICMSSN é obrigatorio não importanto a ordem em que gCredSN->pCredSN é preenchido, permite gerar nota sem gCredSN->pCredSN

            if(!fnTaVazio(parametros[10])){
                if(fnTaVazio(parametros[11])) {
                    throw new TelleviaException(-99, "Quando pCredSN for preenchido, vCredICMSSN tambem deve ser preenchido");
                }
            }

            //Se todos os erros anteriores de validação forem satisfeito agora pode se conferir se os tamanhos são validos
            //******** Se os parâmetros usados forem inválidos *******
            if(fnTaVazio(parametros[0]) || fnTaVazio(parametros[1])) {
                throw new TelleviaException(-99, "Tag orig e CST sempre devem ser preenchidas");
            }

            //********* Tratando parametros ************					
            for(int i = 0; i < parametros.length; i++) {
                parametros[i] = fnTratarSeparadorDecimais(parametros[i]); 
            }

            String [] sNomes = new String [] {"pszOrig", "pszCSOSN", "pszModBC", "pszpRedBC", "pszpICMS",
                            "pszModBCST", "pszpMVAST", "pszpRedBCST", "pszvBCST", "pszpICMSST", "pszpCredSN", "pszvCredICMSSN", "pszpFCPST"};


            int [] iObrigatorio = new int [] {1, 3, 1, 1, 1,
                1, 1, 1, 1, 1, 1, 1, 0};

            //********* Se os parâmetros foram validados *********
            if(fnValidarParametro(sNomes, parametros, iObrigatorio, niTamanhos) != 1) {
                iRetorno = fnValidarParametro(sNomes, parametros, iObrigatorio, niTamanhos);
                throw new TelleviaException(iRetorno,"Erro ao validar parametros de ICMSSN900");
            }

            String[] sParametros = new String [sNomes.length +1];
            for(int i = 0; i < sParametros.length; i++) {
                if(i == 0) {
                    sParametros[i] = "pszImpostoICMS" + D_CERQUILHA  + "ICMSSN900";
                } else {
                    sParametros[i] = 	sNomes[i - 1] + D_CERQUILHA + parametros[i - 1];
                }
            }
            setImpostoICMS(sParametros);            

        } catch (TelleviaException e) {
            throw e;
        }
        return iRetorno;
    }
    
    /**
     * Expects CST then pPIS, both non-empty.
     */
    public int fnConfigPisAliq(String[] parametros) {
        int iRetorno = 1;
        //****** Verifica o estado da nota    *********
        if(fnVerificarEstadoNota(21) != 1) {
            iRetorno = fnVerificarEstadoNota(21);
            throw new TelleviaException(iRetorno, "NFCe fora do estado necessario para configurar imposto");       
        }

        try {
            //******** Se os parâmetros usados forem inválidos *******
            if(fnTaVazio(parametros[0]) || fnTaVazio(parametros[1])) {
                throw new TelleviaException(-99, "Quantidade de parametros informados e invalido para PISAliq");
            }
            //********* Tratando parametros ************
            for(int i = 0; i < parametros.length; i++) {
                parametros[i] = fnTratarSeparadorDecimais(parametros[i]); 
            }
            String [] sNomes = new String [] {"pszCST", "pszpPIS"};
            // pPIS may use 8 characters here, against 6 in PISOutr.
            int [] iTamanhos = new int [] {2, 8};
            int [] iObrigatorio = new int [] {2, 1};

            //********* Se os parâmetros foram validados *********
            if(fnValidarParametro(sNomes, parametros, iObrigatorio, iTamanhos) != 1) {
                iRetorno = fnValidarParametro(sNomes, parametros, iObrigatorio, iTamanhos);
                throw new TelleviaException("Erro ao validar parametros de PISAliq");
            }

            String[] sParametros = new String [sNomes.length +1];
            for(int i = 0; i < sParametros.length; i++) {
                if(i == 0) {
                    sParametros[i] = "pszImpostoPIS" + D_CERQUILHA  + "PISAliq";
                } else {
                    sParametros[i] = 	sNomes[i - 1] + D_CERQUILHA + parametros[i - 1];
                }
            }
            setImpostoPIS(sParametros);            
        } catch (TelleviaException e) {
            throw e;
        }
        return iRetorno;
    }
    
    /**
     * Expects CST then vAliqProd, both non-empty.
     */
    public int fnConfigPisQtde(String[] parametros){
        int iRetorno = 1;
        //****** Verifica o estado da nota    *********
        if(fnVerificarEstadoNota(21) != 1) {
            iRetorno = fnVerificarEstadoNota(21);
            throw new TelleviaException(iRetorno, "NFCe fora do estado necessario para configurar imposto");       
        }
        try {
            //******** Se os parâmetros usados forem inválidos *******
            if(fnTaVazio(parametros[0]) || fnTaVazio(parametros[1])) {
                throw new TelleviaException(-99, "Quantidade de parametros informados e invalido para PISQtde");
            }
            //********* Tratando parametros ************
            for(int i = 0; i < parametros.length; i++) {
                parametros[i] = fnTratarSeparadorDecimais(parametros[i]); 
            }
            String [] sNomes = new String [] {"pszCST", "pszvAliqProd"};
            int [] iTamanhos = new int [] {2, 14};
            int [] iObrigatorio = new int [] {2, 1};

            //********* Se os parâmetros foram validados *********
            if(fnValidarParametro(sNomes, parametros, iObrigatorio, iTamanhos) != 1) {
                iRetorno = fnValidarParametro(sNomes, parametros, iObrigatorio, iTamanhos);
                throw new TelleviaException(iRetorno,"Erro ao validar parametros de PISQtde");
            }

            String[] sParametros = new String [sNomes.length +1];
            for(int i = 0; i < sParametros.length; i++) {
                if(i == 0) {
                    sParametros[i] = "pszImpostoPIS" + D_CERQUILHA  + "PISQtde";
                } else {
                    sParametros[i] = 	sNomes[i - 1] + D_CERQUILHA + parametros[i - 1];
                }
            }
            setImpostoPIS(sParametros);            
        } catch (TelleviaException e) {
            throw e;
        }
        return iRetorno;
    }
    
    /**
     * Only CST. No separator conversion is applied, so the value is validated as given.
     */
    public int fnConfigPisNT(String[] parametros){
        int iRetorno = 1;
        //****** Verifica o estado da nota    *********
        if(fnVerificarEstadoNota(21) != 1) {
            iRetorno = fnVerificarEstadoNota(21);
            throw new TelleviaException(iRetorno, "NFCe fora do estado necessario para configurar imposto");       
        }
        try {
            //******** Se os parâmetros usados forem inválidos *******
            if(fnTaVazio(parametros[0])) {
                throw new TelleviaException(-99, "Quantidade de parametros informados e invalido para PISNT");
            }

            String [] sNomes = new String [] {"pszCST"};
            int [] iTamanhos = new int [] {2};
            int [] iObrigatorio = new int [] {2};

            //********* Se os parâmetros foram validados *********
            if(fnValidarParametro(sNomes, parametros, iObrigatorio, iTamanhos) != 1) {
                iRetorno = fnValidarParametro(sNomes, parametros, iObrigatorio, iTamanhos);
                throw new TelleviaException(iRetorno,"Erro ao validar parametros de PISNT");
            }

            String[] sParametros = new String [sNomes.length +1];
            for(int i = 0; i < sParametros.length; i++) {
                if(i == 0) {
                    sParametros[i] = "pszImpostoPIS" + D_CERQUILHA  + "PISNT";
                } else {
                    sParametros[i] = 	sNomes[i - 1] + D_CERQUILHA + parametros[i - 1];
                }
            }
            setImpostoPIS(sParametros);            
        } catch (TelleviaException e) {
            throw e;
        }
        return iRetorno;
    }
    
    /**
     * Expects CST, pPIS, vAliqProd. CST is required, and at most one of pPIS and vAliqProd may be
     * filled.
     */
    public int fnConfigPisOutr(String[] parametros){
        int iRetorno = 1;
        //****** Verifica o estado da nota    *********
        if(fnVerificarEstadoNota(21) != 1) {
            iRetorno = fnVerificarEstadoNota(21);
            throw new TelleviaException(iRetorno, "NFCe fora do estado necessario para configurar imposto");       
        }
        try {
            //******** Se os parâmetros usados forem inválidos *******
            if(fnTaVazio(parametros[0]) || (!fnTaVazio(parametros[1]) && !fnTaVazio(parametros[2]))){
                throw new TelleviaException(-99, "Quantidade de parametros informados e invalido para PISOutr");
            }
            //********* Tratando parametros ************
            for(int i = 0; i < parametros.length; i++) {
                parametros[i] = fnTratarSeparadorDecimais(parametros[i]); 
            }

            String [] sNomes = new String [] {"pszCST", "pszpPIS", "pszvAliqProd"};
            int [] iTamanhos = new int [] {2, 6, 14};
            int [] iObrigatorio = new int [] {2, 0, 0};

            //********* Se os parâmetros foram validados *********
            if(fnValidarParametro(sNomes, parametros, iObrigatorio, iTamanhos) != 1) {
                iRetorno = fnValidarParametro(sNomes, parametros, iObrigatorio, iTamanhos);
                throw new TelleviaException(iRetorno,"Erro ao validar parametros de PISOutr");
            }

            String[] sParametros = new String [sNomes.length +1];
            for(int i = 0; i < sParametros.length; i++) {
                if(i == 0) {
                    sParametros[i] = "pszImpostoPIS" + D_CERQUILHA  + "PISOutr";
                } else {
                    sParametros[i] = 	sNomes[i - 1] + D_CERQUILHA + parametros[i - 1];
                }
            }                        
            setImpostoPIS(sParametros);            
        } catch (TelleviaException e) {
            throw e;
        }
        return iRetorno;
    }
    
    /**
     * Only CST. Unlike PISNT, it goes through separator conversion before validation.
     */
    public int fnConfigPissn(String[] parametros){
        int iRetorno = 1;
        //****** Verifica o estado da nota    *********
        if(fnVerificarEstadoNota(21) != 1) {
            iRetorno = fnVerificarEstadoNota(21);
            throw new TelleviaException(iRetorno, "NFCe fora do estado necessario para configurar imposto");       
        }
        try {
            //******** Se os parâmetros usados forem inválidos *******
            if(fnTaVazio(parametros[0])) {
                throw new TelleviaException(-99, "Quantidade de parametros informados e invalido para PISSN");
            }
            //********* Tratando parametros ************
            for(int i = 0; i < parametros.length; i++) {
                parametros[i] = fnTratarSeparadorDecimais(parametros[i]); 
            }

            String [] sNomes = new String [] {"pszCST"};
            int [] iTamanhos = new int [] {2};
            int [] iObrigatorio = new int [] {2};

            //********* Se os parâmetros foram validados *********
            if(fnValidarParametro(sNomes, parametros, iObrigatorio, iTamanhos) != 1) {
                iRetorno = fnValidarParametro(sNomes, parametros, iObrigatorio, iTamanhos);
                throw new TelleviaException(iRetorno,"Erro ao validar parametros de PISSN");
            }

            String[] sParametros = new String [sNomes.length +1];
            for(int i = 0; i < sParametros.length; i++) {
                if(i == 0) {
                    sParametros[i] = "pszImpostoPIS" + D_CERQUILHA  + "PISSN";
                } else {
                    sParametros[i] = 	sNomes[i - 1] + D_CERQUILHA + parametros[i - 1];
                }
            }
            setImpostoPIS(sParametros);            
        } catch (TelleviaException e) {
            throw e;
        }
        return iRetorno;
    }
    
    /**
     * No CST. Expects pPIS then vAliqProd. This check rejects only when both are empty, so either
     * one alone, or both, pass here.
     */
    public int fnConfigPisst(String[] parametros){
        int iRetorno = 1;
        //****** Verifica o estado da nota    *********
        if(fnVerificarEstadoNota(21) != 1) {
            iRetorno = fnVerificarEstadoNota(21);
            throw new TelleviaException(iRetorno, "NFCe fora do estado necessario para configurar imposto");       
        }
        try {
            //******** Se os parâmetros usados forem inválidos *******
            if(fnTaVazio(parametros[0]) && fnTaVazio(parametros[1])) {
                throw new TelleviaException(-99, "Quantidade de parametros informados e invalido para PISST");
            }
            //********* Tratando parametros ************
            for(int i = 0; i < parametros.length; i++) {
                parametros[i] = fnTratarSeparadorDecimais(parametros[i]); 
            }

            String [] sNomes = new String [] {"pszpPIS", "pszvAliqProd"};
            int [] iTamanhos = new int [] {8, 16};
            int [] iObrigatorio = new int [] {1, 1};

            //********* Se os parâmetros foram validados *********
            if(fnValidarParametro(sNomes, parametros, iObrigatorio, iTamanhos) != 1) {
                iRetorno = fnValidarParametro(sNomes, parametros, iObrigatorio, iTamanhos);
                throw new TelleviaException("Erro ao validar parametros de PISST");
            }


            // Uses its own header "pszImpostoPISST" and setImpostoPISST, not the PIS header and
            // setter used by the other PIS groups.
            String[] sParametros = new String [sNomes.length +1];
            for(int i = 0; i < sParametros.length; i++) {
                if(i == 0) {
                    sParametros[i] = "pszImpostoPISST" + D_CERQUILHA  + "PISST";
                } else {
                    // A null entry is sent as an empty value, so the name and separator are still
                    // present, e.g. "pszvAliqProd" + D_CERQUILHA + "".
                    sParametros[i] = 	sNomes[i - 1] + D_CERQUILHA + (parametros[i - 1] == null ? "" : parametros[i - 1]);
                }
            }
            setImpostoPISST(sParametros);            
        } catch (TelleviaException e) {
            throw e;
        }
        return iRetorno;
    }

}
