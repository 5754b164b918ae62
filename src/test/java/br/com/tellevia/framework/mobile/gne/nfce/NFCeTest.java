/*
 * Drives an NFC-e through the persistence API step by step and checks the XML that fnGerarXMLEnvio
 * produces. The checks cover the access key and its check digit, totals, per-item taxes, payments,
 * change, the QR code in both versions, and corrections made before closing. configurar writes the
 * issuer CNPJ, the token id and the token. abrirEVenderDoisItens opens a note for a CPF consumer
 * and sells a taxed item, then an exempt one. Calls must go open, sell, totalise, pay, close, then
 * generate. foraDeOrdemOsPassosSaoRecusados checks the codes thrown when that order is broken, and
 * the state numbers fnRetornarEstadoNFCe reports along the way.
 */
package br.com.tellevia.framework.mobile.gne.nfce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import br.com.tellevia.framework.mobile.exception.TelleviaException;
import br.com.tellevia.framework.mobile.gne.Utils;
import java.security.MessageDigest;
import java.util.Base64;
import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A note of two items (ICMS00 18% through the string API, ICMS40 through the array API) from opening to its XML. */
@RunWith(RobolectricTestRunner.class)
public class NFCeTest {
	private final Context ctx = RuntimeEnvironment.getApplication();
	private NFCe nfce;

	@Before
	public void configurar() {
		nfce = new NFCe(ctx);
		nfce.GerarXmlAuxiliar();
		cfg("EMIT\\CNPJ", "12345678000195");
		cfg("CONFIGURACAO\\IdToken", "000001");
		cfg("CONFIGURACAO\\Token", "CSC123");
	}

	private void cfg(String chave, String valor) {
		Utils.RegAlterarValor(chave, valor, 1, ctx);
	}

	/**
	 * Nine fields; only the CPF or CNPJ and the name are set, the rest left empty.
	 */
	private static String[] consumidor(String cpf, String nome) {
		return new String[]{cpf, nome, "", "", "", "", "", "", ""};
	}

	private void abrirEVenderDoisItens() {
		assertEquals(1, nfce.fnAbrirNFCePersistencia(consumidor("12345678909", "Maria")));
		// The string form splits fields by ; and takes the rate as 18,00 here and as 18.00
		// elsewhere in these tests.
		assertEquals(1, nfce.fnConfImposto("ICMS00", "0;00;3;;18,00;;;"));
		assertEquals(1, nfce.fnVenderCompletoNFCePersistencia("T18.00", "2", "10.00", "D$", "0.00", "001", "22021000", "5102", "UN", "AGUA", ""));
		assertEquals(1, nfce.fnConfigIcms40(new String[]{"0", "40", "", ""}));
		assertEquals(1, nfce.fnVenderCompletoNFCePersistencia("I", "1", "5.50", "D$", "0.00", "002", "19059090", "5102", "UN", "PAO", ""));
	}

	private static String tag(String xml, String nome) {
		return Utils.fnRetornarValorTagXML(xml, nome);
	}

	/**
	 * SHA-1 of the UTF-8 text, returned as Base64 or as 40 upper-case hex digits.
	 */
	private static String sha1(String texto, boolean base64) throws Exception {
		byte[] d = MessageDigest.getInstance("SHA-1").digest(texto.getBytes("UTF-8"));
		if (base64) return Base64.getEncoder().encodeToString(d);
		StringBuilder sb = new StringBuilder();
		for (byte b : d) sb.append(String.format("%02X", b));
		return sb.toString();
	}

	/** Checks the key against the note and its mod-11 check digit; returns it. */
	private String chaveConfere(String xml, String nNF, String serie) {
		// The stored key must be the one in infNFe's Id.
		String chave = Utils.pesquisarValor("NFCE\\ChaveAcesso", 1, ctx);
		assertTrue(xml.contains("<infNFe Id=\"NFe" + chave + "\" versao=\"4.00\">"));
		assertEquals(44, chave.length());
		assertEquals("35", chave.substring(0, 2));
		// From index 6: the 14-digit CNPJ, model 65, the 3-digit series and the 9-digit number, 28
		// characters ending at index 34.
		assertEquals("12345678000195" + "65" + serie + nNF, chave.substring(6, 34));
		int soma = 0;
		// Weights 2 to 9 run leftwards from the last of the first 43 digits, then restart at 2.
		for (int i = 42, peso = 2; i >= 0; i--, peso = peso == 9 ? 2 : peso + 1) soma += (chave.charAt(i) - '0') * peso;
		// dv = 11 − sum mod 11, with 10 or 11 printed as 0: a sum of 100 leaves 1, giving 10 and
		// so 0; a sum of 101 leaves 2 and gives 9.
		int dv = 11 - soma % 11;
		assertEquals(String.valueOf(dv >= 10 ? 0 : dv), chave.substring(43));
		assertEquals(chave.substring(43), tag(xml, "cDV"));
		return chave;
	}

	@Test
	public void notaDaAberturaAoXmlComQrCodeV2() throws Exception {
		abrirEVenderDoisItens();
		assertEquals(1, nfce.fnTotalizarNFCePersistencia(new String[]{"D$", "0.00"}));
		// A payment name is accepted as well as a code; the pag check shows Dinheiro as tPag 01.
		assertEquals(1, nfce.fnPagarNFCePersistencia(new String[]{"Dinheiro", "10.00"}));
		// Card payment; the pag check below requires its authorisation code inside card.
		assertEquals(1, nfce.fnPagarCartaoNFCePersistencia(new String[]{"03", "15.50", "2", "11222333000181", "01", "AUT123"}));
		assertEquals(1, nfce.fnEncerrarNFCePersistencia("Volte sempre"));
		// 5 is the state after closing.
		assertEquals(5, nfce.fnRetornarEstadoNFCe());
		String xml = nfce.fnGerarXMLEnvio(1);

		String chave = chaveConfere(xml, "000000001", "001");
		String tot = tag(xml, "ICMSTot");
		// Only the ICMS00 item is in the base: 20.00 at 18% is 3.60, and the ICMS40 item adds
		// nothing.
		assertEquals("20.00", tag(tot, "vBC"));
		assertEquals("3.60", tag(tot, "vICMS"));
		assertEquals("25.50", tag(tot, "vProd"));
		assertEquals("0.42", tag(tot, "vPIS")); // 0.33 + 0.09
		assertEquals("1.94", tag(tot, "vCOFINS")); // 1.52 + 0.42
		assertEquals("25.50", tag(tot, "vNF"));
		String[] det = xml.split("<det nItem=");
		// Two items split into three pieces.
		assertEquals(3, det.length);
		assertEquals("3.60", tag(tag(det[1], "ICMS00"), "vICMS"));
		assertEquals("40", tag(tag(det[2], "ICMS40"), "CST"));
		assertEquals("0.09", tag(tag(det[2], "PISAliq"), "vPIS"));
		assertEquals("12345678909", tag(tag(xml, "dest"), "CPF"));
		String pag = tag(xml, "pag");
		assertTrue(pag, pag.matches("<detPag><tPag>01</tPag><vPag>10.00</vPag></detPag><detPag><tPag>03</tPag><vPag>15.50</vPag><card>.*<cAut>AUT123</cAut></card></detPag>"));
		assertEquals("Volte sempre", tag(xml, "infCpl"));
		assertTrue(tag(xml, "dhEmi").matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d[-+]\\d\\d:00"));

		// Version 2 payload: the key, then 2, 2 and 1; the hash is upper-case hex SHA-1 of the
		// payload followed by the token.
		String p = chave + "|2|2|1";
		String url = Utils.pesquisarValor("URLS\\SP\\Homologacao", 1, ctx) + "?p=" + p + "|" + sha1(p + "CSC123", false);
		assertEquals("<![CDATA[" + url + "]]>", tag(xml, "qrCode"));
		assertEquals(url, Utils.pesquisarValor("NFCE\\urlQRCode", 1, ctx));
		assertEquals(xml, Utils.fnLerArquivoTexto("EnvioWS.xml", ctx).trim());
	}

	@Test
	public void xmlComQrCodeV1MensagensEHashCsrt() throws Exception {
		// Selects the version 1 QR and fills the technical-responsible group, whose CSRT feeds
		// hashCSRT.
		cfg("CONFIGURACAO\\VersaoQRCode", "1");
		cfg("EMIT\\xNome", "Padaria São João");
		for (String[] kv : new String[][]{{"CNPJ", "99888777000166"}, {"xContato", "Suporte"}, {"email", "suporte@exemplo.com"}, {"Fone", "1133334444"}, {"idCSRT", "01"}, {"CSRT", "G8063VRTNDMO886SFNK5LDUDEI24XJ22YIPO"}})
			cfg("infRespTec\\" + kv[0], kv[1]);
		abrirEVenderDoisItens();
		nfce.fnTotalizarNFCePersistencia(new String[]{"D$", "0.00"});
		nfce.fnPagarNFCePersistencia(new String[]{"01", "30.00"});
		// Two messages: the first goes to infCpl, the second to infAdFisco.
		assertEquals(1, nfce.fnEncerrarNFCeConfigMsgPersistencia(new String[]{"Obrigado", "Fisco"}));
		String chaveAnterior = Utils.pesquisarValor("NFCE\\ChaveAcesso", 1, ctx);
		// Changing the number after closing still changes the key, since the key is built when the
		// XML is generated.
		cfg("IDE\\nNF", "2");
		String xml = nfce.fnGerarXMLEnvio(1);

		String chave = chaveConfere(xml, "000000002", "001");
		assertTrue(!chave.equals(chaveAnterior));
		// hashCSRT is the Base64 SHA-1 of the CSRT followed by the key.
		assertEquals(sha1("G8063VRTNDMO886SFNK5LDUDEI24XJ22YIPO" + chave, true), tag(xml, "hashCSRT"));
		// Accents are removed from the issuer name in the XML.
		assertEquals("Padaria Sao Joao", tag(xml, "xNome"));
		assertEquals("Obrigado", tag(xml, "infCpl"));
		assertEquals("Fisco", tag(xml, "infAdFisco"));
		String qr = tag(xml, "qrCode").replace("<![CDATA[", "").replace("]]>", "");
		// The text from after ? up to &cHashQRCode= is what gets hashed; 13 is the length of
		// &cHashQRCode=.
		String parametros = qr.substring(qr.indexOf('?') + 1, qr.indexOf("&cHashQRCode="));
		assertTrue(parametros, parametros.startsWith("chNFe=" + chave + "&nVersao=100&tpAmb=2&cDest=12345678909&dhEmi="));
		// vICMS 3.60 comes from item 1 alone.
		assertTrue(parametros.contains("&vNF=25.50&vICMS=3.60&digVal="));
		assertEquals(sha1(parametros + "CSC123", false), qr.substring(qr.indexOf("&cHashQRCode=") + 13));
		assertEquals(qr, Utils.pesquisarValor("NFCE\\urlQRCode", 1, ctx));
	}

	@Test
	public void foraDeOrdemOsPassosSaoRecusados() {
		// State 0 before any note is open; each out-of-order call throws with its own code.
		assertEquals(0, nfce.fnRetornarEstadoNFCe());
		// −132 for selling with no note open; −100 for this tax call before opening.
		codigo(-132, () -> nfce.fnVenderCompletoNFCePersistencia("T18.00", "1", "1.00", "D$", "0.00", "1", "22021000", "5102", "UN", "X", ""));
		codigo(-100, () -> nfce.fnConfImposto("ICMS40", "0;40;;"));
		nfce.fnAbrirNFCePersistencia(consumidor("", ""));
		// −130 for opening a second time.
		codigo(-130, () -> nfce.fnAbrirNFCePersistencia(consumidor("", "")));
		// −133 for totalising with no item sold.
		codigo(-133, () -> nfce.fnTotalizarNFCePersistencia(new String[]{"D$", "0.00"}));
		nfce.fnVenderCompletoNFCePersistencia("T18.00", "1", "1.00", "D$", "0.00", "1", "22021000", "5102", "UN", "X", "");
		// −134 for paying before totalising.
		codigo(-134, () -> nfce.fnPagarNFCePersistencia(new String[]{"01", "1.00"}));
		// −135 for closing before paying.
		codigo(-135, () -> nfce.fnEncerrarNFCePersistencia(""));
		// 2 is the state with an item sold.
		assertEquals(2, nfce.fnRetornarEstadoNFCe());
	}

	@Test
	public void correcoesDeItemRefazemImpostosETotais() {
		abrirEVenderDoisItens();
		nfce.fnConfigIcms40(new String[]{"0", "40", "", ""});
		nfce.fnVenderCompletoNFCePersistencia("I", "1", "3.00", "D$", "0.00", "003", "19059090", "5102", "UN", "BOLO", "");
		// Item 3 is cancelled whole and item 1 reduced by one unit to 1 × 10.00.
		assertEquals(1, nfce.fnCancelarItemNFCePersistencia("3"));
		assertEquals(1, nfce.fnCancelarItemParcialNFCePersistencia("1", "1"));
		// On item 1 a 1.00 surcharge, then a 0.50 discount; item 2 gets 10% off 5.50 = 0.55; then
		// item 1's surcharge is cancelled.
		assertEquals(1, nfce.fnLancarDescAcresItemNFCePersistencia("1", "A$", "1.00"));
		assertEquals(1, nfce.fnLancarDescAcresItemNFCePersistencia("1", "D$", "0.50"));
		assertEquals(1, nfce.fnLancarDescAcresItemNFCePersistencia("2", "D%", "10"));
		assertEquals(1, nfce.fnCancelarDescAcresItemPersistencia("1", "ACRESCIMO"));
		nfce.fnTotalizarNFCePersistencia(new String[]{"D$", "0.00"});
		nfce.fnPagarNFCePersistencia(new String[]{"01", "20.00"});
		nfce.fnEncerrarNFCePersistencia("");
		String xml = nfce.fnGerarXMLEnvio(1);
		String[] det = xml.split("<det nItem=");
		assertEquals(3, det.length);
		assertEquals("1.0000", tag(det[1], "qCom"));
		assertEquals("9.50", tag(tag(det[1], "ICMS00"), "vBC")); // 10.00 - 0.50, the surcharge cancelled
		assertEquals("1.71", tag(tag(det[1], "ICMS00"), "vICMS"));
		// 5.50 − 0.55 = 4.95 is PIS's base for item 2.
		assertEquals("4.95", tag(tag(det[2], "PISAliq"), "vBC"));
		String tot = tag(xml, "ICMSTot");
		// vProd 10.00 + 5.50 = 15.50; vDesc 0.50 + 0.55 = 1.05; vNF 15.50 − 1.05 = 14.45; vOutro
		// is 0 since the surcharge was cancelled.
		assertEquals("15.50", tag(tot, "vProd"));
		assertEquals("1.05", tag(tot, "vDesc"));
		assertEquals("0.00", tag(tot, "vOutro"));
		assertEquals("14.45", tag(tot, "vNF"));
		assertEquals("1.71", tag(tot, "vICMS"));
	}

	@Test
	public void descontoNoTotalTrocoEEstorno() {
		abrirEVenderDoisItens();
		nfce.fnVenderCompletoNFCePersistencia("T18.00", "1", "3.00", "D$", "0.00", "003", "22021000", "5102", "UN", "BOLO", "");
		assertEquals(1, nfce.fnCancelarItemNFCePersistencia("3")); // a cancelled item is skipped when the discount redoes the taxes
		// 10% of 25.50 = 2.55, giving 22.95; the cancelled item's 3.00 is not in the total.
		assertEquals(1, nfce.fnTotalizarNFCePersistencia(new String[]{"D%", "10"}));
		char[] info = new char[20];
		nfce.fnRetornarInfoEstendida("1", info);
		assertEquals("22.95", new String(info).trim());
		cfg("CONFIGURACAO\\TrocoUltimaNFCe", ""); // as a receipt printed without change leaves it
		// A named payment; the reversal moves its 5.00 to a debit card, which shows as tPag 04.
		assertEquals(1, nfce.fnPagarNFCePersistencia(new String[]{"Cheque", "5.00"}));
		assertEquals(1, nfce.fnEstornarPagamentoNFCePersistencia("Cheque", "Cartao de Debito", "5.00"));
		nfce.fnRetornarInfoEstendida("2", info);
		assertEquals("17.95", new String(info).trim()); // still to pay
		// 20.00 against the 17.95 due leaves 2.05, stored in TrocoUltimaNFCe; state 4 means the
		// note is fully paid.
		assertEquals(1, nfce.fnPagarNFCePersistencia(new String[]{"Dinheiro", "20.00"}));
		assertEquals(4, nfce.fnRetornarEstadoNFCe());
		assertEquals("2.05", Utils.pesquisarValor("CONFIGURACAO\\TrocoUltimaNFCe", 1, ctx));
		nfce.fnEncerrarNFCePersistencia("");
		String xml = nfce.fnGerarXMLEnvio(1);
		String tot = tag(xml, "ICMSTot");
		assertEquals("2.55", tag(tot, "vDesc"));
		assertEquals("22.95", tag(tot, "vNF"));
		// The taxed item's 20.00 less 10% is 18.00, and 18% of that is 3.24.
		assertEquals("18.00", tag(tot, "vBC"));
		assertEquals("3.24", tag(tot, "vICMS"));
		String pag = tag(xml, "pag");
		assertTrue(pag, pag.contains("<tPag>01</tPag><vPag>20.00</vPag>") && pag.contains("<tPag>04</tPag><vPag>5.00</vPag>") && pag.endsWith("<vTroco>2.05</vTroco>"));
	}

	@Test
	public void impostosDaConfiguracaoCombustivelRastroELeiDoImposto() {
		assertEquals(1, nfce.fnAbrirNFCePersistencia(consumidor("", "")));
		// Fuel group; only the next item gets it, as det[2] has none.
		assertEquals(1, nfce.fnConfCombustivel(new String[]{"320102001", "", "", "", "SP", "", "", "", "1", "2", "3", "100.000", "140.000", "descANP=GASOLINA C COMUM;"}));
		assertEquals(1, nfce.fnConfRastro("L123;40.000;2026-01-10;2027-01-10;"));
		// no ICMS configured: IMPOSTO\ICMS\ICMS00 of the configuration, at the rate of "T12.00"
		assertEquals(1, nfce.fnVenderCompletoNFCePersistencia("T12.00", "40", "5.00", "D$", "0.00", "010", "27101259", "5656", "L", "GASOLINA", ""));
		nfce.fnConfImposto("ICMS00", "0;00;3;;18.00;;;");
		// Tax-law rates for the next item, whose NCM matches; item 1, sold before, has no
		// vTotTrib.
		assertEquals(1, nfce.fnConfLeiImposto(new String[]{"22021000", "", "0", "13.40", "15.00", "18.00", "0.00"}));
		nfce.fnVenderCompletoNFCePersistencia("T18.00", "1", "10.00", "D$", "0.00", "001", "22021000", "5102", "UN", "AGUA", "");
		nfce.fnTotalizarNFCePersistencia(new String[]{"D$", "0.00"});
		// Pays exactly 200.00 + 10.00.
		nfce.fnPagarNFCePersistencia(new String[]{"01", "210.00"});
		nfce.fnEncerrarNFCePersistencia("");
		String[] det = nfce.fnGerarXMLEnvio(1).split("<det nItem=");
		assertEquals("<ICMS00><orig>0</orig><CST>00</CST><modBC>3</modBC><vBC>200.00</vBC><pICMS>12.00</pICMS><vICMS>24.00</vICMS></ICMS00>", tag(det[1], "ICMS"));
		assertEquals("<nLote>L123</nLote><qLote>40.000</qLote><dFab>2026-01-10</dFab><dVal>2027-01-10</dVal>", tag(det[1], "rastro"));
		assertTrue(tag(det[1], "comb").startsWith("<cProdANP>320102001</cProdANP><descANP>GASOLINA C COMUM</descANP><UFCons>SP</UFCons><encerrante><nBico>1</nBico>"));
		assertEquals("", tag(det[1], "vTotTrib") + tag(det[2], "comb") + tag(det[2], "rastro"));
		assertEquals("3.14", tag(det[2], "vTotTrib")); // 10.00 x (13.40% national, origin 0, + 18%)
	}

	/** Sells one item of 100.00 under ICMS10 (own 18%), with the ST rate and the MVA given. */
	private void venderIcms10(String pMVAST, String pICMSST) {
		// Own rate 18.00, with the MVA and the ST rate placed where the caller gives them.
		assertEquals(1, nfce.fnConfigIcms10(new String[]{"0", "10", "3", "18.00", "4", pMVAST, "", "140.00", pICMSST, "", ""}));
		nfce.fnVenderCompletoNFCePersistencia("T18.00", "1", "100.00", "D$", "0.00", "001", "22030000", "5405", "UN", "CERVEJA", "");
	}

	private String[] fecharEDetalhar(String tipo, String valor) {
		nfce.fnTotalizarNFCePersistencia(new String[]{tipo, valor});
		// 500.00 covers any total these notes reach.
		nfce.fnPagarNFCePersistencia(new String[]{"01", "500.00"});
		nfce.fnEncerrarNFCePersistencia("");
		return nfce.fnGerarXMLEnvio(1).split("<det nItem=");
	}

	@Test
	public void substituicaoTributariaDoIcmsEDoPis() {
		nfce.fnAbrirNFCePersistencia(consumidor("", ""));
		// PIS ST set before the sale places a PISST group right after PIS.
		assertEquals(1, nfce.fnConfigPisst(new String[]{"1.65", ""}));
		venderIcms10("40.00", "18.00");
		String[] det = fecharEDetalhar("D$", "0.00");
		// the base raised 40% to 140.00; ST is 18% of it less the own 18.00
		assertEquals("140.00 7.20", tag(det[1], "vBCST") + " " + tag(det[1], "vICMSST"));
		assertTrue(det[1], det[1].matches(".*</PIS><PISST>.*</PISST><COFINS>.*"));

		// a discount on the total redoes them on 90.00; without pMVAST the ST base is the item's
		cfg("IDE\\nNF", "2");
		nfce.fnAbrirNFCePersistencia(consumidor("", ""));
		// A PIS rate of 1.00 for the items that follow.
		assertEquals(1, nfce.fnConfigPisAliq(new String[]{"01", "1.00"}));
		venderIcms10("40.00", "18.00");
		venderIcms10("", "25.00");
		det = fecharEDetalhar("D%", "10");
		// Item 1 at 90.00: own 18% = 16.20; ST base 90.00 × 1.40 = 126.00; 126.00 × 18% = 22.68,
		// less 16.20, is 6.48.
		assertEquals("16.20 126.00 6.48", tag(det[1], "vICMS") + " " + tag(det[1], "vBCST") + " " + tag(det[1], "vICMSST"));
		assertEquals("0.90", tag(tag(det[1], "PISAliq"), "vPIS")); // a rate of 1.00 is 1%, as when sold
		// Item 2 has no MVA: base 90.00, 25% = 22.50, less 16.20, is 6.30.
		assertEquals("90.00 6.30", tag(det[2], "vBCST") + " " + tag(det[2], "vICMSST"));
	}

	@Test
	public void aberturaComNumeroESerieConsumidorETransportadora() {
		cfg("IDE\\indPres", "4");
		String[] nota = {"77", "2", "", "", "", "", "", "", "", "", ""};
		// Number 77 and series 2 replace the configured ones; the key pads them to 000000077 and
		// 002.
		assertEquals(1, nfce.fnAbrirNumSeriePersistencia(nota));
		assertEquals(1, nfce.fnIdentificarConsumidorNFCePersistencia(new String[]{"11222333000181", "Loja Z", "Rua A", "10", "Centro", "3550308", "Sao Paulo", "SP", "01001000", "compras@lojaz.com"}));
		nfce.fnConfImposto("ICMS00", "0;00;3;;18.00;;;");
		nfce.fnVenderCompletoNFCePersistencia("T18.00", "1", "10.00", "D$", "0.00", "001", "22021000", "5102", "UN", "AGUA", "");
		// Transport set after the sale; its empty field is left out of transporta.
		assertEquals(1, nfce.fnIdentificarTranspNFCePersistencia(new String[]{"99888777000166", "Transportes X", "", "Rua B 20", "Sao Paulo", "SP"}));
		nfce.fnTotalizarNFCePersistencia(new String[]{"D$", "0.00"});
		nfce.fnPagarNFCePersistencia(new String[]{"01", "10.00"});
		nfce.fnEncerrarNFCePersistencia("");
		String xml = nfce.fnGerarXMLEnvio(1);
		chaveConfere(xml, "000000077", "002");
		assertEquals("2", tag(xml, "serie"));
		assertEquals("77", tag(xml, "nNF"));
		String dest = tag(xml, "dest");
		assertEquals("11222333000181", tag(dest, "CNPJ"));
		assertEquals("01001000", tag(tag(dest, "enderDest"), "CEP"));
		assertEquals("compras@lojaz.com", tag(dest, "email"));
		assertEquals("<CNPJ>99888777000166</CNPJ><xNome>Transportes X</xNome><xEnder>Rua B 20</xEnder><xMun>Sao Paulo</xMun><UF>SP</UF>", tag(xml, "transporta"));
	}

	@Test
	public void vendaPeloXmlDoItem() {
		nfce.fnAbrirNFCePersistencia(consumidor("", ""));
		// prod and imposto are read from the item's XML, and rates are reformatted: pPIS 2.00
		// becomes 2.0000.
		assertEquals(1, nfce.fnLerXmlVenda("<prod><cProd>005</cProd><xProd>CAFE</xProd><NCM>09012100</NCM><CFOP>5405</CFOP><uCom>UN</uCom>"
				+ "<qCom>2</qCom><vUnCom>8.00</vUnCom><CEST>1234567</CEST></prod><imposto>\n"
				+ " <ICMS><ICMS00><orig>0</orig><CST>00</CST><modBC>3</modBC><vBC>16.00</vBC><pICMS>18.00</pICMS><vICMS>2.88</vICMS></ICMS00></ICMS>\n"
				+ " <PIS><PISAliq><CST>01</CST><vBC>16.00</vBC><pPIS>2.00</pPIS><vPIS>0.32</vPIS></PISAliq></PIS>\n"
				+ " <COFINS><COFINSAliq><CST>01</CST><vBC>16.00</vBC><pCOFINS>9.00</pCOFINS><vCOFINS>1.44</vCOFINS></COFINSAliq></COFINS>\n</imposto>"));
		nfce.fnTotalizarNFCePersistencia(new String[]{"D$", "0.00"});
		nfce.fnPagarNFCePersistencia(new String[]{"01", "16.00"});
		nfce.fnEncerrarNFCePersistencia("");
		String det = tag(nfce.fnGerarXMLEnvio(1), "det");
		assertEquals("5405 1234567", tag(det, "CFOP") + " " + tag(det, "CEST"));
		assertEquals("2.88", tag(tag(det, "ICMS00"), "vICMS"));
		assertEquals("<CST>01</CST><vBC>16.00</vBC><pPIS>2.0000</pPIS><vPIS>0.32</vPIS>", tag(det, "PISAliq"));
		assertEquals("<CST>01</CST><vBC>16.00</vBC><pCOFINS>9.0000</pCOFINS><vCOFINS>1.44</vCOFINS>", tag(det, "COFINSAliq"));
	}

	@Test
	public void vendaPeloXmlDoItemEmNamespaceOuComErro() {
		nfce.fnAbrirNFCePersistencia(consumidor("", ""));
		String prod = "<cProd>006</cProd><xProd>CHA</xProd><NCM>09021000</NCM><CFOP>5102</CFOP><uCom>UN</uCom><qCom>1</qCom><vUnCom>50.00</vUnCom>";
		String icms = "<imposto><ICMS><ICMS40><orig>0</orig><CST>40</CST></ICMS40></ICMS></imposto>";
		// a CEST that is not 7 characters long: nothing is sold
		assertEquals(-120, nfce.fnLerXmlVenda("<prod>" + prod + "<CEST>123</CEST></prod>" + icms));
		// a tax group refused after another was taken: nothing is sold either
		assertEquals(-99, nfce.fnLerXmlVenda("<prod>" + prod + "</prod>" + icms.replace("</imposto>", "<PIS><PISAliq><CST>1</CST><pPIS>1.65</pPIS></PISAliq></PIS></imposto>")));
		// the product in the NF-e namespace keeps its discount
		assertEquals(1, nfce.fnLerXmlVenda("<prod xmlns=\"http://www.portalfiscal.inf.br/nfe\">" + prod + "<vDesc>1.00</vDesc></prod>" + icms));
		String[] det = fecharEDetalhar("D$", "0.00");
		// Only the third call sold anything: one item, two pieces.
		assertEquals(2, det.length);
		assertEquals("1.00", tag(det[1], "vDesc"));
	}

	@Test
	public void acrescimoNoTotalChegaInteiroAosItens() {
		nfce.fnAbrirNFCePersistencia(consumidor("", ""));
		nfce.fnConfLeiImposto(new String[]{"22021000", "", "0", "13.40", "15.00", "18.00", "0.00"}); // redone by the surcharge, with no IBPT table
		for (int i = 1; i <= 3; i++)
			nfce.fnVenderCompletoNFCePersistencia("T18.00", "1", "10.00", "D$", "0.00", "00" + i, "22021000", "5102", "UN", "ITEM", "");
		// A 1.00 surcharge on the total, spread over three items of 10.00.
		nfce.fnTotalizarNFCePersistencia(new String[]{"A$", "1.00"});
		char[] vNF = new char[20];
		nfce.fnRetornarInfoEstendida("1", vNF);
		assertEquals("31.00", new String(vNF).trim()); // 0.33 + 0.33 + 0.33 and the cent left over
	}

	@Test
	public void descontoNoTotalComSatHabilitadoPulaItemCancelado() {
		// SAT mode on, for the discount-on-total path.
		cfg("CONFIGURACAO\\HabilitarSAT", "1");
		abrirEVenderDoisItens();
		assertEquals(1, nfce.fnCancelarItemNFCePersistencia("1"));
		assertEquals(1, nfce.fnTotalizarNFCePersistencia(new String[]{"D%", "10"}));
		char[] vNF = new char[20];
		nfce.fnRetornarInfoEstendida("1", vNF);
		// Only item 2 remains: 5.50 less 10% = 4.95.
		assertEquals("4.95", new String(vNF).trim());
	}

	@Test
	public void descontoNoTotalComSatEmDuasNotas() {
		cfg("CONFIGURACAO\\HabilitarSAT", "1");
		nfce.fnAbrirNFCePersistencia(consumidor("", ""));
		nfce.fnConfImposto("ICMS00", "0;00;3;20.00;18.00;;;"); // a base given for this item alone
		nfce.fnVenderCompletoNFCePersistencia("T18.00", "2", "10.00", "D$", "0.00", "001", "22021000", "5102", "UN", "AGUA", "");
		nfce.fnConfigIcms40(new String[]{"0", "40", "", ""});
		nfce.fnVenderCompletoNFCePersistencia("I", "1", "5.50", "D$", "0.00", "002", "19059090", "5102", "UN", "PAO", "");
		assertEquals(1, nfce.fnTotalizarNFCePersistencia(new String[]{"D%", "10"}));
		char[] vNF = new char[20];
		nfce.fnRetornarInfoEstendida("1", vNF);
		assertEquals("22.95", new String(vNF).trim()); // the note's total, not its last item's
		nfce.fnPagarNFCePersistencia(new String[]{"01", "22.95"});
		nfce.fnEncerrarNFCePersistencia("");
		nfce.fnGerarXMLEnvio(1);

		cfg("IDE\\nNF", "2");
		nfce.fnAbrirNFCePersistencia(consumidor("", ""));
		nfce.fnConfImposto("ICMS00", "0;00;3;;18.00;;;");
		nfce.fnVenderCompletoNFCePersistencia("T18.00", "1", "10.00", "D$", "0.00", "001", "22021000", "5102", "UN", "AGUA", "");
		String icms = tag(fecharEDetalhar("D%", "10")[1], "ICMS00");
		assertEquals("9.00 1.62", tag(icms, "vBC") + " " + tag(icms, "vICMS")); // not the base of the other note's item
	}

	/**
	 * Fails unless the step throws TelleviaException, then compares that exception's code.
	 */
	private static void codigo(int esperado, ThrowingRunnable passo) {
		assertEquals(esperado, assertThrows("aceito fora de ordem", TelleviaException.class, passo).getCode());
	}
}
