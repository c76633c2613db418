/*
 * Tests cloud recognition on the AR screen against a CatchoomServer that serves reference PNGs
 * from a temporary folder. The server's URL is passed as the catchoomSearchURL option. Camera, a
 * CatchoomRecognitor, is put into the AR view's _imageRecognitor field by reflection and returns a
 * generated poster as the frame's bitmap. The test runs the search cycle: a first match, no new
 * search before commitSearch, a multiple match, and a new match after actualizeResults.
 */
package it.norrelin.ar_code;

import static it.norrelin.ar_code.ARPage.ok;
import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.hardware.Sensor;

import com.norrelin.artrackingmobile.ARTrackingMobile.AROptionsProvider;
import com.norrelin.artrackingmobile.ARTrackingMobile.EAGLView;
import com.norrelin.artrackingmobile.ImageRecognitors.CatchoomRecognitor;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Random;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import servers.CatchoomServer;

/**
 * Cloud recognition on the AR screen: the "catchoomSearchURL" option points at the Catchoom stand-in
 * (servers.CatchoomServer) on loopback. The device stand-in has no camera, so the frame's image is
 * handed to the AR view's CatchoomRecognitor in place of one.
 */
@RunWith(RobolectricTestRunner.class)
public class CatchoomRecognitionTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A poster: 8 x 6 grey blocks from seed, lighter by shift, with pixel noise as a camera gives. */
	static int[] poster(int seed, int shift, int w, int h) {
		// r fixes the block pattern per seed. n has a fixed seed, so every poster of a given size
		// gets the same noise.
		Random r = new Random(seed), n = new Random(7);
		int[] block = new int[48], px = new int[w * h];
		for (int i = 0; i < 48; i++)
			block[i] = r.nextInt(256);
		for (int i = 0; i < px.length; i++) {
			// Pixel i lies at row i / w and column i % w, and its block is row * 6 / h * 8 +
			// column * 8 / w. With w 64 and h 48, i 100 is row 1, column 36, so block 0 * 8 + 4 =
			// 4. The noise is -20 to 20, and the sum is clamped to 0..255.
			int g = Math.max(0, Math.min(255, block[i / w * 6 / h * 8 + i % w * 8 / w] + shift + n.nextInt(41) - 20));
			// An opaque grey pixel, with the same value in red, green and blue.
			px[i] = 0xff000000 | g << 16 | g << 8 | g;
		}
		return px;
	}

	/**
	 * The file name without .png is the campaign id the page later receives.
	 */
	private void reference(File dir, String id, int seed, int shift) throws Exception {
		BufferedImage b = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		b.setRGB(0, 0, 64, 48, poster(seed, shift, 64, 48), 0, 64);
		ImageIO.write(b, "png", new File(dir, id + ".png"));
	}

	/** The recognizer the AR view makes, given the camera image of the frame. */
	static class Camera extends CatchoomRecognitor {
		Bitmap image;
		/**
		 * Each show flips x (4, then -4, then 4 ...), so consecutive accelerometer readings differ
		 * as if the device moved.
		 */
		float x = 4;

		Camera(ARPage p) {
			super(p.ar, (String) ((AROptionsProvider) p.app.getAR()).getAROption("catchoomSearchURL"));
		}

		@Override
		public Bitmap createBitmap(long frame) {
			return image;
		}

		/** The device moves onto the poster and a frame shows it; returns what reached the page. */
		String show(ARPage p, int seed) throws Exception {
			onSensorChanged(SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
					.setValues(new float[] { x = -x, 0, 9.81f }).setTimestamp(System.nanoTime()).build());
			image = Bitmap.createBitmap(poster(seed, 0, 640, 480), 640, 480, Bitmap.Config.ARGB_8888);
			// Polls isSearching for up to 250 rounds of 20 ms before reading what the page was
			// sent.
			recognize(1);
			for (int i = 0; i < 250 && isSearching(); i++)
				Thread.sleep(20);
			return p.sent();
		}
	}

	@Test
	public void postedFrameIsRecognizedAndReachesThePage() throws Exception {
		File refs = tmp.newFolder();
		reference(refs, "poster-one", 1, 0);
		reference(refs, "poster-two", 2, 0);
		// Seed 2 with shift 12 is a lighter copy of poster-two, so a frame of seed 2 matches both.
		reference(refs, "poster-two-reprint", 2, 12);
		CatchoomServer server = new CatchoomServer(refs);
		ARPage p = new ARPage("{\"catchoomSearchURL\":\"" + server.start(0) + "\"}");
		try {
			EAGLView v = p.arView();
			Camera camera = new Camera(p);
			// The delegate and options provider are set as the AR view would set them on its own
			// recognizer.
			camera.setDelegate(v);
			camera.setOptionsProvider((AROptionsProvider) p.app.getAR());
			Field f = EAGLView.class.getDeclaredField("_imageRecognitor");
			f.setAccessible(true);
			f.set(v, camera);

			// Enabling target search must reach the swapped-in recognizer.
			assertTrue(ok(p.call("setTargetSearchEnabled", "{\"enabled\":true}")));
			assertTrue(camera.getEnabled());
			String js = camera.show(p, 1);
			assertTrue(js, js.contains("{\"type\":\"campaignRecognized\",\"data\":{\"campaignId\":\"poster-one\",\"score\":"));
			// no new search until the page has taken the results
			assertFalse(camera.show(p, 2).contains("campaignRecognized"));
			// Committing the search allows the next recognition.
			assertTrue(ok(p.call("commitSearch", "{}")));
			js = camera.show(p, 2);
			assertTrue(js, js.contains("{\"type\":\"campaignRecognizedMulti\",\"data\":{\"multipleData\":[{\"campaignId\":\"poster-two\",\"score\":"));
			assertTrue(js.contains("{\"campaignId\":\"poster-two-reprint\",\"score\":"));
			// After actualizeResults, a frame of poster one is recognized again.
			assertTrue(ok(p.call("actualizeResults", "{\"ids\":[\"poster-two\"]}")));
			assertTrue(camera.show(p, 1).contains("\"campaignId\":\"poster-one\""));
		} finally {
			// Stops the server even when an assertion fails.
			server.stop();
		}
	}
}
