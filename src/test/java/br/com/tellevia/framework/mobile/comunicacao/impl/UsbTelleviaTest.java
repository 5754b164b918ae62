/*
 * Tests the USB transport against a UsbDevice added to Robolectric's UsbManager, with a shadow
 * connection that records OUT bulk transfers and answers IN transfers from a queue. conectar
 * describes a device with a control interface and a data interface holding one bulk OUT and one
 * bulk IN endpoint, with or without permission. The cases cover a write and status read, a long
 * write, a device without permission, and a device the transport does not accept.
 */
package br.com.tellevia.framework.mobile.comunicacao.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import br.com.tellevia.framework.mobile.exception.TelleviaComunicacaoException;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

/**
 * The shadow replaces bulkTransfer on every UsbDeviceConnection in these tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbTelleviaTest.ShadowImpressoraUsb.class)
public class UsbTelleviaTest {
	private static final String CUPOM = "CUPOM FISCAL\nCafé expresso 1 x 4,50\nTOTAL R$ 4,50";

	/**
	 * Robolectric's own shadow sends every bulk transfer, reads included, to one outgoing pipe; this
	 * one keeps what goes out and answers an IN transfer with the bytes the test queued.
	 */
	@Implements(UsbDeviceConnection.class)
	public static class ShadowImpressoraUsb extends ShadowUsbDeviceConnection {
		/**
		 * These are static, so the shadow the transport uses and the test share the same buffers;
		 * limpar resets them before each test.
		 */
		static final ByteArrayOutputStream recebido = new ByteArrayOutputStream();
		static final ArrayDeque<Byte> resposta = new ArrayDeque<>();

		@Implementation
		protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
			// Endpoint 0x01 has the direction bit clear and 0x82 has it set, which is how this
			// branch tells writes from reads.
			if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
				recebido.write(buffer, 0, length);
				return length;
			}
			int lidos = 0;
			// Hands out at most length queued bytes. With an empty queue it returns -1, the value
			// Android gives for a failed or timed-out transfer.
			while (lidos < length && !resposta.isEmpty())
				buffer[lidos++] = resposta.poll();
			return lidos > 0 ? lidos : -1;
		}
	}

	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void limpar() {
		ShadowImpressoraUsb.recebido.reset();
		ShadowImpressoraUsb.resposta.clear();
	}

	private void conectar(int vendorId, int productId) {
		conectar(vendorId, productId, true);
	}

	private void conectar(int vendorId, int productId, boolean permitido) {
		// Interface 0 holds only an interrupt endpoint, so both bulk endpoints the transport
		// writes to and reads from are on interface 1.
		UsbInterface controle = new UsbInterface(0, 0, "controle", UsbConstants.USB_CLASS_COMM, 0, 0);
		controle.setEndpoints(new UsbEndpoint[] {new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 10)});
		UsbInterface dados = new UsbInterface(1, 0, "dados", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
		dados.setEndpoints(new UsbEndpoint[] {
				new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
				new UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
		UsbConfiguration configuracao = new UsbConfiguration(1, "impressora", 0, 50);
		configuracao.setInterfaces(new UsbInterface[] {controle, dados});
		// The path, strings and trailing flags are fixed; only vendorId and productId vary between
		// tests.
		UsbDevice impressora = new UsbDevice.Builder("/dev/bus/usb/001/002", vendorId, productId, 0, 0, 0,
				"Tellevia", "Impressora", "1.0", new UsbConfiguration[] {configuracao}, null,
				false, false, false, false, false).build(new IUsbSerialReader.Default());
		// The boolean decides whether permission to the device is already granted.
		shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(impressora, permitido);
	}

	@Test
	public void enviaCupomELeStatusDaImpressora() {
		// Vendor 9144 with product 5 is the pair the transport accepts; product 6 of the same
		// vendor is refused below.
		conectar(9144, 5);
		Map<String, String> parametros = new HashMap<>();
		parametros.put("TIMEOUT", "1500");
		parametros.put("TIPO", "USB");
		UsbTellevia usb = new UsbTellevia(context, parametros);
		assertEquals("1500", usb.getParameter("TIMEOUT"));
		// No HOST or PORT is needed, and HOST reads back as null.
		assertNull(usb.getParameter("HOST"));

		usb.iniciar();
		assertTrue(usb.isConnected());
		assertTrue(usb.escreverDados(CUPOM));
		assertEquals(CUPOM, new String(ShadowImpressoraUsb.recebido.toByteArray(), StandardCharsets.ISO_8859_1));

		char[] status = new char[2];
		// Before any byte is queued, the IN transfer returns -1 and lerDados returns false.
		assertFalse(usb.lerDados(status));
		ShadowImpressoraUsb.resposta.add((byte) 0x12);
		ShadowImpressoraUsb.resposta.add((byte) 0x90);
		assertTrue(usb.lerDados(status));
		assertEquals(0x12, status[0]);
		assertEquals(0x90, status[1]);

		ShadowImpressoraUsb.recebido.reset();
		// 30000 bytes is far above the 64-byte packet size, and this checks that the whole text
		// arrives intact and in order.
		String longo = "X".repeat(30000);
		assertTrue(usb.escreverDados(longo));
		assertEquals(longo, new String(ShadowImpressoraUsb.recebido.toByteArray(), StandardCharsets.ISO_8859_1));

		usb.fechar();
		assertFalse(usb.isConnected());
	}

	@Test
	public void semPermissaoPedeENaoAbre() {
		conectar(9144, 5, false);
		UsbTellevia usb = new UsbTellevia(context, new HashMap<>());
		try {
			usb.iniciar();
			fail("aberto sem permissao");
		} catch (TelleviaComunicacaoException e) {
			assertTrue(e.getMessage().contains("pendente"));
		}
		// A refused open leaves the transport unconnected.
		assertFalse(usb.isConnected());
	}

	@Test
	public void recusaDispositivoDeOutroFabricante() {
		// The same vendor with product 6 gives no matching device, so iniciar fails with "Nao
		// existem dispositivos".
		conectar(9144, 6);
		UsbTellevia usb = new UsbTellevia(context, new HashMap<>());
		try {
			usb.iniciar();
			fail("produto 6 da Tellevia nao e impressora");
		} catch (TelleviaComunicacaoException e) {
			assertTrue(e.getMessage().contains("Nao existem dispositivos"));
		}
	}
}
