/*
 * Runs an NFS-e through opening, service sales and closing on a Robolectric context. Checks the
 * records persisted in Persistencia.txt, the state kept under NFSe\EstadoCFe, the XML from
 * gerarXmlEnvio, the formatted receipt, the query XML and the reading of service replies.
 * configurar creates GSE_Framework.xml and sets the provider's CNPJ and name, which the XML and
 * receipt read back. Steps must run in the order open, sell, close, generate. A step out of order
 * or a field of the wrong size throws TelleviaException, with -99 for values that can't be used.
 */
package br.com.tellevia.framework.mobile.gne.nfse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import br.com.tellevia.framework.mobile.exception.TelleviaException;
import br.com.tellevia.framework.mobile.gne.Utils;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NFSeTest {
	private Context ctx;
	private NFSe nfse;

	/**
	 * Twelve fields; index 4 is the address number and index 7 the city code, the two fields the
	 * size checks change.
	 */
	private static String[] tomador() {
		return new String[] { "12345678901", "Joao da Silva", "Rua das Flores", "Rua", "10", "Sala 2", "Centro",
				"3550308", "Sao Paulo", "SP", "01001000", "joao@exemplo.com" };
	}

	@Before
	public void configurar() {
		ctx = RuntimeEnvironment.getApplication();
		nfse = new NFSe(ctx);
		nfse.GerarXmlAuxiliar();
		Utils.RegAlterarValor("NFSe\\Prestador\\Cnpj", "11222333000181", 0, ctx);
		Utils.RegAlterarValor("NFSe\\Prestador\\xNome", "Prestadora Ltda", 0, ctx);
	}

	private String estado() {
		return Utils.pesquisarValor("NFSe\\EstadoCFe", 0, ctx);
	}

	private String persistencia() {
		return Utils.fnLerArquivoTexto("Persistencia.txt", ctx);
	}

	/** Opens and sells two services, the first with a comma decimal. */
	private void vender() {
		nfse.abrirNFSePersistencia(tomador());
		// The first service's 100,00 has a comma and is stored as 100.00. Both services carry 5.00
		// in the fourth field, which gives ValISS 7.50 on 150.00.
		nfse.venderNFCePersistencia(new String[] { "Limpeza, geral", "100,00", "0", "5.00", "2", "0", "1.00", "0",
				"0.65", "3.00", "0", "0", "0" });
		nfse.venderNFCePersistencia(new String[] { "Pintura", "50.00", "2.50", "2.50", "1", "1.50", "0", "0", "0",
				"0", "0", "0", "0" });
	}

	private void emitir(String respRet) {
		vender();
		// respRet goes into the NS20 record written at closing.
		nfse.encerrarNFSePersistencia(respRet);
	}

	@Test
	public void configuracaoCriadaLidaEAlterada() {
		assertTrue(new File(Utils.fnDiretorioBase(ctx), "GSE_Framework.xml").isFile());
		assertEquals("2", Utils.pesquisarValor("NFSe\\tpAmb", 0, ctx));
		assertEquals("11222333000181", Utils.pesquisarValor("NFSe\\Prestador\\Cnpj", 0, ctx));
		// RespRetencao survives the rewrite of the file by another change
		Utils.RegAlterarValor("NFSe\\RespRetencao", "2", 0, ctx);
		Utils.RegAlterarValor("NFSe\\Cnae", "6201501", 0, ctx);
		assertEquals("2", Utils.pesquisarValor("NFSe\\RespRetencao", 0, ctx));
		// an existing file is kept, not replaced by the defaults
		nfse.GerarXmlAuxiliar();
		assertEquals("6201501", Utils.pesquisarValor("NFSe\\Cnae", 0, ctx));
	}

	@Test
	public void abrir() {
		assertEquals(1, nfse.abrirNFSePersistencia(tomador()));
		// Opening writes an NS00 record of name#value pairs joined by |.
		assertTrue(persistencia().startsWith("NS00*cpfCnpjEst#12345678901|razao#Joao da Silva|"));
		// State 1 means open; it becomes 2 after a sale and 5 after closing.
		assertEquals("1", estado());
	}

	@Test
	public void venderDoisServicos() {
		vender();
		assertEquals("2", estado());
		String texto = persistencia();
		assertTrue(texto, texto.contains("*disc#Limpeza, geral|valServ#100.00|"));
		assertTrue(texto, texto.contains("*disc#Pintura|valServ#50.00|"));
	}

	@Test
	public void encerrar() {
		emitir("1");
		assertTrue(persistencia().contains("NS20*respRet#1|"));
		assertEquals("5", estado());
	}

	@Test
	public void gerarXmlEnvio() {
		// respRet is left empty at closing, so RespRetencao comes from this configuration value.
		Utils.RegAlterarValor("NFSe\\RespRetencao", "2", 0, ctx);
		emitir("");
		String xml = nfse.gerarXmlEnvio();
		assertEquals(xml, Utils.fnLerArquivoTexto("EnvioWSNS.xml", ctx));
		// ValLiquido 141.35 = 150.00 - 2.50 retained ISS - 1.50 - 1.00 discounts - 0.65 - 3.00
		// from the first service's ninth and tenth fields. Discriminacao joins each description
		// and value with - and the services with !CHR13!.
		for (String parte : new String[] { "<CNPJ_prest>11222333000181</CNPJ_prest>",
				"<ValServicos>150.00</ValServicos>", "<ValISS>7.50</ValISS>", "<ValISSRetido>2.50</ValISSRetido>",
				"<ValDescCond>1.50</ValDescCond>", "<ValDescIncond>1.00</ValDescIncond>",
				"<ValLiquido>141.35</ValLiquido>", "<RespRetencao>2</RespRetencao>",
				"<Discriminacao>Limpeza, geral-100.00!CHR13!Pintura-50.00</Discriminacao>",
				"<TomaCPF>12345678901</TomaCPF>", "<TomaRazaoSocial>Joao da Silva</TomaRazaoSocial>" })
			assertTrue(parte, xml.contains(parte));
		// the next NFS-e starts from its own services only
		emitir("1");
		// 150.00 again rather than 300.00: the previous note's services don't carry over.
		assertTrue(nfse.gerarXmlEnvio().contains("<ValServicos>150.00</ValServicos>"));
		// a value that can't be read (a thousands separator) gives no XML, and the next one is whole
		nfse.abrirNFSePersistencia(tomador());
		nfse.venderNFCePersistencia(new String[] { "Reforma", "1.500,00", "0", "5.00", "2", "0", "0", "0", "0", "0",
				"0", "0", "0" });
		nfse.encerrarNFSePersistencia("");
		// -99: the thousands separator leaves 1.500,00 unreadable.
		codigo(-99, () -> nfse.gerarXmlEnvio());
		emitir("1");
		assertTrue(nfse.gerarXmlEnvio().contains("<ValServicos>150.00</ValServicos>"));
	}

	@Test
	public void recibo() {
		emitir("1");
		nfse.gerarXmlEnvio();
		// Built from the XML generated just before it.
		String recibo = nfse.gerarArquivoFormatado_Nfse().toString();
		for (String parte : new String[] { "Prestadora Ltda", "CNPJ-11222333000181", "Pintura", "50.00",
				"150.00", "141.35", "Razao Social: Joao da Silva", "Rua das Flores,10,Centro-SP" })
			assertTrue(parte, recibo.contains(parte));
	}

	@Test
	public void consultar() {
		// CHAVE queries by access key and takes the issuer CNPJ from the configuration. DATA turns
		// the ddMMyyyy dates into ISO form at 00:00:01.
		String xml = nfse.consultaNFSe("CHAVE", "", "", "", "35261211222333000181560010000000011000000019");
		assertTrue(xml, xml.contains("<ChaveAcesso>35261211222333000181560010000000011000000019</ChaveAcesso>"));
		assertTrue(xml, xml.contains("<CnpjEmissor>11222333000181</CnpjEmissor>"));
		xml = nfse.consultaNFSe("DATA", "01122026", "15122026", "", "");
		assertTrue(xml, xml.contains("<DataEmissaoInicial>2026-12-01T00:00:01</DataEmissaoInicial>"));
	}

	@Test
	public void retornoDoServico() {
		String[] msg = new String[1];
		// SitCodigo 100 gives 1. Any other code gives -1 and writes the code and description into
		// msg[0]; blank text also gives -1.
		assertEquals(1, nfse.fnVerificarRetornoWebServiceNFSe(
				"<Retorno><SitCodigo>100</SitCodigo><SitDescricao>Autorizada</SitDescricao></Retorno>", msg));
		assertEquals(-1, nfse.fnVerificarRetornoWebServiceNFSe(
				"<Retorno><SitCodigo>215</SitCodigo><SitDescricao>CNPJ do prestador invalido</SitDescricao></Retorno>",
				msg));
		assertEquals("SitCodigo: 215, SitDescricao: CNPJ do prestador invalido", msg[0]);
		assertEquals(-1, nfse.fnVerificarRetornoWebServiceNFSe(" ", msg));
		// a fault reply carries no SitCodigo
		assertEquals(-1, nfse.fnVerificarRetornoWebServiceNFSe("<Fault><faultstring>Servidor indisponivel</faultstring></Fault>", msg));
	}

	@Test
	public void estadoRecusaVendaSemAberturaEEncerramentoSemVenda() {
		String[] servico = { "Limpeza", "100.00", "0", "5.00", "2", "0", "0", "0", "0", "0", "0", "0", "0" };
		// -132: a sale with no NFS-e open.
		codigo(-132, () -> nfse.venderNFCePersistencia(servico));
		nfse.abrirNFSePersistencia(tomador());
		// -131: a second opening.
		codigo(-131, () -> nfse.abrirNFSePersistencia(tomador()));
		assertTrue(persistencia().startsWith("NS00*")); // the refused opening keeps the NFS-e open
		// -135: closing with no service sold; the state stays at 1.
		codigo(-135, () -> nfse.encerrarNFSePersistencia("1"));
		assertEquals("1", estado());
	}

	private static void codigo(int esperado, ThrowingRunnable passo) {
		assertEquals(esperado, assertThrows("aceito", TelleviaException.class, passo).getCode());
	}

	@Test
	public void campoForaDoTamanhoRecusado() {
		String[] elementos = tomador();
		elementos[7] = "355030"; // cMun has 7 digits
		recusar(elementos);
		elementos = tomador();
		elementos[4] = ""; // an address given without its number
		recusar(elementos);
		nfse.abrirNFSePersistencia(tomador());
		// issRetido 3 is refused with -99, and the open NFS-e stays at state 1.
		try {
			nfse.venderNFCePersistencia(new String[] { "Limpeza", "100.00", "0", "5.00", "3", "0", "0", "0", "0",
					"0", "0", "0", "0" });
			fail("issRetido 3 aceito");
		} catch (TelleviaException e) {
			assertEquals(-99, e.getCode());
		}
		assertEquals("1", estado());
	}

	private void recusar(String[] elementos) {
		try {
			nfse.abrirNFSePersistencia(elementos);
			fail("abertura aceita: " + String.join("|", elementos));
		} catch (TelleviaException e) {
			// A refused opening either names the invalid field in its message or carries code -99.
			assertTrue(e.getMessage(), e.getMessage().contains("invalido") || e.getCode() == -99);
		}
	}
}
