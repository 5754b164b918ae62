/*
 * Maps a product block to XML through Simple XML, with four optional elements written in the order
 * CFOP, indRegra, urlQRCode, NCM. CFOP starts as "5102" and indRegra as "A", the others are empty,
 * and completaXml restores these defaults wherever a field is null.
 */
package br.com.tellevia.framework.mobile.sat.xmlConfiguracao;

import org.simpleframework.xml.Default;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Order;

@Default
@Order(elements =
{ "CFOP", "indRegra", "urlQRCode", "NCM" })
class Prod
{

	@Element(required = false)
	private String CFOP = "5102";

	@Element(required = false)
	private String indRegra = "A";

	@Element(required = false)
	private String urlQRCode = "";

	@Element(required = false)
	private String NCM = "";

	public Prod()
	{
	}

	public String getIndRegra()
	{
		return indRegra;
	}

	public void setIndRegra(String indRegra)
	{
		this.indRegra = indRegra;
	}

	public String getUrlQRCode()
	{
		return urlQRCode;
	}

	public void setUrlQRCode(String urlQRCode)
	{
		this.urlQRCode = urlQRCode;
	}

	// Call order matters only for nulls: run it after setters such as setCFOP(null), which would
	// otherwise leave CFOP without its "5102" default.
	public void completaXml()
	{

		if (this.CFOP == null)
		{
			this.CFOP = "5102";
		}

		if (this.indRegra == null)
		{
			this.indRegra = "A";
		}

		if (this.urlQRCode == null)
		{
			this.urlQRCode = "";
		}

		if (this.NCM == null)
		{
			this.NCM = "";
		}
	}

	public String getCFOP()
	{
		return CFOP;
	}

	public void setCFOP(String CFOP)
	{
		this.CFOP = CFOP;
	}

	public String getNCM()
	{
		return NCM;
	}

	public void setNCM(String NCM)
	{
		this.NCM = NCM;
	}

}
