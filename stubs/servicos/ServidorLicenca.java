// Stand-in for the licence service that ITServiceWs asks before each SAT sale or cancellation
// (and after each emission): a loopback HTTP server (127.0.0.1, any free port) that refuses every
// request with HTTP 423 (Locked), so the licence check never lets a sale pass. It keeps the body of
// the last request (the JSON that ITServiceWs sends).
package servicos;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class ServidorLicenca {
	private static HttpServer servidor;
	private static volatile String ultimoPedido;

	/** Starts the service; returns its URL, for the system property tellevia.licenca.url. */
	public static synchronized String start() throws IOException {
		stop();
		ultimoPedido = null;
		servidor = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		servidor.createContext("/", troca -> {
			ultimoPedido = new String(troca.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			troca.sendResponseHeaders(423, -1);
			troca.close();
		});
		servidor.start();
		return "http://127.0.0.1:" + servidor.getAddress().getPort() + "/api/service";
	}

	/** The body of the last request, or null. */
	public static String ultimoPedido() {
		return ultimoPedido;
	}

	public static synchronized void stop() {
		if (servidor != null) {
			servidor.stop(0);
			servidor = null;
		}
	}
}
