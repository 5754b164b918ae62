/*
 * Applies a surcharge to one sale item in Persistencia.txt, or cancels it. Both paths read the
 * whole file and find the item with a regex over its pszTipoDescAcresc and pszValorDescAcresc
 * tags. They then rewrite that fragment and delete and regenerate the file. substituirTag takes
 * its type from Utils.pszTipoDescAcres. Every failure sets Utils.erro and throws
 * TelleviaException, and verificaMaquina checks the machine against status 2.
 */
package br.com.tellevia.framework.mobile.gne.nfce;

import android.content.Context;

import br.com.tellevia.framework.mobile.exception.TelleviaException;
import br.com.tellevia.framework.mobile.gne.Processos;
import br.com.tellevia.framework.mobile.gne.Utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Acrescimo extends Processos {	
	
	@Override
	public void substituirTag(String index, String aliquota, Context ctx){
		String txt = fnLerArquivoTexto("Persistencia.txt", ctx);
		String itemProcurado= "";
		
		// The index text goes into the regex as given. The lazy trailing group matches nothing, so
		// each match ends right after the pipe that closes the pszValorDescAcresc value.
		Pattern ProcuraItem = Pattern.compile(index + "\\" + D_ASTERISCO+
								"(.*?)\\" + D_PIPE +
								"pszTipoDescAcresc\\" + D_CERQUILHA +"(.*?)\\" + D_PIPE+
								"pszValorDescAcresc\\" + D_CERQUILHA + "(.*?)\\" + D_PIPE +
								"(.*?)");
	 	
	 	Matcher m = ProcuraItem.matcher(txt);
	 	while (m.find()) itemProcurado= m.group();
	 		
	 	if(itemProcurado.equals("")){
	 		
	 		// This second search drops the index, which tells an empty item list (-30) apart from
	 		// an index that does not exist (-11).
	 		ProcuraItem = Pattern.compile("\\" + D_ASTERISCO+
					"(.*?)\\" + D_PIPE +
					"pszTipoDescAcresc\\" + D_CERQUILHA +"(.*?)\\" + D_PIPE+
					"pszValorDescAcresc\\" + D_CERQUILHA + "(.*?)\\" + D_PIPE +
					"(.*?)");
	 		
		 	m = ProcuraItem.matcher(txt);
		 	while (m.find()) itemProcurado= m.group();
		 	
		    if (itemProcurado.equals("")){
	 			Utils.erro= -30;
				throw new TelleviaException("Lista nao possui itens.");
	 		}else{
	 			Utils.erro= -11;
				throw new TelleviaException("Index passado e inexistente.");
	 		}
	 	}
	 
	 	// Teste verificando se linha ja possui desconto/acrescimo.
	 	String tipoDescAcres = Utils.pszTipoDescAcres;
		// Both tag values are rewritten with the pending type and the given value. If the result
		// is unchanged, the item is reported as already having a discount or surcharge (-20).
		String novo = itemProcurado.replaceAll("pszTipoDescAcresc\\" + D_CERQUILHA+ "(.*?)\\" + D_PIPE +
											"pszValorDescAcresc\\" + D_CERQUILHA +"(.*?)\\" + D_PIPE, 
											"pszTipoDescAcresc\\" + D_CERQUILHA + tipoDescAcres.charAt(0) + "\\" + tipoDescAcres.charAt(1) + D_PIPE +
											"pszValorDescAcresc\\" + D_CERQUILHA + aliquota + D_PIPE);

		if (itemProcurado.equals(novo)){
			Utils.erro= -20;
			throw new TelleviaException("Item ja possui desconto/acrescimo.");
		}else{
			// Validacao do acrescimo.
			String pszPrecoUnitario = separarValorTag("pszPrecoUnitario", itemProcurado);
			String pszQuantidade = separarValorTag("pszQuantidade", itemProcurado);

			// The surcharge may not exceed price times quantity. For example, price 10.00 and
			// quantity 2 give 20.0, so a value of 25 raises -31 and 15 passes.
			Double valor = Double.valueOf(pszPrecoUnitario) * Double.valueOf(pszQuantidade);

			if ( Double.valueOf(valor) < Double.valueOf(aliquota) ) {
				Utils.erro = -31;
				throw new TelleviaException("Valor acrescimo maior que o valor do item");
			}
		}

	 	// String.replace swaps every identical copy of the fragment, not only the matched one.
	 	txt = txt.replace(itemProcurado, novo);
		// The pending type is cleared only on success, so every error path above leaves it set.
		Utils.pszTipoDescAcres = "";

	    // The file is deleted first and then written again with the whole updated text.
	    apagarArquivo("Persistencia.txt", ctx);
        gerarArquivo(txt, "Persistencia.txt", ctx);	        
	}
      
	@Override
	public void verificaMaquina(Context ctx) {

        try{
	     	verificarMaquinStatus("2", 1, ctx);
	    }catch(TelleviaException e){
	    	Utils.erro= -100;
	    	throw new TelleviaException("CFe nao em estado de venda."+ e.getMessage());
	    }
		
	}
	
	@Override
	public void substituirTagCancela(String index, Context ctx) {
		String txt = fnLerArquivoTexto("Persistencia.txt", ctx);
		String itemProcurado= "";
		String novo;
		
		// Integer.valueOf drops leading zeros, so index "07" gives the prefix "17". A non-numeric
		// index throws NumberFormatException before any search.
		Pattern ProcuraItem= Pattern.compile("1" + Integer.valueOf(index) + "\\" + D_ASTERISCO+
							"(.*?)\\" + D_PIPE +
							"pszTipoDescAcresc\\" + D_CERQUILHA +"(.*?)\\" + D_PIPE+
							"pszValorDescAcresc\\" + D_CERQUILHA + "(.*?)\\" + D_PIPE +
							"(.*?)");

		Matcher m = ProcuraItem.matcher(txt);
		while (m.find()) itemProcurado= m.group();
		
		if (itemProcurado.equals("")){

			// This fallback only separates "no sold items" (-30) from a bad index (-11). Both
			// outcomes throw.
			ProcuraItem = Pattern.compile(1 + "(.*?)");

			m = ProcuraItem.matcher(txt);
			while (m.find()) itemProcurado= m.group();

			if (itemProcurado.equals("")){
				Utils.erro= -30;
				throw new TelleviaException("Lista nao tem itens vendidos.");
			}else{
				Utils.erro= -11;
				throw new TelleviaException("Index inexistente passado como parametro.");	
			}
		}

		String aliquota = separarValorTag("pszValorDescAcresc", itemProcurado);

		// Only these four spellings count as zero. Any other value is treated as a surcharge and
		// reset to 0.00.
		if(aliquota.equals("0") || aliquota.equals("0.0") || aliquota.equals("0.00") || aliquota.equals("00.00")){
			Utils.erro = -21;
			throw new TelleviaException("Item nao possui acrescimo");
		}else{
			novo = itemProcurado.replaceAll("pszValorDescAcresc\\" + D_CERQUILHA + "(.*?)\\" + D_PIPE , 
					"pszValorDescAcresc" + D_CERQUILHA  + "0.00" + D_PIPE);
		    txt = txt.replace(itemProcurado, novo);

		    apagarArquivo("Persistencia.txt", ctx);
	        gerarArquivo(txt, "Persistencia.txt", ctx);	        
		}
	}// Fim substituirTagCancela
}
