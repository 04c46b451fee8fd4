/*
 * Stands in for the RedLaser scanner SDK's scan-limit status server, the fixed address that
 * BarcodeScanActivity asks (getstatus, logscan). It answers as a licence server that always
 * refuses: scanning is disabled and every logged scan is DENIED. It runs on loopback; runs
 * and tests point the JVM settings http.proxyHost/http.proxyPort at it, so the scanner's
 * requests to the fixed address come here as proxy requests.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * The refusing status server. It serves /getstatus and /logscan, whether the request
 * names the full URL (as through a proxy) or the path alone.
 */
public final class StatusServer {
	/**
	 * The getstatus answer: comma-separated key=value fields, the second saying whether
	 * scanning is disabled.
	 */
	static final String STATUS_DISABLED = "status=LIMIT_REACHED,scan_disabled=YES";
	/** The logscan answer. */
	static final String LOGSCAN_DENIED = "DENIED";

	private final HttpServer mServer;

	private StatusServer(HttpServer server) {
		mServer = server;
	}

	/**
	 * Starts the server on loopback.
	 * 
	 * @param port the port, 0 for a free one
	 * @return the running server
	 */
	public static StatusServer start(int port) {
		try {
			HttpServer server = HttpServer.create(
					new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
			server.createContext("/", new HttpHandler() {
				public void handle(HttpExchange exchange) throws IOException {
					answer(exchange);
				}
			});
			server.start();
			return new StatusServer(server);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static void answer(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String body;
		int code = 200;
		if ("/getstatus".equals(path)) {
			body = STATUS_DISABLED;
		} else if ("/logscan".equals(path)) {
			body = LOGSCAN_DENIED;
		} else {
			code = 404;
			body = "Not found";
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		exchange.sendResponseHeaders(code, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	/** @return the port the server listens on */
	public int port() {
		return mServer.getAddress().getPort();
	}

	public void stop() {
		mServer.stop(0);
	}

	/**
	 * Runs the server until the process ends.
	 * 
	 * @param args the port (optional, default a free one)
	 */
	public static void main(String[] args) {
		StatusServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("Status server stand-in (always refuses) on 127.0.0.1:" + server.port()
				+ "; run with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + server.port());
	}
}
