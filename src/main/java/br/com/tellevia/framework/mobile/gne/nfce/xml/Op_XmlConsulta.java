/*
 * Fills a JDOM Consulta element with query fields, links its child elements and writes it to
 * XML_Consulta.xml through Utils.gravarArquivoXml, returning the path that call gives back. The
 * elements are instance fields, so each fill replaces their text, and a second write on the same
 * instance relies on the clone fallback.
 */
package br.com.tellevia.framework.mobile.gne.nfce.xml;

import android.content.Context;

import br.com.tellevia.framework.mobile.exception.TelleviaException;
import br.com.tellevia.framework.mobile.gne.Utils;

import org.jdom2.Element;

public class Op_XmlConsulta {
	Element Consulta = new Element("Consulta");
	Element ModeloDocumento = new Element("ModeloDocumento");
	Element Versao= new Element("Versao");
	Element tpAmb= new Element("tpAmb");
	Element CnpjEmissor= new Element("CnpjEmissor");
	Element NumeroInicial= new Element("NumeroInicial");
	Element NumeroFinal= new Element("NumeroFinal");
	Element Serie= new Element("Serie");
	Element ChaveAcesso= new Element("ChaveAcesso");
	Element DataEmissaoInicial= new Element("DataEmissaoInicial");
	Element DataEmissaoFinal= new Element("DataEmissaoFinal");
	
	protected void vinculaXML_RetornaInfo(){
		
		this.Consulta.addContent(this.ModeloDocumento);
		this.Consulta.addContent(this.Versao);
		this.Consulta.addContent(this.tpAmb);
		this.Consulta.addContent(this.CnpjEmissor);
		this.Consulta.addContent(this.NumeroInicial);
		this.Consulta.addContent(this.NumeroFinal);
		this.Consulta.addContent(this.Serie);
		this.Consulta.addContent(this.ChaveAcesso);
		this.Consulta.addContent(this.DataEmissaoInicial);
		this.Consulta.addContent(this.DataEmissaoFinal);
	}
	
	/**
	 * With ReImprimir true, the number range is left out and ChaveAcesso is added; otherwise the
	 * range is added without ChaveAcesso. The date elements are not attached here.
	 */
	protected void vinculaXML_ReImprimir(boolean ReImprimir){
		
		this.Consulta.addContent(this.ModeloDocumento);
		this.Consulta.addContent(this.Versao);
		this.Consulta.addContent(this.tpAmb);
		this.Consulta.addContent(this.CnpjEmissor);
		if (!ReImprimir){
			this.Consulta.addContent(this.NumeroInicial);
			this.Consulta.addContent(this.NumeroFinal);
		}
		this.Consulta.addContent(this.Serie);
		if (ReImprimir){
			this.Consulta.addContent(this.ChaveAcesso);	
		}
	}
	
	public String preencherXmlConsultaNFCe(String sModeloDocumento, String sNumeroInicial, String sNumeroFinal, String sSerie,
			String sChaveAcesso, String sDataEmissaoInicial, String sDataEmissaoFinal, String sCnpjEmissor, 
			String sTpAmb, Context context){
		String versao = Utils.pesquisarValor("CONFIGURACAO\\NT\\VersaoNT", 1, context);

		// The configured VersaoNT code is mapped to version text: 15002 gives 3.10, 400 gives
		// 4.00, and any other value is written unchanged.
		if (versao.equals("15002")){
			versao = "3.10";
		} 
		else if (versao.equals("400")){
			versao = "4.00";
		}

		this.ModeloDocumento.setText(sModeloDocumento);
		this.Versao.setText(versao);
		this.tpAmb.setText(sTpAmb);
		this.CnpjEmissor.setText(sCnpjEmissor);
		this.NumeroInicial.setText(sNumeroInicial);
		this.NumeroFinal.setText(sNumeroFinal);
		this.Serie.setText(sSerie);
		this.ChaveAcesso.setText(sChaveAcesso);
		this.DataEmissaoInicial.setText(sDataEmissaoInicial);
		this.DataEmissaoFinal.setText(sDataEmissaoFinal);
		
		return gerarXmlConsulta(context);
	}
	 
	public String gerarXmlConsulta(Context context){

		String caminho = "";

		try{
			// JDOM throws when an element that already has a parent is added again, which happens
			// on the second call on the same instance. Any failure inside gravarArquivoXml also
			// takes the fallback below.
			vinculaXML_RetornaInfo();
			caminho = Utils.gravarArquivoXml(Consulta, "XML_Consulta.xml", context);
		}catch(Exception e){
			// The elements may already be attached; write a detached copy instead
			try {
				Element Consulta_Clone = Consulta.clone();
				Consulta_Clone.detach();
				caminho = Utils.gravarArquivoXml(Consulta_Clone, "XML_Consulta.xml", context);
			} catch (Exception e1) {
				throw new TelleviaException("Erro ao criar xml de consulta: "+e1.getMessage());
			}
		}
		return caminho;
	}

}
