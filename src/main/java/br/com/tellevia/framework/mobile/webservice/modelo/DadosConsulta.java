/*
 * Carries three values and serializes them with Gson into a UTF-8 JSON byte array.
 */
package br.com.tellevia.framework.mobile.webservice.modelo;

import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;

/**
 * Corpo JSON da consulta de liberacao enviada por ITServiceWs.verificarWs.
 */
public class DadosConsulta
{
	private final String cnpjCertificador;
	private final String cnpjEmpresa;
	private final String marcaImpressora;

	public DadosConsulta(String cnpjCertificador, String cnpjEmpresa, String marcaImpressora)
	{
		this.cnpjCertificador = cnpjCertificador;
		this.cnpjEmpresa = cnpjEmpresa;
		this.marcaImpressora = marcaImpressora;
	}

	public byte[] toJsonByteArray()
	{
		// Gson takes the JSON keys from the field names, so renaming a field changes the body. By
		// Gson's default, a null field is left out.
		return new Gson().toJson(this).getBytes(StandardCharsets.UTF_8);
	}
}
