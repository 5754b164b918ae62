/*
 * Saves one InfCFe as a single JSON line in persistenciaSat.json via Gson, reads it back, and
 * deletes the file. Reading and deleting take a Context, while writing uses the directory from
 * Utils.fnDiretorioBase(null).
 */
package br.com.tellevia.framework.mobile.sat;

import android.content.Context;

import br.com.tellevia.framework.mobile.exception.TelleviaCheckedException;
import br.com.tellevia.framework.mobile.exception.TelleviaException;
import br.com.tellevia.framework.mobile.gne.Utils;
import br.com.tellevia.framework.mobile.sat.elementosCFe.InfCFe;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class PersistenciaJSON {
	private static String strNomeDoArquivo = "persistenciaSat.json";
	
	public static void persiste(InfCFe infCFe) throws TelleviaCheckedException{
		FileOutputStream file;

		try {
			File root = Utils.fnDiretorioBase(null);
			File arq = new File(root, strNomeDoArquivo);
			// append=false overwrites any earlier save, so only the latest InfCFe is kept;
			// getBytes encodes with the platform default charset.
			file = new FileOutputStream(arq, false);
			Gson gson = new Gson();
			
			String infCfeJson = gson.toJson(infCFe);
			infCfeJson = infCfeJson.concat("\n");
			file.write(infCfeJson.getBytes());			

			file.close();
		} catch (IOException e) {
			// Any I/O failure while opening or writing becomes code -52.
			throw new TelleviaCheckedException(-52, "Erro ao criar persistencia. ");
		}
	}
	
	/**
	 * An empty file and malformed JSON both raise code -52. Other TelleviaException codes are passed
	 * through with their message.
	 */
	public static InfCFe carrega(Context context)
			throws TelleviaCheckedException {
		String str = "";

		try {
			str = Utils.fnLerArquivoTexto(strNomeDoArquivo, context);
			
			if(str.isEmpty()){
				throw new TelleviaCheckedException(-52,"Erro na leitura.");
			}
			
			Gson gson = new Gson();
			
			// The trailing newline written by persiste is only whitespace after the object and
			// does not affect parsing.
			return gson.fromJson(str, InfCFe.class);
			
		} catch (TelleviaException e) {
			throw new TelleviaCheckedException(e.getCode(),e.getMessage());
		} catch (JsonSyntaxException jsonE){
			throw new TelleviaCheckedException(-52,"Erro na leitura.");
		}
	}
	
	public static void excluiPersistencia(Context context) {
		Utils.apagarArquivo(strNomeDoArquivo, context);
	}
}
