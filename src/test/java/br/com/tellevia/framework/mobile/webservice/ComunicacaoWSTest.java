package br.com.tellevia.framework.mobile.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import br.com.tellevia.framework.mobile.exception.TelleviaException;
import br.com.tellevia.framework.mobile.gne.Utils;
import br.com.tellevia.framework.mobile.gne.nfce.xml.Objetos;
import br.com.tellevia.framework.mobile.gne.nfce.xml.Op_XmlAuxiliar;
import java.io.File;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import servicos.ServidorArmazenamento;

@RunWith(RobolectricTestRunner.class)
public class ComunicacaoWSTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	@After
	public void parar() {
		ServidorArmazenamento.stop();
	}

	@Test
	public void enviaCFeAoArmazenamentoEChaveErradaRecusada() throws Exception {
		((Op_XmlAuxiliar) Objetos.getInstance(74)).GerarXmlAuxiliar(ctx);
		Utils.RegAlterarValor("CONFIGURACAO\\EnderecoServidor", ServidorArmazenamento.start("CK-EMPRESA"), 1, ctx);
		Utils.RegAlterarValor("CONFIGURACAO\\EmpPK", "PK-EMPRESA", 1, ctx);
		Utils.RegAlterarValor("CONFIGURACAO\\EmpCK", "CK-EMPRESA", 1, ctx);
		Utils.RegAlterarValor("EMIT\\CNPJ", "11222333000181", 1, ctx);
		String xml = "<CFe><infCFe><ide><nserieSAT>900001</nserieSAT><nCFe>000123</nCFe></ide>"
				+ "<emit><CNPJ>11222333000181</CNPJ><xNome>A &amp; B</xNome></emit></infCFe></CFe>";

		assertEquals(1, new ComunicacaoWS().fnEnviarXmlSat(xml, ctx, 5000));
		assertEquals("100", Utils.retWS[9]);
		String bkp = new String(Files.readAllBytes(new File(Utils.fnDiretorioBase(ctx), "RetornoBkpSAT.txt").toPath()), "UTF-8");
		assertTrue(bkp, bkp.startsWith("Extrato No. 000123 Serie 900001 "));

		Utils.RegAlterarValor("CONFIGURACAO\\EmpCK", "CK-OUTRA", 1, ctx);
		try {
			new ComunicacaoWS().fnEnviarXmlSat(xml, ctx, 5000);
			fail();
		} catch (TelleviaException e) {
			assertEquals(-2, e.getCode());
			assertEquals("173", Utils.retWS[9]);
		}
	}
}
