/*
 * Checks the registry that Op_XmlAuxiliar keeps in SAT_Framework.xml: generation with indRegra T,
 * writes that reach the file, reads that reload the file over values changed only in memory,
 * unknown paths failing with -99, indRegra accepting only A or T, and arredondarTruncar following
 * indRegra.
 */
package br.com.tellevia.framework.mobile.gne.sat.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import org.robolectric.RuntimeEnvironment;
import br.com.tellevia.framework.mobile.exception.TelleviaException;
import br.com.tellevia.framework.mobile.gne.Utils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Op_XmlAuxiliarTest {

	@Test
	public void criaSatFrameworkEGuardaValoresNoArquivo() {
		Context ctx = RuntimeEnvironment.getApplication();
		new Op_XmlAuxiliar().GerarXmlAuxiliar(ctx);
		assertEquals("T", Utils.pesquisarValor("PROD\\indRegra", 2, ctx));

		assertEquals(1, Utils.RegAlterarValor("IDENTIFICACAO_CFE\\nNF", "000123", 2, ctx));
		assertEquals(1, Utils.RegAlterarValor("IMPOSTO\\ISSQN\\cNatOp", "01", 2, ctx));
		assertTrue(Utils.fnLerArquivoTexto("SAT_Framework.xml", ctx).contains("<nNF>000123</nNF>"));
		// a value changed only in memory is replaced by the file's on the next read
		Op_XmlAuxiliar.escolherObj("IDENTIFICACAO_CFE").inserirTag("nNF", "999");
		assertEquals("000123", Utils.pesquisarValor("IDENTIFICACAO_CFE\\nNF", 2, ctx));
		assertEquals("01", Utils.pesquisarValor("IMPOSTO\\ISSQN\\cNatOp", 2, ctx));
		char[] destino = new char[8];
		assertEquals(1, Utils.retornarValorTag("IDENTIFICACAO_CFE\\nNF", destino, 2, ctx));
		assertEquals("000123", new String(destino).trim());

		// QrcodeBMP is refused under CONFIGURACAO, cNatOp only under IMPOSTO rather than
		// IMPOSTO\ISSQN, and a bare tag with no section; each read throws -99.
		for (String caminho : new String[] { "CONFIGURACAO\\QrcodeBMP", "IMPOSTO\\cNatOp", "nNF" }) {
			try {
				Utils.pesquisarValor(caminho, 2, ctx);
				fail(caminho);
			} catch (TelleviaException e) {
				assertEquals(-99, e.getCode());
			}
		}
		try {
			// A value other than A or T throws and leaves the stored T in place.
			Utils.RegAlterarValor("PROD\\indRegra", "X", 2, ctx);
			fail("indRegra aceita A ou T");
		} catch (TelleviaException e) {
			assertEquals("T", Utils.pesquisarValor("PROD\\indRegra", 2, ctx));
		}

		// arredondarTruncar follows PROD\indRegra: T truncates, A rounds
		assertEquals(1.99, Utils.arredondarTruncar(1.999, 2, ctx), 0);
		assertEquals(0.29, Utils.arredondarTruncar(0.29, 2, ctx), 0);
		Utils.RegAlterarValor("PROD\\indRegra", "A", 2, ctx);
		assertEquals(2.00, Utils.arredondarTruncar(1.999, 2, ctx), 0);
		// Under A, 0.1245 rounded to three places goes half up to 0.125.
		assertEquals(0.125, Utils.arredondarTruncar(0.1245, 3, ctx), 0);
	}
}
