/*
 * Tests the AR module as the page opens it. scan starts the app and calls
 * SeacARPlugin.pushExternal with a module name, a title, optional layout options and one target
 * named "poster". It then takes the ARCodeActivity that was opened and drains the JavaScript sent
 * so far. The tests check the layout sizes from the options, the target reaching EAGLView, page
 * calls sent by taps, the downloads and help screens fed by answerDownloaded, and a restore from
 * saved state.
 */
package it.norrelin.ar_code;

import static it.norrelin.ar_code.ARPage.view;
import static org.junit.Assert.*;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.draderen.ccmalfaandroid.AppRun;
import com.norrelin.artrackingmobile.ARTrackingMobile.EAGLView;
import com.norrelin.artrackingmobile.ARTrackingMobile.MyARFragment;
import com.norrelin.artrackingmobile.TargetContents.TargetSettings;

import java.lang.reflect.Field;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.cordova.CordovaActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The AR module as the page opens it: SeacARPlugin.pushExternal, then the screens it leads to.
 */
@RunWith(RobolectricTestRunner.class)
public class ARCodeActivityTest {

	private CordovaActivity main;
	private ARCodeActivity ar;

	private void scan(String module) throws Exception {
		scan(module, "\"options\":{\"toolbarHeight\":96,\"tabbarHeight\":90,\"brandLogoHeight\":48},");
	}

	private void scan(String module, String options) throws Exception {
		main = AppRun.start();
		AppRun.call(main, "SeacARPlugin", "pushExternal", "[{\"moduleName\":\"" + module + "\",\"viewTitle\":\"Scan a code\"," + options
				+ "\"data\":[{\"targetName\":\"poster\",\"campaignId\":\"c1\",\"contentSettings\":[]}]}]");
		ar = (ARCodeActivity) AppRun.opened();
		AppRun.sent(main);
	}

	/** The page's answer to the downloaded campaigns request the screen just sent. */
	private void answerDownloaded() throws Exception {
		// Finds the callback number in a request shaped like getDownloadedCampaigns()), 7 ). It
		// answers through DialoguePlugin.responseArray with Poster (c1) and Flyer (c2). The assert
		// fails if the screen sent no request yet.
		Matcher m = Pattern.compile("getDownloadedCampaigns\\(\\)\\), (\\d+) \\)").matcher(AppRun.sent(main));
		assertTrue(m.find());
		AppRun.call(main, "DialoguePlugin", "responseArray", "[{\"callbackId\":" + m.group(1)
				+ ",\"array\":[{\"title\":\"Poster\",\"campaignId\":\"c1\"},{\"title\":\"Flyer\",\"campaignId\":\"c2\"}]}]");
	}

	@Test
	@SuppressWarnings("unchecked")
	public void pushExternalOpensScanScreenAndPushesTargets() throws Exception {
		scan("jeepAR");
		assertEquals(96, view(ar, "fake_toolbar").getLayoutParams().height);
		assertEquals(90, view(ar, "fake_tabbar").getLayoutParams().height);
		assertEquals(View.VISIBLE, view(ar, "fake_tabbar").getVisibility());
		// The title is shown upper-cased: "Scan a code" becomes "SCAN A CODE".
		assertEquals("SCAN A CODE", ((TextView) view(ar, "ar_title")).getText().toString());
		assertEquals("Tap to scan", ((TextView) ((ViewGroup) view(ar, "overlay_layout_id")).getChildAt(0)).getText().toString());

		EAGLView arView = ((MyARFragment) ((ARCodeApplication) ar.getApplication()).getAR()).getARView();
		// Drives the GL callbacks with null GL objects on a 480 by 800 surface for one frame. The
		// targets from pushExternal's data are then read from the private targets field by
		// reflection: one, "poster".
		arView.onSurfaceCreated(null, null);
		arView.onSurfaceChanged(null, 480, 800);
		arView.onDrawFrame(null);
		Field targets = EAGLView.class.getDeclaredField("targets");
		targets.setAccessible(true);
		Vector<TargetSettings> pushed = (Vector<TargetSettings>) targets.get(arView);
		assertEquals(1, pushed.size());
		assertEquals("poster", pushed.get(0).getName());
	}

	@Test
	public void tabAndDownloadCancelReachThePage() throws Exception {
		scan("jeepAR");
		((ViewGroup) view(ar, "fake_tabbar")).getChildAt(0).performClick();
		// The first tab-bar button tells the page to deactivate the current target.
		assertTrue(AppRun.sent(main).contains("SCore.app.modules.ARModule.instance.deactivateCurrentTarget()"));

		// After a download of c1 starts, the cancel button cancels c1 and disables itself.
		AppRun.call(main, "SeacARPlugin", "sendEventToOverlayController", "[{\"eventName\":\"eventStartDownload\",\"params\":{\"campaignId\":\"c1\"}}]");
		View cancel = view(ar, "cancel_download_button");
		cancel.performClick();
		assertTrue(AppRun.sent(main).contains("SCore.app.modules.ARModule.instance.cancelDownload(\"c1\")"));
		assertFalse(cancel.isEnabled());
	}

	@Test
	public void downloadsListTheCampaignsThePageAnswers() throws Exception {
		scan("jeepAR");
		view(ar, "ar_list_button").performClick();
		Activity downloads = AppRun.opened();
		assertTrue(downloads instanceof ARDownloadsActivity);
		answerDownloaded();
		ListView list = (ListView) view(downloads, "downloads_listview");
		// Two rows, in the answered order, so row 1 is Flyer.
		assertEquals(2, list.getAdapter().getCount());
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("Flyer", ((TextView) row.findViewById(downloads.getResources().getIdentifier("element_text", "id", downloads.getPackageName()))).getText().toString());
	}

	@Test
	public void helpClosesOnATap() throws Exception {
		scan("jeepAR");
		view(ar, "ar_help_button").performClick();
		Activity help = AppRun.opened();
		assertTrue(help instanceof ARHelpActivicty);
		view(help, "help_content").performClick();
		assertTrue(help.isFinishing());
	}

	@Test
	public void helpLUMListsDownloadedTitlesAndClosesOnATap() throws Exception {
		scan("LUMAR");
		view(ar, "ar_help_button_lum").performClick();
		Activity help = AppRun.opened();
		assertTrue(help instanceof ARHelpActivictyLUM);
		answerDownloaded();
		ViewGroup content = (ViewGroup) view(help, "help_content");
		// The LUM help appends the titles as the last two children with a "- " prefix. Flyer comes
		// before Poster, although Poster was answered first.
		assertEquals("- Flyer", ((TextView) content.getChildAt(content.getChildCount() - 2)).getText().toString());
		assertEquals("- Poster", ((TextView) content.getChildAt(content.getChildCount() - 1)).getText().toString());
		view(help, "help_content_root").performClick();
		assertTrue(help.isFinishing());
	}

	@Test
	public void downloadsBeforeOptionsAndClosedBeforeTheList() throws Exception {
		// Without options the downloads toolbar height is 0. The downloads screen is destroyed
		// before the answer arrives, and the test passes as long as the late answer throws
		// nothing.
		scan("jeepAR", "");
		view(ar, "ar_list_button").performClick();
		Activity downloads = AppRun.opened();
		assertTrue(downloads instanceof ARDownloadsActivity);
		assertEquals(0, view(downloads, "fake_toolbar").getLayoutParams().height);
		InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(downloads);
		answerDownloaded();
	}

	@Test
	public void recreatedFromSavedStateCloses() throws Exception {
		scan("jeepAR");
		Bundle saved = new Bundle();
		InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(ar, saved);
		// A screen rebuilt from saved state finishes itself at once. Destroying it must leave the
		// plugin delegate of the screen still shown in place.
		ActivityController<ARCodeActivity> again = Robolectric.buildActivity(ARCodeActivity.class, ar.getIntent()).create(saved);
		assertTrue(again.get().isFinishing());
		again.destroy();
		// the screen still shown keeps its plugin
		assertNotNull(((ARCodeApplication) ar.getApplication()).getARPlugin().delegate);
	}
}
