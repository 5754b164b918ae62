/*
 * Connects to a TCP host and port given as string parameters, sends newline-terminated text and
 * reads raw bytes back into a char buffer. The constructor passes each map entry through
 * setParameter, then checks that HOST, PORT and TIMEOUT ended up usable. iniciar must run before
 * escreverDados or lerDados, because it creates the socket and the two data streams they use. The
 * socket and streams are instance state shared by iniciar, fechar and the I/O methods, and iniciar
 * closes any previous socket before opening a new one. Failures are logged and rethrown as
 * TelleviaComunicacaoException.
 */
package br.com.tellevia.framework.mobile.comunicacao.impl;

import android.content.Context;

import br.com.tellevia.framework.mobile.comunicacao.AComunicacao;
import br.com.tellevia.framework.mobile.exception.TelleviaComunicacaoException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Arrays;
import java.util.Map;

public final class SocketTellevia extends AComunicacao
{	
	// Chave HOST    - Endereco do servidor
	// Chave PORT    - Porta de comunicacao
	// Chave TIMEOUT - Tempo de timeout de leitura do socket
	// Chave CHARSET - Charset usado na escrita dos dados

	private Socket 				socket					= null;
	/**
	 * Created by iniciar from the socket and null until then, so writing or reading before iniciar
	 * fails.
	 */
	private DataOutputStream  	dosEnviaDados			= null;
	private DataInputStream   	disRecebeDados			= null;
	private String 				ip						= null;
	private Context 			context;
	/**
	 * -1 marks PORT as unset; the constructor rejects any value still at or below zero.
	 */
	private int    				porta					= -1;
	/**
	 * Milliseconds; used both as the socket read timeout and as the deadline of the polling loop
	 * in lerDados.
	 */
	private int    				timeout					= 6000;
	/**
	 * Used only to encode outgoing text; lerDados maps each byte straight to a char code from 0 to
	 * 255 without it.
	 */
	private String 				charset					= "ISO-8859-1";

	public SocketTellevia(Context context,Map<String, String> parametros) throws TelleviaComunicacaoException {
		try{
			// NOME is handled before the loop so the log origin is set before the first log call;
			// a value like "##caixa" becomes "SOCKET_caixa".
			originLog = parametros.get("NOME");
			if(originLog != null && originLog.startsWith("##")){
				originLog = "SOCKET_" + originLog.substring(2);
			}

			log(1,							"Entrada de criacao.");			
			// NOME and TIPO are skipped; every other key goes to setParameter, which throws on
			// unknown keys, so one unexpected key aborts construction.
			for(String chave : parametros.keySet()){

				if(!chave.equals("NOME") &&
						!chave.equals("TIPO")){

					setParameter(chave, parametros.get(chave));
				}
			}

			// These checks come after the loop because HOST or PORT may simply be absent from the
			// map; porta then keeps its -1 default and fails here.
			if(ip == null)		
				throw new TelleviaComunicacaoException("Parametro Obrigatorio HOST nao encontrado!");

			if(porta <= 0)			
				throw new TelleviaComunicacaoException("Parametro Obrigatorio PORT nao encontrado ou esta mal formatado!");

			if(timeout <= 0)
				throw new TelleviaComunicacaoException("Parametro TIMEOUT esta mal formatado!");

			setContext(context);
			
			log(16,							"Saida de criacao.");
		}catch(TelleviaComunicacaoException e){
			log(65536,	"Criacao nao pode ser realizada [Causa: " + e.getMessage() + "]");
			throw e;
		}catch(Exception e){
			log(65536,	"Erro nos parametros de inicializacao! [Causa: " + e.getMessage() + "]");
			throw new TelleviaComunicacaoException("Erro nos parametros de inicializacao! [Causa: " + e.getMessage() + "]");
		}
	}

	@Override
	public void iniciar() throws TelleviaComunicacaoException {
		try {
			log(16,		"Tenta conexao");

			// Closing the previous socket and streams first lets iniciar be called again to
			// reconnect.
			if(isConnected())
				fechar();

			socket = new Socket(ip, porta);
			socket.setSoTimeout(timeout);

			dosEnviaDados = new DataOutputStream  (socket.getOutputStream());
			disRecebeDados = new DataInputStream  (socket.getInputStream());
		}catch(Exception e) {
			log(16,"ERRO:" + e.toString());
			// Closes whatever was opened before the failure, so no half-built socket is kept.
			fechar();
			throw new TelleviaComunicacaoException("O Stream nao pode ser aberto corretamente! [Causa: " + e.getMessage() + " - " + e.getLocalizedMessage() + "]");	
		}
	}

	@Override
	public void fechar() throws TelleviaComunicacaoException {
		try {
			if(socket != null)
				socket.close();

			if(dosEnviaDados != null)
				dosEnviaDados.close();

			if(disRecebeDados != null)
				disRecebeDados.close();

		}catch(Exception e) {
			throw new TelleviaComunicacaoException("O Stream nao pode ser fechado corretamente! [Causa: " + e.getMessage() + "]");
		}
	}

	@Override
	public boolean escreverDados(String dados) throws TelleviaComunicacaoException {
		try{

			// A 0x0a line feed byte is appended after encoding, so the peer gets one
			// newline-terminated message; "ABC" becomes 4 bytes.
			byte[] bytesDados = dados.getBytes(charset);
			bytesDados = Arrays.copyOf(bytesDados, bytesDados.length+1);
			bytesDados[bytesDados.length-1] = (byte) 0x0a;

			// Large payloads go out in 1000-byte slices; for 2501 bytes the loop writes [0,1000),
			// [1000,2000), [2000,2501), and then startIndex reaches 2501 and it stops.
			if( bytesDados.length > 1000){
				int endIndex = 1000;
				int startIndex = 0;
				while (startIndex < bytesDados.length)
				{
					dosEnviaDados.write(Arrays.copyOfRange(bytesDados, startIndex, endIndex));
					startIndex = endIndex;
					endIndex = Math.min(endIndex + 1000, bytesDados.length);
				}
			}else{
				dosEnviaDados.write(bytesDados);
			}

			dosEnviaDados.flush();

			return true;
		}catch(IOException io){
			fechar();
			throw new TelleviaComunicacaoException("Impossivel de escrever os dados! Erro de conexao! [Causa: " + io.getMessage() + "]");
		}catch(Exception e){
			throw new TelleviaComunicacaoException("Nao foi possivel escrever os dados no Stream! [Causa: " + e.getMessage() + "]");
		}
	}

	@Override
	public boolean escreverDados(byte[] bytesDados) throws TelleviaComunicacaoException {
		return false;
	}


	@Override
	public void escreverQrCode(String message) throws TelleviaComunicacaoException {

	}

	@Override
	public boolean lerDados(char[] buffer) throws TelleviaComunicacaoException {
		// True once at least one byte has been stored; stays false if nothing arrives or the
		// socket is not connected.
		boolean retorno = false;
		try{
			if(socket.isConnected()){
				long esperaAteAsHoras = timeout + System.currentTimeMillis();

				// Conta o total de esperas sem dados disponiveis
				int controleAux = 0;
				// Next free slot in buffer; filling starts at index 0, and slots past the last
				// byte read keep their old content.
				int posicao = 0;
				while(esperaAteAsHoras > System.currentTimeMillis())
				{
					// Takes only what available() reports, capped by the space left, so read()
					// never waits for more.
					int qtd = Math.min(this.disRecebeDados.available(), buffer.length - posicao);

					if(qtd > 0){
						byte[] bytesRet = new byte[qtd];
						int lidos = this.disRecebeDados.read(bytesRet);
						if (lidos > 0) {
							for(int cont = 0 ; cont < lidos;  cont++){
								// Each byte is masked to 0..255 and stored as that char code, e.g.
								// byte -23 becomes char 233.
								buffer[posicao++] = (char)(bytesRet[cont] & 0xFF);
							}

							retorno = true;
						}
					}else if(posicao >= buffer.length){
						break;
					}else {
						// controleAux is never reset, so after 50 idle polls in total (about 2.5 s
						// of sleeping) the read ends; with the 6000 ms default and no data at all,
						// this ends the loop before the deadline.
						if(++controleAux >= 50){
							break;
						}
						Thread.sleep(50);
					}
				}/* Fim while wait*/
			}/* Fim if isConnected */
		}catch(TelleviaComunicacaoException e){
			throw e;
		}catch(Exception e){
			throw new TelleviaComunicacaoException("Erro encontrado: Falha ao realizar leitura");
		}
		return retorno;
	}

	/**
	 * Blanks the whole buffer with spaces, then copies dadosRet to its start; returns false only
	 * for an empty string and throws when the text is longer than the buffer.
	 */
	private boolean tranfereRetornoLeitura(String dadosRet, char[] buffer) throws TelleviaComunicacaoException{	
		if(dadosRet.trim().isEmpty() && dadosRet.length() == 0)
			return false;

		for(int cont = 0;cont < buffer.length;cont++)
			buffer[cont] = ' ';

		char[] aux = dadosRet.toCharArray();
		if(aux.length > buffer.length)
			throw new TelleviaComunicacaoException("Tamanho de Retorno de Dados [" + aux.length + "] e maior que o Buffer de Leitura[" + buffer.length + "].");

		for(int cont = 0;cont < aux.length;cont++)
			buffer[cont] = aux[cont];

		return true;
	}

	@Override
	public String getParameter(String chave) throws TelleviaComunicacaoException {
		try{
			// Known keys come back as text, with PORT and TIMEOUT in decimal; an unknown key
			// throws instead of returning null.
			log(257,"Retornando o valor da chave [" + chave + "]");

			String valor = null;
			if(chave.equals("HOST"))
				valor = ip;
			else if(chave.equals("PORT"))
				valor = porta + "";
			else if(chave.equals("TIMEOUT"))
				valor = timeout + "";
			else if(chave.equals("NOME"))
				valor = originLog;
			else if(chave.equals("CHARSET"))
				valor = charset;
			else throw new TelleviaComunicacaoException("[SOCKET] Chave '" + chave + "' nao reconhecida.");

			log(272,"Retornando o Valor " + valor);

			return valor;
		}catch(TelleviaComunicacaoException e){
			log(65536,"Erro ao retornar o valor da chave '" + chave + "'!" +
					" [Causa: " + e.getMessage() + "]");

			throw e;
		}catch(Exception e){
			log(65536,"Erro nos parametros de configuracao!" +
					" [Causa: " + e.getMessage() + "]");

			throw new TelleviaComunicacaoException("Erro nos parametros de configuracao!" +
					" [Causa: " + e.getMessage() + "]");
		}
	}

	@Override
	public void setParameter(String chave, String valor) throws TelleviaComunicacaoException {
		try{
			log(257,"Definindo um parametro [" + valor + "]");

				// Each field is assigned before its check, so a rejected value such as a null host
				// or port 0 remains stored after the exception.
				if(chave.equals("HOST")){
					ip =  valor;
					
					if(valor == null)
						throw new TelleviaComunicacaoException("[SOCKET] Parametro HOST nulo!");
				}else if(chave.equals("PORT")){
					// A non-numeric value throws NumberFormatException, which is caught below and
					// rethrown as TelleviaComunicacaoException.
					porta =  Integer.parseInt(valor);

					if(porta <= 0)
						throw new TelleviaComunicacaoException("[SOCKET] Parametro PORT[" + porta + "] esta mal formatado!");
				}else if(chave.equals("TIMEOUT")){
					timeout =  Integer.parseInt(valor);

					if(timeout <= 0)
						throw new TelleviaComunicacaoException("[SOCKET] Parametro TIMEOUT[" + timeout + "] esta mal formatado!");
				}else if(chave.equals("NOME")){
					originLog = valor;
					
					if(valor == null)
						throw new TelleviaComunicacaoException("[SOCKET] Parametro NOME nulo!");
				}else if(chave.equals("TIPO")){
					// TIPO e ignorado
				} else if(chave.equals("CHARSET")){
					charset = valor;
					
					if(valor == null)
						throw new TelleviaComunicacaoException("[SOCKET] Parametro CHARSET nulo!");
				}else throw new TelleviaComunicacaoException("[SOCKET] Parametro '" + chave + "' nao reconhecido.");
				
			log(272,"Novo parametro definido!");
		}catch(TelleviaComunicacaoException e){
			log(65536,"Novo parametro nao pode ser definido!" +
					" [Causa: " + e.getMessage() + "]");

			throw e;
		}catch(Exception e){
			log(65536,"Erro nos parametros de configuracao!" +
					" [Causa: " + e.getMessage() + "]");

			throw new TelleviaComunicacaoException("Erro nos parametros de configuracao!" +
					" [Causa: " + e.getMessage() + "]");
		}
	}

	@Override
	public boolean isConnected()throws TelleviaComunicacaoException {
		// Socket.isConnected reports whether the socket was ever connected, so it stays true after
		// fechar closes it; only a socket that was never created gives false.
		if(socket != null)
			return this.socket.isConnected();

		return false;
	}

	@Override
	public void setContext(Context context) throws TelleviaComunicacaoException {

		this.context = context;
	}
}
