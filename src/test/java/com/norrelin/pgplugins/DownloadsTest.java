/*
 * Serves a temp folder over HTTP and checks the plugins that download into app storage:
 * SmoothDownloader for one file, PlanDownloader for queued plans of texts, images and videos, and
 * EMailSend for mail attachments. Each test gets a fresh activity, a site holding a 10-byte a.txt
 * and a 3000-byte b.jpg, and a running server that is stopped after the test. The plan tests read
 * the stream of events PlanDownloader keeps sending to one callback id, told apart by their "type"
 * field.
 */
package com.norrelin.pgplugins;

import static com.draderen.ccmalfaandroid.AppRun.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.draderen.ccmalfaandroid.AppRun;
import com.norrelin.utils.AppStoragePath;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CordovaActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import servers.FileServer;

/** The plugins that fetch files from web servers (the stand-in file server here). */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
	private CordovaActivity a;
	/**
	 * Root of app storage, against which every dst and localFile path is resolved.
	 */
	private File storage;
	private File site;
	private HttpServer server;

	@Before
	public void start() throws Exception {
		a = AppRun.start();
		storage = new File(AppStoragePath.appStoragePath);
		site = Files.createTempDirectory("site").toFile();
		Files.write(new File(site, "a.txt").toPath(), "first file".getBytes());
		Files.write(new File(site, "b.jpg").toPath(), new byte[3000]);
		// Tests build every URL through FileServer.url, so no port is written into them.
		server = FileServer.start(site, 0);
	}

	@After
	public void stop() {
		// A zero delay stops the server at once, without waiting for open exchanges.
		server.stop(0);
	}

	@Test
	public void smoothDownloaderSendsThePathWhenDone() throws Exception {
		// localFile is relative to app storage; the success message carries the resulting full
		// path.
		String js = call(a, "SmoothDownloader", "get", "[{\"url\":\"" + FileServer.url(server, "a.txt") + "\",\"localFile\":\"s/a.txt\"}]");
		js += AppRun.until(a, "callbackSuccess", 250);
		File file = new File(storage, "s/a.txt");
		// The path is quoted with the same JSON library, so any escaping of its slashes matches.
		assertTrue(js, js.contains("callbackSuccess('SmoothDownloader") && js.contains("\"message\":" + org.json.JSONObject.quote(file.getPath())));
		assertEquals("first file", new String(Files.readAllBytes(file.toPath())));
	}

	@Test
	public void planDownloaderFetchesThePlan() throws Exception {
		String plan = "{\"plan\":{\"shasum\":\"p1\",\"texts\":[{\"src\":\"" + FileServer.url(server, "a.txt") + "\",\"dst\":\"plan/a.txt\"}],"
				+ "\"images\":[{\"src\":\"" + FileServer.url(server, "b.jpg") + "\",\"dst\":\"plan/b.jpg\"}]}}";
		AppRun.exec(a, "PlanDownloader", "download", "plan1", "[" + plan + "]");
		String js = AppRun.until(a, "\"type\":4", 250);
		// The first answer is type -1 with keep-callback true, so the later events arrive on the
		// same plan1 callback.
		assertTrue(js, js.contains("'plan1',true,1,[{\"type\":-1}],true"));
		assertTrue(js.contains("\"type\":1"));
		assertTrue(js.contains("\"progress\":1,\"message\":\"plan\\/"));
		// The size is the sum over the plan's files: 10 bytes of a.txt plus 3000 of b.jpg gives
		// 3010.
		assertTrue(js.contains("{\"data\":{\"size\":3010},\"type\":4}"));
		assertEquals(3000, new File(storage, "plan/b.jpg").length());
		// an unreachable server: error event
		AppRun.exec(a, "PlanDownloader", "download", "plan2", "[{\"plan\":{\"shasum\":\"p2\",\"texts\":[{\"src\":\"http://127.0.0.1:9/x\",\"dst\":\"plan/x\"}]}}]");
		// A file that can't be fetched gives a type-0 event naming its dst.
		assertTrue(AppRun.until(a, "\"type\":0", 250).contains("\"dst\":\"plan\\/x\""));
		// pause is answered with Cordova's generic error status 9.
		assertTrue(call(a, "PlanDownloader", "pause", "[]").contains(",false,9,"));
	}

	@Test
	public void planDownloaderGoesOnAfterAFailedOrEmptyPlan() throws Exception {
		// one of two files fails: the plan ends, the next one starts
		String bad = "{\"src\":\"http://127.0.0.1:9/x\",\"dst\":\"plan/x\"}";
		AppRun.exec(a, "PlanDownloader", "download", "plan1", "[{\"plan\":{\"shasum\":\"p1\",\"texts\":[" + bad + "," + bad + "]}}]");
		// A failing file ends plan1 with a type-0 event, which is what lets the plans queued after
		// it run.
		assertTrue(AppRun.until(a, "\"type\":0", 250).contains("'plan1'"));
		// a plan whose files are all complete, then one with no files
		AppRun.exec(a, "PlanDownloader", "download", "plan2", "[{\"plan\":{\"shasum\":\"p2\",\"texts\":[{\"src\":\"" + FileServer.url(server, "a.txt") + "\",\"dst\":\"plan/a.txt\",\"complete\":true}]}}]");
		AppRun.exec(a, "PlanDownloader", "download", "plan3", "[{\"plan\":{\"shasum\":\"p3\"}}]");
		// Waits for plan3's end, which comes after plan2's, so both results are in the gathered
		// JS.
		String js = AppRun.until(a, "'plan3',{\"status\":1,\"message\":{\"data\":{\"size\":0},\"type\":4}", 250);
		// Files marked complete are skipped, so plan2 ends with size 0 just like the file-less
		// plan3.
		assertTrue(js, js.contains("'plan2',{\"status\":1,\"message\":{\"data\":{\"size\":0},\"type\":4}"));
		assertTrue(js, js.contains("'plan3',{\"status\":1,\"message\":{\"data\":{\"size\":0},\"type\":4}"));
	}

	@Test
	public void planDownloaderCountsAFileOfUnknownLength() throws Exception {
		server.createContext("/chunked", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				// A length of 0 makes HttpServer send the body chunked with no Content-Length, so
				// the downloader must count the bytes itself.
				ex.sendResponseHeaders(200, 0);
				OutputStream out = ex.getResponseBody();
				out.write(new byte[3000]);
				out.close();
			}
		});
		AppRun.exec(a, "PlanDownloader", "download", "plan1", "[{\"plan\":{\"shasum\":\"p1\",\"videos\":[{\"src\":\"" + FileServer.url(server, "chunked") + "\",\"dst\":\"plan/c.mp4\"}]}}]");
		String js = AppRun.until(a, "\"type\":4", 250);
		// All 3000 bytes are counted although no length was announced, and no progress value is
		// negative.
		assertTrue(js, js.contains("{\"data\":{\"size\":3000},\"type\":4}"));
		assertFalse(js, js.contains("\"progress\":-"));
		assertEquals(3000, new File(storage, "plan/c.mp4").length());
	}

	@Test
	public void planDownloaderStopsACutOffFile() throws Exception {
		final CountDownLatch rest = new CountDownLatch(1);
		server.createContext("/slow", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				// 20000 bytes are announced but only 10000 are sent before the handler blocks on
				// the latch, which leaves the download cut off mid-file.
				ex.sendResponseHeaders(200, 20000);
				OutputStream out = ex.getResponseBody();
				out.write(new byte[10000]);
				out.flush();
				try {
					// Waits at most five seconds, so the handler thread ends even if the latch is
					// never released.
					rest.await(5, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
				}
				out.write(new byte[10000]);
				out.close();
			}
		});
		AppRun.exec(a, "PlanDownloader", "download", "plan1", "[{\"plan\":{\"shasum\":\"p1\",\"videos\":[{\"src\":\"" + FileServer.url(server, "slow") + "\",\"dst\":\"plan/v.mp4\"}]}}]");
		// A type-2 progress event for v.mp4 shows that the file is partly read before it is
		// stopped.
		String progress = AppRun.until(a, "\"type\":2", 250);
		assertTrue(progress, progress.contains("\"message\":\"plan\\/v.mp4\""));
		// Counted while the download is still running, for comparison after stopAll.
		int consumers = consumerThreads();
		String js = call(a, "PlanDownloader", "stopAll", "[]");
		// Releasing the latch lets the handler send the rest and close, so the blocked read can
		// return.
		rest.countDown();
		js += AppRun.until(a, "\"type\":4", 250);
		// stopAll ends the plan with a type-3 event and no type-4 completion.
		assertTrue(js, js.contains("'plan1',{\"status\":1,\"message\":{\"type\":3}"));
		assertFalse(js.contains("\"type\":4"));
		// the stopped consumers end, the cut-off one too; six new ones take their place
		assertEquals(consumers, consumerThreads());
	}

	/**
	 * Counts live threads of the nested PlanConsumer class by the end of their binary class name.
	 */
	private static int consumerThreads() {
		int n = 0;
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getClass().getName().endsWith("PlanDownloader$PlanConsumer"))
				n++;
		return n;
	}

	@Test
	public void eMailSendFetchesAttachmentsThenOpensTheMail() throws Exception {
		String options = "{\"extras\":{\"android.content.Intent.EXTRA_SUBJECT\":\"Trip\",\"android.content.Intent.EXTRA_EMAIL\":\"a@b.example\","
				+ "\"android.content.Intent.EXTRA_TEXT\":\"<b>Rome</b>\",\"Intent.EXTRA_STREAM\":[\"" + FileServer.url(server, "b.jpg") + "?v=2\"]}}";
		// send answers OK with the attachment already saved and the mail intent already started.
		assertTrue(call(a, "EMailSend", "send", "[" + options + "]").contains(",true,1,"));
		Intent mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("Trip", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// A single address string arrives as a one-element array.
		assertEquals("a@b.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		// The HTML body comes back as styled text whose plain string has no tags.
		assertEquals("Rome", mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
		File attachment = new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		// Attachments are saved under temp in app storage, named after the URL path.
		assertEquals(new File(storage, "temp/b.jpg"), attachment);
		assertEquals(3000, attachment.length());
		// Missing options give the JSON-error status 8.
		assertTrue(call(a, "EMailSend", "send", "[]").contains(",false,8,"));
	}

	@Test
	public void eMailSendAttachesEveryFileAndTakesNoBody() throws Exception {
		String options = "{\"extras\":{\"android.content.Intent.EXTRA_SUBJECT\":\"Trip\",\"Intent.EXTRA_STREAM\":[\""
				+ FileServer.url(server, "a.txt") + "\",\"" + FileServer.url(server, "b.jpg") + "\"]}}";
		assertTrue(call(a, "EMailSend", "send", "[" + options + "]").contains(",true,1,"));
		Intent mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// Two attachments switch the intent to ACTION_SEND_MULTIPLE, with the Uris listed in the
		// order given.
		assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
		// With no body in the options, no EXTRA_TEXT is put at all.
		assertFalse(mail.hasExtra(Intent.EXTRA_TEXT));
		ArrayList<Uri> files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(2, files.size());
		assertEquals(new File(storage, "temp/a.txt"), new File(files.get(0).getPath()));
		assertEquals(new File(storage, "temp/b.jpg"), new File(files.get(1).getPath()));
	}
}
