/*
 * Closes one NFC-e in setup and renders its printed receipt through the formatter for each printer
 * model, checking the text each produces. The note has a fixed issuer, a consumer with a CPF, two
 * items and a cash payment of 20.00. fecharNota writes the configuration through
 * Utils.RegAlterarValor before selling. It generates the send XML under a fixed time zone and
 * keeps the access key that most checks compare against. danfe wraps gerarArquivoFormatado_Nfce,
 * passing either the literal OFFLINE or a built authorisation reply. Other tests cover the PDF,
 * the cancellation receipt, the TEF slip, printer status codes and contingency files.
 */
package br.com.tellevia.framework.mobile.gne.nfce;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import br.com.tellevia.framework.mobile.exception.TelleviaException;
import br.com.tellevia.framework.mobile.gne.Utils;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.TimeZone;
import java.util.regex.Pattern;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The receipts of a closed NFC-e through each printer model, as a calling app asks for them. */
@RunWith(RobolectricTestRunner.class)
public class LayoutTest {
	/**
	 * Model strings the formatter must accept; the loop in cadaModeloAceitoEODesconhecidoRecusado
	 * requires each to print the key and the closing message.
	 */
	private static final String[] MODELOS = {"TELLEVIA", "DATEC350", "DATEC250", "NONUS", "TELLEVIA250", "DASCOM", "TELLEVIA350",
			"DARUMADR2100", "DRM380", "EPSON", "M10"};
	private final Context ctx = RuntimeEnvironment.getApplication();
	private NFCe nfce;
	private String chave;

	@Before
	public void fecharNota() {
		nfce = new NFCe(ctx);
		nfce.GerarXmlAuxiliar();
		Utils.RegAlterarValor("EMIT\\CNPJ", "11222333000181", 1, ctx);
		Utils.RegAlterarValor("EMIT\\xNome", "MERCADO BOA VISTA", 1, ctx);
		// Environment 1 puts 1 in the QR payload's environment field, which danfeEm48EEm32Colunas
		// expects as |2|1|1| after the key.
		Utils.RegAlterarValor("CONFIGURACAO\\TipoAmbiente", "1", 1, ctx);
		Utils.RegAlterarValor("CONFIGURACAO\\Token", "TOKEN9", 1, ctx);
		// The default zone is saved here and restored in the finally block, so the change cannot
		// leak into later tests even if closing the note throws.
		TimeZone fuso = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+01:00")); // dhEmi ends in "+01:00"
		try {
			venderEEncerrar();
			nfce.fnGerarXMLEnvio(1);
		} finally {
			TimeZone.setDefault(fuso);
		}
		// Read only after fnGerarXMLEnvio, the step that builds and stores the key for the note
		// just closed.
		chave = Utils.pesquisarValor("NFCE\\ChaveAcesso", 1, ctx);
	}

	private void venderEEncerrar() {
		nfce.fnAbrirNFCePersistencia(new String[]{"12345678909", "MARIA APARECIDA DOS SANTOS OLIVEIRA", "", "", "", "", "", "", ""});
		nfce.fnConfImposto("ICMS00", "0;00;3;;12,00;;;");
		// 3 × 4.25 = 12.75 plus 1 × 7.00 makes 19.75, so the 20.00 paid leaves 0.25 change, the
		// figures the layout checks look for.
		nfce.fnVenderCompletoNFCePersistencia("T12.00", "3", "4.25", "D$", "0.00", "789001", "22011000", "5102", "UN", "REFRIGERANTE LATA", "");
		nfce.fnVenderCompletoNFCePersistencia("T12.00", "1", "7.00", "D$", "0.00", "789002", "19052090", "5102", "KG", "BISCOITO", "");
		nfce.fnTotalizarNFCePersistencia(new String[]{"D$", "0.00"});
		nfce.fnPagarNFCePersistencia(new String[]{"01", "20.00"});
		nfce.fnEncerrarNFCePersistencia("Obrigado");
	}

	/** The DANFE printed without the web service's reply ("OFFLINE"), or with the reply given. */
	private String danfe(String modelo, String resposta) {
		StringBuffer danfe = new StringBuffer();
		nfce.gerarArquivoFormatado_Nfce("EnvioWS.xml", resposta, danfe, modelo, "", 1);
		return danfe.toString();
	}

	private String danfe(String modelo) {
		return danfe(modelo, "OFFLINE");
	}

	/**
	 * A minimal protNFe with status 100 and a protocol number, carrying the stored key in chNFe.
	 */
	private String autorizacao() {
		return "<protNFe><infProt><tpAmb>1</tpAmb><chNFe>" + chave + "</chNFe><dhRecbto>2026-12-15T15:30:12-03:00</dhRecbto>"
				+ "<nProt>135260000054321</nProt><cStat>100</cStat><xMotivo>Autorizado o uso da NFC-e</xMotivo></infProt></protNFe>";
	}

	/** The access key as printed, in groups of four, whatever the line breaks. */
	private void temChave(String texto) {
		// Whitespace runs collapse to one space and a space goes after every four digits except
		// the last group, so the 44-digit key is matched as 11 groups such as 1234 5678 ….
		assertTrue(texto.replaceAll("\\s+", " ").contains(chave.replaceAll("(\\d{4})(?!$)", "$1 ")));
	}

	@Test
	public void danfeEm48EEm32Colunas() {
		// Index i pairs a width with a model: the first model prints 48 columns, the second 32.
		int[] colunas = {48, 32};
		String[] modelos = {"TELLEVIA", "DATEC250"};
		for (int i = 0; i < 2; i++) {
			String texto = danfe(modelos[i], autorizacao());
			assertTrue(texto.contains("MERCADO BOA VISTA"));
			// the consumer's name follows the CPF on the line, wrapped at the model's width
			assertTrue(texto.replaceAll("\\s+", " ").contains("CONSUMIDOR - CPF 123.456.789-09 - MARIA APARECIDA DOS SANTOS OLIVEIRA"));
			// From the start of the consumer line to the next newline there are at most the
			// model's column count of characters, which proves the long name wrapped.
			assertTrue(texto.substring(texto.indexOf("CONSUMIDOR - CPF")).indexOf('\n') <= colunas[i]);
			assertTrue(texto, Pattern.compile("Série 1\\s+\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d\\s*\n").matcher(texto).find()); // the emission time, without its offset
			assertTrue(texto.contains("Protocolo autorização 135260000054321") && texto.contains("Data autorização 15/12/2026 15:30:12"));
			assertTrue(texto.contains("789001 REFRIGERANTE LATA") && texto.contains("789002 BISCOITO"));
			assertTrue(texto.contains("3.0000 UN X 4.25") && texto.contains("12.75"));
			String total = "VALOR TOTAL R$";
			// The total line is exactly as wide as the model: at 48 columns, the 14-character
			// label, 29 spaces and the 5 characters of 19.75 sum to 48.
			assertTrue(texto.contains("\n" + total + " ".repeat(colunas[i] - total.length() - 5) + "19.75\n"));
			// Same width rule for change: 5 characters of TROCO, width − 9 spaces and the 4
			// characters of 0.25, e.g. 5 + 23 + 4 = 32.
			assertTrue(texto.contains("TROCO" + " ".repeat(colunas[i] - 9) + "0.25\n"));
			temChave(texto);
			// The QR URL stored by fnGerarXMLEnvio must appear in full on the receipt.
			assertTrue(texto.contains(Utils.pesquisarValor("NFCE\\urlQRCode", 1, ctx)));
			assertTrue(texto.contains("?p=" + chave + "|2|1|1|"));
		}
	}

	@Test
	public void danfeDaNotaAutorizadaSemResposta() throws Exception {
		// the reply is read from the authorised note's own file when none is given
		File base = Utils.fnDiretorioBase(ctx);
		// The sent note is wrapped with the authorisation into an nfeProc file, so with a null
		// reply the protocol can only come from inside that file.
		String nota = new String(Files.readAllBytes(new File(base, "EnvioWS.xml").toPath()), "UTF-8").trim();
		Files.write(new File(base, "autorizada.xml").toPath(),
				("<nfeProc xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"4.00\">" + nota + autorizacao() + "</nfeProc>").getBytes("UTF-8"));
		StringBuffer danfe = new StringBuffer();
		nfce.gerarArquivoFormatado_Nfce("autorizada.xml", null, danfe, "TELLEVIA", "", 1);
		assertTrue(danfe.toString().contains("Protocolo autorização 135260000054321"));
	}

	@Test
	public void ajusteDoUltimoPagamentoSemTrocoGuardado() {
		// AjustarValorFPgto on and an empty TrocoUltimaNFCe together select the case this test
		// names.
		Utils.RegAlterarValor("CONFIGURACAO\\AjustarValorFPgto", "1", 1, ctx);
		Utils.RegAlterarValor("CONFIGURACAO\\TrocoUltimaNFCe", "", 1, ctx);
		// the last payment prints as paid, with no change line
		String texto = danfe("TELLEVIA", autorizacao());
		// Dinheiro (8) + 35 spaces + 20.00 (5) = 48 columns, so the full amount paid is printed.
		assertTrue(texto, texto.contains("\nDinheiro" + " ".repeat(35) + "20.00\n") && !texto.contains("TROCO"));
	}

	@Test
	public void pdfDeCompradorComCnpj() {
		// A second note, opened after the one closed in setup, with a 14-digit CNPJ as buyer
		// instead of an 11-digit CPF.
		nfce.fnAbrirNFCePersistencia(new String[]{"11222333000181", "EMPRESA COMPRADORA", "", "", "", "", "", "", ""});
		nfce.fnVenderCompletoNFCePersistencia("T12.00", "1", "7.00", "D$", "0.00", "789002", "19052090", "5102", "KG", "BISCOITO", "");
		nfce.fnTotalizarNFCePersistencia(new String[]{"D$", "0.00"});
		nfce.fnPagarNFCePersistencia(new String[]{"01", "7.00"});
		nfce.fnEncerrarNFCePersistencia("Obrigado");
		// Regenerates EnvioWS.xml, so the PDF below is built from this note and not from the
		// setup's.
		nfce.fnGerarXMLEnvio(1);
		StringBuffer pdf = new StringBuffer();
		nfce.gerarArquivoFormatadoPDF_Nfce("EnvioWS.xml", "OFFLINE", pdf);
		assertTrue(pdf.toString(), pdf.toString().replaceAll("\\s+", " ").contains("CNPJ/CPF/ID Estrangeiro - 11222333000181"));
	}

	@Test
	public void cadaModeloAceitoEODesconhecidoRecusado() throws Exception {
		// Port 0 lets the system pick a free port; the socket is closed when the try ends, so the
		// port is known but nothing listens on it.
		try (ServerSocket fechada = new ServerSocket(0)) {
			// bit.ly out of reach: its requests go to a closed port on this machine
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(fechada.getLocalPort()));
		}
		try {
			for (String modelo : MODELOS) {
				String texto = danfe(modelo);
				temChave(texto);
				assertTrue(modelo, texto.contains("Obrigado"));
			}
		} finally {
			// The proxy settings are cleared in finally, so later tests in the same JVM connect
			// directly.
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
		// DASCOM keeps the whole link in its QR bitmap when bit.ly can't shorten it
		nfce.fnGerarQrCode(Utils.pesquisarValor("NFCE\\urlQRCode", 1, ctx), "esperado.bmp", 250, 250, ctx);
		File base = Utils.fnDiretorioBase(ctx);
		assertArrayEquals(Files.readAllBytes(new File(base, "esperado.bmp").toPath()), Files.readAllBytes(new File(base, "QRCODEDASCOM.bmp").toPath()));
		// Another model gets a line holding only QRCODEBMP.
		assertTrue(danfe("M10").contains("\nQRCODEBMP\n"));

		try {
			// A model string outside the accepted set must throw TelleviaException with code −1.
			danfe("EPSON 2");
			fail("modelo desconhecido aceito");
		} catch (TelleviaException e) {
			assertEquals(-1, e.getCode());
		}
	}

	@Test
	public void contingenciaOfflineNaNonus() {
		venderEEncerrar();
		// Contingency writes the note to <key>.ctg, the file name passed to the formatter below.
		nfce.fnIniciarContingencia(true);
		StringBuffer danfe = new StringBuffer();
		nfce.gerarArquivoFormatado_Nfce(Utils.pesquisarValor("NFCE\\ChaveAcesso", 1, ctx) + ".ctg", "OFFLINE", danfe, "NONUS", "", 1);
		// two copies, each cut where its QR goes
		String[] partes = nfce.trataLayoutNonus(danfe.toString());
		assertTrue(partes[0].contains("\n___ EMITIDA EM CONTINGÊNCIA ____\n") && partes[0].endsWith("Via Cliente\nQR Code"));
		assertTrue(partes[1].contains("Obrigado"));
		assertTrue(partes[2].contains("BISCOITO") && partes[2].endsWith("Via Estabelecimento\nQR Code"));
		assertTrue(partes[3].contains("Obrigado"));

		// a second note in contingency: each name, given with spaces around it, prints its own note
		String primeira = Utils.pesquisarValor("NFCE\\ChaveAcesso", 1, ctx);
		// Number 2 gives the second note its own key, so two .ctg files exist side by side.
		Utils.RegAlterarValor("IDE\\nNF", "2", 1, ctx);
		nfce.fnAbrirNFCePersistencia(new String[]{"", "", "", "", "", "", "", "", ""});
		nfce.fnVenderCompletoNFCePersistencia("T12.00", "1", "3.00", "D$", "0.00", "789003", "22011000", "5102", "UN", "AGUA MINERAL", "");
		nfce.fnTotalizarNFCePersistencia(new String[]{"D$", "0.00"});
		nfce.fnPagarNFCePersistencia(new String[]{"01", "3.00"});
		nfce.fnEncerrarNFCePersistencia("Obrigado");
		nfce.fnIniciarContingencia(true);
		String segunda = Utils.pesquisarValor("NFCE\\ChaveAcesso", 1, ctx);
		String[][] notas = {{primeira, "BISCOITO"}, {segunda, "AGUA MINERAL"}};
		for (String[] nota : notas) {
			danfe = new StringBuffer();
			// The spaces around the name must not stop the file being found.
			nfce.gerarArquivoFormatado_Nfce(" " + nota[0] + ".ctg ", "OFFLINE", danfe, "TELLEVIA", "", 1);
			assertTrue(nota[1], danfe.toString().contains(nota[1]));
		}
	}

	@Test
	public void cancelamentoPdfTefEStatus() throws Exception {
		StringBuffer via = new StringBuffer();
		// Returns 1 and fills via with the cancellation receipt for the given number, series, key
		// and protocol.
		assertEquals(1, nfce.cancelarNFCe("1", "1", chave, "135260000054321", via, "M10", false));
		String canc = via.toString();
		assertTrue(canc.contains("Cancelamento NFCe") && canc.contains("Número NFCe Cancelada 1 Série 1"));
		assertTrue(canc.contains("135260000054321"));
		temChave(canc);

		StringBuffer pdf = new StringBuffer();
		// Besides filling pdf, the call returns the QR URL.
		String url = nfce.gerarArquivoFormatadoPDF_Nfce("EnvioWS.xml", autorizacao(), pdf);
		assertTrue(url.contains("?p=" + chave));
		assertTrue(pdf.toString().contains("BISCOITO") && pdf.toString().contains("QRCODE"));
		temChave(pdf.toString());

		// TEF lines take the form NNN-NNN = "text"; only the quoted text is kept, each piece ends
		// in CRLF, and the 2 repeats the whole slip twice.
		Files.write(new File(Utils.fnDiretorioBase(ctx), "tef.txt").toPath(), "001-000 = \"COMPROVANTE\"\r\n002-000 = \"VALOR 10,00\"\r\n".getBytes("UTF-8"));
		assertEquals("COMPROVANTE\r\nVALOR 10,00\r\nCOMPROVANTE\r\nVALOR 10,00\r\n", nfce.geraLayoutTef("tef.txt", 2));

		// Status is an 8-character flag string: for this model a leading 1 alone gives 1, a 1 in
		// the last place −49, in the seventh −51, and 00001000 gives 0; other models read their
		// flags their own way.
		assertEquals(1, nfce.fnStatusImpressora("10000000", "TELLEVIA"));
		assertEquals(-49, nfce.fnStatusImpressora("10000001", "TELLEVIA"));
		assertEquals(-51, nfce.fnStatusImpressora("10000010", "TELLEVIA"));
		assertEquals(0, nfce.fnStatusImpressora("00001000", "TELLEVIA"));
		assertEquals(1, nfce.fnStatusImpressora("10000000", "DATEC250"));
		assertEquals(0, nfce.fnStatusImpressora("10001000", "DRM380"));
		assertEquals(1, nfce.fnStatusImpressora("10000000", "EPSON"));
		assertEquals(1, nfce.fnStatusImpressora("10000000", "M10"));
		assertEquals(0, nfce.fnStatusImpressora("10001000", "M10"));
		for (String modelo : new String[]{"TELLEVIA", "DATEC250", "DATEC350", "DARUMADR2100", "DRM380", "EPSON", "M10"}) {
			assertNotNull(nfce.statusImp(modelo));
		}
	}
}
