/*
 * Plays the page for the AR tests. The constructor starts the app and registers the event listener
 * through setEventListener, keeping its answer. It then opens the jeepAR screen through
 * pushExternal with the given options JSON and keeps the activity, its application and the
 * JavaScript sent while opening. call wraps the arguments in a JSON array for SeacARPlugin, sent
 * idles the looper before reading, and answer replies to a request found in sent JavaScript. ok
 * and failed match the status text of a callback string.
 */
package it.norrelin.ar_code;

import android.app.Activity;
import android.view.View;

import com.draderen.ccmalfaandroid.AppRun;
import com.norrelin.artrackingmobile.ARTrackingMobile.EAGLView;
import com.norrelin.artrackingmobile.ARTrackingMobile.MyARFragment;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.cordova.CordovaActivity;

/**
 * The page as the AR module's tests play it: listening for AR events, with the AR screen opened by
 * pushExternal.
 */
class ARPage {
	CordovaActivity main;
	ARCodeActivity ar;
	ARCodeApplication app;
	/** The answer to setEventListener, and the JavaScript sent while the AR screen opened. */
	String listening, opening;

	ARPage(String options) throws Exception {
		main = AppRun.start();
		listening = call("setEventListener", "{}");
		call("pushExternal", "{\"moduleName\":\"jeepAR\",\"viewTitle\":\"Scan\",\"options\":" + options + "}");
		ar = (ARCodeActivity) AppRun.opened();
		app = (ARCodeApplication) ar.getApplication();
		opening = sent();
	}

	String call(String action, String args) throws Exception {
		return AppRun.call(main, "SeacARPlugin", action, "[" + args + "]");
	}

	String sent() throws Exception {
		AppRun.idle();
		return AppRun.sent(main);
	}

	/** The page's answer through DialoguePlugin to the request in js that asks for what. */
	String answer(String js, String what, String kind, String value) throws Exception {
		// The lazy .*? takes the nearest number after what. For "getDownloadedCampaigns" in
		// "...getDownloadedCampaigns()), 12 )", the number is 12. Pattern.quote makes any regex
		// characters in what literal.
		Matcher m = Pattern.compile(Pattern.quote(what) + ".*?, (\\d+) \\)").matcher(js);
		if (!m.find())
			throw new AssertionError("no request for " + what + " in " + js);
		// kind "array" picks responseArray and any other kind picks responseObject; kind is also
		// the JSON key that carries value.
		return AppRun.call(main, "DialoguePlugin", kind.equals("array") ? "responseArray" : "responseObject",
				"[{\"callbackId\":" + m.group(1) + ",\"" + kind + "\":" + value + "}]");
	}

	EAGLView arView() {
		return ((MyARFragment) app.getAR()).getARView();
	}

	static View view(Activity a, String name) {
		// Looks the id up by name at run time; getIdentifier returns 0 for an unknown name.
		return a.findViewById(a.getResources().getIdentifier(name, "id", a.getPackageName()));
	}

	static boolean ok(String js) {
		return js.contains(",true,1,");
	}

	static boolean failed(String js) {
		return js.contains(",false,9,");
	}
}
