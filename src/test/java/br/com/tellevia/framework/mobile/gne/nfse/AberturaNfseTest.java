package br.com.tellevia.framework.mobile.gne.nfse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;
import org.robolectric.RuntimeEnvironment;
import br.com.tellevia.framework.mobile.exception.TelleviaException;
import br.com.tellevia.framework.mobile.gne.Utils;
import br.com.tellevia.framework.mobile.gne.nfse.xml.Op_XmlAuxiliar;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AberturaNfseTest {

	@Test
	public void abreNfseGravandoLinhaDePersistenciaERecusaValorForaDoTamanho() {
		Context ctx = RuntimeEnvironment.getApplication();
		new Op_XmlAuxiliar().GerarXmlAuxiliar(ctx);
		AberturaNfse abertura = new AberturaNfse();
		abertura.fnApagaArquivoPersistencia();
		String[] nomes = { "cpfCnpjEst", "razao" };
		int[] min = { 11, 1 }, max = { 14, 60 };

		abertura.processar(nomes, new String[] { "12345678901", "Fulano de Tal" }, 1, min, max, ctx);

		String linha = "NS00*cpfCnpjEst#12345678901|razao#Fulano de Tal|\r\n";
		assertEquals(linha, Utils.textoPersistencia);
		// gerarArquivo appends and ends the write with a line break
		assertEquals(linha + "\r\n", Utils.fnLerArquivoTexto("Persistencia.txt", ctx));
		assertEquals("1", Utils.pesquisarValor("NFSe\\EstadoCFe", 0, ctx));

		try {
			abertura.processar(nomes, new String[] { "123", "Fulano" }, 1, min, max, ctx);
			fail("valor menor que o minimo aceito");
		} catch (TelleviaException e) {
			assertEquals(linha + "\r\n", Utils.fnLerArquivoTexto("Persistencia.txt", ctx));
		}
	}
}
