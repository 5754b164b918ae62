/*
 * Runs one whole NFC-e sale through NFCe in the order the calls need: the default settings first,
 * then the emitter keys written over them. Next come opening, items, totals, payment and closing,
 * then the XML to send. The receipt is built last from EnvioWS.xml. Nothing is asserted; the XML
 * and the 48-column receipt are only printed.
 */
package br.com.tellevia.framework.mobile.exemplo;

import android.content.Context;

import br.com.tellevia.framework.mobile.gne.Utils;
import br.com.tellevia.framework.mobile.gne.nfce.NFCe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's example: the calling app's part of one NFC-e sale, under Robolectric.
 * Run it with: mvn -B -q test -Dtest=ExemploVendaNFCe
 */
@RunWith(RobolectricTestRunner.class)
public class ExemploVendaNFCe {

	@Test
	public void vender() {
		Context context = RuntimeEnvironment.getApplication();

		// configuration: the default file, then the emitter
		NFCe nfce = new NFCe(context);
		// This must run before the RegAlterarValor calls below, because they change values in the
		// settings it writes.
		nfce.GerarXmlAuxiliar();
		Utils.RegAlterarValor("EMIT\\CNPJ", "12345678000195", 1, context);
		Utils.RegAlterarValor("EMIT\\xNome", "Padaria Exemplo Ltda", 1, context);
		Utils.RegAlterarValor("CONFIGURACAO\\Token", "CSC123", 1, context);

		// one sale of two items: open, sell, totalise, pay, close
		nfce.fnAbrirNFCePersistencia(new String[]{"12345678909", "Maria", "", "", "", "", "", "", ""});
		// The ICMS00 setting applies to the item sold next. fnConfigIcms40 below switches the tax
		// for the item after it.
		nfce.fnConfImposto("ICMS00", "0;00;3;;18,00;;;");
		nfce.fnVenderCompletoNFCePersistencia("T18.00", "2", "10.00", "D$", "0.00", "001", "22021000", "5102", "UN", "AGUA", "");
		nfce.fnConfigIcms40(new String[]{"0", "40", "", ""});
		nfce.fnVenderCompletoNFCePersistencia("I", "1", "5.50", "D$", "0.00", "002", "19059090", "5102", "UN", "PAO", "");
		nfce.fnTotalizarNFCePersistencia(new String[]{"D$", "0.00"});
		// 30.00 is paid against a total of 2 x 10.00 + 5.50 = 25.50, which leaves 4.50 of change
		// on the receipt.
		nfce.fnPagarNFCePersistencia(new String[]{"01", "30.00"});
		nfce.fnEncerrarNFCePersistencia("Volte sempre");

		// the XML to send, and its DANFE for a 48-column printer
		String xml = nfce.fnGerarXMLEnvio(1);
		StringBuffer danfe = new StringBuffer();
		// "OFFLINE" prints without a web service reply. TELLEVIA is a 48-column model.
		nfce.gerarArquivoFormatado_Nfce("EnvioWS.xml", "OFFLINE", danfe, "TELLEVIA", "", 1); // 1: first print, not a reprint

		System.out.println("=== XML ===");
		System.out.println(xml);
		System.out.println("=== DANFE ===");
		System.out.println(danfe);
	}
}
