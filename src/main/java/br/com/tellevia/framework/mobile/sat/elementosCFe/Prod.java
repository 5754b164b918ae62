/*
 * Describes one sale item as the CF-e prod element. The constructor validates the item once, and
 * Simple XML then writes it in the @Order sequence. Besides the XML fields, the class computes
 * money values with BigDecimal: getValorTotalSemRateio gives the line total, setDescAcresc
 * replaces the item discount or surcharge, and setRateio puts the item's share of a subtotal
 * discount or surcharge into the transient vItem. setRateio reads vDesc and vOutro as they stand
 * at that moment, so setDescAcresc must run before setRateio for its effect to reach vItem.
 */
package br.com.tellevia.framework.mobile.sat.elementosCFe;

import br.com.tellevia.framework.mobile.exception.TelleviaCheckedException;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;

import org.simpleframework.xml.Default;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Order;

@Default
@Order(elements = { "cProd", "cEAN", "xProd", "NCM", "CFOP", "uCom", "qCom", "vUnCom", "indRegra", "vDesc", "vOutro" })
public class Prod {
	@Element(required = false)
	private String cProd;

	@Element(required = false)
	private String cEAN;

	@Element(required = false)
	private String xProd;

	@Element(required = false)
	private String NCM;

	@Element(required = false)
	private String CFOP;

	@Element(required = false)
	private String uCom;

	@Element(required = false)
	private String qCom;

	@Element(required = false)
	private String vUnCom;

	@Element(required = false)
	private String indRegra;

	@Element(required = false)
	private String vDesc;

	@Element(required = false)
	private String vOutro;

	// Item value after the subtotal discount/surcharge share; set by setRateio and cleared by
	// limpaAuxiliares, so it never reaches the XML.
	private transient String vItem;

	// Limits: cProd 1–60 characters, cEAN empty or 8, 12, 13 or 14 digits, xProd 1–120, NCM empty
	// or 2 or 8 digits, CFOP 4 digits, uCom 1–6, qCom up to 4 decimals ("2" or "1.5000"), vUnCom 2
	// or 3 decimals ("10.00"), vDesc and vOutro empty or 2 decimals, indRegra "A" (rounding) or
	// "T" (truncation). An empty optional value leaves its element out. The first violation throws
	// -99; a null argument throws NullPointerException.
	public Prod(String cProd, String cEAN, String xProd, String NCM, String CFOP, String uCom, String qCom,
			String vUnCom, String vDesc, String vOutro, String indRegra) throws TelleviaCheckedException {
		if (cProd.isEmpty() || cProd.length() > 60)
			throw new TelleviaCheckedException(-99, "Erro encontrado: Parâmetros inválidos (cProd).");
		// 8, 12, 13 and 14 digits pass. 9 to 11 digits, or any letter, fail.
		if (!cEAN.isEmpty() && !cEAN.matches("\\d{8}|\\d{12,14}"))
			throw new TelleviaCheckedException(-99, "Erro encontrado: Parâmetros inválidos (cEAN).");
		if (xProd.isEmpty() || xProd.length() > 120)
			throw new TelleviaCheckedException(-99, "Erro encontrado: Parâmetros inválidos (xProd).");
		if (!NCM.isEmpty() && !NCM.matches("\\d{2}|\\d{8}"))
			throw new TelleviaCheckedException(-99, "Erro encontrado: Parâmetros inválidos (NCM).");
		if (!CFOP.matches("\\d{4}"))
			throw new TelleviaCheckedException(-99, "Erro encontrado: Parâmetros inválidos (CFOP).");
		if (uCom.isEmpty() || uCom.length() > 6)
			throw new TelleviaCheckedException(-99, "Erro encontrado: Parâmetros inválidos (uCom).");
		// "3" and "0.125" pass, while "1." and "-1" fail. vUnCom below requires the dot, so "10"
		// fails there.
		if (!qCom.matches("\\d{1,11}(\\.\\d{1,4})?"))
			throw new TelleviaCheckedException(-99, "Erro encontrado: Parâmetros inválidos (qCom).");
		if (!vUnCom.matches("\\d{1,11}\\.\\d{2,3}"))
			throw new TelleviaCheckedException(-99, "Erro encontrado: Parâmetros inválidos (vUnCom).");
		if (!vDesc.isEmpty() && !vDesc.matches("\\d{1,13}\\.\\d{2}"))
			throw new TelleviaCheckedException(-99, "Erro encontrado: Parâmetros inválidos (vDesc).");
		if (!vOutro.isEmpty() && !vOutro.matches("\\d{1,13}\\.\\d{2}"))
			throw new TelleviaCheckedException(-99, "Erro encontrado: Parâmetros inválidos (vOutro).");
		if (!indRegra.matches("[AT]"))
			throw new TelleviaCheckedException(-99, "Erro encontrado: Parâmetros inválidos (indRegra).");

		this.cProd = cProd;
		// Empty optional values become null so that Simple XML leaves the element out instead of
		// writing it empty.
		this.cEAN = cEAN.isEmpty() ? null : cEAN;
		this.xProd = xProd;
		this.NCM = NCM.isEmpty() ? null : NCM;
		this.CFOP = CFOP;
		this.uCom = uCom;
		this.qCom = qCom;
		this.vUnCom = vUnCom;
		this.indRegra = indRegra;
		this.vDesc = vDesc.isEmpty() ? null : vDesc;
		this.vOutro = vOutro.isEmpty() ? null : vOutro;
	}

	public String getqCom() {
		return qCom;
	}

	public String getvUnCom() {
		return vUnCom;
	}

	public String getvItem() {
		return vItem;
	}

	// Unit price times quantity, rounded to cents (truncated when indRegra is "T"), less the item
	// discount plus the item surcharge: 2.50 x 4 with vDesc 1.00 gives 9.00.
	public Double getValorTotalSemRateio() {
		// The product is rounded before the discount is applied. For example, 0.333 x 3 = 0.999,
		// which gives 1.00 with HALF_UP and 0.99 with DOWN.
		BigDecimal valor = new BigDecimal(vUnCom).multiply(new BigDecimal(qCom)).setScale(2, arredondamento());
		if (vDesc != null)
			valor = valor.subtract(new BigDecimal(vDesc));
		if (vOutro != null)
			valor = valor.add(new BigDecimal(vOutro));
		return valor.doubleValue();
	}

	// tipo "D$"/"A$" sets vDesc/vOutro to valor, "D%"/"A%" to that percentage of unit price times
	// quantity; a null tipo clears both. The description has no place in the item's XML.
	public void setDescAcresc(String tipo, String valor, String descricao) {
		// A null tipo returns before valor is parsed, so valor may be null in that case.
		if (tipo == null) {
			vDesc = null;
			vOutro = null;
			return;
		}
		// valor must parse as a number, or NumberFormatException is thrown. For "D%" with valor
		// "10", vUnCom "2.50" and qCom "4", the result is 2.5 x 4 x 10 / 100 = 1.00, which goes to
		// vDesc.
		double quantia = Double.parseDouble(valor);
		// The percentage uses the unrounded double product and ignores the current vDesc and
		// vOutro.
		if (tipo.endsWith("%"))
			quantia = Double.parseDouble(vUnCom) * Double.parseDouble(qCom) * quantia / 100;
		// Locale.US forces a dot separator whatever the device locale, which keeps the value in
		// the format the constructor checks for.
		valor = String.format(Locale.US, "%.2f", quantia);

		// Only the chosen field is written. Calling with "D$" after "A$" therefore leaves both
		// vDesc and vOutro set.
		if (tipo.startsWith("D"))
			vDesc = valor;
		else
			vOutro = valor;
	}

	// The item's share of a subtotal discount ("D") or surcharge ("A") is fator times its value,
	// rounded to cents as the item's value is: fator 0.05 on 20.00 gives vItem 19.00 for a discount.
	public void setRateio(Double fator, String tipo, String descricao) {
		// BigDecimal.valueOf goes through Double.toString, so 9.0 arrives as "9.0" with scale 1
		// instead of a long binary expansion.
		BigDecimal valor = BigDecimal.valueOf(getValorTotalSemRateio());
		// The share is rounded with the item's own rule. For example, fator 0.333 on 10.00 gives
		// 3.33 under both modes, and 0.3335 on 10.00 gives 3.34 under HALF_UP and 3.33 under DOWN.
		BigDecimal rateio = valor.multiply(BigDecimal.valueOf(fator)).setScale(2, arredondamento());
		// Any tipo other than "D" adds the share. A null tipo throws NullPointerException.
		// setScale(2) pads a result such as 9.0 to 9.00.
		vItem = (tipo.equals("D") ? valor.subtract(rateio) : valor.add(rateio)).setScale(2).toPlainString();
	}

	private RoundingMode arredondamento() {
		// Both the line total and the share use this one mode, so both follow the item's indRegra.
		return indRegra.equals("T") ? RoundingMode.DOWN : RoundingMode.HALF_UP;
	}

	public void limpaAuxiliares() {
		// After this call getvItem returns null until setRateio runs again.
		vItem = null;
	}
}
