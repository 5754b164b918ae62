/*
 * Formats receipt text for one printer type and keeps two flags between calls on the same
 * instance. centralizado is set by centralizar and makes each write method re-append the centering
 * string first. condensado changes only when pPossuiParam is true; it switches the width handed to
 * Utils from 32 to 42 and selects the longer divider. A style switched on stays in force for every
 * later write until it is switched off, and reiniciarParam leaves both flags as they are.
 */
package br.com.tellevia.framework.mobile.gne.imp;

import android.content.Context;

import br.com.tellevia.framework.mobile.gne.Utils;

import java.util.HashMap;

public class Datec_250 extends Formatacao{
	private boolean condensado = false;
	private boolean centralizado = false;
	private Context context;

	public Datec_250(Context pContext){
		context = pContext;
		condLiga="";
		negritoLiga = "";
		centLiga = "";
		sublinhadoLiga="";
		expandidoLiga="";
		
		condDesl="";
		negritoDesliga = "";
		centDesliga = "";
		sublinhadoDesl = "";
		expandidoDesl="";
		
		status = "";
	}
	@Override
	public void condensado(StringBuffer pFrase, boolean pLiga, boolean pPossuiParam) {
		
		if(centralizado){
			pFrase.append(centLiga);
		}
		
		// Without pPossuiParam, neither the output nor the flag changes here, though the centering
		// string may already have been appended above.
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
	@Override
	public void expandido(StringBuffer pFrase, String pTexto, boolean pLiga) {
		if(pLiga){
			pFrase.append(expandidoLiga);
			Utils.escreverPadrao(pTexto, pFrase, 32);
		}else{
			pFrase.append(expandidoDesl);
		}
	}
	@Override
	public void centralizar(StringBuffer pFrase, boolean pLiga) {
		if (pLiga) {
			pFrase.append(centLiga);
			centralizado = true;
		} else {
			// Switching off appends nothing; it only stops later writes from re-sending the
			// centering string.
			centralizado = false;
		}
	}
	

	@Override
	public void gerarQrCode(String pTexto, StringBuffer pFrase) {
		if(centralizado){
			pFrase.append(centLiga);
		}
		
		// length of the data as low and high byte
		char[] pL= new char[2];
		
		// For example, a 300-character text gives a high byte of 1 and a low byte of 44, which are
		// appended below as low then high, ahead of the text.
		pL[0] = (char) (pTexto.length() >> 8);
		if(pL[0] == (char) (0x00)){
			pL[0] = '\0';
		}
		
		pL[1] = (char) (pTexto.length() & 0xff);
		if(pL[1] == (char) (0x00)){
			pL[1] = '\0';
		}

		pFrase.append("" + pL[1] +pL[0]+ pTexto);
	}

	public void linhaDivisoria(StringBuffer pFrase) {
		if (!condensado) {
			pFrase.append("________________________________");
		} else {
			pFrase.append("__________________________________________");
		}
	}
	
	@Override
	public void escreverPadrao(String pTexto, StringBuffer pFrase) {
		if(centralizado){
			pFrase.append(centLiga);
		}
		if (condensado) {			
			Utils.escreverPadrao(pTexto, pFrase, 42);
		} else {
			Utils.escreverPadrao(pTexto, pFrase, 32);
		}
	}
	
	public void escreverVenda(String pTexto, StringBuffer pFrase){
			if(centralizado){
				pFrase.append(centLiga);
			}
			if (condensado) {
				Utils.escrever(pTexto, pFrase, 42,context);
			} else {
				Utils.escrever(pTexto, pFrase, 32,context);
			}	
	}
	
	public void negrito(StringBuffer pFrase, String pTexto, boolean pLiga) {
		if(centralizado){
			pFrase.append(centLiga);
		}
		if (pLiga) {
			pFrase.append(negritoLiga);
			escreverPadrao(pTexto, pFrase);
		} else {
			pFrase.append(negritoDesliga);
		}
	}
	
	public void sublinhado(StringBuffer pFrase,boolean pLiga) {
		if (pLiga) {
			pFrase.append(sublinhadoLiga);
		} else {
			pFrase.append(sublinhadoDesl);
		}
	}
	
	public void reiniciarParam(StringBuffer pFrase) {
		pFrase.append("");
		pFrase.append("");			

	}
	@Override
	public HashMap<String, String> identificaStatus(String pFrase) {
		return null;
	}
	@Override
	public void justificar(StringBuffer pFrase, boolean pLiga) {
		
	}
	@Override
	public void logotipo(StringBuffer pFrase, boolean pLiga) {
		
	}
	
}
