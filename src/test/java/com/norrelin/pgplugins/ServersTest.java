/*
 * Runs the plugins that talk HTTP to back-ends against local servers: JeepTravelPlugin posts a
 * trip with a file, and ImageHttpRetrieve fetches a city camera image into app storage. Each test
 * gets a fresh activity and an empty temp folder, where TravelServer stores uploads and
 * TrafficImageServer looks up images by city and number.
 */
package com.norrelin.pgplugins;

import static com.draderen.ccmalfaandroid.AppRun.call;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import com.draderen.ccmalfaandroid.AppRun;
import com.norrelin.utils.AppStoragePath;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;

import org.apache.cordova.CordovaActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import servers.TrafficImageServer;
import servers.TravelServer;

/** The plugins that post to their back-ends (the stand-ins in stubs/java/servers here). */
@RunWith(RobolectricTestRunner.class)
public class ServersTest {
	private CordovaActivity a;
	private File dir;

	@Before
	public void start() throws Exception {
		a = AppRun.start();
		dir = Files.createTempDirectory("server").toFile();
	}

	@Test
	public void jeepTravelUploadsTheTrip() throws Exception {
		File photo = new File(AppStoragePath.appStoragePath, "trip.jpg");
		Files.write(photo.toPath(), new byte[] { 1, 2, 3 });
		HttpServer server = TravelServer.start(dir, 0);
		// The URL is built from the port the server is actually bound to.
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/trips";
		String js = call(a, "JeepTravelPlugin", "update", "[{\"url\":\"" + url + "\",\"access_token\":\"t0k\",\"type\":\"trip\",\"data\":{\"trip[name]\":\"Etna\",\"trip[file]\":\"" + photo + "\"}}]");
		// Stopped before the asserts, since the call has already returned its answer.
		server.stop(0);
		// The server's JSON reply is embedded as an escaped string under data, hence the escaped
		// quotes in the checks below.
		assertTrue(js, js.contains(",true,1,[{\"jqXHR\":{\"status\":200},\"textStatus\":\"OK\",\"data\":"));
		assertTrue(js.contains("\\\"access_token\\\":\\\"t0k\\\""));
		// The name field is echoed with a trailing CRLF, as the server parsed the multipart part.
		assertTrue(js.contains("\\\"trip[name]\\\":\\\"Etna\\\\r\\\\n\\\""));
		// The file part is reported by its base name and length, 3 bytes.
		assertTrue(js.contains("\\\"trip[file]\\\":{\\\"file\\\":\\\"trip.jpg\\\",\\\"size\\\":3}"));
		assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(new File(dir, "trip.jpg").toPath()));
		// the server gone; no options
		assertTrue(call(a, "JeepTravelPlugin", "update", "[{\"url\":\"" + url + "\",\"data\":{}}]").contains(",false,9,"));
		assertTrue(call(a, "JeepTravelPlugin", "update", "[]").contains(",false,9,"));
	}

	@Test
	public void imageHttpRetrieveFetchesTheCameraImage() throws Exception {
		String form = "[{\"user\":\"app\",\"pwd\":\"secret\",\"dev\":\"android\",\"city\":\"roma\",\"num\":\"7\"}]";
		// Before the server runs, the fetch fails with 9.
		assertTrue(call(a, "ImageHttpRetrieve", "retrieve", form).contains(",false,9,"));
		new File(dir, "roma").mkdirs();
		Files.write(new File(dir, "roma/7.jpg").toPath(), new byte[] { 9, 8, 7 });
		HttpServer server = TrafficImageServer.start(dir);
		try {
			File image = new File(AppStoragePath.appStoragePath, "tempCityTraffic.jpg");
			// The image is saved as tempCityTraffic.jpg in app storage, and that path is the
			// answer.
			assertTrue(call(a, "ImageHttpRetrieve", "retrieve", form).contains(",true,1,[" + org.json.JSONObject.quote(image.getPath()) + "]"));
			assertArrayEquals(new byte[] { 9, 8, 7 }, Files.readAllBytes(image.toPath()));
			// Changing num to 8 asks for roma/8.jpg, which the folder lacks.
			assertTrue(call(a, "ImageHttpRetrieve", "retrieve", form.replace("7", "8")).contains(",false,9,"));
			// Options without city and number also fail with 9.
			assertTrue(call(a, "ImageHttpRetrieve", "retrieve", "[{\"user\":\"app\"}]").contains(",false,9,"));
			assertTrue(call(a, "ImageHttpRetrieve", "fetch", form).contains(",false,7,"));
		} finally {
			// Stopped in finally, so a failed assertion doesn't leave the server bound.
			server.stop(0);
		}
	}
}
