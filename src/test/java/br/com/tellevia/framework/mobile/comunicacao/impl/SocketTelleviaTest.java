/*
 * Checks the socket transport against a one-connection ServerSocket on 127.0.0.1. The server reads
 * the sent text, answers with two status bytes, and holds the connection open while the client
 * reads them. Other cases cover constructor validation, which rejects a missing HOST and a
 * serial-only key, and the log origin each transport derives from its NOME parameter.
 */
package br.com.tellevia.framework.mobile.comunicacao.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import br.com.tellevia.framework.mobile.exception.TelleviaComunicacaoException;
import br.com.tellevia.framework.mobile.log.TelleviaLogger;
import br.com.tellevia.framework.mobile.log.listeners.ITraceListener;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SocketTelleviaTest {
	private static final String CUPOM = "CUPOM FISCAL\nCafé expresso 1 x 4,50\nTOTAL R$ 4,50";

	@Test
	public void enviaCupomELeStatusDaImpressora() throws Exception {
		// escreverDados appends a newline, so the server reads exactly these bytes; readFully
		// blocks until that many have arrived.
		byte[] esperado = (CUPOM + "\n").getBytes(StandardCharsets.ISO_8859_1);
		// Port 0 lets the system choose a free port, read back with getLocalPort. A backlog of 1
		// is enough for the single client.
		try (ServerSocket servidor = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			// accept gives up after 10 s, so a client that never connects fails the future instead
			// of hanging the test.
			servidor.setSoTimeout(10000);
			// The server runs on another thread because the test thread is the client.
			CompletableFuture<byte[]> recebido = CompletableFuture.supplyAsync(() -> {
				try (Socket cliente = servidor.accept()) {
					byte[] dados = new byte[esperado.length];
					new DataInputStream(cliente.getInputStream()).readFully(dados);
					OutputStream saida = cliente.getOutputStream();
					saida.write(new byte[] {0x12, (byte) 0x90});
					saida.flush();
					// Keeping the socket open for 1.5 s, beyond the 1000 ms TIMEOUT, gives
					// lerDados time to read the status before the server closes.
					Thread.sleep(1500);
					return dados;
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});

			Map<String, String> parametros = new HashMap<>();
			parametros.put("HOST", "127.0.0.1");
			parametros.put("PORT", String.valueOf(servidor.getLocalPort()));
			parametros.put("TIPO", "SOCKET");
			SocketTellevia socket = new SocketTellevia(RuntimeEnvironment.getApplication(), parametros);
			// TIMEOUT set after construction reads back unchanged, and CHARSET is ISO-8859-1
			// without ever being given.
			socket.setParameter("TIMEOUT", "1000");
			assertEquals("1000", socket.getParameter("TIMEOUT"));
			assertEquals("ISO-8859-1", socket.getParameter("CHARSET"));

			socket.iniciar();
			assertTrue(socket.escreverDados(CUPOM));
			// A four-char buffer receives only two bytes and lerDados still returns true, so a
			// short reply counts as a successful read.
			char[] status = new char[4];
			assertTrue(socket.lerDados(status));
			socket.fechar();

			// The server's bytes are checked after fechar, waiting up to 10 s for the future.
			assertArrayEquals(esperado, recebido.get(10, TimeUnit.SECONDS));
			assertEquals(0x12, status[0]);
			assertEquals(0x90, status[1]);
		}
	}

	@Test
	public void recusaParametroObrigatorioAusenteEChaveDesconhecida() {
		Map<String, String> parametros = new HashMap<>();
		// With only PORT given, the first failure must name HOST.
		parametros.put("PORT", "9100");
		try {
			new SocketTellevia(RuntimeEnvironment.getApplication(), parametros);
			fail("sem HOST");
		} catch (TelleviaComunicacaoException e) {
			assertTrue(e.getMessage().contains("HOST"));
		}
		parametros.put("HOST", "127.0.0.1");
		// VELOCIDADE is a serial key, and the socket constructor refuses it by name.
		parametros.put("VELOCIDADE", "9600");
		try {
			new SocketTellevia(RuntimeEnvironment.getApplication(), parametros);
			fail("chave de serial");
		} catch (TelleviaComunicacaoException e) {
			assertTrue(e.getMessage().contains("VELOCIDADE"));
		}
	}

	@Test
	public void registraLogComONomeDaConexaoDoSocketEDoUsb() throws Exception {
		// Origins may arrive after the constructors return, which is why the loop below polls. The
		// set is concurrent so it can be filled from another thread.
		Set<String> origens = ConcurrentHashMap.newKeySet();
		ITraceListener ouvinte = new ITraceListener() {
			@Override
			public boolean check(int level, String origem) {
				// Accepting every level and origin lets every trace reach traceOcurred.
				return true;
			}

			@Override
			public void traceOcurred(int level, String origem, String logMessage, Date date) {
				origens.add(String.valueOf(origem));
			}
		};
		TelleviaLogger logger = TelleviaLogger.getReference();
		logger.addTraceListener(ouvinte);
		logger.setActive(true);
		try {
			Map<String, String> parametros = new HashMap<>();
			// The ## prefix is dropped and the transport type prepended, so ##CAIXA1 becomes
			// SOCKET_CAIXA1.
			parametros.put("NOME", "##CAIXA1");
			parametros.put("HOST", "127.0.0.1");
			parametros.put("PORT", "9100");
			SocketTellevia socket = new SocketTellevia(RuntimeEnvironment.getApplication(), parametros);
			assertEquals("SOCKET_CAIXA1", socket.getParameter("NOME"));
			// The USB constructor logs too, and ##CAIXA2 becomes USB_CAIXA2.
			new UsbTellevia(RuntimeEnvironment.getApplication(), Map.of("NOME", "##CAIXA2"));
			// Waits up to 100 × 50 ms = 5 s for both origins.
			for (int espera = 0; espera < 100 && origens.size() < 2; espera++)
				Thread.sleep(50);
			assertEquals(Set.of("SOCKET_CAIXA1", "USB_CAIXA2"), origens);
		} finally {
			// The logger is a shared singleton, so it is switched off and emptied even when an
			// assert fails.
			logger.setActive(false);
			logger.removeAllTraceListeners();
		}
	}
}
