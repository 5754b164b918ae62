package br.com.tellevia.framework.mobile.gne.nfce;

import android.content.Context;

import br.com.tellevia.framework.mobile.exception.TelleviaException;
import br.com.tellevia.framework.mobile.gne.Utils;

/**
 * Builds each item's tax group as a fixed-size String array of "tag" + D_CERQUILHA + value
 * entries. Each slot index belongs to one tag, and slots whose optional group is absent stay null.
 */
public class NFCe extends Utils
{
	/**
	 * Passed to arredondarTruncar and pesquisarValor for rounding and configuration lookups.
	 */
	private Context context;

	/**
	 * Computes the ICMS20 group. The base is reduced first, and vICMS and FCP are then derived
	 * from the reduced base unless the values are supplied directly.
	 */
	private String[] fnCalcularImpostoICMS20(String[] itemVenda, String[] impostoAtual)
	{
		try
		{
			double BCCalculada = 0;

			String BCStr = procurarTagPersistencia("vBC", impostoAtual);
			if (!fnTaVazio(BCStr))
			{
				BCCalculada = Double.valueOf(BCStr);
			}
			else
			{
				// This branch runs only when vBC is absent. All four item fields must then hold
				// numbers. Example: 10.00 x 3 + 1.50 - 2.00 = 29.50.
				double precoUnitario = Double.valueOf(procurarTagPersistencia("pszPrecoUnitario", itemVenda));
				double quantidade = Double.valueOf(procurarTagPersistencia("pszQuantidade", itemVenda));
				double vDesc = Double.valueOf(procurarTagPersistencia("pszvDesc", itemVenda));
				double vOutr = Double.valueOf(procurarTagPersistencia("pszvOutr", itemVenda));

				BCCalculada = arredondarTruncar((precoUnitario * quantidade) + vOutr - vDesc, 2, context);
			}

			// For ICMS20, pRedBC is parsed without an emptiness check, so it must always be
			// present and numeric.
			double pRedBC = Double.valueOf(procurarTagPersistencia("pRedBC", impostoAtual));

			double pRedBCFator = pRedBC / 100;
			// The reduction amount is rounded to two places before it is subtracted. Example: base
			// 100.00 with pRedBC 40 gives 100.00 - 40.00 = 60.00.
			BCCalculada = BCCalculada - arredondarTruncar(BCCalculada * pRedBCFator, 2, context);
			double pICMSCalculado = Double.valueOf(procurarTagPersistencia("pICMS", impostoAtual));
			// The rate is grossed up by the reduction factor, so the reported pICMS is above the
			// configured one. Example: pICMS 18 with pRedBC 40 gives 18 / 0.6 = 30.00.
			pICMSCalculado = pICMSCalculado / (1 - pRedBCFator);

			pICMSCalculado = arredondarTruncar(pICMSCalculado, 2, context);

			double vICMSCalculado = 0;

			String vICMSStr = procurarTagPersistencia("vICMS", impostoAtual);
			if (!fnTaVazio(vICMSStr))
			{
				// A supplied vICMS is used as-is and is not checked against the base or rate.
				vICMSCalculado = Double.valueOf(vICMSStr);
			}
			else
			{
				// Uses the grossed-up rate and the reduced base. Example: 30 / 100 x 60.00 =
				// 18.00.
				vICMSCalculado = pICMSCalculado / 100 * BCCalculada;

				vICMSCalculado = arredondarTruncar(vICMSCalculado, 2, context);
			}
			double pFCPCalculado = 0;
			double vFCPCalculado = 0;
			double vBCFCPCalculado = 0;
			String pFCPStr = procurarTagPersistencia("pFCP", impostoAtual);
			if (!fnTaVazio(pFCPStr))
			{
				pFCPCalculado = Double.valueOf(pFCPStr);

				// The FCP base defaults to the already reduced ICMS base and is overridden only by
				// an explicit vBCFCP.
				vBCFCPCalculado = BCCalculada;

				String vBCFCPStr = procurarTagPersistencia("vBCFCP", impostoAtual);
				if (!fnTaVazio(vBCFCPStr))
				{
					vBCFCPCalculado = Double.valueOf(vBCFCPStr);
				}

				vFCPCalculado = 0;
				String vFCPStr = procurarTagPersistencia("vFCP", impostoAtual);
				if (!fnTaVazio(vFCPStr))
				{
					vFCPCalculado = Double.valueOf(vFCPStr);
				}
				else
				{
					vFCPCalculado = arredondarTruncar((pFCPCalculado / 100) * vBCFCPCalculado, 2, context);
				}
			}

			String[] impostoFormatado = new String[13];
			impostoFormatado[0] = "pszImpostoICMS" + D_CERQUILHA + "ICMS20";
			impostoFormatado[1] = "ICMSorig" + D_CERQUILHA + procurarTagPersistencia("orig", impostoAtual);
			impostoFormatado[2] = "ICMSCST" + D_CERQUILHA + procurarTagPersistencia("CST", impostoAtual);
			impostoFormatado[3] = "ICMSModBC" + D_CERQUILHA + procurarTagPersistencia("modBC", impostoAtual);
			impostoFormatado[4] = "ICMSpRedBC" + D_CERQUILHA + fnFormatarValor("%.2f", pRedBC);
			impostoFormatado[5] = "ICMSvBC" + D_CERQUILHA + fnFormatarValor("%.2f", BCCalculada);
			impostoFormatado[6] = "ICMSpICMS" + D_CERQUILHA + fnFormatarValor("%.2f", pICMSCalculado);
			impostoFormatado[7] = "ICMSvICMS" + D_CERQUILHA + fnFormatarValor("%.2f", vICMSCalculado);
			// FCP slots are filled only for a non-zero rate, so a pFCP of "0" leaves slots 8–10
			// null.
			if (pFCPCalculado != 0)
			{
				impostoFormatado[8] = "ICMSvBCFCP" + D_CERQUILHA + fnFormatarValor("%.2f", vBCFCPCalculado);
				impostoFormatado[9] = "ICMSpFCP" + D_CERQUILHA + fnFormatarValor("%.2f", pFCPCalculado);
				impostoFormatado[10] = "ICMSvFCP" + D_CERQUILHA + fnFormatarValor("%.2f", vFCPCalculado);
			}
			String vDeson = procurarTagPersistencia("vICMSDeson", impostoAtual);
			// The desoneration value and its reason are always written together, keyed only on
			// vICMSDeson being present.
			if (!fnTaVazio(vDeson))
			{
				impostoFormatado[11] = "ICMSvICMSDeson" + D_CERQUILHA + vDeson;
				impostoFormatado[12] = "ICMSmotDesICMS" + D_CERQUILHA + procurarTagPersistencia("motDesICMS", impostoAtual);
			}
			return impostoFormatado;
		}
		catch (TelleviaException ex)
		{
			throw ex;
		}
	}

	/**
	 * ICMS40 carries no computed values. Only origin, CST and the optional desoneration pair are
	 * emitted.
	 */
	private String[] fnCalcularImpostoICMS40(String[] itemVenda, String[] impostoAtual)
	{
		try
		{
			String[] impostoFormatado = new String[5];
			impostoFormatado[0] = "pszImpostoICMS" + D_CERQUILHA + "ICMS40";
			impostoFormatado[1] = "ICMSorig" + D_CERQUILHA + procurarTagPersistencia("orig", impostoAtual);
			impostoFormatado[2] = "ICMSCST" + D_CERQUILHA + procurarTagPersistencia("CST", impostoAtual);
			String vDeson = procurarTagPersistencia("vICMSDeson", impostoAtual);
			if (!fnTaVazio(vDeson))
			{
				impostoFormatado[3] = "ICMSvICMSDeson" + D_CERQUILHA + vDeson;
				impostoFormatado[4] = "ICMSmotDesICMS" + D_CERQUILHA + procurarTagPersistencia("motDesICMS", impostoAtual);
			}
			return impostoFormatado;
		}
		catch (TelleviaException ex)
		{
			throw ex;
		}
	}

	/**
	 * ICMS60 only copies stored values. Each optional block is keyed on its first tag, and the
	 * remaining tags of that block are copied even if they are empty.
	 */
	private String[] fnCalcularImpostoICMS60(String[] itemVenda, String[] impostoAtual)
	{
		try
		{
			String[] impostoFormatado = new String[14];
			impostoFormatado[0] = "pszImpostoICMS" + D_CERQUILHA + "ICMS60";
			impostoFormatado[1] = "ICMSorig" + D_CERQUILHA + procurarTagPersistencia("orig", impostoAtual);
			impostoFormatado[2] = "ICMSCST" + D_CERQUILHA + procurarTagPersistencia("CST", impostoAtual);
			String vBCSTReemRet = procurarTagPersistencia("vBCSTRet", impostoAtual);
			if (!fnTaVazio(vBCSTReemRet))
			{
				impostoFormatado[3] = "ICMSvBCSTRet" + D_CERQUILHA + vBCSTReemRet;
				impostoFormatado[4] = "ICMSpST" + D_CERQUILHA + procurarTagPersistencia("pST", impostoAtual);
				impostoFormatado[5] = "ICMSvICMSSubstituto" + D_CERQUILHA + procurarTagPersistencia("vICMSSubstituto", impostoAtual);
				impostoFormatado[6] = "ICMSvICMSSTRet" + D_CERQUILHA + procurarTagPersistencia("vICMSSTRet", impostoAtual);
			}
			String vBCFCPSTRetStr = procurarTagPersistencia("vBCFCPSTRet", impostoAtual);
			if (!fnTaVazio(vBCFCPSTRetStr))
			{
				impostoFormatado[7] = "ICMSvBCFCPSTRet" + D_CERQUILHA + vBCFCPSTRetStr;
				impostoFormatado[8] = "ICMSpFCPSTRet" + D_CERQUILHA + procurarTagPersistencia("pFCPSTRet", impostoAtual);
				impostoFormatado[9] = "ICMSvFCPSTRet" + D_CERQUILHA + procurarTagPersistencia("vFCPSTRet", impostoAtual);
			}
			String pRedBCStr = procurarTagPersistencia("pRedBCEfet", impostoAtual);
			if (!fnTaVazio(pRedBCStr)) {
				impostoFormatado[10] = "ICMSpRedBCEfet" + D_CERQUILHA + pRedBCStr;
				impostoFormatado[11] = "ICMSvBCEfet" + D_CERQUILHA + procurarTagPersistencia("vBCEfet", impostoAtual);
				impostoFormatado[12] = "ICMSpICMSEfet" + D_CERQUILHA + procurarTagPersistencia("pICMSEfet", impostoAtual);
				impostoFormatado[13] = "ICMSvICMSEfet" + D_CERQUILHA + procurarTagPersistencia("vICMSEfet", impostoAtual);
			}

			return impostoFormatado;
		}
		catch (TelleviaException ex)
		{
			throw ex;
		}
	}

	/**
	 * Computes the ICMS90 group. Unlike ICMS20, both pRedBC and pICMS are optional here, and the
	 * rate is not grossed up.
	 */
	private String[] fnCalcularImpostoICMS90(String[] itemVenda, String[] impostoAtual)
	{
		try
		{
			double BCCalculada = 0;

			String BCStr = procurarTagPersistencia("vBC", impostoAtual);
			if (!fnTaVazio(BCStr)) {
				BCCalculada = Double.valueOf(BCStr);
			}
			else
			{
				double precoUnitario = Double.valueOf(procurarTagPersistencia("pszPrecoUnitario", itemVenda));
				double quantidade = Double.valueOf(procurarTagPersistencia("pszQuantidade", itemVenda));
				double vDesc = Double.valueOf(procurarTagPersistencia("pszvDesc", itemVenda));
				double vOutr = Double.valueOf(procurarTagPersistencia("pszvOutr", itemVenda));

				BCCalculada = arredondarTruncar((precoUnitario * quantidade) + vOutr - vDesc, 2, context);
			}

			double pRedBC = 0;

			String pRedBCStr = procurarTagPersistencia("pRedBC", impostoAtual);
			if (!fnTaVazio(pRedBCStr))
			{
				pRedBC = Double.valueOf(pRedBCStr);
				// The reduction applies only when pRedBC is present. Otherwise the base stays
				// unreduced and pRedBC stays 0.
				BCCalculada = BCCalculada - arredondarTruncar(pRedBC / 100 * BCCalculada, 2, context);
			}

			double pICMSCalculado = 0;
			double vICMSCalculado = 0;

			String pICMSStr = procurarTagPersistencia("pICMS", impostoAtual);
			// Without pICMS, both the rate and vICMS stay 0, and any supplied vICMS is ignored.
			if (!fnTaVazio(pICMSStr))
			{
				pICMSCalculado = Double.valueOf(pICMSStr);

				String vICMSStr = procurarTagPersistencia("vICMS", impostoAtual);
				if (!fnTaVazio(vICMSStr)) {
					vICMSCalculado = Double.valueOf(vICMSStr);
				}
				else
				{
					vICMSCalculado = BCCalculada * (pICMSCalculado / 100);

					vICMSCalculado = arredondarTruncar(vICMSCalculado, 2, context);
				}
			}

			double pFCPCalculado = 0;
			double vFCPCalculado = 0;
			double vBCFCPCalculado = 0;

			String pFCPStr = procurarTagPersistencia("pFCP", impostoAtual);
			if (!fnTaVazio(pFCPStr))
			{
				pFCPCalculado = Double.valueOf(pFCPStr);

				vBCFCPCalculado = BCCalculada;

				String vBCFCPStr = procurarTagPersistencia("vBCFCP", impostoAtual);
				if (!fnTaVazio(vBCFCPStr))
				{
					vBCFCPCalculado = Double.valueOf(vBCFCPStr);
				}

				vFCPCalculado = 0;
				String vFCPStr = procurarTagPersistencia("vFCP", impostoAtual);
				if (!fnTaVazio(vFCPStr))
				{
					vFCPCalculado = Double.valueOf(vFCPStr);
				}
				else
				{
					vFCPCalculado = arredondarTruncar((pFCPCalculado / 100) * vBCFCPCalculado, 2, context);
				}
			}

			String[] impostoFormatado = new String[13];

			impostoFormatado[0] = "pszImpostoICMS" + D_CERQUILHA + "ICMS90";
			impostoFormatado[1] = "ICMSorig" + D_CERQUILHA + procurarTagPersistencia("orig", impostoAtual);
			impostoFormatado[2] = "ICMSCST" + D_CERQUILHA + procurarTagPersistencia("CST", impostoAtual);

			String modBCStr = procurarTagPersistencia("modBC", impostoAtual);

			// Slots 3–7 are written only when modBC is present. Without it, computed base and ICMS
			// values are left out even when pICMS was given.
			if (!fnTaVazio(modBCStr))
			{
				impostoFormatado[3] = "ICMSModBC" + D_CERQUILHA + modBCStr;
				impostoFormatado[4] = "ICMSvBC" + D_CERQUILHA + fnFormatarValor("%.2f", BCCalculada);
				// pRedBC is emitted only when non-zero, so an explicit "0" leaves slot 5 null.
				if (pRedBC != 0)
				{
					impostoFormatado[5] = "ICMSpRedBC" + D_CERQUILHA + fnFormatarValor("%.2f", pRedBC);
				}
				impostoFormatado[6] = "ICMSpICMS" + D_CERQUILHA + fnFormatarValor("%.2f", pICMSCalculado);
				impostoFormatado[7] = "ICMSvICMS" + D_CERQUILHA + fnFormatarValor("%.2f", vICMSCalculado);
			}
			if (pFCPCalculado != 0)
			{
				impostoFormatado[8] = "ICMSvBCFCP" + D_CERQUILHA + fnFormatarValor("%.2f", vBCFCPCalculado);
				impostoFormatado[9] = "ICMSpFCP" + D_CERQUILHA + fnFormatarValor("%.2f", pFCPCalculado);
				impostoFormatado[10] = "ICMSvFCP" + D_CERQUILHA + fnFormatarValor("%.2f", vFCPCalculado);
			}

			String vDeson = procurarTagPersistencia("vICMSDeson", impostoAtual);
			if (!fnTaVazio(vDeson))
			{
				impostoFormatado[11] = "ICMSvICMSDeson" + D_CERQUILHA + vDeson;
				impostoFormatado[12] = "ICMSmotDesICMS" + D_CERQUILHA + procurarTagPersistencia("motDesICMS", impostoAtual);
			}

			return impostoFormatado;
		}
		catch (TelleviaException ex)
		{
			throw ex;
		}
	}

	/**
	 * The SN102 group holds only origin and CSOSN, and no values are computed.
	 */
	private String[] fnCalcularImpostoICMSSN102(String[] itemVenda, String[] impostoAtual)
	{
		try
		{
			String[] impostoFormatado = new String[3];

			impostoFormatado[0] = "pszImpostoICMS" + D_CERQUILHA + "ICMSSN102";

			impostoFormatado[1] = "ICMSorig" + D_CERQUILHA + procurarTagPersistencia("orig", impostoAtual);
			impostoFormatado[2] = "ICMSCSOSN" + D_CERQUILHA + procurarTagPersistencia("CSOSN", impostoAtual);

			return impostoFormatado;
		}
		catch (TelleviaException ex)
		{
			throw ex;
		}
	}

	/**
	 * SN500 mirrors the ICMS60 layout and slot positions, with CSOSN in place of CST.
	 */
	private String[] fnCalcularImpostoICMSSN500(String[] itemVenda, String[] impostoAtual)
	{
		try
		{
			String[] impostoFormatado = new String[14];

			impostoFormatado[0] = "pszImpostoICMS" + D_CERQUILHA + "ICMSSN500";
			impostoFormatado[1] = "ICMSorig" + D_CERQUILHA + procurarTagPersistencia("orig", impostoAtual);
			impostoFormatado[2] = "ICMSCSOSN" + D_CERQUILHA + procurarTagPersistencia("CSOSN", impostoAtual);

			String vBCSTReemRet = procurarTagPersistencia("vBCSTRet", impostoAtual);

			if (!fnTaVazio(vBCSTReemRet))
			{
				impostoFormatado[3] = "ICMSvBCSTRet" + D_CERQUILHA + vBCSTReemRet;
				impostoFormatado[4] = "ICMSpST" + D_CERQUILHA + procurarTagPersistencia("pST", impostoAtual);
				impostoFormatado[5] = "ICMSvICMSSubstituto" + D_CERQUILHA + procurarTagPersistencia("vICMSSubstituto", impostoAtual);
				impostoFormatado[6] = "ICMSvICMSSTRet" + D_CERQUILHA + procurarTagPersistencia("vICMSSTRet", impostoAtual);
			}

			String vBCFCPSTRetStr = procurarTagPersistencia("vBCFCPSTRet", impostoAtual);
			if (!fnTaVazio(vBCFCPSTRetStr)) {
				impostoFormatado[7] = "ICMSvBCFCPSTRet" + D_CERQUILHA + procurarTagPersistencia("vBCFCPSTRet", impostoAtual);
				impostoFormatado[8] = "ICMSpFCPSTRet" + D_CERQUILHA + procurarTagPersistencia("pFCPSTRet", impostoAtual);
				impostoFormatado[9] = "ICMSvFCPSTRet" + D_CERQUILHA + procurarTagPersistencia("vFCPSTRet", impostoAtual);
			}

			String pRedBCStr = procurarTagPersistencia("pRedBCEfet", impostoAtual);
			if (!fnTaVazio(pRedBCStr))
			{
				impostoFormatado[10] = "ICMSpRedBCEfet" + D_CERQUILHA + pRedBCStr;
				impostoFormatado[11] = "ICMSvBCEfet" + D_CERQUILHA + procurarTagPersistencia("vBCEfet", impostoAtual);
				impostoFormatado[12] = "ICMSpICMSEfet" + D_CERQUILHA + procurarTagPersistencia("pICMSEfet", impostoAtual);
				impostoFormatado[13] = "ICMSvICMSEfet" + D_CERQUILHA + procurarTagPersistencia("vICMSEfet", impostoAtual);
			}

			return impostoFormatado;
		}
		catch (TelleviaException ex)
		{
			throw ex;
		}
	}

	/**
	 * SN900 follows the ICMS90 base, reduction and rate rules but has no FCP block. Slots 8–9
	 * carry the simples-nacional credit pair instead.
	 */
	private String[] fnCalcularImpostoICMSSN900(String[] itemVenda, String[] impostoAtual)
	{
		try
		{
			double BCCalculada = 0;

			String BCStr = procurarTagPersistencia("vBC", impostoAtual);
			if (!fnTaVazio(BCStr)) {
				BCCalculada = Double.valueOf(BCStr);
			}
			else
			{
				double precoUnitario = Double.valueOf(procurarTagPersistencia("pszPrecoUnitario", itemVenda));
				double quantidade = Double.valueOf(procurarTagPersistencia("pszQuantidade", itemVenda));
				double vDesc = Double.valueOf(procurarTagPersistencia("pszvDesc", itemVenda));
				double vOutr = Double.valueOf(procurarTagPersistencia("pszvOutr", itemVenda));

				BCCalculada = arredondarTruncar((precoUnitario * quantidade) + vOutr - vDesc, 2, context);
			}

			double pRedBC = 0;

			String pRedBCStr = procurarTagPersistencia("pRedBC", impostoAtual);
			if (!fnTaVazio(pRedBCStr))
			{
				pRedBC = Double.valueOf(pRedBCStr);
				BCCalculada = BCCalculada - arredondarTruncar(BCCalculada * (pRedBC / 100), 2, context);
			}

			double pICMSCalculado = 0;
			double vICMSCalculado = 0;

			String pICMSStr = procurarTagPersistencia("pICMS", impostoAtual);
			if (!fnTaVazio(pICMSStr))
			{
				pICMSCalculado = Double.valueOf(pICMSStr);

				String vICMSStr = procurarTagPersistencia("vICMS", impostoAtual);
				if (!fnTaVazio(vICMSStr))
				{
					vICMSCalculado = Double.valueOf(vICMSStr);
				}
				else
				{
					vICMSCalculado = arredondarTruncar((pICMSCalculado / 100) * BCCalculada, 2, context);
				}
			}

			String[] impostoFormatado = new String[10];

			impostoFormatado[0] = "pszImpostoICMS" + D_CERQUILHA + "ICMSSN900";

			impostoFormatado[1] = "ICMSorig" + D_CERQUILHA + procurarTagPersistencia("orig", impostoAtual);
			impostoFormatado[2] = "ICMSCSOSN" + D_CERQUILHA + procurarTagPersistencia("CSOSN", impostoAtual);

			String modBCStr = procurarTagPersistencia("modBC", impostoAtual);
			if (!fnTaVazio(modBCStr))
			{
				impostoFormatado[3] = "ICMSModBC" + D_CERQUILHA + modBCStr;
				impostoFormatado[4] = "ICMSvBC" + D_CERQUILHA + fnFormatarValor("%.2f", BCCalculada);
				if (pRedBC != 0)
				{
					impostoFormatado[5] = "ICMSpRedBC" + D_CERQUILHA + fnFormatarValor("%.2f", pRedBC);
				}
				impostoFormatado[6] = "ICMSpICMS" + D_CERQUILHA + fnFormatarValor("%.2f", pICMSCalculado);
				impostoFormatado[7] = "ICMSvICMS" + D_CERQUILHA + fnFormatarValor("%.2f", vICMSCalculado);
			}

			// The credit pair is keyed on pCredSN alone. vCredICMSSN is copied as stored and is
			// not derived.
			String vCredStr = procurarTagPersistencia("pCredSN", impostoAtual);
			if (!fnTaVazio(vCredStr))
			{
				impostoFormatado[8] = "ICMSpCredSN" + D_CERQUILHA + vCredStr;
				impostoFormatado[9] = "ICMSvCredICMSSN" + D_CERQUILHA + procurarTagPersistencia("vCredICMSSN", impostoAtual);
			}

			return impostoFormatado;
		}
		catch (TelleviaException ex)
		{
			throw ex;
		}
	}

	/**
	 * Builds the ISSQN group. The base comes from pszvBC or from the item fields, and vISSQN is
	 * derived from the rate.
	 */
	private String[] fnCalcularImpostoISSQN(String[] itemVenda,
			String[] impostoAtual) {
		try {
			double pszvBCCalculado = 0;

			String pszvBCStr = procurarTagPersistencia("pszvBC", impostoAtual);
			if (!fnTaVazio(pszvBCStr)) {
				pszvBCCalculado = Double.valueOf(pszvBCStr);
			} else {
				double precoUnitario = Double.valueOf(procurarTagPersistencia(
						"pszPrecoUnitario", itemVenda));
				double quantidade = Double.valueOf(procurarTagPersistencia(
						"pszQuantidade", itemVenda));
				double vDesc = Double.valueOf(procurarTagPersistencia(
						"pszvDesc", itemVenda));
				double vOutr = Double.valueOf(procurarTagPersistencia(
						"pszvOutr", itemVenda));

				pszvBCCalculado = arredondarTruncar(
						(precoUnitario * quantidade) + vOutr - vDesc, 2,
						context);
			}

			double vISSQNCalculado = 0;
			double pszvAliqCalculado = 0;

			String pszvAliqStr = procurarTagPersistencia("pszvAliq",
					impostoAtual);
			if (!fnTaVazio(pszvAliqStr)) {
				pszvAliqCalculado = Double.valueOf(pszvAliqStr);
				// Example: base 200.00 at rate 5 gives 10.00. Without pszvAliq, vISSQN stays 0,
				// but both the rate and the value are still emitted as zeros.
				vISSQNCalculado = arredondarTruncar(
						(pszvAliqCalculado / 100) * pszvBCCalculado, 2, context);
			}

			String[] impostoFormatado = new String[17];

			impostoFormatado[0] = "pszImpostoISS" + D_CERQUILHA + "ISSQN";

			impostoFormatado[1] = "ISSQNvBC" + D_CERQUILHA
					+ fnFormatarValor("%.2f", pszvBCCalculado);
			// The rate is formatted with four decimals, while all other amounts use two.
			impostoFormatado[2] = "ISSQNvAliq" + D_CERQUILHA
					+ fnFormatarValor("%.4f", pszvAliqCalculado);
			impostoFormatado[3] = "ISSQNvISSQN" + D_CERQUILHA
					+ fnFormatarValor("%.2f", vISSQNCalculado);
			impostoFormatado[4] = "ISSQNcMunFG" + D_CERQUILHA
					+ procurarTagPersistencia("pszcMunFG", impostoAtual);
			impostoFormatado[5] = "ISSQNcListServ"
					+ D_CERQUILHA
					+ procurarTagPersistencia("pszcListServ", impostoAtual);

			// Optional amounts are parsed to double and reformatted, so each one must be numeric
			// whenever it is present.
			String pszvDeducaoStr = procurarTagPersistencia("pszvDeducao",
					impostoAtual);
			if (!fnTaVazio(pszvDeducaoStr)) {
				impostoFormatado[6] = "ISSQNvDeducao" + D_CERQUILHA
						+ fnFormatarValor("%.2f", Double.valueOf(pszvDeducaoStr));
			}

			String pszvOutroStr = procurarTagPersistencia("pszvOutro", impostoAtual);
			if (!fnTaVazio(pszvOutroStr)) {
				impostoFormatado[7] = "ISSQNvOutro" + D_CERQUILHA
						+ fnFormatarValor("%.2f", Double.valueOf(pszvOutroStr));
			}

			String pszvDescIncondStr = procurarTagPersistencia(
					"pszvDescIncond", impostoAtual);
			if (!fnTaVazio(pszvDescIncondStr)) {
				impostoFormatado[8] = "ISSQNvDescIncond" + D_CERQUILHA
						+ fnFormatarValor("%.2f", Double.valueOf(pszvDescIncondStr));
			}

			String pszvDescCondStr = procurarTagPersistencia("pszvDescCond",
					impostoAtual);
			if (!fnTaVazio(pszvDescCondStr)) {
				impostoFormatado[9] = "ISSQNvDescCond" + D_CERQUILHA
						+ fnFormatarValor("%.2f", Double.valueOf(pszvDescCondStr));
			}

			String pszvISSRetStr = procurarTagPersistencia("pszvISSRet",
					impostoAtual);
			if (!fnTaVazio(pszvISSRetStr)) {
				impostoFormatado[10] = "ISSQNvISSRet" + D_CERQUILHA
						+ fnFormatarValor("%.2f", Double.valueOf(pszvISSRetStr));
			}

			// indISS is always written, whatever the stored value. The same applies to
			// indIncentivo in slot 16.
			impostoFormatado[11] = "ISSQNindISS"
					+ D_CERQUILHA
					+ procurarTagPersistencia("pszindISS",
							impostoAtual);
			String pszcServico = procurarTagPersistencia("pszcServico", impostoAtual);
			if(!fnTaVazio(pszcServico)) {
				impostoFormatado[12] = "ISSQNcServico"+D_CERQUILHA +  pszcServico;
			}
			String pszcMun = procurarTagPersistencia("pszcMun", impostoAtual);
			if(!fnTaVazio(pszcMun)) {
				impostoFormatado[13] = "ISSQNcMun"+D_CERQUILHA +  pszcMun;
			}
			String pszcPais = procurarTagPersistencia("pszcPais", impostoAtual);
			if(!fnTaVazio(pszcPais)) {
				impostoFormatado[14] = "ISSQNcPais"+D_CERQUILHA +  pszcPais;
			}
			String psznProcesso = procurarTagPersistencia("psznProcesso", impostoAtual);
			if(!fnTaVazio(psznProcesso)) {
				impostoFormatado[15] = "ISSQNnProcesso"+D_CERQUILHA +  psznProcesso;
			}
			impostoFormatado[16] = "ISSQNindIncentivo"
					+ D_CERQUILHA
					+ procurarTagPersistencia("pszindIncentivo",
							impostoAtual);
			return impostoFormatado;
		} catch (TelleviaException ex) {
			throw ex;
		}
	}

	/**
	 * Parses the batch-tracking data as "lote;qtde;dataFab;dataVal;agregar" and forwards the
	 * fields to the five-argument overload.
	 */
	public int fnConfRastro(String pszDadosRastro) {
		try {

			// When the configured NT version is below 400, the method returns 1 without validating
			// or storing anything. A non-numeric version makes parseInt throw
			// NumberFormatException.
			if (Integer.parseInt(pesquisarValor("CONFIGURACAO\\NT\\VersaoNT", 1, context)) < 400)
				return 1;

			// Tracking can only be configured while the note reports state 1 for check 21.
			int estado = fnVerificarEstadoNota(21);
			if (estado != 1) {
				throw new TelleviaException(-100, "Erro encontrado: NFC-e fora do estado de configuracao de Rastro");
			}

			if (fnTaVazio(pszDadosRastro)) {
				throw new TelleviaException(-99, "Erro encontrado: Parametros para configurar Rastro invalidos/nulos");
			}

			// Commas become dots in every field before splitting, so a decimal comma in the
			// quantity parses. Commas inside the lot number or dates are changed too.
			pszDadosRastro = pszDadosRastro.replaceAll(",", ".");
			// With a limit of 6, any extra ';' stays inside the sixth element, which is not read.
			// At least five fields are required, since index 4 is read directly.
			String[] dadosRastro = pszDadosRastro.split(";", 6);

			String pszNumLote = dadosRastro[0];
			String pszQtdeDeProdutos = dadosRastro[1];
			String pszDataFab = dadosRastro[2];
			String pszDataVal = dadosRastro[3];
			String pszAgregarCod = dadosRastro[4];


			return fnConfRastro(pszNumLote, pszQtdeDeProdutos, pszDataFab, pszDataVal, pszAgregarCod);
		} catch (TelleviaException Ex) {
			throw Ex;
		}
	}
}
