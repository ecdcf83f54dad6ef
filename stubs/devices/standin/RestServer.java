// Stand-in for the REST server that HttpConnect talks to, which cannot be had here: a small
// in-memory JSON store on a free loopback port. POST or PUT keeps the body at its path and answers
// it, GET answers what the path holds, DELETE removes it and answers what it held, and a path that
// holds nothing answers 404.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RestServer implements AutoCloseable {
	private final Map<String, byte[]> store = new ConcurrentHashMap<String, byte[]>();
	private final HttpServer server;

	public RestServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** The base that StartHttpConnect takes, with no slash at its end. */
	public String base() {
		return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String method = exchange.getRequestMethod();
		byte[] body;
		if (method.equals("POST") || method.equals("PUT")) {
			body = exchange.getRequestBody().readAllBytes();
			store.put(path, body);
		} else if (method.equals("DELETE")) {
			body = store.remove(path);
		} else {
			body = store.get(path);
		}
		if (body == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(body);
			}
		}
		exchange.close();
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
