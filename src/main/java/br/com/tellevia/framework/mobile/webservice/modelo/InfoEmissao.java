/*
 * Holds twelve strings describing one issued document and turns them into a UTF-8 JSON body with
 * Gson. The fields are final and set once in the constructor, and the six dadosN values pass
 * through untouched.
 */
package br.com.tellevia.framework.mobile.webservice.modelo;

import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;

/**
 * Corpo JSON dos dados de uma emissao enviados por ITServiceWs apos cada documento.
 * tipoDocumento: 1 NFC-e, 2 evento, 3 consulta, 7 SAT CF-e, 8 cancelamento SAT CF-e.
 */
public class InfoEmissao
{
	private final String cnpjEmpresa;
	private final String nomeEmpresa;
	private final String marcaImpressora;
	private final String dataHora;
	private final String ambiente;
	private final String tipoDocumento;
	private final String dados1;
	private final String dados2;
	private final String dados3;
	private final String dados4;
	private final String dados5;
	private final String dados6;

	/**
	 * The arguments are positional and all strings, so swapping two of them still compiles and
	 * only shows in the JSON. tipoDocumento goes out as text such as "7", not as a number.
	 */
	public InfoEmissao(String cnpjEmpresa, String nomeEmpresa, String marcaImpressora, String dataHora, String ambiente, String tipoDocumento,
			String dados1, String dados2, String dados3, String dados4, String dados5, String dados6)
	{
		this.cnpjEmpresa = cnpjEmpresa;
		this.nomeEmpresa = nomeEmpresa;
		this.marcaImpressora = marcaImpressora;
		this.dataHora = dataHora;
		this.ambiente = ambiente;
		this.tipoDocumento = tipoDocumento;
		this.dados1 = dados1;
		this.dados2 = dados2;
		this.dados3 = dados3;
		this.dados4 = dados4;
		this.dados5 = dados5;
		this.dados6 = dados6;
	}

	public byte[] toJsonByteArray()
	{
		// Each call builds a new Gson that reads the fields by reflection. The keys match the
		// field names, and null fields are omitted.
		return new Gson().toJson(this).getBytes(StandardCharsets.UTF_8);
	}
}
