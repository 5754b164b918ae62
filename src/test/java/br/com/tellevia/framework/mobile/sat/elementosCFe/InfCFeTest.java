/*
 * Builds a CF-e step by step through InfCFe (recipient, taxes and items, an item discount, a
 * subtotal discount, payments and closing) while PersistenciaJSON saves it to
 * persistenciaSat.json, then checks what carrega reads back. It also checks that item cancellation
 * is persisted, that an invalid indRegra is refused with -99, the amount due under truncation and
 * under rounding, and that an increase without an item number is refused with -11.
 */
package br.com.tellevia.framework.mobile.sat.elementosCFe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import br.com.tellevia.framework.mobile.exception.TelleviaCheckedException;
import br.com.tellevia.framework.mobile.gne.Utils;
import br.com.tellevia.framework.mobile.sat.PersistenciaJSON;
import br.com.tellevia.framework.mobile.sat.impostos.Cofins;
import br.com.tellevia.framework.mobile.sat.impostos.Icms;
import br.com.tellevia.framework.mobile.sat.impostos.Pis;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InfCFeTest {

	@Test
	public void cfePassoAPassoPersistidoEmJsonELidoDeVolta() throws TelleviaCheckedException {
		Context ctx = RuntimeEnvironment.getApplication();
		// The last sale's file is cleared first, which gives Utils the context whose folder
		// persiste (which has none) writes to.
		PersistenciaJSON.excluiPersistencia(ctx);
		InfCFe cfe = new InfCFe();
		cfe.setDest("12345678909", "FULANO DE TAL");
		for (int i = 1; i <= 2; i++) {
			// The taxes are set before each setDet, which adds the item that carries them.
			cfe.setICMS(new Icms("0", "00", "18.00"));
			cfe.setPIS(new Pis("01", "0.0165", ""));
			cfe.setCOFINS(new Cofins("03", "", "0.1000"));
			// indRegra, vDesc, vOutro: 2 x 10.00 less 1.00 on item 1.
			cfe.setDet("00" + i, "", "PRODUTO " + i, "", "5102", "UN", "2", "10.00", "A", i == 1 ? "1.00" : "", "");
		}
		// A 10% discount on item 2 takes its 20.00 to the 18.00 read back, while item 1 is 20.00
		// less its 1.00 vDesc, which gives 19.00.
		cfe.setDescontoItem("2", "D%", "10", "promocao");
		// A fixed 3.70 off the subtotal: 19.00 + 18.00 - 3.70 = 33.30, the vCFe read back.
		cfe.setTotalizacao("D$", "3.70", "subtotal");
		cfe.setPagamentoSat("Dinheiro", "20.00", "");
		cfe.setPagamentoSat("03", "30.00", "");
		cfe.setEncerramento("16716114000172", "SGR-SAT", "001", "61099008000141", "111111111111", "", "3", "N", "OBRIGADO");

		InfCFe lido = PersistenciaJSON.carrega(ctx);
		assertEquals(4, lido.getEstadoVenda());
		assertEquals(19.0, lido.getDet().get(0).getValorTotalSemRateio(), 0.001);
		assertEquals(18.0, lido.getDet().get(1).getValorTotalSemRateio(), 0.001);
		assertEquals("33.30", lido.getTotal().getvCFe());
		assertEquals("002", lido.getDet().get(1).getnItem());
		String json = Utils.fnLerArquivoTexto("persistenciaSat.json", ctx);
		assertTrue(json, json.contains("\"indRegra\":\"A\",\"vDesc\":\"1.00\"") && json.contains("\"vDescSubtot\":\"3.70\""));
		// PIS takes the apportioned item value as its base, COFINS per unit the quantity.
		assertTrue(json, json.contains("\"vBC\":\"17.10\",\"pPIS\":\"0.0165\"") && json.contains("\"qBCProd\":\"2.0000\""));
		assertTrue(json, json.contains("\"signAC\":\"SGR-SAT\"") && json.contains("\"indRatISSQN\":\"N\"") && json.contains("OBRIGADO"));

		lido.cancelaItem("1");
		assertEquals("001", PersistenciaJSON.carrega(ctx).getDet().get(0).getnItem());
		try {
			// indRegra X is refused with -99, since only A and T are accepted.
			lido.setDet("003", "", "PRODUTO", "", "5102", "UN", "1", "10.00", "X", "", "");
			fail();
		} catch (TelleviaCheckedException e) {
			assertEquals(-99, e.getCode());
		}
		// What is due: 3 x 3.333 truncated (indRegra T) is 9.99, and a fixed discount is exact
		// whatever the rounding of the items' shares (1.00 over 3 items).
		InfCFe outro = new InfCFe();
		for (int i = 1; i <= 3; i++) {
			outro.setPIS(new Pis("01", "0.0165", ""));
			outro.setCOFINS(new Cofins("01", "0.0760", ""));
			outro.setDet("00" + i, "", "PRODUTO", "", "5102", "UN", "3", "3.333", "T", "", "");
		}
		outro.setTotalizacao("D$", "1.00", "");
		// Each item is 3 x 3.333 = 9.999, truncated to 9.99; three items make 29.97, and the fixed
		// 1.00 off gives 28.97.
		assertEquals("28.97", outro.getTotal().getvCFe());
		// Under indRegra A a half cent rounds up: 1.5 x 5.55 is 8.325, due 8.33.
		InfCFe arredondado = new InfCFe();
		arredondado.setPIS(new Pis("01", "0.0165", ""));
		arredondado.setCOFINS(new Cofins("01", "0.0760", ""));
		arredondado.setDet("001", "", "PRODUTO", "", "5102", "UN", "1.5", "5.55", "A", "", "");
		arredondado.setTotalizacao("D$", "0.00", "");
		assertEquals("8.33", arredondado.getTotal().getvCFe());
		try {
			new InfCFe().setAcrescimoItem("", "A$", "1", "");
			fail();
		} catch (TelleviaCheckedException e) {
			assertEquals(-11, e.getCode());
		}
	}
}
