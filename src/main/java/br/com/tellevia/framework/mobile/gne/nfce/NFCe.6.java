package br.com.tellevia.framework.mobile.gne.nfce;

import br.com.tellevia.framework.mobile.exception.TelleviaException;
import br.com.tellevia.framework.mobile.gne.Utils;

/**
 * NFCe extends Utils, from which the validators, D_CERQUILHA and the setters used below come.
 */
public class NFCe extends Utils
{

    /**
     * <p>Este metodo e responsavel por configurar as informacoes do rastro de produtos.</p>
     * @param nLote Numero do lote.
     * @param qLote Quantidade de produtos no lote.
     * @param dFab Data de fabricacao.
     * @param dVal Data de validade.
     * @param cAgreg Codigo de agregacao.
     * @return Retorno do status
     */
    private int fnConfRastro(String nLote, String qLote, String dFab, String dVal, String cAgreg)
    {
        try
        {
        	// Index 0 marks the block with the value 1, and indexes 1 to 4 are always filled.
        	// Index 5 stays null when cAgreg is empty, so setRastro receives a six-slot array
        	// whose last slot may be null.
        	String[] pszRastro = new String[6];
        	pszRastro[0] = "ConfRastro" + D_CERQUILHA + "1";
        	
            if (!fnValidarParametro(nLote, 1, 20))
                throw new TelleviaException(-99, "Erro encontrado: nLote invalido");
            pszRastro[1] = "nLote" + D_CERQUILHA + nLote;   
            if (!fnValidarParametro(qLote, 1, 12))
                throw new TelleviaException(-99, "Erro encontrado: qLote invalido");
            
            String decimal = null;
            // Only the text after the first dot is checked. With at most three decimal digits, the
            // %.3f formatting below pads rather than rounds, so 2.5 is written with three decimal
            // places.
            if (qLote.contains("."))
            	decimal = qLote.split("\\.")[1];
            
            if (decimal != null && decimal.length() > 3)
            	throw new TelleviaException(-99, "Erro encontrado: qLote invalido");
            
            // Double.valueOf throws NumberFormatException for text that is not a Java decimal
            // number, such as one written with a comma. That exception is not a TelleviaException,
            // so it passes the catch below unchanged.
            pszRastro[2] = "qLote" + D_CERQUILHA + fnFormatarValor("%.3f", Double.valueOf(qLote));
            // Only the length of 10 and the presence of a hyphen are checked. The order and range
            // of the date parts are not.
            if(!fnValidarParametro(dFab, 10, 10))
            	throw new TelleviaException(-99, "Erro encontrado: dFab invalido");
            if(!dFab.contains("-"))
            	throw new TelleviaException(-99, "Erro encontrado: dFab invalido");
            pszRastro[3] = "dFab" + D_CERQUILHA + dFab;
            
            // dVal follows the same rule as dFab: ten characters that include a hyphen.
            if (!fnValidarParametro(dVal, 10, 10))
            	throw new TelleviaException(-99, "Erro encontrado: dVal invalido");
            if(!dVal.contains("-"))
            	throw new TelleviaException(-99, "Erro encontrado: dVal invalido");
            pszRastro[4] = "dVal" + D_CERQUILHA + dVal;
            
            // cAgreg e opcional: so entra no rastro quando informado
            if (!fnTaVazio(cAgreg))
            {
            	// cAgreg is checked only when present, with the same bounds as nLote.
            	if (!fnValidarParametro(cAgreg, 1, 20))
            		throw new TelleviaException(-99, "Erro encontrado: cAgreg invalido");
            	pszRastro[5] = "cAgreg" + D_CERQUILHA + cAgreg;
            }
            
            // Every check above throws before this line, so the rastro is set only when all fields
            // have passed.
            setRastro(pszRastro);
                    
            return 1;
        }
        catch(TelleviaException de)
        {
            // The exception is rethrown unchanged, so a normal return is always 1.
            throw de;
        }

    }

    /**
     * <p>Este método é utilizado para configurar o ICMS do item da nota de acordo com a tabela de tributacao ICMS no Reg. Trib. Empresa - CST.</p>
     * @param pszICMS - Exemplo: 
     * <p>pszICMS[0] = pszOrig</p>
     * <p>pszICMS[1] = pszCST</p>
     * <p>pszICMS[2] = pszModBC</p>
     * <p>pszICMS[3] = pszpICMS</p>
     * <p>pszICMS[4] = pszpFCP</p>
     * @return Retorno do Status.
     */
    public int fnConfigIcms00(String[] pszICMS)
    {
    	// The state check runs before pszICMS is read or changed, so a call in the wrong state
    	// leaves the array untouched. The exception carries the code from a second call to
    	// fnVerificarEstadoNota, not from the first.
    	if (fnVerificarEstadoNota(21) != 1)
    		throw new TelleviaException(fnVerificarEstadoNota(21), "NFCe fora do estado necessario para configurar imposto");
    	
        try
        {
        	// In ICMS00 the emptiness check covers positions 0 to 3 only, so pszpFCP at position 4
        	// is the only field that may be empty.
        	if(fnTaVazio(pszICMS[0]) || fnTaVazio(pszICMS[1]) || fnTaVazio(pszICMS[2]) || fnTaVazio(pszICMS[3]))
        		throw new TelleviaException(-99, "Erro encontrado: Quantidade de parametros informados e invalido para ICMS00");
        	
        	// Every entry of the caller's array is replaced in place by fnTratarSeparadorDecimais,
        	// so the caller sees the converted values afterwards. This runs after the emptiness
        	// check, so that check sees the raw input.
        	for(int n = 0; n < pszICMS.length; n++)
        		pszICMS[n] = fnTratarSeparadorDecimais(pszICMS[n]);
        	
        	// nomeArgumentos, tamMaxArgumentos and obrigatorio run parallel to pszICMS: position n
        	// of each describes pszICMS[n]. A new field has to go in at the same position in all
        	// three, and the key array has to grow by one.
        	String[] nomeArgumentos = {"pszOrig", "pszCST", "pszModBC", "pszpICMS", "pszpFCP"};
        	int[] tamMaxArgumentos = {1, 2, 1, 8, 8};
    		int[] obrigatorio = {1, 2, 1, 1, 0};
    		// On failure fnValidarParametro is called a second time, and the exception carries
    		// that second result as its code.
    		if(fnValidarParametro(nomeArgumentos, pszICMS, obrigatorio, tamMaxArgumentos) != 1)
    			throw new TelleviaException(fnValidarParametro(nomeArgumentos, pszICMS, obrigatorio, tamMaxArgumentos), "Erro ao validar parametros de ICMS00");
	        
        	// The key array is one longer than nomeArgumentos. Index 0 names the ICMS group, and
        	// index n holds nomeArgumentos[n - 1] joined to pszICMS[n - 1] by D_CERQUILHA. For
        	// example, index 1 is "pszOrig", then D_CERQUILHA, then pszICMS[0]. Because index 5
        	// reads pszICMS[4], the array must hold all five entries even when pszpFCP is left
        	// empty.
        	String[] pszChavesICMS = new String [6];
        	for(int n = 0; n < pszChavesICMS.length; n++)
	        {
        		if(n == 0)
        			pszChavesICMS[n] = "pszImpostoICMS" + D_CERQUILHA + "ICMS00";
        		else
        			pszChavesICMS[n] = nomeArgumentos[n - 1] + D_CERQUILHA + pszICMS[n - 1];
	        }
        	
	        setImpostoICMS(pszChavesICMS);
        	
            return 1;
        }
        catch(TelleviaException de)
        {
            // Only TelleviaException is caught, and it is rethrown unchanged. Other runtime
            // exceptions, such as an index past the end of pszICMS, also leave the method, so a
            // normal return is always 1.
            throw de;
        }
    }

    /**
     * <p>Este método é utilizado para configurar o ICMS do item da nota de acordo com a tabela de tributacao ICMS no Reg. Trib. Empresa - CST.</p>
     * @param pszICMS - Exemplo: 
     * <p>pszICMS[0] = pszOrig</p>
     * <p>pszICMS[1] = pszCST</p>
     * <p>pszICMS[2] = pszModBC</p>
     * <p>pszICMS[3] = pszpICMS</p>
     * <p>pszICMS[4] = pszModBCST</p>
     * <p>pszICMS[5] = pszpMVAST</p>
     * <p>pszICMS[6] = pszpRedBCST</p>
     * <p>pszICMS[7] = pszvBCST</p>
     * <p>pszICMS[8] = pszpICMSST</p>
     * <p>pszICMS[9] = pszpFCP</p>
     * <p>pszICMS[10] = pszpFCPST</p>
     * @return Retorno do Status.
     */
    public int fnConfigIcms10(String[] pszICMS)
    {
    	if (fnVerificarEstadoNota(21) != 1)
    		throw new TelleviaException(fnVerificarEstadoNota(21), "NFCe fora do estado necessario para configurar imposto");
    	
        try
        {
        	// The emptiness check covers positions 0 to 4, 7 and 8. pszpMVAST, pszpRedBCST,
        	// pszpFCP and pszpFCPST reach fnValidarParametro as given.
        	if(fnTaVazio(pszICMS[0]) || fnTaVazio(pszICMS[1]) || fnTaVazio(pszICMS[2]) || fnTaVazio(pszICMS[3]) || fnTaVazio(pszICMS[4]) || fnTaVazio(pszICMS[7]) || fnTaVazio(pszICMS[8]))
        		throw new TelleviaException(-99, "Quantidade de parametros informados e invalido para ICMS10");
        	
        	for(int n = 0; n < pszICMS.length; n++)
        		pszICMS[n] = fnTratarSeparadorDecimais(pszICMS[n]);
        	
        	String[] nomeArgumentos = {"pszOrig", "pszCST", "pszModBC", "pszpICMS", "pszModBCST", "pszpMVAST", "pszpRedBCST", "pszvBCST", "pszpICMSST", "pszpFCP", "pszpFCPST"};
        	int[] tamMaxArgumentos = {1, 2, 1, 8, 1, 8, 8, 16, 8, 8, 8};
    		int[] obrigatorio = {1, 2, 1, 1, 1, 1, 1, 1, 1, 0, 0};
    		if(fnValidarParametro(nomeArgumentos, pszICMS, obrigatorio, tamMaxArgumentos) != 1)
    			throw new TelleviaException(fnValidarParametro(nomeArgumentos, pszICMS, obrigatorio, tamMaxArgumentos), "Erro ao validar parametros de ICMS10");
        		
        	// The ICMS10 key array has twelve slots: the group tag plus eleven fields.
        	String[] pszChavesICMS = new String [12];
        	for(int n = 0; n < pszChavesICMS.length; n++)
	        {
        		if(n == 0)
        			pszChavesICMS[n] = "pszImpostoICMS" + D_CERQUILHA + "ICMS10";
        		else
        			pszChavesICMS[n] = nomeArgumentos[n - 1] + D_CERQUILHA + pszICMS[n - 1];
	        }
        	
	        setImpostoICMS(pszChavesICMS);
	       	
            return 1;
        }
        catch(TelleviaException de)
        {
            throw de;
        }
    }

    /**
     * <p>Este método é utilizado para configurar o ICMS do item da nota de acordo com a tabela de tributacao ICMS no Reg. Trib. Empresa - CST.</p>
     * @param pszICMS - Exemplo: 
     * <p>pszICMS[0] = pszOrig</p>
     * <p>pszICMS[1] = pszCST</p>
     * <p>pszICMS[2] = pszModBC</p>
     * <p>pszICMS[3] = pszpRedBC</p>
     * <p>pszICMS[4] = pszpICMS</p>
     * <p>pszICMS[5] = pszvICMSDeson</p>
     * <p>pszICMS[6] = pszmotDesICMS</p>
     * <p>pszICMS[7] = pszpFCP</p>
     * @return Retorno do Status.
     */
    public int fnConfigIcms20(String[] pszICMS)
    {
    	if (fnVerificarEstadoNota(21) != 1)
    		throw new TelleviaException(fnVerificarEstadoNota(21), "NFCe fora do estado necessario para configurar imposto");
    	
        try
        {       		
        	// The vICMSDeson and motDesICMS pairing is checked before the required fields, so this
        	// message is reported first when both rules are broken.
        	if(!fnTaVazio(pszICMS[5]) && fnTaVazio(pszICMS[6]))
        		throw new TelleviaException(-99, "Quando vICMSDeson for preenchido, motDesICMS tambem deve ser preenchido");
        	
        	if(fnTaVazio(pszICMS[0]) || fnTaVazio(pszICMS[1]) || fnTaVazio(pszICMS[2]) || fnTaVazio(pszICMS[3]) || fnTaVazio(pszICMS[4]))
        		throw new TelleviaException(-99, "Quantidade de parametros informados e invalido para ICMS20");
        	
        	for(int n = 0; n < pszICMS.length; n++)
        		pszICMS[n] = fnTratarSeparadorDecimais(pszICMS[n]);
        	
        	String[] nomeArgumentos = {"pszOrig", "pszCST", "pszModBC", "pszpRedBC", "pszpICMS", "pszvICMSDeson", "pszmotDesICMS", "pszpFCP"};
        	int[] tamMaxArgumentos = {1, 2, 1, 8, 8, 16, 2, 8};
    		int[] obrigatorio = {1, 2, 1, 1, 1, 1, 1, 0};
    		if(fnValidarParametro(nomeArgumentos, pszICMS, obrigatorio, tamMaxArgumentos) != 1)
    			throw new TelleviaException(fnValidarParametro(nomeArgumentos, pszICMS, obrigatorio, tamMaxArgumentos), "Erro ao validar parametros de ICMS20");

    		String[] pszChavesICMS = new String [9];
        	for(int n = 0; n < pszChavesICMS.length; n++)
	        {
        		if(n == 0)
        			pszChavesICMS[n] = "pszImpostoICMS" + D_CERQUILHA + "ICMS20";
        		else
        			pszChavesICMS[n] = nomeArgumentos[n - 1] + D_CERQUILHA + pszICMS[n - 1];
        	}
        		
	        setImpostoICMS(pszChavesICMS);
	        
            return 1;
        }
        catch(TelleviaException de)
        {
            throw de;
        }
    }

    /**
     * <p>Este método é utilizado para configurar o ICMS do item da nota de acordo com a tabela de tributacao ICMS no Reg. Trib. Empresa - CST.</p>
     * @param pszICMS - Exemplo: 
     * <p>pszICMS[0] = pszOrig</p>
     * <p>pszICMS[1] = pszCST</p>
     * <p>pszICMS[2] = pszModBCST</p>
     * <p>pszICMS[3] = pszpMVAST</p>
     * <p>pszICMS[4] = pszpRedBCST</p>
     * <p>pszICMS[5] = pszvBCST</p>
     * <p>pszICMS[6] = pszpICMSST</p>
     * <p>pszICMS[7] = pszvICMSDeson</p>
     * <p>pszICMS[8] = pszmotDesICMS</p>
     * <p>pszICMS[9] = pszpFCPST</p>
     * @return Retorno do Status.
     */
    public int fnConfigIcms30(String[] pszICMS)
    {
    	if (fnVerificarEstadoNota(21) != 1)
    		throw new TelleviaException(fnVerificarEstadoNota(21), "NFCe fora do estado necessario para configurar imposto");
    	
        try
        {        	
        	// Positions 7 and 8 here are vICMSDeson and motDesICMS. The pair is checked before the
        	// required fields.
        	if(!fnTaVazio(pszICMS[7]) && fnTaVazio(pszICMS[8]))
        		throw new TelleviaException(-99, "Quando vICMSDeson for preenchido, motDesICMS tambem deve ser preenchido");
        	
        	if(fnTaVazio(pszICMS[0]) || fnTaVazio(pszICMS[1]) || fnTaVazio(pszICMS[2]) || fnTaVazio(pszICMS[6]))
        		throw new TelleviaException(-99, "Quantidade de parametros informados e invalido para ICMS30");
        	
        	for(int n = 0; n < pszICMS.length; n++)
        		pszICMS[n] = fnTratarSeparadorDecimais(pszICMS[n]);

        	String[] nomeArgumentos = {"pszOrig", "pszCST", "pszModBCST", "pszpMVAST", "pszpRedBCST", "pszvBCST", "pszpICMSST", "pszvICMSDeson", "pszmotDesICMS", "pszpFCPST"};
        	int[] tamMaxArgumentos = {1, 2, 1, 8, 8, 16, 8, 16, 2, 8};
    		int[] obrigatorio = {1, 2, 1, 1, 1, 1, 1, 1, 1, 0};
    		if(fnValidarParametro(nomeArgumentos, pszICMS, obrigatorio, tamMaxArgumentos) != 1)
    			throw new TelleviaException(fnValidarParametro(nomeArgumentos, pszICMS, obrigatorio, tamMaxArgumentos), "Erro ao validar parametros de ICMS30");
    			
        	String[] pszChavesICMS = new String [11];
        	for(int n = 0; n < pszChavesICMS.length; n++)
	        {
        		if(n == 0)
        			pszChavesICMS[n] = "pszImpostoICMS" + D_CERQUILHA + "ICMS30";
        		else
        			pszChavesICMS[n] = nomeArgumentos[n - 1] + D_CERQUILHA + pszICMS[n - 1];
	        }
        	
	        setImpostoICMS(pszChavesICMS);
	        
	        return 1;
        }
        catch(TelleviaException de)
        {
            throw de;
        }
    }

    /**
     * <p>Este método é utilizado para configurar o ICMS do item da nota de acordo com a tabela de tributacao ICMS no Reg. Trib. Empresa - CST.</p>
     * @param pszICMS - Exemplo: 
     * <p>pszICMS[0] = pszOrig</p>
     * <p>pszICMS[1] = pszCST</p>
     * <p>pszICMS[2] = pszvICMSDeson</p>
     * <p>pszICMS[3] = pszmotDesICMS</p>
     * @return Retorno do Status.
     */
    public int fnConfigIcms40(String[] pszICMS)
    {
    	if (fnVerificarEstadoNota(21) != 1)
    		throw new TelleviaException(fnVerificarEstadoNota(21), "NFCe fora do estado necessario para configurar imposto");
    	
        try
        {        	
        	// In ICMS40 the pair sits at positions 2 and 3. It is checked before orig and CST.
        	if(!fnTaVazio(pszICMS[2]) && fnTaVazio(pszICMS[3]))
        		throw new TelleviaException(-99, "Quando vICMSDeson for preenchido, motDesICMS tambem deve ser preenchido");
        	
        	if(fnTaVazio(pszICMS[0]) || fnTaVazio(pszICMS[1]))
        		throw new TelleviaException(-99, "Quantidade de parametros informados e invalido para ICMS40");
        	
        	for(int n = 0; n < pszICMS.length; n++)
        		pszICMS[n] = fnTratarSeparadorDecimais(pszICMS[n]);

        	String[] nomeArgumentos = {"pszOrig", "pszCST", "pszvICMSDeson", "pszmotDesICMS"};
        	// vICMSDeson is limited to 13 characters here, against 16 in the other groups.
        	int[] tamMaxArgumentos = {1, 2, 13, 2};
    		int[] obrigatorio = {1, 2, 1, 1};
    		if(fnValidarParametro(nomeArgumentos, pszICMS, obrigatorio, tamMaxArgumentos) != 1)
    			throw new TelleviaException(fnValidarParametro(nomeArgumentos, pszICMS, obrigatorio, tamMaxArgumentos), "Erro ao validar parametros de ICMS40");
	        	    
        	String[] pszChavesICMS = new String [5];
        	for(int n = 0; n < pszChavesICMS.length; n++)
	        {
        		if(n == 0)
        			pszChavesICMS[n] = "pszImpostoICMS" + D_CERQUILHA + "ICMS40";
        		else
        			pszChavesICMS[n] = nomeArgumentos[n - 1] + D_CERQUILHA + pszICMS[n - 1];
	        }
        	
	        setImpostoICMS(pszChavesICMS);        	
	        
	        return 1;
        }
        catch(TelleviaException de)
        {
            throw de;
        }
    }

    /**
     * <p>Este método é utilizado para configurar o ICMS do item da nota de acordo com a tabela de tributacao ICMS no Reg. Trib. Empresa - CST.</p>
     * @param pszICMS - Exemplo: 
     * <p>pszICMS[0] = pszOrig</p>
     * <p>pszICMS[1] = pszCST</p>
     * <p>pszICMS[2] = pszModBC</p>
     * <p>pszICMS[3] = pszpRedBC</p>
     * <p>pszICMS[4] = pszpICMS</p>
     * <p>pszICMS[5] = pszvICMSOp</p>
     * <p>pszICMS[6] = pszpDif</p>
     * <p>pszICMS[7] = pszvICMSDif</p>
     * <p>pszICMS[8] = pszpFCP</p>
     * @return Retorno do Status.
     */
    public int fnConfigIcms51(String[] pszICMS)
    {
    	if (fnVerificarEstadoNota(21) != 1)
    		throw new TelleviaException(fnVerificarEstadoNota(21), "NFCe fora do estado necessario para configurar imposto");
    	
        try
        {        	
        	// Only orig and CST are checked for emptiness. The remaining ICMS51 fields reach
        	// fnValidarParametro as given.
        	if(fnTaVazio(pszICMS[0]) || fnTaVazio(pszICMS[1]))
        		throw new TelleviaException(-99, "Quantidade de parametros informados e invalido para ICMS51");
        	
        	for(int n = 0; n < pszICMS.length; n++)
        		pszICMS[n] = fnTratarSeparadorDecimais(pszICMS[n]);

        	String[] nomeArgumentos = {"pszOrig", "pszCST", "pszModBC", "pszpRedBC", "pszpICMS", "pszvICMSOp", "pszpDif", "pszvICMSDif", "pszpFCP"};
        	int[] tamMaxArgumentos = {1, 2, 1, 8, 8, 16, 8, 16, 8};
    		int[] obrigatorio = {1, 2, 1, 1, 1, 1, 1, 1, 0};
    		if(fnValidarParametro(nomeArgumentos, pszICMS, obrigatorio, tamMaxArgumentos) != 1)
    			throw new TelleviaException(fnValidarParametro(nomeArgumentos, pszICMS, obrigatorio, tamMaxArgumentos), "Erro ao validar parametros de ICMS51");
        	
        	String[] pszChavesICMS = new String [10];
        	for(int n = 0; n < pszChavesICMS.length; n++)
	        {
        		if(n == 0)
        			pszChavesICMS[n] = "pszImpostoICMS" + D_CERQUILHA + "ICMS51";
        		else
        			pszChavesICMS[n] = nomeArgumentos[n - 1] + D_CERQUILHA + pszICMS[n - 1];
        	}
        	
	        setImpostoICMS(pszChavesICMS);
	        
	        return 1;
        }
        catch(TelleviaException de)
        {
            throw de;
        }
    }

    /**
     * <p>Este método é utilizado para configurar o ICMS do item da nota de acordo com a tabela de tributacao ICMS no Reg. Trib. Empresa - CST.</p>
     * @param pszICMS - Exemplo: 
     * <p>pszICMS[0] = pszOrig</p>
     * <p>pszICMS[1] = pszCST</p>
     * <p>pszICMS[2] = pszvBCSTRet</p>
     * <p>pszICMS[3] = pszvICMSSTRet</p>
     * <p>pszICMS[4] = pszpFCPSTRet</p>
     * <p>pszICMS[5] = pszpST</p>
     * <p>pszICMS[6] = pszvICMSSubstituto</p>
     * <p>pszICMS[7] = pszpRedBCEfet</p>
     * <p>pszICMS[8] = pszvBCEfet</p>
     * <p>pszICMS[9] = pszpICMSEfet</p>
     * <p>pszICMS[10] = pszvICMSEfet</p>
     * @return Retorno do Status.
     */
    public int fnConfigIcms60(String[] pszICMS)
    {
    	if (fnVerificarEstadoNota(21) != 1)
    		throw new TelleviaException(fnVerificarEstadoNota(21), "NFCe fora do estado necessario para configurar imposto");
    	
        try
        {
        	if(fnTaVazio(pszICMS[0]) || fnTaVazio(pszICMS[1]))
        		throw new TelleviaException(-99, "Quantidade de parametros informados e invalido para ICMS60");
        	
        	for(int n = 0; n < pszICMS.length; n++)
        		pszICMS[n] = fnTratarSeparadorDecimais(pszICMS[n]);

        	String[] nomeArgumentos = {"pszOrig", "pszCST", "pszvBCSTRet", "pszvICMSSTRet", "pszpFCPSTRet", "pszpST", "pszvICMSSubstituto", "pszpRedBCEfet", "pszvBCEfet", "pszpICMSEfet", "pszvICMSEfet"};
        	int[] tamMaxArgumentos = {1, 2, 13, 13, 8, 8, 13, 8, 16, 8, 16};
    		int[] obrigatorio = {1, 2, 1, 1, 0, 0, 1, 0, 0, 0, 0};
    		if(fnValidarParametro(nomeArgumentos, pszICMS, obrigatorio, tamMaxArgumentos) != 1)
    			throw new TelleviaException(fnValidarParametro(nomeArgumentos, pszICMS, obrigatorio, tamMaxArgumentos), "Erro ao validar parametros de ICMS60");
        	
        	String[] pszChavesICMS = new String [12];
        	for(int n = 0; n < pszChavesICMS.length; n++)
	        {
        		if(n == 0)
        			pszChavesICMS[n] = "pszImpostoICMS" + D_CERQUILHA + "ICMS60";
        		else
        			pszChavesICMS[n] = nomeArgumentos[n - 1] + D_CERQUILHA + pszICMS[n - 1];
			}
        	
	        setImpostoICMS(pszChavesICMS);
	        
	        return 1;
        }
        catch(TelleviaException de)
        {
            throw de;
        }
    }

    /**
     * <p>Este método é utilizado para configurar o ICMS do item da nota de acordo com a tabela de tributacao ICMS no Reg. Trib. Empresa - CST.</p>
     * @param pszICMS - Exemplo: 
     * <p>pszICMS[0] = pszOrig</p>
     * <p>pszICMS[1] = pszCST</p>
     * <p>pszICMS[2] = pszModBC</p>
     * <p>pszICMS[3] = pszpRedBC</p>
     * <p>pszICMS[4] = pszpICMS</p>
     * <p>pszICMS[5] = pszModBCST</p>
     * <p>pszICMS[6] = pszpMVAST</p>
     * <p>pszICMS[7] = pszpRedBCST</p>
     * <p>pszICMS[8] = pszvBCST</p>
     * <p>pszICMS[9] = pszpICMSST</p>
     * <p>pszICMS[10] = pszvICMSDeson</p>
     * <p>pszICMS[11] = pszmotDesICMS</p>
     * <p>pszICMS[12] = pszpFCP</p>
     * <p>pszICMS[13] = pszpFCPST</p>
     * @return Retorno do Status.
     */
    public int fnConfigIcms70(String[] pszICMS)
    {
    	if (fnVerificarEstadoNota(21) != 1)
    		throw new TelleviaException(fnVerificarEstadoNota(21), "NFCe fora do estado necessario para configurar imposto");
    	
        try
        {         
        	// In ICMS70 the pair sits at positions 10 and 11. It is checked before the required
        	// fields.
        	if(!fnTaVazio(pszICMS[10]) && fnTaVazio(pszICMS[11]))
        		throw new TelleviaException(-99, "Quando vICMSDeson for preenchido, motDesICMS tambem deve ser preenchido");
        	
        	if(fnTaVazio(pszICMS[0]) || fnTaVazio(pszICMS[1]) || fnTaVazio(pszICMS[2]) || fnTaVazio(pszICMS[3]) || fnTaVazio(pszICMS[4]) || fnTaVazio(pszICMS[5]) || fnTaVazio(pszICMS[9]))
        		throw new TelleviaException(-99, "Quantidade de parametros informados e invalido para ICMS70");
        	
        	for(int n = 0; n < pszICMS.length; n++)
        		pszICMS[n] = fnTratarSeparadorDecimais(pszICMS[n]);

        	String[] nomeArgumentos = {"pszOrig", "pszCST", "pszModBC", "pszpRedBC", "pszpICMS", "pszModBCST", "pszpMVAST", "pszpRedBCST", "pszvBCST", "pszpICMSST", "pszvICMSDeson", "pszmotDesICMS", "pszpFCP", "pszpFCPST"};
        	int[] tamMaxArgumentos = {1, 2, 1, 8, 8, 1, 8, 8, 16, 8, 16, 2, 8, 8};
    		int[] obrigatorio = {1, 2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0};
    		if(fnValidarParametro(nomeArgumentos, pszICMS, obrigatorio, tamMaxArgumentos) != 1)
    			throw new TelleviaException(fnValidarParametro(nomeArgumentos, pszICMS, obrigatorio, tamMaxArgumentos), "Erro ao validar parametros de ICMS70");

        	String[] pszChavesICMS = new String [15];
        	for(int n = 0; n < pszChavesICMS.length; n++)
	        {
        		if(n == 0)
        			pszChavesICMS[n] = "pszImpostoICMS" + D_CERQUILHA + "ICMS70";
        		else
        			pszChavesICMS[n] = nomeArgumentos[n - 1] + D_CERQUILHA + pszICMS[n - 1];
        	}
        	
	        setImpostoICMS(pszChavesICMS);
	        
	        return 1;
        }
        catch(TelleviaException de)
        {
            throw de;
        }
    }

    /**
     * <p>Este método é utilizado para configurar o ICMS do item da nota de acordo com a tabela de tributacao ICMS no Reg. Trib. Empresa - CST.</p>
     * @param pszICMS - Exemplo: 
     * <p>pszICMS[0] = pszOrig</p>
     * <p>pszICMS[1] = pszCST</p>
     * <p>pszICMS[2] = pszModBC</p>
     * <p>pszICMS[3] = pszpRedBC</p>
     * <p>pszICMS[4] = pszpICMS</p>
     * <p>pszICMS[5] = pszModBCST</p>
     * <p>pszICMS[6] = pszpMVAST</p>
     * <p>pszICMS[7] = pszpRedBCST</p>
     * <p>pszICMS[8] = pszvBCST</p>
     * <p>pszICMS[9] = pszpICMSST</p>
     * <p>pszICMS[10] = pszvICMSDeson</p>
     * <p>pszICMS[11] = pszmotDesICMS</p>
     * <p>pszICMS[12] = pszpFCP</p>
     * <p>pszICMS[13] = pszpFCPST</p>
     * @return Retorno do Status.
     */
    public int fnConfigIcms90(String[] pszICMS)
    {
    	if (fnVerificarEstadoNota(21) != 1)
    		throw new TelleviaException(fnVerificarEstadoNota(21), "NFCe fora do estado necessario para configurar imposto");
    	
        try
        {
        	// Each optional group is tied to its mode field: modBC needs pICMS, and modBCST needs
        	// both vBCST and pICMSST. These pairing rules run before the orig and CST check, so
        	// the first broken rule decides the message.
        	if(!fnTaVazio(pszICMS[2]) && fnTaVazio(pszICMS[4]))
        		throw new TelleviaException(-99, "Se a tag modBC for preenchida, a tag pICMS tambem deve ser preenchida");
        	
        	if(!fnTaVazio(pszICMS[5]) && (fnTaVazio(pszICMS[8]) || fnTaVazio(pszICMS[9])))
        		throw new TelleviaException(-99, "Se a tag modBCST for preenchida, as tags vBCST e pICMSST tambem devem ser preenchidas");
        	
        	if(!fnTaVazio(pszICMS[10]) && fnTaVazio(pszICMS[11]))
        		throw new TelleviaException(-99, "Quando vICMSDeson for preenchido, motDesICMS tambem deve ser preenchido");
        	
        	// In ICMS90 only orig and CST are always checked for emptiness. The other fields
        	// depend on the pairing rules above.
        	if(fnTaVazio(pszICMS[0]) || fnTaVazio(pszICMS[1]))
        		throw new TelleviaException(-99, "Tag orig e CST sempre devem ser preenchidas.");
        	
        	for(int n = 0; n < pszICMS.length; n++)
        		pszICMS[n] = fnTratarSeparadorDecimais(pszICMS[n]);

        	// ICMS90 uses the same names, limits and obrigatorio values as ICMS70. Only the group
        	// tag in the key array differs.
        	String[] nomeArgumentos = {"pszOrig", "pszCST", "pszModBC", "pszpRedBC", "pszpICMS", "pszModBCST", "pszpMVAST", "pszpRedBCST", "pszvBCST", "pszpICMSST", "pszvICMSDeson", "pszmotDesICMS", "pszpFCP", "pszpFCPST"};
        	int[] tamMaxArgumentos = {1, 2, 1, 8, 8, 1, 8, 8, 16, 8, 16, 2, 8, 8};
    		int[] obrigatorio = {1, 2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0};
    		if(fnValidarParametro(nomeArgumentos, pszICMS, obrigatorio, tamMaxArgumentos) != 1)
    			throw new TelleviaException(fnValidarParametro(nomeArgumentos, pszICMS, obrigatorio, tamMaxArgumentos), "Erro ao validar parametros de ICMS90");
	        	
        	String[] pszChavesICMS = new String [15];
        	for(int n = 0; n < pszChavesICMS.length; n++)
	        {
        		if(n == 0)
        			pszChavesICMS[n] = "pszImpostoICMS" + D_CERQUILHA + "ICMS90";
        		else
        			pszChavesICMS[n] = nomeArgumentos[n - 1] + D_CERQUILHA + pszICMS[n - 1];
        	}
        	
	        setImpostoICMS(pszChavesICMS);
	        
            return 1;
        }
        catch(TelleviaException de)
        {
            throw de;
        }
    }

    /**
     * <p>Este método é utilizado para configurar o ICMS do item da nota de acordo com a tabela de tributacao ICMS no Reg. Trib. Empresa - CST.</p>
     * @param pszICMS - Exemplo: 
     * <p>pszICMS[0] = pszOrig</p>
     * <p>pszICMS[1] = pszCST</p>
     * <p>pszICMS[2] = pszModBC</p>
     * <p>pszICMS[3] = pszpRedBC</p>
     * <p>pszICMS[4] = pszpICMS</p>
     * <p>pszICMS[5] = pszModBCST</p>
     * <p>pszICMS[6] = pszpMVAST</p>
     * <p>pszICMS[7] = pszpRedBCST</p>
     * <p>pszICMS[8] = pszvBCST</p>
     * <p>pszICMS[9] = pszpICMSST</p>
     * <p>pszICMS[10] = pszpBCOp</p>
     * <p>pszICMS[11] = pszUFST</p>
     * @return Retorno do Status.
     */
    public int fnConfigIcmsPart(String[] pszICMS)
    {
    	if (fnVerificarEstadoNota(21) != 1)
    		throw new TelleviaException(fnVerificarEstadoNota(21), "NFCe fora do estado necessario para configurar imposto");
    	
        try
        {
        	// ICMSPart requires every field except pszpRedBC, pszpMVAST and pszpRedBCST, at
        	// positions 3, 6 and 7.
        	if(fnTaVazio(pszICMS[0]) || fnTaVazio(pszICMS[1]) || fnTaVazio(pszICMS[2]) || fnTaVazio(pszICMS[4]) || fnTaVazio(pszICMS[5]) || fnTaVazio(pszICMS[8]) || fnTaVazio(pszICMS[9]) || fnTaVazio(pszICMS[10]) || fnTaVazio(pszICMS[11]))
        		throw new TelleviaException(-99, "Quantidade de parametros informados e invalido para ICMSPart");
        	
        	for(int n = 0; n < pszICMS.length; n++)
        		pszICMS[n] = fnTratarSeparadorDecimais(pszICMS[n]);
        	
        	String[] nomeArgumentos = {"pszOrig", "pszCST", "pszModBC", "pszpRedBC", "pszpICMS", "pszModBCST", "pszpMVAST", "pszpRedBCST", "pszvBCST", "pszpICMSST", "pszpBCOp", "pszUFST"};
        	int[] tamMaxArgumentos = {1, 2, 1, 8, 8, 1, 8, 8, 16, 8, 8, 2};
    		int[] obrigatorio = {1, 2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2};
    		if(fnValidarParametro(nomeArgumentos, pszICMS, obrigatorio, tamMaxArgumentos) != 1)
    			throw new TelleviaException(fnValidarParametro(nomeArgumentos, pszICMS, obrigatorio, tamMaxArgumentos), "Erro ao validar parametros de ICMSPart");
        	
        	// The ICMSPart key array has thirteen slots: the group tag plus twelve fields, with
        	// pszUFST last.
        	String[] pszChavesICMS = new String [13];
        	for(int n = 0; n < pszChavesICMS.length; n++)
	        {
        		if(n == 0)
        			pszChavesICMS[n] = "pszImpostoICMS" + D_CERQUILHA + "ICMSPart";
        		else
        			pszChavesICMS[n] = nomeArgumentos[n - 1] + D_CERQUILHA + pszICMS[n - 1];
        	}
        	
	        setImpostoICMS(pszChavesICMS);
	        
	        return 1;
        }
        catch(TelleviaException de)
        {
            throw de;
        }
    }
}
