// Stand-in for the document-storage SOAP service that ComunicacaoWS uploads SAT CF-e XML to
// (operation Importacao.Execute): a loopback HTTP server (127.0.0.1, any free port). Written from
// what ComunicacaoWS sends and reads back. It answers status 100 when the header's EmpCK is the MD5
// (hex) of the shared key followed by the document, 173 when it is not, and a SOAP Fault (HTTP 500)
// for a request it can't read or another operation.
package servicos;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public final class ServidorArmazenamento {
	private static HttpServer servidor;

	/** Starts the service for the given shared key (CONFIGURACAO\EmpCK); returns its URL. */
	public static synchronized String start(String chaveEmpresa) throws IOException {
		stop();
		servidor = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		servidor.createContext("/", troca -> responder(troca, chaveEmpresa));
		servidor.start();
		return "http://127.0.0.1:" + servidor.getAddress().getPort() + "/aimportacao.aspx";
	}

	public static synchronized void stop() {
		if (servidor != null) {
			servidor.stop(0);
			servidor = null;
		}
	}

	private static void responder(HttpExchange troca, String chaveEmpresa) throws IOException {
		int status = 200;
		String corpo;
		try {
			DocumentBuilderFactory fabrica = DocumentBuilderFactory.newInstance();
			fabrica.setNamespaceAware(true);
			Document pedido = fabrica.newDocumentBuilder().parse(troca.getRequestBody());
			if (pedido.getElementsByTagNameNS("*", "Importacao.Execute").getLength() == 0) {
				throw new IllegalArgumentException("Operacao desconhecida");
			}
			String empCK = texto(pedido, "EmpCK");
			String documento = texto(pedido, "Documento");
			byte[] md5 = MessageDigest.getInstance("MD5").digest((chaveEmpresa + documento).getBytes(StandardCharsets.UTF_8));
			boolean chaveValida = String.format("%032x", new BigInteger(1, md5)).equalsIgnoreCase(empCK);
			corpo = "<Importacao.ExecuteResponse xmlns=\"InvoiCy\"><Importacaoretorno><Mensagem><MensagemItem>"
				+ (chaveValida ? "<Codigo>100</Codigo><Descricao>Documento importado com sucesso</Descricao>"
					: "<Codigo>173</Codigo><Descricao>Chave de acesso invalida</Descricao>")
				+ "</MensagemItem></Mensagem></Importacaoretorno></Importacao.ExecuteResponse>";
		} catch (Exception e) {
			status = 500;
			corpo = "<soap:Fault><faultcode>soap:Client</faultcode><faultstring>"
				+ String.valueOf(e.getMessage()).replace("&", "&amp;").replace("<", "&lt;") + "</faultstring></soap:Fault>";
		}
		byte[] resposta = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
			+ corpo + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
		troca.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		troca.sendResponseHeaders(status, resposta.length);
		try (OutputStream saida = troca.getResponseBody()) {
			saida.write(resposta);
		}
	}

	private static String texto(Document pedido, String nome) {
		Node no = pedido.getElementsByTagNameNS("*", nome).item(0);
		if (no == null) {
			throw new IllegalArgumentException("Elemento ausente: " + nome);
		}
		return no.getTextContent();
	}
}
