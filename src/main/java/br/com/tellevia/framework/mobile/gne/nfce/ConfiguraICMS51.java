/*
 * Creates the ICMS51 tax record from the identifier and returns it. It stores the record in
 * pszImpostoICMS, raises bImpostoICMS and resets erro, but writes no file. verificaMaquina
 * requires status 1, 2 or 3 and sets erro to -100 on failure.
 */
package br.com.tellevia.framework.mobile.gne.nfce;

import android.content.Context;

import br.com.tellevia.framework.mobile.exception.TelleviaException;
import br.com.tellevia.framework.mobile.gne.Persistencia;

class ConfiguraICMS51 extends Persistencia {
	@Override
	public String gerarPersistencia(String _identificador_, Context ctx) {		
		textoPersistencia = "I@M@P" + D_CERQUILHA + "ICMS51" + D_PIPE +
								_identificador_;

		// The ICMS variants share this field, so calling another one replaces this record.
		pszImpostoICMS = textoPersistencia;

		bImpostoICMS = true;
		erro = 0;
		persistenciaMemoria_flag = true;
		return textoPersistencia;
	}
	
	@Override
	public void verificaMaquina(Context ctx) {

		try {
			verificarMaquinStatus("1,2,3", 1, ctx);

		} catch(TelleviaException e) {			
			erro = -100;
			throw new TelleviaException("CF-e nao em estado de abertura/venda/totalizacao." + e.getMessage());
		}
	}
}
