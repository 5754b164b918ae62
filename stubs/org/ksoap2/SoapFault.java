// Stand-in for ksoap2's org.ksoap2.SoapFault: a SOAP Fault read from a reply, raised by
// SoapSerializationEnvelope.getResponse(). Only what ComunicacaoWS uses (getMessage()).
package org.ksoap2;

import java.io.IOException;

public class SoapFault extends IOException {
	private static final long serialVersionUID = 1L;

	public SoapFault(String faultcode, String faultstring) {
		// Here getMessage yields "faultcode: faultstring", whereas ksoap2's SoapFault yields only
		// the faultstring.
		super(faultcode + ": " + faultstring);
	}
}
