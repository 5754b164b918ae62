/*
 * Formats receipt text for one printer type into a StringBuffer the caller owns. It appends fixed
 * strings for styles and keeps no state except the Context, which escreverVenda hands to
 * Utils.escrever. Plain and bold text go through escreverPadrao, which word-wraps any text over 32
 * characters before Utils.escreverPadrao writes it. Condensed, expanded, justify and logo do
 * nothing here, and identificaStatus returns null.
 */
package br.com.tellevia.framework.mobile.gne.imp;

import android.content.Context;

import br.com.tellevia.framework.mobile.gne.Utils;

import java.util.HashMap;

public class Dascom extends Formatacao{
	private Context context;

	public Dascom(Context pContext) {
		context = pContext;
		
	}
	public void centralizar(StringBuffer pFrase,boolean pLiga) {
		if (pLiga) {
			pFrase.append("");
		} else {
			pFrase.append("");
		}
	}
	
	public void negrito(StringBuffer pFrase,String pTexto, boolean pLiga) {
		if (pLiga) {
			pFrase.append("");
			escreverPadrao(pTexto, pFrase);
		} else {
			pFrase.append("");
		}
	}
	
	public void sublinhado(StringBuffer pFrase,boolean pLiga) {
		if (pLiga) {
			pFrase.append("");
		} else {
			pFrase.append("");
		}
	}
	
	public void linhaDivisoria(StringBuffer pFrase) {
		pFrase.append("_______________________________");
		pFrase.append("\n");
	}
	
	public void reiniciarParam(StringBuffer pFrase) {
		pFrase.append("");
	}
	
	public void escreverPadrao(String pTexto, StringBuffer pFrase){
		// Text of 32 characters or fewer skips wrapping and keeps any asterisks it contains.
		if(pTexto.length() > 32){
			// break long text into word-wrapped lines, each wrapped in asterisks
			pTexto = pTexto.replace("*", "");
			pTexto = pTexto.replace(" ", "*");
			String mensagem = "";
			
			String[] palavra = pTexto.split("\\*");
			String letra = "";			
				for(int k = 0; k < palavra.length; k ++){
					letra = palavra[k]+" ";		
					// A line is flushed before the word that would make it 28 characters or
					// longer: with nine-letter words, each adding 10, a third word would reach 30,
					// so the first two go out as one line.
					if((mensagem + letra).length() >= 28){
						Utils.escreverPadrao("*"+ mensagem.trim()+"*", pFrase, 32);
						mensagem = "";
					}
					mensagem += letra;
					
				}	
				Utils.escreverPadrao("*"+mensagem.trim() +"*", pFrase, 32);
		}
		else
		{			
			Utils.escreverPadrao(pTexto, pFrase, 32);
		}
	}
	
	public void gerarQrCode(String pTexto, StringBuffer pFrase) {
		pFrase.append("***");
	}
	
	@Override
	public void escreverVenda(String pTexto, StringBuffer pFrase) {
		Utils.escrever(pTexto, pFrase, 32,context);
	}
	
	
	@Override
	public void condensado(StringBuffer pFrase,boolean pLiga, boolean pPossuiParam) {
		
	}
	
	@Override
	public void expandido(StringBuffer pFrase, String pTexto, boolean pLiga) {
		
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
