// Stand-in for the library's remote server (API, playlist and change-set files, upload bucket,
// editor), on the JDK's own HTTP server, for local runs and tests only.
// A GET serves the file at that path under the folder; a POST is stored there and printed as one
// line: path, content type, size. Run: java stubs/server/StubServer.java PORT FOLDER
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class StubServer {

	public static HttpServer start(int port, final File folder) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> handle(exchange, folder));
		server.start();
		return server;
	}

	private static void handle(HttpExchange exchange, File folder) throws IOException {
		String path = exchange.getRequestURI().getPath();
		File file = new File(folder, path);
		byte[] body = new byte[0];
		int status = 200;
		if ("POST".equals(exchange.getRequestMethod())) {
			byte[] posted = exchange.getRequestBody().readAllBytes();
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), posted);
			System.out.println("POST " + path + " " + exchange.getRequestHeaders().getFirst("Content-Type") + " " + posted.length);
		} else if (file.isFile()) {
			body = Files.readAllBytes(file.toPath());
		} else {
			status = 404;
		}
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("stand-in serving " + args[1] + " on 127.0.0.1:" + args[0]);
	}
}
