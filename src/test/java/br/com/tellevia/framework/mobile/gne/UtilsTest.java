/*
 * Checks Utils helpers on their own. It covers reading tagged persistence text, number formatting
 * that ignores the default locale, and receipt lines laid out to a column width. It also covers
 * round trips of protected values, reading and changing XML tags, and a QR code image that ZXing
 * must decode back to the same text. Robolectric supplies the Context for the case that writes a
 * file.
 */
package br.com.tellevia.framework.mobile.gne;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import java.io.File;
import java.util.Locale;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

	@Test
	public void encontraValorNoTextoDePersistencia() {
		// Processos gets empty bodies for the three methods it declares, so only its own
		// separarValorTag is exercised.
		Processos processos = new Processos() {
			public void verificaMaquina(Context context) {}
			public void substituirTag(String nomeTag, String valor, Context context) {}
			public void substituirTagCancela(String nomeTag, Context context) {}
		};
		// A record is "name#value" pairs, each ended by '|', after a "00*" prefix. A name that is
		// absent gives "", not null.
		String texto = "00*pszPrecoUnitario#10.50|pszQuantidade#2|pszTipoDescAcresc#D$|";
		assertEquals("2", processos.separarValorTag("pszQuantidade", texto));
		assertEquals("", processos.separarValorTag("pszDesconto", texto));

		// The null element is passed over. pszpICMS appears twice and the first match, 18.00, is
		// the one returned.
		String[] tags = { null, "pszvBC#100.00", "pszpICMS#18.00", "pszpICMS#7.00" };
		assertEquals("18.00", Utils.procurarTagPersistencia("pszpICMS", tags));
		assertEquals("", Utils.procurarTagPersistencia("pszvICMS", tags));
	}

	@Test
	public void formataComPontoDecimalEmQualquerIdioma() {
		Locale anterior = Locale.getDefault();
		// pt-BR writes decimals with a comma, so each result with a '.' shows that the formatting
		// does not follow the default locale.
		Locale.setDefault(new Locale("pt", "BR"));
		try {
			assertEquals("1234.50", Utils.fnFormatarValor("%.2f", 1234.5));
			assertEquals("007", Utils.fnFormatarValor("%03d", Integer.valueOf(7)));
			// 3.1 is padded to two decimals. In fnFormatarMoeda the first argument is the number
			// of decimals, so 2.5 becomes "2.5000". fnNormalizarDecimais trims and turns the comma
			// into a point.
			assertEquals("3.10", Utils.formatarValor(3.1));
			assertEquals("2.5000", Utils.fnFormatarMoeda(4, 2.5));
			assertEquals("12.5", Utils.fnNormalizarDecimais(" 12,5 "));
		} finally {
			// The locale is restored so that later tests in the same JVM see the one they started
			// with.
			Locale.setDefault(anterior);
		}
	}

	@Test
	public void espalhaCentralizaEQuebraLinhasDeImpressao() {
		StringBuffer sb = new StringBuffer();
		// The marker splits the line into a left part and a right part. After the newline, "TOTAL
		// R$" is 8 characters and "12.00" is 5, so 7 spaces fill the 20 columns.
		Utils.escreverPadrao("\nTOTAL R$" + Utils.D_ASTERISCO + "12.00", sb, 20);
		assertEquals("\nTOTAL R$       12.00", sb.toString());

		sb.setLength(0);
		// Text between two markers is centred: 11 - 5 = 6 spaces, 3 on each side.
		Utils.escreverPadrao(Utils.D_ASTERISCO + "DANFE" + Utils.D_ASTERISCO, sb, 11);
		assertEquals("   DANFE   ", sb.toString());

		sb.setLength(0);
		// Words wrap on spaces at 10 columns and the space at the break is dropped. "uma frase"
		// fits in 9, and "longa demais" at 12 is too wide, so it splits again.
		Utils.escreverPadrao("uma frase longa demais", sb, 10);
		assertEquals("uma frase\nlonga\ndemais", sb.toString());

		sb.setLength(0);
		// Each line is laid out on its own: "CNPJ" and "123" take 7 columns and 3 spaces fill the
		// rest. The trailing newline is kept.
		Utils.escreverPadrao("Loja\nCNPJ" + Utils.D_ASTERISCO + "123\n", sb, 10);
		assertEquals("Loja\nCNPJ   123\n", sb.toString());

		// printer commands are not cut nor trimmed
		String qr = Utils.montaQrCode("http://qr.example/?p=1 2", "M", "2");
		sb.setLength(0);
		Utils.escreverPadrao(qr, sb, 10);
		assertEquals(qr, sb.toString());

		sb.setLength(0);
		// The '*' fields of an item give a first line of code and description. The second line has
		// quantity, unit, "X" and unit price on the left and the total on the right: 16 + 4 spaces
		// + 4 = 24 columns.
		Utils.escrever("001*Arroz tipo 1*2.0000*UN*X*3.50*7.00", sb, 24, null);
		assertEquals("001 Arroz tipo 1\n2.0000 UN X 3.50    7.00\n", sb.toString());
	}

	@Test
	public void valorProtegidoVoltaIgualEXmlSeLeEAltera() {
		String validade = "15-12-2026 18:00:00";
		assertEquals(validade, Utils.descriptografarTag(Utils.criptografarTag(validade)));

		String xml = "<total><vNF>10.00</vNF><vTroco>0.00</vTroco></total>";
		// An absent tag gives "". fnAlterarValorTagXML changes only the content of the named tag.
		assertEquals("10.00", Utils.fnRetornarValorTagXML(xml, "vNF"));
		assertEquals("", Utils.fnRetornarValorTagXML(xml, "vDesc"));
		assertEquals("<total><vNF>12.00</vNF><vTroco>0.00</vTroco></total>", Utils.fnAlterarValorTagXML(xml, "vNF", "12.00"));
	}

	@Test
	public void geraQrCodeEmBmpLegivel() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		String url = "https://nfce.example/qrcode?p=35261200000000000000650010000000011000000010|2|1";
		// A 250 x 250 BMP is written under fnDiretorioBase and read back. Its pixels go to ZXing,
		// which must return the URL unchanged, '|' characters included.
		new Utils().fnGerarQrCode(url, "QRCODEDASCOM.bmp", 250, 250, ctx);

		Bitmap bmp = BitmapFactory.decodeFile(new File(Utils.fnDiretorioBase(ctx), "QRCODEDASCOM.bmp").getPath());
		int[] pixels = new int[250 * 250];
		bmp.getPixels(pixels, 0, 250, 0, 0, 250, 250);
		BinaryBitmap imagem = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(250, 250, pixels)));
		assertEquals(url, new QRCodeReader().decode(imagem).getText());
	}
}
