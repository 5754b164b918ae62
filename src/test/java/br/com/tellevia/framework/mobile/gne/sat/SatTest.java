package br.com.tellevia.framework.mobile.gne.sat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import br.com.tellevia.framework.mobile.exception.TelleviaException;
import br.com.tellevia.framework.mobile.gne.Utils;
import br.com.tellevia.framework.mobile.gne.nfce.xml.Objetos;
import br.com.tellevia.framework.mobile.gne.nfce.xml.Op_XmlAuxiliar;
import br.com.tellevia.frameworksat.mobile.TelleviaMobileSAT;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import servicos.ServidorArmazenamento;
import servicos.ServidorLicenca;

@RunWith(RobolectricTestRunner.class)
public class SatTest {

	private Context ctx;
	private Sat sat;

	@Before
	public void setUp() {
		ctx = ParseNFCe_2_SATTest.configura();
		sat = new Sat(ctx);
		// SATCR keeps one channel per process: each test opens its own.
		SatCr.removerInstanciaComunicacao();
	}

	@Test
	public void abreCadaMarcaEConsultaStatus() {
		for (String marca : new String[] { "TELLEVIA", "URANO", "SATCR" }) {
			// VersaoDadosEnt is spoiled before each opening; the check after the status query
			// shows that opening and querying leave 0.07 in it again.
			Utils.RegAlterarValor("CONFIGURACAO\\VersaoDadosEnt", "xx.xx", 2, ctx);
			Utils.RegAlterarValor("CONFIGURACAO\\marcaSAT", marca, 2, ctx);
			assertTrue(marca, sat.abrirComunicacao(ctx));
			assertEquals(marca, 10000, sat.ConsultarStatusOperacional());
			assertEquals(marca, "0.07", Utils.pesquisarValor("CONFIGURACAO\\VersaoDadosEnt", 2, ctx));
		}
		// A brand other than the three raises -99 instead of returning false.
		Utils.RegAlterarValor("CONFIGURACAO\\marcaSAT", "OUTRA", 2, ctx);
		try {
			sat.abrirComunicacao(ctx);
			fail();
		} catch (TelleviaException e) {
			assertEquals(-99, e.getCode());
		}
	}

	@Test
	public void vendaECancelamentoParamNaLicencaAntesDoSat() throws Exception {
		System.setProperty("tellevia.licenca.url", ServidorLicenca.start());
		try {
			for (String marca : new String[] { "TELLEVIA", "URANO", "SATCR" }) {
				Utils.RegAlterarValor("CONFIGURACAO\\marcaSAT", marca, 2, ctx);
				assertTrue(marca, sat.abrirComunicacao(ctx));
				// Operation 0 sends a converted CF-e, 1 sends the raw NFC-e, and 2 cancels; for
				// every brand, each must stop at the license server with -8.
				for (int operacao = 0; operacao < 3; operacao++) {
					try {
						if (operacao == 2)
							sat.cancelarUltimaVenda("");
						else
							sat.enviarDados(operacao == 0 ? ParseNFCe_2_SAT.parseNFCe2Sat(ParseNFCe_2_SATTest.NFCE, ctx) : ParseNFCe_2_SATTest.NFCE, operacao);
						fail(marca + operacao);
					} catch (TelleviaException e) {
						assertEquals(-8, e.getCode());
						assertEquals("Usuário não Autorizado", e.getMessage());
					}
				}
			}
			// numeroSessao is drawn and saved only as the device is called.
			assertEquals("", Utils.pesquisarValor("CONFIGURACAO\\numeroSessao", 2, ctx));
		} finally {
			ServidorLicenca.stop();
			System.clearProperty("tellevia.licenca.url");
		}
	}

	// A sale's reply from the device, its CF-e saved as CFe<key>.xml as the drivers do; returns the key.
	private String cfe(String resposta) {
		String[] campos = resposta.split("\\|");
		Utils.gerarArquivoSAT(new String(Base64.getDecoder().decode(campos[6]), StandardCharsets.UTF_8), campos[8] + ".xml", ctx);
		return campos[8];
	}

	@Test
	public void extratoDaVendaEDoCancelamentoEInfoEstendida() {
		TelleviaMobileSAT dispositivo = new TelleviaMobileSAT(ctx, false);
		String chave = cfe(dispositivo.EnviarDadosVenda(1, "12345678", ParseNFCe_2_SAT.parseNFCe2Sat(ParseNFCe_2_SATTest.NFCE, ctx)));

		StringBuffer extrato = new StringBuffer();
		sat.gerarArquivoFormatado_Sat(chave + ".xml", extrato);
		String texto = extrato.toString();
		// The 9.50 is NFCE's 10.00 item less its 0.50 subtotal discount.
		assertTrue(texto, texto.contains("CAFE") && texto.contains("9.50") && texto.contains("FULANO DE TAL"));
		// The key is printed in groups of four; its first three characters are a prefix that is
		// left out here, and also in the cancellation argument below.
		assertTrue(texto, texto.contains(chave.substring(3, 7) + " " + chave.substring(7, 11)));
		assertTrue(texto, texto.matches("(?s).*Rateio de desconto sobre subtotal +0\\.50\n.*"));

		// fnInfoEstendida_SAT returns 1 and fills the caller's 60-char buffer; the unused slots
		// stay '\0', which trim removes.
		char[] info = new char[60];
		assertEquals(1, sat.fnInfoEstendida_SAT("6", info));
		assertEquals("9.50", new String(info).trim());
		assertEquals("9.50", sat.retornarInfoEstendida("6"));
		// Info 1 is the six characters of the key at indexes 34 to 39.
		assertEquals(chave.substring(34, 40), sat.retornarInfoEstendida("1"));

		// The cancellation XML is built from the key without its prefix, and the device's reply is
		// a new CF-e saved under its own key.
		String cancelamento = cfe(dispositivo.CancelarUltimaVenda(2, "12345678", chave, sat.gerarXmlCancelamentoUltimaVenda(chave.substring(3))));
		extrato = new StringBuffer();
		sat.gerarArquivoFormatadoCanc_Sat(cancelamento + ".xml", extrato);
		texto = extrato.toString();
		assertTrue(texto, texto.contains("CANCELAMENTO") && texto.contains("TOTAL R$ 9.50"));
		assertFalse(cancelamento.equals(chave));
		assertTrue(new File(Utils.fnDiretorioBase(ctx), cancelamento + ".xml").isFile());
	}

	@Test
	public void respostaDoSatCrEmPedacosLidaInteira() {
		SatCrComunicacao porta = new SatCrComunicacao(ctx);
		porta.onNewData("1|".getBytes(StandardCharsets.US_ASCII));
		// the second piece arrives while read waits after the first
		new Thread(() -> {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
			}
			porta.onNewData("6000|".getBytes(StandardCharsets.US_ASCII));
		}).start();
		// read must wait past the first piece, so both pieces come back together; the 50 ms sleep
		// makes the second piece arrive during that wait.
		assertEquals("1|6000|", new String(porta.read(5), StandardCharsets.US_ASCII));
	}

	@Test
	public void enviaCFeAoArmazenamentoEVerificaRetornoDaContingencia() throws Exception {
		String chave = cfe(new TelleviaMobileSAT(ctx, false).EnviarDadosVenda(1, "12345678", ParseNFCe_2_SAT.parseNFCe2Sat(ParseNFCe_2_SATTest.NFCE, ctx)));
		File arquivo = new File(Utils.fnDiretorioBase(ctx), chave + ".xml");
		((Op_XmlAuxiliar) Objetos.getInstance(74)).GerarXmlAuxiliar(ctx);
		// The storage server is started with CK-EMPRESA, so while EmpCK holds CK-OUTRA the first
		// send is refused with -2.
		Utils.RegAlterarValor("CONFIGURACAO\\EnderecoServidor", ServidorArmazenamento.start("CK-EMPRESA"), 1, ctx);
		Utils.RegAlterarValor("CONFIGURACAO\\EmpPK", "PK-EMPRESA", 1, ctx);
		Utils.RegAlterarValor("CONFIGURACAO\\EmpCK", "CK-OUTRA", 1, ctx);
		Utils.RegAlterarValor("EMIT\\CNPJ", "61099008000141", 1, ctx);
		try {
			try {
				sat.fnEnviarXML_SAT(arquivo.getPath(), ctx, 5000);
				fail();
			} catch (TelleviaException e) {
				assertEquals(-2, e.getCode());
			}
			// A refused document keeps its file.
			sat.fnVerificaRetornoCont_SAT(1, 1, new String[] { arquivo.getName() });
			assertEquals(-1, Utils.erro);
			assertTrue(arquivo.isFile());

			Utils.RegAlterarValor("CONFIGURACAO\\EmpCK", "CK-EMPRESA", 1, ctx);
			// accents are taken out of the document sent, and its digest matches it
			Files.write(arquivo.toPath(), new String(Files.readAllBytes(arquivo.toPath()), StandardCharsets.UTF_8).replace("CAFE", "CAFÉ").getBytes(StandardCharsets.UTF_8));
			assertEquals(1, sat.fnEnviarXML_SAT(arquivo.getName(), ctx, 5000));
			// Once the send has been accepted, this check with 0 deletes the file.
			sat.fnVerificaRetornoCont_SAT(1, 0, new String[] { arquivo.getName() });
			assertFalse(arquivo.exists());
		} finally {
			ServidorArmazenamento.stop();
		}
	}
}
