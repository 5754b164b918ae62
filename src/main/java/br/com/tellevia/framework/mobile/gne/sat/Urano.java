/*
 * Drives a SAT device through the com.zpm SAT library. It opens a USB or concentrator channel
 * once, then sends sales, cancels the last sale and queries operational status. Each operation
 * reads the activation code and session number from configuration, splits the pipe-delimited reply
 * by field position, checks one success code and throws TelleviaException for any other code. Sale
 * and cancel decode the Base64 CFe XML from the reply, pass it to enviarDadosEmissao, store the
 * returned key under CONFIGURACAO\\chaveConsulta and write file copies as CopiaSeguranca selects.
 * abreComunicacao must succeed before any other call, since only it sets the SAT handle.
 */
package br.com.tellevia.framework.mobile.gne.sat;

import android.content.Context;

import br.com.tellevia.framework.mobile.exception.TelleviaException;
import br.com.tellevia.framework.mobile.exception.TelleviaSatException;
import br.com.tellevia.framework.mobile.gne.Utils;

import com.zpm.sat.comunica.CanalConcentrador;
import com.zpm.sat.comunica.CanalUSB;
import com.zpm.sat.comunica.SAT;

import org.kobjects.base64.Base64;

public class Urano extends Interface_Sat {
    /**
     * SAT handle, null until abreComunicacao builds it; every other method here dereferences it.
     */
    private SAT URANO = null;
    /**
     * Becomes true once the channel is built, and no method in this class sets it back, so later
     * calls keep the first channel.
     */
    private boolean status = false;

	private Context context;

    public Urano(Context context ) {
		this.context = context;
	}

	/**
	 * Builds the channel only on the first successful call; later calls skip straight to the
	 * return. The context argument goes to CanalUSB, while the Concentrador lookup uses the
	 * context given to the constructor. It either returns true or throws, never returning false.
	 */
	@Override
	public boolean abreComunicacao(Context context) {

        log(1, "abreComunicacao()");

        try {
            if(!this.status) {
                // Concentrador "0" usa o canal USB direto; qualquer outro valor usa o concentrador
                if(pesquisarValor("CONFIGURACAO\\Concentrador", 2, this.context).equals("0")) {
                    this.URANO = new SAT(new CanalUSB(context));
                    log(1, "abreComunicacao(CANAL GERADO, USB SAT)");
                } else {
                    this.URANO = new SAT(new CanalConcentrador());
                    log(1, "abreComunicacao(CANAL GERADO, CONCENTRADOR USB SAT)");
                }
                this.status = true;
            }
        } catch (Exception e) {
            // Any failure while building the channel is reported as TelleviaException -7.
            log(16, "abreComunicacao(-7)");
            throw new TelleviaException(-7, "Erro encontrado: Nao foi possivel comunicar com o SAT");
        }

        log(16, "abreComunicacao(1)");

        return this.status;
    } //abreComunicacao(Context)

    /**
     * A tipoxml of 0 sends dados as given; any other value converts it with ParseNFCe_2_SAT first.
     * The converted text is what is audited, sent and later passed to enviarDadosEmissao. Returns
     * the decoded CFe XML.
     */
    @Override
    public String enviaDados(String dados, int tipoxml) {

        try {
            this.verificarWs(context);

            if(tipoxml != 0) {
                dados = ParseNFCe_2_SAT.parseNFCe2Sat(dados, context);
            }//if(tipoxml != 0)

            fnAuditar("XML de envio para o SAT [ " + dados + " ]");

            final String codigoAtivacao = pesquisarValor("CONFIGURACAO\\codigoDeAtivacao", 2, context);

            String strRetorno = null;

            try {
                // Any exception from this call becomes TelleviaException -7, including the
                // NullPointerException raised when abreComunicacao was never called.
                strRetorno = this.URANO.EnviarDadosVenda(numeroSessao(context), codigoAtivacao, dados);
            } catch (Exception e) {
                log(16, "enviaDados(-7)");
                throw new TelleviaException(-7, "Erro encontrado: Nao foi possivel comunicar com o SAT");
            }

            // EnvioWS.xml is deleted as soon as the device answers, before the exit code is
            // checked, so it is gone even when the sale is refused.
            Utils.apagarArquivo("EnvioWS.xml", context);

            // Reply fields by position: 0 return value, 1 exit code, 3 message, 6 Base64 CFe, 8
            // key. A reply with too few fields throws ArrayIndexOutOfBoundsException, and a
            // non-numeric field 0 or 1 throws NumberFormatException; neither is wrapped in
            // TelleviaException.
            final int nRetorno      = Integer.parseInt(strRetorno.split("\\|")[0]);
            final int nCodigoSaida  = Integer.parseInt(strRetorno.split("\\|")[1]);
            final String strMensagem= strRetorno.split("\\|")[3];

            log(16, "Retorno do SAT [ " + nRetorno + " | " + nCodigoSaida + " | " + strMensagem + " ] ");

            // Only exit code 6000 counts as success; any other code N is thrown as
            // TelleviaException(N, ...) with the device's message.
            if(nCodigoSaida != 6000 ) throw new TelleviaException(nCodigoSaida, "Erro retornado pelo SAT: " + strMensagem);

            byte[] byteArray = Base64.decode(strRetorno.split("\\|")[6]); // Decode na base 64
            // The bytes are turned into text with the platform default charset.
            String xmlCFeDecoded = new String(byteArray);

            this.enviarDadosEmissao(dados, xmlCFeDecoded, context);

            final String chave = strRetorno.split("\\|")[8];
            // The key from field 8 overwrites chaveConsulta, which cancelaUltimaVenda later reads
            // and passes to CancelarUltimaVenda.
            RegAlterarValor("CONFIGURACAO\\chaveConsulta", chave, 2, context);

            final String strArquivoGerado = chave + ".xml";
            String copia = Utils.pesquisarValor("CONFIGURACAO\\CopiaSeguranca", 2, context);

            // CopiaSeguranca "0" writes both copies, "1" only <key>.xml, "2" only the AD copy, and
            // any other value writes none. For example, key CFe123 gives CFe123.xml and AD123.xml,
            // because replace drops every "CFe".
            if(copia.equals("0")) {

                Utils.gerarArquivoSAT(xmlCFeDecoded, strArquivoGerado, context);
                log(16, "Arquivo gerado [ " + strArquivoGerado + " ]");
                String strArquivoGeradoDois = "AD" + strArquivoGerado.replace("CFe", "");

                Utils.gerarArquivoSAT(xmlCFeDecoded, strArquivoGeradoDois, context);
                log(16, "Arquivo gerado [ " + strArquivoGeradoDois + " ]");

            } else if(copia.equals("1")) {
                log(16, "Arquivo gerado [ " + strArquivoGerado + " ]");
                Utils.gerarArquivoSAT(xmlCFeDecoded, strArquivoGerado, context);

            } else if(copia.equals("2")) {
                String strArquivoGeradoDois = "AD" + strArquivoGerado.replace("CFe", "");
                Utils.gerarArquivoSAT(xmlCFeDecoded, strArquivoGeradoDois, context);
                log(16, "Arquivo gerado [ " + strArquivoGeradoDois + " ]");
            }

            return xmlCFeDecoded;

        } catch (TelleviaException ueErro) {
            throw ueErro;
        }
    } //enviaDados(String, int)

    /**
     * Follows the same steps as enviaDados, but sends cCfe without conversion, uses the stored
     * chaveConsulta as the sale key, treats 7000 as success and prefixes the second copy with
     * "ADC". For example, key CFe456 gives CFe456.xml and ADC456.xml.
     */
    @Override
    public String cancelaUltimaVenda(String cCfe) {

        try {
            this.verificarWs(context);

            log(16, "XML de envio para o SAT [ " + cCfe + " ] ");

            final String codigoAtivacao = pesquisarValor("CONFIGURACAO\\codigoDeAtivacao", 2, context);
            final String key = pesquisarValor("CONFIGURACAO\\chaveConsulta", 2, context);
            String strRetorno = null;

            try {
                strRetorno = this.URANO.CancelarUltimaVenda(numeroSessao(context), codigoAtivacao, key, cCfe);
            } catch (Exception e) {
                log(16, "cancelaUltimaVenda(-7)");
                throw new TelleviaException(-7, "Erro encontrado: Nao foi possivel comunicar com o SAT");
            }

            final int nRetorno = Integer.parseInt(strRetorno.split("\\|")[0]);
            final int nCodigoSaida = Integer.parseInt(strRetorno.split("\\|")[1]);
            final String strMensagem = strRetorno.split("\\|")[3];

            log(16, "Retorno do SAT [ " + nRetorno + " | " + nCodigoSaida + " | " + strMensagem + " ] ");

            if (nCodigoSaida != 7000) {
                throw new TelleviaException(nCodigoSaida, "Erro retornado pelo SAT: " + strMensagem);
            }

            byte[] byteArray = Base64.decode(strRetorno.split("\\|")[6]); // Decode na base 64
            String xmlCFeDecoded = new String(byteArray);

            this.enviarDadosEmissao(cCfe, xmlCFeDecoded, context);

            final String chave = strRetorno.split("\\|")[8];
            // The key returned by the cancellation replaces the stored sale key, so a later cancel
            // call sends this new key.
            RegAlterarValor("CONFIGURACAO\\chaveConsulta", chave, 2, context);

            final String strArquivoGerado = chave + ".xml";
            final String copia = Utils.pesquisarValor("CONFIGURACAO\\CopiaSeguranca", 2, context);

            if (copia.equals("0")) {

                Utils.gerarArquivoSAT(xmlCFeDecoded, strArquivoGerado, context);
                log(16, "Arquivo gerado [ " + strArquivoGerado + " ]");
                String strArquivoGeradoDois = "ADC" + strArquivoGerado.replace("CFe", "");
                Utils.gerarArquivoSAT(xmlCFeDecoded, strArquivoGeradoDois, context);
                log(16, "Arquivo gerado [ " + strArquivoGeradoDois + " ]");
            } else if (copia.equals("1")) {
                Utils.gerarArquivoSAT(xmlCFeDecoded, strArquivoGerado, context);
                log(16, "Arquivo gerado [ " + strArquivoGerado + " ]");
            } else if (copia.equals("2")) {
                String strArquivoGeradoDois = "ADC" + strArquivoGerado.replace("CFe", "");
                Utils.gerarArquivoSAT(xmlCFeDecoded, strArquivoGeradoDois, context);
                log(16, "Arquivo gerado [ " + strArquivoGeradoDois + " ]");
            }

            return xmlCFeDecoded;

        } catch (TelleviaException ueErro) {
            throw ueErro;
        }
    } //cancelaUltimaVenda(String)

    /**
     * Has no try block, so library exceptions, including a null handle, propagate unwrapped.
     * Success means reply field 1 is 10000; any other code throws TelleviaSatException with that
     * code, so a normal return always yields 10000.
     */
    @Override
    public int ConsultarStatusOperacional() {

        log(1, "ConsultarStatusOperacional()");

        final int cCodigoSessao = numeroSessao(context);
        final String cAtivacao = pesquisarValor("CONFIGURACAO\\codigoDeAtivacao", 2, context);

        final String strRetorno = this.URANO.ConsultarStatusOperacional(cCodigoSessao, cAtivacao);

        log(16, "Retorno do SAT [ " + strRetorno + " ]");

        final int nRetorno = Integer.parseInt(strRetorno.split("\\|")[1]);

        if(nRetorno != 10000 ) throw new TelleviaSatException(nRetorno, "Falha na consulta do status operacional");

        final String strStatusCod = pesquisarValor("CONFIGURACAO\\VersaoDadosEnt", 2, context);

        // VersaoDadosEnt is filled from reply field 19 only when the stored value trims to "xx.xx"
        // or fnTaVazio reports it empty; any other stored value is kept.
        if(strStatusCod.trim().equals("xx.xx") || fnTaVazio(strStatusCod)) {
            RegAlterarValor("CONFIGURACAO\\VersaoDadosEnt", strRetorno.split("\\|")[19], 2, context);
        }

        log(16, "ConsultarStatusOperacional(" + nRetorno + ")");

        return nRetorno;
    } //ConsultarStatusOperacional()
}
