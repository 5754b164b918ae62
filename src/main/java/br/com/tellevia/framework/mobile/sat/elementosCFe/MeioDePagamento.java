package br.com.tellevia.framework.mobile.sat.elementosCFe;

import br.com.tellevia.framework.mobile.exception.TelleviaCheckedException;

import java.text.Collator;
import java.util.Locale;

/**
 * One payment entry: a normalized cMP code, a value and an optional cAdmC.
 */
public class MeioDePagamento {

	private String cMP;
	private String vMP;
	private String cAdmC;

	public MeioDePagamento(String cMP, String vMP, String cAdmC) throws TelleviaCheckedException {
		// Validation runs before any field is set, so a rejected call leaves no partially built
		// object.
		cMP = definecMP(cMP);
		validaParametros(vMP, cAdmC);
		this.cMP = cMP;
		this.vMP = vMP;
		// An empty cAdmC leaves the field null.
		if(!cAdmC.isEmpty())	//somente se vier chenchendo o cAdmC atribuiremos ao objeto
			this.cAdmC = cAdmC;
	}

	/**
	 * Metodo para checar e retornar o cMP correto; quando recebido &quot;Outros&quot; ou um valor n&atilde;o reconhecido, retornar&aacute; &quot;99&quot;
	 * 
	 * @param cMP
	 * @return
	 */
	private String definecMP(String cMP) {
		//o objeto não é caso sencitivel e desconsidera acentos portanto atenção na hora de passar o parametros para o mesmo
		Collator checaCmp = Collator.getInstance(Locale.US); checaCmp.setStrength(Collator.PRIMARY);
		// PRIMARY strength ignores case and accents, so "dinheiro" or "CARTAO DE CREDITO" match.
		// Anything not recognized becomes "99".
		if(cMP.equals("01") || checaCmp.compare(cMP, "Dinheiro") == 0) return "01";
		else if(cMP.equals("02") || checaCmp.compare(cMP, "Cheque") == 0) return "02";
		else if(cMP.equals("03") || checaCmp.compare(cMP, "Cartão de Crédito") == 0) return "03";
		else if(cMP.equals("04") || checaCmp.compare(cMP, "Cartão de Débito") == 0) return "04";
		else if(cMP.equals("05") || checaCmp.compare(cMP, "Crédito Loja") == 0) return "05";
		else if(cMP.equals("10") || checaCmp.compare(cMP, "Vale Alimentação") == 0) return "10";
		else if(cMP.equals("11") || checaCmp.compare(cMP, "Vale Refeição") == 0) return "11";
		else if(cMP.equals("12") || checaCmp.compare(cMP, "Vale Presente") == 0) return "12";
		else if(cMP.equals("13") || checaCmp.compare(cMP, "Vale Combustível") == 0) return "13";
		else
			return "99";
	}
	
	private void validaParametros(String vMP, String cAdmC) throws TelleviaCheckedException{
		// Requires a dot with exactly two decimals and 1 to 13 integer digits: "10.50" passes,
		// while "10,50" and "10.5" fail.
		if (!vMP.matches("\\d{1,13}\\.\\d{2}"))
			throw new TelleviaCheckedException(-99,"Erro encontrado: Parâmetros inválidos ou ponteiro nulo de parâmetro (Valor).");
		// Empty is allowed, otherwise exactly three digits.
		if (!cAdmC.isEmpty() && !cAdmC.matches("\\d{3}"))
			throw new TelleviaCheckedException(-99,"Erro encontrado: Parâmetros inválidos ou ponteiro nulo de parâmetro (CadmC).");
	}
	public String getcMP() {
		return cMP;
	}

	public void setcMP(String cMP) {
		this.cMP = cMP;
	}

	public String getvMP() {
		return vMP;
	}

	public void setvMP(String vMP) {
		this.vMP = vMP;
	}

	public String getcAdmC() {
		return cAdmC;
	}

	public void setcAdmC(String cAdmC) {
		this.cAdmC = cAdmC;
	}

}
