/*
 * Tests the screens SeacARPlugin's actions open over the AR screen, each driven through an ARPage:
 * web pages, the video player, galleries, sharing, the input box, saving an image and the overlay
 * states. image writes a small PNG into the temporary folder and returns its path for actions that
 * take file paths. result hands a screen's finished result back to the AR screen, then idles so
 * the JavaScript it causes is sent before a test reads it.
 */
package it.norrelin.ar_code;

import static it.norrelin.ar_code.ARPage.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.draderen.ccmalfaandroid.AppRun;
import com.norrelin.artrackingmobile.ARTrackingMobile.AREventType;
import com.norrelin.artrackingmobile.ARTrackingMobile.MyARFragment;
import com.norrelin.utils.FGAShareActivity;
import com.norrelin.utils.FGATwitterInput;
import com.norrelin.utils.SnappingScrollView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The screens SeacARPlugin's actions open over the AR screen, and what they send back to the page.
 */
@RunWith(RobolectricTestRunner.class)
public class ARScreensTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String image(String name) throws Exception {
		File f = tmp.newFile(name);
		// The image's content doesn't matter, only that it is a readable PNG file.
		ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "png", f);
		return f.getPath();
	}

	/** The result of a screen opened for a result from the AR screen, handed back to it. */
	private void result(ARPage p, Activity screen) {
		// The screen's own start intent identifies which started-for-result request this result
		// answers.
		shadowOf(p.ar).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		AppRun.idle();
	}

	@Test
	public void showURLWebScreen() throws Exception {
		ARPage p = new ARPage("{}");
		assertTrue(ok(p.call("showURL", "{\"url\":\"/sdcard/page.html\"}")));
		ARWebActivity web = (ARWebActivity) AppRun.opened();
		WebView page = (WebView) view(web, "dialog_webview");
		WebViewClient client = shadowOf(page).getWebViewClient();
		// A plain path is loaded as a file: URL.
		assertEquals("file:///sdcard/page.html", shadowOf(page).getLastLoadedUrl());
		// the page's own navigation
		shadowOf(page).pushEntryToHistory("file:///sdcard/page.html");
		shadowOf(page).pushEntryToHistory("file:///sdcard/next.html");
		client.onPageStarted(page, "file:///sdcard/next.html", null);
		assertTrue(view(web, "web_button_back").isEnabled());
		assertFalse(view(web, "web_button_forward").isEnabled());
		view(web, "web_button_back").performClick();
		assertEquals(1, shadowOf(page).getGoBackInvocations());
		// onPageStarted is called again after going back, so the buttons are refreshed before
		// forward is pressed.
		client.onPageStarted(page, page.getUrl(), null);
		view(web, "web_button_forward").performClick();
		assertEquals(1, shadowOf(page).getGoForwardInvocations());
		view(web, "web_button_external").performClick();
		// The external button opens the current URL, next.html, in another activity.
		assertEquals("file:///sdcard/next.html", shadowOf(web).getNextStartedActivity().getDataString());

		String data = Base64.encodeToString("{\"score\":3}".getBytes(), Base64.NO_WRAP);
		assertTrue(client.shouldOverrideUrlLoading(page, "seacar://shareData/" + data));
		assertTrue(web.isFinishing());
		assertTrue(p.sent().contains("{\"type\":\"sharedata\",\"data\":{\"score\":3}}"));
	}

	@Test
	public void showBundleURLAndShowHTML() throws Exception {
		ARPage p = new ARPage("{}");
		p.call("showBundleURL", "{\"url\":\"quiz.html\",\"queryString\":\"q=1\",\"fullscreen\":true}");
		ARWebActivity web = (ARWebActivity) AppRun.opened();
		WebView page = (WebView) view(web, "dialog_webview");
		assertEquals("file:///android_asset/www/quiz.html", shadowOf(page).getLastLoadedUrl());
		assertEquals(View.GONE, view(web, "web_button_back").getVisibility());
		shadowOf(page).getWebViewClient().onPageFinished(page, "file:///android_asset/www/quiz.html");
		// When the page finishes loading, the query string is injected as window.forcedQ.
		assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("javascript:window.forcedQ=\"q=1\";"));
		String op = Base64.encodeToString("{\"op\":\"next\"}".getBytes(), Base64.NO_WRAP);
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "seacar://executeInternalOperation/" + op);
		assertTrue(p.sent().contains("{\"type\":\"executeinternaloperation\",\"data\":{\"op\":\"next\"}}"));

		// The escaped slash in the JSON arrives as <p>Hi</p> in the loaded data.
		p.call("showHTML", "{\"html\":\"<p>Hi<\\/p>\",\"baseUrl\":\"file:///android_asset/www/\"}");
		web = (ARWebActivity) AppRun.opened();
		page = (WebView) view(web, "dialog_webview");
		assertEquals("<p>Hi</p>", shadowOf(page).getLastLoadDataWithBaseURL().data);
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "seacar://closeWebView");
		assertTrue(web.isFinishing());
	}

	@Test
	public void showVideoPlayerPlaysUntilTapped() throws Exception {
		ARPage p = new ARPage("{}");
		assertTrue(ok(p.call("showVideoPlayer", "{\"path\":\"/sdcard/clip.mp4\"}")));
		VideoPlayerActivity video = (VideoPlayerActivity) AppRun.opened();
		VideoView vv = (VideoView) view(video, "video_player");
		assertEquals("file:///sdcard/clip.mp4", shadowOf(vv).getVideoURIString());
		assertTrue(vv.isPlaying());
		// one video at a time until the first one ends
		p.call("showVideoPlayer", "{\"url\":\"http://127.0.0.1/clip.mp4\"}");
		assertNull(AppRun.opened());
		vv.performClick();
		assertTrue(video.isFinishing());
		// The tap finishes the player with this result code; only after result hands it back does
		// a new request open a player again.
		assertEquals(69, shadowOf(video).getResultCode());
		result(p, video);
		p.call("showVideoPlayer", "{\"url\":\"http://127.0.0.1/clip.mp4\"}");
		assertTrue(AppRun.opened() instanceof VideoPlayerActivity);
	}

	@Test
	public void showGalleryHorizontalAndVertical() throws Exception {
		ARPage p = new ARPage("{}");
		// Shared prefix for the three buttons, each completed with its own position and closing
		// brace.
		String button = "{\"img\":\"" + image("b.png") + "\",\"width\":\"40px\",\"height\":\"40px\",";
		String gallery = "\"images\":[\"" + image("1.png") + "\",\"" + image("2.png") + "\",\"" + image("3.png") + "\"],\"showButtons\":true,"
				+ "\"buttons\":{\"close\":" + button + "\"right\":\"8px\",\"top\":\"8px\"},\"next\":" + button + "\"right\":\"8px\",\"bottom\":\"8px\"},"
				+ "\"prev\":" + button + "\"left\":\"8px\",\"bottom\":\"8px\"}}}";
		assertTrue(ok(p.call("showGallery", "{\"direction\":\"horizontal\"," + gallery)));
		HorizontalGalleryActivity h = (HorizontalGalleryActivity) AppRun.opened();
		ViewPager pager = (ViewPager) ((ViewGroup) view(h, "gallery_relative_layout")).getChildAt(0);
		assertEquals(3, pager.getAdapter().getCount());
		// On the first page prev is hidden; next moves to page 1, which shows prev, and prev moves
		// back to 0.
		assertEquals(View.GONE, view(h, "gallery_prev").getVisibility());
		view(h, "gallery_next").performClick();
		assertEquals(1, pager.getCurrentItem());
		assertEquals(View.VISIBLE, view(h, "gallery_prev").getVisibility());
		view(h, "gallery_prev").performClick();
		assertEquals(0, pager.getCurrentItem());
		view(h, "gallery_close").performClick();
		assertTrue(h.isFinishing());

		assertTrue(ok(p.call("showGallery", "{\"direction\":\"vertical\"," + gallery)));
		VerticalGalleryActivity v = (VerticalGalleryActivity) AppRun.opened();
		// The vertical gallery holds one child per image inside the SnappingScrollView's single
		// child.
		SnappingScrollView snap = (SnappingScrollView) ((ViewGroup) view(v, "gallery_relative_layout")).getChildAt(0);
		assertEquals(3, ((ViewGroup) snap.getChildAt(0)).getChildCount());
		view(v, "gallery_close").performClick();
		assertTrue(v.isFinishing());
	}

	@Test
	public void galleryWithPrevButtonOnly() throws Exception {
		ARPage p = new ARPage("{}");
		p.call("showGallery", "{\"direction\":\"horizontal\",\"images\":[\"" + image("1.png") + "\",\"" + image("2.png") + "\"],\"showButtons\":true,"
				+ "\"buttons\":{\"prev\":{\"img\":\"" + image("b.png") + "\",\"width\":\"40px\",\"height\":\"40px\",\"left\":\"8px\",\"bottom\":\"8px\"}}}");
		// Only prev is configured here; moving to page 1 must still show it.
		HorizontalGalleryActivity h = (HorizontalGalleryActivity) AppRun.opened();
		((ViewPager) ((ViewGroup) view(h, "gallery_relative_layout")).getChildAt(0)).setCurrentItem(1);
		assertEquals(View.VISIBLE, view(h, "gallery_prev").getVisibility());
	}

	@Test
	public void shareWhileTrackingSendsTheScreenshot() throws Exception {
		ARPage p = new ARPage("{}");
		MyARFragment scan = (MyARFragment) p.app.getAR();
		// With a target tracked, shareNow waits for the screenshot. The screenshot event carries
		// 16 bytes, 2 x 2 pixels at 4 bytes each, and only then is a JPEG share intent started
		// with a non-empty file.
		scan.notifyAREventWithData(AREventType.AR_TRACKINGFOUND, new JSONObject());
		p.ar.mFrag.shareNow(new Intent(Intent.ACTION_SEND), "mail");
		// the AR view's screenshot: 2x2 pixels, RGBA
		scan.notifyAREventWithData(AREventType.AR_SCREENSHOTREADY, new JSONObject().put("buffer", ByteBuffer.allocateDirect(16)).put("w", 2).put("h", 2));
		Intent share = shadowOf(p.ar).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("image/jpeg", share.getType());
		assertTrue(new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);
	}

	@Test
	public void shareContentAndInputBoxAnswerThePage() throws Exception {
		ARPage p = new ARPage("{}");
		assertTrue(ok(p.call("shareContent", "{\"msg\":\"Look\"}")));
		FGAShareActivity share = (FGAShareActivity) AppRun.opened();
		assertEquals("Share", share.getTitle().toString());
		// Each share button closes the screen; once its result is handed back, the page gets
		// shareTwitter or shareCancel.
		view(share, "btn_share_twitter").performClick();
		result(p, share);
		assertTrue(p.sent().contains("[{\"type\":\"shareTwitter\"}]"));
		p.call("shareContent", "{\"msg\":\"Look\"}");
		share = (FGAShareActivity) AppRun.opened();
		view(share, "btn_share_nothing").performClick();
		result(p, share);
		assertTrue(p.sent().contains("[{\"type\":\"shareCancel\"}]"));

		// The input box opens with the given value, and confirming sends back the edited text.
		assertTrue(ok(p.call("showInputBox", "{\"value\":\"Hello\"}")));
		FGATwitterInput input = (FGATwitterInput) AppRun.opened();
		EditText text = (EditText) view(input, "twt_text");
		assertEquals("Hello", text.getText().toString());
		text.setText("Hello AR");
		view(input, "btn_twt_confirm").performClick();
		result(p, input);
		assertTrue(p.sent().contains("{\"type\":\"inputBoxConfirm\",\"data\":{\"string\":\"Hello AR\"}}"));
	}

	@Test
	public void saveImageToLibraryAsksFirst() throws Exception {
		ARPage p = new ARPage("{}");
		// The action answers at once; the image is stored only after the user agrees, as one
		// insert into the content resolver.
		assertTrue(ok(p.call("saveImageToLibrary", "{\"filepath\":\"" + image("shot.png") + "\"}")));
		AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Save to the photo library?", shadowOf(ask).getTitle().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRun.idle();
		assertEquals(1, shadowOf(p.ar.getContentResolver()).getInsertStatements().size());
	}

	@Test
	public void overlayStates() throws Exception {
		// Enabling search for one slot clears the overlay and turns search on. The loop waits up
		// to 100 rounds of 20 ms for the "Nothing found" text that appears when the slot ends, and
		// by then search is off again.
		ARPage p = new ARPage("{\"targetSearchSlot\":500}");
		ViewGroup overlay = (ViewGroup) view(p.ar, "overlay_layout_id");
		assertTrue(ok(p.call("sendEventToOverlayController", "{\"eventName\":\"eventEnableTargetSearchForOneSlot\"}")));
		assertEquals(0, overlay.getChildCount());
		assertTrue(p.arView().getTargetSearchEnabled());
		for (int i = 0; i < 100 && overlay.getChildCount() == 0; i++) {
			Thread.sleep(20);
			AppRun.idle();
		}
		assertEquals("Nothing found. Tap to scan again", ((TextView) overlay.getChildAt(0)).getText().toString());
		assertFalse(p.arView().getTargetSearchEnabled());
		overlay.performClick();
		// After the overlay tap, a network error replaces the text with its own message.
		p.call("sendEventToOverlayController", "{\"eventName\":\"eventNetworkError\"}");
		assertEquals("Network error. Tap to scan again", ((TextView) overlay.getChildAt(0)).getText().toString());

		p.call("sendEventToOverlayController", "{\"eventName\":\"eventStartDownload\",\"params\":{\"campaignId\":\"c1\"}}");
		// A progress of 0.42 shows as 42 on the bar and "42%" in the text.
		assertTrue(ok(p.call("showProgress", "{\"progress\":0.42}")));
		assertEquals(42, ((ProgressBar) view(p.ar, "the_jeep_progress_bar")).getProgress());
		assertEquals("42%", ((TextView) view(p.ar, "progress_text")).getText().toString());
		p.call("sendEventToOverlayController", "{\"eventName\":\"eventFinishDownload\"}");
		// Finishing the download empties the overlay.
		assertEquals(0, overlay.getChildCount());

		// Two choices give two pages and two indicator dots. The downloaded one shows "Launch",
		// and tapping it launches c1. Closing the view clears the overlay and turns search back
		// on.
		p.call("sendEventToOverlayController", "{\"eventName\":\"eventDisambiguateCampaigns\",\"params\":{\"choices\":["
				+ "{\"title\":\"Poster\",\"campaignId\":\"c1\",\"downloaded\":true},{\"title\":\"Flyer\",\"campaignId\":\"c2\"}]}}");
		ViewPager pager = (ViewPager) view(p.ar, "disambiguation_view_pager");
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals(2, ((ViewGroup) view(p.ar, "disambiguation_page_indicator")).getChildCount());
		TextView launch = (TextView) pager.getChildAt(0).findViewById(p.ar.getResources().getIdentifier("amb_camp_button", "id", p.ar.getPackageName()));
		assertEquals("Launch", launch.getText().toString());
		launch.performClick();
		assertTrue(p.sent().contains("SCore.app.modules.ARModule.instance.launchCampaign(\"c1\")"));
		view(p.ar, "disa_close_button").performClick();
		assertEquals(0, overlay.getChildCount());
		assertTrue(p.arView().getTargetSearchEnabled());
	}
}
