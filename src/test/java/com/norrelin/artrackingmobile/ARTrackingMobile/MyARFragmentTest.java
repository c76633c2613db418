/*
 * Tests MyARFragment and its EAGLView inside a plain FragmentActivity, driving the render loop by
 * hand. Targets and operations handed to the fragment take effect on the next onDrawFrame, which
 * push and operation call right away. The delegate records finishedInit and data events as strings
 * in events. Private EAGLView state (targets, currentTarget, goFullscreen, the recognizers) is
 * read by reflection. setUp waits for QCARutils' init to fail and show its dialog, so every test
 * starts from the same settled state; tearDown takes the activity through pause, stop and destroy.
 */
package com.norrelin.artrackingmobile.ARTrackingMobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.norrelin.artrackingmobile.ARCommon.QCARutils;
import com.norrelin.artrackingmobile.TargetContents.TargetSettings;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/**
 * The AR fragment as the app hosts it. The licence is refused, so QCARutils ends in its error
 * state; frames are run by calling the renderer directly.
 */
@RunWith(RobolectricTestRunner.class)
public class MyARFragmentTest {

	private ActivityController<FragmentActivity> controller;
	private MyARFragment fragment;
	private EAGLView view;
	/**
	 * Data events are stored as "TYPE data", for example AR_TARGETCHANGED {} for an empty
	 * JSONObject, so whole lists can be compared as strings.
	 */
	private List<String> events = new ArrayList<String>();

	@Before
	public void setUp() throws Exception {
		// a key (ARCodeActivity in other tests sets the app-wide one to the page's, often none)
		QCARutils.QCARLicense = "YOUR_QCAR_LICENSE_KEY";
		controller = Robolectric.buildActivity(FragmentActivity.class).setup();
		fragment = new MyARFragment();
		fragment.setARTrackingMobileDelegate(new ARTrackingMobileDelegate() {
			public void mainViewDidLoad(MyARActivity theActivity) {}
			public void mainViewDidLoad(MyARFragment theFragment) {}
			public void finishedInit() { events.add("finishedInit"); }
			public void controllerFinished() {}
			public void notifyAREventWithContentId(AREventType theEvent, String contentId) {}
			public void notifyAREventWithData(AREventType theEvent, JSONObject data) {
				events.add(theEvent + " " + data);
			}
		});
		// commitNow adds the fragment synchronously, so its view exists when getARView is read
		// next.
		controller.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		view = fragment.getARView();
		// The GL surface callbacks are called directly, with null GL objects and a 480 × 800
		// surface, because no GL thread runs here.
		view.onSurfaceCreated(null, null);
		view.onSurfaceChanged(null, 480, 800);
		// Init runs on a worker thread; its error dialog is posted to the UI thread.
		for (int i = 0; i < 500 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
			// Up to 500 tries of 10 ms, about 5 s in all.
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@After
	public void tearDown() {
		controller.pause().stop().destroy();
	}

	private static JSONObject target(String name, String campaignId) throws Exception {
		// The smallest settings a target takes here: a name, a campaign id and an empty
		// contentSettings list. put returns the object, so callers can chain further keys.
		return new JSONObject().put("targetName", name).put("campaignId", campaignId).put("contentSettings", new JSONArray());
	}

	private void push(String name, String campaignId) throws Exception {
		fragment.addTargetNameAtPathWithTargetSettings(name, null, target(name, campaignId));
		// One frame applies the queued addition, so the target is in targets by the time push
		// returns.
		view.onDrawFrame(null);
	}

	// A target with one image content; a missing file still loads, as a blank texture.
	private void pushWithImage(String name, String campaignId) throws Exception {
		fragment.addTargetNameAtPathWithTargetSettings(name, null, target(name, campaignId).put("contentSettings",
				new JSONArray("[{'id':'a','positioning':{'width':1,'top':0,'left':0,'z':0},'sequence':[{'content':'a.png'}]}]")));
		view.onDrawFrame(null);
	}

	// Runs the content's draw-thread operations until its image has been read.
	private static void load(TargetSettings t) throws Exception {
		// executeOperations is what a draw pass would call. Looping gives the background read up
		// to about 5 s before the assert.
		for (int i = 0; i < 500 && !t.areContentsLoaded(); i++) {
			Thread.sleep(10);
			t.getContent(0).executeOperations();
		}
		assertTrue(t.areContentsLoaded());
	}

	private String current() throws Exception {
		// currentTarget is an index into targets and is -1 when no target is current, so this only
		// works while one is set.
		return targets().get((Integer) field("currentTarget")).getName();
	}

	private void operation(String opName, JSONObject params) {
		// The query and the campaign id are both null. The frame after it runs the operation on
		// the view.
		fragment.executeOperationOnQueryWithParamsForCampaignId(opName, null, params, null);
		view.onDrawFrame(null);
	}

	private Object field(String name) throws Exception {
		Field f = EAGLView.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(view);
	}

	@SuppressWarnings("unchecked")
	private Vector<TargetSettings> targets() throws Exception {
		return (Vector<TargetSettings>) field("targets");
	}

	@Test
	public void licenceRefusedEndsInErrorDialog() {
		QCARutils qUtils = QCARutils.getInstance();
		// A refused licence leaves QCARutils in APPSTATUS_ERROR with a negative error code, and
		// the delegate never hears finishedInit.
		assertEquals(QCARutils.status.APPSTATUS_ERROR, qUtils.getAppStatus());
		assertTrue(qUtils.getErrorCode() < 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Application initialisation failed.", shadowOf(dialog).getMessage());
		assertFalse(events.contains("finishedInit"));
	}

	@Test
	public void sameNameKeepsSameCampaignAndReplacesOther() throws Exception {
		// Same name and same campaign keep the stored object. Same name with another campaign
		// replaces it, and the list still holds one entry.
		push("t1", "c1");
		TargetSettings first = targets().get(0);
		push("t1", "c1");
		assertSame(first, targets().get(0));
		push("t1", "c2");
		assertEquals(1, targets().size());
		assertNotSame(first, targets().get(0));
		assertEquals("c2", targets().get(0).getCampaignId());
	}

	@Test
	public void removeTargetMatchesNameAndCampaign() throws Exception {
		push("t1", "c1");
		push("t2", "c2");
		view.setCurrentTargetByName("t1");
		events.clear();
		// Name t1 with campaign c2 matches nothing, so both targets stay. Campaign c2 alone
		// removes t2. t1 with c1 then empties the list. Across the three removals exactly one
		// AR_TARGETCHANGED is recorded.
		operation("removeTarget", new JSONObject().put("name", "t1").put("campaignId", "c2"));
		assertEquals(2, targets().size());
		operation("removeTarget", new JSONObject().put("campaignId", "c2"));
		assertEquals(1, targets().size());
		assertEquals("t1", targets().get(0).getName());
		operation("removeTarget", new JSONObject().put("name", "t1").put("campaignId", "c1"));
		assertTrue(targets().isEmpty());
		assertEquals("[AR_TARGETCHANGED {}]", events.toString());
		// An unknown operation name; the test only requires that it does not throw.
		operation("noSuchOperation", new JSONObject());
	}

	@Test
	public void removingTargetsKeepsTheCurrentOneAndUnloadsIt() throws Exception {
		// Four targets, t1 to t4 at indices 0 to 3, each with one image content.
		for (int i = 1; i <= 4; i++)
			pushWithImage("t" + i, "c" + i);
		TargetSettings t3 = targets().get(2), t4 = targets().get(3);
		view.setCurrentTargetByName("t4");
		load(t4);
		// targets stored before the current one
		operation("removeTarget", new JSONObject().put("name", "t1").put("campaignId", "c1"));
		assertEquals("t4", current());
		// unloadTarget by name alone also removes t2. Removing entries stored before t4 moves it
		// down the list, so currentTarget has to follow for current() to still read t4.
		operation("unloadTarget", new JSONObject().put("name", "t2"));
		assertEquals("t4", current());
		// the current one
		operation("removeTarget", new JSONObject().put("name", "t4").put("campaignId", "c4"));
		assertFalse(t4.areContentsLoaded());
		view.setCurrentTargetByName("t3");
		load(t3);
		// Takes no parameters and removes t3, the only target left, so the list ends empty.
		operation("unloadCurrentTarget", new JSONObject());
		assertFalse(t3.areContentsLoaded());
		assertTrue(targets().isEmpty());
	}

	@Test
	public void replacingTheCurrentTargetUnloadsTheOldOne() throws Exception {
		pushWithImage("t1", "c1");
		TargetSettings old = targets().get(0);
		view.setCurrentTargetByName("t1");
		load(old);
		// Same name with a new campaign: because the old target was current, replacing it must
		// unload its contents.
		pushWithImage("t1", "c2");
		assertFalse(old.areContentsLoaded());
		load(targets().get(0));
		assertEquals("c2", targets().get(0).getCampaignId());
	}

	@Test
	public void destroyStopsTheRecognizersSensorReadings() throws Exception {
		ShadowSensorManager sensors = shadowOf((SensorManager) view.getContext().getApplicationContext().getSystemService(Context.SENSOR_SERVICE));
		// The sensor manager of the view's application context, given an accelerometer before the
		// recognizers are made so that they have one to listen to.
		sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		// as the first frames without a trackable make them
		for (String init : new String[] {"initImageRecognitor", "initCodeRecognitor"}) {
			// The private init methods are called by reflection, since no trackable is shown here
			// to trigger them.
			Method m = EAGLView.class.getDeclaredMethod(init);
			m.setAccessible(true);
			m.invoke(view);
		}
		String[] names = {"_imageRecognitor", "_codeRecognitor", "_cloudRecognitor"};
		// _cloudRecognitor is not made by the calls above, yet it must be listening as well.
		for (String name : names)
			assertTrue(name, sensors.hasListener((SensorEventListener) field(name)));
		// Removing the fragment alone must unregister all three listeners.
		controller.get().getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
		for (String name : names)
			assertFalse(name, sensors.hasListener((SensorEventListener) field(name)));
	}

	@Test
	public void deactivateTargetDropsCurrentAndFullscreen() throws Exception {
		push("t1", "c1");
		view.setCurrentTargetByName("t1");
		// showFullscreen sets goFullscreen. Deactivating the current target resets it and sets
		// currentTarget to -1, but keeps the target stored.
		operation("showFullscreen", new JSONObject().put("fullscreen", true));
		assertEquals(true, field("goFullscreen"));
		operation("deactivateTarget", new JSONObject().put("name", "t1"));
		assertEquals(false, field("goFullscreen"));
		assertEquals(-1, field("currentTarget"));
		assertEquals(1, targets().size());
	}

	@Test
	public void unloadTargetDropsItsDataSet() throws Exception {
		QCARutils qUtils = QCARutils.getInstance();
		// With a path, the target also gets a data set in QCARutils, which unloadTarget must drop
		// along with the target.
		fragment.addTargetNameAtPathWithTargetSettings("t1", "t1.xml", target("t1", "c1").put("path", "t1.xml"));
		view.onDrawFrame(null);
		assertEquals("t1", qUtils.getTargetsList().get(0).getName());
		operation("unloadTarget", new JSONObject().put("name", "t1"));
		assertTrue(targets().isEmpty());
		assertTrue(qUtils.getTargetsList().isEmpty());
	}

	@Test
	public void shakeIsReportedAsDeviceShake() {
		ShadowSensorManager sensors = shadowOf((SensorManager) controller.get().getSystemService(Context.SENSOR_SERVICE));
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		sensors.addSensor(accelerometer);
		// Pause then resume, so listeners registered on resume find the accelerometer that was
		// just added.
		controller.pause().resume();
		events.clear();
		float g = SensorManager.GRAVITY_EARTH;
		// One g straight down, as for a device at rest, reports nothing. A reading of 3 g sideways
		// on top of gravity is reported as exactly one AR_DEVICE_SHAKE with empty data.
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {0, 0, g}).build());
		assertTrue(events.isEmpty());
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {3 * g, 0, g}).build());
		assertEquals("[AR_DEVICE_SHAKE {}]", events.toString());
	}
}
