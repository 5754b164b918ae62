/*
 * Drives a serial output device, mostly a printer, through one of three back ends chosen by
 * TIPOSERIAL: an FTDI USB device via D2xx (TELLEVIA), a native serial port at a fixed device path
 * (NONUS), or the JBInterface printer library (DASCOM). The constructor feeds the map's entries
 * through setParameter and then checks the required values. iniciar must run before any write or
 * read; it opens the chosen back end and stores either ftdiDev or output, which isConnected tests
 * and fechar closes. Every I/O method branches on tipoSerial again, and only the TELLEVIA branch
 * supports reading.
 */
package br.com.tellevia.framework.mobile.comunicacao.impl;

import android.content.Context;

import android_serialport_api.SerialPort;

import br.com.tellevia.framework.mobile.comunicacao.AComunicacao;
import br.com.tellevia.framework.mobile.exception.TelleviaComunicacaoException;
import br.com.tellevia.framework.mobile.gne.Utils;

import com.example.printer_demo_58mm.JBInterface;
import com.ftdi.j2xx.D2xxManager;
import com.ftdi.j2xx.FT_Device;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

public class SerialTellevia extends AComunicacao {

	private static final long serialVersionUID = -91621607801385675L;
	/**
	 * Starts at -1 so the constructor can tell that PORTA was never given; for TELLEVIA it is the
	 * index into the FTDI device list.
	 */
	private int porta = -1;
	/**
	 * Stays -1 until VELOCIDADE is set, and setParameter accepts only 9600 or 115200, so
	 * construction fails without one of those.
	 */
	private int baud = -1;
	/**
	 * Length in milliseconds of the read window in lerDados.
	 */
	private int timeout = 6000;
	private Context context;
	/**
	 * Selects the back end in iniciar, escreverDados, escreverQrCode and lerDados; it defaults to
	 * TELLEVIA when the map has no TIPOSERIAL.
	 */
	private String tipoSerial = "TELLEVIA";
	
	private D2xxManager ftdiMan;
	private FT_Device ftdiDev;
	private int devCount;
	
	/**
	 * These line settings reach the hardware only through configuraParametros, so only TELLEVIA
	 * uses them; NONUS receives just the baud rate.
	 */
	private short flowControl = D2xxManager.FT_FLOW_NONE;
	private byte databit = D2xxManager.FT_DATA_BITS_8;
    private byte stopbit = D2xxManager.FT_STOP_BITS_1;
    private byte parity  = D2xxManager.FT_PARITY_NONE;
    
    private SerialPort serialDev;
    /**
     * Set by both NONUS and DASCOM and left null for TELLEVIA, which writes through ftdiDev
     * instead.
     */
    private OutputStream output;

    private byte[] bufferRead = new byte[2048];	
	
	public SerialTellevia(Context _context, Map<String, String> map) throws TelleviaComunicacaoException{
		try {
			
			// The name is taken first so that the log calls below can use it; a "##" prefix is
			// rewritten, e.g. "##IMP" becomes "SERIAL_IMP".
			originLog = map.get("NOME");
			if(originLog!=null && originLog.startsWith("##"))
				originLog = "SERIAL_"+originLog.substring(2);
			
			log(1, "Entrada de criacao.");	
			if(_context==null){
				throw new TelleviaComunicacaoException("Impossivel de criar a Comunicacao SERIAL. Parametro Context NULO!");
			}
			
			// setParameter throws on keys it does not know, so any map key other than NOME, TIPO
			// and the recognised settings aborts construction.
			for(String chave : map.keySet()){
				if(!chave.equals("NOME") && !chave.equals("TIPO")){
					setParameter(chave, map.get(chave));
				}
			}

			// The checks run after all entries are applied, so map order does not matter; PORTA
			// and VELOCIDADE must be present because their defaults are -1.
			if(!tipoSerial.equals("NONUS") 
			   && !tipoSerial.equals("TELLEVIA") 
			   && !tipoSerial.equals("DASCOM")){
				throw new TelleviaComunicacaoException("Parametro Obrigatorio TIPOSERIAL nao encontrado ou esta mal formatado!");				
			} else if(porta<0){
				throw new TelleviaComunicacaoException("Parametro Obrigatorio PORT nao encontrado ou esta mal formatado!");				
			} else if(baud<=0){
				throw new TelleviaComunicacaoException("Parametro Obrigatorio PORT nao encontrado ou esta mal formatado!");				
			} else if(timeout<=0){
				throw new TelleviaComunicacaoException("Parametro TIMEOUT esta mal formatado!");				
			}
			
			setContext(_context);
			log(16, "Saida de criacao.");
		} catch(TelleviaComunicacaoException e){
			log(65536, "Criacao nao pode ser realizada [Causa: "+e.getMessage()+"]");
			throw e;			
		} catch(Exception e){
			log(65536, "Erro nos parametros de inicializacao! [Causa: "+e.getMessage()+"]");
			throw new TelleviaComunicacaoException("Erro nos parametros de inicializacao! [Causa: "+e.getMessage()+"]");
		}
	}

	@Override
	public void iniciar() throws TelleviaComunicacaoException{
		try {
			if(isConnected()){			
				fechar();
			}

			if(tipoSerial.equals("TELLEVIA")){
				ftdiMan = D2xxManager.getInstance(context);
				// The device list must be built before openByIndex; a count of zero aborts before
				// any open is tried.
				devCount = ftdiMan.createDeviceInfoList(context);
				
				if(devCount <= 0){
					throw new TelleviaComunicacaoException("Erro ao tentar iniciar a comunicacao! Nao foi encontrado um canal USB valido!");
				}
				
				// The porta index selects the device, and configuraParametros then applies the
				// baud and line settings to it.
				ftdiDev = ftdiMan.openByIndex(context, this.porta);
				configuraParametros();
								
			} else if(tipoSerial.equals("NONUS")){

				// NONUS always opens /dev/ttyS1 and ignores porta; only baud is taken from the
				// configuration.
				File serialPort = new File("/dev/ttyS1");
				serialDev = new SerialPort(serialPort, this.baud, 0);
				output = serialDev.getOutputStream();
				
			} else if(tipoSerial.equals("DASCOM")){
				
				// DASCOM ignores porta and baud; the library starts the printer and its stream
				// becomes output.
				JBInterface.initPrinter();
				output = JBInterface.getOutput();
								
			}
		} catch (TelleviaComunicacaoException e) {
			// Runs on every failure so a partly opened device is released before the exception
			// propagates.
			fechar();
			log(65536, e.getMessage());
			throw e;
		} catch (Exception e) {
			fechar();
			log(65536, "O Stream nao pode ser aberto corretamente! [Causa: "+e.getMessage()+" - "+e.getLocalizedMessage()+"]");
			
			throw new TelleviaComunicacaoException("O Stream nao pode ser aberto corretamente! [Causa: "+e.getMessage()+" - "+e.getLocalizedMessage()+"]");
			
		} 
	}
	
	@Override
	public void fechar() throws TelleviaComunicacaoException{
		// FTDI closing is done under a lock on the device object. DASCOM sets output but neither
		// ftdiDev nor serialDev, so neither branch runs for it.
		if(ftdiDev!=null){
			synchronized (ftdiDev){
				if(ftdiDev.isOpen()){
					ftdiDev.close();
				}
			}
		}else if(serialDev!=null){
			
			try {
				output.close();
			} catch (IOException e) {
				throw new TelleviaComunicacaoException(e.getMessage());
			}
		}
		
	}
	
	@Override
	public boolean lerDados(char[] buffer) throws TelleviaComunicacaoException{
		if(tipoSerial.equals("TELLEVIA")){
			try {
				boolean result = false;
				int readed = 0;
				int offSet = 0;
				int countNoData = 0;
				
	            // Reading is supported only for the TELLEVIA type. A closed device returns false
	            // instead of throwing.
	            if (ftdiDev.isOpen() == false) {
	                return result;
	            } else {
	            	int available = 0;
	            	
	            	// Deadline for the whole call, so reading stops at most timeout ms after it
	            	// starts.
	            	long waitTime = System.currentTimeMillis()+timeout;
	            	while(waitTime > System.currentTimeMillis()){
	            		// Each poll with queued data reads exactly that many bytes and appends
	            		// them at offSet.
	            		if((available = ftdiDev.getQueueStatus()) > 0){ 
	            			byte[] lidos = new byte[available];
	            			readed += ftdiDev.read(lidos, available);
	            			if (readed > 0) {
		                        for(int i = 0; i < available ; i++,offSet++){
		                    	  // The mask turns signed bytes into 0 to 255, e.g. byte -23
		                    	  // becomes char 233.
		                    	  buffer[offSet] = (char)(lidos[i] & 0xFF);
		                        }
		                        result = true;
	            			}
	            		} else {
	            			// desiste apos 10 consultas seguidas sem dados
	            			if(++countNoData >= 10){
	            				break;
	            			}
	            			Thread.sleep(50);
	            		}
	            	}
	            }
	            return result;
	        }
	        catch (Exception e) {
	        	// Every failure, including an interrupted sleep, is reported with this single
	        	// message and the cause is not kept.
	        	throw new TelleviaComunicacaoException("Erro encontrado: Falha ao realizar leitura");
	        }
		  } else {
				throw new TelleviaComunicacaoException("Erro encontrado: Dispositivo nao suportado para realizar leitura");
		  }
	}
	
	@Override
	public boolean escreverDados(byte[] buffer) throws TelleviaComunicacaoException {
		return false;
	}
	
	@Override
	public boolean escreverDados(String dado) throws TelleviaComunicacaoException{
		try {		
			if(tipoSerial.equals("TELLEVIA")){
				// The latency timer is set again on each write.
				ftdiDev.setLatencyTimer((byte)16);
				// ISO8859-1 gives one byte per character, so the byte array is as long as the
				// string.
				byte writeBuffer[] = dado.getBytes("ISO8859-1");
				int count = ftdiDev.write(writeBuffer, dado.length());
				
				if(count <= 0){
					throw new TelleviaComunicacaoException("Nao foi possivel escrever os dado no Stream! Favor rever sua conexao! (Dados Escritos = "+count+")");
				}			
							
			} else if(tipoSerial.equals("NONUS")){
				
				// The exact four-newline string is sent as four raw bytes of value 10 and skips
				// the line splitting below.
				if (dado.equals("\n\n\n\n")) {
					output.write(10);
					output.write(10);
					output.write(10);
					output.write(10);
				} else {
					// Each line is sent on its own; a line that is exactly the 32-underscore
					// separator is drawn as a graphic rule by printLine.
					String[] split = dado.split("\n");
					for (int i = 0; i < split.length; i++) {
						if (split[i].equals("________________________________")) {								
							printLine();
						} else if (split[i].contains("________________________________")) {
							// String.split drops trailing empty pieces: "Total" plus the separator
							// gives ["Total"] and no rule, the separator plus "X" gives ["", "X"],
							// a rule then X, and "A" plus the separator plus "B" prints A and B
							// with no rule between.
							String[] split2 = split[i].split("________________________________");								
							for (int j = 0; j < split2.length; j++) {
								if (split2[j].equals("")) {
									printLine();
								} else {
									// getBytes() here uses the platform default charset, unlike
									// the ISO8859-1 used for the TELLEVIA type, and "null" is not
									// stripped from these pieces.
									output.write(split2[j].getBytes());
									output.write("\n".getBytes());
									// Each text line is followed by a 150 ms pause, so a receipt
									// takes at least that long per line.
									Thread.sleep(150);
								}
							}								
						} else {
							// Every "null" substring is removed, e.g. "Nome: null" prints as
							// "Nome: ".
							output.write(split[i].replace("null","").getBytes());
							output.write("\n".getBytes());
							Thread.sleep(150);
						}
					}
				}
			} else if(tipoSerial.equals("DASCOM")){
				JBInterface.printLatinText(dado);
			} else {
				// Reached only when TIPOSERIAL was set later through setParameter, which stores
				// any non-null value without checking it against the three types.
				throw new TelleviaComunicacaoException("O dispositivo esta invalido ou desconectado!");
			}
		} catch(TelleviaComunicacaoException e){
			log(65536, e.getMessage());
			throw e;
			
		} catch (Exception e) {
			log(65536, "Nao foi possivel escrever os dados no Stream! [Causa: "+e.getMessage()+"]");
			throw new TelleviaComunicacaoException("Nao foi possivel escrever os dados no Stream! [Causa: "+e.getMessage()+"]");
		} 
		// Success is reported only here; every failure leaves through an exception.
		return true;
	} 

	@Override
	public void setParameter(String chave, String valor)throws TelleviaComunicacaoException{
		try {
			log(257, "Definindo um parametro ["+valor+"]");
			if( chave.equals("PORTA")) {
				porta = Integer.parseInt(valor);
				
				if(porta<0){
					throw new TelleviaComunicacaoException("[SERIAL] Parametro PORT["+porta+"] esta mal formatado!");				
				}
				
			} else if( chave.equals("VELOCIDADE")) {
				baud = Integer.parseInt(valor);
				
				if(baud <= 0){
					throw new TelleviaComunicacaoException("[SERIAL] Parametro VELOCIDADE["+baud+"] esta mal formatado!");
				} else if(baud != 9600 && baud != 115200){
					throw new TelleviaComunicacaoException("[SERIAL] O Valor do parametro VELOCIDADE nao existe![" + baud + "]");
				}
				
			} else if( chave.equals("TIMEOUT")) {
				timeout = Integer.parseInt(valor);
				if(timeout<=0){
					throw new TelleviaComunicacaoException("[SERIAL] Parametro TIMEOUT["+timeout+"] esta mal formatado!");				
				}
		
			} else if( chave.equals("CONTROLEFLUXO")) {
				if(valor==null){
					throw new TelleviaComunicacaoException("[SERIAL] Parametro CONTROLEFLUXO nulo!");
				}
				
				if( valor.equals("NENHUM"))
					flowControl = D2xxManager.FT_FLOW_NONE;
				else if( valor.equals("XONXOFF"))
					flowControl = D2xxManager.FT_FLOW_XON_XOFF;
				else if( valor.equals("RTSCTS"))
					flowControl = D2xxManager.FT_FLOW_RTS_CTS;
				else
					throw new TelleviaComunicacaoException("[SERIAL] Parametro CONTROLEFLUXO["+valor+"] esta mal formatado!");
		
			} else if( chave.equals("DATABIT")) {
				if(valor==null){
					throw new TelleviaComunicacaoException("[SERIAL] Parametro DATABIT nulo!");
				}
				
				if( valor.equals("8"))
					databit = D2xxManager.FT_DATA_BITS_8;
				else if( valor.equals("7"))
					databit = D2xxManager.FT_DATA_BITS_7;
				else
					throw new TelleviaComunicacaoException("[SERIAL] Parametro DATABIT["+valor+"] esta mal formatado!");
		
			} else if( chave.equals("STOPBIT")) {
				if(valor==null){
					throw new TelleviaComunicacaoException("[SERIAL] Parametro STOPBIT nulo!");
				}
				
				if( valor.equals("1"))
					stopbit = D2xxManager.FT_STOP_BITS_1;
				else if( valor.equals("2"))
					stopbit = D2xxManager.FT_STOP_BITS_2;
				else
					throw new TelleviaComunicacaoException("[SERIAL] Parametro STOPBIT["+valor+"] esta mal formatado!");
		
			} else if( chave.equals("PARIDADE")) {
				if(valor==null){
					throw new TelleviaComunicacaoException("[SERIAL] Parametro PARIDADE nulo!");
				}
				
				if( valor.equals("NONE"))
					parity = D2xxManager.FT_PARITY_NONE;
				else if( valor.equals("EVEN"))
					parity = D2xxManager.FT_PARITY_EVEN;
				else if( valor.equals("MARK"))
					parity = D2xxManager.FT_PARITY_MARK;
				else if( valor.equals("ODD"))
					parity = D2xxManager.FT_PARITY_ODD;
				else if( valor.equals("SPACE"))
					parity = D2xxManager.FT_PARITY_SPACE;
				else
					throw new TelleviaComunicacaoException("[SERIAL] Parametro PARIDADE["+valor+"] esta mal formatado!");
		
			} else if( chave.equals("NOME")) {
				// NOME can be set here although the constructor skips it, which changes the log
				// origin after creation.
				originLog = valor;
				if(originLog==null){
					throw new TelleviaComunicacaoException("[SERIAL] Parametro NOME nulo!");
				}
				
			} else if( chave.equals("TIPOSERIAL")) {
				tipoSerial = valor;
				if(valor==null){
					throw new TelleviaComunicacaoException("[SERIAL] Parametro TIPOSERIAL nulo !");
				}
				
			} else {
				throw new TelleviaComunicacaoException("[SERIAL] Parametro '"+chave+"' nao reconhecido.");				
			}		
			log(272, "Novo parametro definido!");
		} catch(TelleviaComunicacaoException e){
			log(65536, "Novo parametro nao pode ser definido! [Causa: "+e.getMessage()+"]");
			throw e;			
		} catch(Exception e){
			log(65536, "Erro nos parametros de configuracao! [Causa: "+e.getMessage()+"]");
			throw new TelleviaComunicacaoException("Erro nos parametros de configuracao! [Causa: "+e.getMessage()+"]");
		}
	}
	
	@Override
	public String getParameter(String chave) throws TelleviaComunicacaoException{
		String valorReturn = null;
		
		try {
			log(257, "Retornando o valor da chave ["+chave+"]");
			if( chave.equals("PORTA")) {
				valorReturn = porta+"";					
				
		    } else if( chave.equals("VELOCIDADE")) {
		    	valorReturn = baud+"";
			
		    } else if( chave.equals("TIMEOUT")) {
		    	valorReturn = timeout+"";
			
		    } else if( chave.equals("CONTROLEFLUXO")) {
		    	switch (flowControl) {
					case D2xxManager.FT_FLOW_NONE:
						valorReturn = "NENHUM";
						break;
					case D2xxManager.FT_FLOW_RTS_CTS:
						valorReturn = "RTSCTS";
						break;
					case D2xxManager.FT_FLOW_XON_XOFF:
						valorReturn = "XONXOFF";
						break;
					default:
						valorReturn = null;
						break;
				}
				
		    } else if( chave.equals("DATABIT")) {
		    	switch (databit) {
					case D2xxManager.FT_DATA_BITS_7:
						valorReturn = "7";
						break;
					case D2xxManager.FT_DATA_BITS_8:
						valorReturn = "8";
						break;
					default:
						valorReturn = null;
						break;
				}
				
		    } else if( chave.equals("STOPBIT")) {
		    	switch (stopbit) {
					case D2xxManager.FT_STOP_BITS_1:
						valorReturn = "1";
						break;
					case D2xxManager.FT_STOP_BITS_2:
						valorReturn = "2";
						break;
					default:
						valorReturn = null;
						break;
				}
				
		    } else if( chave.equals("PARIDADE")) {
		    	switch (parity) {
					case D2xxManager.FT_PARITY_NONE:
						valorReturn = "NONE";
						break;
						
					case D2xxManager.FT_PARITY_ODD:
						valorReturn = "ODD";
						break;
						
					case D2xxManager.FT_PARITY_EVEN:
						valorReturn = "EVEN";
						break;
						
					case D2xxManager.FT_PARITY_MARK:
						valorReturn = "MARK";
						break;
						
					case D2xxManager.FT_PARITY_SPACE:
						valorReturn = "SPACE";
						break;
	
					default:
						valorReturn = null;
						break;
				}		    	

		    } else if( chave.equals("NOME")) {
		    	valorReturn = originLog;
			
		    } else if( chave.equals("TIPOSERIAL")) {
		    	valorReturn = tipoSerial;
			
		    } else {
		    	throw new TelleviaComunicacaoException("[SERIAL] Chave '"+chave+"' nao reconhecida.");				
		    }		
			log(272, "Retornando o Valor "+valorReturn);
	    } catch(TelleviaComunicacaoException e){
			log(65536, "Erro ao retornar o valor da chave '"+chave+"'! [Causa: "+e.getMessage()+"]");
			throw e;
		} catch(Exception e){
			log(65536, "Erro nos parametros de configuracao! [Causa: "+e.getMessage()+"]");
			throw new TelleviaComunicacaoException("Erro nos parametros de configuracao! [Causa: "+e.getMessage()+"]");
		}
		
		return valorReturn;
	}
	
	@Override
	public boolean isConnected()throws TelleviaComunicacaoException{
		// Only tests whether a reference was stored; it does not ask the device whether it is
		// still open.
		return ((ftdiDev!=null) || (output!=null));
	}

	@Override
	public void setContext(Context _context)throws TelleviaComunicacaoException{
		context = _context;
	}
	
	/**
	 * Resets the bit mode first, then sets baud, data bits, stop bits, parity and flow control;
	 * the two trailing bytes are passed as the XON and XOFF characters of the D2xx call.
	 */
	private void configuraParametros(){
		ftdiDev.setBitMode((byte)0, D2xxManager.FT_BITMODE_RESET);
		ftdiDev.setBaudRate(baud);
		ftdiDev.setDataCharacteristics(databit,  stopbit,  parity);
		ftdiDev.setFlowControl(flowControl, (byte)0x0b, (byte)0x0d);
	}
	
	/**
	 * Fills the whole target with spaces and then copies the string over it, e.g. "OK" into
	 * char[5] gives O, K and three spaces; a string longer than the target throws before anything
	 * is copied.
	 */
	private boolean tranfereRetornoLeitura(String resultado, char[] retorno) throws TelleviaComunicacaoException{
		for(int i=0; i<retorno.length; i++){			
			retorno[i] = ' ';
		}
		
		char[] temp = resultado.toCharArray();
		if(temp.length > retorno.length){
			throw new TelleviaComunicacaoException("Tamanho de Retorno de Dados ["+temp.length+"] e maior que o Buffer de Leitura["+retorno.length+"].");			
		}
		
		for(int i=0; i<temp.length; i++){
			retorno[i] = temp[i];
		}
		
		return true;
	}


	@Override
	public void escreverQrCode(String conteudo) throws TelleviaComunicacaoException {
		try{
			if (tipoSerial.equals("NONUS")) {
				String[] dadosQRCode = conteudo.split("\\*");
				output.write(10);
				output.write(27);
				output.write(109);
				output.write(19);		     
			    File file = new File(Utils.fnDiretorioBase(context), "ComandoQRCodeNonus.txt");
			    if(file.exists()){
				    BufferedReader br = new BufferedReader(new FileReader(file));	    
				    String sCurrentLine = br.readLine();
				    
				    // cada linha do arquivo traz os bytes do comando separados por '*'
					while (sCurrentLine != null) {
						// Each '*'-separated token is parsed as an integer and written as one
						// byte; a write failure on one token is printed and skipped, but a
						// non-numeric token ends the whole call through the outer catch.
						String[] line = sCurrentLine.split("\\*");
						for(String linha: line){
							try {
								output.write(Integer.parseInt(linha));
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						sCurrentLine = br.readLine();
						// There is a 120 ms pause after each replayed file line.
						Thread.sleep(120);
					}
			    }
			} else {
				JBInterface.printQRCodeWithPath(conteudo);				
			}
		} catch(TelleviaComunicacaoException e){
			log(65536, e.getMessage());
			throw e;
			
		} catch (Exception e) {
			log(65536, "Nao foi possivel escrever os dados no Stream! [Causa: "+e.getMessage()+"]");
			throw new TelleviaComunicacaoException("Nao foi possivel escrever os dados no Stream! [Causa: "+e.getMessage()+"]");
		}
		
	}
	
	/**
	 * Errors here are only printed, so a failed rule never stops escreverDados.
	 */
	private void printLine() {
		try {
			output.write(27);
			output.write(75);
			// The cast gives -128, and write sends its low 8 bits, 128; as the low/high pair this
			// is 128 + 1 × 256 = 384, the number of data bytes the loop below writes.
			byte bRowsLeft = (byte) (1 * 128);
			output.write(bRowsLeft); // baixo
			output.write(1); // alto
			// dados graficos da linha horizontal
			for (int i = 0; i < 128 * 3; i++ ) {
				output.write(4);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
