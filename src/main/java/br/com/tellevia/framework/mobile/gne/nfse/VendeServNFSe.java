/*
 * Persistence handler for one NFS-e service line. It writes the line to Persistencia.txt, sets the
 * stored state to 2 and numbers lines with the shared Utils.contadorItens counter.
 */
package br.com.tellevia.framework.mobile.gne.nfse;

import android.content.Context;

import br.com.tellevia.framework.mobile.exception.TelleviaException;
import br.com.tellevia.framework.mobile.gne.Persistencia;
import br.com.tellevia.framework.mobile.gne.Utils;

class VendeServNFSe extends Persistencia {

    /**
     * @param entrada – String no formato definido para VenderCupom (separador decimal deve ser '.'.
     * @return uma string contendo os dados da persistência.
     */
    @Override
    public String gerarPersistencia(String entrada, Context ctx) {
        // The line uses the counter's value before the increment. "NS1" followed by counter 3
        // gives "NS13", which separarListasPersistencia reads as type 1, item 3.
        textoPersistencia = "NS1" + Utils.contadorItens + D_ASTERISCO + entrada + "\r\n";

        gerarArquivo(textoPersistencia, "Persistencia.txt", ctx);
        RegAlterarValor("NFSe\\EstadoCFe", "2", 0, ctx);
        Utils.contadorItens++;

        persistenciaMemoria_flag = true;
        return textoPersistencia;
    }

    @Override
    public void verificaMaquina(Context ctx) {
        try {
            // estados aceitos: 2 (venda) ou 1 (aberto)
            verificarMaquinStatus(String.valueOf(2) + "," + String.valueOf(1), 0, ctx);
        } catch (TelleviaException e) {
            // Any state-check failure is replaced by code -132.
            throw new TelleviaException(-132, "NFSe nao em estado de venda");
        }
    }
}
