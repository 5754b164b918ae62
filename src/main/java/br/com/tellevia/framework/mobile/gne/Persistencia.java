/*
 * Turns parallel arrays of tag names and values into one persistence line by checking each value's
 * length against per-index bounds with a regex and joining the pairs as name, D_CERQUILHA, value,
 * D_PIPE. processar drives the flow: it calls verificaMaquina first and runs an optional load
 * check. It then calls fnValidarParametro, whose line passes through the subclass's
 * gerarPersistencia before fnPersistenciaMemoria tests it for content. Status travels through the
 * inherited erro field, which several methods overwrite on entry, so it reflects only the last
 * call.
 */
package br.com.tellevia.framework.mobile.gne;

import android.content.Context;

import br.com.tellevia.framework.mobile.exception.TelleviaException;

import java.io.File;
import java.util.ArrayList;

public abstract class Persistencia extends Utils {

	/**
	 * Loads Persistencia.txt only while textoPersistencia is the empty string, so once text is
	 * loaded later calls do nothing. After the load, lerPersistenciaPorLinha is called with a
	 * fresh list and persistenciaMemoria_flag is set.
	 */
	public void verificarlerPersistencia(int ic, Context context) {
		ArrayList<String> strPAT = new ArrayList<String>();

		if (textoPersistencia.equals("")) {
			textoPersistencia = fnLerArquivoTexto("Persistencia.txt", context);
			lerPersistenciaPorLinha(strPAT, context);
			persistenciaMemoria_flag = true;
		}
	}
	
	/**
	 * Returns the joined line or throws TelleviaException. Every index of nomesTag must exist in the
	 * other three arrays; otherwise the index error is rethrown as TelleviaException. Empty values
	 * skip the length check but are still written.
	 */
	public String validarParametros(String[] nomesTag, String[] valoresTag,
			int[] tamanhoMinimo, int[] tamanhoMaximo) {
		try {
			String persistencia = "";

			if (nomesTag[0].equalsIgnoreCase("pszcProdANP")) {
				for (int i = 0; i < nomesTag.length; i++) {
					if (!valoresTag[i].equals("") || !valoresTag[i].equals(" ") || valoresTag[i].equals(null)) {
						valoresConfCombustivel.add(valoresTag[i]);
					}
				}
			}

			ArrayList<String> strValoresTag = new ArrayList<String>();
			int i = 0;
			for (i = 0; i < nomesTag.length; i++) {
				
				if ((!nomesTag[i].equals("") || !nomesTag[i].equals(" ") || !nomesTag[i].equals(null))
						&& !valoresTag[i].isEmpty()) {
					log(16, "Analisando valores");
					String padrao = "";
					String nomeTag = nomesTag[i];
					// The pattern accepts any run of minimum to maximum characters: with bounds 2
					// and 4, "abc" passes and "abcde" throws. Since '.' matches no line
					// terminator, a value containing a newline fails the check.
					padrao = ".{" + tamanhoMinimo[i] + "," + tamanhoMaximo[i] + "}";
					if (!valoresTag[i].matches(padrao))
						throw new TelleviaException(
								"Erro no preenchimento da(s) tag(s)! Valor da tag "
										+ nomesTag[i] + " fora da especificacao!");
				}
				strValoresTag.add(valoresTag[i]);
			}

			for (i = 0; i < strValoresTag.size(); i++) {
				log(16, "Adicionando texto persistencia: " + persistencia);
				persistencia += nomesTag[i] + D_CERQUILHA + strValoresTag.get(i)
						+ D_PIPE;
			}

			return persistencia;
		} catch (Exception e) {
			throw new TelleviaException(e.getMessage());
		}
	}

	public void processar(String[] nomesTag, String[] valoresTag, int tpExecucao,
			int[] tamanhoMinimo, int[] tamanhoMaximo, Context context) {
		
		verificaMaquina(context);
		if (tpExecucao != 1)
			erro = fnVerificaCargaPersistencia();
		// Whenever fnValidarParametro returns, it has set erro to 1, replacing what
		// fnVerificaCargaPersistencia stored. The check below therefore sees 1 unless
		// gerarPersistencia changes erro.
		String persistencia = gerarPersistencia(fnValidarParametro(nomesTag, valoresTag, tamanhoMinimo, tamanhoMaximo), context);
		if (erro == 1) {
			log(16, "Gravacao de linha na persistencia realizada com sucesso");
			erro = fnPersistenciaMemoria(persistencia);
			if (erro == 1) {
				log(16, persistencia);
			}
		}
	}

	public void fnApagaArquivoPersistencia() {
		try {
			File caminho = new File(fnDiretorioBase(null),
					"Persistencia.txt");
			caminho.delete();
		} catch (Exception e) {
			throw new TelleviaException("Erro ao deletar arquivo: "
					+ e.getMessage());
		}
	}

	public String fnValidarParametro(String[] nomesTag, String[] valoresTag,
			int[] tamanhoMinimo, int[] tamanhoMaximo) {
		// Starting at -99 means an empty nomesTag array, which never reaches a branch that sets 1,
		// ends in the invalid-parameter exception.
		erro = -99;
		ArrayList<String> strValoresTag = new ArrayList<String>();
		try {
			for (int i = 0; i < nomesTag.length; i++) {
				if (!nomesTag[i].trim().equals("") || !nomesTag[i].trim().equals(" ") || !nomesTag[i]
						.trim().equals(null)) {
					// Blank or whitespace-only values skip the length check and are kept as given.
					// The regex runs on the untrimmed value, so surrounding spaces count toward
					// the length.
					if (!valoresTag[i].trim().isEmpty()) {
						String padrao = "";
						padrao = ".{" + tamanhoMinimo[i] + ","
								+ tamanhoMaximo[i] + "}";
						if (!valoresTag[i].matches(padrao)) {
							erro = -99;
							// The first out-of-range value stops the loop, and the exception that
							// follows is rewrapped below with the prefix "Erro ao validar
							// parametros".
							break;
						} else {
							erro = 1;
							strValoresTag.add(valoresTag[i]);
						}
					} else {
						erro = 1;
						strValoresTag.add(valoresTag[i]);
					}
				}
			}
			String arquivoPersistencia = "";
			if (erro == 1) {
				for (int i = 0; i < strValoresTag.size(); i++) {
					arquivoPersistencia += nomesTag[i] + D_CERQUILHA + strValoresTag.get(i) + D_PIPE;
				}
				return arquivoPersistencia;
			} else {
				throw new TelleviaException("Parametro invalido ou nulo");
			}
		} catch (Exception e) {
			throw new TelleviaException("Erro ao validar parametros: " + e.getMessage());
		}
	}
	

	public int fnPersistenciaMemoria(String linhaPersistencia) {
		// Returns 1 for a line with any non-space content and -99 for a blank one, storing the
		// same code in erro. A null line throws and is reported as having no content.
		erro = -1;
		try {

			if (linhaPersistencia.trim().equals("")
					|| linhaPersistencia.trim().equals(" ")
					|| linhaPersistencia.trim().equals(null)) {
				erro = -99;
			} else {
				erro = 1;
			}
		} catch (Exception e) {
			throw new TelleviaException("Linha nao contem conteudo");
		}

		return erro;

	}

	public int fnVerificaPersistenciaMemoria() {
		erro = -1;

		return erro;
	}

	public int fnVerificaCargaPersistencia() {
		// As written here, fnVerificaPersistenciaMemoria returns -1, so this yields -52 unless a
		// subclass overrides it.
		erro = -1;
		try {
			if (fnVerificaPersistenciaMemoria() != 1) {
				if (fnVerificaPersistenciaMemoria() != 1) {
					erro = -52;
				} else
					erro = 1;
			} else {
				erro = 1;
			}

		} catch (Exception e) {
			throw new TelleviaException(
					"Nao foi possivel carregar a lista de persistencia para memoria");
		}

		return erro;

	}

	public int fnZerarPersistenciaMemoria() {
		erro = -1;
		try {
			erro = 1;
		} catch (Exception e) {
			throw new TelleviaException(
					"Nao foi possivel descarregar a persistencia da memoria");
		}
		return erro;
	}

	public abstract String gerarPersistencia(String textoPersistencia2, Context context);

	public abstract void verificaMaquina(Context context);

}
