// Stand-in for the SAT functions interface of the SATCR library br.com.csdevices.satcare, not
// served by any registry.
package br.com.csdevices.satcare;

public interface ISatFiscal {

	String EnviarDadosVenda(int numeroSessao, String codigoDeAtivacao, String dadosVenda);

	String CancelarUltimaVenda(int numeroSessao, String codigoDeAtivacao, String chave, String dadosCancelamento);

	String ConsultarStatusOperacional(int numeroSessao, String codigoDeAtivacao);
}
