/*
 * Stand-in for the Catchoom cloud recognition server that CatchoomRecognitor posts to (the
 * "catchoomSearchURL" AR option). It serves on loopback only: a POST of a JPEG is compared with
 * the reference images of a folder (a file's name without extension is its id) and answered
 * [{"id":"...","score":N}], best first, with every reference scoring at least MIN_SCORE.
 * Comparison: both images are reduced to SIDE x SIDE cells of mean grey level; the score is
 * 100 less the mean cell difference in percent of half the grey range, never below 0.
 * Run alone: java stubs/java/servers/CatchoomServer.java <folder> [port]
 */
package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

public class CatchoomServer {
	static final int SIDE = 16;
	static final int MIN_SCORE = 60;

	private final File folder;
	private HttpServer server;

	public CatchoomServer(File folder) {
		this.folder = folder;
	}

	/** Starts on 127.0.0.1 at port (0 takes a free one) and returns the search URL. */
	public String start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				answer(ex);
			}
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/search";
	}

	public void stop() {
		server.stop(0);
	}

	private void answer(HttpExchange ex) throws IOException {
		BufferedImage posted = ex.getRequestMethod().equals("POST") ? ImageIO.read(ex.getRequestBody()) : null;
		String body = posted == null ? "[]" : search(posted);
		System.out.println("CatchoomServer: " + ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + body);
		byte[] out = body.getBytes("UTF-8");
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(posted == null ? 400 : 200, out.length);
		OutputStream os = ex.getResponseBody();
		os.write(out);
		os.close();
	}

	/** The references that match the image, best first, as the server's JSON answer. */
	String search(BufferedImage image) throws IOException {
		double[] probe = cells(image);
		List<Object[]> hits = new ArrayList<Object[]>();
		File[] files = folder.listFiles();
		Arrays.sort(files);
		for (File f : files) {
			BufferedImage ref = f.isFile() ? ImageIO.read(f) : null;
			if (ref == null)
				continue;
			double[] c = cells(ref);
			double diff = 0;
			for (int i = 0; i < c.length; i++)
				diff += Math.abs(c[i] - probe[i]);
			int score = (int) Math.max(0, Math.round(100 - diff / c.length * 100 / 128));
			if (score >= MIN_SCORE)
				hits.add(new Object[] { f.getName().replaceFirst("\\.[^.]*$", ""), score });
		}
		hits.sort((a, b) -> (Integer) b[1] - (Integer) a[1]);
		StringBuilder sb = new StringBuilder("[");
		for (Object[] h : hits) {
			if (sb.length() > 1)
				sb.append(',');
			sb.append("{\"id\":\"").append(((String) h[0]).replace("\\", "\\\\").replace("\"", "\\\"")).append("\",\"score\":").append(h[1]).append('}');
		}
		return sb.append(']').toString();
	}

	/** Mean grey level of each of SIDE x SIDE cells. */
	static double[] cells(BufferedImage img) {
		double[] sum = new double[SIDE * SIDE];
		int[] n = new int[SIDE * SIDE];
		int w = img.getWidth(), h = img.getHeight();
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int rgb = img.getRGB(x, y);
				int c = (y * SIDE / h) * SIDE + x * SIDE / w;
				sum[c] += ((rgb >> 16 & 255) * 299 + (rgb >> 8 & 255) * 587 + (rgb & 255) * 114) / 1000.0;
				n[c]++;
			}
		}
		for (int i = 0; i < sum.length; i++)
			sum[i] /= Math.max(1, n[i]);
		return sum;
	}

	public static void main(String[] args) throws IOException {
		CatchoomServer s = new CatchoomServer(new File(args[0]));
		System.out.println("catchoomSearchURL: " + s.start(args.length > 1 ? Integer.parseInt(args[1]) : 0));
	}
}
