/*
 * A checked exception that carries an integer code alongside its message, so callers must catch or
 * declare it.
 */
package br.com.tellevia.framework.mobile.exception;

/** Checked error with a numeric code, thrown by the CF-e element setters and the SAT persistence. */
public class TelleviaCheckedException extends Exception {
	private static final long serialVersionUID = 1L;
	private final int code;

	public TelleviaCheckedException(int code, String message) {
		super(message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
