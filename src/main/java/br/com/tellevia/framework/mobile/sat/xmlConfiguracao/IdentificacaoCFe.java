/*
 * Maps an identification block to XML through Simple XML, writing seven optional string elements
 * in the order set by @Order, from CNPJ to vTotalCfe. Fields start with defaults, which are empty
 * except "001" for numeroCaixa. completaXml restores those defaults on any null field before the
 * object is written, and the getters and setters pass values through unchanged.
 */
package br.com.tellevia.framework.mobile.sat.xmlConfiguracao;

import org.simpleframework.xml.Default;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Order;

@Default
@Order(elements =
{ "CNPJ", "signAC", "numeroCaixa", "nNF", "nSerie", "DataHoraEmissao", "vTotalCfe" })
class IdentificacaoCFe
{

	@Element(required = false)
	private String CNPJ = "";

	@Element(required = false)
	private String signAC = "";

	@Element(required = false)
	private String numeroCaixa = "001";

	@Element(required = false)
	private String nNF = "";

	@Element(required = false)
	private String nSerie = "";

	@Element(required = false)
	private String DataHoraEmissao = "";

	@Element(required = false)
	private String vTotalCfe = "";

	public IdentificacaoCFe()
	{

	}

	// Each null field goes back to its declared default, so a null numeroCaixa becomes "001" and a
	// null nNF becomes an empty string. Non-null values, including empty ones, are kept.
	public void completaXml()
	{

		if (this.CNPJ == null)
		{
			this.CNPJ = "";
		}

		if (this.signAC == null)
		{
			this.signAC = "";
		}

		if (this.numeroCaixa == null)
		{
			this.numeroCaixa = "001";
		}

		if (this.nNF == null)
		{
			this.nNF = "";
		}

		if (this.nSerie == null)
		{
			this.nSerie = "";
		}

		if (this.DataHoraEmissao == null)
		{
			this.DataHoraEmissao = "";
		}

		if (this.vTotalCfe == null)
		{
			this.vTotalCfe = "";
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

	public String getSignAC()
	{
		return signAC;
	}

	public void setSignAC(String signAC)
	{
		this.signAC = signAC;
	}

	public String getNumeroCaixa()
	{
		return numeroCaixa;
	}

	public void setNumeroCaixa(String numeroCaixa)
	{
		this.numeroCaixa = numeroCaixa;
	}

	public String getnNF()
	{
		return nNF;
	}

	public void setnNF(String nNF)
	{
		this.nNF = nNF;
	}

	public String getnSerie()
	{
		return nSerie;
	}

	public void setnSerie(String nSerie)
	{
		this.nSerie = nSerie;
	}

	public String getDataHoraEmissao()
	{
		return DataHoraEmissao;
	}

	// Assigns without this because the parameter name differs in case from the DataHoraEmissao
	// field.
	public void setDataHoraEmissao(String dataHoraEmissao)
	{
		DataHoraEmissao = dataHoraEmissao;
	}

	public String getvTotalCfe()
	{
		return vTotalCfe;
	}

	public void setvTotalCfe(String vTotalCfe)
	{
		this.vTotalCfe = vTotalCfe;
	}

}
