/*
 * Talks to a USB device through Android's USB host API. iniciar picks a device from the attached
 * list, requests permission if needed, opens it and claims two interfaces whose endpoints carry
 * control, reads and writes. The constructor takes only TIMEOUT from the parameter map, defaulting
 * it to 6000 ms, and stores the Context that iniciar uses to reach the USB service. escreverDados
 * and lerDados rely on the connection and endpoints set by iniciar, so they work only after it
 * succeeds; fechar closes the connection. Errors surface as TelleviaComunicacaoException, mostly
 * with the underlying message appended.
 */
package br.com.tellevia.framework.mobile.comunicacao.impl;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import br.com.tellevia.framework.mobile.comunicacao.AComunicacao;
import br.com.tellevia.framework.mobile.exception.TelleviaComunicacaoException;

import java.util.Map;

public class UsbTellevia extends AComunicacao {

	private UsbManager mManager;
	private UsbDevice mDevice;
	private UsbDeviceConnection mConnection;
	private UsbInterface mDataInterface;
	private UsbInterface mControlInterface;
	private UsbEndpoint mControlEndpoint;
	private UsbEndpoint mReadEndpoint;
	private UsbEndpoint mWriteEndpoint;
	private Context usbContext;
	/**
	 * Milliseconds for bulk writes and for the lerDados deadline; 0 means unset and is turned into
	 * 6000.
	 */
	int iTimeout = 0;

	protected byte[] mReadBuffer;
	protected final Object mReadBufferLock = new Object();
	protected byte[] mWriteBuffer;
	protected final Object mWriteBufferLock = new Object();
	protected boolean mEnableAsyncReads = true;

	/**
	 * Declares no throws yet rethrows TelleviaComunicacaoException, so that type is unchecked;
	 * setParameter ignores every key except TIMEOUT.
	 */
	public UsbTellevia(Context context,Map<String, String> parametros) {
		try {
			originLog = parametros.get("NOME");
			if(originLog != null && originLog.startsWith("##")){
				originLog = "USB_" + originLog.substring(2);
			}
			log(1,"Entrada de criacao");
			for(String chave : parametros.keySet()){

				if(!chave.equals("NOME") &&
						!chave.equals("TIPO")){

					setParameter(chave, parametros.get(chave));
				}
			}

			// Covers a map with no TIMEOUT entry.
			if(iTimeout == 0)
				iTimeout = 6000;
			
			setContext(context);
			
			log(16,"Saida de criacao");
		}catch(TelleviaComunicacaoException e){
			log(65536,"Criacao nao pode ser realizada" +
					" [Causa: " + e.getMessage() + "]");
			
			throw e;
		}catch(Exception e){
			log(65536,"Erro nos parametros de inicializacao!" +
					" [Causa: " + e.getMessage() + "]");
			
			throw new TelleviaComunicacaoException("Erro nos parametros de inicializacao!" +
					" [Causa: " + e.getMessage() + "]");
		}
	}

	@Override
	public void iniciar() throws TelleviaComunicacaoException {
		log(1,"Iniciando comunicacao com a porta USB");
		
		mManager = (UsbManager) usbContext.getSystemService(Context.USB_SERVICE);

		// Leaves the chosen device in mDevice, or throws when none matches.
		fnListarDispositivoUSB(mManager);

		PendingIntent mPermissionIntent;
		mPermissionIntent = PendingIntent.getBroadcast(usbContext,0, new Intent(
				usbContext.getPackageName() + ".USB_PERMISSION"), 0);
		// requestPermission returns at once, and its result is delivered later as a broadcast to
		// the pending intent.
		// Without permission the device cannot be opened yet, so iniciar must be called again
		// once the user has granted it.
		if (!mManager.hasPermission(mDevice)) {
			mManager.requestPermission(mDevice, mPermissionIntent);
			throw new TelleviaComunicacaoException("Permissao de acesso ao dispositivo USB pendente");
		}

		// Opened only once permission is held; isConnected reports true from this point on.
		mConnection = mManager.openDevice(mDevice);

		try{
			// Interface 0 supplies the control endpoint and interface 1 the data endpoints,
			// endpoint 1 for reads and endpoint 0 for writes; the true flag forces the claim away
			// from a kernel driver.
			mControlInterface = mDevice.getInterface(0);
			if(mConnection.claimInterface(mControlInterface, true)) {
				mControlEndpoint = mControlInterface.getEndpoint(0);

				mDataInterface = mDevice.getInterface(1);
				if (mConnection.claimInterface(mDataInterface, true)) {
					mReadEndpoint = mDataInterface.getEndpoint(1);
					mWriteEndpoint = mDataInterface.getEndpoint(0);

				} else {
					throw new TelleviaComunicacaoException("Erro ao realizar abertura de comunicacao USB");		
				}
			} else {
				throw new TelleviaComunicacaoException("Erro ao realizar abertura de comunicacao USB");		
			}
		}catch (Throwable t) {
			// Clears the connection so isConnected reports false after a failed claim; the
			// exception is rethrown unchanged.
			mConnection = null;
			throw t;
		}
	}

	@Override
	public void fechar() throws TelleviaComunicacaoException {
		log(1,"Encerrando comunicacao com a porta USB");
		
		try {
			// Closing twice is an error: the second call finds mConnection null and throws.
			if (mConnection == null)
				throw new TelleviaComunicacaoException("Porta USB ja fechada");

			mConnection.close();
			mConnection = null;
		} catch (TelleviaComunicacaoException e) {
			throw new TelleviaComunicacaoException("Erro ao encerrar a conexao com a porta USB");
		}
	}

	@Override
	public boolean escreverDados(String dadosEnvio) throws TelleviaComunicacaoException {
		log(1,"Realizando escrita na porta USB");
		
		boolean evento = true;

		try {
			// Always encoded as ISO-8859-1, and unlike the socket writer no line terminator is
			// appended.
			byte[] data = dadosEnvio.getBytes("ISO-8859-1");
			int tamanhoData = data.length;
			int dataWriten = 0;

			// Payloads under 25000 bytes go out in one bulk transfer; any positive count is
			// accepted, even one smaller than the payload.
			if (tamanhoData < 25000) {
				dataWriten = mConnection.bulkTransfer(mWriteEndpoint, data,
						tamanhoData, iTimeout);

				if (dataWriten > 0)
					log(1,"Quantidade de bytes escritos = ["
							+ dataWriten + "]");
				else
					throw new TelleviaComunicacaoException("Erro ao realizar escrita na porta USB");
			} else {

				// Chunked path: for 60000 bytes with full writes, chunks cover [0,25000),
				// [25000,50000), and [50000,60000), where the copy stops at tamanhoData, after
				// which inicio is 60000 and the loop ends.
				int limiteSplit = 25000;
				int finalSplit = limiteSplit;
				int inicio = 0;

				while (inicio < tamanhoData) {
					int dataSend = 0;
					byte[] dataUtil = new byte[limiteSplit];

					for (int cont = inicio; (cont < finalSplit && cont != tamanhoData); cont++) {
						// dataUtil is a new zeroed array on each pass, so += stores the byte
						// unchanged.
						dataUtil[dataSend] += data[cont];
						dataSend++;		
					}

					dataWriten = mConnection.bulkTransfer(mWriteEndpoint, dataUtil, dataSend, iTimeout);

					if (dataWriten > 0) {						
						// Advancing by the bytes actually written makes a short transfer resend
						// the rest; if 20000 of 25000 go through, the next chunk covers
						// [20000,45000).
						inicio += dataWriten;
						finalSplit += dataWriten;

						try {
							// Pauses 250 ms between chunks; an interrupt ends the write with an
							// exception.
							Thread.sleep(250);
						} catch (Exception e) {
							throw new TelleviaComunicacaoException("Timeout para escrita na porta USB");
						}

						log(1,"Quantidade de bytes escritos = [" + dataWriten + "]");
					}else {
						throw new TelleviaComunicacaoException("Erro ao realizar escrita na porta USB");
					}
				} /* Finalizando Split */
			}
		} catch (TelleviaComunicacaoException e) {
			// Every failure, including a null connection before iniciar, is rewrapped with the
			// "Erro na comunicacao:" prefix.
			throw new TelleviaComunicacaoException("Erro na comunicacao: " + e.getMessage());
		} catch (Exception e) {
			throw new TelleviaComunicacaoException("Erro na comunicacao: " + e.getMessage());
		}

		return evento;
	}

	@Override
	public boolean escreverDados(byte[] bytesDados) throws TelleviaComunicacaoException {
		return false;
	}

	@Override
	public void escreverQrCode(String message) throws TelleviaComunicacaoException {

	}

	@Override
	public boolean lerDados(char[] bufferEntrada) throws TelleviaComunicacaoException {
		log(1,"Realizando leitura na porta USB");
		
		boolean retorno = true;

		int tamanhoLeitura = bufferEntrada.length;
		byte[] dataUtil = new byte[tamanhoLeitura];
		int dataRead = 0;

	     try {
	    	 dataRead=0;
	    	 long esperaAteAsHoras = iTimeout + System.currentTimeMillis();
	    	 // Polls with 1000 ms bulk transfers until one returns data or iTimeout elapses, and
	    	 // stops at the first non-empty transfer. If nothing arrives the buffer is left
	    	 // untouched and the result is false.
	    	 while (esperaAteAsHoras > System.currentTimeMillis())
	    		 if ((dataRead = mConnection.bulkTransfer(mReadEndpoint,dataUtil, tamanhoLeitura, 1000)) > 0) {

	    			 // Copies all tamanhoLeitura positions, not only the dataRead received, so the
	    			 // whole bufferEntrada is overwritten; negative bytes are masked, e.g. -23
	    			 // becomes char 233, and for 0 to 127 both branches give the same char.
	    			 for (int i = 0; i < tamanhoLeitura; i++){
	    				 if(dataUtil[i]<0)
	    					 bufferEntrada[i] = (char)(dataUtil[i] & 0xFF);
	    				 else
	    					 bufferEntrada[i] = (char)dataUtil[i];
	    			 }
	    			 break;
	    		 }

	    	 if (dataRead <= 0)
	    		 retorno = false;
	    	 
	     } catch (TelleviaComunicacaoException e) {
	    	 throw new TelleviaComunicacaoException("Erro na comunicacao: " + e.getMessage());
	     } catch (Exception e) {
	    	 throw new TelleviaComunicacaoException("Erro na comunicacao: " + e.getMessage());
	     }
		return retorno;
	}

	@Override
	public void setParameter(String chave, String valor) throws TelleviaComunicacaoException {
		try{
			log(257,"Definindo um parametro [" + valor + "]");
			
			// Only TIMEOUT is recognised and other keys pass silently; 0 maps to 6000, and a
			// negative value throws but remains stored in iTimeout.
			if(chave.equals("TIMEOUT")) {
				iTimeout = Integer.valueOf(valor);
				
				if (iTimeout == 0)
					iTimeout = 6000;

				if (iTimeout < 0)
					throw new TelleviaComunicacaoException("[USB] Parametro TIMEOUT invalido");
			}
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
	public String getParameter(String chave) throws TelleviaComunicacaoException {
		try {
			log(257,"Retornando o valor da chave [" + chave + "]");

			String resultado = null;
			// Any key other than TIMEOUT returns null instead of throwing.
			if (chave.equals("TIMEOUT"))
				resultado = iTimeout + "";
			
			return resultado;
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
	public void setContext(Context context) throws TelleviaComunicacaoException {

		this.usbContext = context;
	}

	@Override
	public boolean isConnected() throws TelleviaComunicacaoException {
		
		boolean retorno = false;

		try {
			// Reports only whether a connection object is held, without probing the device.
			if (mConnection != null)
				retorno = true;
	
		} catch (TelleviaComunicacaoException e) {
			throw new TelleviaComunicacaoException("Erro na conexao da porta USB");
		}
	
		return retorno;
	}

	public void fnListarDispositivoUSB(UsbManager lpManager)
	{
		try{
			// Picks the first device with product 5 and vendor 9144, or any product from vendor
			// 1208; when several match, the map's iteration order decides.
			for (UsbDevice device : lpManager.getDeviceList().values()) {

				if (device != null) {				
					if ((device.getProductId() == 5 &&
							device.getVendorId() == 9144) || device.getVendorId() == 1208) {
						mDevice = device;
						break;
					}
				}
			}

			// mDevice is not cleared before the scan, so a device chosen by an earlier call stays
			// selected when nothing matches now.
			if (mDevice == null)
				throw new TelleviaComunicacaoException("Nao existem dispositivos conectados");

		} catch (TelleviaComunicacaoException e) {
			throw new TelleviaComunicacaoException("Erro ao efetuar comunicacao com porta USB: " + e.getMessage());
		}
	}
}
