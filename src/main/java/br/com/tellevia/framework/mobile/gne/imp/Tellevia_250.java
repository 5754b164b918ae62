/*
 * Formats receipt text for a printer that is sent no control strings: bold and centered text are
 * imitated by wrapping the text in Utils.D_ASTERISCO, and the other styles are no-ops. centralizar
 * only sets the centralizado flag, and every write uses width 48. negrito holds back authorization
 * and consumer labels in pszTexto. The next centered escreverPadrao call joins that label onto its
 * own text and clears it, so the label appears only once a centered plain write follows.
 */
package br.com.tellevia.framework.mobile.gne.imp;

import android.content.Context;

import br.com.tellevia.framework.mobile.gne.Utils;

import java.util.HashMap;

public class Tellevia_250 extends Formatacao{
	public String pszTexto = null;
	private boolean centralizado = false;
	private Context context;
	public Tellevia_250(Context pContext){
		context = pContext;
		
	}
	public  String getTexto(){
		return pszTexto;
	}
	public  void setTexto(String pszTexto){
		this.pszTexto = pszTexto;
	}
	public boolean getCentralizado(){
		return centralizado;
	}
	public void setCentralizado(boolean centralizado){
		this.centralizado = centralizado;
	}
	
	@Override
	public void condensado(StringBuffer pFrase,boolean pLiga, boolean pPossuiParam) {
		
	}
	@Override
	public void expandido(StringBuffer pFrase, String pTexto, boolean pLiga) {
		// pLiga is not read; the text is always written at width 48.
		Utils.escreverPadrao(pTexto, pFrase, 48);
	}
	
	@Override
	public void gerarQrCode(String pTexto, StringBuffer pFrase) {
		// The given text is replaced, so only a marked QRCODE label is printed.
		pTexto = Utils.D_ASTERISCO+ "QRCODE" + Utils.D_ASTERISCO;
		Utils.escreverPadrao(pTexto, pFrase, 48);
		
	}

	@Override
	public void linhaDivisoria(StringBuffer pFrase) {
		pFrase.append("________________________________________________");		
	}
	
	@Override
	public void centralizar(StringBuffer pFrase, boolean pLiga) {
		if (pLiga){
			setCentralizado(true);
		}
        else{
        	setCentralizado(false);
        }
	}
	@Override
	public void justificar(StringBuffer pFrase, boolean pLiga) {
		
	}
	@Override
	public void logotipo(StringBuffer pFrase, boolean pLiga) {
		
	}
	@Override
	public void negrito(StringBuffer pFrase, String pTexto, boolean pLiga) {
		if(!((pTexto.contains("Protocolo autorização")) 
				|| (pTexto.contains("Data autorização")) 
				|| (pTexto.contains("CONSUMIDOR - "))))
		{
			// Collapsing a newline followed by a space into a plain newline lets the contingency
			// notice match either way. It is then printed as two marked lines without accents.
			if(pTexto.replace("\n ", "\n").equals("EMITIDA EM CONTINGÊNCIA\nPendente de autorização")) {
				pTexto = Utils.D_ASTERISCO+"EMITIDA EM CONTINGENCIA"+ Utils.D_ASTERISCO;
				Utils.escreverPadrao(pTexto, pFrase, 48);
				pFrase.append("\n");
				pTexto = Utils.D_ASTERISCO + "Pendente de autorizacao"+ Utils.D_ASTERISCO;
				Utils.escreverPadrao(pTexto, pFrase, 48);
			}else
			{
				// With pLiga false, nothing is written for ordinary text.
				if(pLiga){
					if(this.getCentralizado()){
						pTexto = Utils.D_ASTERISCO + pTexto + Utils.D_ASTERISCO;
					}
					Utils.escreverPadrao(pTexto, pFrase, 48);
				}
			}
		}else{
			// kept to be prefixed to the next centered text
			this.setTexto(pTexto);
		}
	}

	@Override
	public void escreverPadrao(String pTexto, StringBuffer pFrase) {
		// Wrapping happens only while centered and only when the text is not already marked. For
		// example, after negrito stored "Data autorização: ", a centered write of "X" prints
		// D_ASTERISCO + "Data autorização: X" + D_ASTERISCO and clears the stored label.
		if (!((pTexto.contains(Utils.D_ASTERISCO))|| (!this.getCentralizado())))
		{
			if(this.getTexto() != null)
			{
				pTexto = Utils.D_ASTERISCO + this.getTexto() + pTexto + Utils.D_ASTERISCO;
				this.setTexto(null);
			}else
			{
				pTexto = Utils.D_ASTERISCO + pTexto + Utils.D_ASTERISCO;
			}
		}
		Utils.escreverPadrao(pTexto, pFrase, 48);
	}
	
	@Override
	public void escreverVenda(String pTexto, StringBuffer pFrase) {
		Utils.escrever(pTexto, pFrase, 48,context);
		
	}
	

	@Override
	public void reiniciarParam(StringBuffer pFrase) {
		
	}
	@Override
	public void sublinhado(StringBuffer pFrase, boolean pLiga) {
		
	}
	@Override
	public HashMap<String, String> identificaStatus(String pFrase) {
		return null;
	}
	
}
