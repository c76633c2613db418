/*
 * Tests LegacyPlugin's delivery rules by calling the app's plugins through AppRun as cordova.exec
 * would. A result must reach its callback id, and a call kept open must send nothing until the
 * plugin answers it. A plugin that blocks its call must not hold up a later call. exec issues a
 * call and then gathers what the page is sent, using AppRun.until with the quoted callback id and
 * a number of waits.
 */
package com.phonegap.plugins;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.draderen.ccmalfaandroid.AppRun;
import com.norrelin.pgplugins.FGANotification;

import org.apache.cordova.CordovaActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowAlertDialog;

/** LegacyPlugin's delivery rules, through the app's own plugins as the page calls them. */
@RunWith(RobolectricTestRunner.class)
public class LegacyPluginTest {
	private CordovaActivity main;

	@Before
	public void start() throws Exception {
		main = AppRun.start();
		// Reads the load-time JavaScript here so that later reads hold only what the calls send.
		AppRun.sent(main);
	}

	/** Calls as cordova.exec does and gathers what the page is sent for a while. */
	private String exec(String service, String action, String id, String args, int waits) throws Exception {
		AppRun.exec(main, service, action, id, args);
		return AppRun.until(main, "'" + id + "'", waits);
	}

	@Test
	public void resultReachesItsCallback() throws Exception {
		String sent = exec("AssetDownloader", "get", "asset1", "[\"index.html\"]", 100);
		// AssetDownloader.get for index.html answers with the file's text, which starts with a
		// doctype.
		assertTrue(sent, sent.contains("cordova.callbackFromNative('asset1',true,1,[\"<!DOCTYPE html>"));
	}

	@Test
	public void keptNoResultSendsNothingUntilAnswered() throws Exception {
		// An empty string after 25 waits means the alert sent nothing while open. alertDismissed
		// then answers the kept call with [0].
		assertEquals("", exec("FGANotification", "alert", "alert1", "[{\"title\":\"t\",\"message\":\"m\"}]", 25));
		((FGANotification) AppRun.appView(main).getPluginManager().getPlugin("FGANotification")).alertDismissed("alert1");
		assertTrue(AppRun.sent(main).contains("cordova.callbackFromNative('alert1',true,1,[0]"));
	}

	@Test
	public void blockingPluginDoesNotBlockTheNextCall() throws Exception {
		ShadowBuild.setDevice("GT-N7000");
		// the input box blocks its call until the user answers the dialog
		assertEquals("", exec("KeyboardManager", "inputBox", "box1",
				"[{\"text\":\"abc\",\"title\":\"T\",\"singleLine\":true,\"hint\":\"h\",\"maxLength\":\"\",\"yes\":\"OK\",\"no\":\"No\"}]", 25));
		AlertDialog box = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(box.isShowing());
		// While the input box still blocks box1, an unrelated call must still complete.
		assertTrue(exec("AssetDownloader", "get", "asset2", "[\"index.html\"]", 100).contains("'asset2',true,1"));
		box.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Pressing OK releases box1 with the box's text, here the "abc" it was opened with.
		assertTrue(AppRun.until(main, "'box1'", 100).contains("cordova.callbackFromNative('box1',true,1,[\"abc\"]"));
	}
}
