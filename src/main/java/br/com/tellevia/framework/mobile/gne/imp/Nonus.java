/*
 * Writes the QR data as a '*'-separated list of decimal byte values to a file in the base
 * directory and leaves pFrase untouched. This is why a null pFrase is accepted. Each call
 * overwrites the previous file, so only the latest QR code is kept.
 */
package br.com.tellevia.framework.mobile.gne.imp;

import android.content.Context;

import br.com.tellevia.framework.mobile.exception.TelleviaException;
import br.com.tellevia.framework.mobile.gne.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * NONUS, the terminal's 58 mm printer laid out as Datec_250: 32 columns, and a divider of 32
 * underscores, which the serial transport (TIPOSERIAL=NONUS) prints as a graphic rule. The QR code
 * is not part of the text: the layouts call gerarQrCode(texto, null), and the transport's
 * escreverQrCode sends the bytes kept here in ComandoQRCodeNonus.txt.
 */
public class Nonus extends Datec_250 {

	/**
	 * Kept only to find the base directory when the command file is written.
	 */
	private final Context context;

	public Nonus(Context pContext) {
		super(pContext);
		context = pContext;
	}

	@Override
	public void gerarQrCode(String pTexto, StringBuffer pFrase) {
		// length of the data as low and high byte, then the data, one '*' between bytes
		byte[] dados = pTexto.getBytes(StandardCharsets.ISO_8859_1);
		// Example: 300 bytes give the prefix 44*1, since 300 & 0xff = 44 and 300 >> 8 = 1. Each
		// byte then follows as an unsigned value 0 to 255.
		StringBuilder comando = new StringBuilder((dados.length & 0xff) + "*" + (dados.length >> 8));
		for (byte dado : dados) {
			comando.append("*").append(dado & 0xff);
		}
		File arquivo = new File(Utils.fnDiretorioBase(context), "ComandoQRCodeNonus.txt");
		try (FileOutputStream saida = new FileOutputStream(arquivo)) {
			saida.write(comando.toString().getBytes(StandardCharsets.ISO_8859_1));
		} catch (IOException e) {
			// The IOException is rethrown as TelleviaException with code -1, so callers see the
			// framework's own exception type.
			throw new TelleviaException(-1, "Nao foi possivel gravar o comando do QR Code: " + e.getMessage());
		}
	}
}
