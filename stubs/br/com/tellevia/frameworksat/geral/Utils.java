// Stand-in for the trace helper (geral.Utils) of the Tellevia SAT driver library, not served by any
// registry: it writes the function entries, exits and audit lines to the Android log.
package br.com.tellevia.frameworksat.geral;

import android.util.Log;

import java.util.Arrays;

public class Utils {

	private static final String TAG = "frameworksat";

	public void fnAbrirFuncao(String funcao, int nivel, String[] parametros) {
		Log.println(prioridade(nivel), TAG, funcao + Arrays.toString(parametros).replace('[', '(').replace(']', ')'));
	}

	public void fnSairFuncao(String funcao, int nivel, int retorno) {
		Log.println(prioridade(nivel), TAG, funcao + " = " + retorno);
	}

	public void fnAuditar(String mensagem, int nivel) {
		Log.println(prioridade(nivel), TAG, mensagem);
	}

	// Level 1 is the least detailed; 2 (main functions) and above are debug traces.
	private static int prioridade(int nivel) {
		return nivel <= 1 ? Log.INFO : Log.DEBUG;
	}
}
