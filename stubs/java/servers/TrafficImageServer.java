package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;

/**
 * Stand-in for the traffic-image server that ImageHttpRetrieve posts to (https://images.example/get_image.php).
 * HTTPS on 127.0.0.1:443 with the run's key store (javax.net.ssl.keyStore); the run's hosts file
 * (jdk.net.hosts.file) points images.example here. Takes the form fields user, pwd, dev, city, num
 * and answers with the camera image <city>/<num>.jpg from its folder; 400 if a field is missing,
 * 404 if there is no such image. Run alone (port 443: as root):
 * java @stubs/servers/run.args stubs/java/servers/TrafficImageServer.java stubs/servers/cameras
 */
public class TrafficImageServer {

	public static HttpsServer start(final File images) throws IOException, NoSuchAlgorithmException {
		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		server.createContext("/get_image.php", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				Map<String, String> form = new HashMap<String, String>();
				for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
					int eq = pair.indexOf('=');
					if (eq > 0)
						form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
				File image = new File(images, form.get("city") + "/" + form.get("num") + ".jpg");
				int status = 200;
				for (String field : new String[] { "user", "pwd", "dev", "city", "num" })
					if (!form.containsKey(field))
						status = 400;
				if (status == 200 && !image.isFile())
					status = 404;
				ex.sendResponseHeaders(status, status == 200 ? image.length() : -1);
				OutputStream out = ex.getResponseBody();
				if (status == 200)
					Files.copy(image.toPath(), out);
				out.close();
			}
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws Exception {
		start(new File(args[0]));
		System.out.println("TrafficImageServer on https://images.example/get_image.php");
	}
}
