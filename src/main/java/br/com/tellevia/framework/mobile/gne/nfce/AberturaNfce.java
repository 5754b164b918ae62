/*
 * Writes an opening record, "00" plus the D_ASTERISCO separator and the identifier, to
 * Persistencia.txt and returns that same text. verificaMaquina checks the machine status against
 * 0, 5 and 6.
 */
package br.com.tellevia.framework.mobile.gne.nfce;

import android.content.Context;

import br.com.tellevia.framework.mobile.exception.TelleviaException;
import br.com.tellevia.framework.mobile.gne.Persistencia;

class AberturaNfce extends Persistencia {	
	@Override
	public String gerarPersistencia(String _identificador_, Context ctx) {
		// The record ends with CR LF.
		textoPersistencia = "00" + D_ASTERISCO + _identificador_ + "\r\n";
		gerarArquivo(textoPersistencia, "Persistencia.txt", ctx);
		persistenciaMemoria_flag = true;
		return textoPersistencia;
	}
	
	@Override
	public void verificaMaquina(Context ctx) {

		try {
			verificarMaquinStatus("0,5,6", 1, ctx);

		} catch (TelleviaException e) {		
			// The original status message is appended after the opening-state text.
			throw new TelleviaException("CF-e nao em estado de abertura." + e.getMessage());
		}
	}
}
