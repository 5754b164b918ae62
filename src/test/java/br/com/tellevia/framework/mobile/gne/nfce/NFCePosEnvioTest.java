/*
 * Exercises what follows a closed NFC-e: reading the web service's reply, contingency files,
 * cancellation, voiding of numbers, discards, queries, e-mail and the NCM tax table. configurar
 * writes the issuer CNPJ, the token and the contingency justification. notaFechada closes a
 * two-item, two-payment note through the persistence API and returns its XML in normal or
 * contingency form. resposta builds a gateway reply of the shape the code reads, and gravar writes
 * it to RetornoWS.xml, where info and the other readers find it. codigo asserts the code carried
 * by the TelleviaException a step throws.
 */
package br.com.tellevia.framework.mobile.gne.nfce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import br.com.tellevia.framework.mobile.exception.TelleviaException;
import br.com.tellevia.framework.mobile.gne.Utils;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import jakarta.mail.internet.MimeMessage;
import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The jobs after a note's XML: the web service's reply, contingency, cancel, void, discard, query, e-mail, NCM table. */
@RunWith(RobolectricTestRunner.class)
public class NFCePosEnvioTest {
	/**
	 * Issuer CNPJ written in setup; the cancellation, voiding, discard and query XML must carry
	 * it.
	 */
	private static final String CNPJ = "12345678000195";
	private final Context ctx = RuntimeEnvironment.getApplication();
	private NFCe nfce;
	/**
	 * Footer passed to fnEncerrarNFCePersistencia; inutilizacaoDescarteEConsulta replaces it with
	 * one carrying a SUBSTITUIR= directive before closing a note.
	 */
	private String rodape = "Volte sempre";

	@Before
	public void configurar() {
		nfce = new NFCe(ctx);
		nfce.GerarXmlAuxiliar();
		cfg("EMIT\\CNPJ", CNPJ);
		cfg("CONFIGURACAO\\Token", "CSC123");
		// Justification that contingency XML must carry in xJust.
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
		// Items total 2 × 10.00 + 5.50 = 25.50, met exactly by the payments of 10.00 and 15.50, so
		// there is no change.
		nfce.fnVenderCompletoNFCePersistencia("T18.00", "2", "10.00", "D$", "0.00", "001", "22021000", "5102", "UN", "AGUA", "");
		nfce.fnConfigIcms40(new String[]{"0", "40", "", ""});
		nfce.fnVenderCompletoNFCePersistencia("I", "1", "5.50", "D$", "0.00", "002", "19059090", "5102", "UN", "PAO", "");
		nfce.fnTotalizarNFCePersistencia(new String[]{"D$", "0.00"});
		nfce.fnPagarNFCePersistencia(new String[]{"01", "10.00"});
		nfce.fnPagarNFCePersistencia(new String[]{"03", "15.50"});
		nfce.fnEncerrarNFCePersistencia(rodape);
		// Form 1 returns the XML for sending; any other value puts the note in contingency, which
		// returns the XML and writes its .ctg file.
		return forma == 1 ? nfce.fnGerarXMLEnvio(1) : nfce.fnIniciarContingencia(true);
	}

	/** The gateway's reply to a sent note, as the web service writes it. */
	private static String resposta(String xml, String codigo, String descricao, String protocolo) {
		// The key is the 44 characters after Id="NFe; those 7 characters give the offsets 7 and 7
		// + 44 = 51.
		String chave = xml.substring(xml.indexOf("Id=\"NFe") + 7, xml.indexOf("Id=\"NFe") + 51);
		String digest = Utils.tratarDigValue(xml);
		// The NFe's own namespace attribute is dropped because nfeProc declares it once; the whole
		// proc is then Base64-encoded into DocXMLBase64.
		String proc = "<nfeProc xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"4.00\">" + xml.replace(" xmlns=\"http://www.portalfiscal.inf.br/nfe\"", "")
				+ "<protNFe versao=\"4.00\"><infProt><tpAmb>2</tpAmb><verAplic>SP_NFCE_PL_009_V400</verAplic><chNFe>" + chave + "</chNFe>"
				+ "<dhRecbto>2026-12-15T15:30:12-03:00</dhRecbto><nProt>" + protocolo + "</nProt><digVal>" + digest + "</digVal>"
				+ "<cStat>" + codigo + "</cStat><xMotivo>" + descricao + "</xMotivo></infProt></protNFe></nfeProc>";
		// Integer.valueOf turns the nNF text into a plain number for DocNumero.
		return "<Documento><DocModelo>NFCe</DocModelo><DocNumero>" + Integer.valueOf(tag(xml, "nNF")) + "</DocNumero><DocSerie>" + tag(xml, "serie")
				+ "</DocSerie><DocChaAcesso>" + chave + "</DocChaAcesso><DocProtocolo>" + protocolo + "</DocProtocolo>"
				+ "<DocDhAut>2026-12-15T15:30:12-03:00</DocDhAut><DocDigestValue>" + digest + "</DocDigestValue>"
				+ "<DocXMLDownload>https://gateway.exemplo/xml/" + chave + "</DocXMLDownload><Situacao><SitCodigo>" + codigo + "</SitCodigo><SitDescricao>" + descricao + "</SitDescricao></Situacao>"
				+ "<MensagemSefaz><CodMsg>200</CodMsg><DscMsg>Volte sempre</DscMsg></MensagemSefaz>"
				+ "<DocXMLBase64>" + Base64.getEncoder().encodeToString(proc.getBytes(StandardCharsets.UTF_8)) + "</DocXMLBase64></Documento>";
	}

	private void gravar(String texto, String nome) {
		// Any earlier file of that name is removed before writing.
		Utils.apagarArquivo(nome, ctx);
		Utils.gerarArquivo(texto, nome, ctx);
	}

	private String info(String indice) {
		// fnRetornarInfoEstendida fills a caller-supplied buffer; unused slots stay NUL, and trim
		// drops them because it strips every character up to U+0020.
		char[] c = new char[120];
		nfce.fnRetornarInfoEstendida(indice, c);
		return new String(c).trim();
	}

	private static String tag(String xml, String nome) {
		return Utils.fnRetornarValorTagXML(xml, nome);
	}

	private static void codigo(int esperado, ThrowingRunnable passo) {
		assertEquals(esperado, assertThrows("aceito", TelleviaException.class, passo).getCode());
	}

	@Test
	public void respostaAutorizadaEInfoEstendida() {
		String xml = notaFechada(1);
		String chave = valor("NFCE\\ChaveAcesso");
		String ret = resposta(xml, "100", "Autorizado o uso da NFC-e", "135260000012345");
		gravar(ret, "RetornoWS.xml");

		// Index 4 gives the protocol, 3 the key, 1 the total 25.50, 6 the authorisation time, 7
		// the digest and 12 the gateway's message, all taken from RetornoWS.xml.
		assertEquals("135260000012345", info("4"));
		assertEquals("135260000012345", valor("NFCE\\ProtocoloAutorizacao"));
		assertEquals(chave, info("3"));
		assertEquals("25.50", info("1"));
		assertEquals("2026-12-15T15:30:12-03:00", info("6"));
		assertEquals(Utils.tratarDigValue(xml), info("7"));
		assertEquals("Volte sempre", info("12"));

		// Here the whole element comes back, tags included; index 17 instead gives the decoded
		// nfeProc with |key appended.
		assertEquals("<DocProtocolo>135260000012345</DocProtocolo>", nfce.fnRetornarInformacao(ret, "16"));
		assertEquals("<DocChaAcesso>" + chave + "</DocChaAcesso>", nfce.fnRetornarInformacao(ret, "11"));
		String proc = nfce.fnRetornarInformacao(ret, "17");
		assertTrue(proc.endsWith("|" + chave));
		assertEquals("100", tag(proc, "cStat"));
		// The signed infNFe comes back unchanged through the Base64 round trip.
		assertEquals(tag(xml, "infNFe"), tag(proc, "infNFe"));

		// Applying the reply advances the stored next number from 1 to 2.
		assertEquals(1, nfce.fnAtualizarSerieNNF("Serie", "1", ret));
		assertEquals("2", valor("IDE\\nNF"));
		// Indexes joined by + pick elements in the order given; on the sent XML with true, 1 and 2
		// still come out as DocChaAcesso and DocNumero elements.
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
		// The |key suffix is cut off so autorizada.xml holds only the nfeProc document.
		gravar(proc.substring(0, proc.lastIndexOf('|')), "autorizada.xml");
		// From that file the call builds a link whose query carries chNFe, nVersao, tpAmb and
		// cDest.
		assertTrue(nfce.gerarQRCodeNFCe("autorizada.xml", "000001", "CSC123", "TELLEVIA").contains("?chNFe=" + chave + "&nVersao=100&tpAmb=2&cDest=12345678909&"));
	}

	@Test
	public void respostaRecusadaDaARecusa() {
		String xml = notaFechada(1);
		// The reply may also come as key=value pairs ended by semicolons; code 204 is a refusal.
		gravar("Codigo=204;Descricao=Rejeicao: Duplicidade de NF-e;", "RetornoWS.xml");
		try {
			info("4");
			fail("recusa aceita");
		} catch (TelleviaException e) {
			// A refused reply throws −6 with the description as the message.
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
		// With a refusal and a .ctg name that does not exist, the single-file check throws with
		// code −1.
		codigo(-1, () -> nfce.fnVerificarRetornoContingencia("", ret, "x.ctg", 1));
	}

	@Test
	public void contingenciaGravaCtgQueVoltaAoMesmoXml() throws Exception {
		String xml = notaFechada(2);
		String chave = valor("NFCE\\ChaveAcesso");
		// The XML opens with the namespaced NFe, whose Id is the stored key.
		assertTrue(xml.startsWith("<NFe xmlns=\"http://www.portalfiscal.inf.br/nfe\"><infNFe Id=\"NFe" + chave + "\""));
		// tpEmis 9 appears both in the tag and at key index 34, the digit after the series and
		// number.
		assertEquals("99", tag(xml, "tpEmis") + chave.charAt(34));
		assertEquals("Sem comunicacao com a SEFAZ", tag(xml, "xJust"));
		assertTrue(tag(xml, "dhCont").matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d.*"));
		assertTrue(tag(xml, "qrCode").contains("?p=" + chave + "|2|2|1"));

		File ctg = new File(Utils.fnDiretorioBase(ctx), chave + ".ctg");
		// The .ctg file does not hold the XML as plain text; procuraDescripto gives back the
		// decoded content and the name of a file with the suffix.
		assertFalse(new String(java.nio.file.Files.readAllBytes(ctg.toPath()), StandardCharsets.ISO_8859_1).contains("<NFe"));
		String[] lido = nfce.procuraDescripto(".ctg");
		assertEquals(xml, lido[0].trim());
		assertEquals(chave + ".ctg", lido[1]);
		// The lookups below must still find the note with this cancel file beside it.
		nfce.contingenciaCanc(nfce.fnGerarXMLCancelamento("7", "1", "", "", "", true)); // a cancel in contingency beside it
		// Lookup by key, or by number and then series (1 and 1); number 2 finds nothing and
		// returns null.
		assertEquals(xml, nfce.fnConsultarContingencia("", "", chave));
		assertEquals(xml, nfce.fnConsultarContingencia("1", "1", ""));
		assertNull(nfce.fnConsultarContingencia("2", "1", ""));

		// sent later: an authorised reply removes the .ctg file, a refusal keeps it
		StringBuffer erros = new StringBuffer();
		String recusa = resposta(xml, "204", "Rejeicao: Duplicidade de NF-e", "");
		assertEquals(-1, nfce.fnVerificarRetornoContingencia(1, 1, new String[]{recusa}, new String[]{chave + ".ctg"}, erros));
		assertTrue(erros.toString().startsWith(chave + ".ctg-"));
		assertTrue(ctg.isFile());
		// An authorised reply returns 1 and deletes the .ctg file.
		assertEquals(1, nfce.fnVerificarRetornoContingencia("", resposta(xml, "100", "Autorizado o uso da NFC-e", "135260000012346"), chave + ".ctg", 1));
		assertFalse(ctg.exists());

		// with a series of its own for contingency, the key carries ctgSerie and ctgNNF as the note does
		cfg("CONFIGURACAO\\SerieContingencia", "S");
		String xml900 = notaFechada(2);
		// Key characters 22 to 33 are the 3-digit series and 9-digit number, 900 + 000000001: the
		// contingency series is 900 and its numbering starts at 1.
		assertEquals("900|1|900000000001", tag(xml900, "serie") + "|" + tag(xml900, "nNF") + "|" + valor("NFCE\\ChaveAcesso").substring(22, 34));
		assertEquals(xml900, nfce.fnConsultarContingencia("1", "900", ""));
	}

	@Test
	public void cancelamentoPelaChaveEEmContingencia() {
		// A 9-digit number shows it is copied unpadded into NtfNumero and into the .ctgCanc name.
		cfg("IDE\\nNF", "123456789");
		String xml = notaFechada(1);
		String chave = valor("NFCE\\ChaveAcesso");
		// With a key given, number and series come from the stored note; the event is also written
		// to XMl_Cancelamento.xml.
		String canc = nfce.fnGerarCancelamento("", "", chave, "135260000012345", "Erro de digitacao no valor");
		assertEquals("<Evento><NtfCnpjEmissor>" + CNPJ + "</NtfCnpjEmissor><NtfNumero>123456789</NtfNumero><NtfSerie>1</NtfSerie><tpAmb>2</tpAmb><ChaAcesso>" + chave + "</ChaAcesso>",
				canc.substring(canc.indexOf("<Evento>"), canc.indexOf("<EveInf>")));
		assertEquals("<EveTp>110111</EveTp><EvenSeq>1</EvenSeq><Evedet><EveDesc>Cancelamento</EveDesc><EvexJust>Erro de digitacao no valor</EvexJust><EvenProt>135260000012345</EvenProt></Evedet>",
				canc.substring(canc.indexOf("<EveTp>"), canc.indexOf("</EveInf>")));
		assertEquals(canc, Utils.fnLerArquivoTexto("XMl_Cancelamento.xml", ctx));
		// By number and series only: ChaAcesso stays empty and the justification defaults to
		// Cancelamento de NFCe.
		String porNumero = nfce.fnGerarXMLCancelamento("7", "2", "", "", "", false);
		assertEquals("7|2||Cancelamento de NFCe", tag(porNumero, "NtfNumero") + "|" + tag(porNumero, "NtfSerie") + "|" + tag(porNumero, "ChaAcesso") + "|" + tag(porNumero, "EvexJust"));

		// the cancellation's receipt, with the reply of the event
		String retCanc = "<Documento><DocNumero>123456789</DocNumero><DocSerie>1</DocSerie><DocChaAcesso>" + chave + "</DocChaAcesso><DocProtocolo>135260000099999</DocProtocolo>"
				+ "<Situacao><SitCodigo>101</SitCodigo><SitDescricao>Cancelamento de NFC-e homologado</SitDescricao></Situacao></Documento>";
		gravar(retCanc, "RetornoWS.xml");
		StringBuffer via = new StringBuffer();
		// A reply with code 101 yields 1 and a receipt carrying the event's protocol, which info
		// index 9 then reads from RetornoWS.xml.
		assertEquals(1, nfce.gerarArquivoFormatadoCancNFCe(canc, retCanc, via, "TELLEVIA", false));
		assertTrue(via.toString(), via.toString().contains("135260000099999"));
		assertEquals("135260000099999", info("9"));

		// in contingency: the event is kept encrypted in <cnpj>_<serie><nNF>.ctgCanc and the receipt printed
		String layout = nfce.fnGerarCancelamentoContingencia("123456789", "1", chave, "Sem sinal");
		assertTrue(layout.length() > 0);
		String[] ctgCanc = nfce.procuraDescripto(".ctgCanc");
		// Series 1 and number 123456789 join as 1123456789 after the CNPJ and the underscore.
		assertEquals(CNPJ + "_1123456789.ctgCanc", ctgCanc[1]);
		assertEquals("123456789|Sem sinal|", tag(ctgCanc[0], "NtfNumero") + "|" + tag(ctgCanc[0], "EvexJust") + "|" + tag(ctgCanc[0], "EvenProt"));
		// contingenciaCanc returns the event XML and stores it under series 2 and number 8, hence
		// _28.
		assertEquals("8", tag(nfce.contingenciaCanc(porNumero.replace("<NtfNumero>7", "<NtfNumero>8")), "NtfNumero"));
		assertTrue(new File(Utils.fnDiretorioBase(ctx), CNPJ + "_28.ctgCanc").isFile());
		// State 6 follows a contingency cancel; the loop below expects the same after cancelling
		// an open note.
		assertEquals(6, nfce.fnRetornarEstadoNFCe());

		// a note still open is cancelled at once, by either call; the next note's item, redone by a
		// discount on the total, is then taxed on its own value, not on the base given to the other's
		ThrowingRunnable[] cancelamentos = {() -> nfce.fnGerarCancelamento("", "", "", "", ""), () -> nfce.fnGerarCancelamentoContingencia("", "", "", "")};
		for (ThrowingRunnable cancelar : cancelamentos) {
			nfce.fnAbrirNFCePersistencia(new String[]{"", "", "", "", "", "", "", "", ""});
			// A base of 20.00 given for this item alone, which the next note must not reuse.
			nfce.fnConfImposto("ICMS00", "0;00;3;20.00;18.00;;;");
			nfce.fnVenderCompletoNFCePersistencia("T18.00", "2", "10.00", "D$", "0.00", "001", "22021000", "5102", "UN", "AGUA", "");
			// Cancelling an open note throws TelleviaException with code 1 rather than a negative
			// code.
			codigo(1, cancelar);
			assertEquals(6, nfce.fnRetornarEstadoNFCe());
			nfce.fnAbrirNFCePersistencia(new String[]{"", "", "", "", "", "", "", "", ""});
			nfce.fnConfImposto("ICMS00", "0;00;3;;18.00;;;");
			nfce.fnVenderCompletoNFCePersistencia("T18.00", "1", "10.00", "D$", "0.00", "001", "22021000", "5102", "UN", "AGUA", "");
			nfce.fnTotalizarNFCePersistencia(new String[]{"D%", "10"});
			nfce.fnPagarNFCePersistencia(new String[]{"01", "9.00"});
			nfce.fnEncerrarNFCePersistencia("");
			// 10.00 less 10% = 9.00, not 18.00 taken from the earlier 20.00 base.
			assertEquals("9.00", tag(tag(nfce.fnGerarXMLEnvio(1), "ICMS00"), "vBC"));
		}
	}

	@Test
	public void inutilizacaoDescarteEConsulta() {
		// The & in the justification must come out escaped as &amp;.
		String inut = nfce.fnGerarInutilizacao("10", "12", "1", "Falha na sequencia & numeracao");
		assertEquals("<Inutilizacao><ModeloDocumento>NFCe</ModeloDocumento><Versao>4.00</Versao><CnpjEmissor>" + CNPJ + "</CnpjEmissor><tpAmb>2</tpAmb>"
				+ "<NumeroInicial>10</NumeroInicial><NumeroFinal>12</NumeroFinal><Serie>1</Serie><Justificativa>Falha na sequencia &amp; numeracao</Justificativa></Inutilizacao>", inut);
		assertEquals(inut, Utils.fnLerArquivoTexto("XML_Inutilizacao.xml", ctx).trim());
		// An empty final number is refused with −99.
		codigo(-99, () -> nfce.fnGerarInutilizacao("10", "", "1", "x"));

		assertEquals("<DescartarDocumento><ModeloDocumento>NFCe</ModeloDocumento><tpAmb>2</tpAmb><CNPJ_emit>" + CNPJ + "</CNPJ_emit><Numero>5</Numero><Serie>1</Serie></DescartarDocumento>",
				nfce.fnGerarDescarte("5", "1"));
		// Numbers and series are given as pairs split by ;, the old note first and its substitute
		// second.
		String subst = nfce.fnGerarDescarteSubstituicao("5;6", "1;1");
		assertEquals("5|6|1", tag(subst, "Numero") + "|" + tag(subst, "NumeroSubstituta") + "|" + tag(subst, "SerieSubstituta"));
		assertEquals(subst, Utils.fnLerArquivoTexto("EnvioWS.xml", ctx).trim());
		codigo(-99, () -> nfce.fnGerarDescarteSubstituicao("5;x", "1;1"));
		// a note closed with SUBSTITUIR= names the note it replaces
		rodape = "Obrigado SUBSTITUIR=5;1";
		notaFechada(1);
		assertEquals("<SubstituirDocumento><CNPJ_emit>" + CNPJ + "</CNPJ_emit><nNF>5</nNF><serie>1</serie></SubstituirDocumento>", nfce.fnRetornarDescarteSubstituicao());
		// The substitution is handed out once; a second call returns an empty string.
		assertEquals("", nfce.fnRetornarDescarteSubstituicao());

		String chave = valor("NFCE\\ChaveAcesso");
		// Query by key writes XML_Consulta.xml; DATA takes DDMMYYYY dates and widens them to
		// 00:00:01 of the first day and 23:59:59 of the last; NUM takes a number range and series.
		String porChave = nfce.fnGerarConsulta("CHAVE", "", "", "", chave, 0);
		assertEquals("NFCe|4.00|2|" + CNPJ + "|" + chave, tag(porChave, "ModeloDocumento") + "|" + tag(porChave, "Versao") + "|" + tag(porChave, "tpAmb") + "|" + tag(porChave, "CnpjEmissor") + "|" + tag(porChave, "ChaveAcesso"));
		assertEquals(porChave, Utils.fnLerArquivoTexto("XML_Consulta.xml", ctx));
		String porData = nfce.fnGerarConsulta("DATA", "01122026", "15122026", "", "", 0);
		assertEquals("2026-12-01T00:00:01|2026-12-15T23:59:59", tag(porData, "DataEmissaoInicial") + "|" + tag(porData, "DataEmissaoFinal"));
		String porNumero = nfce.fnGerarConsulta("NUM", "1", "5", "1", "", 0);
		assertEquals("1|5|1|", tag(porNumero, "NumeroInicial") + "|" + tag(porNumero, "NumeroFinal") + "|" + tag(porNumero, "Serie") + "|" + tag(porNumero, "ChaveAcesso"));
		// DATA with no start date is refused with −99.
		codigo(-99, () -> nfce.fnGerarConsulta("DATA", "", "15122026", "", "", 0));
	}

	@Test
	public void emailDaNotaAutorizada() throws Exception {
		// Port 0 lets the server bind a free local port, read back below for the configuration.
		GreenMail smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		smtp.start();
		try {
			smtp.setUser("loja@exemplo.com", "loja@exemplo.com", "segredo");
			cfg("CONFIGURACAO\\EMAIL\\ServidorSMTP", "127.0.0.1");
			cfg("CONFIGURACAO\\EMAIL\\Porta", String.valueOf(smtp.getSmtp().getPort()));
			cfg("CONFIGURACAO\\EMAIL\\Conta", "loja@exemplo.com");
			cfg("CONFIGURACAO\\EMAIL\\Senha", "segredo");
			cfg("EMIT\\xNome", "Padaria Central");
			String xml = notaFechada(1);
			// The mail is built from the authorised reply in RetornoWS.xml.
			gravar(resposta(xml, "100", "Autorizado o uso da NFC-e", "135260000012345"), "RetornoWS.xml");

			// Returns 1, and exactly one message reaches the server.
			assertEquals(1, nfce.fnEnviarEmail("maria@exemplo.com"));
			MimeMessage[] recebidas = smtp.getReceivedMessages();
			assertEquals(1, recebidas.length);
			assertEquals("maria@exemplo.com", recebidas[0].getAllRecipients()[0].toString());
			String corpo = GreenMailUtil.getBody(recebidas[0]);
			for (String parte : new String[]{"Padaria Central", "2026-12-15T15:30:12-03:00", "Numero da nota: 1", "Valor: 25.50", "Link QrCode: " + valor("URLS\\SP\\Homologacao") + "?p=" + valor("NFCE\\ChaveAcesso")})
				assertTrue(corpo, corpo.contains(parte));
			// A malformed address is refused with −99.
			codigo(-99, () -> nfce.fnEnviarEmail("a@b"));
		} finally {
			// Stopped in finally so the port is freed whatever fails.
			smtp.stop();
		}
	}

	@Test
	public void tabelaNcmDaLeiDoImposto() throws Exception {
		Utils.RegAlterarValor("PROD\\indRegra", "A", 2, ctx); // money is rounded as the SAT rule says (arredondarTruncar), whatever an earlier test left
		File csv = new File(Utils.fnDiretorioBase(ctx), "IBPT.csv");
		// A header row, then one row per NCM, split by semicolons, with national, imported, state
		// and municipal rates in columns 4 to 7.
		java.nio.file.Files.write(csv.toPath(), ("codigo;ex;tipo;descricao;nacionalfederal;importadosfederal;estadual;municipal;vigenciainicio;vigenciafim;chave;versao;fonte\r\n"
				+ "22021000;;0;Aguas minerais;13.45;15.45;18.00;0.00;01/07/2026;31/12/2026;A1B2C3;26.2.A;IBPT\r\n"
				+ "19059090;;0;Outros paes;7.85;9.85;18.00;0.00;01/07/2026;31/12/2026;A1B2C3;26.2.A;IBPT\r\n").getBytes(StandardCharsets.UTF_8));
		cfg("NFCE\\LEIDOIMPOSTO\\LocalArquivoNCM", csv.getAbsolutePath());
		cfg("NFCE\\LEIDOIMPOSTO\\Habilitar", "1");

		String[][] tabela = nfce.fnTratarTabelaNCM();
		// Row 0 is the header, so row 2 is the second data line and column 3 its description.
		assertEquals("Outros paes", tabela[2][3]);
		// ColunasArquivo from the configuration gives the column indexes; an unknown NCM yields an
		// empty map.
		HashMap<String, String> pao = NFCe.retInfoNcm("19059090", tabela, valor("NFCE\\LEIDOIMPOSTO\\ColunasArquivo").split(";"));
		assertEquals("7.85|9.85|18.00|0.00", pao.get("ALIQNAC") + "|" + pao.get("ALIQIMP") + "|" + pao.get("ALIQEST") + "|" + pao.get("ALIQMUN"));
		assertTrue(NFCe.retInfoNcm("99999999", tabela, new String[]{"0", "4", "5", "6", "7"}).isEmpty());
		// The other overload takes name#value pairs instead of a table.
		assertEquals("13.45", NFCe.retInfoNcm(new String[]{"pszNCM#22021000", "pszNacionalFed#13.45", "pszImportadoFed#15.45", "pszEstadual#18.00", "pszMun#0.00"}).get("ALIQNAC"));

		// a sale takes each item's rates from the table
		String[] det = notaFechada(1).split("<det nItem=");
		assertEquals("6.29", tag(det[1], "vTotTrib")); // 20.00 x (13.45% + 18%)
		assertEquals("1.42", tag(det[2], "vTotTrib")); // 5.50 x (7.85% + 18%)
	}
}
