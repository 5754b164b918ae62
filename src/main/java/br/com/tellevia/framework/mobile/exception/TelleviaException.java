/*
 * An unchecked exception that pairs a message with an integer code that getCode returns.
 */
package br.com.tellevia.framework.mobile.exception;

/**
 * Library error with a numeric code (negative values, as the fiscal routines return them).
 * Unchecked: the routines throw it from methods without a throws clause.
 */
public class TelleviaException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	private final int code;

	public TelleviaException(String message) {
		// Without an explicit code, the error carries -1.
		this(-1, message);
	}

	public TelleviaException(int code, String message) {
		super(message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
