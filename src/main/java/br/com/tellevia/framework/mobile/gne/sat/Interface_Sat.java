/*
 * Base for SAT device drivers: subclasses supply the send, open, cancel and status calls, while
 * this class gives them a random session number saved to configuration and two calls to the
 * ITServiceWs web service. Both web service calls read their inputs from configuration and raise a
 * TelleviaException only for return code -8.
 */
package br.com.tellevia.framework.mobile.gne.sat;

import android.content.Context;

import br.com.tellevia.framework.mobile.TelleviaMobile;
import br.com.tellevia.framework.mobile.exception.TelleviaException;
import br.com.tellevia.framework.mobile.gne.Utils;
import br.com.tellevia.framework.mobile.webservice.ITServiceWs;

import java.util.Random;

public abstract class Interface_Sat extends Utils {

	public abstract String enviaDados(String xml, int nfce);
	public abstract boolean abreComunicacao(Context context);
	public abstract String cancelaUltimaVenda(String xml);
	public abstract int ConsultarStatusOperacional();
	
	/**
	 * One ITServiceWs instance is obtained for each driver object when it is constructed.
	 */
	private final ITServiceWs WS_IT = ITServiceWs.getInstancia();
	
	public int numeroSessao(Context context) {
		log(16, "numeroSessao()");
        // A fresh value from 0 to 999998 on each call, with no check against earlier sessions; it
        // is stored before being returned.
        final int numeroSessao1 = new Random().nextInt(999999);
        RegAlterarValor("CONFIGURACAO\\numeroSessao", String.valueOf(numeroSessao1), 2, context);
        log(16, "numeroSessao(" + numeroSessao1 + ")");
        return numeroSessao1;
    }
	
	protected void verificarWs(Context context) {

		String cnpj = Utils.pesquisarValor("EMIT\\CNPJ", 2, context);
		String impressora = Utils.pesquisarValor("CONFIGURACAO\\Impressora", 2, context);
		String marcaSat = Utils.pesquisarValor("CONFIGURACAO\\marcaSAT", 2, context);

		int retorno = WS_IT.verificarWs(marcaSat, cnpj, impressora, context);

		// Any other return code, failures included, lets the caller continue.
		if (retorno == -8) {
			throw new TelleviaException(-8, "Usu\u00e1rio n\u00e3o Autorizado");
		}
	}

	protected void enviarDadosEmissao(String XMLVenda, String XMLRetorno, Context context) {

		String impressora = "";
		int retorno = -7;

		String IdLoja = Utils.pesquisarValor("CONFIGURACAO\\EmpPK", 1, context);
		
		impressora = Utils.pesquisarValor("CONFIGURACAO\\Impressora", 2, context);

		String marcaSat = Utils.pesquisarValor("CONFIGURACAO\\marcaSAT", 2, context);

		String erro = "";

		String versDLL = TelleviaMobile.retornaVersao();

		String email = Utils.pesquisarValor("AVISOSERV\\email", 1, context);
		
		String dias = Utils.pesquisarValor("AVISOSERV\\dias", 1, context);
		
		// erro is always passed empty, and the starting value -7 of retorno is always replaced by
		// this result.
		retorno = WS_IT.enviarDadosEmissao(XMLVenda, XMLRetorno, impressora, IdLoja, marcaSat, erro, versDLL, email, dias, context);

		if (retorno == -8) {
			throw new TelleviaException(retorno, "Usu\u00e1rio n\u00e3o Autorizado");
		}
	}

}
