package br.com.tellevia.framework.mobile.gne.sat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import br.com.tellevia.framework.mobile.exception.TelleviaException;
import br.com.tellevia.framework.mobile.gne.Utils;
import br.com.tellevia.framework.mobile.gne.nfce.xml.Objetos;
import br.com.tellevia.framework.mobile.gne.nfce.xml.Op_XmlAuxiliar;
import br.com.tellevia.framework.mobile.webservice.ITServiceWs;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import servicos.ServidorLicenca;

@RunWith(RobolectricTestRunner.class)
public class Interface_SatTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	@After
	public void parar() {
		ServidorLicenca.stop();
		System.clearProperty("tellevia.licenca.url");
	}

	@Test
	public void licencaRecusadaParaAVenda() throws Exception {
		((Op_XmlAuxiliar) Objetos.getInstance(74)).GerarXmlAuxiliar(ctx);
		Utils.RegAlterarValor("EMIT\\CNPJ", "11222333000181", 2, ctx);
		Utils.RegAlterarValor("CONFIGURACAO\\Impressora", "TELLEVIA", 2, ctx);
		Utils.RegAlterarValor("CONFIGURACAO\\marcaSAT", "TELLEVIA", 2, ctx);
		System.setProperty("tellevia.licenca.url", ServidorLicenca.start());

		assertEquals(-8, ITServiceWs.getInstancia().verificarWs("TELLEVIA", "11222333000181", "TELLEVIA", ctx));
		// the refusal stamps the time of the last answer
		assertTrue(Utils.descriptografarTag(Utils.pesquisarValor("CONFIGURACAO\\ValidadeServ", 1, ctx)).matches("\\d\\d-\\d\\d-\\d{4} \\d\\d:\\d\\d:\\d\\d"));

		Interface_Sat sat = new Interface_Sat() {
			public String enviaDados(String xml, int nfce) { verificarWs(ctx); return xml; }
			public boolean abreComunicacao(Context context) { return true; }
			public String cancelaUltimaVenda(String xml) { return xml; }
			public int ConsultarStatusOperacional() { return 0; }
		};
		try {
			sat.enviaDados("<CFe/>", 0);
			fail();
		} catch (TelleviaException e) {
			assertEquals(-8, e.getCode());
			assertEquals("Usu\u00e1rio n\u00e3o Autorizado", e.getMessage());
		}
	}
}
