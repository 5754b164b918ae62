/*
 * Checks the Formatacao printer classes directly, without a note. It covers the width each model
 * fills with escreverPadrao, the NFC-e title under condensed mode on two models, and how
 * Tellevia_250 turns layout text into plain lines.
 */
package br.com.tellevia.framework.mobile.gne.imp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FormatacaoTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void colunasDosModelosNovos() {
		// The two arrays run in parallel: colunas[i] is the expected width of modelos[i].
		Formatacao[] modelos = { new EPSON(context), new Datec_350(context), new M10(context), new Nonus(context) };
		int[] colunas = { 48, 48, 32, 32 };
		for (int i = 0; i < modelos.length; i++) {
			StringBuffer linha = new StringBuffer();
			// The single '*' puts "TOTAL" on the left and "10,00" on the right, padded to the full
			// width. The line length therefore equals the model's column count.
			modelos[i].escreverPadrao("TOTAL*10,00", linha);
			assertEquals(colunas[i], linha.length());
			assertTrue(linha.toString().startsWith("TOTAL ") && linha.toString().endsWith(" 10,00"));
		}
		// models 1 (Datec_350) and 7 (EPSON's Tellevia_2100) print the NFC-e title on one condensed line
		for (Formatacao imp : new Formatacao[] { new Datec_350(context), new EPSON(context) }) {
			StringBuffer titulo = new StringBuffer();
			// Only containment is checked here, not the width of the line.
			imp.condensado(titulo, true, true);
			imp.escreverPadrao("*DOCUMENTO AUXILIAR DA NOTA FISCAL DE CONSUMIDOR ELETRÔNICA*", titulo);
			assertTrue(titulo.toString().contains("DOCUMENTO AUXILIAR DA NOTA FISCAL DE CONSUMIDOR ELETRÔNICA"));
		}
	}

	@Test
	public void tellevia250ReconheceOsTextosDoLayout() {
		Tellevia_250 pdf = new Tellevia_250(context);
		StringBuffer cupom = new StringBuffer();
		pdf.centralizar(cupom, true);
		pdf.negrito(cupom, "Protocolo autorização ", true);
		pdf.negrito(cupom, "", false);
		pdf.escreverPadrao("135200000000001", cupom);
		cupom.append("\n");
		pdf.negrito(cupom, "EMITIDA EM CONTINGÊNCIA\n Pendente de autorização", true);
		// Each line is trimmed because the text is centred. The text after negrito(cupom, "",
		// false) stays on the protocol's line. Accented letters come back without accents.
		String[] linhas = cupom.toString().split("\n");
		assertEquals("Protocolo autorização 135200000000001", linhas[0].trim());
		assertEquals("EMITIDA EM CONTINGENCIA", linhas[1].trim());
		assertEquals("Pendente de autorizacao", linhas[2].trim());
	}
}
