/*
 * Starts the app through AppRun and checks the launch end to end. It covers the setup JavaScript
 * the main activity sends, the refresh it asks for when it resumes after the page has loaded, and
 * that the application object holds the very plugin instances Cordova's PluginManager created.
 */
package com.draderen.ccmalfaandroid;

import static org.junit.Assert.*;

import androidx.test.platform.app.InstrumentationRegistry;

import it.norrelin.ar_code.ARCodeApplication;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.PluginManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void startLoadsPageSendsSettingsAndHandsPluginsOn() throws Exception {
		CordovaActivity main = AppRun.start();
		assertTrue(main instanceof MainActivity);
		// sent drains everything start left behind, so the second sent, after pause and resume,
		// sees only what those two steps produced.
		String js = AppRun.sent(main);
		assertTrue(js.contains("javascript:window.waitPhoneGap = true;"));
		assertTrue(js.contains("window.TwitterOptions = {"));
		assertTrue(js.contains("window.DisplayMetrics = { density: "));
		assertTrue(js.contains("initNotifications({ deviceToken: \""));

		// the page has finished loading: coming back asks it to refresh
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
		assertTrue(AppRun.sent(main).contains("SCore.app.refreshData()"));

		ARCodeApplication app = (ARCodeApplication) main.getApplication();
		PluginManager plugins = AppRun.appView(main).getPluginManager();
		// assertSame rather than assertEquals: the application must hold the same objects the
		// plugin manager dispatches to, so calls through either path reach one instance.
		assertSame(plugins.getPlugin("SeacARPlugin"), app.getARPlugin());
		assertSame(plugins.getPlugin("NativeInformer"), app.getNativeInformer());
		assertSame(plugins.getPlugin("Notification"), app.getNotification());
		assertSame(plugins.getPlugin("com.phonegap.facebook.Connect"), app.getFacebook());
		assertSame(plugins.getPlugin("ChildBrowser"), app.getChildBrowser());
		assertSame(plugins.getPlugin("FGANotification"), app.getFGANotification());
		assertNotNull(app.getARI());
	}
}
