/*
 * Formats receipt text for one printer type by appending fixed strings for each style, with no
 * state besides the Context passed to Utils.escrever. Every text write uses width 48, because
 * condensado appends its string but never changes the width. gerarQrCode, expandido and logotipo
 * write nothing, and identificaStatus returns null.
 */
package br.com.tellevia.framework.mobile.gne.imp;

import android.content.Context;

import br.com.tellevia.framework.mobile.gne.Utils;

import java.util.HashMap;

public class Tellevia_350 extends Formatacao{
	private Context context;

	public Tellevia_350(Context pContext) {
		context = pContext;
		
	}
	@Override
	public void gerarQrCode(String pTexto, StringBuffer pFrase) {
		
	}

	@Override
	public void condensado(StringBuffer pFrase,boolean pLiga, boolean pPossuiParam) {
		// Without pPossuiParam, nothing is appended.
		if(pPossuiParam){
			if (pLiga) {
				pFrase.append("");
			} else {
				pFrase.append("");
			}
		}		
	}
	@Override
	public void negrito(StringBuffer pFrase, String pTexto, boolean pLiga) {
		// Switching bold off appends nothing.
		if (pLiga) {
			pFrase.append("");
			escreverPadrao(pTexto, pFrase);
		}
	}
	@Override
	public void sublinhado(StringBuffer pFrase, boolean pLiga) {
		if (pLiga) {
			pFrase.append("");
		} else {
			pFrase.append("");
		}
	}
	@Override
	public void expandido(StringBuffer pFrase, String pTexto, boolean pLiga) {
		
	}
	@Override
	public void linhaDivisoria(StringBuffer pFrase) {
		// The divider length stays the same whether or not condensed output was requested.
		pFrase.append("________________________________________________");
	}
	@Override
	public HashMap<String, String> identificaStatus(String pFrase) {
		return null;
	}
	
	@Override
	public void reiniciarParam(StringBuffer pFrase) {
		pFrase.append("");
		pFrase.append("");
	}
	
	public void escreverPadrao(String pTexto, StringBuffer pFrase){
		Utils.escreverPadrao(pTexto, pFrase, 48);
	}
	
	@Override
	public void escreverVenda(String pTexto, StringBuffer pFrase) {
		Utils.escrever(pTexto, pFrase, 48,context);
	}
	
	 
	@Override
	public void centralizar(StringBuffer pFrase, boolean pLiga) {
		if (pLiga) {
			pFrase.append("");
		} else {
			pFrase.append("");
		}
	}
	
	@Override
	public void justificar(StringBuffer pFrase, boolean pLiga) {
		// The same string is appended whatever pLiga is.
		pFrase.append("");		
	}
	@Override
	public void logotipo(StringBuffer pFrase, boolean pLiga) {
		
	}
}
