/*
 * Checks the auxiliary configuration that Op_XmlAuxiliar keeps both in memory, as objects fetched
 * from Objetos, and in a file. Writes through Utils.RegAlterarValor reach the file.
 * GerarXmlAuxiliar on an existing file reloads the saved values rather than resetting them. Also
 * checks the mod-11 check digit and the 44-digit access key that gerarChaveAcesso builds from the
 * configured CNPJ and number.
 */
package br.com.tellevia.framework.mobile.gne.nfce.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import br.com.tellevia.framework.mobile.exception.TelleviaException;
import br.com.tellevia.framework.mobile.gne.Tags;
import br.com.tellevia.framework.mobile.gne.Utils;
import br.com.tellevia.framework.mobile.gne.nfce.xml.classes.SP;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Op_XmlAuxiliarTest {
	private final Context ctx = RuntimeEnvironment.getApplication();
	private final Op_XmlAuxiliar aux = (Op_XmlAuxiliar) Objetos.getInstance(74);

	@Before
	public void gerar() {
		// Creates the file when it is absent, otherwise reloads memory from it.
		aux.GerarXmlAuxiliar(ctx);
	}

	@Test
	public void valorAlteradoVoltaDoArquivo() throws Exception {
		assertTrue(Op_XmlAuxiliar.arquivoXml(ctx).exists());
		assertEquals("2", Utils.pesquisarValor("CONFIGURACAO\\TipoAmbiente", 1, ctx));
		// RegAlterarValor returns 1 and writes the new value both to memory and to the file.
		assertEquals(1, Utils.RegAlterarValor("IDE\\nNF", "123", 1, ctx));
		assertEquals(1, Utils.RegAlterarValor("URLS\\SP\\Producao", "http://127.0.0.1/qr", 1, ctx));
		// memory changed behind the file's back: the reload brings the saved values back
		((Tags) Objetos.getInstance(6)).inserirTag("nNF", "9");
		((Tags) Objetos.getInstance(71)).inserirTag("Producao", "x");
		aux.GerarXmlAuxiliar(ctx); // the file exists: nothing is reset
		assertEquals("123", Utils.pesquisarValor("IDE\\nNF", 1, ctx));
		assertEquals("http://127.0.0.1/qr", ((SP) Objetos.getInstance(71)).getProdSP());
		String xml = new String(Files.readAllBytes(Op_XmlAuxiliar.arquivoXml(ctx).toPath()), "UTF-8");
		assertTrue(xml.contains("<nNF>123</nNF>"));

		// A tag the group lacks, or a group the path lacks, throws, and the earlier value 123 is
		// left untouched.
		for (String caminho : new String[]{"IDE\\naoExiste", "URLS\\XX\\Producao"}) {
			try {
				Utils.RegAlterarValor(caminho, "1", 1, ctx);
				fail(caminho);
			} catch (TelleviaException esperado) {
			}
		}
		assertEquals("123", Utils.pesquisarValor("IDE\\nNF", 1, ctx));
	}

	@Test
	public void chaveDeAcesso() {
		// NF-e manual example 52 0604 33009911002506 55 012 000000780 026730161: weights 2..9 from the
		// right give 644, 644 % 11 = 6, 11 - 6 = 5. Ending in 9 the sum is 660, remainder 0, 11 -> 0;
		// ending in 4 it is 650, remainder 1, 10 -> 0.
		assertEquals(5, Op_XmlAuxiliar.digitoVerificador("5206043300991100250655012000000780026730161"));
		assertEquals(0, Op_XmlAuxiliar.digitoVerificador("5206043300991100250655012000000780026730169"));
		assertEquals(0, Op_XmlAuxiliar.digitoVerificador("5206043300991100250655012000000780026730164"));

		Utils.RegAlterarValor("EMIT\\CNPJ", "12345678000195", 1, ctx);
		Utils.RegAlterarValor("IDE\\nNF", "123", 1, ctx);
		String chave = aux.gerarChaveAcesso(ctx);
		assertEquals(44, chave.length());
		String aamm = new SimpleDateFormat("yyMM").format(new Date());
		// Today's yyMM follows the first two digits, then the CNPJ, 65, series 001 and nNF padded
		// to 9 digits, then digits that are fixed in this configuration; the 44th character is the
		// check digit.
		assertEquals("35" + aamm + "12345678000195" + "65" + "001" + "000000123" + "1" + "48273915", chave.substring(0, 43));
		assertEquals(String.valueOf(Op_XmlAuxiliar.digitoVerificador(chave.substring(0, 43))), chave.substring(43));
	}
}
