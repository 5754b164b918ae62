/*
 * Holds the sale's payment list and a running paid total kept as a two-decimal string. add and
 * remove adjust the total by the entry's vMP, so the total follows the list. InfCFe reads the
 * count to cap payments at ten, and reads the total to detect full payment.
 */
package br.com.tellevia.framework.mobile.sat.elementosCFe;

import br.com.tellevia.framework.mobile.exception.TelleviaCheckedException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.simpleframework.xml.ElementList;

public class Pgto {

	@ElementList(entry = "MP", inline = true)
	private List<MeioDePagamento> MP;

	private String totalPago;

	public Pgto() {
		MP = new ArrayList<>();
		totalPago = "0";
	}

	public int getPagamentosEfetuados() {
		return MP.size();
	}

	public void add(MeioDePagamento MP) {
		this.MP.add(MP);
		// Locale.US forces a dot as decimal mark, so the result parses again on the next call. For
		// example, "0" plus "10.50" gives "10.50".
		this.totalPago = String.format(Locale.US, "%.2f", (Double.parseDouble(this.totalPago) + Double.parseDouble(MP.getvMP())));
	}

	public void remove(int item) throws TelleviaCheckedException {
		String vAux;
		try {
			// item is 1-based. The amount is read before removal so it can be subtracted
			// afterwards.
			vAux = MP.get(item - 1).getvMP();
			MP.remove(item - 1);
		} catch (NullPointerException | IndexOutOfBoundsException | IllegalArgumentException e) {
			throw new TelleviaCheckedException(-99, "Erro encontrado: Parâmetros inválidos ou ponteiro nulo de parâmetro");
		}
		this.totalPago = String.format(Locale.US, "%.2f", (Double.parseDouble(this.totalPago) - Double.parseDouble(vAux)));
	}
	
	/*
	 * Metodo removerá o ultimo registro alimentado no Array
	 */
	public void removeUltimo() throws TelleviaCheckedException{
		// The list size is the 1-based position of the last entry. On an empty list this becomes
		// get(-1) inside remove, which ends up as error -99.
		this.remove(MP.size());
	}

	public String getTotalPago() {
		return totalPago;
	}

	public void setTotalPago(String totalPago) {
		this.totalPago = totalPago;
	}

}
