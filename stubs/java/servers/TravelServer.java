package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in for the travel back-end that JeepTravelPlugin "update" posts to (the page gives its URL).
 * Takes a multipart/form-data POST on loopback, stores each uploaded file in its folder, and answers
 * 200 with JSON of what it stored: {"access_token": "...", "parts": {"name": "value",
 * "file part": {"file": "a.jpg", "size": 123}}}; 400 for a body that is not multipart.
 * Run alone: java stubs/java/servers/TravelServer.java <folder> <port>
 */
public class TravelServer {

	public static HttpServer start(final File store, int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				String type = ex.getRequestHeaders().getFirst("Content-Type");
				// bytes kept one to one in the string, so file parts come back unchanged
				String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
				byte[] answer;
				int status = 200;
				try {
					if (type == null || !type.startsWith("multipart/form-data") || !type.contains("boundary="))
						throw new IllegalArgumentException("not multipart");
					StringBuilder parts = new StringBuilder();
					String boundary = type.substring(type.indexOf("boundary=") + 9).split(";")[0].replace("\"", "");
					String[] chunks = body.split("--" + boundary, -1);
					for (int i = 1; i < chunks.length - 1; i++) {
						int split = chunks[i].indexOf("\r\n\r\n");
						String head = chunks[i].substring(0, split);
						String content = chunks[i].substring(split + 4, chunks[i].length() - 2);
						String name = attribute(head, "name");
						String fileName = attribute(head, "filename");
						parts.append(parts.length() == 0 ? "" : ",").append(quote(name)).append(':');
						if (fileName == null) {
							parts.append(quote(content));
						} else {
							byte[] data = content.getBytes(StandardCharsets.ISO_8859_1);
							Files.write(new File(store, fileName).toPath(), data);
							parts.append("{\"file\":").append(quote(fileName)).append(",\"size\":").append(data.length).append('}');
						}
					}
					String query = ex.getRequestURI().getQuery();
					String token = query != null && query.startsWith("access_token=") ? query.substring(13) : "";
					answer = ("{\"access_token\":" + quote(token) + ",\"parts\":{" + parts + "}}").getBytes(StandardCharsets.UTF_8);
				} catch (IllegalArgumentException e) {
					status = 400;
					answer = e.getMessage().getBytes(StandardCharsets.UTF_8);
				}
				ex.sendResponseHeaders(status, answer.length);
				OutputStream out = ex.getResponseBody();
				out.write(answer);
				out.close();
			}
		});
		server.start();
		return server;
	}

	private static String quote(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\r", "\\r").replace("\n", "\\n") + "\"";
	}

	private static String attribute(String head, String key) {
		int at = head.indexOf(" " + key + "=\"");
		if (at < 0)
			return null;
		at += key.length() + 3;
		return head.substring(at, head.indexOf('"', at));
	}

	public static void main(String[] args) throws IOException {
		System.out.println("TravelServer on port " + start(new File(args[0]), Integer.parseInt(args[1])).getAddress().getPort());
	}
}
