package com.norrelin.pgplugins;

import android.app.Activity;

import com.draderen.ccmalfaandroid.AppRun;

import org.apache.cordova.CordovaActivity;

/** The page's side for calls that answer later: waits for what native code sends it. */
public class Page {

	/** JavaScript sent to the page until it holds part, or 5 s passed. */
	public static String until(Activity a, String part) throws Exception {
		String sent = "";
		for (int i = 0; i < 250 && !sent.contains(part); i++) {
			Thread.sleep(20);
			AppRun.idle();
			sent += AppRun.sent(a);
		}
		return sent;
	}

	/** cordova.exec without waiting for its result. */
	public static void exec(CordovaActivity a, String service, String action, String callbackId, String jsonArgs) throws Exception {
		AppRun.appView(a).getPluginManager().exec(service, action, callbackId, jsonArgs);
	}
}
