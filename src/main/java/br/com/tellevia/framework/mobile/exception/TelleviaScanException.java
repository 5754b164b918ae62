/*
 * A scanner error built from a message only, so its code is always -1 through TelleviaException.
 */
package br.com.tellevia.framework.mobile.exception;

/** Error of the camera barcode scanner or of its configuration. */
public class TelleviaScanException extends TelleviaException {
	private static final long serialVersionUID = 1L;

	public TelleviaScanException(String message) {
		super(message);
	}
}
