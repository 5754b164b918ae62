/*
 * Drives the barcode scanner under Robolectric with one shadowed back camera. The tests check the
 * views the scanner adds to a FrameLayout, feed synthetic NV21 preview frames holding
 * ZXing-rendered codes, and wait on the main looper for the result Message. The caller's Handler
 * copies each incoming Message into recebidas, which esperar drains in arrival order. Further
 * cases cover reconfiguration restarting the camera, the timeout notice, a camera that fails to
 * open, and refused configuration strings, seen as null or -1 returns or as a thrown
 * TelleviaScanException.
 */
package br.com.tellevia.framework.mobile.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.TextView;
import br.com.tellevia.framework.mobile.camera.dependencies.ViewfinderView;
import br.com.tellevia.framework.mobile.camera.dependencies.camera.CameraManager;
import br.com.tellevia.framework.mobile.exception.TelleviaScanException;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;
import com.google.zxing.qrcode.QRCodeWriter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

/**
 * android.hardware.Camera is a deprecated API, and the tests reach the scanner's camera through
 * it.
 */
@SuppressWarnings("deprecation")
@RunWith(RobolectricTestRunner.class)
public class TelleviaScannerTest {
	private Activity act;
	private FrameLayout tela;
	private final List<Message> recebidas = new ArrayList<>();
	/**
	 * Message.obtain(m) copies the message because the looper recycles the original after
	 * dispatch. Storing m itself would leave later asserts reading a cleared message.
	 */
	private final Handler chamador = new Handler(Looper.getMainLooper(), m -> recebidas.add(Message.obtain(m)));

	@Before
	public void preparar() {
		// Clearing first makes the camera list exactly this one back camera with id 0, even when
		// preparar runs a second time inside a test.
		Camera.CameraInfo traseira = new Camera.CameraInfo();
		traseira.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.clearCameraInfo();
		ShadowCamera.addCameraInfo(0, traseira);
		// setup() takes the activity through create, start and resume, so the scanner attaches to
		// a visible activity.
		act = Robolectric.buildActivity(Activity.class).setup().get();
		tela = new FrameLayout(act);
		act.setContentView(tela);
	}

	private static Camera cameraAberta() {
		// Reads the private camera field of the CameraManager singleton by reflection, reaching
		// the very Camera the scanner opened so its shadow can be inspected.
		return ReflectionHelpers.getField(CameraManager.get(), "camera");
	}

	/** An NV21 preview frame of the camera's default 640x480 size with the code in its middle. */
	private static byte[] quadro(BitMatrix codigo) {
		// NV21 holds a full-size luminance plane followed by a half-size interleaved chroma plane,
		// so 640x480 needs 640*480*3/2 = 460800 bytes.
		byte[] nv21 = new byte[640 * 480 * 3 / 2];
		// Filling with 255 gives a white background in the luminance plane.
		Arrays.fill(nv21, (byte) 255);
		// Centring a 300x300 QR gives x0 = 170 and y0 = 90. Dark modules are written as 0, and
		// only into the luminance plane.
		int x0 = (640 - codigo.getWidth()) / 2, y0 = (480 - codigo.getHeight()) / 2;
		for (int y = 0; y < codigo.getHeight(); y++)
			for (int x = 0; x < codigo.getWidth(); x++)
				if (codigo.get(x, y))
					nv21[(y0 + y) * 640 + x0 + x] = 0;
		return nv21;
	}

	/** Runs the main looper until the decoding thread's answer has reached the caller's Handler. */
	private Message esperar() throws InterruptedException {
		// A 10-second deadline bounds the wait. Each pass sleeps 5 ms so the decoding thread can
		// post, then idles the paused main looper to deliver whatever was posted.
		long fim = System.currentTimeMillis() + 10000;
		while (recebidas.isEmpty() && System.currentTimeMillis() < fim) {
			Thread.sleep(5);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Fails with a message instead of returning null when nothing arrived.
		assertFalse("nada chegou ao Handler", recebidas.isEmpty());
		return recebidas.remove(0);
	}

	@Test
	public void inicializarPoeOScannerNoFrameLayout() {
		assertNotNull(TelleviaScanner.inicializar(act, tela));
		// Each call appends the scanner's views, so three calls leave nine children. The last
		// call's views sit at indexes 6, 7 and 8: surface, viewfinder, text.
		assertNotNull(TelleviaScanner.inicializar(act, tela, "CAIXA"));
		assertNotNull(TelleviaScanner.inicializar(act, tela, "CAIXA", "@SCAN(TIPOCODIGO=[QR_CODE];TIMEOUTLEITURA=500)"));
		assertEquals(9, tela.getChildCount());
		assertTrue(tela.getChildAt(6) instanceof SurfaceView);
		assertTrue(tela.getChildAt(7) instanceof ViewfinderView);
		assertTrue(tela.getChildAt(8) instanceof TextView);
	}

	@Test
	public void leQrCodeEEan13DosQuadrosDaCamera() throws Exception {
		TelleviaScanner scanner = TelleviaScanner.inicializar(act, tela, "CAIXA",
				"@SCAN(TIPOCODIGO=[QR_CODE, EAN_13];COPYTOCLIPBOARD=true)");
		// A return of 0 means the read started, and by now the camera is open and previewing.
		assertEquals(0, scanner.lerCodigoDeBarrasAssincrono(chamador));
		Camera camera = cameraAberta();
		assertTrue(shadowOf(camera).isPreviewing());

		String url = "https://nfce.fazenda.exemplo/qrcode?p=35170112345678000195650010000000011000000015|2|1";
		// One 300x300 QR image placed in a 640x480 frame is handed to the preview callback as if
		// the camera had produced it.
		shadowOf(camera).invokePreviewCallback(quadro(new QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, 300, 300)));
		Message lido = esperar();
		assertEquals(TelleviaDecoder.CODIGO_LIDO, lido.what);
		assertEquals(url, lido.obj);
		assertEquals("QR_CODE", lido.getData().getString(TelleviaDecoder.TIPO_CODIGO));
		ClipboardManager clip = (ClipboardManager) act.getSystemService(Context.CLIPBOARD_SERVICE);
		// COPYTOCLIPBOARD=true also puts the decoded text on the primary clip.
		assertEquals(url, clip.getPrimaryClip().getItemAt(0).getText().toString());

		// after the pause the same read goes on with the next frame
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TelleviaDecoder.PAUSA_APOS_LEITURA));
		// EAN13Writer takes the 12 data digits and adds the check digit. Here 7+9+2+4+6+8 = 36
		// plus 3×(8+1+3+5+7+9) = 99 gives 135, so the check digit is 5 and the read returns 13
		// digits.
		shadowOf(camera).invokePreviewCallback(quadro(new EAN13Writer().encode("789123456789", BarcodeFormat.EAN_13, 400, 150)));
		lido = esperar();
		assertEquals("7891234567895", lido.obj);
		assertEquals("EAN_13", lido.getData().getString(TelleviaDecoder.TIPO_CODIGO));

		// finalizarLeitura returns 0 and releases the camera.
		assertEquals(0, scanner.finalizarLeitura());
		assertTrue(shadowOf(camera).isReleased());
	}

	@Test
	public void reconfigurarReiniciaALeituraEOTempoEsgotadoEAvisado() {
		// An empty configuration string is accepted.
		TelleviaScanner scanner = TelleviaScanner.inicializar(act, tela, "CAIXA", "");
		assertEquals(0, scanner.lerCodigoDeBarrasAssincrono(chamador));
		Camera primeira = cameraAberta();
		// Reconfiguring during a read releases the open camera and opens a new one, so
		// cameraAberta now returns a different object.
		assertEquals(0, scanner.confParametros("@SCAN(TIMEOUTLEITURA=300)"));
		assertTrue(shadowOf(primeira).isReleased());
		Camera segunda = cameraAberta();
		assertFalse(shadowOf(segunda).isReleased());

		// idleFor advances the looper clock. At 299 ms nothing has fired; at exactly 300 ms
		// TEMPO_ESGOTADO arrives and the second camera is released.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(299));
		assertTrue(recebidas.isEmpty());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		assertEquals(1, recebidas.size());
		assertEquals(TelleviaDecoder.TEMPO_ESGOTADO, recebidas.get(0).what);
		assertTrue(shadowOf(segunda).isReleased());
		// a new read opens the camera again
		assertEquals(0, scanner.lerCodigoDeBarrasAssincrono(chamador));
		assertFalse(shadowOf(cameraAberta()).isReleased());
	}

	@Test
	public void cameraQueNaoAbreDeixaANovaLeituraTentarDeNovo() {
		TelleviaScanner scanner = TelleviaScanner.inicializar(act, tela, "CAIXA", "");
		// With no camera info the open fails, and the call returns -1 instead of throwing.
		ShadowCamera.clearCameraInfo(); // no camera to open
		assertEquals(-1, scanner.lerCodigoDeBarrasAssincrono(chamador));
		preparar(); // the back camera is there again
		// The failed attempt leaves nothing that blocks a second try once a camera exists.
		assertEquals(0, scanner.lerCodigoDeBarrasAssincrono(chamador));
		assertTrue(shadowOf(cameraAberta()).isPreviewing());
	}

	@Test
	public void configuracaoMalFormadaERecusada() {
		// Each malformed string makes inicializar return null: a missing leading @, a timeout of
		// 0, or an empty entry between commas.
		assertNull(TelleviaScanner.inicializar(act, tela, "CAIXA", "SCAN(TIMEOUTLEITURA=1)"));
		assertNull(TelleviaScanner.inicializar(act, tela, "CAIXA", "@SCAN(TIMEOUTLEITURA=0)"));
		assertNull(TelleviaScanner.inicializar(act, tela, "CAIXA", "@SCAN(TIPOCODIGO=[QR_CODE,,EAN_13])"));
		try {
			// With TRATAEXCECAO=true in the same string, the bad code type QR surfaces as
			// TelleviaScanException rather than a null return.
			TelleviaScanner.inicializar(act, tela, "CAIXA", "@SCAN(TRATAEXCECAO=true;TIPOCODIGO=[QR])");
			fail();
		} catch (TelleviaScanException esperada) {
		}

		TelleviaScanner scanner = TelleviaScanner.inicializar(act, tela, "CAIXA", "");
		// confParametros reports a bad value, negative or empty, as -1.
		assertEquals(-1, scanner.confParametros("@SCAN(IDBEEPCODE=-1)"));
		assertEquals(-1, scanner.confParametros("@SCAN(TIMEOUTLEITURA=)"));
		// Once TRATAEXCECAO=true is accepted, the unknown key TIMEOUT throws instead of returning
		// -1.
		assertEquals(0, scanner.confParametros("@SCAN(TRATAEXCECAO=true)"));
		try {
			scanner.confParametros("@SCAN(TIMEOUT=5)");
			fail();
		} catch (TelleviaScanException esperada) {
		}
	}
}
