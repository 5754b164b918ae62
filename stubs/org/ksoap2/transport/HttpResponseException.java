// Stand-in for ksoap2's org.ksoap2.transport.HttpResponseException: an HTTP error status
// answered to a SOAP call by HttpTransportSE.
package org.ksoap2.transport;

import java.io.IOException;

public class HttpResponseException extends IOException {
	private static final long serialVersionUID = 1L;

	/**
	 * Keeps only the message, unlike ksoap2's exception, which also carries the HTTP status code.
	 */
	public HttpResponseException(String message) {
		super(message);
	}
}
