/*
 * Records the opening of an NFS-e. verificaMaquina runs the inherited status check with the list
 * "0,5,6" and turns any failure into code -131. gerarPersistencia writes an "NS00" line to
 * Persistencia.txt, sets the NFSe\EstadoCFe register to "1" and marks persistence as held in
 * memory.
 */
package br.com.tellevia.framework.mobile.gne.nfse;

import android.content.Context;

import br.com.tellevia.framework.mobile.exception.TelleviaException;
import br.com.tellevia.framework.mobile.gne.Persistencia;

class AberturaNfse extends Persistencia{
    
    AberturaNfse(){
        
    }
    
    /**
     * The line is "NS00", the D_ASTERISCO separator, the given text and CRLF. It is kept in the
     * inherited textoPersistencia, written to Persistencia.txt and returned to the caller.
     */
    public String gerarPersistencia(String strTexto, Context contexto){
        
        textoPersistencia = ("NS00"+D_ASTERISCO+strTexto+"\r\n");

        gerarArquivo(textoPersistencia, "Persistencia.txt", contexto);
        
        RegAlterarValor("NFSe\\EstadoCFe", "1", 0, contexto);
        
        persistenciaMemoria_flag = true;
        
        return textoPersistencia;
    }
    
    public void verificaMaquina(Context contexto) {

        try {
            verificarMaquinStatus("0,5,6", 0, contexto);
        } catch (TelleviaException ex) {
            throw new TelleviaException(-131, "NFSe nao em estado de abertura");
        }
    }
}
