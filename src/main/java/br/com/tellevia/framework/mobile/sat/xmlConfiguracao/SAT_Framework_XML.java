/*
 * Ties the five sections into one root object whose fields start as fresh default instances, so a
 * newly built object writes a complete file. After reading, completaXml first restores any missing
 * section and only then has each section refill its own missing fields.
 */
package br.com.tellevia.framework.mobile.sat.xmlConfiguracao;

import org.simpleframework.xml.Default;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

/**
 * SAT_Framework.xml as one object: root DARUMAMOBILESAT with the sections CONFIGURACAO,
 * IDENTIFICACAO_CFE, EMIT, PROD and IMPOSTO. The field names are the element names, so XStream
 * (reading) and Simple XML (writing) agree.
 */
@Root(name = "DARUMAMOBILESAT")
@Default
@Order(elements =
{ "CONFIGURACAO", "IDENTIFICACAO_CFE", "EMIT", "PROD", "IMPOSTO" })
public class SAT_Framework_XML
{

	@Element(required = false)
	private Configuracao CONFIGURACAO = new Configuracao();

	@Element(required = false)
	private IdentificacaoCFe IDENTIFICACAO_CFE = new IdentificacaoCFe();

	@Element(required = false)
	private Emit EMIT = new Emit();

	@Element(required = false)
	private Prod PROD = new Prod();

	@Element(required = false)
	private Imposto IMPOSTO = new Imposto();

	public SAT_Framework_XML()
	{

	}

	// A reader that skips the constructor leaves absent sections and fields null: they are created
	// and filled with their defaults here.
	public void completaXml()
	{
		if (this.CONFIGURACAO == null) this.CONFIGURACAO = new Configuracao();
		if (this.IDENTIFICACAO_CFE == null) this.IDENTIFICACAO_CFE = new IdentificacaoCFe();
		if (this.EMIT == null) this.EMIT = new Emit();
		if (this.PROD == null) this.PROD = new Prod();
		// IMPOSTO gets no completaXml call, so tax groups the file lacked stay null and are left
		// out when written.
		if (this.IMPOSTO == null) this.IMPOSTO = new Imposto();

		// These calls come after the null checks above, which guarantee each section exists. For a
		// section just created, its constructor already set the defaults and the call changes
		// nothing.
		this.CONFIGURACAO.completaXml();
		this.IDENTIFICACAO_CFE.completaXml();
		this.EMIT.completaXml();
		this.PROD.completaXml();
	}

}
