/*
 * Checks the inputs of a cancellation and of an item discount or surcharge, then hands the work to
 * the subclass's verificaMaquina, substituirTag and substituirTagCancela; separarValorTag extracts
 * one value from a delimited tag string.
 */
package br.com.tellevia.framework.mobile.gne;

import android.content.Context;

import br.com.tellevia.framework.mobile.exception.TelleviaException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class Processos extends Utils {

	public void cancelar(String chCancelamento, String cnpjContrib, Context context) {
		verificaMaquina(context);
		if (!chCancelamento.equals("0"))
			chCancelamento.trim().isEmpty();
		if (chCancelamento.equals(""))
			throw new TelleviaException("Erro : Todos os parametros devem ser preenchidos.");
		try {
			// An empty cnpjContrib sends only the key to substituirTagCancela; otherwise the key
			// and CNPJ go to substituirTag. Each TelleviaException is rethrown keeping only its
			// message.
			if (cnpjContrib.equals(""))
				try {
					substituirTagCancela(chCancelamento, context);
				} catch (TelleviaException e) {
					throw new TelleviaException("Erro ao substituir tags no arquivo de persistencia; " + e.getMessage());
				}
			else
				substituirTag(chCancelamento, cnpjContrib, context);
		} catch (TelleviaException e) {
			throw new TelleviaException(e.getMessage());
		}
	}

	public void gerarDescAcrescItem(String cnpj, String chaveCFeCanc, String numeroCFeCanc, Context context) {
		try {
			verificaMaquina(context);
		} catch (TelleviaException e) {
			erro = -100;
			throw new TelleviaException("Erro : CF-e nao em estado de venda: "+ e.getMessage());
		}
		if (cnpj.equals("") || chaveCFeCanc.equals("") || numeroCFeCanc.equals("")) {
			erro = -99;
			throw new TelleviaException("Erro : Todos os parametros devem ser preenchidos.");
		}
		// chaveCFeCanc is only checked for emptiness; substituirTag receives cnpj and
		// numeroCFeCanc.
		substituirTag(cnpj, numeroCFeCanc, context);
	}

	public String separarValorTag(String nomeTag, String xml) {

		// nomeTag goes into the regex unescaped. The last match wins, so a tag that appears twice
		// yields its later value, and no match gives the empty string.
		Pattern pattern = Pattern.compile(nomeTag + "\\" + D_CERQUILHA + "(.*?)\\" + D_PIPE);
		Matcher matcher = pattern.matcher(xml);
		String frase = "";
		while (matcher.find())
			frase = matcher.group();
		
		pattern = Pattern.compile("\\" + D_CERQUILHA + "(.*?)\\" + D_PIPE);
		matcher = pattern.matcher(frase);
		while (matcher.find())
			frase = matcher.group();
		
		frase = frase.replace(D_CERQUILHA, "");
		frase = frase.replace(D_PIPE, "");
		return frase;
	}

	public abstract void verificaMaquina(Context context);
	public abstract void substituirTag(String nomeTag, String valor, Context context);
	public abstract void substituirTagCancela(String nomeTag, Context context);

}
