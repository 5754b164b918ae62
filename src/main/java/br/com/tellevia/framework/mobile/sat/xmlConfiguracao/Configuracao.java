/*
 * Holds the configuration section as eleven strings whose field initializers are the defaults,
 * written in the @Order sequence. A fresh instance always carries every default. An instance
 * filled by a reader that bypasses the constructor may have null fields, and completaXml closes
 * that gap by copying from a new default instance. The class is package-private and is reached
 * through SAT_Framework_XML.
 */
package br.com.tellevia.framework.mobile.sat.xmlConfiguracao;

import org.simpleframework.xml.Default;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Order;

/**
 * The CONFIGURACAO section of SAT_Framework.xml, with the defaults the file is created with.
 */
@Default
@Order(elements =
{ "marcaSAT", "numeroSessao", "codigoDeAtivacao", "chaveConsulta", "CPF", "EnviarXML", "CopiaSeguranca",
		"LocalArquivos", "Concentrador", "VersaoDadosEnt", "Impressora" })
class Configuracao
{

	@Element(required = false)
	private String marcaSAT = "TELLEVIA";

	@Element(required = false)
	private String numeroSessao = "";

	@Element(required = false)
	private String codigoDeAtivacao = "";

	@Element(required = false)
	private String chaveConsulta = "";

	@Element(required = false)
	private String CPF = "";

	// The flag fields default to "0" and the text fields to "", never null, so every element is
	// still present when written.
	@Element(required = false)
	private String EnviarXML = "0";

	@Element(required = false)
	private String CopiaSeguranca = "0";

	@Element(required = false)
	private String LocalArquivos = "";

	@Element(required = false)
	private String Concentrador = "0";

	@Element(required = false)
	private String VersaoDadosEnt = "xx.xx";

	@Element(required = false)
	private String Impressora = "TELLEVIA";

	// Field initializers run here, which makes a new instance the source completaXml copies from.
	public Configuracao()
	{

	}

	// A field the file lacked (left null by the reader) gets its default back, so every element
	// is written.
	public void completaXml()
	{
		// A throwaway default instance keeps the defaults in one place, the initializers, instead
		// of repeating the literals. A field already present, even as "", is kept. For example, a
		// file with marcaSAT but no CPF keeps its marcaSAT and gets CPF "".
		Configuracao padrao = new Configuracao();

		if (this.marcaSAT == null) this.marcaSAT = padrao.marcaSAT;
		if (this.numeroSessao == null) this.numeroSessao = padrao.numeroSessao;
		if (this.codigoDeAtivacao == null) this.codigoDeAtivacao = padrao.codigoDeAtivacao;
		if (this.chaveConsulta == null) this.chaveConsulta = padrao.chaveConsulta;
		if (this.CPF == null) this.CPF = padrao.CPF;
		if (this.EnviarXML == null) this.EnviarXML = padrao.EnviarXML;
		if (this.CopiaSeguranca == null) this.CopiaSeguranca = padrao.CopiaSeguranca;
		if (this.LocalArquivos == null) this.LocalArquivos = padrao.LocalArquivos;
		if (this.Concentrador == null) this.Concentrador = padrao.Concentrador;
		if (this.VersaoDadosEnt == null) this.VersaoDadosEnt = padrao.VersaoDadosEnt;
		if (this.Impressora == null) this.Impressora = padrao.Impressora;
	}

}
