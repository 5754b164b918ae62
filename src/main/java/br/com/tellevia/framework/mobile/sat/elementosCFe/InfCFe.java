/*
 * Builds the body of a SAT fiscal coupon step by step as a sale advances: destination, items with
 * their taxes, per-item and subtotal discounts or surcharges, payments and closing data. The
 * Simple XML annotations give the serialized layout. Each mutating method changes the object and
 * then calls PersistenciaJSON.persiste(this), and several of them undo their change when
 * persisting throws, so the saved copy matches memory. Taxes are staged in the
 * ICMS/ISSQN/PIS/COFINS fields and consumed by the next setDet. setPagamentoSat reads total, so
 * setTotalizacao must have run before it.
 */
package br.com.tellevia.framework.mobile.sat.elementosCFe;

import br.com.tellevia.framework.mobile.exception.TelleviaCheckedException;
import br.com.tellevia.framework.mobile.sat.PersistenciaJSON;
import br.com.tellevia.framework.mobile.sat.impostos.Cofins;
import br.com.tellevia.framework.mobile.sat.impostos.Icms;
import br.com.tellevia.framework.mobile.sat.impostos.Issqn;
import br.com.tellevia.framework.mobile.sat.impostos.Pis;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Default;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Order;

@Default
@Order(elements = { "ide", "emit", "dest", "entrega", "det", "total", "pgto","infAdic" })
public class InfCFe {

	@Attribute
	String versaoDadosEnt = "0.07";

	@Element(required = false)
	private Ide ide;
	@Element(required = false)
	private Emit emit;
	@Element(required = false)
	private Dest dest;
	@Element(required = false)
	private Entrega entrega;
	// Inline list: each item is written as its own det element. It is required by default, which
	// is why the constructor always creates it.
	@ElementList(entry = "det", inline = true)
	private List<Det> det;
	@Element(required = false)
	private Total total;
	@Element(required = false)
	private Pgto pgto;
	@Element(required = false)
	private InfAdic infAdic;


	// Staging area for the taxes of the next item only. setICMS and setISSQN exclude each other,
	// since each one nulls the other. setDet copies these fields onto the new item and then clears
	// all four.
	@Element(required = false)
	private Icms ICMS;
	@Element(required = false)
	private Issqn ISSQN;
	@Element(required = false)
	private Pis PIS;
	@Element(required = false)
	private Cofins COFINS;

	// Creating det and pgto here lets getEstadoVenda, the item lookups and the payment methods use
	// them without null checks.
	public InfCFe() {
		det = new ArrayList<Det>();
		pgto = new Pgto();
	}

	public void setDest(String CNPJ, String xNome) throws TelleviaCheckedException {
		dest = new Dest(CNPJ, xNome);
		try {
			PersistenciaJSON.persiste(this);
		} catch (TelleviaCheckedException e) {
			dest = null;
			throw e;
		}
	}

	public void setICMS(Icms ICMS) {
		this.ICMS = ICMS;
		this.ISSQN = null;
	}

	public void setISSQN(Issqn ISSQN) {
		this.ISSQN = ISSQN;
		this.ICMS = null;
	}

	public void setPIS(Pis PIS) {
		this.PIS = PIS;
	}

	public void setCOFINS(Cofins COFINS) {
		this.COFINS = COFINS;
	}

	// The item number passed is this.det.size()+1, the 1-based position the item will take; with
	// two items already added, the new one gets 3. If Det's constructor throws, the staged taxes
	// are cleared as well, so they do not leak onto a later item.
	public void setDet(String cProd, String cEAN, String xProd, String NCM, String CFOP, String uCom, String qCom, String vUnCom, String indRegra, String vDesc, String vOutro) throws TelleviaCheckedException {
		Det det;
		try{
			det = new Det(cProd, cEAN, xProd, NCM, CFOP, uCom, qCom, vUnCom, vDesc, vOutro, indRegra, this.det.size()+1);//cria o objeto antes a partir da classe, isto para que no caso da classe disparar uma excessão não iremos atribuir os valores no objeto
		} catch (TelleviaCheckedException e){
			limpaImpostos();
			throw e;
		}

		det.setCOFINS(COFINS);
		det.setPIS(PIS);
		// ICMS wins when set; when neither ICMS nor ISSQN was staged, setISSQN receives null.
		if (ICMS != null)
			det.setICMS(ICMS); // é = null se não existir
		else
			det.setISSQN(ISSQN); // é = null se não existir

		this.det.add(det);
		// Clearing here, after the add, makes each item need its own tax setters.
		limpaImpostos(); //nesse ponto chegamos sem exessão, nada o que preocupar
		try {//no caso foi lançada um excessão na persistencia de dados da lista de itens, removeremos o item
			PersistenciaJSON.persiste(this);
		} catch (TelleviaCheckedException e) {
			// The last element is the item just added, so this undoes exactly this call.
			this.det.remove(this.det.size()-1);
			throw e;
		}
	}

	private void limpaImpostos() {
		ICMS = null;
		ISSQN = null;
		COFINS = null;
		PIS = null;
	}

	// tipoAcresc must be exactly A$ or A%. An empty numItem or "0" picks the last item; otherwise
	// numItem is a 1-based position. With no items, the last-item branch calls get(-1), which ends
	// up as error -11.
	public void setAcrescimoItem(String numItem, String tipoAcresc, String valorInformado, String descricao) throws TelleviaCheckedException {
		String valor;
		String vUnCom, qCom;
		Det det;
		if (!tipoAcresc.matches("A[$%]"))
			throw new TelleviaCheckedException(-99, "Erro encontrado: Parâmetros inválidos ou ponteiro nulo de parâmetro (TipoAcresc).");

		try {
			if (numItem.isEmpty() || numItem.equals("0"))
				det = getDet().get(getDet().size() - 1);
			else
				det = getDet().get(Integer.parseInt(numItem) - 1);
		} catch (NumberFormatException e) {
			throw new TelleviaCheckedException(-99, "Erro encontrado: Parâmetros inválidos ou ponteiro nulo de parâmetro (NumItem).");
		} catch (IndexOutOfBoundsException e) {
			throw new TelleviaCheckedException(-11, "Erro encontrado: Número do item informado é inválido (NumItem).");
		}

		// Accepts a comma as decimal mark and pads whole numbers: "5,5" becomes "5.5" and "5"
		// becomes "5.00".
		valor = valorInformado.replace(",", ".");
		if (!valor.contains("."))
			valor += ".00";

		if (tipoAcresc.equals("A$")) {
			vUnCom = det.getvUnCom();
			qCom = det.getqCom();
			// A fixed amount must stay below unit price times quantity. For example, vUnCom 2.50
			// with qCom 3 gives 7.50, so 7.50 or more is refused. A% values are not checked here.
			if (Double.parseDouble(valor) >= (Double.parseDouble(vUnCom) * Double.parseDouble(qCom))){
				throw new TelleviaCheckedException(-35, "Erro encontrado: Desconto não pode ser maior ou igual ao valor do item.");
			} else {
				det.setDescAcresc(tipoAcresc, valor, descricao);
			}
		} else
			det.setDescAcresc(tipoAcresc, valor, descricao);

		try{
			PersistenciaJSON.persiste(this);
		} catch (TelleviaCheckedException e){
			// On a failed save the item's discount/surcharge fields are cleared entirely, not
			// restored to an earlier value.
			det.setDescAcresc(null, null, null);
			throw e;
		}
	}

	// Same lookup, normalization and fixed-amount check as setAcrescimoItem, but it accepts only
	// D$ or D%.
	public void setDescontoItem(String numItem, String tipoDesc, String valorInformado, String descricao) throws TelleviaCheckedException {
		String valor;
		String vUnCom, qCom;
		Det det;
		if (!tipoDesc.matches("D[$%]"))
			throw new TelleviaCheckedException(-99, "Erro encontrado: Parâmetros inválidos ou ponteiro nulo de parâmetro (TipoAcresc).");

		try {
			if (numItem.isEmpty() || numItem.equals("0"))
				det = getDet().get(getDet().size() - 1);
			else
				det = getDet().get(Integer.parseInt(numItem) - 1);
		} catch (NumberFormatException e) {
			throw new TelleviaCheckedException(-99, "Erro encontrado: Parâmetros inválidos ou ponteiro nulo de parâmetro (NumItem).");
		} catch (IndexOutOfBoundsException e) {
			throw new TelleviaCheckedException(-11, "Erro encontrado: Número do item informado é inválido (NumItem).");
		}

		valor = valorInformado.replace(",", ".");
		if (!valor.contains("."))
			valor += ".00";

		if (tipoDesc.equals("D$")) {
			vUnCom = det.getvUnCom();
			qCom = det.getqCom();
			if (Double.parseDouble(valor) >= (Double.parseDouble(vUnCom) * Double.parseDouble(qCom))) {
				throw new TelleviaCheckedException(-35, "Erro encontrado: Desconto não pode ser maior ou igual ao valor do item.");
			} else {
				det.setDescAcresc(tipoDesc, valor, descricao);
			}
		} else
			det.setDescAcresc(tipoDesc, valor, descricao);

		try{
			PersistenciaJSON.persiste(this);
		} catch (TelleviaCheckedException e){
			det.setDescAcresc(null, null, descricao);
			throw e;
		}
	}

	// Spreads one discount or surcharge over all items using the factor valor divided by the
	// items' total before apportioning. For example, 5 against 50.00 gives 0.1. Fixed types
	// require valor to be below that total, and % types require the factor to be below 1. With no
	// items the total is 0, so any positive valor gives an infinite factor and is refused on
	// either path.
	public void setTotalizacao(String tipoDescAcresc, String valor, String descricao) throws TelleviaCheckedException {
		String type, vDescSubtot = null, vAcresSubtot = null;
		Double totalItensSemRateio = 0.0;
		Double fator = 0.0;

		if (!tipoDescAcresc.matches("[DA][$%]"))
			throw new TelleviaCheckedException(-99, "Erro encontrado: Parâmetros inválidos ou ponteiro nulo de parâmetro (TipoDescAcresc).");

		for (Det det : this.det)
			totalItensSemRateio += det.getValorTotalSemRateio();
		fator = Double.parseDouble(valor)/totalItensSemRateio;
		
		if (tipoDescAcresc.matches("[DA]\\$")) {
			if (Double.parseDouble(valor) >= totalItensSemRateio) {
				throw new TelleviaCheckedException(-35, "Erro encontrado: Desconto/Acréscimo não pode ser maior ou igual ao valor do item.");
			}
		} else if (fator >= 1) { // resultado = 100% (desc/acres=100% do valor
									// dos itens)
			throw new TelleviaCheckedException(-35, "Erro encontrado: Desconto/Acréscimo não pode ser maior ou igual ao valor do item.");
		}
		// Every item receives the same factor and kind through setRateio, and each item works out
		// its own share.
		type = tipoDescAcresc.matches("D[$%]") ? "D" : "A";
		for (Det det : this.det)
			det.setRateio(fator, type, descricao);

		Double totalItens = 0.0;
		// The subtotal amount is derived from the items' vItem after apportioning. limpaAuxiliares
		// is called on each item only after its vItem has been read.
		for (Det det : this.det) {
			totalItens += Double.parseDouble(det.getvItem());
			det.limpaAuxiliares();
		}
		if (tipoDescAcresc.equals("D$"))
			vDescSubtot = valor;
		else if (tipoDescAcresc.equals("D%"))
			vDescSubtot = String.format(Locale.US, "%.2f", totalItens * fator);
		else if (tipoDescAcresc.equals("A$"))
			vAcresSubtot = valor;
		else
			vAcresSubtot = String.format(Locale.US, "%.2f", totalItens * fator);

		// A fixed amount sets what is due, whatever the rounding of the items' shares: 1.00 off
		// 3 x 1.00 leaves 2.00, not 3 x 0.67.
		if (tipoDescAcresc.matches("[DA]\\$"))
			totalItens = totalItensSemRateio + (type.equals("D") ? -1 : 1) * Double.parseDouble(valor);
		// Double.toString writes the total without fixed decimals. For example, 2.0 becomes "2.0".
		total = new Total(Double.toString(totalItens), new DescAcrEntr(vDescSubtot, vAcresSubtot));
		
		try{
			PersistenciaJSON.persiste(this);
		} catch (TelleviaCheckedException e) {
			// Dropping total on a failed save returns getEstadoVenda to 2, or lower if the list is
			// empty.
			total = null;
			throw e;
		}
		
	}

	// metodo que retorna o estado atual da venda através de uma flag numérica =D
	// 4 = com pagamento, 3 = totalizada, 2 = com item, 1 = com identificação, 0 = sem dados
	public byte getEstadoVenda() {
		// Stages are tested from the highest down. A sale with payments reports 4 even though it
		// also has a total and items.
		if (pgto.getPagamentosEfetuados() != 0)
			return 4;
		else if (total != null)
			return 3;
		else if (det.size() != 0)
			return 2;
		else if (dest != null)
			return 1;
		else
			return 0;
	}

	// Getters e Setters ....
	public Dest getDest() {
		return dest;
	}

	public List<Det> getDet() {
		return det;
	}

	public Total getTotal() {
		return total;
	}

	public Pgto getPgto() {
		return pgto;
	}

	public Icms getICMS() {
		return ICMS;
	}

	public Issqn getISSQN() {
		return ISSQN;
	}

	public Pis getPIS() {
		return PIS;
	}

	public Cofins getCOFINS() {
		return COFINS;
	}

	// Uses the same item lookup as the discount setters, then clears that item's
	// discount/surcharge and saves.
	public void limpaDescontoAcrescimo(String numItem) throws TelleviaCheckedException {
		Det det;
		try {
			if (numItem.isEmpty() || numItem.equals("0"))
				det = getDet().get(getDet().size() - 1);
			else
				det = getDet().get(Integer.parseInt(numItem) - 1);
		} catch (NumberFormatException e) {
			throw new TelleviaCheckedException(-99, "Erro encontrado: Parâmetros inválidos ou ponteiro nulo de parâmetro (NumItem).");
		} catch (IndexOutOfBoundsException e) {
			throw new TelleviaCheckedException(-11, "Erro encontrado: Número do item informado é inválido (NumItem).");
		}
		det.setDescAcresc(null, null, null);
		PersistenciaJSON.persiste(this);
	}

	public void estornaPagamento(String cMP, String vMP, String cAdmC) {
	}

	/**
	 * Exclui o item desejado do Array, a partir da sua posição numérica caso não
	 * seja informada uma posição retiraremos o último indice do Array
	 * 
	 * @param numItem
	 * @throws TelleviaCheckedException
	 */
	public void cancelaItem(String numItem) throws TelleviaCheckedException {
		Det det;

		// Testing for an empty list first gives error -30 instead of letting remove(-1) report
		// -11.
		if(this.getDet().isEmpty())
			throw new TelleviaCheckedException(-30, "Erro encontrado: lista de itens zerada");
		try {
			if (numItem.isEmpty() || numItem.equals("0"))
				det = getDet().remove(getDet().size() - 1);
			else
				det = getDet().remove(Integer.parseInt(numItem) - 1);
		} catch (NumberFormatException e) {
			throw new TelleviaCheckedException(-99, "Erro encontrado: Parâmetros inválidos ou ponteiro nulo de parâmetro (NumItem).");
		} catch (IndexOutOfBoundsException e) {
			throw new TelleviaCheckedException(-11, "Erro encontrado: Número do item informado é inválido (NumItem).");
		}

		// Renumbers the remaining items from 1. For example, removing item 2 of 4 turns the old
		// items 3 and 4 into 2 and 3.
		for (int i = 0; i < this.getDet().size(); i++)
			this.getDet().get(i).setnItem(i + 1);
		PersistenciaJSON.persiste(this);
	}

	// Refuses a new payment once the paid total reaches vCFe, or when ten payments are already
	// recorded.
	public void setPagamentoSat(String cMP, String vMP, String cAdmC) throws TelleviaCheckedException {
		// metodo que processará a modificação do arquivo para adição de um
		// novo meio de pagamento
		double vCFe = Double.parseDouble(this.total.getvCFe());
		double vPago = Double.parseDouble(this.pgto.getTotalPago());
		if (vPago >= vCFe)
			throw new TelleviaCheckedException(-34, "Erro encontrado: Valor total do CFe já foi pago");
		else if (this.pgto.getPagamentosEfetuados() == 10)
			throw new TelleviaCheckedException(-134, "Atingido o limite de meios de pagamento informado, favor cancelar um pagamento.");

		// MeioDePagamento's constructor normalizes cMP and validates vMP and cAdmC. It can throw
		// before anything is added, which leaves pgto unchanged.
		MeioDePagamento add = new MeioDePagamento(cMP, vMP, cAdmC);
		this.pgto.add(add);
		try{
			PersistenciaJSON.persiste(this);
		} catch (TelleviaCheckedException e){
			// removeUltimo drops the payment just added and subtracts its amount from the running
			// total.
			this.pgto.removeUltimo();
			throw e;
		}
	}

	public void removePagamentoSat(String cMP) throws TelleviaCheckedException{
		// The argument is read as the 1-based position of a payment, not as a payment code. A
		// non-numeric value raises the unchecked NumberFormatException from Integer.parseInt.
		pgto.remove(Integer.parseInt(cMP));
		PersistenciaJSON.persiste(this);
	}

	// ide takes the software house's CNPJ, signAC and numeroCaixa; emit the emitter's CNPJ, IE, IM,
	// cRegTribISSQN and indRatISSQN, as the SAT input layout has them.
	public void setEncerramento(String CNPJ_SH, String signAC, String numeroCaixa, String CNPJ, String IE, String IM, String cRegTribISSQN, String indRatISSQN, String infAdic) throws TelleviaCheckedException {
		ide = new Ide(CNPJ_SH, signAC, numeroCaixa);
		emit = new Emit(CNPJ, IE, IM, cRegTribISSQN, indRatISSQN);

		// Clears the running paid total.
		this.pgto.setTotalPago(null);

		/* Vamos inserir infAdicional somente se existir dados nele */
		if(!infAdic.isEmpty()){
			// An empty text leaves any earlier infAdic in place.
			this.infAdic = new InfAdic(infAdic);
		}
		PersistenciaJSON.persiste(this);
	}

	// On a failed save the delivery data is dropped, so no unsaved address remains in memory.
	public void setEntrega(String xLgr, String nro, String xCpl, String xBairro, String xMun, String UF) throws TelleviaCheckedException {
		entrega = new Entrega(xLgr, nro, xCpl, xBairro, xMun, UF);
		try{
			PersistenciaJSON.persiste(this);
		} catch(TelleviaCheckedException e){
			entrega = null;
			throw e;
		}
	}
}
