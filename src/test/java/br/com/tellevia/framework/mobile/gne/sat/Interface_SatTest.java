/*
 * Checks that a license refusal stops Interface_Sat's web service check and its emission call with
 * code -8, and that each request sent to the local license server carries the store's registry
 * values. The test writes the auxiliary XML and the store's values, points the
 * tellevia.licenca.url property at ServidorLicenca, and reads back the last request the server
 * received as JSON. parar stops the server and clears the property after each test, so later tests
 * do not send requests to it.
 */
package br.com.tellevia.framework.mobile.gne.sat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import br.com.tellevia.framework.mobile.exception.TelleviaException;
import br.com.tellevia.framework.mobile.gne.Utils;
import br.com.tellevia.framework.mobile.gne.nfce.xml.Objetos;
import br.com.tellevia.framework.mobile.gne.nfce.xml.Op_XmlAuxiliar;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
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

	/**
	 * Parses the body of the last request ServidorLicenca received; it is read right after each
	 * refused call, so it shows that call's fields.
	 */
	private static JsonObject pedido() {
		return JsonParser.parseString(ServidorLicenca.ultimoPedido()).getAsJsonObject();
	}

	@Test
	public void licencaRecusadaRecebeOsDadosDaLojaNosSeusCampos() throws Exception {
		((Op_XmlAuxiliar) Objetos.getInstance(74)).GerarXmlAuxiliar(ctx);
		// EmpPK reaches the emission request as dados1, and marcaSAT reaches it as both
		// cnpjCertificador and dados2, as the assertions below check.
		Utils.RegAlterarValor("CONFIGURACAO\\EmpPK", "PK-LOJA", 1, ctx);
		Utils.RegAlterarValor("EMIT\\CNPJ", "11222333000181", 2, ctx);
		Utils.RegAlterarValor("CONFIGURACAO\\Impressora", "EPSON", 2, ctx);
		Utils.RegAlterarValor("CONFIGURACAO\\marcaSAT", "URANO", 2, ctx);
		System.setProperty("tellevia.licenca.url", ServidorLicenca.start());
		// The device methods return fixed values without any I/O, so the outcome of verificarWs
		// and enviarDadosEmissao rests on the license answer alone.
		Interface_Sat sat = new Interface_Sat() {
			public String enviaDados(String xml, int nfce) { return xml; }
			public boolean abreComunicacao(Context context) { return true; }
			public String cancelaUltimaVenda(String xml) { return xml; }
			public int ConsultarStatusOperacional() { return 0; }
		};

		try {
			sat.verificarWs(ctx);
			fail();
		} catch (TelleviaException e) {
			assertEquals(-8, e.getCode());
			assertEquals("Usu\u00e1rio n\u00e3o Autorizado", e.getMessage());
		}
		assertEquals("URANO", pedido().get("cnpjCertificador").getAsString());
		assertEquals("11222333000181", pedido().get("cnpjEmpresa").getAsString());
		assertEquals("EPSON", pedido().get("marcaImpressora").getAsString());
		// the refusal stamps the time of the last answer
		assertTrue(Utils.descriptografarTag(Utils.pesquisarValor("CONFIGURACAO\\ValidadeServ", 1, ctx)).matches("\\d\\d-\\d\\d-\\d{4} \\d\\d:\\d\\d:\\d\\d"));

		// dEmi and hEmi of this CF-e are joined into the request's ISO dataHora with a fixed
		// -03:00 offset, as the last assertion checks.
		String cfe = "<CFe><infCFe><ide><dEmi>20261215</dEmi><hEmi>103000</hEmi></ide><emit><CNPJ>11222333000181</CNPJ><xNome>LOJA</xNome></emit></infCFe></CFe>";
		try {
			sat.enviarDadosEmissao(cfe, cfe, ctx);
			fail();
		} catch (TelleviaException e) {
			assertEquals(-8, e.getCode());
		}
		assertEquals("EPSON", pedido().get("marcaImpressora").getAsString());
		assertEquals("PK-LOJA", pedido().get("dados1").getAsString());
		assertEquals("URANO", pedido().get("dados2").getAsString());
		assertEquals("2026-12-15T10:30:00-03:00", pedido().get("dataHora").getAsString());
	}
}
