package br.com.tellevia.framework.mobile.gne.nfce;

import android.content.Context;

import br.com.tellevia.framework.mobile.exception.TelleviaException;
import br.com.tellevia.framework.mobile.gne.Utils;

/**
 * Builds the tax groups of a fiscal note item as arrays of "name" + D_CERQUILHA + "value" entries.
 * Each group keeps a fixed slot per field, and an optional field left empty stays null in its
 * slot.
 */
public class NFCe extends Utils{

	private Context context = null;	
	
	/**
	 * Picks the COFINS kind by exact, case-sensitive id. Returns 1 on success, and every
	 * validation failure is thrown as a TelleviaException with code -99.
	 */
	private int fnConfImpostoCOFINS(String pszIdImposto, String pszImposto) throws TelleviaException {
		int iRetorno = -99;
		String mszImposto[] = null;
		
		try
		{
			// The limit of 7 keeps trailing empty fields, so "01;;7.60;" still gives four entries.
			// Any semicolons after the sixth stay inside the seventh entry. The input must carry
			// as many fields as the chosen kind reads, four for ALIQ and QTDE and six for OUTR, or
			// the indexing below throws ArrayIndexOutOfBoundsException, which is not caught here.
			mszImposto = pszImposto.split(";", 7);
			
			// Validando a String sImposto
			if(mszImposto == null)
				throw new TelleviaException(iRetorno, "Erro encontrado: Valores para configuracao de impostos invalidos/nulos");
			
			if(pszIdImposto.equals("COFINSALIQ"))
				iRetorno = fnConfImpostoCOFINSAliq(mszImposto[0], mszImposto[1], mszImposto[2], mszImposto[3]);
			else if(pszIdImposto.equals("COFINSQTDE"))
				iRetorno = fnConfImpostoCOFINSQtde(mszImposto[0], mszImposto[1], mszImposto[2], mszImposto[3]);
			else if(pszIdImposto.equals("COFINSNT"))
				iRetorno = fnConfImpostoCOFINSNT(mszImposto[0]);
			else if(pszIdImposto.equals("COFINSOUTR"))
				iRetorno = fnConfImpostoCOFINSOutr(mszImposto[0], mszImposto[1], mszImposto[2], mszImposto[3], mszImposto[4], mszImposto[5]);
			else
				throw new TelleviaException(iRetorno, "Erro encontrado: " + pszIdImposto + " invalido para configuracao");
		}
		catch(TelleviaException e)
		{
			throw e;
		}
		
		return iRetorno;		
	}
	
	/**
	 * Percentage COFINS. CST and pCOFINS are required, while vBC and vCOFINS are optional. pCOFINS
	 * needs a dot and 2 to 4 decimals: "7.60" and "7.6000" pass, "7.6" and "7" fail. Money values
	 * need exactly two decimals, as in "1234.50".
	 */
	private int fnConfImpostoCOFINSAliq(String pszCST, String pszVBC, String pszPPis, String pszVPis) throws TelleviaException {
		int iRetorno = -99;
		String mszCOFINS[] = null;
		try
		{
			String szvBC = fnNormalizarDecimais(pszVBC);
			String szpCOFINS = fnNormalizarDecimais(pszPPis);
			String szvCOFINS = fnNormalizarDecimais(pszVPis);
			
			mszCOFINS = new String[5];
			mszCOFINS[0] = "pszImpostoCOFINS" + D_CERQUILHA + "COFINSAliq";
			
			if(fnTaVazio(pszCST) || fnTaVazio(szpCOFINS))
				throw new TelleviaException(iRetorno, "Erro encontrado: Parametros para configurar COFINSALIQ invalidos/nulos");
			
			//Validando CST
			if(!pszCST.matches("^[0-9]{2}$"))
				throw new TelleviaException(iRetorno, "Erro encontrado: CST invalido");
			
			mszCOFINS[1] = "pszCST" + D_CERQUILHA + pszCST;			
			// The stored COFINS base follows whatever was given, so an empty vBC clears a base
			// left by an earlier configuration.
			this.setvBCCOFINS(szvBC);
			
			if(!fnTaVazio(szvBC))
			{
				//Validando vBCCOFINS
				if(!szvBC.matches("^[0-9]{1,13}\\.[0-9]{2}$"))
					throw new TelleviaException(iRetorno, "Erro encontrado: vBC invalido");
				
				mszCOFINS[2] = "pszvBC" + D_CERQUILHA + szvBC;	
			}
			
			//Validando pCOFINS
			if(!szpCOFINS.matches("^[0-9]{1,3}\\.[0-9]{2,4}$"))
				throw new TelleviaException(iRetorno, "Erro encontrado: pCOFINS invalido");
			
			mszCOFINS[3] = "pszpCOFINS" + D_CERQUILHA + szpCOFINS;
			
			if(!fnTaVazio(szvCOFINS))
			{	
				//Validando vCOFINS
				if(!szvCOFINS.matches("^[0-9]{1,13}\\.[0-9]{2}$"))
					throw new TelleviaException(iRetorno, "Erro encontrado: vCOFINS invalido");
				
				mszCOFINS[4] = "pszvCOFINS" + D_CERQUILHA + szvCOFINS;
			}
			
			this.setImpostoCOFINS(mszCOFINS);
			iRetorno = 1;
		}
		catch(TelleviaException e) 
		{
			throw e;
		}
		
		return iRetorno;		
	}

	/**
	 * Quantity COFINS. CST and vAliqProd are required. qBCProd and vAliqProd accept zero to four
	 * decimals after a mandatory dot, so "10." passes but "10" fails.
	 */
	private int fnConfImpostoCOFINSQtde(String pszCST, String pszQBCProd, String pszVAliqProd, String pszVCOFINS) throws TelleviaException {
		int iRetorno = -99;
		String mszCOFINS[] = null;
		
		try
		{
			String szqBCProd = fnNormalizarDecimais(pszQBCProd);
			String szvAliqProd = fnNormalizarDecimais(pszVAliqProd);
			String szvCOFINS = fnNormalizarDecimais(pszVCOFINS);
			
			mszCOFINS = new String[5];
			mszCOFINS[0] = "pszImpostoCOFINS" + D_CERQUILHA + "COFINSQtde";
			
			if(fnTaVazio(pszCST) || fnTaVazio(szvAliqProd))
				throw new TelleviaException(iRetorno, "Erro encontrado: Parametros para configurar COFINSQTDE invalidos/nulos");
	
			//Validando CST
			if(!pszCST.matches("^[0-9]{2}$"))
				throw new TelleviaException(iRetorno, "Erro encontrado: CST invalido");
		    
			   mszCOFINS[1] = "pszCST" + D_CERQUILHA + pszCST;
		   
		    if(!fnTaVazio(szqBCProd))
		    {
		    	//Validando qBCProd
		    	if(!szqBCProd.matches("^[0-9]{1,12}\\.[0-9]{0,4}$"))
		    		throw new TelleviaException(iRetorno, "Erro encontrado: qBCProd invalido");
		    	
		    	mszCOFINS[2] = "pszqBCProd" + D_CERQUILHA + szqBCProd;
		    }
		     
		    //Validando vAliqProd
		    if(!szvAliqProd.matches("^[0-9]{1,11}\\.[0-9]{0,4}$"))
		    	throw new TelleviaException(iRetorno, "Erro encontrado: vAliqProd invalido");
		    
		    mszCOFINS[3] = "pszvAliqProd" + D_CERQUILHA + szvAliqProd;
		     
		    if(!fnTaVazio(szvCOFINS))
		    {
		    	//Validando vCOFINS
		    	if(!szvCOFINS.matches("^[0-9]{1,13}\\.[0-9]{2}$"))
		    		throw new TelleviaException(iRetorno, "Erro encontrado: vCOFINS invalido");
		    	
		    	mszCOFINS[4] = "pszvCOFINS" + D_CERQUILHA + szvCOFINS;
		    }
		    
		    /* O Campo VBC não pode ter valor para Cofins de Quantidade */
		    this.setvBCCOFINS("");
			this.setImpostoCOFINS(mszCOFINS);
			
			iRetorno = 1;
		}
		catch(TelleviaException e)
		{
			throw e;
		}
		
		return iRetorno;
	}

	/**
	 * Only the CST is kept for this kind, and the stored base is cleared.
	 */
	private int fnConfImpostoCOFINSNT(String pszCST) throws TelleviaException {
		int iRetorno = -99;
		String mszCOFINS[] = null;
		
		try
		{
			mszCOFINS = new String[2];
			mszCOFINS[0] = "pszImpostoCOFINS" + D_CERQUILHA + "COFINSNT";
		    
		    if(fnTaVazio(pszCST))
		    	throw new TelleviaException(iRetorno, "Erro encontrado: Parametros para configurar COFINSNT invalidos/nulos");
		    
		    //Validando CST
		    if(!pszCST.matches("^[0-9]{2}$"))
		    	throw new TelleviaException(iRetorno, "Erro encontrado: CST invalido");
		    
		    mszCOFINS[1] = "pszCST" + D_CERQUILHA + pszCST;
		    
		    /* O Campo VBC não pode ter valor para Cofins de isento */
		    this.setvBCCOFINS("");
			this.setImpostoCOFINS(mszCOFINS);
			
			iRetorno = 1;
		}
		catch(TelleviaException e)
		{
			throw e;
		}
		
		return iRetorno;
	}
	
	/**
	 * Every group here is optional: with only a CST, slots 2 to 6 stay null. Slots 2 and 3 belong
	 * to the percentage group and slots 4 and 5 to the quantity group.
	 */
	private int fnConfImpostoCOFINSOutr(String pszCST, String pszVBC, String pszPCOFINS, String pszQBCProd, String pszVAliqProd, String pszVCOFINS) throws TelleviaException {
		int iRetorno = -99;
		String mszCOFINS[] = null;
		
		try
		{
			String szvBC = fnNormalizarDecimais(pszVBC);
		    String szpCOFINS = fnNormalizarDecimais(pszPCOFINS);
		    String szqBCProd = fnNormalizarDecimais(pszQBCProd);
		    String szvAliqProd = fnNormalizarDecimais(pszVAliqProd);
		    String szvCOFINS = fnNormalizarDecimais(pszVCOFINS);
		    
			mszCOFINS = new String[7];
			mszCOFINS[0] = "pszImpostoCOFINS" + D_CERQUILHA + "COFINSOutr";
		    
		    if(fnTaVazio(pszCST))
		    	throw new TelleviaException(iRetorno, "Erro encontrado: Parametros para configurar COFINSOUTR invalidos/nulos");
		    
		    //Validando CST
		    if(!pszCST.matches("^[0-9]{2}$"))
		    	throw new TelleviaException(iRetorno, "Erro encontrado: CST invalido");
		    
		    mszCOFINS[1] = "pszCST" + D_CERQUILHA + pszCST;
		     
		    // vBC is read only together with pCOFINS. Without pCOFINS, vBC is ignored and the
		    // stored COFINS base is left as it was.
		    if(!fnTaVazio(szpCOFINS))
		    {
		    	this.setvBCCOFINS(szvBC);
		    	if(!fnTaVazio(szvBC))
		    	{
		    		//Validando vBCCOFINS
		    		if(!szvBC.matches("^[0-9]{1,13}\\.[0-9]{2}$"))
		    			throw new TelleviaException(iRetorno, "Erro encontrado: vBC invalido");
		    		
		    		mszCOFINS[2] = "pszvBC" + D_CERQUILHA + szvBC;
		    	}
		     
		    	//Validando pCOFINS
		    	if(!szpCOFINS.matches("^[0-9]{1,3}\\.[0-9]{2,4}$"))
		    		throw new TelleviaException(iRetorno, "Erro encontrado: pCOFINS invalido");
		    	
		    	mszCOFINS[3] = "pszpCOFINS" + D_CERQUILHA + szpCOFINS;
		    }
		    
		    // Likewise, qBCProd is read only when vAliqProd is present.
		    if(!fnTaVazio(szvAliqProd))
		    {
		    	if(!fnTaVazio(szqBCProd))
		    	{
		    		//Validando qBCProd
		    		if(!szqBCProd.matches("^[0-9]{1,12}\\.[0-9]{0,4}$"))
		    			throw new TelleviaException(iRetorno, "Erro encontrado: qBCProd invalido"); 
		    		
		    		mszCOFINS[4] = "pszqBCProd" + D_CERQUILHA + szqBCProd;
		    	}
		     
		    	//Validando vAliqProd
		    	if(!szvAliqProd.matches("^[0-9]{1,11}\\.[0-9]{0,4}$"))
		    		throw new TelleviaException(iRetorno, "Erro encontrado: vAliqProd invalido"); 
		    	
		    	mszCOFINS[5] = "pszvAliqProd" + D_CERQUILHA + szvAliqProd;
		    }
		    
		    if(!fnTaVazio(szvCOFINS))
		    {
		    	//Validando vCOFINS
		    	if(!szvCOFINS.matches("^[0-9]{1,13}\\.[0-9]{2}$"))
		    		throw new TelleviaException(iRetorno, "Erro encontrado: vCOFINS invalido"); 
		    	
		    	mszCOFINS[6] = "pszvCOFINS" + D_CERQUILHA + szvCOFINS;
		    }
		    
			this.setImpostoCOFINS(mszCOFINS);			
			iRetorno = 1;
		}
		catch(TelleviaException e)
		{
			throw e;
		}
		
		return iRetorno;
	}
	
	/**
	 * Faz a configuração do ISSQN.
	 * @param psImposto String passada no seguinte formato:
	 * <BR>vBC;vAliq;vISSQN;cMunFG;cListServ;vDeducao;vOutro;vDescIncond;vDescCond;vISSRet;indISS;cServico;cMun;cPais;nProcesso;indIncentivo
	 * <BR><strong>vBC:</strong> Campo opcional
	 * <BR><strong>vAliq:</strong> Campo obrigatório
	 * <BR><strong>vISSQN:</strong> Campo opcional
	 * <BR><strong>cMunFG:</strong> Campo obrigatório 
	 * <BR><strong>cListServ:</strong> Campo obrigatório 
	 * <BR><strong>vDeducao:</strong> Campo opcional
	 * <BR><strong>vOutro:</strong> Campo opcional
	 * <BR><strong>vDescIncond:</strong> Campo opcional
	 * <BR><strong>vDescCond:</strong> Campo opcional
	 * <BR><strong>vISSRet:</strong> Campo opcional
	 * <BR><strong>indISS:</strong> Campo obrigatório 
	 * <BR><strong>cServico:</strong> Campo opcional
	 * <BR><strong>cMun:</strong> Campo opcional
	 * <BR><strong>cPais:</strong> Campo opcional
	 * <BR><strong>nProcesso:</strong> Campo opcional
	 * <BR><strong>indIncentivo:</strong> Campo obrigatório 
	 * @return Retornara 1 em caso de sucesso.
	 * @throws TelleviaException
	 */
	// Setar Imposto ISSQN
	private int fnConfImpostoISSQN( String psImposto) throws TelleviaException {
		// The limit of 17 keeps empty fields in place, but only the first 16 are used. Anything
		// after a sixteenth semicolon lands in an ignored entry. Fewer than 16 fields throws
		// ArrayIndexOutOfBoundsException.
		try 
		{
	        // Separa os parâmetros, mantendo os campos vazios
	        String mpszImposto[] = psImposto.split(";", 17);
	            
	        // Chama a função de configuração dos itens de imposto
	        int iRetorno = fnConfImpostoISSQN(mpszImposto[0], mpszImposto[1], mpszImposto[2],
	        						mpszImposto[3], mpszImposto[4], mpszImposto[5],
	        						mpszImposto[6], mpszImposto[7], mpszImposto[8],
	        						mpszImposto[9], mpszImposto[10], mpszImposto[11],
	        						mpszImposto[12], mpszImposto[13], mpszImposto[14], mpszImposto[15]);
	        
	        // The ICMS base is cleared only after the ISSQN configuration succeeds. A thrown
	        // validation error leaves it untouched.
	        this.setvBCICMS("");
	        
	        return iRetorno;
        }
        catch(TelleviaException e)
        {
			throw e;
        }
	}
	
	private int fnConfImpostoISSQN(String pszVBC, String pszVAliq, String pszVISSQN,
            String pszCMunFG, String pszCListServ, String pszVDeducao, String pszVOutro,
            String pszVDescIncond, String pszVDescCond, String pszVISSRet, String pszindISS, 
            String pszcServico, String pszcMun, String pszcPais, String pszNProcesso, String pszindIncentivo) throws TelleviaException {
		int iRetorno = -99;
		String mszISSQN[] = null;
		
		try
		{
			String szvBC = fnNormalizarDecimais(pszVBC);
			String szvAliq = fnNormalizarDecimais(pszVAliq);
			String szvISSQN = fnNormalizarDecimais(pszVISSQN);
			String szvDeducao = fnNormalizarDecimais(pszVDeducao);
			String szvOutro = fnNormalizarDecimais(pszVOutro);
			String szvDescIncond = fnNormalizarDecimais(pszVDescIncond);
			String szvDescCond = fnNormalizarDecimais(pszVDescCond);
			String szvISSRet = fnNormalizarDecimais(pszVISSRet);
			
			mszISSQN = new String[18];
			// Slot 0 always carries the "1" flag and slot 1 the group name. Slots 2 to 17 follow
			// the order of the 16 parameters.
			mszISSQN[0] = "ConfImposto" + D_CERQUILHA + "1";
			mszISSQN[1] = "pszImpostoISS" + D_CERQUILHA + "ISSQN";
			
			// Required fields are checked for emptiness first, so the format checks below can call
			// matches on them without a null test.
			if(fnTaVazio(szvAliq) || fnTaVazio(pszCMunFG) || fnTaVazio(pszCListServ) || fnTaVazio(pszindISS) || fnTaVazio(pszindIncentivo))
				throw new TelleviaException(iRetorno, "Erro encontrado: Parametros para configurar ISSQN invalidos/nulos");
			
			this.setvBCISSQN(szvBC);
			
			if(!fnTaVazio(szvBC))
			{
				//Validando vBC
				if(!szvBC.matches("^[0-9]{1,13}\\.[0-9]{2}$"))
					throw new TelleviaException(iRetorno, "Erro encontrado: vBC invalido");
				
				mszISSQN[2] = "pszvBC" + D_CERQUILHA + szvBC;
			}
				
			//Validando vAliq
			if(!szvAliq.matches("^[0-9]{1,3}\\.[0-9]{2,4}$"))
				throw new TelleviaException(iRetorno, "Erro encontrado: vAliq invalido");
				
			mszISSQN[3] = "pszvAliq" + D_CERQUILHA + szvAliq;
				
			if(!fnTaVazio(szvISSQN))
			{
				//Validando vISSQN
				if(!szvISSQN.matches("^[0-9]{1,13}\\.[0-9]{2}$"))
					throw new TelleviaException(iRetorno, "Erro encontrado: vISSQN invalido");
				
				mszISSQN[4] = "pszvISSQN" + D_CERQUILHA + szvISSQN;
			}
				
			//Validando cMunFG
			if(!pszCMunFG.matches("^[0-9]{7}$"))
				throw new TelleviaException(iRetorno, "Erro encontrado: cMunFG invalido");
			
			mszISSQN[5] = "pszcMunFG" + D_CERQUILHA + pszCMunFG;
	
			//Validando cListServ
			if(!pszCListServ.matches("^.{5}$"))
				throw new TelleviaException(iRetorno, "Erro encontrado: cListServ invalido");
				
			mszISSQN[6] = "pszcListServ" + D_CERQUILHA + pszCListServ;
				
			if(!fnTaVazio(szvDeducao))
			{	
				//Validando vDeducao
				if(!szvDeducao.matches("^[0-9]{1,13}\\.[0-9]{2}$"))
					throw new TelleviaException(iRetorno, "Erro encontrado: vDeducao invalido");
				
				mszISSQN[7] = "pszvDeducao" + D_CERQUILHA + szvDeducao;
			}
				
			if(!fnTaVazio(szvOutro))
			{
				//Validando vOutro
				if(!szvOutro.matches("^[0-9]{1,13}\\.[0-9]{2}$"))
					throw new TelleviaException(iRetorno, "Erro encontrado: vOutro invalido");
				
				mszISSQN[8] = "pszvOutro" + D_CERQUILHA + szvOutro;
			}
				
			if(!fnTaVazio(szvDescIncond))
			{
				//Validando vDescIncond
				if(!szvDescIncond.matches("^[0-9]{1,13}\\.[0-9]{2}$"))
					throw new TelleviaException(iRetorno, "Erro encontrado: vDescIncond invalido");
				
				mszISSQN[9] = "pszvDescIncond" + D_CERQUILHA + szvDescIncond;
			}
					
			if(!fnTaVazio(szvDescCond))
			{	
				//Validando vDescCond
				if(!szvDescCond.matches("^[0-9]{1,13}\\.[0-9]{2}$"))
					throw new TelleviaException(iRetorno, "Erro encontrado: vDescCond invalido");
				
				mszISSQN[10] = "pszvDescCond" + D_CERQUILHA + szvDescCond;
			}
				
			if(!fnTaVazio(szvISSRet))
			{	
				//Validando vISSRet
				if(!szvISSRet.matches("^[0-9]{1,13}\\.[0-9]{2}$"))
					throw new TelleviaException(iRetorno, "Erro encontrado: vISSRet invalido");
				
				mszISSQN[11] = "pszvISSRet" + D_CERQUILHA + szvISSRet;
			}

			//Validando indISS
			if(!pszindISS.matches("^[0-9]{1,2}$"))
				throw new TelleviaException(iRetorno, "Erro encontrado: indISS invalido");
				
			mszISSQN[12] = "pszindISS" + D_CERQUILHA + pszindISS;
				
			if(!fnTaVazio(pszcServico))
			{	
				//Validando cServico
				if(!pszcServico.matches("^.{1,20}$"))
					throw new TelleviaException(iRetorno, "Erro encontrado: cServico invalido");
				
				mszISSQN[13] = "pszcServico" + D_CERQUILHA + pszcServico;
			}
				
			if(!fnTaVazio(pszcMun))
			{	
				//Validando cMun
				if(!pszcMun.matches("^[0-9]{7}$"))
					throw new TelleviaException(iRetorno, "Erro encontrado: cMun invalido");
				
			    mszISSQN[14] = "pszcMun" + D_CERQUILHA + pszcMun;
			}
		    
			if(!fnTaVazio(pszcPais))
			{	
				//Validando cPais
				if(!pszcPais.matches("^[0-9]{4}$"))
					throw new TelleviaException(iRetorno, "Erro encontrado: cPais invalido");
				
				mszISSQN[15] = "pszcPais" + D_CERQUILHA + pszcPais;
			}
				
			if(!fnTaVazio(pszNProcesso))
			{	
				//Validando nProcesso
				if(!pszNProcesso.matches("^.{1,30}$"))
					throw new TelleviaException(iRetorno, "Erro encontrado: nProcesso invalido");
				
				mszISSQN[16] = "psznProcesso" + D_CERQUILHA + pszNProcesso;
			}
				
			//Validando indIncentivo
			if(!pszindIncentivo.matches("^[0-9]$"))
				throw new TelleviaException(iRetorno, "Erro encontrado: indIncentivo invalido");
			
			mszISSQN[17] = "pszindIncentivo" + D_CERQUILHA + pszindIncentivo;
			
			this.setImpostoISS(mszISSQN);
			iRetorno = 1;
		}
		catch(TelleviaException e)
		{
			throw e;
		}
		
		return iRetorno;
	}
	
	/**
	 * Dispatches on the ImpostoICMS tag stored in tag. Any kind outside the eight listed throws
	 * with code -99.
	 */
	private String[] fnCalcularImpostoICMS(String[] pszImposto, String[] tag) throws TelleviaException
	{
		String[] strTagsSaida = null;
		
		try
		{
			String sICMS = procurarTagPersistencia("ImpostoICMS", tag);

			if(sICMS.equals("ICMS00"))
				strTagsSaida = fnCalcularImpostoICMS00(pszImposto, tag);
			else if(sICMS.equals("ICMS20"))
				strTagsSaida = fnCalcularImpostoICMS20(pszImposto, tag);
			else if(sICMS.equals("ICMS40"))
				strTagsSaida = fnCalcularImpostoICMS40(pszImposto, tag);
			else if(sICMS.equals("ICMS60"))
				strTagsSaida = fnCalcularImpostoICMS60(pszImposto, tag);
			else if(sICMS.equals("ICMS90"))
				strTagsSaida = fnCalcularImpostoICMS90(pszImposto, tag);
		    else if(sICMS.equals("ICMSSN102"))
		    	strTagsSaida = fnCalcularImpostoICMSSN102(pszImposto, tag);
		    else if(sICMS.equals("ICMSSN500"))
		    	strTagsSaida = fnCalcularImpostoICMSSN500(pszImposto, tag);
		    else if(sICMS.equals("ICMSSN900"))
		    	strTagsSaida = fnCalcularImpostoICMSSN900(pszImposto, tag);
		    else
				throw new TelleviaException(-99, "Erro encontrado: ICMS informado nao encontrado");
		}
		catch(TelleviaException e)
		{
			throw e;
		}
		
		return strTagsSaida;
	}
	
	private String[] fnCalcularImpostoICMS00(String[] pszImposto, String[] tag) throws TelleviaException
	{
		// Nine output slots. Slots 7 and 8 stay null when there is no FCP.
		int count = 9;
		double vPercReducaoBC,
			   vAliquota,
			   vICMS,
			   vPercFCP,
			   vFCP;
		String szvBC,
			   szvICMS,
			   szpFCP,
			   szvFCP;
		String[] strTagsSaida = null;
		
		try
		{
			strTagsSaida = new String[count];
	
	        szvBC = procurarTagPersistencia("vBC", tag);
	        
	        // Here vPercReducaoBC holds the calculation base itself. A vBC given in the tags is
	        // used as is, with no recalculation.
	        if(!fnTaVazio(szvBC))	        	
	        	vPercReducaoBC = Double.valueOf(szvBC);
	        else
	        {
	        	// Base de cálculo: preço * quantidade + outras despesas - desconto
	        	double vPrecoUnitario = Double.valueOf(procurarTagPersistencia("pszPrecoUnitario", pszImposto));
	        	// When vBC is absent, pszPrecoUnitario, pszQuantidade, pszvDesc and pszvOutr must
	        	// all hold numbers, or Double.valueOf throws NumberFormatException, which is not
	        	// caught here. Example: 10.00 * 3 + 2.00 - 1.00 = 31.00.
	        	double vQuantidade = Double.valueOf(procurarTagPersistencia("pszQuantidade", pszImposto));
	        	double vDesc = Double.valueOf(procurarTagPersistencia("pszvDesc", pszImposto));
		        vPercReducaoBC = arredondarTruncar(vPrecoUnitario * vQuantidade
		        		+ Double.valueOf(procurarTagPersistencia("pszvOutr", pszImposto)) - vDesc, 2, this.context);
	        }
	        
	        // pICMS is always required and parsed, even when vICMS is given.
	        vAliquota = Double.valueOf(procurarTagPersistencia("pICMS", tag));
	        szvICMS = procurarTagPersistencia("vICMS", tag);
	       
	        // A given vICMS wins over the computed one. Otherwise, with a base of 31.00 and pICMS
	        // 18, vICMS = 0.18 * 31.00 = 5.58, passed to arredondarTruncar with 2 decimal places.
	        if(!fnTaVazio(szvICMS))
	        	vICMS = Double.valueOf(szvICMS);
	        else
	        	vICMS = arredondarTruncar((vAliquota / 100) * vPercReducaoBC, 2, this.context);
	
	        szpFCP = procurarTagPersistencia("pFCP", tag);
	        
	        if(!fnTaVazio(szpFCP))
	        {
	        	vPercFCP = Double.valueOf(szpFCP);
	        	szvFCP = procurarTagPersistencia("vFCP", tag);
	        	
	        	// A given vFCP wins as well. Otherwise, with pFCP 2 on a base of 31.00, vFCP =
	        	// 0.62.
	        	if(!fnTaVazio(szvFCP))
	        		vFCP = Double.valueOf(szvFCP);
	        	else
	        		vFCP = arredondarTruncar((vPercFCP / 100) * vPercReducaoBC, 2, this.context);
	        }
	        else
	        {
	        	// An absent pFCP and an explicit pFCP of 0 end the same way: the FCP tags are left
	        	// out.
	        	vFCP = 0.0;
	        	vPercFCP = 0.0;
	        }
	        
	        strTagsSaida[0] = "pszImpostoICMS" + D_CERQUILHA + "ICMS00";
	        strTagsSaida[1] = "ICMSorig" + D_CERQUILHA + procurarTagPersistencia("orig", tag);
	        strTagsSaida[2] = "ICMSCST" + D_CERQUILHA + procurarTagPersistencia("CST", tag);
	        strTagsSaida[3] = "ICMSModBC" + D_CERQUILHA + procurarTagPersistencia("modBC", tag);
	        // The base is always written, whether it was given or computed.
	        strTagsSaida[4] = "ICMSvBC" + D_CERQUILHA + fnFormatarValor("%.2f", vPercReducaoBC);
	        strTagsSaida[5] = "ICMSpICMS" + D_CERQUILHA + fnFormatarValor("%.2f", vAliquota);
	        strTagsSaida[6] = "ICMSvICMS" + D_CERQUILHA + fnFormatarValor("%.2f", vICMS);
	        
	        // As tags de FCP só são geradas com percentual diferente de zero
	        if(vPercFCP != 0.0)
	        {
	        	strTagsSaida[7] = "ICMSpFCP" + D_CERQUILHA + fnFormatarValor("%.2f", vPercFCP);
	        	strTagsSaida[8] = "ICMSvFCP" + D_CERQUILHA + fnFormatarValor("%.2f", vFCP);
	        }
		}
		catch(TelleviaException e)
		{
			throw e;
		}
		
		return strTagsSaida;
	}
		
}
