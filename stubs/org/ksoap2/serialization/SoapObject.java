// Stand-in for ksoap2's org.ksoap2.serialization.SoapObject: a named SOAP element in a namespace
// with ordered properties, each a text value or a nested SoapObject. Only the members
// ComunicacaoWS calls, plus the fields SoapSerializationEnvelope reads to write and parse it.
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

public class SoapObject {
	final String namespace;
	final String name;
	final List<String> nomes = new ArrayList<>();
	final List<Object> valores = new ArrayList<>();

	public SoapObject(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	public SoapObject addProperty(String name, Object value) {
		nomes.add(name);
		valores.add(value);
		return this;
	}

	public Object getProperty(int index) {
		return valores.get(index);
	}

	public Object getProperty(String name) {
		int indice = nomes.indexOf(name);
		if (indice < 0) {
			throw new RuntimeException("illegal property: " + name);
		}
		return valores.get(indice);
	}

	@Override
	public String toString() {
		StringBuilder texto = new StringBuilder(name).append('{');
		for (int i = 0; i < nomes.size(); i++) {
			texto.append(nomes.get(i)).append('=').append(valores.get(i)).append("; ");
		}
		return texto.append('}').toString();
	}
}
