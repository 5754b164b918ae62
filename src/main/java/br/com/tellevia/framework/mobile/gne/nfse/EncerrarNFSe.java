/*
 * Records the closing of an NFS-e, following the same pattern as the opening step. verificaMaquina
 * runs the inherited status check against "2" and turns any failure into code -135.
 * gerarPersistencia writes an "NS20" line to Persistencia.txt and sets NFSe\EstadoCFe to "5".
 * Unlike the opening step, it does not touch persistenciaMemoria_flag.
 */
package br.com.tellevia.framework.mobile.gne.nfse;

import android.content.Context;

import br.com.tellevia.framework.mobile.exception.TelleviaException;
import br.com.tellevia.framework.mobile.gne.Persistencia;

class EncerrarNFSe extends Persistencia{
    
    EncerrarNFSe(){
        
    }
    
    /**
     * Builds "NS20", the D_ASTERISCO separator, the text and CRLF, then stores the line in
     * textoPersistencia, appends it through gerarArquivo and returns it.
     */
    public String gerarPersistencia(String strTexto, Context contexto){
        
        textoPersistencia = ("NS20"+D_ASTERISCO+strTexto+"\r\n");
    
        gerarArquivo(textoPersistencia, "Persistencia.txt", contexto);
        
        RegAlterarValor("NFSe\\EstadoCFe", String.valueOf(5), 0, contexto);
        
        return textoPersistencia;
    }
    
    public void verificaMaquina(Context contexto) {
        try {
            verificarMaquinStatus(String.valueOf(2), 0, contexto);						//verifica estado da máquina
        } catch (TelleviaException ex) {
            throw new TelleviaException(-135, "NFSe nao em estado de encerramento");
        }
    }

}
