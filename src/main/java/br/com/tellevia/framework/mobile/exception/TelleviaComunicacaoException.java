/*
 * An unchecked transport error; its one-argument constructor leaves the inherited code at -1.
 */
package br.com.tellevia.framework.mobile.exception;

/** Error of a printer transport (socket, USB, serial). */
public class TelleviaComunicacaoException extends TelleviaException {
	private static final long serialVersionUID = 1L;

	public TelleviaComunicacaoException(String message) {
		super(message);
	}
}
