/*
 * Holds helpers shared by the fiscal classes, mostly static: configuration lookups, files in one
 * base directory, text and print layout, XML snippets, QR and bar code output, digests and e-mail.
 * A configuration path "GROUP\TAG" goes through fnEscolherGrupo, which asks the NFS-e, NFC-e or
 * SAT Op_XmlAuxiliar to load and pick the section, then to Tags.pesquisarTag or inserirTag;
 * RegAlterarValor writes the configuration back afterwards. Public static fields and counters hold
 * state for every caller in the process and are not synchronized. File methods remember the last
 * Context given, so later calls without one resolve the same directory.
 */
package br.com.tellevia.framework.mobile.gne;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.os.Build;
import android.os.Environment;

import br.com.tellevia.framework.mobile.exception.TelleviaException;
import br.com.tellevia.framework.mobile.log.TelleviaLogger;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import jakarta.mail.Message;
import jakarta.mail.PasswordAuthentication;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

/**
 * Shared helpers of the NFC-e, SAT and NFS-e classes: separators and state of the note in progress,
 * configuration access (tipo 0 NFS-e, 1 NFC-e, 2 SAT), files on external storage, formatting of
 * values and print lines, XML, QR code, log and e-mail.
 *
 * Every file is read and written in one base directory, fnDiretorioBase: on Android 11 (API 30) and
 * later the app's external files folder IT4R, before that the external storage root.
 */
public class Utils {

	/**
	 * Separates the name from the value in persistence entries (NAME#VALUE).
	 */
	public static final String D_CERQUILHA = "#";
	public static final String D_PIPE = "|";
	/**
	 * Separates print columns in escrever and escreverPadrao; a text wrapped in exactly two of
	 * them is centred.
	 */
	public static final String D_ASTERISCO = "*";

	public static int erro;
	public static String textoPersistencia = "";
	public static boolean persistenciaMemoria_flag;
	public static String pszImpostoICMS = "";
	public static String pszImpostoCOFINS = "";
	public static String pszConfiguracaoCombustivel = "";
	public static boolean bImpostoICMS;
	public static boolean bImpostoCOFINS;
	public static boolean bConfiguracaoCombistivel;
	public static ArrayList<String> valoresConfCombustivel = new ArrayList<String>();
	/** Web-service reply: [0] DigestValue, [1] protocol, [2] key, [3] date, [4] cancel protocol, [5] description, [6]/[7] message, [9] status. */
	public static String[] retWS = new String[10];
	public static String pszTipoDescAcres = "";
	public static String pszValorImpostoMemoria = "";
	/**
	 * contadorItens only rises until fnZerarContadorItem, while totalItens can also fall through
	 * fnSubtrairTotalItens; both are cleared together.
	 */
	public static int contadorItens;
	private static int totalItens;
	private static int contadorPagamento;
	/** SAT extended info, [1..6] as Sat.fnInfoEstendida_SAT. */
	protected String[] indicesInfoEstSAT = new String[10];

	/** Context of the last call that gave one, so methods without one use the same directory. */
	private static Context contextoArquivos;

	// ------------------------------------------------------------------ log

	protected void log(int nivel, String mensagem) {
		// Logs under the runtime class's simple name, so each subclass appears under its own name.
		TelleviaLogger.getReference().log(nivel, getClass().getSimpleName(), mensagem);
	}

	public static void fnAuditar(String mensagem) {
		// Static counterpart of log, at level 16 under the fixed origin "Utils".
		TelleviaLogger.getReference().log(16, "Utils", mensagem);
	}

	protected void fnAbrirFuncao(String nome, String p1, String p2, String p3) {
		log(16, "Abrindo funcao " + nome + "(" + p1 + ", " + p2 + ", " + p3 + ")");
	}

	/**
	 * Returns retorno unchanged so a caller can log and return in one statement.
	 */
	protected int fnSairFuncao(String nome, int retorno) {
		log(16, "Saindo da funcao " + nome + " com retorno " + retorno);
		return retorno;
	}

	// ------------------------------------------------------------------ configuration

	/** Loads the configuration of the tipo and returns the section named by the second-to-last segment of GROUP\...\TAG. */
	private static Tags fnEscolherGrupo(String[] caminho, int tipo, Context context) {
		// The group is the second-to-last segment: "CONFIGURACAO\EstadoCFe" picks section
		// CONFIGURACAO, and a single-segment path throws -99.
		if (caminho.length < 2)
			throw new TelleviaException(-99, "Caminho de tag invalido");
		String grupo = caminho[caminho.length - 2];
		Tags obj;
		// lerXmlAuxiliar runs on every lookup, before escolherObj; the NFS-e manager takes no
		// Context.
		if (tipo == 0) {
			br.com.tellevia.framework.mobile.gne.nfse.xml.Op_XmlAuxiliar.lerXmlAuxiliar();
			obj = br.com.tellevia.framework.mobile.gne.nfse.xml.Op_XmlAuxiliar.escolherObj(grupo);
		} else if (tipo == 1) {
			br.com.tellevia.framework.mobile.gne.nfce.xml.Op_XmlAuxiliar.lerXmlAuxiliar(context);
			obj = br.com.tellevia.framework.mobile.gne.nfce.xml.Op_XmlAuxiliar.escolherObj(grupo);
		} else if (tipo == 2) {
			br.com.tellevia.framework.mobile.gne.sat.xml.Op_XmlAuxiliar.lerXmlAuxiliar(context);
			obj = br.com.tellevia.framework.mobile.gne.sat.xml.Op_XmlAuxiliar.escolherObj(grupo);
		} else
			throw new TelleviaException(-99, "Tipo de configuracao invalido");
		if (obj == null)
			throw new TelleviaException(-99, "Grupo nao encontrado: " + grupo);
		return obj;
	}

	public static String pesquisarValor(String caminho, int tipo, Context context) {
		// The regex matches one literal backslash. trim also drops any '\0' padding of the tag's
		// char array, since String.trim removes every char up to U+0020.
		String[] partes = caminho.split("\\\\");
		return new String(fnEscolherGrupo(partes, tipo, context).pesquisarTag(partes[partes.length - 1])).trim();
	}

	public static int RegAlterarValor(String caminho, String valor, int tipo, Context context) {
		String[] partes = caminho.split("\\\\");
		// Every change writes the whole configuration of its tipo back. An unknown tipo never
		// reaches the else branch, because fnEscolherGrupo has already thrown.
		fnEscolherGrupo(partes, tipo, context).inserirTag(partes[partes.length - 1], valor);
		if (tipo == 0)
			br.com.tellevia.framework.mobile.gne.nfse.xml.Op_XmlAuxiliar.registrarInfoXmlAuxiliar(context);
		else if (tipo == 1)
			br.com.tellevia.framework.mobile.gne.nfce.xml.Op_XmlAuxiliar.fnGravarValorXML(context);
		else
			br.com.tellevia.framework.mobile.gne.sat.xml.Op_XmlAuxiliar.fnGravarValorXML(context);
		// Always 1; failures arrive as exceptions.
		return 1;
	}

	public static int retornarValorTag(String caminho, char[] destino, int tipo, Context context) {
		// The value is copied into the caller's array, cut to its length and zero-filled.
		fnStringToChar(pesquisarValor(caminho, tipo, context), destino);
		return 1;
	}

	/**
	 * Indexed by the state digit, 0 to 6.
	 */
	private static final String[] NOMES_ESTADO = { "CF-e em estado inativo", "CF-e aberto", "CF-e em estado de venda",
			"CF-e em estado de totalizacao", "CF-e em estado de pagamento", "CF-e encerrado", "CF-e em estado de cancelamento" };

	/** Throws when the EstadoCFe of the configuration is not in the comma list of allowed states. */
	protected void verificarMaquinStatus(String estadosPermitidos, int tipo, Context context) {
		// NFS-e keeps its own state check.
		if (tipo == 0) {
			br.com.tellevia.framework.mobile.gne.nfse.xml.Op_XmlAuxiliar.lerXmlAuxiliar();
			new br.com.tellevia.framework.mobile.gne.nfse.xml.Op_XmlAuxiliar().maquinaStatus(estadosPermitidos);
			return;
		}
		String estado = pesquisarValor("CONFIGURACAO\\EstadoCFe", tipo, context);
		// Exact string comparison without trimming: "1,2" allows state "2", but "1, 2" does not,
		// because that list item is " 2".
		if (!Arrays.asList(estadosPermitidos.split(",")).contains(estado)) {
			// A digit 0 to 6 indexes NOMES_ESTADO, so state 3 gives "Status atual - CF-e em estado
			// de totalizacao"; any other value is shown as read.
			int i = estado.matches("[0-6]") ? Integer.parseInt(estado) : -1;
			throw new TelleviaException("Status atual - " + (i < 0 ? estado : NOMES_ESTADO[i]));
		}
	}

	// ------------------------------------------------------------------ persistence text and counters

	/** The value of the first NAME#VALUE entry named nome, or "" (null entries are skipped). */
	public static String procurarTagPersistencia(String nome, String[] tags) {
		for (String tag : tags) {
			if (tag == null)
				continue;
			// Splits at the first '#', so the value may itself contain '#': "obs#a#b" named "obs"
			// gives "a#b". Entries without a '#' never match.
			int i = tag.indexOf(D_CERQUILHA);
			if (i >= 0 && tag.substring(0, i).equals(nome))
				return tag.substring(i + 1);
		}
		return "";
	}

	public static void lerPersistenciaPorLinha(ArrayList<String> linhas, Context context) {
		String texto = fnLerArquivoTexto("Persistencia.txt", context);
		// Lines are appended to the caller's list, which is not cleared first. A missing file
		// throws -52 from fnLerArquivoTexto, and an empty file adds one empty string.
		for (String linha : texto.split("\r?\n"))
			linhas.add(linha);
	}

	public static void fnIncrementarContadorItens() { contadorItens++; }
	public static void fnIncrementarTotalItens() { totalItens++; }
	public static void fnSubtrairTotalItens() { totalItens--; }
	public static void fnIncrementarContadorPagamentos() { contadorPagamento++; }
	/**
	 * Zeroes both item counters together; the payment counter has its own reset.
	 */
	public static void fnZerarContadorItem() { contadorItens = 0; totalItens = 0; }
	public static void fnZerarContadorPagamento() { contadorPagamento = 0; }
	public static int getContadorItens() { return contadorItens; }
	public static int getContadorPagamento() { return contadorPagamento; }
	public static int getTotalItens() { return totalItens; }
	/**
	 * Three digits with leading zeros: 7 gives "007", and 1000 gives "1000", never cut.
	 */
	public static String getContadorItens2String() { return fnFormatarValor("%03d", contadorItens); }
	public static String getContadorPagamento2String() { return fnFormatarValor("%03d", contadorPagamento); }

	// ------------------------------------------------------------------ validation and text

	public static boolean fnTaVazio(String s) {
		// A whitespace-only string counts as empty.
		return s == null || s.trim().isEmpty();
	}

	protected boolean fnValidarParametro(String valor, int minimo, int maximo) {
		// The length bounds are inclusive, and null always fails.
		return valor != null && valor.length() >= minimo && valor.length() <= maximo;
	}

	/** String.format with '.' as decimal point whatever the device's locale. */
	public static String fnFormatarValor(String formato, Object... valores) {
		// Locale.US keeps '.' as the decimal point: 1.5 with "%.2f" gives "1.50" even on a device
		// set to Portuguese.
		return String.format(Locale.US, formato, valores);
	}

	public static String formatarValor(double valor) {
		return fnFormatarValor("%.2f", valor);
	}

	public static String fnFormatarMoeda(int casas, double valor) {
		// casas becomes the precision of the pattern, so casas 3 with 2.5 gives "2.500".
		return fnFormatarValor("%." + casas + "f", valor);
	}

	/**
	 * Rounds (half up) or truncates to casas decimals. The rule is the SAT configuration's
	 * PROD\indRegra, the only rounding key of the configurations: "T" truncates, otherwise it rounds.
	 */
	public static double arredondarTruncar(double valor, int casas, Context context) {
		String regra;
		try {
			// Reads the SAT configuration on every call; a failed read (for example, no SAT
			// configuration) counts as "", so the value is rounded.
			regra = pesquisarValor("PROD\\indRegra", 2, context);
		} catch (Exception e) {
			regra = "";
		}
		// BigDecimal.valueOf goes through Double.toString, so 2.675 is taken exactly: two places
		// give 2.68 rounded or 2.67 truncated. DOWN truncates toward zero, so -1.239 becomes
		// -1.23.
		return BigDecimal.valueOf(valor).setScale(casas, regra.equals("T") ? RoundingMode.DOWN : RoundingMode.HALF_UP).doubleValue();
	}

	public static String fnTratarSeparadorDecimais(String valor) {
		// Null becomes "", and every comma becomes a point: "10,50" gives "10.50".
		return valor == null ? "" : valor.replace(',', '.');
	}

	public static String fnNormalizarDecimais(String valor) {
		return fnTratarSeparadorDecimais(valor).trim();
	}

	/** Metaparameters are "name=value;" pairs in the free parameter text, as NFCe.fnLerXmlVenda writes them: "CEST=1234567;cEAN=789...;". */
	public static String fnRetornarMetaparametro(String meta, String nome) {
		// The prefix includes '=', so "CEST" does not match "CESTX=1". "CEST=1234567;cEAN=789;"
		// with "cEAN" gives "789", and a missing name or null text gives "".
		if (meta != null)
			for (String par : meta.split(";"))
				if (par.trim().startsWith(nome + "="))
					return par.trim().substring(nome.length() + 1);
		return "";
	}

	/** modo 1 escapes text going into XML; modo 0 turns XML entities back into text for printing. */
	public static String fnTratarCaracteresEspeciais(String texto, int modo) {
		if (texto == null)
			return null;
		if (modo == 1)
			return texto.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
		// &amp; is undone last, so "&amp;lt;" becomes "&lt;" and not "<".
		return texto.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&apos;", "'").replace("&amp;", "&");
	}

	/** Text a printer can print: no accents, printable ASCII only. */
	public static String fnRetiraCaracteresEspeciais(String texto) {
		// The range keeps only 0x20 to 0x7E, so line breaks and tabs are removed too, along with
		// any non-ASCII character left after accent removal.
		return texto == null ? "" : retirarAcentuacao(texto).replaceAll("[^\\x20-\\x7E]", "");
	}

	public static String retirarAcentuacao(String texto) {
		// NFD splits each letter from its accent, and the accent marks are dropped: "Ação" gives
		// "Acao".
		return texto == null ? null : Normalizer.normalize(texto, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
	}

	/** Copies s into the caller's array, cut to its size; the rest is '\0'. */
	public static void fnStringToChar(String s, char[] destino) {
		fnCharToChar(s == null ? new char[0] : s.toCharArray(), destino);
	}

	public static void fnCharToChar(char[] origem, char[] destino) {
		// Filled with '\0' first so a shorter value leaves no old characters: "ABC" into char[5]
		// gives A,B,C,\0,\0, and into char[2] gives A,B with no terminator.
		Arrays.fill(destino, '\0');
		System.arraycopy(origem, 0, destino, 0, Math.min(origem.length, destino.length));
	}

	/**
	 * Parallel to NOMES_PAGAMENTO: the code at index i belongs to the name at index i, so 17
	 * (index 11) is the PIX entry.
	 */
	private static final int[] CODIGOS_PAGAMENTO = { 1, 2, 3, 4, 5, 10, 11, 12, 13, 15, 16, 17, 18, 19, 90, 99 };
	private static final String[] NOMES_PAGAMENTO = { "Dinheiro", "Cheque", "Cartao de Credito", "Cartao de Debito",
			"Credito Loja", "Vale Alimentacao", "Vale Refeicao", "Vale Presente", "Vale Combustivel", "Boleto Bancario",
			"Deposito Bancario", "Pagamento Instantaneo (PIX)", "Transferencia bancaria", "Programa de fidelidade",
			"Sem pagamento", "Outros" };

	/** Payment code (NFC-e tPag, SAT cMP) to its printed name; an unknown code prints as "Outros". */
	public static String indicesPagamento(int codigo) {
		for (int i = 0; i < CODIGOS_PAGAMENTO.length; i++)
			if (CODIGOS_PAGAMENTO[i] == codigo)
				return NOMES_PAGAMENTO[i];
		// Code 99 and unknown codes both end as "Outros".
		return "Outros";
	}

	/** Payment name (accents and case ignored) to its code; an unknown name is 99, Outros. */
	public static int indicesPagamento(String nome) {
		// Accents and surrounding spaces are removed before comparing, so "Cartão de Crédito"
		// finds "Cartao de Credito", code 3. Otherwise the name must match whole, "(PIX)"
		// included, and a null name throws NullPointerException.
		String procurado = retirarAcentuacao(nome).trim();
		for (int i = 0; i < NOMES_PAGAMENTO.length; i++)
			if (NOMES_PAGAMENTO[i].equalsIgnoreCase(procurado))
				return CODIGOS_PAGAMENTO[i];
		return 99;
	}

	// ------------------------------------------------------------------ XML

	/** The text between the first <tag> (attributes allowed) and its </tag>, or "". */
	public static String fnRetornarValorTagXML(String xml, String tag) {
		if (xml == null)
			return "";
		// Tag names are quoted and must be followed by a space or '>', so "nNF" does not match
		// "<nNFRef>". The match is reluctant and DOTALL, so the value may span lines and ends at
		// the first closing tag. A self-closing tag gives "", and the value is neither trimmed nor
		// unescaped.
		Matcher m = Pattern.compile("<" + Pattern.quote(tag) + "(\\s[^>]*)?>(.*?)</" + Pattern.quote(tag) + ">", Pattern.DOTALL).matcher(xml);
		return m.find() ? m.group(2) : "";
	}

	public static String fnAlterarValorTagXML(String xml, String tag, String valor) {
		Matcher m = Pattern.compile("(<" + Pattern.quote(tag) + "(\\s[^>]*)?>)(.*?)(</" + Pattern.quote(tag) + ">)", Pattern.DOTALL).matcher(xml);
		// Only the first occurrence changes, and the opening tag keeps its attributes. valor goes
		// in unescaped and as plain text (no regex replacement); without the tag, the XML comes
		// back unchanged.
		return m.find() ? xml.substring(0, m.end(1)) + valor + xml.substring(m.start(4)) : xml;
	}

	/**
	 * The DigestValue of a signed NF-e; for a note not signed yet, the Base64 SHA-1 of its infNFe
	 * element as written.
	 */
	public static String tratarDigValue(String xml) {
		String digest = fnRetornarValorTagXML(xml, "DigestValue");
		if (!fnTaVazio(digest))
			return digest.trim();
		// The opening tag must be followed by a space or '>', so infNFeSupl is not taken.
		Matcher m = Pattern.compile("<infNFe[\\s>].*?</infNFe>", Pattern.DOTALL).matcher(xml);
		if (!m.find())
			return "";
		try {
			// The bytes hashed are the UTF-8 encoding of the matched text.
			return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(m.group().getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new TelleviaException(-1, "Erro ao calcular DigestValue");
		}
	}

	/**
	 * Writes the element as the root of a document in file nome and returns the XML text. An
	 * element that already has a parent throws; callers then write a detached copy.
	 */
	public static String gravarArquivoXml(Element raiz, String nome, Context context) {
		// Pretty printing re-indents the content, and the returned text is exactly what the file
		// receives.
		String xml = new XMLOutputter(Format.getPrettyFormat()).outputString(new Document(raiz));
		// Overwrites the file; it never appends.
		fnGravarArquivo(new File(fnDiretorioBase(context), nome), xml.getBytes(StandardCharsets.UTF_8), false);
		return xml;
	}

	/**
	 * After a configuration file could not be written: removes the damaged file so the caller's
	 * retry writes a new one. Throws when there is nothing left to repair, which ends the retry.
	 */
	public static void verificaArqErro(String nome, Context context) {
		File arquivo = new File(fnDiretorioBase(context), nome);
		// A missing file, or one that cannot be deleted, throws -52, the same code as a failed
		// write.
		if (!arquivo.exists() || !arquivo.delete())
			throw new TelleviaException(-52, "Erro ao gravar o arquivo " + nome);
	}

	/** Web-service reply with Base64 documents: [0] XML, [1] the reply, [2] key, [3] cancellation XML, [4] situation code. */
	public String[] separarXmlRet64(String xmlRet, Context context) {
		String[] partes = new String[5];
		Matcher m = Pattern.compile("<DocXMLBase64>(.*?)</DocXMLBase64>", Pattern.DOTALL).matcher(xmlRet);
		// The MIME decoder accepts line breaks in the Base64 text; with no element the result is
		// "".
		partes[0] = m.find() ? new String(Base64.getMimeDecoder().decode(m.group(1).trim()), StandardCharsets.UTF_8) : "";
		partes[1] = xmlRet;
		partes[2] = fnRetornarValorTagXML(xmlRet, "DocChaAcesso").trim();
		// The second find continues after the first match, so [3] is the second DocXMLBase64 of
		// the reply.
		partes[3] = m.find() ? new String(Base64.getMimeDecoder().decode(m.group(1).trim()), StandardCharsets.UTF_8) : "";
		partes[4] = fnRetornarValorTagXML(xmlRet, "DocSitCodigo").trim();
		return partes;
	}

	/** Decodes a DocXMLBase64: [0] the XML, [1] its protocol number, [2] its key (null when nothing was decoded). */
	public String[] XmlBase64ParaUtf_Completo(String base64, Context context) {
		String[] partes = new String[3];
		// Blank input returns three nulls.
		if (fnTaVazio(base64))
			return partes;
		partes[0] = new String(Base64.getMimeDecoder().decode(base64.trim()), StandardCharsets.UTF_8);
		// nProt is not trimmed and is "" when absent, while a blank chNFe becomes null.
		partes[1] = fnRetornarValorTagXML(partes[0], "nProt");
		String chave = fnRetornarValorTagXML(partes[0], "chNFe");
		partes[2] = fnTaVazio(chave) ? null : chave;
		return partes;
	}

	/** "det/prod/vProd" to keys "0", "1", "2" of the path below infNFe. */
	public HashMap<String, String> identificaTags(String caminho) {
		HashMap<String, String> tags = new HashMap<String, String>();
		String[] partes = caminho.split("/");
		// Segments are trimmed, and an empty one from "//" stays as "".
		for (int i = 0; i < partes.length; i++)
			tags.put(String.valueOf(i), partes[i].trim());
		return tags;
	}

	// ------------------------------------------------------------------ files

	/** The one directory of every file: IT4R in the app's external files on API 30 and later, else the external storage root. */
	public static File fnDiretorioBase(Context context) {
		// The application context is kept, so a later call with null still resolves to IT4R;
		// before any Context arrives, the external storage root is used.
		if (context != null)
			contextoArquivos = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		File diretorio = Environment.getExternalStorageDirectory();
		if (Build.VERSION.SDK_INT >= 30 && contextoArquivos != null)
			diretorio = new File(contextoArquivos.getExternalFilesDir(null), "IT4R");
		// Runs on every call; an existing directory is left as it is.
		diretorio.mkdirs();
		return diretorio;
	}

	/** A configured folder: empty or "./" is the base directory, a relative path lies under it. */
	private static File fnResolverLocal(String local, Context context) {
		if (fnTaVazio(local) || local.trim().equals("./"))
			return fnDiretorioBase(context);
		// A path starting with '/' is taken as absolute: "xml" gives base/xml, while "/sdcard/x"
		// stays as it is.
		return local.startsWith("/") ? new File(local) : new File(fnDiretorioBase(context), local);
	}

	private static String fnLocalConfigurado(int tipo, Context context) {
		try {
			// NFS-e keeps its folder under NFSe and the others under CONFIGURACAO; any failure
			// reading it gives "", which means the base directory.
			return pesquisarValor(tipo == 0 ? "NFSe\\LocalArquivos" : "CONFIGURACAO\\LocalArquivos", tipo, context);
		} catch (Exception e) {
			return "";
		}
	}

	private static void fnGravarArquivo(File arquivo, byte[] dados, boolean acrescentar) {
		try {
			// Parent folders are created first, and acrescentar true appends. Any I/O failure
			// becomes -52 naming only the file.
			arquivo.getParentFile().mkdirs();
			FileOutputStream saida = new FileOutputStream(arquivo, acrescentar);
			try {
				saida.write(dados);
			} finally {
				saida.close();
			}
		} catch (IOException e) {
			throw new TelleviaException(-52, "Erro ao gravar o arquivo " + arquivo.getName());
		}
	}

	/** Appends the text and a line break to the file, creating it if needed. */
	public static void gerarArquivo(String texto, String nome, Context context) {
		// Each call adds one line ended by CRLF.
		fnGravarArquivo(new File(fnDiretorioBase(context), nome), (texto + "\r\n").getBytes(StandardCharsets.UTF_8), true);
	}

	/** Saves a SAT CF-e XML in CONFIGURACAO\LocalArquivos of the SAT configuration, or in the base directory. */
	public static void gerarArquivoSAT(String xml, String nome, Context context) {
		fnGravarArquivo(new File(fnResolverLocal(fnLocalConfigurado(2, context), context), nome), xml.getBytes(StandardCharsets.UTF_8), false);
	}

	public void gerarArquivoBytes(byte[] dados, String nome, Context context) {
		fnGravarArquivo(new File(fnDiretorioBase(context), nome), dados, false);
	}

	public static void apagarArquivo(String nome, Context context) {
		// The delete result is ignored, so a missing file raises nothing.
		new File(fnDiretorioBase(context), nome).delete();
	}

	public void fnApagarLocalArquivo(String nome, Context context) {
		new File(fnDiretorioBase(context), nome).delete();
	}

	/** The whole text of a file of the base directory (or of an absolute path); a missing file throws -52. */
	public static String fnLerArquivoTexto(String nome, Context context) {
		// The whole file is read into memory as UTF-8.
		File arquivo = nome.startsWith("/") ? new File(nome) : new File(fnDiretorioBase(context), nome);
		try {
			return new String(Files.readAllBytes(arquivo.toPath()), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new TelleviaException(-52, "Erro ao ler o arquivo " + nome);
		}
	}

	/** diretorio/nome; an empty diretorio looks in the configured LocalArquivos of the tipo, then in the base directory. Null when not found. */
	public File fnLerLocalArquivoRetornaFile(String nome, String diretorio, int tipo, Context context) {
		// With diretorio empty, nome "a.xml" and LocalArquivos "xml" look for base/xml/a.xml, then
		// base/a.xml. A given diretorio is searched alone, with no fallback.
		File arquivo = new File(fnResolverLocal(fnTaVazio(diretorio) ? fnLocalConfigurado(tipo, context) : diretorio, context), nome);
		if (!arquivo.isFile() && fnTaVazio(diretorio))
			arquivo = new File(fnDiretorioBase(context), nome);
		return arquivo.isFile() ? arquivo : null;
	}

	public String fnLerLocalArquivo(String nome, String diretorio, int tipo, Context context) {
		File arquivo = fnLerLocalArquivoRetornaFile(nome, diretorio, tipo, context);
		// A file that is not found gives "", and so does an empty file, unlike fnLerArquivoTexto,
		// which throws.
		return arquivo == null ? "" : fnLerArquivoTexto(arquivo.getAbsolutePath(), context);
	}

	/** Writes nome+extensao in local, or in the configured LocalArquivos of the tipo; 1 on success, -1 on error. */
	public static int fnGravarLocalArquivo(String conteudo, String nome, String extensao, String local, int tipo, Context context) {
		try {
			File pasta = fnResolverLocal(fnTaVazio(local) ? fnLocalConfigurado(tipo, context) : local, context);
			// extensao is appended as given, so it carries its own dot: "nota" and ".xml" give
			// "nota.xml". Every exception, -52 included, turns into -1.
			fnGravarArquivo(new File(pasta, nome + extensao), conteudo.getBytes(StandardCharsets.UTF_8), false);
			return 1;
		} catch (Exception e) {
			return -1;
		}
	}

	/** Names of the base directory's files containing filtro, their bytes added to conteudos; [0] is null when none matched. */
	public String[] lerArquivosMesmaExt(String filtro, ArrayList<byte[]> conteudos, Context context) {
		List<String> nomes = new ArrayList<String>();
		File[] arquivos = fnDiretorioBase(context).listFiles();
		if (arquivos != null) {
			// Sorted by path so names and conteudos come in the same order. The filter matches
			// anywhere in the name, so "xml" also takes "a.xml.bak".
			Arrays.sort(arquivos);
			for (File arquivo : arquivos) {
				if (arquivo.isFile() && arquivo.getName().contains(filtro)) {
					try {
						conteudos.add(Files.readAllBytes(arquivo.toPath()));
					} catch (IOException e) {
						// A failed read throws after the earlier files have already been added to
						// conteudos.
						throw new TelleviaException(-52, "Erro ao ler o arquivo " + arquivo.getName());
					}
					nomes.add(arquivo.getName());
				}
			}
		}
		// new String[1] holds one null element, which is the answer for no match.
		return nomes.isEmpty() ? new String[1] : nomes.toArray(new String[0]);
	}

	/** The XML text of the file caminho (a name of the configured folder or a path); a missing file throws -52. */
	public String fnVerificarPathArquivoXML(String caminho, int tipo, Context context) {
		File arquivo = new File(caminho);
		// An existing path wins over the configured folder, and a relative one resolves against
		// the process's working directory; an empty file also throws.
		String xml = arquivo.isFile() ? fnLerArquivoTexto(arquivo.getAbsolutePath(), context) : fnLerLocalArquivo(caminho, "", tipo, context);
		if (fnTaVazio(xml))
			throw new TelleviaException(-52, "Arquivo XML nao encontrado: " + caminho);
		return xml;
	}

	/** The IBPT table's text; "" when no table is found, which fnTratarTabelaNCM reads as an empty table. */
	public String fnLerArquivoIBPTAX(String caminho, Context context) {
		// An existing path is tried first, then the name in the base directory.
		File arquivo = new File(caminho).isFile() ? new File(caminho) : new File(fnDiretorioBase(context), caminho);
		return arquivo.isFile() ? fnLerArquivoTexto(arquivo.getAbsolutePath(), context) : "";
	}

	/** Saves a text (an XML) as PDF nome.pdf. */
	public void gerarPdf(String conteudo, String nome, Context context) {
		gerarPdf(conteudo, nome, "", 0, context);
	}

	/**
	 * Renders a text layout (a DANFE) to PDF nome.pdf, one monospaced line per text line; an extra
	 * that is a URL is drawn below as its QR code.
	 */
	public void gerarPdf(String conteudo, String nome, String extra, int modelo, Context context) {
		String[] linhas = conteudo.replace("\r", "").split("\n");
		// 595 x 842 points is A4. With the first baseline at 34, a step of 10 and the stop at 818,
		// a page holds 79 lines (y from 34 to 814). Lines are not wrapped.
		int largura = 595, altura = 842, margem = 24, passo = 10;
		Paint pincel = new Paint();
		pincel.setTypeface(Typeface.MONOSPACE);
		pincel.setTextSize(8);
		PdfDocument pdf = new PdfDocument();
		try {
			int linha = 0, pagina = 1;
			// Any extra that does not start with "http" is ignored.
			boolean qrPendente = extra != null && extra.startsWith("http");
			do {
				PdfDocument.Page folha = pdf.startPage(new PdfDocument.PageInfo.Builder(largura, altura, pagina++).create());
				Canvas canvas = folha.getCanvas();
				int y = margem + passo;
				for (; linha < linhas.length && y < altura - margem; linha++, y += passo)
					canvas.drawText(linhas[linha], margem, y, pincel);
				// The 150-pixel QR code goes under the last line only if 160 more points fit;
				// otherwise the loop opens another page for it. For example, 100 lines put 79 on
				// page 1 and 21 on page 2, with the QR code at y 244.
				if (linha >= linhas.length && qrPendente && y + 160 < altura) {
					canvas.drawBitmap(fnBitmapQrCode(extra, 150), margem, y, null);
					qrPendente = false;
				}
				pdf.finishPage(folha);
			} while (linha < linhas.length || qrPendente);
			FileOutputStream saida = new FileOutputStream(new File(fnDiretorioBase(context), nome + ".pdf"));
			try {
				pdf.writeTo(saida);
			} finally {
				saida.close();
			}
		} catch (IOException | IllegalStateException e) {
			// IllegalStateException: a PdfDocument without its native side
			throw new TelleviaException(-52, "Erro ao gerar o PDF " + nome + ": " + e.getMessage());
		} finally {
			// Closed in every case, on success or failure.
			pdf.close();
		}
	}

	// ------------------------------------------------------------------ print lines, QR code, bar code

	private static String fnRepetir(char c, int vezes) {
		// A negative count gives an empty string.
		char[] r = new char[Math.max(0, vezes)];
		Arrays.fill(r, c);
		return new String(r);
	}

	/** Text cut in lines of at most colunas characters, broken at spaces where it can. */
	private static List<String> fnQuebrarLinhas(String texto, int colunas) {
		List<String> linhas = new ArrayList<String>();
		String resto = texto.trim();
		while (resto.length() > colunas) {
			// The backward search starts at index colunas, so a space right at the limit still
			// gives a full line: "ABC DEF GHI" at 7 gives "ABC DEF" and "GHI". With no space, the
			// text is cut at colunas.
			int corte = resto.lastIndexOf(' ', colunas);
			if (corte <= 0)
				corte = colunas;
			linhas.add(resto.substring(0, corte).trim());
			resto = resto.substring(corte).trim();
		}
		linhas.add(resto);
		return linhas;
	}

	/** The parts spread over one line of colunas: the first left, the last right, the others between. */
	private static String fnEspalhar(String[] partes, int colunas) {
		int ocupado = 0;
		for (String p : partes)
			ocupado += p.length();
		// ["A","BB","C"] in 10 columns leaves 6 spaces over 2 gaps, giving "A   BB   C"; with 7
		// spaces left the first gap gets the extra one (4 and 3). Returns null when a gap cannot
		// get at least one space. A single part has no gap, so the loop never divides by zero.
		int lacunas = partes.length - 1, sobra = colunas - ocupado;
		if (sobra < lacunas)
			return null;
		StringBuilder linha = new StringBuilder(partes[0]);
		for (int i = 1; i < partes.length; i++)
			linha.append(fnRepetir(' ', sobra / lacunas + (i <= sobra % lacunas ? 1 : 0))).append(partes[i]);
		return linha.toString();
	}

	/**
	 * Appends print text laid out in colunas, line by line: parts separated by D_ASTERISCO are spread
	 * (first left, last right), "*TEXT*" is centred, plain text is cut in lines. Line breaks of the
	 * text are kept and none is added; text carrying printer commands goes as it is.
	 */
	public static void escreverPadrao(String texto, StringBuffer destino, int colunas) {
		// Control characters other than LF (0x0A) and CR (0x0D) mark printer commands, and such
		// text skips layout.
		if (Pattern.compile("[\\x00-\\x09\\x0B\\x0C\\x0E-\\x1F]").matcher(texto).find()) {
			destino.append(texto);
			return;
		}
		// The -1 limit keeps trailing empty strings, so a trailing "\n" survives. Each later line
		// starts with a line break, while the first continues the destination's current line.
		String[] linhas = texto.split("\n", -1);
		for (int i = 0; i < linhas.length; i++) {
			// a long text after what is already on the line ("CONSUMIDOR - CPF ..." and " - name") wraps in the room left
			int usado = i == 0 ? destino.length() - destino.lastIndexOf("\n") - 1 : 0;
			// The text is padded with usado 'x' characters, laid out, and then the padding is cut
			// off, so it wraps in the room left: after 20 characters in 48 columns, the text's
			// first line gets 28. Text containing '*' is spread without this.
			if (usado > 0 && usado < colunas && usado + linhas[i].length() > colunas && !linhas[i].contains(D_ASTERISCO))
				destino.append(fnFormatarLinha(fnRepetir('x', usado) + linhas[i], colunas).substring(usado));
			else
				destino.append(i > 0 ? "\n" : "").append(fnFormatarLinha(linhas[i], colunas));
		}
	}

	private static String fnFormatarLinha(String corpo, int colunas) {
		// Blank lines pass through untouched.
		if (corpo.trim().isEmpty())
			return corpo;
		StringBuilder saida = new StringBuilder();
		// Exactly two asterisks, first and last, mean centred: "*TOTAL*" in 10 columns gives two
		// spaces, TOTAL, then three spaces. Longer text is wrapped and each line centred.
		if (corpo.length() > 1 && corpo.startsWith(D_ASTERISCO) && corpo.endsWith(D_ASTERISCO) && corpo.indexOf(D_ASTERISCO, 1) == corpo.length() - 1) {
			for (String linha : fnQuebrarLinhas(corpo.substring(1, corpo.length() - 1), colunas)) {
				int esquerda = (colunas - linha.length()) / 2;
				saida.append(saida.length() > 0 ? "\n" : "").append(fnRepetir(' ', esquerda)).append(linha).append(fnRepetir(' ', colunas - esquerda - linha.length()));
			}
		} else if (corpo.contains(D_ASTERISCO)) {
			// The -1 limit keeps empty parts, so "A**B" spreads three parts.
			String[] partes = corpo.split("\\" + D_ASTERISCO, -1);
			for (int i = 0; i < partes.length; i++)
				partes[i] = partes[i].trim();
			String linha = fnEspalhar(partes, colunas);
			if (linha != null)
				saida.append(linha);
			else {
				// too long for one line: the last part goes right on a line of its own
				String[] inicio = Arrays.copyOf(partes, partes.length - 1);
				// A last part longer than colunas gets no padding and runs past the width, since
				// fnRepetir gives "" for a negative count.
				saida.append(String.join("\n", fnQuebrarLinhas(String.join(" ", inicio), colunas))).append("\n")
						.append(fnRepetir(' ', colunas - partes[partes.length - 1].length())).append(partes[partes.length - 1]);
			}
		} else if (corpo.length() <= colunas)
			saida.append(corpo); // as given: the layouts join "Data autorização " and the value after it
		else
			saida.append(String.join("\n", fnQuebrarLinhas(corpo, colunas)));
		return saida.toString();
	}

	/**
	 * Appends a sale item "[seq*]cod*desc*qtd*un*X*vunit*vtot": code and description on a line (cut
	 * to colunas), then quantity, unit, X and unit price left and the item value right, ending with a
	 * line break. Other text is written as escreverPadrao does.
	 */
	public static void escrever(String texto, StringBuffer destino, int colunas, Context context) {
		String[] partes = texto.split("\\" + D_ASTERISCO, -1);
		// Fewer than seven parts is not treated as an item.
		if (partes.length < 7) {
			escreverPadrao(texto, destino, colunas);
			return;
		}
		int n = partes.length;
		// Everything before the last five parts is the head: in "1*789*ARROZ*2*UN*X*5,00*10,00"
		// that is "1 789 ARROZ". The rest gives "2 UN X 5,00" on the left and "10,00" on the
		// right.
		String cabeca = String.join(" ", Arrays.copyOfRange(partes, 0, n - 5)).trim();
		destino.append(String.join("\n", fnQuebrarLinhas(cabeca, colunas))).append("\n");
		// The trailing "\n" becomes an empty last line in escreverPadrao, which ends the item with
		// a line break.
		escreverPadrao(partes[n - 5].trim() + " " + partes[n - 4].trim() + " " + partes[n - 3].trim() + " " + partes[n - 2].trim()
				+ D_ASTERISCO + partes[n - 1].trim() + "\n", destino, colunas);
	}

	/** ESC/POS QR code command: model 2, module size modulo (default 3), error correction nivel L/M/Q/H (default M), data, print. */
	public static String montaQrCode(String texto, String nivel, String modulo) {
		char gs = 29;
		String k = gs + "(k";
		// A non-numeric modulo throws NumberFormatException.
		int tamanho = fnTaVazio(modulo) ? 3 : Integer.parseInt(modulo.trim());
		// indexOf gives 0 to 3 for L, M, Q and H; any other letter gives -1, which the level byte
		// below clamps to 0, meaning L.
		int correcao = "LMQH".indexOf(fnTaVazio(nivel) ? "M" : nivel.trim().toUpperCase(Locale.US));
		// The length counts the three bytes written before the data plus the data, low byte first:
		// 100 characters give 103, written as (103, 0); 300 give 303, written as (47, 1).
		int n = texto.length() + 3;
		return k + (char) 4 + (char) 0 + (char) 49 + (char) 65 + (char) 50 + (char) 0
				+ k + (char) 3 + (char) 0 + (char) 49 + (char) 67 + (char) tamanho
				+ k + (char) 3 + (char) 0 + (char) 49 + (char) 69 + (char) (48 + Math.max(correcao, 0))
				+ k + (char) (n & 0xff) + (char) ((n >> 8) & 0xff) + (char) 49 + (char) 80 + (char) 48 + texto
				+ k + (char) 3 + (char) 0 + (char) 49 + (char) 81 + (char) 48;
	}

	/** Length of the QR data plus its size and level bytes: [0] high byte, [1] low byte. */
	public char[] maiorMenorByte(String texto) {
		// 100 characters give 102, as [0, 102]; 300 give 302, as [1, 46].
		return fnDoisBytes(texto.length() + 2);
	}

	/** Length of the QR data for the DR2100: [0] high byte, [1] low byte. */
	public static char[] maiorMenorByteDR2100(String texto) {
		// 300 characters give [1, 44].
		return fnDoisBytes(texto.length());
	}

	private static char[] fnDoisBytes(int valor) {
		// Values above 65535 lose their upper bits to the masks.
		return new char[] { (char) ((valor >> 8) & 0xff), (char) (valor & 0xff) };
	}

	private static Bitmap fnBitmapQrCode(String conteudo, int lado) {
		BitMatrix matriz = fnMatrizQrCode(conteudo, lado, lado);
		// The bitmap takes the matrix size, which QRCodeWriter may make larger than lado when the
		// content needs more modules.
		Bitmap bitmap = Bitmap.createBitmap(matriz.getWidth(), matriz.getHeight(), Bitmap.Config.ARGB_8888);
		for (int y = 0; y < matriz.getHeight(); y++)
			for (int x = 0; x < matriz.getWidth(); x++)
				bitmap.setPixel(x, y, matriz.get(x, y) ? Color.BLACK : Color.WHITE);
		return bitmap;
	}

	private static BitMatrix fnMatrizQrCode(String conteudo, int largura, int altura) {
		try {
			return new QRCodeWriter().encode(conteudo, BarcodeFormat.QR_CODE, largura, altura);
		} catch (Exception e) {
			// Any encoding failure, an empty text included, becomes -1.
			throw new TelleviaException(-1, "Erro ao gerar QR Code");
		}
	}

	/** Writes the QR code of conteudo as a 1-bit BMP of largura x altura in the base directory. */
	public void fnGerarQrCode(String conteudo, String nomeArquivo, int largura, int altura, Context context) {
		BitMatrix matriz = fnMatrizQrCode(conteudo, largura, altura);
		// BMP rows hold one bit per pixel and are padded to a multiple of 4 bytes: 150 pixels need
		// 19 bytes, padded to 20.
		int w = matriz.getWidth(), h = matriz.getHeight(), bytesLinha = ((w + 31) / 32) * 4;
		// Pixel data starts after the 14-byte file header, the 40-byte info header and two 4-byte
		// palette entries.
		int tamanhoImagem = bytesLinha * h, inicio = 14 + 40 + 8;
		java.nio.ByteBuffer bmp = java.nio.ByteBuffer.allocate(inicio + tamanhoImagem).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		bmp.put((byte) 'B').put((byte) 'M').putInt(inicio + tamanhoImagem).putInt(0).putInt(inicio);
		bmp.putInt(40).putInt(w).putInt(h).putShort((short) 1).putShort((short) 1).putInt(0).putInt(tamanhoImagem)
				.putInt(2835).putInt(2835).putInt(2).putInt(2);
		bmp.putInt(0x00000000).putInt(0x00FFFFFF); // palette: 0 black, 1 white
		// Rows are written bottom-up, as a BMP with positive height stores them.
		for (int y = h - 1; y >= 0; y--) {
			byte[] linha = new byte[bytesLinha];
			// Only light modules set their bit, and the leftmost pixel of each byte is its high
			// bit.
			for (int x = 0; x < w; x++)
				if (!matriz.get(x, y))
					linha[x / 8] |= (byte) (0x80 >> (x % 8));
			bmp.put(linha);
		}
		fnGravarArquivo(new File(fnDiretorioBase(context), nomeArquivo), bmp.array(), false);
	}

	/** ESC/POS bar code command (CODE128, CODE39, EAN13) with HRI below; p3 and p4 are not used by these printers. */
	public String ImprimeCodBarras(String tipo, String dados, String p3, String p4) {
		char gs = 29;
		String m;
		// For CODE128 the length byte counts the two "{B" characters written before the data; any
		// other type than the three listed throws -99.
		if (tipo.equals("CODE128")) {
			m = (char) 73 + "" + (char) (dados.length() + 2) + "{B";
		} else if (tipo.equals("CODE39")) {
			m = (char) 69 + "" + (char) dados.length();
		} else if (tipo.equals("EAN13")) {
			m = (char) 67 + "" + (char) dados.length();
		} else
			throw new TelleviaException(-99, "Tipo de codigo de barras invalido");
		return gs + "h" + (char) 80 + gs + "w" + (char) 2 + gs + "H" + (char) 2 + gs + "k" + m + dados;
	}

	// ------------------------------------------------------------------ SAT extended info

	protected void preencherInfoRetSAT(Context context) {
		// Fills [1] to [6] in this order from the SAT configuration, each value a separate lookup;
		// [0] is left untouched.
		String[] caminhos = { "IDENTIFICACAO_CFE\\nNF", "IDENTIFICACAO_CFE\\nSerie", "IDENTIFICACAO_CFE\\DataHoraEmissao",
				"CONFIGURACAO\\chaveConsulta", "PROD\\urlQRCode", "IDENTIFICACAO_CFE\\vTotalCfe" };
		for (int i = 0; i < caminhos.length; i++)
			indicesInfoEstSAT[i + 1] = pesquisarValor(caminhos[i], 2, context);
	}

	// ------------------------------------------------------------------ digests, stored-value encoding, e-mail

	/** MD5, 32 hex digits, of the company key followed by the XML. */
	public String gerarMD5(String chave, String xml) {
		try {
			StringBuilder hex = new StringBuilder();
			// Key and XML are joined with nothing between them, and each digest byte becomes two
			// lowercase hex digits.
			for (byte b : MessageDigest.getInstance("MD5").digest((chave + xml).getBytes(StandardCharsets.UTF_8)))
				hex.append(String.format("%02x", b & 0xff));
			return hex.toString();
		} catch (Exception e) {
			throw new TelleviaException(-1, "Erro ao gerar MD5");
		}
	}

	/** Encodes the stored CONFIGURACAO\ValidadeServ value (Base64); descriptografarTag gives it back. */
	public static String criptografarTag(String valor) {
		return Base64.getEncoder().encodeToString(valor.getBytes(StandardCharsets.UTF_8));
	}

	public static String descriptografarTag(String valor) {
		// Surrounding spaces are dropped before decoding; text that is not Base64 throws
		// IllegalArgumentException.
		return new String(Base64.getDecoder().decode(valor.trim()), StandardCharsets.UTF_8);
	}

	/** Sends corpo to para through the SMTP server smtp:porta, authenticated as conta. */
	public void sendEmail(String para, String corpo, String smtp, String conta, final String senha, String porta) {
		Properties propriedades = new Properties();
		propriedades.put("mail.smtp.host", smtp);
		propriedades.put("mail.smtp.port", porta);
		propriedades.put("mail.smtp.auth", "true");
		// STARTTLS is requested on the given port, and the authenticator supplies the account and
		// password when the server asks.
		propriedades.put("mail.smtp.starttls.enable", "true");
		final String usuario = conta;
		Session sessao = Session.getInstance(propriedades, new jakarta.mail.Authenticator() {
			@Override
			protected PasswordAuthentication getPasswordAuthentication() {
				return new PasswordAuthentication(usuario, senha);
			}
		});
		try {
			MimeMessage mensagem = new MimeMessage(sessao);
			mensagem.setFrom(new InternetAddress(conta));
			// para may list several addresses separated by commas.
			mensagem.setRecipients(Message.RecipientType.TO, InternetAddress.parse(para));
			// The subject is the same for every message.
			mensagem.setSubject("NFC-e emitida", "UTF-8");
			mensagem.setText(corpo, "UTF-8");
			Transport.send(mensagem);
		} catch (Exception e) {
			// Every failure, bad addresses included, becomes -1 carrying the mail library's
			// message.
			throw new TelleviaException(-1, "Erro ao enviar email: " + e.getMessage());
		}
	}
}
