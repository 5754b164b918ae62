package br.com.tellevia.framework.mobile.gne.nfce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import br.com.tellevia.framework.mobile.exception.TelleviaException;
import br.com.tellevia.framework.mobile.gne.Utils;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The jobs after a note's XML: the web service's reply, contingency, cancel, void, discard, query, e-mail, NCM table. */
@RunWith(RobolectricTestRunner.class)
public class NFCePosEnvioTest {
	private static final String CNPJ = "12345678000195";
	private final Context ctx = RuntimeEnvironment.getApplication();
	private NFCe nfce;

	@Before
	public void configurar() {
		nfce = new NFCe(ctx);
		nfce.GerarXmlAuxiliar();
		cfg("EMIT\\CNPJ", CNPJ);
		cfg("CONFIGURACAO\\Token", "CSC123");
		cfg("IDE\\xJust", "Sem comunicacao com a SEFAZ");
	}

	private void cfg(String chave, String valor) {
		Utils.RegAlterarValor(chave, valor, 1, ctx);
	}

	private String valor(String chave) {
		return Utils.pesquisarValor(chave, 1, ctx);
	}

	/** A note closed as a calling app does: two items, two payments; the XML to send, in the given form (1 or 2). */
	private String notaFechada(int forma) {
		nfce.fnAbrirNFCePersistencia(new String[]{"12345678909", "Maria", "", "", "", "", "", "", ""});
		nfce.fnConfImposto("ICMS00", "0;00;3;;18,00;;;");
		nfce.fnVenderCompletoNFCePersistencia("T18.00", "2", "10.00", "D$", "0.00", "001", "22021000", "5102", "UN", "AGUA", "");
		nfce.fnConfigIcms40(new String[]{"0", "40", "", ""});
		nfce.fnVenderCompletoNFCePersistencia("I", "1", "5.50", "D$", "0.00", "002", "19059090", "5102", "UN", "PAO", "");
		nfce.fnTotalizarNFCePersistencia(new String[]{"D$", "0.00"});
		nfce.fnPagarNFCePersistencia(new String[]{"01", "10.00"});
		nfce.fnPagarNFCePersistencia(new String[]{"03", "15.50"});
		nfce.fnEncerrarNFCePersistencia("Volte sempre");
		return forma == 1 ? nfce.fnGerarXMLEnvio(1) : nfce.fnIniciarContingencia(true);
	}

	/** The gateway's reply to a sent note, as the web service writes it. */
	private static String resposta(String xml, String codigo, String descricao, String protocolo) {
		String chave = xml.substring(xml.indexOf("Id=\"NFe") + 7, xml.indexOf("Id=\"NFe") + 51);
		String digest = Utils.tratarDigValue(xml);
		String proc = "<nfeProc xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"4.00\">" + xml.replace(" xmlns=\"http://www.portalfiscal.inf.br/nfe\"", "")
				+ "<protNFe versao=\"4.00\"><infProt><tpAmb>2</tpAmb><verAplic>SP_NFCE_PL_009_V400</verAplic><chNFe>" + chave + "</chNFe>"
				+ "<dhRecbto>2026-12-15T15:30:12-03:00</dhRecbto><nProt>" + protocolo + "</nProt><digVal>" + digest + "</digVal>"
				+ "<cStat>" + codigo + "</cStat><xMotivo>" + descricao + "</xMotivo></infProt></protNFe></nfeProc>";
		return "<Documento><DocModelo>NFCe</DocModelo><DocNumero>" + Integer.valueOf(tag(xml, "nNF")) + "</DocNumero><DocSerie>" + tag(xml, "serie")
				+ "</DocSerie><DocChaAcesso>" + chave + "</DocChaAcesso><DocProtocolo>" + protocolo + "</DocProtocolo>"
				+ "<DocDhAut>2026-12-15T15:30:12-03:00</DocDhAut><DocDigestValue>" + digest + "</DocDigestValue>"
				+ "<Situacao><SitCodigo>" + codigo + "</SitCodigo><SitDescricao>" + descricao + "</SitDescricao></Situacao>"
				+ "<MensagemSefaz><CodMsg>200</CodMsg><DscMsg>Volte sempre</DscMsg></MensagemSefaz>"
				+ "<DocXMLBase64>" + Base64.getEncoder().encodeToString(proc.getBytes(StandardCharsets.UTF_8)) + "</DocXMLBase64></Documento>";
	}

	private void gravar(String texto, String nome) {
		Utils.apagarArquivo(nome, ctx);
		Utils.gerarArquivo(texto, nome, ctx);
	}

	private String info(String indice) {
		char[] c = new char[120];
		nfce.fnRetornarInfoEstendida(indice, c);
		return new String(c).trim();
	}

	private static String tag(String xml, String nome) {
		return Utils.fnRetornarValorTagXML(xml, nome);
	}

	private static void codigo(int esperado, Runnable passo) {
		try {
			passo.run();
			fail("aceito");
		} catch (TelleviaException e) {
			assertEquals(esperado, e.getCode());
		}
	}

	@Test
	public void respostaAutorizadaEInfoEstendida() {
		String xml = notaFechada(1);
		String chave = valor("NFCE\\ChaveAcesso");
		String ret = resposta(xml, "100", "Autorizado o uso da NFC-e", "135260000012345");
		gravar(ret, "RetornoWS.xml");

		assertEquals("135260000012345", info("4"));
		assertEquals("135260000012345", valor("NFCE\\ProtocoloAutorizacao"));
		assertEquals(chave, info("3"));
		assertEquals("25.50", info("1"));
		assertEquals("2026-12-15T15:30:12-03:00", info("6"));
		assertEquals(Utils.tratarDigValue(xml), info("7"));
		assertEquals("Volte sempre", info("12"));

		assertEquals("<DocProtocolo>135260000012345</DocProtocolo>", nfce.fnRetornarInformacao(ret, "16"));
		assertEquals("<DocChaAcesso>" + chave + "</DocChaAcesso>", nfce.fnRetornarInformacao(ret, "11"));
		String proc = nfce.fnRetornarInformacao(ret, "17");
		assertTrue(proc.endsWith("|" + chave));
		assertEquals("100", tag(proc, "cStat"));
		assertEquals(tag(xml, "infNFe"), tag(proc, "infNFe"));

		assertEquals(1, nfce.fnAtualizarSerieNNF("Serie", "1", ret));
		assertEquals("2", valor("IDE\\nNF"));
		assertEquals("<DocNumero>1</DocNumero><DocChaAcesso>" + chave + "</DocChaAcesso><DocProtocolo>135260000012345</DocProtocolo>",
				new String(nfce.consultaInfoRetorno(ret, "9+11+13", false)));
		assertEquals("<DocChaAcesso>" + chave + "</DocChaAcesso><DocNumero>1</DocNumero>", new String(nfce.consultaInfoRetorno(xml, "1+2", true)));

		// printing with the reply: the code and text of the reply stay for fnAvisoErro
		StringBuffer danfe = new StringBuffer();
		nfce.gerarArquivoFormatado_Nfce("EnvioWS.xml", ret, danfe, "TELLEVIA", "", 0);
		assertTrue(danfe.toString().contains("135260000012345"));
		StringBuilder cod = new StringBuilder(), msg = new StringBuilder();
		assertEquals(1, nfce.fnAvisoErro(cod, msg));
		assertEquals("100 Autorizado o uso da NFC-e", cod + " " + msg);
	}

	@Test
	public void respostaRecusadaDaARecusa() {
		String xml = notaFechada(1);
		gravar("Codigo=204;Descricao=Rejeicao: Duplicidade de NF-e;", "RetornoWS.xml");
		try {
			info("4");
			fail("recusa aceita");
		} catch (TelleviaException e) {
			assertEquals(-6, e.getCode());
			assertEquals("Rejeicao: Duplicidade de NF-e", e.getMessage());
		}
		String ret = resposta(xml, "204", "Rejeicao: Duplicidade de NF-e", "");
		try {
			nfce.gerarArquivoFormatado_Nfce("EnvioWS.xml", ret, new StringBuffer(), "TELLEVIA", "", 0);
			fail("recusa impressa");
		} catch (TelleviaException e) {
			assertEquals(-6, e.getCode());
		}
		StringBuilder cod = new StringBuilder(), msg = new StringBuilder();
		nfce.fnAvisoErro(cod, msg);
		assertEquals("204 Rejeicao: Duplicidade de NF-e", cod + " " + msg);
		codigo(-1, () -> nfce.fnVerificarRetornoContingencia("", ret, "x.ctg", 1));
	}
}
