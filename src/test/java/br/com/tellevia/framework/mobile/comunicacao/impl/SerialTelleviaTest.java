/*
 * Exercises the serial transport with each TIPOSERIAL value against device classes that record
 * what is written. The D2xx device also replays queued bytes, SerialPort keeps what went to each
 * device file, and JBInterface keeps printed output and QR paths. parametros builds the minimum
 * valid map, which each test extends or breaks. Only the first type can read; the other two must
 * refuse lerDados with a "nao suportado" error.
 */
package br.com.tellevia.framework.mobile.comunicacao.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android_serialport_api.SerialPort;
import br.com.tellevia.framework.mobile.exception.TelleviaComunicacaoException;
import br.com.tellevia.framework.mobile.gne.imp.Nonus;
import com.example.printer_demo_58mm.JBInterface;
import com.ftdi.j2xx.D2xxManager;
import com.ftdi.j2xx.FT_Device;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SerialTelleviaTest {
	/**
	 * The é lies outside ASCII, so the byte comparison checks that text is sent as ISO-8859-1 (one
	 * byte 0xE9) and not UTF-8.
	 */
	private static final String CUPOM = "CUPOM FISCAL\nCafé expresso 1 x 4,50\nTOTAL R$ 4,50";

	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * PORTA, VELOCIDADE and TIPOSERIAL are the keys every case needs. Removing or spoiling one
	 * makes the constructor throw.
	 */
	private static Map<String, String> parametros(String tipoSerial) {
		Map<String, String> parametros = new HashMap<>();
		parametros.put("TIPOSERIAL", tipoSerial);
		parametros.put("PORTA", "0");
		parametros.put("VELOCIDADE", "9600");
		return parametros;
	}

	private static void assertLeituraRecusada(SerialTellevia serial) {
		try {
			serial.lerDados(new char[2]);
			fail("so o tipo TELLEVIA le dados");
		} catch (TelleviaComunicacaoException e) {
			assertTrue(e.getMessage().contains("nao suportado"));
		}
	}

	@Test
	public void enviaCupomELeStatusPelaFtdi() {
		FT_Device impressora = new FT_Device();
		// Attaching the device makes it visible to the transport, and the finally block detaches
		// it so later tests do not find it.
		D2xxManager.getInstance(context).attach(impressora);
		try {
			Map<String, String> parametros = parametros("TELLEVIA");
			parametros.put("PARIDADE", "EVEN");
			parametros.put("CONTROLEFLUXO", "RTSCTS");
			parametros.put("TIMEOUT", "1000");
			SerialTellevia serial = new SerialTellevia(context, parametros);
			assertEquals("EVEN", serial.getParameter("PARIDADE"));
			assertEquals("RTSCTS", serial.getParameter("CONTROLEFLUXO"));
			// DATABIT was never given and reads back as 8, a default filled in by the constructor.
			assertEquals("8", serial.getParameter("DATABIT"));

			serial.iniciar();
			assertTrue(serial.escreverDados(CUPOM));
			assertArrayEquals(CUPOM.getBytes(StandardCharsets.ISO_8859_1), impressora.written());

			char[] status = new char[2];
			// With nothing queued, lerDados returns false. Once two bytes are queued, it fills
			// both chars.
			assertFalse(serial.lerDados(status));
			impressora.queue(new byte[] {0x12, (byte) 0x90});
			assertTrue(serial.lerDados(status));
			assertEquals(0x12, status[0]);
			assertEquals(0x90, status[1]);

			serial.fechar();
			// fechar closes the device itself.
			assertFalse(impressora.isOpen());
		} finally {
			D2xxManager.getInstance(context).detach(impressora);
		}
	}

	@Test
	public void enviaCupomEQrCodePelaNonus() throws Exception {
		SerialTellevia serial = new SerialTellevia(context, parametros("NONUS"));
		serial.iniciar();
		serial.escreverDados("CUPOM\n________________________________\nTOTAL");
		String qr = "https://nfce.exemplo/qr?p=1";
		new Nonus(context).gerarQrCode(qr, null); // the layout keeps the command; the transport sends it
		serial.escreverQrCode(qr);
		assertLeituraRecusada(serial);
		serial.fechar();

		// The expected stream is "CUPOM\n", then the underscore line turned into a four-byte
		// header plus 384 bytes of 4, then "TOTAL\n". After that come a line feed, a fixed header,
		// the URL length 27 as one byte followed by 0, and the URL bytes.
		ByteArrayOutputStream esperado = new ByteArrayOutputStream();
		esperado.write("CUPOM\n".getBytes(StandardCharsets.US_ASCII));
		esperado.write(new byte[] {27, 75, (byte) 128, 1});
		byte[] linha = new byte[384];
		Arrays.fill(linha, (byte) 4);
		esperado.write(linha);
		esperado.write("TOTAL\n".getBytes(StandardCharsets.US_ASCII));
		esperado.write(new byte[] {10, 27, 109, 19, (byte) qr.length(), 0});
		esperado.write(qr.getBytes(StandardCharsets.US_ASCII));
		// PORTA 0 ends up written to /dev/ttyS1.
		assertArrayEquals(esperado.toByteArray(), SerialPort.written(new File("/dev/ttyS1")));
	}

	@Test
	public void enviaCupomEQrCodePelaDascom() throws Exception {
		SerialTellevia serial = new SerialTellevia(context, parametros("DASCOM"));
		serial.iniciar();
		assertTrue(serial.isConnected());
		assertTrue(serial.escreverDados(CUPOM));
		// For this type, escreverQrCode gets a bitmap file path, which is recorded as given.
		serial.escreverQrCode("/sdcard/QRCODEDASCOM.bmp");
		assertLeituraRecusada(serial);

		// Text goes out in ISO-8859-1 through JBInterface's output stream.
		assertEquals(CUPOM, ((ByteArrayOutputStream) JBInterface.getOutput()).toString("ISO-8859-1"));
		assertEquals(List.of("/sdcard/QRCODEDASCOM.bmp"), JBInterface.qrCodes);
	}

	@Test
	public void recusaParametroObrigatorioAusenteOuInvalido() {
		// Each case gives a key, a value to set (null removes the key), and the text the error
		// must contain. A missing PORTA is reported as PORT, 4800 is refused as a speed, and the
		// unknown key BAUD is itself refused.
		String[][] casos = {{"PORTA", null, "PORT"}, {"VELOCIDADE", "4800", "VELOCIDADE"},
				{"TIPOSERIAL", "USB", "TIPOSERIAL"}, {"BAUD", "9600", "BAUD"}};
		for (String[] caso : casos) {
			// A fresh map per case leaves exactly one thing wrong at a time.
			Map<String, String> parametros = parametros("TELLEVIA");
			if (caso[1] == null)
				parametros.remove(caso[0]);
			else
				parametros.put(caso[0], caso[1]);
			try {
				new SerialTellevia(context, parametros);
				fail(caso[0]);
			} catch (TelleviaComunicacaoException e) {
				assertTrue(e.getMessage(), e.getMessage().contains(caso[2]));
			}
		}
	}
}
