/*
 * SatCr drives the SAT through the ISatFiscal object that SatCareFactory builds over a
 * SatCrComunicacao USB link; CS stays null until abreComunicacao succeeds, so that call must come
 * first. Sale and cancellation both send XML with the session number and stored activation code,
 * then split the pipe-separated reply and accept a single exit code. On success they decode the
 * Base64 CFe, store the returned access key and write backup files chosen by CopiaSeguranca. The
 * static comunicacaoAberta flag is shared by all instances and cleared by SatCrComunicacao when
 * the USB link disconnects.
 */
package br.com.tellevia.framework.mobile.gne.sat;

import android.content.Context;
import android.util.Log;

import br.com.csdevices.satcare.ISatFiscal;
import br.com.csdevices.satcare.ISatFiscalFactory;
import br.com.csdevices.satcare.SatCareFactory;
import br.com.tellevia.framework.mobile.exception.TelleviaException;
import br.com.tellevia.framework.mobile.exception.TelleviaSatException;
import br.com.tellevia.framework.mobile.gne.Utils;

import org.kobjects.base64.Base64;

class SatCr extends Interface_Sat {

    /**
     * Static, so once set no instance opens another link until removerInstanciaComunicacao clears
     * it.
     */
    private static boolean comunicacaoAberta = false;
    private Context context = null;
    private ISatFiscal CS = null;

    private ISatFiscalFactory factory = SatCareFactory.instance();

    public SatCr(Context context) {
        this.context = context;
    }

    static void removerInstanciaComunicacao() {
        comunicacaoAberta = false;
    }

    /**
     * Returns false without touching CS while the flag is set. It also returns false on any
     * exception, including the SecurityException SatCrComunicacao throws while USB permission is
     * pending; the flag then stays false, so a later call retries.
     */
    public boolean abreComunicacao(Context context) {
        try {
            if (comunicacaoAberta) {
                return false;
            }

            CS = factory.create(new SatCrComunicacao(context));
            comunicacaoAberta = true;
            return true;

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public String enviaDados(String xmlVenda, int tipo_envio) {

        try {
            verificarWs(context);

            // Any tipo_envio other than 0 marks the input as NFC-e XML, which is converted to the
            // SAT layout first.
            if (tipo_envio != 0) {
                xmlVenda = ParseNFCe_2_SAT.parseNFCe2Sat(xmlVenda, context);
            }

            Utils.fnAuditar("XML de envio para o SAT [ " + xmlVenda + " ]");

            String codigoAtivacao = Utils.pesquisarValor("CONFIGURACAO\\codigoDeAtivacao", 2, context);

            String retorno;

            try {
                // Enviando XML para a biblioteca.
                retorno = CS.EnviarDadosVenda(numeroSessao(context), codigoAtivacao, xmlVenda);
            } catch (Exception e) {
                throw e;
            }

            Utils.apagarArquivo("EnvioWS.xml", context);

            // Fields used: [0] session, [1] exit code, [3] message, [6]
            // the Base64 CFe XML and [8] the access key. A sale is accepted only with code 6000.
            int codigoSessao = Integer.parseInt(retorno.split("\\|")[0]);
            int codigoSaida = Integer.parseInt(retorno.split("\\|")[1]);
            String mensagemRetorno = retorno.split("\\|")[3];

            log(16, "Retorno do SAT [ " + codigoSessao + " | " + codigoSaida + " | " + mensagemRetorno + " ] ");

            if (codigoSaida != 6000) {
                throw new TelleviaException(codigoSaida, "Erro retornado pelo SAT: " + mensagemRetorno);
            }

            // new String(bytes) decodes with the platform default charset.
            byte[] bts = Base64.decode(retorno.split("\\|")[6]);
            String xmlRetorno = new String(bts);
            enviarDadosEmissao(xmlVenda, xmlRetorno, context);

            // Recuperando chave de consulta e atualizando ela no arquivo.
            String chaveConsulta = retorno.split("\\|")[8];
            RegAlterarValor("CONFIGURACAO\\chaveConsulta", chaveConsulta, 2, context);

            // Criando XML da venda e/ou AD conforme a copia de seguranca configurada
            String nomeArquivo = chaveConsulta + ".xml";
            String copiaSeguranca = pesquisarValor("CONFIGURACAO\\CopiaSeguranca", 2, context);

            // With key "CFe123", setting "0" writes CFe123.xml and AD123.xml, "1" only CFe123.xml,
            // "2" only AD123.xml, and any other value writes nothing.
            if (copiaSeguranca.equals("0")) {

                Utils.gerarArquivoSAT(xmlRetorno, nomeArquivo, context);
                log(16, "Arquivo gerado [ " + nomeArquivo + " ]");

                nomeArquivo = "AD" + nomeArquivo.replace("CFe", "");
                Utils.gerarArquivoSAT(xmlRetorno, nomeArquivo, context);
                log(16, "Arquivo gerado [ " + nomeArquivo + " ]");

            } else if (copiaSeguranca.equals("1")) {

                log(16, "Arquivo gerado [ " + nomeArquivo + " ]");
                Utils.gerarArquivoSAT(xmlRetorno, nomeArquivo, context);

            } else if (copiaSeguranca.equals("2")) {

                nomeArquivo = "AD" + nomeArquivo.replace("CFe", "");
                Utils.gerarArquivoSAT(xmlRetorno, nomeArquivo, context);
                log(16, "Arquivo gerado [ " + nomeArquivo + " ]");

            }

            return xmlRetorno;

        } catch (TelleviaException e) {
            throw e;
        } catch (Exception e) {
            Log.e("SatCr", "Erro ao tentar ler retorno do SAT: " + e.getMessage());
            throw e;
        }

    }

    /**
     * Cancels using the stored chaveConsulta, not a key read from xmlCancelamento. Success is exit
     * code 7000, after which the key in field 8 replaces the stored one.
     */
    public String cancelaUltimaVenda(String xmlCancelamento) {
        try {

            this.verificarWs(this.context);

            log(16, "XML de envio para o SAT [ " + xmlCancelamento + " ] ");

            String codigoAtivacao = Utils.pesquisarValor("CONFIGURACAO\\codigoDeAtivacao", 2, this.context);
            String chaveAcesso = Utils.pesquisarValor("CONFIGURACAO\\chaveConsulta", 2, this.context);
            String retorno = null;
            
            try {
                // Enviando XML para a biblioteca.
                retorno = CS.CancelarUltimaVenda(this.numeroSessao(this.context), codigoAtivacao, chaveAcesso, xmlCancelamento);
            } catch (Exception e) {
                throw e;
            }

            // Dados separados por |
            int cSessao = Integer.parseInt(retorno.split("\\|")[0]);
            int codigoSaida = Integer.parseInt(retorno.split("\\|")[1]);
            String msgRetorno = retorno.split("\\|")[3];
            log(16, "Retorno do SAT [ " + cSessao + " | " + codigoSaida + " | " + msgRetorno + " ] ");

            // Se diferente de 7000 retorna mensagem de erro
            if (codigoSaida != 7000) {
                throw new TelleviaException(codigoSaida, "Erro retornado pelo SAT: " + msgRetorno);
            }

            byte[] bts = Base64.decode(retorno.split("\\|")[6]);
            String xmlRetorno = new String(bts);
            this.enviarDadosEmissao(xmlCancelamento, xmlRetorno, this.context);

            // Recuperando chave de consulta e atualizando ela no arquivo.
            String newChaveAcesso = retorno.split("\\|")[8];
            this.RegAlterarValor("CONFIGURACAO\\chaveConsulta", newChaveAcesso, 2, this.context);

            // Criando XML do cancelamento e/ou ADC conforme a copia de seguranca configurada
            String nomeArquivo = newChaveAcesso + ".xml";
            String copiaSeguranca = Utils.pesquisarValor("CONFIGURACAO\\CopiaSeguranca", 2, this.context);

            if (copiaSeguranca.equals("0")) {

                Utils.gerarArquivoSAT(xmlRetorno, nomeArquivo, this.context);
                log(16, "Arquivo gerado [ " + nomeArquivo + " ]");

                // Backup names follow enviaDados with prefix ADC, so "CFe456.xml" also yields
                // "ADC456.xml".
                nomeArquivo = "ADC" + nomeArquivo.replace("CFe", "");
                Utils.gerarArquivoSAT(xmlRetorno, nomeArquivo, this.context);
                log(16, "Arquivo gerado [ " + nomeArquivo + " ]");

            } else if (copiaSeguranca.equals("1")) {

                Utils.gerarArquivoSAT(xmlRetorno, nomeArquivo, this.context);
                log(16, "Arquivo gerado [ " + nomeArquivo + " ]");

            } else if (copiaSeguranca.equals("2")) {

                nomeArquivo = "ADC" + nomeArquivo.replace("CFe", "");
                Utils.gerarArquivoSAT(xmlRetorno, nomeArquivo, this.context);
                log(16, "Arquivo gerado [ " + nomeArquivo + " ]");

            }

            return xmlRetorno;

        } catch (TelleviaException e) {
            throw e;
        }

    }

    /**
     * Success is code 10000 in field 1; anything else throws TelleviaSatException. Field 19 of the
     * reply is stored as VersaoDadosEnt only while the stored value is empty or "xx.xx", so a
     * version already set is kept.
     */
    @Override
    public int ConsultarStatusOperacional() {

        int retorno;
        String sSaida;

        log(1, "ConsultarStatusOperacional()");

        sSaida = CS.ConsultarStatusOperacional(numeroSessao(context), Utils.pesquisarValor("CONFIGURACAO\\codigoDeAtivacao", 2, context));

        log(16, "Retorno do SAT [ " + sSaida + " ]");

        retorno = Integer.parseInt(sSaida.split("\\|")[1]);

        if (retorno != 10000) {
            throw new TelleviaSatException(retorno, "Falha na consulta do status operacional");
        }

        // Registrando versao dados registro
        String versaoDadosEnt = Utils.pesquisarValor("CONFIGURACAO\\VersaoDadosEnt", 2, context);

        if (versaoDadosEnt.trim().equals("xx.xx") || Utils.fnTaVazio(versaoDadosEnt)) {
            Utils.RegAlterarValor("CONFIGURACAO\\VersaoDadosEnt", sSaida.split("\\|")[19], 2, context);
        }

        log(16, "ConsultarStatusOperacional(" + retorno + ")");

        return retorno;
    }

}
