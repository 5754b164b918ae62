/*
 * Defines the contract every printer transport implements: opening and closing, raw and text
 * writes, reads into a caller buffer, QR output, key/value settings and a connection check. Only
 * log has a body here; it passes the level and message to the shared TelleviaLogger under
 * originLog.
 */
package br.com.tellevia.framework.mobile.comunicacao;

import android.content.Context;

import br.com.tellevia.framework.mobile.exception.TelleviaComunicacaoException;
import br.com.tellevia.framework.mobile.log.TelleviaLogger;

import java.io.Serializable;

/**
 * Base of the transports to the printer (socket, USB, serial): open, send, read and close, with
 * the settings given by key.
 */
public abstract class AComunicacao implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Origin of this transport's log messages (its NOME). */
	protected String originLog;

	/**
	 * Nothing in this class sets originLog, so it stays null until a subclass assigns it.
	 */
	protected void log(int nivel, String msg) {
		TelleviaLogger.getReference().log(nivel, originLog, msg);
	}

	public abstract void iniciar() throws TelleviaComunicacaoException;

	public abstract void fechar() throws TelleviaComunicacaoException;

	public abstract boolean lerDados(char[] buffer) throws TelleviaComunicacaoException;

	public abstract boolean escreverDados(String dados) throws TelleviaComunicacaoException;

	public abstract boolean escreverDados(byte[] dados) throws TelleviaComunicacaoException;

	public abstract void escreverQrCode(String conteudo) throws TelleviaComunicacaoException;

	public abstract void setParameter(String chave, String valor) throws TelleviaComunicacaoException;

	public abstract String getParameter(String chave) throws TelleviaComunicacaoException;

	public abstract boolean isConnected() throws TelleviaComunicacaoException;

	public abstract void setContext(Context context) throws TelleviaComunicacaoException;
}
