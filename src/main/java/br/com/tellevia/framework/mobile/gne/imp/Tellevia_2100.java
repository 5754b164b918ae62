package br.com.tellevia.framework.mobile.gne.imp;

import android.content.Context;

import br.com.tellevia.framework.mobile.gne.Utils;

import java.util.HashMap;

public class Tellevia_2100 extends Formatacao{
	boolean condensado = false;
	private Context context;

	public Tellevia_2100(Context pContext) {
		context = pContext;
		condLiga = "";
		condDesl = "";
		centLiga = "";
		centDesliga = "";
		justificado = "";
		negritoLiga = "";
		negritoDesliga = "";
		sublinhadoLiga = "";
		sublinhadoDesl = "";
		reiniciar = "";
		status = "";
		logoLiga="<BMP>";
		logoDesliga="</BMP>";
		expandidoLiga = "";
		expandidoDesl = "";
	}
	
	public void logotipo(StringBuffer pFrase,boolean pLiga){
		if(pLiga){
			pFrase.append(logoLiga);
		}else{
			pFrase.append(logoDesliga);
		}
	}
	
	public void condensado(StringBuffer pFrase,boolean pLiga, boolean pPossuiParam) {
		// Without pPossuiParam, the call appends nothing and the width used by later writes stays
		// as it was.
		if (pPossuiParam){
			if (pLiga) {
				pFrase.append(condLiga);
				condensado = true;
			} else {
				pFrase.append(condDesl);
				condensado = false;
			}
		}
	}

	public void centralizar(StringBuffer pFrase,boolean pLiga) {
		if (pLiga) {
			pFrase.append(centLiga);
		} else {
			pFrase.append(centDesliga);
		}
	}

	public void justificar(StringBuffer pFrase,boolean pLiga) {
		pFrase.append(justificado);
	}
	
	public void negrito(StringBuffer pFrase, String pTexto, boolean pLiga) {
		if (pLiga) {
			pFrase.append(negritoLiga);
			escreverPadrao(pTexto, pFrase);
		} else {
			pFrase.append(negritoDesliga);
		}
	}

	@Override
	public void escreverPadrao(String pTexto, StringBuffer pFrase) {
		if (condensado) {			
			Utils.escreverPadrao(pTexto, pFrase, 64);
		} else {
			Utils.escreverPadrao(pTexto, pFrase, 48);
		}
	}

	public void sublinhado(StringBuffer pFrase,boolean pLiga) {
		if (pLiga) {
			pFrase.append(sublinhadoLiga);
		} else {
			pFrase.append(sublinhadoDesl);
		}
	}

	public void gerarQrCode(String pTexto, StringBuffer pFrase) {
		pFrase.append("");
		pFrase.append("");
		char[] vetorQtdBytes = Utils.maiorMenorByteDR2100(pTexto);
		// Element 1 of the array from Utils.maiorMenorByteDR2100 is appended before element 0,
		// ahead of the text.
		pFrase.append("" + vetorQtdBytes[1] + vetorQtdBytes[0] + "" + pTexto);
		pFrase.append("");
	}
	
	public void linhaDivisoria(StringBuffer pFrase) {
		pFrase.append(sublinhadoLiga);
		if (!condensado) {
			pFrase.append("                                                ");
		} else {
			pFrase.append("                                                                ");
		}		
		pFrase.append(sublinhadoDesl);
	}

	public void reiniciarParam(StringBuffer pFrase) {
		pFrase.append(reiniciar);
		pFrase.append("");
		pFrase.append("");
		pFrase.append("");
		// Clearing the flag here makes writes after a reset use width 48 until condensado is
		// switched on again.
		condensado = false;
	}
	
	public void escreverVenda(String pTexto, StringBuffer pFrase){
		if (condensado) {
			Utils.escrever(pTexto, pFrase, 64,context);
		} else {
			Utils.escrever(pTexto, pFrase, 48,context);
		}		
	}
	
	public HashMap<String, String> identificaStatus(String pFrase){
		HashMap<String, String> result = new HashMap<String, String>();
		
		char[] leituras = pFrase.toCharArray();
		// Any other reply is read at position 4, so it must be at least five characters long.
		if (pFrase.equals("00000000") || pFrase.equals("")){
			result.put("IMP", "FALHA");
		}else{
			if(leituras[4] == '0'){
				result.put("IMP", "OPERACIONAL"); 
			}else{
				result.put("IMP", "FALHA");
			}		
		}
		return result;
	}
	public void gerarCodBarras(String pTexto, StringBuffer pFrase){
		// the length byte counts two bytes beyond the text
		int qtd = pTexto.length() +2;
		// For example, a 10-character code gives a count of 12, appended as one char right before
		// the text.
		pFrase.append("" + (char)(byte)qtd +"" + pTexto);
	}

	@Override
	public void expandido(StringBuffer pFrase, String pTexto, boolean pLiga) {
		
		if(pLiga){
			pFrase.append(expandidoLiga);
			Utils.escrever(pTexto, pFrase, 48, context);
		}else{
			pFrase.append(expandidoDesl);
		}
	}
}
