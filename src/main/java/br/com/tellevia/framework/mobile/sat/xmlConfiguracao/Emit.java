/*
 * Maps an emitter block to XML through Simple XML, writing the optional elements CNPJ, IE, IM,
 * cRegTribISSQN and indRatISSQN in that order. Each field starts with a default, and completaXml
 * puts that default back on any field that has become null, so every element still carries a value
 * when the object is written.
 */
package br.com.tellevia.framework.mobile.sat.xmlConfiguracao;

import org.simpleframework.xml.Default;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Order;

@Default
@Order(elements = { "CNPJ", "IE", "IM", "cRegTribISSQN", "indRatISSQN" })
class Emit
{

	@Element(required = false)
	private String CNPJ = "";

	@Element(required = false)
	private String IE = "";

	@Element(required = false)
	private String IM = "";

	@Element(required = false)
	private String cRegTribISSQN = "3";

	@Element(required = false)
	private String indRatISSQN = "N";

	public Emit()
	{

	}

	// Only null is replaced. An empty string set by a caller stays as it is, while
	// setIndRatISSQN(null) followed by this call gives "N" again.
	public void completaXml()
	{

		if (this.CNPJ == null)
		{
			this.CNPJ = "";
		}
		if (this.IE == null)
		{
			this.IE = "";
		}

		if (this.IM == null)
		{
			this.IM = "";
		}
		if (this.cRegTribISSQN == null)
		{
			this.cRegTribISSQN = "3";
		}

		if (this.indRatISSQN == null)
		{
			this.indRatISSQN = "N";
		}
	}

	public String getCNPJ()
	{
		return CNPJ;
	}

	public void setCNPJ(String CNPJ)
	{
		this.CNPJ = CNPJ;
	}

	public String getIE()
	{
		return IE;
	}

	public void setIE(String IE)
	{
		this.IE = IE;
	}

	public String getIM()
	{
		return IM;
	}

	public void setIM(String IM)
	{
		this.IM = IM;
	}

	public String getcRegTribISSQN()
	{
		return cRegTribISSQN;
	}

	public void setcRegTribISSQN(String cRegTribISSQN)
	{
		this.cRegTribISSQN = cRegTribISSQN;
	}

	public String getIndRatISSQN()
	{
		return indRatISSQN;
	}

	public void setIndRatISSQN(String indRatISSQN)
	{
		this.indRatISSQN = indRatISSQN;
	}

}
