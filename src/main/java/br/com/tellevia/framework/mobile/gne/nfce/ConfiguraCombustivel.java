/*
 * Builds a fuel configuration record, "CONF" and "COMB" followed by the identifier, and returns
 * it. It stores the record in pszConfiguracaoCombustivel, sets bConfiguracaoCombistivel and clears
 * erro, with no file written. verificaMaquina allows status 1 or 2 only.
 */
package br.com.tellevia.framework.mobile.gne.nfce;

import android.content.Context;

import br.com.tellevia.framework.mobile.exception.TelleviaException;
import br.com.tellevia.framework.mobile.gne.Persistencia;

class ConfiguraCombustivel extends Persistencia {
	
	@Override
	public String gerarPersistencia(String _identificador_, Context ctx) {		
		textoPersistencia= "CONF" + D_CERQUILHA + "COMB" + D_PIPE +
							_identificador_;

		pszConfiguracaoCombustivel= textoPersistencia;
		
		bConfiguracaoCombistivel= true;
		erro= 0; 
		persistenciaMemoria_flag= true;
		return textoPersistencia;
	}

	@Override
	public void verificaMaquina(Context ctx) {
       	
		try{
			verificarMaquinStatus("1,2", 1, ctx);

		}catch(TelleviaException e){
			// On failure, erro is set to -100 before the exception is rethrown.
			erro = -100;
			throw new TelleviaException("CF-e nao em estado de abertura/venda." + e.getMessage());
		}
	}
}
