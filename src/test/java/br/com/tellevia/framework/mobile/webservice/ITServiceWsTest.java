package br.com.tellevia.framework.mobile.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import br.com.tellevia.framework.mobile.gne.Utils;
import br.com.tellevia.framework.mobile.gne.nfce.xml.Objetos;
import br.com.tellevia.framework.mobile.gne.nfce.xml.Op_XmlAuxiliar;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import servicos.ServidorLicenca;

@RunWith(RobolectricTestRunner.class)
public class ITServiceWsTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	@After
	public void parar() {
		ServidorLicenca.stop();
		System.clearProperty("tellevia.licenca.url");
	}

	@Test
	public void licencaRecusadaBloqueia() throws Exception {
		((Op_XmlAuxiliar) Objetos.getInstance(74)).GerarXmlAuxiliar(ctx);
		System.setProperty("tellevia.licenca.url", ServidorLicenca.start());

		assertEquals(-8, ITServiceWs.getInstancia().verificarWs("TELLEVIA", "11222333000181", "TELLEVIA", ctx));
		// the refusal stamps the time of the last answer
		assertTrue(Utils.descriptografarTag(Utils.pesquisarValor("CONFIGURACAO\\ValidadeServ", 1, ctx)).matches("\\d\\d-\\d\\d-\\d{4} \\d\\d:\\d\\d:\\d\\d"));
	}
}
