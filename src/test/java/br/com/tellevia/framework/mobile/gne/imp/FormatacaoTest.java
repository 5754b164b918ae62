package br.com.tellevia.framework.mobile.gne.imp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.HashMap;
import org.junit.Test;

public class FormatacaoTest {

	@Test
	public void statusDaImpressoraPorModelo() {
		for (Formatacao imp : new Formatacao[] { new Tellevia(null), new Datec_350(null) }) {
			HashMap<String, String> operacional = imp.identificaStatus("10000000");
			assertEquals("OPERACIONAL", operacional.get("IMP"));
			assertNull(operacional.get("PAPEL"));
			HashMap<String, String> pouco = imp.identificaStatus("10000001");
			assertEquals("OPERACIONAL", pouco.get("IMP"));
			assertEquals("POUCO", pouco.get("PAPEL"));
			assertEquals("SEM", imp.identificaStatus("10000010").get("PAPEL"));
			assertEquals("FALHA", imp.identificaStatus("00001000").get("IMP"));
			assertEquals("FALHA", imp.identificaStatus("").get("IMP"));
		}
		for (Formatacao imp : new Formatacao[] { new Tellevia_2100(null), new EPSON(null) }) {
			assertEquals("OPERACIONAL", imp.identificaStatus("10000011").get("IMP"));
			assertEquals("FALHA", imp.identificaStatus("00001000").get("IMP"));
		}
	}
}
