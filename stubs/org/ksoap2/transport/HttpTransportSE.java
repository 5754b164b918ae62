// Stand-in for ksoap2's org.ksoap2.transport.HttpTransportSE: posts the envelope over
// HttpURLConnection with the SOAPAction header and hands the reply to the envelope to parse.
// An HTTP error status (other than 500, which carries a SOAP Fault) raises HttpResponseException.
package org.ksoap2.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParserException;

public class HttpTransportSE {
	private final String url;
	private final int timeout;

	/** timeout: connect and read timeout in ms (0 waits forever). */
	public HttpTransportSE(String url, int timeout) {
		this.url = url;
		this.timeout = timeout;
	}

	public void call(String soapAction, SoapSerializationEnvelope envelope) throws HttpResponseException, IOException, XmlPullParserException {
		byte[] pedido = envelope.createRequestData();
		HttpURLConnection conexao = (HttpURLConnection) new URL(url).openConnection();
		try {
			conexao.setConnectTimeout(timeout);
			conexao.setReadTimeout(timeout);
			conexao.setRequestMethod("POST");
			conexao.setDoOutput(true);
			conexao.setRequestProperty("SOAPAction", soapAction);
			// The content type is always text/xml here, whatever the envelope's SOAP version,
			// unlike ksoap2, which sends application/soap+xml for SOAP 1.2 envelopes.
			conexao.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
			conexao.setFixedLengthStreamingMode(pedido.length);
			try (OutputStream saida = conexao.getOutputStream()) {
				saida.write(pedido);
			}
			int status = conexao.getResponseCode();
			try (InputStream entrada = status < 400 ? conexao.getInputStream() : conexao.getErrorStream()) {
				if (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_INTERNAL_ERROR || entrada == null) {
					throw new HttpResponseException("HTTP request failed, HTTP status: " + status);
				}
				envelope.parse(entrada);
			}
		} finally {
			conexao.disconnect();
		}
	}
}
