package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the web servers the plain downloads fetch from (PlanDownloader, SmoothDownloader,
 * EMailSend attachments): serves the files under a folder on loopback, http://127.0.0.1:port/path,
 * with their length; 404 for anything else. Run alone: java stubs/java/servers/FileServer.java <folder> <port>
 */
public class FileServer {

	public static HttpServer start(final File root, int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				File file = new File(root, ex.getRequestURI().getPath());
				if (!file.isFile()) {
					ex.sendResponseHeaders(404, -1);
					ex.close();
					return;
				}
				ex.sendResponseHeaders(200, file.length());
				OutputStream out = ex.getResponseBody();
				Files.copy(file.toPath(), out);
				out.close();
			}
		});
		server.start();
		return server;
	}

	public static String url(HttpServer server, String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
	}

	public static void main(String[] args) throws IOException {
		System.out.println("FileServer on port " + start(new File(args[0]), Integer.parseInt(args[1])).getAddress().getPort());
	}
}
