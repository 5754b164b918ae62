package br.com.tellevia.framework.mobile.gne.nfce;

import android.content.Context;

import br.com.tellevia.framework.mobile.exception.TelleviaException;
import br.com.tellevia.framework.mobile.gne.PersistenciaAuxiliar;
import br.com.tellevia.framework.mobile.gne.Utils;

public class NFCe extends Utils
{   
    private Context context;
    PersistenciaAuxiliar objPersistenciaAuxiliar = new PersistenciaAuxiliar();
    
    public int fnLancarDescAcresItemNFCePersistencia(String nItem, String cAcrescimoDesconto, String nValor)
    {
        // 65 = modelo NFCe, 1 = nota em venda
        if(fnVerificarEstadoNota(65) != 1)
        {
            // The state is read again only to carry its code in the exception.
            int imposto = fnVerificarEstadoNota(65);
            throw new TelleviaException(imposto,"NFCe fora do estado necessario para lancar desconto/acrescimo nos itens");
        }
        else
        {
            try
            {
                // Tratar o valor caso use separador decimal
                nValor = fnTratarSeparadorDecimais(nValor);
                
                // Busca o valor do produto, seu desconto e seu acrescimo, atribuindo valor caso seja vazio
                String sVProduto = objPersistenciaAuxiliar.fnRetornarValorPersistencia("02", nItem, "vProd"), sVDesconto, sVAcrescimo;
                double dVProduto, dVDesconto, dVAcrescimo, dValorAplicado = 0;
                
                // Empty fields count as 0, so a missing vProd makes any positive value fail the
                // check below.
                if(!fnTaVazio(sVProduto))
                {
                    dVProduto = Double.valueOf(sVProduto);
                }
                else
                {
                    dVProduto = 0;
                }
                
                sVDesconto = objPersistenciaAuxiliar.fnRetornarValorPersistencia("02", nItem, "vDesc");
                if(!fnTaVazio(sVDesconto))
                {
                    dVDesconto = Double.valueOf(sVDesconto);
                }
                else
                {
                    dVDesconto = 0;
                }
                
                sVAcrescimo = objPersistenciaAuxiliar.fnRetornarValorPersistencia("02", nItem, "vOutro");
                if(!fnTaVazio(sVAcrescimo))
                {
                    dVAcrescimo = Double.valueOf(sVAcrescimo);
                }
                else
                {
                    dVAcrescimo = 0;
                }
                
                // Verifica o tipo do valor e o atribui ao valor a ser aplicado
                if(cAcrescimoDesconto.contains("$"))
                {
                    // If the type has neither "$" nor "%", the applied value stays 0.
                    dValorAplicado = Double.valueOf(nValor);
                }
                else
                {
                    if(cAcrescimoDesconto.contains("%"))
                    {
                        // A percentage applies to the stored product value, e.g. nValor "10" on
                        // vProd 50.00 gives 5.00.
                        dValorAplicado = ((Double.valueOf(nValor)/100)*dVProduto);
                    }
                }
                
                // Verifica se ha erro no desconto/acrescimo
                if(dValorAplicado >= dVProduto)
                {
                    // A value equal to the product value is also rejected, so the item never ends
                    // at zero or below.
                    throw new TelleviaException(-35, "Desconto/Acrescimo nao pode ser maior que o valor do item");
                }
                 
                // Efetua o acrescimo/desconto
                int iRetorno = -1;
                String nValorAplicado;
                // "D" is tested before "A", so a type holding both is treated as a discount. With
                // neither letter, nothing is written and -1 is returned.
                if(cAcrescimoDesconto.contains("D"))
                {
                    // Only one discount per item. Any positive stored vDesc makes the call fail
                    // with -20 instead of adding to it.
                    if(!(dVDesconto > 0))
                    {
                        dVDesconto = arredondarTruncar(dValorAplicado,2,context);
                        nValorAplicado = fnFormatarValor("%.2f",dVDesconto);
                        iRetorno = objPersistenciaAuxiliar.fnAlterarValorPersistencia("02", nItem, "vDesc", nValorAplicado);
                    }
                    else
                    {
                        throw new TelleviaException(-20, "Item ja possui desconto");
                    }
                }
                else
                {
                    if(cAcrescimoDesconto.contains("A"))
                    {
                        if(!(dVAcrescimo > 0))
                        {
                            dVAcrescimo = arredondarTruncar(dValorAplicado,2,context);
                            nValorAplicado = fnFormatarValor("%.2f",dVAcrescimo);
                            iRetorno = objPersistenciaAuxiliar.fnAlterarValorPersistencia("02", nItem, "vOutro", nValorAplicado);
                        }
                        else
                        {
                            throw new TelleviaException(-20, "Item ja possui acrescimo");
                        }
                    }
                }
                                
                // Each step runs only if the previous one returned 1. Otherwise that step's code
                // is returned.
                if(iRetorno == 1)
                {
                    // Efetua o tratamento dos impostos
                    iRetorno = fnAtualizarImpostos(nItem,(dVProduto+dVAcrescimo-dVDesconto));
                    if(iRetorno == 1)
                    {
                        // Atualiza persistencia
                        iRetorno = objPersistenciaAuxiliar.fnAtualizarPersistencia(context);
                    }                        
                }
                
                return iRetorno;
            }
            catch(TelleviaException excessao)
            {
                throw excessao;
            }
        }
    }
}
