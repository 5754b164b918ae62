/*
 * Declares what each printer model supplies: style toggles, plain and item lines, the QR command
 * and status parsing. Every writer appends to a StringBuffer that the caller owns, so the printed
 * order is exactly the order of the calls. status is the only public field, because code outside
 * the models reads it; the style codes stay protected for the subclasses.
 */
package br.com.tellevia.framework.mobile.gne.imp;

import java.util.HashMap;

/**
 * Base of the printer models. Each model appends its control strings and the text, laid out at its
 * own width, to the StringBuffer it is given; nothing is sent to a device here. The layouts of
 * gne.nfce, gne.sat and gne.nfse call only these methods.
 */
public abstract class Formatacao {
	/** Command the app sends to the printer to ask for its status (NFCe.statusImp). */
	public String status;

	/**
	 * Style codes a model sets in its constructor. They are protected so a subclass can override
	 * one after super(), as Datec_350 does when it empties logoLiga and logoDesliga.
	 */
	protected String condLiga;
	protected String condDesl;
	protected String centLiga;
	protected String centDesliga;
	protected String justificado;
	protected String negritoLiga;
	protected String negritoDesliga;
	protected String sublinhadoLiga;
	protected String sublinhadoDesl;
	protected String reiniciar;
	protected String logoLiga;
	protected String logoDesliga;
	protected String expandidoLiga;
	protected String expandidoDesl;

	/** Condensed font on or off; pPossuiParam false leaves the code out on most models. */
	public abstract void condensado(StringBuffer pFrase, boolean pLiga, boolean pPossuiParam);

	/**
	 * Like negrito, expandido takes the text. condensado, centralizar, justificar and sublinhado
	 * only switch a mode and leave the text to the next call.
	 */
	public abstract void expandido(StringBuffer pFrase, String pTexto, boolean pLiga);

	public abstract void centralizar(StringBuffer pFrase, boolean pLiga);

	public abstract void justificar(StringBuffer pFrase, boolean pLiga);

	/** Bold on followed by the text, or bold off. */
	public abstract void negrito(StringBuffer pFrase, String pTexto, boolean pLiga);

	public abstract void sublinhado(StringBuffer pFrase, boolean pLiga);

	public abstract void logotipo(StringBuffer pFrase, boolean pLiga);

	public abstract void linhaDivisoria(StringBuffer pFrase);

	public abstract void reiniciarParam(StringBuffer pFrase);

	/** Text at the model's width; parts split by Utils.D_ASTERISCO are spread over the line. */
	public abstract void escreverPadrao(String pTexto, StringBuffer pFrase);

	/** Item line: code, description, quantity, unit, "X", unit price, total, split by D_ASTERISCO. */
	public abstract void escreverVenda(String pTexto, StringBuffer pFrase);

	/** QR code command for the text. Nonus sends its QR another way and may be given a null pFrase. */
	public abstract void gerarQrCode(String pTexto, StringBuffer pFrase);

	/**
	 * Reads a status reply given as eight '0'/'1' characters: key "IMP" ("OPERACIONAL" or
	 * "FALHA") and, when the model reports paper, key "PAPEL" ("POUCO" or "SEM").
	 */
	public abstract HashMap<String, String> identificaStatus(String pFrase);
}
