/*
 * A SAT error that always carries the caller's code, since only the two-argument constructor
 * exists.
 */
package br.com.tellevia.framework.mobile.exception;

/** Error of the SAT device or of the CF-e conversion. */
public class TelleviaSatException extends TelleviaException {
	private static final long serialVersionUID = 1L;

	public TelleviaSatException(int code, String message) {
		super(code, message);
	}
}
