// Stand-in for ksoap2's org.ksoap2.serialization.SoapSerializationEnvelope: writes the SOAP 1.1
// envelope around the outgoing SoapObject and reads the reply's body back into SoapObjects, or a
// Fault into a SoapFault. Only the members ComunicacaoWS calls, plus the two HttpTransportSE uses.
package org.ksoap2.serialization;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.ksoap2.SoapFault;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xmlpull.v1.XmlPullParserException;

public class SoapSerializationEnvelope {
	private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	/** .NET style: child elements are qualified by the request's namespace (the default one). */
	public boolean dotNet;

	private Object bodyOut;
	private Object bodyIn;

	/** Only SOAP 1.1 (110) is written, the version ComunicacaoWS asks for. */
	public SoapSerializationEnvelope(int version) {
	}

	public void setOutputSoapObject(Object soapObject) {
		bodyOut = soapObject;
	}

	/** The first property of the reply's body element, as ksoap2 gives it; a Fault is thrown. */
	public Object getResponse() throws SoapFault {
		if (bodyIn instanceof SoapFault) {
			throw (SoapFault) bodyIn;
		}
		SoapObject resposta = (SoapObject) bodyIn;
		// With several properties this returns only the first one, whereas ksoap2 returns them all
		// in a Vector.
		return resposta == null || resposta.valores.isEmpty() ? null : resposta.getProperty(0);
	}

	public byte[] createRequestData() {
		SoapObject pedido = (SoapObject) bodyOut;
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		xml.append("<soap:Envelope xmlns:soap=\"").append(ENV).append("\"><soap:Body>");
		if (dotNet) {
			xml.append('<').append(pedido.name).append(" xmlns=\"").append(pedido.namespace).append("\">");
			escreverPropriedades(pedido, xml);
			xml.append("</").append(pedido.name).append('>');
		} else {
			xml.append("<n0:").append(pedido.name).append(" xmlns:n0=\"").append(pedido.namespace).append("\">");
			escreverPropriedades(pedido, xml);
			xml.append("</n0:").append(pedido.name).append('>');
		}
		xml.append("</soap:Body></soap:Envelope>");
		return xml.toString().getBytes(StandardCharsets.UTF_8);
	}

	private static void escreverPropriedades(SoapObject objeto, StringBuilder xml) {
		for (int i = 0; i < objeto.nomes.size(); i++) {
			Object valor = objeto.valores.get(i);
			// Elements get no xsi:type attribute here, whereas ksoap2 writes one for each value
			// unless implicitTypes is set.
			xml.append('<').append(objeto.nomes.get(i)).append('>');
			if (valor instanceof SoapObject) {
				escreverPropriedades((SoapObject) valor, xml);
			} else if (valor != null) {
				xml.append(valor.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
			}
			xml.append("</").append(objeto.nomes.get(i)).append('>');
		}
	}

	public void parse(InputStream entrada) throws XmlPullParserException, IOException {
		Element corpo;
		try {
			DocumentBuilderFactory fabrica = DocumentBuilderFactory.newInstance();
			fabrica.setNamespaceAware(true);
			Element envelope = fabrica.newDocumentBuilder().parse(entrada).getDocumentElement();
			corpo = primeiroFilho(primeiroFilho(envelope, "Body"), null);
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new XmlPullParserException(e.getMessage());
		}
		if (corpo == null) {
			throw new XmlPullParserException("SOAP Body vazio ou ausente");
		}
		if ("Fault".equals(corpo.getLocalName())) {
			bodyIn = new SoapFault(texto(primeiroFilho(corpo, "faultcode")), texto(primeiroFilho(corpo, "faultstring")));
		} else {
			bodyIn = lerObjeto(corpo);
		}
	}

	private static SoapObject lerObjeto(Element elemento) {
		SoapObject objeto = new SoapObject(elemento.getNamespaceURI(), elemento.getLocalName());
		for (Node no = elemento.getFirstChild(); no != null; no = no.getNextSibling()) {
			if (no instanceof Element) {
				Element filho = (Element) no;
				// Leaf elements become plain Strings here, whereas ksoap2 gives SoapPrimitive
				// objects, whose toString is the text.
				objeto.addProperty(filho.getLocalName(), primeiroFilho(filho, null) == null ? filho.getTextContent() : lerObjeto(filho));
			}
		}
		return objeto;
	}

	/** The first child element, or the first with the given local name; null when there is none. */
	private static Element primeiroFilho(Element pai, String nome) {
		for (Node no = pai == null ? null : pai.getFirstChild(); no != null; no = no.getNextSibling()) {
			if (no instanceof Element && (nome == null || nome.equals(no.getLocalName()))) {
				return (Element) no;
			}
		}
		return null;
	}

	private static String texto(Element elemento) {
		return elemento == null ? "" : elemento.getTextContent();
	}
}
