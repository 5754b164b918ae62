package br.com.tellevia.framework.mobile.gne.nfce;

import android.content.Context;

import br.com.tellevia.framework.mobile.exception.TelleviaException;
import br.com.tellevia.framework.mobile.gne.PersistenciaAuxiliar;
import br.com.tellevia.framework.mobile.gne.Utils;
import java.util.HashMap;

/**
 * Records the stages of an NFC-e sale (transport, payments, closing) through PersistenciaAuxiliar
 * and recomputes tax groups for a product value. Money is rounded by arredondarTruncar to two
 * places and written with "%.2f".
 */
public class NFCe extends Utils
{
    private Context            context;
    PersistenciaAuxiliar       objPersistenciaAuxiliar = new PersistenciaAuxiliar();
    

    private HashMap<String, String> parametrosAdicionais = new HashMap<String, String>();

    /**
     * Recomputes the values in an ICMS group XML for the given product value. Each block works on
     * the output of the previous one. The result is an empty string, not the input, when none of
     * the three groups applies.
     */
    private String fnAtualizarICMSSN900(double dValorProduto, String dadosIcms)
    {
    	String dadosICMSAlterado = "";

    	/* VERIFICA ICMS PROPRIO */
    	if(!fnTaVazio(fnRetornarValorTagXML(dadosIcms, "modBC")))
    	{
    		String reducaoBase = "", valorIcms = "";
    		double dReducaoBase = 0, dValorIcms = 0;
    		
    		reducaoBase = fnRetornarValorTagXML(dadosIcms, "pRedBC");

    		// Example: product 100.00 with pRedBC 20 gives a base of 80.00, and pICMS 18 on that
    		// base gives 14.40.
    		if(!fnTaVazio(reducaoBase))
    		{
        		// Calcula a base de calculo do ICMS com a reducao
        		dReducaoBase = arredondarTruncar(dValorProduto - (Double.valueOf(reducaoBase) / 100) * dValorProduto, 2, context);
    		}
    		else
    			dReducaoBase = dValorProduto;

    		dValorIcms = arredondarTruncar((Double.valueOf(fnRetornarValorTagXML(dadosIcms, "pICMS")) / 100) * dReducaoBase, 2, context);

    		reducaoBase = fnFormatarValor("%.2f", dReducaoBase);
    		valorIcms = fnFormatarValor("%.2f", dValorIcms);

    		/* ATUALIZA E ARMAZENA O VALOR BRUTO REDUZIDO */
    		dadosIcms = fnAlterarValorTagXML(dadosIcms, "vBC", reducaoBase);
    		dadosIcms = fnAlterarValorTagXML(dadosIcms, "vICMS", valorIcms);
    		dadosICMSAlterado = dadosIcms;
    	}

    	/* VERIFICA ICMS ST */
    	if(!fnTaVazio(fnRetornarValorTagXML(dadosIcms, "modBCST")))
    	{
    		double dValorIcmsSt = 0;
    		String valorIcmsSt = "", reducaoBase = "";

    		// ST uses the full product value as its base, not the reduced base from the block
    		// above.
    		dValorIcmsSt = arredondarTruncar((Double.valueOf(fnRetornarValorTagXML(dadosIcms, "pICMSST")) / 100) * dValorProduto, 2, context);
    		valorIcmsSt = fnFormatarValor("%.2f", dValorIcmsSt);
    		reducaoBase = fnFormatarValor("%.2f", dValorProduto);

  			/* ATUALIZA E ARMAZENA O VALOR DO ICMS ST */
    		dadosIcms = fnAlterarValorTagXML(dadosIcms, "vBCST", reducaoBase);
    		dadosIcms = fnAlterarValorTagXML(dadosIcms, "vICMSST", valorIcmsSt);
    		dadosICMSAlterado = dadosIcms;
    	}

    	/* VERIFICA ICMS FCP */
    	if(Integer.parseInt(pesquisarValor("CONFIGURACAO\\NT\\VersaoNT", 1, context)) >= 400)
    	{
    		// Reached only from NT version 400 on. A non-numeric VersaoNT makes the parseInt above
    		// throw NumberFormatException.
    		String valorFcp = "";

        	valorFcp = fnRetornarValorTagXML(dadosIcms, "pFCPST");

	    	if(!fnTaVazio(valorFcp))
	    	{
				double dValorFcpSt = 0;
				String valorFcpSt = "", reducaoBase = "";

				dValorFcpSt = arredondarTruncar((Double.valueOf(valorFcp) / 100) * dValorProduto, 2, context);
				reducaoBase = fnFormatarValor("%.2f", dValorProduto);
				valorFcpSt = fnFormatarValor("%.2f", dValorFcpSt);

	    		/* ATUALIZA E ARMAZENA O VALOR DO FCPST */
				dadosIcms = fnAlterarValorTagXML(dadosIcms, "vBCFCPST", reducaoBase);
				dadosIcms = fnAlterarValorTagXML(dadosIcms, "vFCPST", valorFcpSt);

				dadosICMSAlterado = dadosIcms;
	    	}
    	}

    	return dadosICMSAlterado;
    }

    /* ALTERA VALOR DO ISSQN */
    private String fnAtualizarISSQN(double dValorProduto, String dadosIssqn)
    {
        double dValorIssqn = 0;
        String valorIssqn = "";

        // vAliq is a percentage, so 50.00 at 5 gives 2.50.
        dValorIssqn = arredondarTruncar((Double.valueOf(fnRetornarValorTagXML(dadosIssqn, "vAliq")) / 100) * dValorProduto, 2, context);
        String reducaoBase = fnFormatarValor("%.2f", dValorProduto);
        valorIssqn = fnFormatarValor("%.2f", dValorIssqn);

        dadosIssqn = fnAlterarValorTagXML(dadosIssqn, "vBC", reducaoBase);
        dadosIssqn = fnAlterarValorTagXML(dadosIssqn, "vISSQN", valorIssqn);

        return dadosIssqn;
    }

    /* ALTERA VALOR DO PIS */
    private String fnAtualizarPISAliq(double dValorProduto, String dadosPis)
    {
        String pPIS = "", reducaoBase = "", valorPIS = "";
        double dBaseCalcPIS = 0, dValorPIS = 0;

        pPIS = fnRetornarValorTagXML(dadosPis, "pPIS");

        dBaseCalcPIS = Double.valueOf(pPIS);

        // A rate above 1 is taken as a percentage and one of 1 or below as a fraction. pPIS 1.65
        // on 100.00 gives 1.65, while 0.5 on 10.00 gives 5.00.
        if (dBaseCalcPIS > 1)
        {
            dBaseCalcPIS /= 100;
            dBaseCalcPIS *= dValorProduto;
            dValorPIS = arredondarTruncar(dBaseCalcPIS, 2, context);
        }
        else
        {
            dValorPIS = arredondarTruncar(dBaseCalcPIS * dValorProduto, 2, context);
        }

        reducaoBase = fnFormatarValor("%.2f", dValorProduto);
        valorPIS = fnFormatarValor("%.2f", dValorPIS);

        dadosPis = fnAlterarValorTagXML(dadosPis, "vBC", reducaoBase);
        dadosPis = fnAlterarValorTagXML(dadosPis, "vPIS", valorPIS);

        return dadosPis;
    }

    /* ALTERA VALOR DO PIS OUTROS */
    private String fnAtualizarPISOutr(double dValorProduto, String dadosPis)
    {
        String pPIS = "", reducaoBase = "", valorPIS = "";
        double dBaseCalcPIS = 0, dValorPIS = 0;

        // Returns an empty string, not the input, when pPIS is empty. The Aliq variant instead
        // parses pPIS unconditionally.
        if (!fnTaVazio(fnRetornarValorTagXML(dadosPis, "pPIS")))
        {
            pPIS = fnRetornarValorTagXML(dadosPis, "pPIS");

            dBaseCalcPIS = Double.valueOf(pPIS);

            // Same percentage-or-fraction rule as in fnAtualizarPISAliq.
            if (dBaseCalcPIS > 1)
            {
                dBaseCalcPIS /= 100;
                dBaseCalcPIS *= dValorProduto;
                dValorPIS = arredondarTruncar(dBaseCalcPIS, 2, context);
            }
            else
            {
                dValorPIS = arredondarTruncar(dBaseCalcPIS * dValorProduto, 2, context);
            }

            reducaoBase = fnFormatarValor("%.2f", dValorProduto);
            valorPIS = fnFormatarValor("%.2f", dValorPIS);

            dadosPis = fnAlterarValorTagXML(dadosPis, "vBC", reducaoBase);
            dadosPis = fnAlterarValorTagXML(dadosPis, "vPIS", valorPIS);

            return dadosPis;
        }

        return "";
    }

    /* ALTERA VALOR DO COFINS */
    private String fnAtualizarCOFINSAliq(double dValorProduto, String dadosCofins)
    {
        String pCOFINS = "", reducaoBase = "", valorCOFINS = "";
        double dBaseCalcCOFINS = 0, dValorCOFINS = 0;

        pCOFINS = fnRetornarValorTagXML(dadosCofins, "pCOFINS");

        dBaseCalcCOFINS = Double.valueOf(pCOFINS);

        // Same percentage-or-fraction rule as for PIS.
        if (dBaseCalcCOFINS > 1)
        {
            dBaseCalcCOFINS /= 100;
            dBaseCalcCOFINS *= dValorProduto;
            dValorCOFINS = arredondarTruncar(dBaseCalcCOFINS, 2, context);
        }
        else
        {
            dValorCOFINS = arredondarTruncar(dBaseCalcCOFINS * dValorProduto, 2, context);
        }

        reducaoBase = fnFormatarValor("%.2f", dValorProduto);
        valorCOFINS = fnFormatarValor("%.2f", dValorCOFINS);

        dadosCofins = fnAlterarValorTagXML(dadosCofins, "vBC", reducaoBase);
        dadosCofins = fnAlterarValorTagXML(dadosCofins, "vCOFINS", valorCOFINS);

        return dadosCofins;
    }

    /* ALTERA VALOR DO COFINS OUTROS */
    private String fnAtualizarCOFINSOutr(double dValorProduto, String dadosCofins)
    {
        String pCOFINS = "", reducaoBase = "", valorCOFINS = "";
        double dBaseCalcCOFINS = 0, dValorCOFINS = 0;

        // Returns an empty string, not the input, when pCOFINS is empty.
        if (!fnTaVazio(fnRetornarValorTagXML(dadosCofins, "pCOFINS")))
        {
            pCOFINS = fnRetornarValorTagXML(dadosCofins, "pCOFINS");

            dBaseCalcCOFINS = Double.valueOf(pCOFINS);

            // Same percentage-or-fraction rule as for PIS.
            if (dBaseCalcCOFINS > 1)
            {
                dBaseCalcCOFINS /= 100;
                dBaseCalcCOFINS *= dValorProduto;
                dValorCOFINS = arredondarTruncar(dBaseCalcCOFINS, 2, context);
            }
            else
            {
                dValorCOFINS = arredondarTruncar(dBaseCalcCOFINS * dValorProduto, 2, context);
            }

            reducaoBase = fnFormatarValor("%.2f", dValorProduto);
            valorCOFINS = fnFormatarValor("%.2f", dValorCOFINS);

            dadosCofins = fnAlterarValorTagXML(dadosCofins, "vBC", reducaoBase);
            dadosCofins = fnAlterarValorTagXML(dadosCofins, "vCOFINS", valorCOFINS);

            return dadosCofins;
        }

        return "";
    }

    /* ALTERA VALOR DO PIS ST */
    private String fnAtualizarPISST(double dValorProduto, String dadosPis)
    {
        String pPIS = "", reducaoBase = "", valorPIS = "";
        double dBaseCalcPIS = 0, dValorPIS = 0;

        // Returns an empty string, not the input, when pPIS is empty.
        if (!fnTaVazio(fnRetornarValorTagXML(dadosPis, "pPIS")))
        {
            pPIS = fnRetornarValorTagXML(dadosPis, "pPIS");

            dBaseCalcPIS = Double.valueOf(pPIS);

            // Same percentage-or-fraction rule as for PIS.
            if (dBaseCalcPIS > 1)
            {
                dBaseCalcPIS /= 100;
                dBaseCalcPIS *= dValorProduto;
                dValorPIS = arredondarTruncar(dBaseCalcPIS, 2, context);
            }
            else
            {
                dValorPIS = arredondarTruncar(dBaseCalcPIS * dValorProduto, 2, context);
            }

            reducaoBase = fnFormatarValor("%.2f", dValorProduto);
            valorPIS = fnFormatarValor("%.2f", dValorPIS);

            dadosPis = fnAlterarValorTagXML(dadosPis, "vBC", reducaoBase);
            dadosPis = fnAlterarValorTagXML(dadosPis, "vPIS", valorPIS);

            return dadosPis;
        }

        return "";
    }

    /* ALTERA VALOR DO COFINS ST */
    private String fnAtualizarCOFINSST(double dValorProduto, String dadosCofins)
    {
        String pCOFINS = "", reducaoBase = "", valorCOFINS = "";
        double dBaseCalcCOFINS = 0, dValorCOFINS = 0;

        // Returns an empty string, not the input, when pCOFINS is empty.
        if (!fnTaVazio(fnRetornarValorTagXML(dadosCofins, "pCOFINS")))
        {
            pCOFINS = fnRetornarValorTagXML(dadosCofins, "pCOFINS");

            dBaseCalcCOFINS = Double.valueOf(pCOFINS);

            // Same percentage-or-fraction rule as for PIS.
            if (dBaseCalcCOFINS > 1)
            {
                dBaseCalcCOFINS /= 100;
                dBaseCalcCOFINS *= dValorProduto;
                dValorCOFINS = arredondarTruncar(dBaseCalcCOFINS, 2, context);
            }
            else
            {
                dValorCOFINS = arredondarTruncar(dBaseCalcCOFINS * dValorProduto, 2, context);
            }

            reducaoBase = fnFormatarValor("%.2f", dValorProduto);
            valorCOFINS = fnFormatarValor("%.2f", dValorCOFINS);

            dadosCofins = fnAlterarValorTagXML(dadosCofins, "vBC", reducaoBase);
            dadosCofins = fnAlterarValorTagXML(dadosCofins, "vCOFINS", valorCOFINS);

            return dadosCofins;
        }

        return "";
    }

    /**
     * Identificar transporte no cupom.
     * 
     * @param params[] -
     *            cpf/cnpj|nome|inscricao estadual|endereco|municipio|uf
     *            do transportador
     * @return valor de retorno da funcao
     */
    public int fnIdentificarTranspNFCePersistencia(String[] params)
    {
        int iRetorno = 1;

        // Transport may be identified only while fnVerificarEstadoNota reports a state below 5.
        if (this.fnVerificarEstadoNota() >= 5)
            throw new TelleviaException(-100, "NFCe fora do estado necessario para identificar transporte");

        try
        {
            String[] valoresValidar =
            { "pszCPF_CNPJ", "pszNome", "pszIE", "pszEndereco", "pszMunicipio", "pszUF" };
            int[] min =
            { 11, 2, 2, 1, 1, 2 };
            int[] max =
            { 14, 60, 14, 60, 60, 2 };

            // params must hold at least six entries, in the order of valoresValidar. UF becomes
            // mandatory as soon as IE is filled.
            if ((!fnTaVazio(params[2])) && (fnTaVazio(params[5])))
                throw new TelleviaException(-99, "Campo UF e obrigatorio quando informado IE");

            if (!pesquisarValor("IDE\\indPres", 1, context).equals("4"))
                throw new TelleviaException(-109,
                        "A tag indPres do grupo IDE deve ter o valor 4 para identificar transportadora");

            if (fnValidarParametro(valoresValidar, params, min, max) == 1)
            {
                // Stops one short of the end, so the last entry (UF when six are passed) is stored
                // without special-character treatment.
                for (int i = 0; i < params.length - 1; i++)
                {
                    params[i] = fnTratarCaracteresEspeciais(params[i], 1);
                }

                String dados[] = new String[6];
                int counter = 0;
                while (counter < 6)
                {
                    // Each entry is stored as its parameter name, D_CERQUILHA, then the value.
                    dados[counter] = valoresValidar[counter] + D_CERQUILHA + params[counter];
                    counter++;
                }
                iRetorno = objPersistenciaAuxiliar.fnGerarPersistencia(dados, 4, context);
            }
            else
            {
                // Validation runs again only to obtain its error code for the exception.
                iRetorno = fnValidarParametro(valoresValidar, params, min, max);
                throw new TelleviaException(iRetorno, "Erro ao validar parametros de identificacao de transportadora");
            }
        }
        catch (TelleviaException dex)
        {
            throw dex;
        }

        return iRetorno;
    }

    /**
     * Adiciona um pagamento de NFCe ao documento.
     * 
     * @param params
     *            - forma de pagamento e valor pago
     * @return codigo de retorno
     * @throws TelleviaException
     */

    public int fnPagarNFCePersistencia(String[] params) throws TelleviaException
    {
        int iRetorno = -1;
        double dRestante = 0, dTroco = 0;
        String tagTroco = "", tagRestante = "";

        // Payments are accepted only when fnVerificarEstadoNota(4) returns 1. Otherwise that same
        // result becomes the exception code.
        if (this.fnVerificarEstadoNota(4) == 1)
        {
            // The form is kept as passed and stored as pszDescricao, even after params[0] is
            // turned into a code.
            String formapgt = params[0];

            String[] valoresValidar =
            { "pszFormaPgto", "pszValor" };
            int[] min =
            { 1, 1 };
            int[] max =
            { 60, 15 };

            for (String p : params)
            {
                if (fnTaVazio(p))
                    throw new TelleviaException(-99, "Erro na quantidade de parametros informados");
            }

            // Accepts a plain name or code, or ';'-terminated segments such as "99;Vale;". A
            // leading ';', an empty segment ";;" or text after the last ';' is rejected.
            if (formapgt.startsWith(";") || formapgt.contains(";;") || (formapgt.contains(";") && (!formapgt.endsWith(";"))))
                throw new TelleviaException(-99, "Erro no formato da Forma de pagamento");

            if (fnValidarParametro(valoresValidar, params, min, max) == 1)
            {
                for (int cont = 0; cont < params.length; cont++)
                {
                    params[cont] = fnTratarSeparadorDecimais(params[cont]);
                }

                // Values longer than two characters are taken as payment names and mapped to a
                // two-digit code by indicesPagamento. Shorter values are used as they are.
                if (params[0].length() > 2)
                {
                    int indiceTipoPagto = indicesPagamento(params[0]);
                    params[0] = fnFormatarValor("%02d", indiceTipoPagto);
                }

                //teste de comparacao do valor do pagamento com o valor total do cupom
                double dValorPago = Double.valueOf(params[1]);
                // The new amount is added to the vPag of every payment already recorded and
                // compared with vNF from section "03".
                double dValorPagoTotal = fnVerificarValorPago() + dValorPago;
                double dValorTotalNFCe = Double.valueOf(objPersistenciaAuxiliar.fnRetornarValorPersistencia("03", "", "vNF"));
                dValorPagoTotal = arredondarTruncar(dValorPagoTotal, 2, context);

                //se o valor pago for maior ou igual ao valor total entao calcula o troco
                if(dValorPagoTotal >= dValorTotalNFCe)
                {
                	// Example: vNF 30.00, earlier payments 10.00, this payment 25.00 gives a total
                	// of 35.00 and change of 5.00.
                	dTroco = dValorPagoTotal - dValorTotalNFCe;
                	tagTroco = fnFormatarValor("%.2f", dTroco);

                    // Kept in configuration so the reversal can read the last change back.
                    RegAlterarValor("CONFIGURACAO\\TrocoUltimaNFCe", tagTroco, 1, context);
                    
                    double dValorPagamento;
                    // Used only before NT 400, where the example payment is recorded as 20.00.
                    // From 400 on it stays 25.00, with the change 5.00 in pszTroco.
                    dValorPagamento = Double.valueOf(params[1]) - dTroco;

                    // antes da NT 4.00 o pagamento e registrado sem o troco
                    if (Integer.parseInt(pesquisarValor("CONFIGURACAO\\NT\\VersaoNT", 1, context)) < 400)
                        dValorPago = dValorPagamento;

                    // State 4 marks the sale as fully paid. An underpaid sale keeps its state and
                    // reports the remainder with "+" instead of "-".
                    RegAlterarValor("CONFIGURACAO\\EstadoCFe", "4", 1, context);
                    setInfoEstendida(1, "-");
                    setInfoEstendida(2, tagTroco);
                }
                else
                {
                    dRestante = (dValorTotalNFCe - dValorPagoTotal);

                    tagRestante = fnFormatarValor("%.2f", dRestante);
                    setInfoEstendida(1, "+");
                    setInfoEstendida(2, tagRestante);
                }

                params[1] = fnFormatarValor("%.2f", dValorPago);
                String persistenciaPagamento[] = null;

                //o troco so e registrado quando maior que zero
                String[] pagamentoCompleto =
                { valoresValidar[0] + D_CERQUILHA + params[0], valoresValidar[1] + D_CERQUILHA + params[1],
                        (!fnTaVazio(tagTroco) && dTroco > 0) ? "pszTroco" + D_CERQUILHA + tagTroco : "pszTroco" + D_CERQUILHA,
                        "pszDescricao" + D_CERQUILHA + formapgt };
                persistenciaPagamento = pagamentoCompleto;

                iRetorno = objPersistenciaAuxiliar.fnGerarPersistencia(persistenciaPagamento, 5, context);
            }
            else
            {
                iRetorno = fnValidarParametro(valoresValidar, params, min, max);
                throw new TelleviaException(iRetorno, "Erro ao validar parametros do pagamento");
            }
        }
        else
            throw new TelleviaException(fnVerificarEstadoNota(4), "NFCe fora do estado necessario para pagar");

        return iRetorno;
    }
    
    /**
     * Sums vPag of payment records 1 to getContadorPagamento(). From NT 400 on these amounts
     * include change already given.
     */
    private double fnVerificarValorPago()
    {
        int qtdPgt = getContadorPagamento();
        int counter;
        double valorPago = 0;
        if (qtdPgt > 0)
        {
            for (counter = 1; counter <= qtdPgt; counter++)
            {
                valorPago += Double.parseDouble(objPersistenciaAuxiliar.fnRetornarValorPersistencia("05", counter + "", "vPag"));
            }
        }
        return valorPago;
    }

    public int fnPagarCartaoNFCePersistencia(String[] params) throws TelleviaException
    {
        int iRetorno = -1;
        double dRestante, dTroco = 0;
        String tagTroco = "", tagRestante = "";

        if (this.fnVerificarEstadoNota(4) == 1)
        {
            String formapgt = params[0];
            // Same format rules as the other payment method, plus any form containing ';' must
            // contain "99".
            if (formapgt.startsWith(";") || formapgt.contains(";;") || (formapgt.contains(";") && (!formapgt.endsWith(";"))) || (formapgt.contains(";") && (!formapgt.contains("99"))))
                throw new TelleviaException(-99, "Erro no formato da Forma de pagamento");

            String indice = params[0];
            // Names are mapped by indicesPagamento, and a numeric index is re-padded, so "3"
            // becomes "03".
            if (!indice.matches("[0-9]*"))
            {
                int indiceTipoPagto = indicesPagamento(indice);
                params[0] = fnFormatarValor("%02d", indiceTipoPagto);
            }else
                params[0] = fnFormatarValor("%02d", Integer.valueOf(indice));

            try
            {
                // params must hold at least six entries, in the order of valoresValidar.
                if (fnTaVazio(params[0]) || fnTaVazio(params[1]))
                    throw new TelleviaException(-123, "Erro ao pagar CF-e: Parametro obrigatorio nao preenchido.");
                String verificaVersaoNT = pesquisarValor("CONFIGURACAO\\NT\\VersaoNT", 1, context);
                // An empty integration type is allowed only before NT 400. Otherwise it must be
                // "1" or "2".
                if (fnTaVazio(params[2]))
                {
                    if (Integer.parseInt(verificaVersaoNT) >= 400)

                        throw new TelleviaException(-123, "Erro ao pagar CF-e: Parametro obrigatorio nao preenchido.");
                }
                else if (!params[2].equals("1") && !params[2].equals("2"))
                    throw new TelleviaException(-99, "Erro ao pagar CF-e: Valores de 'Tipo de Integracao' fora da especificacao.");
                // The brand is checked only for integration type "1" with a brand given. A single
                // digit is padded, so "1" becomes "01".
                if ((params[2].equals("1")) && (!fnTaVazio(params[4])))
                {
                    if (params[4].length() < 2)
                        params[4] = fnFormatarValor("%02d", Integer.valueOf(params[4]));

                    boolean valorValido = false;
                    String[] tbandValidos =
                    { "01", "02", "03", "04", "99" };
                    for (String contaTBand : tbandValidos)
                    {
                        if (params[4].equals(contaTBand))
                        {
                            valorValido = true;
                            break;
                        }
                    }
                    if (!valorValido)
                        throw new TelleviaException(-99, "Erro ao pagar CF-e: Valor da tag 'tBand' fora da especificacao.");
                }
                String[] valoresValidar =
                { "pszTipoCartao", "pszValorPgto", "pszTipoIntegracao", "pszCNPJCred", "pszCodBandeira", "pszAutorizacao" };
                // The credential CNPJ must be exactly 14 characters.
                int[] min =
                { 1, 1, 1, 14, 1, 1 };
                int[] max =
                { 20, 16, 1, 14, 2, 20 };

                if (fnValidarParametro(valoresValidar, params, min, max) == 1)
                {
                    // Decimal separator treatment runs over every parameter, not only the amount.
                    for (int cont = 0; cont < params.length; cont++)
                    {
                        params[cont] = fnTratarSeparadorDecimais(params[cont]);
                    }
                    //teste de comparacao do valor do pagamento com o valor total do cupom
                    double dValorPago = Double.valueOf(params[1]);
                    double dValorPagoTotal = fnVerificarValorPago() + dValorPago;
                    double dValorTotalNFCe = Double.valueOf(objPersistenciaAuxiliar.fnRetornarValorPersistencia("03", "", "vNF"));
                    dValorPagoTotal = arredondarTruncar(dValorPagoTotal, 2, context);

                    if (dValorPagoTotal >= dValorTotalNFCe)
                    {
                    	dTroco = dValorPagoTotal - dValorTotalNFCe;
                        tagTroco = fnFormatarValor("%.2f", (dTroco));

                        RegAlterarValor("CONFIGURACAO\\TrocoUltimaNFCe", tagTroco, 1, context);

                        double dValorPagamento;
                        dValorPagamento = Double.valueOf(params[1]) - dTroco;
                        
                        // antes da NT 4.00 o pagamento e registrado sem o troco
                        if (Integer.parseInt(pesquisarValor("CONFIGURACAO\\NT\\VersaoNT", 1, context)) < 400)
                        	dValorPago = dValorPagamento;
                        
                        RegAlterarValor("CONFIGURACAO\\EstadoCFe", "4", 1, context);
                        setInfoEstendida(1, "-");
                        setInfoEstendida(2, tagTroco);
                    }
                    else
                    {
                        dRestante = (dValorTotalNFCe - dValorPagoTotal);

                        tagRestante = fnFormatarValor("%.2f", (dRestante));

                        setInfoEstendida(1, "+");
                        setInfoEstendida(2, tagRestante);
                    }                    

                    String[] persistenciaPgtoCompleta = null;
                    params[1] = fnFormatarValor("%.2f", dValorPago);

                    //o troco so e registrado quando maior que zero
                    String[] vetorPgtoCompleto =
                    { valoresValidar[0] + D_CERQUILHA + params[0], valoresValidar[1] + D_CERQUILHA + params[1], valoresValidar[2] + D_CERQUILHA + params[2],
                            valoresValidar[3] + D_CERQUILHA + params[3], valoresValidar[4] + D_CERQUILHA + params[4], valoresValidar[5] + D_CERQUILHA + params[5],
                            (!fnTaVazio(tagTroco) && dTroco > 0) ? "pszTroco" + D_CERQUILHA + tagTroco : "pszTroco" + D_CERQUILHA,
                            "pszDescricao" + D_CERQUILHA + formapgt };

                    persistenciaPgtoCompleta = vetorPgtoCompleto;

                    iRetorno = objPersistenciaAuxiliar.fnGerarPersistencia(persistenciaPgtoCompleta, 5, context);
                }
                else
                {
                    iRetorno = fnValidarParametro(valoresValidar, params, min, max);
                    throw new TelleviaException(iRetorno, "Erro ao validar parametros do pagamento com cartao");
                }
            }
            catch (TelleviaException dex)
            {
                throw dex;
            }
        }
        else
            throw new TelleviaException(fnVerificarEstadoNota(4), "NFCe fora do estado necessario para pagar com cartao");

        return iRetorno;
    }
    
    /**
     * Moves recorded payments from one type to another. Both types go through indicesPagamento
     * before being compared with the stored tPag codes.
     */
    public int fnEstornarPagamentoNFCePersistencia(String tipoPagamentoOrigem, String tipoPagamentoDestino, String valor)
    {
        try
        {
            if (tipoPagamentoDestino.startsWith(";") || tipoPagamentoDestino.contains(";;") || (tipoPagamentoDestino.contains(";") && (!tipoPagamentoDestino.endsWith(";"))) || (tipoPagamentoDestino.contains(";") && (!tipoPagamentoDestino.contains("99"))))
                throw new TelleviaException(-99, "Erro no formato da Forma de pagamento");

            int resultado = -1;
            String troco;
            String paymentType = "";
            String indice = tipoPagamentoOrigem;
            valor = fnTratarSeparadorDecimais(valor);

            int tipoPagamentoOrigemI = indicesPagamento(indice);
            // From here indice holds the destination string as passed, before formatting. So a
            // destination such as "Outros;Vale;" later splits into the description "Vale" at index
            // 1.
            indice = tipoPagamentoDestino;
            int tipoPagamentoDestinoI = indicesPagamento(indice);

            tipoPagamentoOrigem = fnFormatarValor("%02d", tipoPagamentoOrigemI);
            tipoPagamentoDestino = fnFormatarValor("%02d", tipoPagamentoDestinoI);

            // os valores sao apenas convertidos para validar que sao numericos
            troco = pesquisarValor("CONFIGURACAO\\TrocoUltimaNFCe", 1, context);
            Double.parseDouble(troco);
            Double.parseDouble(valor);
            // Every payment whose tPag equals the origin code is moved, not just the first.
            // resultado keeps only the last write's result and stays -1 when no record matches,
            // which raises the exception below.
            for (int counter = 1; counter <= getContadorPagamento(); counter++)
            {
                String valorTag;
                paymentType = objPersistenciaAuxiliar.fnRetornarValorPersistencia("05", counter + "", "tPag");

                if (paymentType.equals(tipoPagamentoOrigem))
                {
                    valorTag = objPersistenciaAuxiliar.fnRetornarValorPersistencia("05", counter + "", "vPag");
                    Double.parseDouble(valorTag);

                    // tratamento para quando for Outros alterar a descricao tambem
                    if (tipoPagamentoDestino.equals("99") && indice.split(";").length > 1)
                    {
                        String[] descricao = indice.split(";");

                        if (paymentType.equals("99"))
                        {
                            resultado = objPersistenciaAuxiliar.fnAlterarValorPersistencia("05", "" + counter, "xPag", descricao[1]);
                        }
                        else
                        {
                            String pagamentoUnico = objPersistenciaAuxiliar.fnRetornarLinhaPersistencia("05", counter + "");
                            String[] pagamento = pagamentoUnico.split(D_PIPE);
                            // Splits the stored line on D_PIPE and edits only its third field, the
                            // payment XML. The line is then removed and written back under "05"
                            // plus the counter padded to three digits, so record 2 becomes "002".
                            pagamentoUnico = pagamento[2];

                            int tagInsercao;

                            String tagDiscricao = "<xPag>" + descricao[1] + "</xPag>";
                            String marcadorPersistencia = fnFormatarValor("%03d", counter);
                            String identificadorPersistencia = "05" + D_PIPE + marcadorPersistencia;

                            pagamentoUnico = fnAlterarValorTagXML(pagamentoUnico, "tPag", tipoPagamentoDestino);
                            tagInsercao = pagamentoUnico.indexOf("<vPag>");
                            // xPag goes right before vPag. The record must contain a vPag tag,
                            // since indexOf would return -1 and substring would throw.
                            pagamentoUnico = pagamentoUnico.substring(0, tagInsercao) + tagDiscricao + pagamentoUnico.substring(tagInsercao);

                            objPersistenciaAuxiliar.fnRemoverLinhaPersistencia("05", marcadorPersistencia);

                            resultado = objPersistenciaAuxiliar.fnGravarPersistencia(identificadorPersistencia, identificadorPersistencia + D_PIPE + pagamentoUnico, context);
                        }
                    }
                    else
                    {
                        // Moving a record away from type 99 drops its xPag, so a description never
                        // stays on a non-99 record.
                        resultado = objPersistenciaAuxiliar.fnAlterarValorPersistencia("05", "" + counter, "tPag", tipoPagamentoDestino);

                        if (paymentType.equals("99"))
                            objPersistenciaAuxiliar.fnRemoverValorPersistencia("05", "" + counter, "xPag");
                    }
                }
            }

            if (resultado == 1)
            {
                // Persistence is flushed only after a successful change.
                resultado = objPersistenciaAuxiliar.fnAtualizarPersistencia(context);
            }
            else
                throw new TelleviaException(resultado, "Erro ao estornar meio pagamento");

            return resultado;
        }
        catch (TelleviaException dEx)
        {
            throw dEx;
        }
    }
    
    public int fnEncerrarNFCePersistencia(String detalhesVenda) throws TelleviaException
    {
        int iRetorno = -1;
        // Closing requires fnVerificarEstadoNota(5) == 1. EstadoCFe becomes "5" only after
        // persistence, because every failure throws first.
        if (this.fnVerificarEstadoNota(5) == 1)
        {
        	// Everything from "SUBSTITUIR=" to the end is cut from the text. Every ';' left in the
        	// remaining text is removed too.
        	if(detalhesVenda.contains("SUBSTITUIR="))
        	{
        		int nCaractereInicial = 0;
        		String nota = "";
        		
        		nCaractereInicial = detalhesVenda.indexOf("SUBSTITUIR=");
        		
        		if(nCaractereInicial != -1)
        		{
        			nota = detalhesVenda.substring(nCaractereInicial);
        			
        			if(!fnTaVazio(nota))
        			{
        				detalhesVenda = detalhesVenda.replace(nota, "");
        				detalhesVenda = detalhesVenda.replace(";", "");
        				
        				nota = nota.replace("SUBSTITUIR=", "");
        				
            			// Example: "SUBSTITUIR=123;1" sets nNF 123 and series 1. At least two
            			// ';'-separated fields are needed, or the index 1 access throws.
            			setNNFSubstituicao(nota.split("\\;")[0]);
            			setSerieSubstituicao(nota.split("\\;")[1]);
        			}
        		}
        	}
        	
            // A MSGCONT entry in parametrosAdicionais replaces the sale details entirely.
            String dados[] =
            { (parametrosAdicionais.containsKey("MSGCONT") == true ? parametrosAdicionais.get("MSGCONT") : detalhesVenda) };

            String[] valoresValidar =
            { "pszInfoAdic" };
            int[] min =
            { 0 };
            // Additional information may be empty and up to 5000 characters long.
            int[] max =
            { 5000 };

            try
            {
                if (fnValidarParametro(valoresValidar, dados, min, max) == 1)
                {
                    // trata os caracteres especiais das informacoes adicionais
                    dados[0] = fnTratarCaracteresEspeciais(dados[0], 1);

                    String dadosEncerramento[] =
                    { valoresValidar[0] + D_CERQUILHA + dados[0] };
                    iRetorno = objPersistenciaAuxiliar.fnGerarPersistencia(dadosEncerramento, 6, context);
                }
                else
                {
                    iRetorno = fnValidarParametro(valoresValidar, dados, min, max);
                    throw new TelleviaException(iRetorno, "Erro ao validar parametros do encerramento");
                }
            }
            catch (TelleviaException dex)
            {
                throw dex;
            }
        }
        else
            throw new TelleviaException(fnVerificarEstadoNota(5), "NFCe fora do estado necessario para encerrar");

        RegAlterarValor("CONFIGURACAO\\EstadoCFe", "5", 1, context);

        return iRetorno;
    }
}
