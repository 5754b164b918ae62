/*
 * Checks that PersistenciaXML.carrega reads SAT_Framework.xml, fills in the elements missing from
 * it and writes it back. The test sets some values, rewrites the file without numeroCaixa, then
 * expects carrega to restore the default 001 while keeping the values that were set, with marcaSAT
 * first under the DARUMAMOBILESAT root.
 */
package br.com.tellevia.framework.mobile.sat;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import br.com.tellevia.framework.mobile.gne.Utils;
import br.com.tellevia.framework.mobile.gne.sat.xml.Op_XmlAuxiliar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PersistenciaXMLTest {

	@Test
	public void configuracaoSatLidaCompletadaERegravada() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		new Op_XmlAuxiliar().GerarXmlAuxiliar(ctx);
		Utils.RegAlterarValor("CONFIGURACAO\\marcaSAT", "URANO", 2, ctx);
		Utils.RegAlterarValor("IMPOSTO\\ISSQN\\cNatOp", "02", 2, ctx);
		Utils.RegAlterarValor("PROD\\indRegra", "A", 2, ctx);
		// A file without numeroCaixa: completaXml puts the default back.
		String xml = Utils.fnLerArquivoTexto("SAT_Framework.xml", ctx).replaceAll("<numeroCaixa>[^<]*</numeroCaixa>", "");
		Utils.apagarArquivo("SAT_Framework.xml", ctx);
		Utils.gerarArquivo(xml, "SAT_Framework.xml", ctx);

		PersistenciaXML.carrega(ctx);
		xml = Utils.fnLerArquivoTexto("SAT_Framework.xml", ctx);
		assertTrue(xml, xml.startsWith("<DARUMAMOBILESAT><CONFIGURACAO><marcaSAT>URANO</marcaSAT>"));
		assertTrue(xml, xml.contains("<numeroCaixa>001</numeroCaixa>") && xml.contains("<indRegra>A</indRegra>") && xml.contains("<IMPOSTO><ISSQN><cNatOp>02</cNatOp></ISSQN></IMPOSTO>"));
	}
}
