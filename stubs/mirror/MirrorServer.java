/*
 * Stand-in for the config server and the three dictionary mirrors (not reachable here).
 * A small HTTP file server on loopback: any path ending in dictshortinfo.xml gets the folder's
 * dictshortinfo.xml, any path ending in dict.db.zip its dict.db.zip, whatever the host name,
 * to GET or POST, honouring "Range: bytes=N-" with 206 and the rest of the file.
 * The app reaches it through the JVM's http.proxyHost / http.proxyPort settings.
 */
package mirror;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MirrorServer implements HttpHandler {

	private final File folder;
	private final HttpServer server;
	/* the URLs asked for, as an access log */
	public final List<String> requests = new CopyOnWriteArrayList<String>();

	/* serves the folder on a free loopback port */
	public MirrorServer(File folder) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this);
		server.start();
	}

	/* routes the JVM's http:// requests here */
	public void useAsProxy() {
		System.setProperty("http.proxyHost", server.getAddress().getHostString());
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	public void stop() {
		server.stop(0);
	}

	public void handle(HttpExchange exchange) throws IOException {
		requests.add(exchange.getRequestURI().toString());
		String path = exchange.getRequestURI().getPath();
		File file = null;
		if (path.endsWith("dictshortinfo.xml")) file = new File(folder, "dictshortinfo.xml");
		if (path.endsWith("dict.db.zip")) file = new File(folder, "dict.db.zip");
		if (file == null || !file.isFile()) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] data = Files.readAllBytes(file.toPath());
		int from = 0;
		int status = 200;
		String range = exchange.getRequestHeaders().getFirst("Range");
		if (range != null && range.matches("bytes=\\d+-")) {
			// A start at or past the end gives 206 and an empty body here, where standard HTTP
			// servers answer 416; forms such as bytes=0-99 get the whole file with 200.
			from = Math.min(data.length, Integer.parseInt(range.substring(6, range.length() - 1)));
			status = 206;
			exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
		}
		exchange.sendResponseHeaders(status, data.length - from == 0 ? -1 : data.length - from);
		OutputStream body = exchange.getResponseBody();
		body.write(data, from, data.length - from);
		body.close();
	}

}
