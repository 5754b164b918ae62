/*
 * Keeps the records of one document in hmPersistencia, keyed by record type 01 to 06, and mirrors
 * them to Persistencia.txt. Items (02) and payments (05) are also keyed by their index.
 * fnGerarPersistencia builds each record from objXmlEnvio's XML fragments and hands it to
 * fnGravarPersistencia, which first makes sure the map is loaded from the file when needed. The
 * other methods read, change or remove whole records or single tags by key, and
 * fnAtualizarPersistencia rewrites the whole file from the map in record order. The item and
 * payment counters inherited from Utils are shared with key building.
 */
package br.com.tellevia.framework.mobile.gne;

import android.content.Context;

import br.com.tellevia.framework.mobile.exception.TelleviaException;
import br.com.tellevia.framework.mobile.gne.nfce.xml.Xml_ElementosEnvioNFCe;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

public class PersistenciaAuxiliar extends Utils
{
	/**
	 * Maps a record key to its full line. Each line starts with its own key, so reloading the file
	 * rebuilds the same entries.
	 */
	HashMap<String, String> hmPersistencia = new HashMap<String, String>();
	
	Xml_ElementosEnvioNFCe objXmlEnvio = new Xml_ElementosEnvioNFCe();
	
	/**
	 * The map is checked, and loaded if necessary, before storing, so in a state other than 0, 5
	 * or 6 earlier lines from the file are picked up first. A record with an existing key replaces
	 * the stored one in the map.
	 */
	public int fnGravarPersistencia(String chavePersistencia, String textoPersistencia, Context context)
	{
		if (fnTaVazio(textoPersistencia))
			throw new TelleviaException(-99, "Nao existe conteudo para gerar a persistencia");

		if (fnVerificarPersistencia(context) != 1)
			return -1;

		hmPersistencia.put(chavePersistencia, textoPersistencia);
		
		gerarArquivo(textoPersistencia, "Persistencia.txt", context);
		
		return 1;
	}
	
	public int fnLerPersistencia()
	{
		hmPersistencia.clear();
		try
		{
			File path = new File(fnDiretorioBase(null), "Persistencia.txt");
			
			FileInputStream fstream = new FileInputStream(path);
			BufferedReader in = new BufferedReader(new InputStreamReader(fstream));
			String strLinha = "";
			String[] arrayLinha;
			String chavePersistencia;

			while ((strLinha = in.readLine()) != null)
			{
				// The delimiter is escaped because split takes a regex. A line with one field
				// throws on arrayLinha[1] and surfaces as the -52 exception. A line with four or
				// more fields keeps only its first two in the rebuilt value.
				arrayLinha = strLinha.split("\\" + D_PIPE);

				// Lines of items and payments carry their index as part of the key
				if(arrayLinha.length == 3)
				{
					chavePersistencia = arrayLinha[0] + D_PIPE + arrayLinha[1];
					
					strLinha = chavePersistencia + D_PIPE + arrayLinha[2];
				}
				else
				{
					chavePersistencia = arrayLinha[0];

					strLinha = chavePersistencia + D_PIPE + arrayLinha[1];
				}

				hmPersistencia.put(chavePersistencia, strLinha);
			}
			
			in.close();
			
			return 1;
		}
		catch(Exception e)
		{
			throw new TelleviaException(-52, "Erro ao ler arquivo de persistencia");
		}
	}
	
	public int fnZerarPersistenciaMemoria()
	{
		try
		{
			hmPersistencia.clear();
			
			return 1;
		}
		catch (TelleviaException e)
		{
			throw new TelleviaException(-1, "Nao foi possivel descarregar a persistencia em memoria");
		}
	}
	
	public int fnApagaArquivoPersistencia()
	{
		int retorno = -52;
		
		try
		{
			File path = new File(fnDiretorioBase(null), "Persistencia.txt");

			// Returns 1 only when the file was actually deleted, so a missing file also gives -52.
			return path.delete() ? 1 : retorno;
		}
		catch(TelleviaException e)
		{
			throw new TelleviaException(-52, "Erro ao apagar a persistencia");
		}
	}

	public int fnVerificarPersistenciaMemoria()
	{
		return !hmPersistencia.isEmpty() && hmPersistencia.size() > 0 ? 1 : -1;
	}

	public int fnVerificarPersistencia(Context context)
	{
		try
		{
			// States 0, 5 and 6 skip the reload. In any other state an empty map is filled from
			// the file. A missing file ends in the -52 exception, and a file that leaves the map
			// empty returns -52.
			String estadoECF = pesquisarValor("CONFIGURACAO\\EstadoCFe", 1, context);
			
			if (!estadoECF.equals("0") && !estadoECF.equals("5") && !estadoECF.equals("6")
					&& fnVerificarPersistenciaMemoria() != 1)
			{
				fnLerPersistencia();

				if (fnVerificarPersistenciaMemoria() != 1)
					return -52;
			}
			return 1;
		}
		catch(TelleviaException e)
		{
			throw new TelleviaException(-52, "Erro ao verificar persistencia");
		}
	}
	
	public int fnGerarPersistencia(String[] dados, int tipoRegistro, Context context)
	{
		
		int retorno;
		String chavePersistencia = "";
		String textoPersistencia = "";

		// Each case builds a line that begins with its key followed by D_PIPE and the XML
		// fragments, the layout fnLerPersistencia splits back into key and value. Unknown types
		// return -1 and write nothing.
		switch (tipoRegistro)
		{
			case 1:
			{
				chavePersistencia = "01" + D_PIPE;

				textoPersistencia = chavePersistencia + objXmlEnvio.fnGerarIde(context);
				textoPersistencia += objXmlEnvio.fnGerarEmit(context);
				textoPersistencia += objXmlEnvio.fnGerarDest(dados);

				retorno = fnGravarPersistencia("01", textoPersistencia, context);
			}
				break;
			case 2:
			{
				// The key uses the item counter after this increment, giving each new item its own
				// index.
				fnIncrementarContadorItens();
				fnIncrementarTotalItens();

				chavePersistencia = "02" + D_PIPE + getContadorItens2String();
				textoPersistencia = "02" + D_PIPE + getContadorItens2String() + D_PIPE;

				textoPersistencia += objXmlEnvio.fnGerarDet(dados, context);
				
				retorno = fnGravarPersistencia(chavePersistencia, textoPersistencia, context);
			}
				break;
			case 3:
			{
				textoPersistencia = "03" + D_PIPE;
				
				textoPersistencia += objXmlEnvio.fnGerarTotal(dados, context);
				
				retorno = fnGravarPersistencia("03", textoPersistencia, context);
			}
				break;
			case 4:
			{
				textoPersistencia = "04" + D_PIPE;
				
				textoPersistencia += objXmlEnvio.fnGerarTransp(dados, context);
				
				retorno = fnGravarPersistencia("04", textoPersistencia, context);
			}
				break;
			case 5:
			{
				// As with items, the key uses the payment counter after the increment.
				fnIncrementarContadorPagamentos();

				chavePersistencia = "05" + D_PIPE + getContadorPagamento2String();
				textoPersistencia = "05" + D_PIPE + getContadorPagamento2String() + D_PIPE;
				
				textoPersistencia += objXmlEnvio.fnGerarPag(dados, context);
				
				retorno = fnGravarPersistencia(chavePersistencia, textoPersistencia, context);
			}
				break;
			case 6:
			{
				textoPersistencia = "06" + D_PIPE;
				
				textoPersistencia = textoPersistencia + objXmlEnvio.fnGerarInfIntermed(context);
				textoPersistencia = textoPersistencia + objXmlEnvio.fnGerarEncerramento(dados, context);
				textoPersistencia += objXmlEnvio.fnGerarInfRespTec(context);
				
				retorno = fnGravarPersistencia("06", textoPersistencia, context);
			}
				break;
			default:
				retorno = -1;
		}
		return retorno;
	}
	
	public String fnRetornarValorPersistencia(String chavePersistencia, String numeroRegistro, String referencia)
	{
		String textoPersistencia = "";
		
		// A non-empty numeroRegistro is appended to the key using the pattern %03d, under which 7
		// becomes 007, so item 7 is looked up as "02", D_PIPE, "007". A non-numeric value makes
		// Integer.valueOf throw. An absent key gives the empty string.
		if(!fnTaVazio(numeroRegistro))
			chavePersistencia = chavePersistencia + D_PIPE + fnFormatarValor("%03d", Integer.valueOf(numeroRegistro));
		
		if(hmPersistencia.containsKey(chavePersistencia))
			textoPersistencia = fnRetornarValorTagXML(hmPersistencia.get(chavePersistencia), referencia);
		
		return textoPersistencia;
	}
	
	/**
	 * Returns -11 when the key is absent. Only TelleviaException is caught and rewrapped.
	 */
	public int fnAlterarValorPersistencia(String chavePersistencia, String numeroRegistro, String referencia, String valor)
	{
		int retorno = 1;
		
		try
		{
			if (!fnTaVazio(numeroRegistro))
				chavePersistencia = chavePersistencia + D_PIPE + fnFormatarValor("%03d", Integer.valueOf(numeroRegistro));

			if (hmPersistencia.containsKey(chavePersistencia))
			{
				String textoPersistencia = hmPersistencia.remove(chavePersistencia);
				textoPersistencia = fnAlterarValorTagXML(textoPersistencia, referencia, valor);
				hmPersistencia.put(chavePersistencia, textoPersistencia);
			}
			else
				retorno = -11;
		}
		catch (TelleviaException e)
		{
			throw new TelleviaException(-1, "Erro ao realizar substituicao de valor na persistencia");
		}
		return retorno;
	}
	
	public String fnRetornarLinhaPersistencia(String chavePersistencia, String numeroRegistro)
	{
		String textoPersistencia = "";

		if(!fnTaVazio(numeroRegistro))
			chavePersistencia = chavePersistencia + D_PIPE + fnFormatarValor("%03d", Integer.valueOf(numeroRegistro));

		if(hmPersistencia.containsKey(chavePersistencia))
			textoPersistencia = hmPersistencia.get(chavePersistencia);
		
		return textoPersistencia;
	}
	
	public int fnAlterarLinhaPersistencia(String chavePersistencia, String numeroRegistro, String novoTextoPersistencia)
	{
		int retorno = -1;
		
		try
		{
			// Returns -1 when the key is absent, unlike the -11 of the value methods. When the
			// stored line is empty, the entry is removed rather than replaced and -11 is returned.
			if (!fnTaVazio(numeroRegistro))
				chavePersistencia = chavePersistencia + D_PIPE + fnFormatarValor("%03d", Integer.valueOf(numeroRegistro));
			if (hmPersistencia.containsKey(chavePersistencia))
			{
				if(!fnTaVazio(hmPersistencia.remove(chavePersistencia)))
				{
					hmPersistencia.put(chavePersistencia, novoTextoPersistencia);
					retorno = 1;
				}
				else
					retorno = -11;
			}
		}
		catch (TelleviaException e)
		{
			throw new TelleviaException(-1, "Erro ao atualizar indice da persistencia");
		}
		return retorno;
	}
	
	public int fnRemoverLinhaPersistencia(String chavePersistencia, String numeroRegistro)
	{
		int retorno = -1;
		
		try
		{
			// Without numeroRegistro the key defaults to the current item counter.
			// fnSubtrairTotalItens lowers the item total but not the counter, so later items keep
			// rising indexes, and the gap is skipped when fnAtualizarPersistencia rewrites the
			// file.
			if (!fnTaVazio(numeroRegistro))
				chavePersistencia = chavePersistencia + D_PIPE + fnFormatarValor("%03d", Integer.valueOf(numeroRegistro));
			else
				chavePersistencia = chavePersistencia + D_PIPE + getContadorItens2String();
			
			if (hmPersistencia.containsKey(chavePersistencia))
			{
				if(!fnTaVazio(hmPersistencia.remove(chavePersistencia)))
				{
					fnSubtrairTotalItens();
					retorno = 1;
				}
			}
			else
				retorno = -11;
		}
		catch (TelleviaException e)
		{
			throw new TelleviaException(-1, "Erro ao remover indice da persistencia");
		}
		return retorno;
	}
	
	public int fnRemoverValorPersistencia(String chavePersistencia, String numeroRegistro, String referencia)
	{
		int retorno = 1;

		try
		{
			// Only an exact <referencia>value</referencia> span without attributes is removed. If
			// the line lacks that span, it is stored back unchanged and 1 is still returned.
			String tagInicial = "<" + referencia + ">";
			String tagFinal = "</" + referencia + ">";

			if (!fnTaVazio(numeroRegistro))
				chavePersistencia = chavePersistencia + D_PIPE + fnFormatarValor("%03d", Integer.valueOf(numeroRegistro));

			if (hmPersistencia.containsKey(chavePersistencia))
			{
				String textoPersistencia = hmPersistencia.remove(chavePersistencia);
				String valorAtual = fnRetornarValorTagXML(textoPersistencia, referencia);
				textoPersistencia = textoPersistencia.replace(tagInicial+ valorAtual + tagFinal, "");
				hmPersistencia.put(chavePersistencia, textoPersistencia);
			}
			else
				retorno = -11;
		}
		catch (TelleviaException e)
		{
			throw new TelleviaException(-1, "Erro ao realizar remocao de valor na persistencia");
		}
		return retorno;
	}
	
	public int fnAtualizarPersistencia(Context context)
	{
		// The old file is deleted first, and the result of that delete is not checked. Records are
		// then written again in the order 01, items 1 to the item counter, 03, 04, payments 1 to
		// the payment counter, 06. Absent or empty records are skipped.
		fnApagaArquivoPersistencia();
		
		try
		{
			String textoPersistencia = fnRetornarLinhaPersistencia("01", "");

			if(!fnTaVazio(textoPersistencia))
				gerarArquivo(textoPersistencia, "Persistencia.txt", context);

			for (int i = 1; i <= getContadorItens(); i++)
			{
				textoPersistencia = fnRetornarLinhaPersistencia("02", "" + i);

				if(!fnTaVazio(textoPersistencia))
					gerarArquivo(textoPersistencia, "Persistencia.txt", context);
			}
			
			textoPersistencia = fnRetornarLinhaPersistencia("03", "");

			if(!fnTaVazio(textoPersistencia))
				gerarArquivo(textoPersistencia, "Persistencia.txt", context);

			textoPersistencia = fnRetornarLinhaPersistencia("04", "");

			if(!fnTaVazio(textoPersistencia))
				gerarArquivo(textoPersistencia, "Persistencia.txt", context);

			for (int i = 1; i <= getContadorPagamento(); i++)
			{
				textoPersistencia = fnRetornarLinhaPersistencia("05", "" + i);

				if(!fnTaVazio(textoPersistencia))
					gerarArquivo(textoPersistencia, "Persistencia.txt", context);
			}

			textoPersistencia = fnRetornarLinhaPersistencia("06", "");

			if(!fnTaVazio(textoPersistencia))
				gerarArquivo(textoPersistencia, "Persistencia.txt", context);
		}
		catch (TelleviaException e)
		{
			throw new TelleviaException(-1, "Erro ao realizar atualizacao de persistencia");
		}
		return 1;
	}
}
