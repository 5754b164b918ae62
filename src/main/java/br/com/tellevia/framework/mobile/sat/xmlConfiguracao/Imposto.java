/*
 * Groups the four tax objects of one item as optional XML elements written in the order ICMS,
 * ISSQN, PIS, COFINS. Setters attach each group. Only PIS and COFINS have getters, so only those
 * two groups can be reached again after being set, for example to call Pis.completaDadosImposto
 * once the item values are final.
 */
package br.com.tellevia.framework.mobile.sat.xmlConfiguracao;

import br.com.tellevia.framework.mobile.sat.impostos.Cofins;
import br.com.tellevia.framework.mobile.sat.impostos.Icms;
import br.com.tellevia.framework.mobile.sat.impostos.Issqn;
import br.com.tellevia.framework.mobile.sat.impostos.Pis;

import org.simpleframework.xml.Default;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Order;

/**
 * The taxes of one CF-e item (ICMS or ISSQN, PIS, COFINS). With ISSQN alone holding cNatOp, it is
 * also the IMPOSTO section of SAT_Framework.xml.
 */
@Default
@Order(elements = { "ICMS", "ISSQN", "PIS", "COFINS" })
public class Imposto
{

	@Element(required = false)
	private Icms ICMS;

	@Element(required = false)
	private Issqn ISSQN;

	@Element(required = false)
	private Pis PIS;

	@Element(required = false)
	private Cofins COFINS;

	// No field is created here, so a new instance writes no tax element until a setter runs.
	public Imposto()
	{

	}

	public void setICMS(Icms ICMS)
	{
		this.ICMS = ICMS;
	}

	public void setISSQN(Issqn ISSQN)
	{
		this.ISSQN = ISSQN;
	}

	public Pis getPIS()
	{
		return PIS;
	}

	public void setPIS(Pis PIS)
	{
		this.PIS = PIS;
	}

	public Cofins getCOFINS()
	{
		return COFINS;
	}

	public void setCOFINS(Cofins COFINS)
	{
		this.COFINS = COFINS;
	}

}
