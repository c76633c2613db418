/*
 * Tests TargetSettings and ContentSettings without a GL view. target builds a TargetSettings from
 * single-quoted JSON and wires in the recorder, which appends every event type to events and each
 * data event's payload to eventData. Loading is partly asynchronous: image reads run in the
 * background and are applied by executeOperations or a draw pass, which drawUntilLoaded polls.
 * Blank PNGs of chosen sizes are written to the temp directory, so box heights reveal which image
 * is shown. tearDown clears the QCARutils singleton and VideoTexture's static state between tests.
 */
package com.norrelin.artrackingmobile.TargetContents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Configuration;
import android.media.MediaPlayer;

import com.norrelin.artrackingmobile.ARCommon.Object3D;
import com.norrelin.artrackingmobile.ARCommon.QCARutils;
import com.norrelin.artrackingmobile.ARTrackingMobile.AREventDelegate;
import com.norrelin.artrackingmobile.ARTrackingMobile.AREventType;
import com.norrelin.artrackingmobile.ARTrackingMobile.Quad;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class TargetContentsTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final List<AREventType> events = new ArrayList<AREventType>();
	/**
	 * Only notifyAREventWithData adds here, so index i here matches index i in events only while
	 * every event so far has been a data event.
	 */
	private final List<JSONObject> eventData = new ArrayList<JSONObject>();

	private final AREventDelegate recorder = new AREventDelegate() {
		public void notifyAREventWithContent(AREventType type, ContentSettings content) { events.add(type); }
		public void notifyAREventWithTarget(AREventType type, TargetSettings target) { events.add(type); }
		public void notifyAREventWithData(AREventType type, JSONObject data) {
			events.add(type);
			eventData.add(data);
		}
	};

	/**
	 * Positioning in target-width units: full width from the top-left corner at z 0. No height is
	 * given, so the height follows the image.
	 */
	private static final String POS = "'positioning':{'width':1,'top':0,'left':0,'z':0}";

	private TargetSettings target(String campaignId, String contents, String aspects) throws Exception {
		TargetSettings t = new TargetSettings(context, null);
		// org.json accepts single-quoted strings, which keeps the JSON readable in Java literals.
		// campaignId is spliced in unescaped.
		t.parse(new JSONObject("{'targetName':'t','campaignId':'" + campaignId + "','targetSize':{'width':100,'height':100},"
				+ "'contentSettings':[" + contents + "],'aspects':[" + aspects + "]}"));
		t.setARDelegate(recorder);
		return t;
	}

	// Drawing makes the QCARutils singleton without an activity; drop it as the AR screen does on
	// destroy, so later screens make their own.
	@After
	public void tearDown() {
		QCARutils.releaseInstance();
		VideoTexture.deInitStatic();
	}

	private File png(String name, int w, int h) throws Exception {
		// The same name overwrites the same file on each call; deleteOnExit removes it when the
		// JVM ends.
		File f = new File(System.getProperty("java.io.tmpdir"), name);
		f.deleteOnExit();
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB), "png", f);
		return f;
	}

	// Runs draw passes until the content's background read has been uploaded.
	private void drawUntilLoaded(ContentSettings cs) throws Exception {
		// Up to 500 tries of 10 ms before the assert.
		for (int i = 0; i < 500 && !cs.isContentLoaded(); i++) {
			Thread.sleep(10);
			cs.executeOperations();
		}
		assertTrue(cs.isContentLoaded());
	}

	@Test
	public void settingsParseIntoContents() throws Exception {
		TargetSettings t = target("c1",
				"{'id':'a','class':'k','loop':true," + POS + ",'shaderProperties':{'opacity':{'value':0.5}},"
				+ "'sequence':[{'content':'clip.mp4','type':'video'},{'content':'/sd/pic.v2.png','repeatX':true},{}]}", "");

		assertEquals("c1", t.getCampaignId());
		assertEquals(1, t.getNContents());
		ContentSettings cs = t.getContent(0);
		assertEquals("k", cs.getContentClass());
		// Shader properties are read back under the property name with a prop_ prefix.
		assertEquals(0.5f, cs.getShaderParams().getFloatParam("prop_opacity"), 0);
		assertEquals(3, cs.getNSettings());
		// Entry 0 has type video and reads back as data type 0. Entry 1 has no type and reads back
		// as 1. Names split at the last dot: /sd/pic.v2.png gives /sd/pic.v2 and png.
		ContentData video = cs.getContentData(0), image = cs.getContentData(1);
		assertEquals(0, video.getIDataType());
		assertEquals("clip", video.getFilename());
		assertEquals("mp4", video.getFiletype());
		assertEquals(1, image.getIDataType());
		assertEquals("/sd/pic.v2", image.getFilename());
		assertEquals("png", image.getFiletype());
		assertTrue(image.getRepeatX());
		assertFalse(image.getRepeatY());
		assertSame(cs, image.getContainer());
		assertSame(cs.getPositioning(), image.getPositioning());
		// An entry without "content" stays empty.
		assertEquals(null, cs.getContentData(2).getFilename());
	}

	@Test
	public void aspectsFollowOrientationAndFullscreen() throws Exception {
		// Four aspects. land and port depend on orientation and full on fullscreen. never has no
		// conditions, and the event counts below show it never activates.
		TargetSettings t = target("c1", "{'id':'a'," + POS + ",'sequence':[{'content':'a.png'}]}",
				"{'name':'land','conditions':['landscape'],'contentSettings':[{'id':'a','visible':false,"
				+ "'positioning':{'width':0.5,'top':0.25,'left':0.5,'z':0}}]},"
				+ "{'name':'port','conditions':['portrait'],'contentSettings':[{'id':'a','visible':true}]},"
				+ "{'name':'full','conditions':['fullscreen'],'targetSize':{'width':200,'height':50}},"
				+ "{'name':'never'}");
		ContentSettings cs = t.getContent(0);

		// Landscape activates only land: one event, and its content settings hide a and move it to
		// left 0.5.
		t.setOrientation(Configuration.ORIENTATION_LANDSCAPE);
		assertEquals(1, events.size());
		assertEquals(AREventType.AR_ASPECTACTIVATED, events.get(0));
		assertEquals("land", eventData.get(0).getString("aspectName"));
		assertFalse(cs.getVisible());
		assertEquals(0.5, cs.getContentData(0).getPositioning().getLeft(), 0);

		events.clear();
		eventData.clear();
		// Portrait deactivates land and activates port, two events in either order, and a's
		// positioning returns to left 0 from the base settings.
		t.setOrientation(Configuration.ORIENTATION_PORTRAIT);
		assertEquals(2, events.size());
		assertTrue(events.contains(AREventType.AR_ASPECTACTIVATED));
		assertTrue(events.contains(AREventType.AR_ASPECTDEACTIVATED));
		assertTrue(cs.getVisible());
		assertEquals(0, cs.getContentData(0).getPositioning().getLeft(), 0);

		// Fullscreen swaps in full's 200 × 50 target size. Turning it off restores 100 and sends
		// full's deactivation as the first event.
		t.showFullscreen(true);
		assertEquals(200, t.getCurrentTargetWidth());
		assertEquals(50, t.getCurrentTargetHeight());
		events.clear();
		eventData.clear();
		t.showFullscreen(false);
		assertEquals(100, t.getCurrentTargetWidth());
		assertEquals(AREventType.AR_ASPECTDEACTIVATED, events.get(0));
		assertEquals("full", eventData.get(0).getString("aspectName"));
	}

	@Test
	public void operationsRunAfterTheContentDraws() throws Exception {
		TargetSettings t = target("c1", "{'id':'a'," + POS + ",'sequence':[{'content':'a.png','repeatX':true}]}", "");
		ContentSettings cs = t.getContent(0);
		cs.loadContent();

		cs.scheduleOperationNameWithParams("setContentAtIndex",
				new JSONObject("{'index':0,'content':'http://h/b.jpg','callback':'cb'}"));
		cs.scheduleOperationNameWithParams("dragTexture", new JSONObject("{'deltaX':64}"));
		cs.scheduleOperationNameWithParams("noSuchOperation", new JSONObject());
		assertTrue(events.isEmpty());
		assertEquals("a", cs.getContentData(0).getFilename());

		cs.drawWithPoseAndProjection(new float[16], new float[16], new boolean[1]);
		assertEquals(AREventType.AR_CONTENTSETTED, events.get(0));
		assertEquals("http://h/b", cs.getContentData(0).getFilename());
		assertEquals("jpg", cs.getContentData(0).getFiletype());
		assertEquals(AREventType.AR_TEXTUREDRAGGED, events.get(1));
		// Worked numbers: deltaX 64 on a repeating texture gives left -64/512 = -0.125. normLeft
		// is the same offset brought into 0 to 1: 1 - 0.125 = 0.875.
		assertEquals(-0.125, eventData.get(1).getDouble("left"), 1e-6);
		assertEquals(0.875, eventData.get(1).getDouble("normLeft"), 1e-6);
		assertEquals(2, events.size());
	}

	@Test
	public void queriesSelectByIdAndClassWithinACampaign() throws Exception {
		// t1 holds a and b and t2 holds a, all of class k. A query looks only at targets of the
		// given campaign.
		TargetSettings t1 = target("c1", "{'id':'a','class':'k','sequence':[]},{'id':'b','class':'k','sequence':[]}", "");
		TargetSettings t2 = target("c2", "{'id':'a','class':'k','sequence':[]}", "");
		Vector<TargetSettings> targets = new Vector<TargetSettings>();
		ARQueryParser parser = new ARQueryParser();
		parser.setTargets(targets);
		targets.add(t1);
		targets.add(t2);

		// #a selects by id, .k by class, and a comma joins selectors. A content matched by both is
		// listed once: "#a, .k" in c1 gives 2, not 3. A null query gives an empty result.
		Vector<Querable> r = parser.parseQueryForCampaignId("#a", "c2");
		assertEquals(1, r.size());
		assertSame(t2.getContent(0), r.get(0));
		r = parser.parseQueryForCampaignId(".k", "c1");
		assertEquals(2, r.size());
		assertSame(t1.getContent(1), r.get(1));
		assertEquals(2, parser.parseQueryForCampaignId("#a, .k", "c1").size());
		assertTrue(parser.parseQueryForCampaignId("#b", "c2").isEmpty());
		assertTrue(parser.parseQueryForCampaignId(null, "c1").isEmpty());
	}

	@Test
	public void nextAndPrevStepThroughTheSequence() throws Exception {
		File dir = new File(System.getProperty("java.io.tmpdir"));
		String seq = "";
		// Sizes 20×10, 10×20 and 10×10 give box heights 50, 200 and 100 on a 100-wide target.
		int[][] sizes = {{20, 10}, {10, 20}, {10, 10}};
		for (int i = 0; i < 3; i++) {
			File f = new File(dir, "seq" + i + ".png");
			f.deleteOnExit();
			ImageIO.write(new BufferedImage(sizes[i][0], sizes[i][1], BufferedImage.TYPE_INT_ARGB), "png", f);
			seq += (i > 0 ? "," : "") + "{'content':'" + f.getAbsolutePath() + "'}";
		}
		TargetSettings t = target("c1", "{'id':'a','loop':true," + POS + ",'sequence':[" + seq + "]}", "");
		ContentSettings cs = t.getContent(0);

		// With auto height on a 100-wide target, the box height tells which image is shown.
		cs.loadContent();
		drawUntilLoaded(cs);
		assertEquals(50, cs.getBoundingBox().height(), 0.01);
		cs.loadNextContent();
		drawUntilLoaded(cs);
		assertEquals(200, cs.getBoundingBox().height(), 0.01);
		// With loop on, two steps back from index 1 wrap to index 2, the square image. One step on
		// from there wraps to 0.
		cs.loadPrevContent();
		cs.loadPrevContent();
		drawUntilLoaded(cs);
		assertEquals(100, cs.getBoundingBox().height(), 0.01);
		cs.loadNextContent();
		drawUntilLoaded(cs);
		assertEquals(50, cs.getBoundingBox().height(), 0.01);
	}

	@Test
	public void imageSequenceLoadsItsFrames() throws Exception {
		TargetSettings t = target("c1", "{'id':'a'," + POS + ",'sequence':[{'content':'splat','type':'imageSequence'}]}", "");
		// The quad EAGLView hands every target before it loads the contents.
		Object3D quad = new Object3D();
		quad.setNumVertices(4L);
		quad.setVertices(Quad.quadVertices);
		quad.setNormals(Quad.quadNormals);
		quad.setTexCoords(Quad.quadTexCoords);
		quad.setNumIndices(6);
		quad.setIndices(Quad.quadIndices);
		t.setDefaultObject3D(quad);
		ContentSettings cs = t.getContent(0);

		// The frames are read from res/drawable; with auto height the box follows their 2:1 aspect.
		cs.loadContent();
		// The frames are ready as soon as loadContent returns, unlike file images, so no draw loop
		// is needed before checking.
		assertTrue(cs.isContentLoaded());
		assertEquals(50, cs.getBoundingBox().height(), 0.01);
		// One draw per frame, through the wrap back to the first.
		for (int i = 0; i < 18; i++) {
			cs.drawWithPoseAndProjection(new float[16], new float[16], new boolean[1]);
		}
	}

	@Test
	public void aspectDryRunSeesTheContentHidden() throws Exception {
		TargetSettings t = target("c1", "{'id':'a'," + POS + ",'sequence':[{'content':'a.png'}]}",
				"{'name':'land','conditions':['landscape'],'contentSettings':[{'id':'a','visible':false}]}");
		ContentSettings cs = t.getContent(0);
		// The aspect is activated directly, with no orientation event. aspectWillChange reports a
		// pending change without applying it. mergeAspect applies it and returns true, after which
		// nothing is left to change.
		cs.getAspects().get(0).getAspect().setActive(true);

		assertTrue(cs.aspectWillChange());
		assertTrue(cs.mergeAspect());
		assertFalse(cs.getVisible());
		assertFalse(cs.aspectWillChange());
	}

	@Test
	public void steppingOnBeforeTheNextContentLoadsReleasesTheVideo() throws Exception {
		final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		// Captures each MediaPlayer made, so the first one's state can be read after stepping away
		// from the video.
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) { players.add(shadow); }
		});
		TargetSettings t = target("c1", "{'id':'a'," + POS + ",'sequence':[{'content':'clip','type':'video'},"
				+ "{'content':'a.png'},{'content':'b.png'}]}", "");
		ContentSettings cs = t.getContent(0);

		cs.loadContent();
		assertEquals(1, players.size());
		// The image read runs in the background, so the second step comes before it has loaded.
		cs.loadNextContent();
		cs.loadNextContent();
		// END is the state after release. The video's player reaches it even though the image
		// after it never finished loading.
		assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
	}

	@Test
	public void contentWithoutPositioningLoadsAndTakesAspects() throws Exception {
		File f = png("nopos.png", 20, 10);
		// No positioning key, so the content spans the target's width at the image's aspect: a 20
		// × 10 image on a 100 × 100 target gives height 50, centred at top 25.
		TargetSettings t = target("c1", "{'id':'a','sequence':[{'content':'" + f.getAbsolutePath() + "'}]}",
				"{'name':'land','conditions':['landscape'],'contentSettings':[{'id':'a','visible':false,"
				+ "'positioning':{'width':0.5,'top':0,'left':0,'z':0}}]}");
		ContentSettings cs = t.getContent(0);

		cs.loadContent();
		drawUntilLoaded(cs);
		// Drawn across the target's width at the image's aspect, centred.
		assertEquals(0, cs.getBoundingBox().left, 0.01);
		assertEquals(25, cs.getBoundingBox().top, 0.01);
		assertEquals(50, cs.getBoundingBox().height(), 0.01);

		// The landscape aspect brings its own positioning of width 0.5, and portrait restores the
		// full 100.
		t.setOrientation(Configuration.ORIENTATION_LANDSCAPE);
		assertFalse(cs.getVisible());
		assertEquals(50, cs.getBoundingBox().width(), 0.01);
		t.setOrientation(Configuration.ORIENTATION_PORTRAIT);
		assertEquals(100, cs.getBoundingBox().width(), 0.01);
	}

	@Test
	public void draggingAClampedTextureMovesWithinItsLimits() throws Exception {
		TargetSettings t = target("c1", "{'id':'a'," + POS + ",'shaderProperties':{'texcoord_scalex':{'value':0.5}},"
				+ "'sequence':[{'content':'a.png'}]}", "");
		ContentSettings cs = t.getContent(0);
		cs.loadContent();

		// Half the texture is shown: a 64 pixel drag shifts it by 64/512 of that half.
		cs.op_dragTexture(new JSONObject("{'deltaX':-64}"));
		assertEquals(0.0625, eventData.get(0).getDouble("left"), 1e-6);
		// Drags add up: -64 then +64 lands back at 0, the left edge. Without repeat the offset is
		// clamped, so the next +64 does not reach -0.0625.
		cs.op_dragTexture(new JSONObject("{'deltaX':64}"));
		assertEquals(0, eventData.get(1).getDouble("left"), 1e-6);
		// Past the left edge it stays put.
		cs.op_dragTexture(new JSONObject("{'deltaX':64}"));
		assertEquals(0, eventData.get(2).getDouble("left"), 1e-6);
	}

	@Test
	public void remoteContentWithoutATypeFailsQuietly() throws Exception {
		// Nothing listens on port 1, so each download fails and the content stays unloaded.
		TargetSettings t = target("c1", "{'id':'a','sequence':[{'content':'http://127.0.0.1:1/pic'}]},"
				+ "{'id':'b','sequence':[{'content':'http://127.0.0.1:1/pic.?v=2'}]}", "");
		// loadContents starts every content of the target. Neither URL ends in a usual file type,
		// and both must fail without throwing and stay unloaded.
		t.loadContents();
		assertFalse(t.getContent(0).isContentLoaded());
		assertFalse(t.getContent(1).isContentLoaded());
	}
}
