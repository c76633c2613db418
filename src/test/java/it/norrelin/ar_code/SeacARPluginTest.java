/*
 * Each test starts from a new ARPage built from "{}" and drives it through call, through answer
 * for replies to the page's requests, or through the AR fragment and view directly. What the page
 * receives is checked with ok, failed or substring matches on sent(). Each answer is handed the
 * script returned by the step before, so the localization replies are chained: messages first,
 * then the preferred language. Several tests end the AR activity with callActivityOnDestroy and
 * then check what still reaches the page.
 */
package it.norrelin.ar_code;

import static it.norrelin.ar_code.ARPage.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.draderen.ccmalfaandroid.AppRun;
import com.norrelin.artrackingmobile.ARTrackingMobile.AREventType;
import com.norrelin.artrackingmobile.ARTrackingMobile.EAGLView;
import com.norrelin.artrackingmobile.ARTrackingMobile.MyARFragment;
import com.norrelin.artrackingmobile.TargetContents.TargetSettings;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Vector;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import servers.FileServer;

/**
 * SeacARPlugin's actions as the page calls them, the AR events sent back on the listener, and
 * DialoguePlugin's answers to the requests of the AR screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SeacARPluginTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void arEventsReachTheListener() throws Exception {
		ARPage p = new ARPage("{}");
		assertTrue(p.listening.contains("[{\"type\":\"inited\"}],true)"));
		// Scan events are raised both on the fragment and on its tracking delegate, so both routes
		// to the listener are covered.
		MyARFragment scan = (MyARFragment) p.app.getAR();
		// Every AREventType is sent both ways, once with data {"n": name} and once with content id
		// "c7". The two lists below split the types by the form in which the page must receive
		// them.
		for (AREventType t : AREventType.values()) {
			scan.notifyAREventWithData(t, new JSONObject().put("n", t.name()));
			scan.getARTrackingMobileDelegate().notifyAREventWithContentId(t, "c7");
		}
		String js = p.sent();
		// These types must arrive with the data they were raised with. The match stops at the "n"
		// key, so the name value itself is not compared.
		for (String type : ("targetChanged trackingLost trackingFound campaignRecognized contentCompleted contentTouchMove contentSet campaignRecognizedMulti "
				+ "framechanged fullscreenchanged texturedragged aspectactivated aspectdeactivated").split(" "))
			assertTrue(type, js.contains("{\"type\":\"" + type + "\",\"data\":{\"n\":"));
		// The touch gesture types must arrive carrying only the content id given to the delegate.
		for (String type : "contentTap contentDoubleTap contentSwipeLeft contentSwipeRight contentSwipeUp contentSwipeDown".split(" "))
			assertTrue(type, js.contains("{\"type\":\"" + type + "\",\"data\":{\"contentId\":\"c7\"}}"));

		// Destroying the AR activity must send controllerFinished to the listener.
		InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(p.ar);
		assertTrue(p.sent().contains("[{\"type\":\"controllerFinished\"}],true)"));
	}

	@Test
	public void pageAnswersLocalizeTheARScreen() throws Exception {
		ARPage p = new ARPage("{}");
		// The messages have an "it-it" map and an "en" map. With "it-IT" preferred, help comes
		// from it-it, while share, which is absent there, comes from en. The list button, found in
		// neither, shows DOWNLOADS. All three are shown in upper case.
		String js = p.answer(p.opening, "SCore.global.messages", "object", "{\"it-it\":{\"help.button\":\"Aiuto\"},\"en\":{\"share.button\":\"Condividi\"}}");
		assertTrue(ok(js));
		assertTrue(ok(p.answer(js, "SCore.global.preferredLanguage()", "object", "{\"result\":\"it-IT\"}")));
		assertEquals("AIUTO", ((TextView) view(p.ar, "ar_help_button")).getText().toString());
		assertEquals("CONDIVIDI", ((TextView) view(p.ar, "ar_share_button")).getText().toString());
		assertEquals("DOWNLOADS", ((TextView) view(p.ar, "ar_list_button")).getText().toString());
	}

	@Test
	public void languageAnswerAfterTheARScreenClosed() throws Exception {
		ARPage p = new ARPage("{}");
		// The language reply arrives only after the AR activity is destroyed, and it must still
		// succeed.
		String js = p.answer(p.opening, "SCore.global.messages", "object", "{}");
		InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(p.ar);
		assertTrue(ok(p.answer(js, "SCore.global.preferredLanguage()", "object", "{\"result\":\"it-IT\"}")));
	}

	@Test
	public void errorPaths() throws Exception {
		ARPage p = new ARPage("{}");
		// Each call must fail: an unknown action, a share with a title but no message, and a
		// gallery direction other than the accepted ones.
		assertTrue(failed(p.call("noSuchAction", "{}")));
		assertTrue(failed(p.call("shareContent", "{\"title\":\"no msg\"}")));
		assertTrue(failed(p.call("showGallery", "{\"direction\":\"diagonal\",\"images\":[]}")));
		// None of these failures may open an app screen.
		assertNull(AppRun.opened());
		// A response for callbackId 42, which no request in this test issued, must be refused.
		assertTrue(failed(AppRun.call(p.main, "DialoguePlugin", "responseObject", "[{\"callbackId\":42,\"object\":{}}]")));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void targetsAndOperationsReachTheARView() throws Exception {
		ARPage p = new ARPage("{}");
		assertTrue(ok(p.call("addTrackerSettings", "{\"data\":[{\"targetName\":\"flyer\",\"campaignId\":\"c2\",\"contentSettings\":[]}]}")));
		EAGLView v = p.arView();
		v.onDrawFrame(null);
		v.setCurrentTargetByName("flyer");
		// The targetChanged event must carry both the name and the campaign id from the settings
		// added above.
		assertTrue(p.sent().contains("{\"type\":\"targetChanged\",\"data\":{\"targetName\":\"flyer\",\"campaignId\":\"c2\"}}"));

		// After each executeOperation the test runs the view's executeOperations before it checks
		// the effect.
		assertTrue(ok(p.call("executeOperation", "{\"opName\":\"makeScreenshot\"}")));
		v.executeOperations();
		assertTrue(v.getNeedScreenshot());
		assertTrue(ok(p.call("executeOperation", "{\"opName\":\"unloadTarget\",\"params\":{\"name\":\"flyer\"}}")));
		v.executeOperations();
		// targets is private, so it is read by reflection to confirm that unloading flyer left no
		// target. The page must then get targetChanged with empty data.
		Field targets = EAGLView.class.getDeclaredField("targets");
		targets.setAccessible(true);
		assertTrue(((Vector<TargetSettings>) targets.get(v)).isEmpty());
		assertTrue(p.sent().contains("{\"type\":\"targetChanged\",\"data\":{}}"));
	}

	@Test
	public void downloadDataSendsDownloadSuccess() throws Exception {
		ARPage p = new ARPage("{}");
		File root = tmp.newFolder();
		Files.write(new File(root, "c1.zip").toPath(), "campaign".getBytes());
		// Port 0 lets the file server take any free loopback port.
		String url = FileServer.url(FileServer.start(root, 0), "c1.zip");
		File local = new File(tmp.getRoot(), "local.zip");
		// the event may come while the call is answered
		String js = p.call("downloadData", "{\"url\":\"" + url + "\",\"localFile\":\"" + local + "\"}");
		assertTrue(ok(js));
		// If the event was not in the call's own answer, AppRun.until keeps reading the main
		// activity's output for it, with 100 as its limit.
		if (!js.contains("downloadSuccess"))
			js += AppRun.until(p.main, "downloadSuccess", 100);
		// The URL is expected with each slash written as \/, as it appears in the page's JSON.
		assertTrue(js, js.contains("{\"type\":\"downloadSuccess\",\"data\":{\"url\":\"" + url.replace("/", "\\/") + "\"}}"));
		assertEquals("campaign", new String(Files.readAllBytes(local.toPath())));
	}

	@Test
	public void appActions() throws Exception {
		ARPage p = new ARPage("{}");
		assertTrue(ok(p.call("showLoading", "{\"show\":true}")));
		assertEquals(View.VISIBLE, view(p.ar, "ar_loading_screen").getVisibility());
		p.call("showLoading", "{\"show\":false}");
		assertEquals(View.GONE, view(p.ar, "ar_loading_screen").getVisibility());

		assertTrue(ok(p.call("notifyNetworkError", "{\"showMessage\":true}")));

		assertTrue(ok(p.call("openExternalURL", "{\"url\":\"https://example.org/more\"}")));
		Intent view = shadowOf(p.main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://example.org/more", view.getDataString());

		assertTrue(ok(p.call("selfDestruction", "{}")));
		assertTrue(p.ar.isFinishing());
		InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(p.ar);
		// with no AR screen, the app's Loading screen shows
		p.call("showLoading", "{\"show\":true}");
		// The Loading activity opened by the first call must be finishing once loading is hidden.
		Loading loading = (Loading) AppRun.opened();
		p.call("showLoading", "{\"show\":false}");
		assertTrue(loading.isFinishing());
	}
}
