/*
 * Drives a Cordova app under Robolectric from test code. start builds the launcher activity, fires
 * the page-load callbacks by hand and opens the bridge in polling mode, then waits for the app's
 * push init. After that, call and exec send plugin calls through the PluginManager. until and sent
 * collect what native code wrote back, from two sources: the javascript: URLs that PageShadow puts
 * in the shared loaded list, and the engine's message queue. sent drains both, so each statement
 * is reported once. opened and describe follow any activity a call started.
 */
package com.draderen.ccmalfaandroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaBridge;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.NativeToJsMessageQueue;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Runs the app under Robolectric as Android would, and plays the page's part: no page script runs
 * here, so the page's own steps (bridge set-up, plugin calls, reading what native code sent) are
 * done from this class.
 */
public class AppRun {

	/** "javascript:" URLs loaded into any web view (PageShadow, set in robolectric.properties). */
	static final List<String> loaded = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Appended to the service name so each callback id is unique within the run; the second call
	 * to NativeInformer gets id NativeInformer2.
	 */
	private static int callbacks = 0;

	@Implements(WebView.class)
	public static class PageShadow extends ShadowWebView {
		@Implementation
		protected void loadUrl(String url) {
			// Only javascript: URLs are recorded, because plain page loads are not JavaScript sent
			// to the page. The superclass call still runs, so the shadow also records the load.
			if (url.startsWith("javascript:"))
				loaded.add(url);
			super.loadUrl(url);
		}
	}

	/** The manifest's launcher activity through create, start and resume, its page loaded. */
	public static CordovaActivity start() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		CordovaActivity a = (CordovaActivity) build(launch);
		WebView page = (WebView) appView(a).getView();
		// The WebViewClient that Cordova installed, taken from the shadow, so the page callbacks
		// can be fired by hand as a real WebView would fire them.
		WebViewClient client = shadowOf(page).getWebViewClient();
		String url = launchUrl(a);
		client.onPageStarted(page, url, null);
		// cordova.js asks for the bridge while the page loads; mode 0: the page polls for messages
		bridge(a).promptOnJsPrompt(url, "", "gap_init:0");
		client.onPageFinished(page, url);
		// the push init comes from a thread of its own once the page has finished
		for (int i = 0; i < 250 && !String.valueOf(loaded).contains("initNotifications("); i++) {
			Thread.sleep(20);
			idle();
		}
		idle();
		return a;
	}

	public static String launchUrl(CordovaActivity a) throws Exception {
		return (String) field(a, CordovaActivity.class, "launchUrl");
	}

	public static CordovaWebView appView(Activity a) throws Exception {
		return (CordovaWebView) field(a, CordovaActivity.class, "appView");
	}

	/** A call as cordova.exec makes it; returns the JavaScript sent back until its result came. */
	public static String call(Activity a, String service, String action, String jsonArgs) throws Exception {
		// The id is searched with quotes around it, so id X1 is not matched inside 'X10'. The 100
		// tries allow about 2 s.
		String id = service + (++callbacks);
		exec(a, service, action, id, jsonArgs);
		// LegacyPlugin answers from Cordova's thread pool; some actions answer nothing
		return until(a, "'" + id + "'", 100);
	}

	/** cordova.exec without waiting for its result. */
	public static void exec(Activity a, String service, String action, String callbackId, String jsonArgs) throws Exception {
		appView(a).getPluginManager().exec(service, action, callbackId, jsonArgs);
	}

	/** JavaScript sent to the page until it holds part, or tries times 20 ms passed. */
	public static String until(Activity a, String part, int tries) throws Exception {
		String sent = "";
		// Each try sleeps 20 ms, runs the main looper and appends whatever sent drains. The
		// returned text therefore holds everything seen, including statements that came after the
		// one containing part. With tries 0 it returns the empty string at once.
		for (int i = 0; i < tries && !sent.contains(part); i++) {
			Thread.sleep(20);
			idle();
			sent += sent(a);
		}
		return sent;
	}

	/** All JavaScript sent to the page since the last look, one statement a line. */
	public static String sent(Activity a) throws Exception {
		StringBuilder sb = new StringBuilder();
		// Copies and clears under the list's lock, so a URL that another thread adds in between is
		// neither lost nor reported twice.
		synchronized (loaded) {
			for (String js : loaded)
				sb.append(js).append('\n');
			loaded.clear();
		}
		// This queue holds messages that the page would normally fetch by polling. The loop pops
		// them until popAndEncodeAsJs returns null.
		NativeToJsMessageQueue queue = (NativeToJsMessageQueue) field(appView(a).getEngine(), SystemWebViewEngine.class, "nativeToJsMessageQueue");
		for (String js; (js = queue.popAndEncodeAsJs()) != null; ) {
			// several messages come as try{a}finally{try{b}finally{c}}
			int n = 0;
			// Worked case: try{a}finally{try{b}finally{c}} peels off a, then b, leaving c}} with n
			// = 2. Dropping the last n characters removes the two closing braces and leaves c.
			for (int end; js.startsWith("try{") && (end = js.indexOf("}finally{")) > 0; n++) {
				sb.append(js, 4, end).append('\n');
				js = js.substring(end + 9);
			}
			sb.append(js, 0, js.length() - n).append('\n');
		}
		return sb.toString();
	}

	/** The next activity the app started, created and resumed; null if none. */
	public static Activity opened() throws Exception {
		idle();
		Intent next;
		// an intent for another app (mail, browser) opens no screen of this one
		while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null && next.getComponent() == null)
			System.out.println("== Sent to another app: " + next.toUri(0));
		// The loop stops only at null or at an intent with a component, so build always gets a
		// component to load.
		return next == null ? null : build(next);
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The activity's class and view tree: ids, classes, texts, visibility. */
	public static String describe(Activity a) {
		StringBuilder sb = new StringBuilder(a.getClass().getName()).append('\n');
		// Starts at android.R.id.content, so only the activity's own views are listed and the
		// window decoration is left out.
		tree(a.getWindow().getDecorView().findViewById(android.R.id.content), "  ", sb);
		return sb.toString();
	}

	private static void tree(View v, String indent, StringBuilder sb) {
		sb.append(indent).append(v.getClass().getSimpleName());
		if (v.getId() != View.NO_ID) {
			try {
				// Ids made at runtime have no resource entry name, so the catch prints the number
				// instead.
				sb.append(" #").append(v.getResources().getResourceEntryName(v.getId()));
			} catch (Resources.NotFoundException e) {
				sb.append(" #").append(v.getId());
			}
		}
		if (v instanceof TextView)
			sb.append(" \"").append(((TextView) v).getText()).append('"');
		if (v.getVisibility() != View.VISIBLE)
			sb.append(v.getVisibility() == View.GONE ? " (gone)" : " (invisible)");
		sb.append('\n');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				tree(((ViewGroup) v).getChildAt(i), indent + "  ", sb);
	}

	private static Activity build(Intent intent) throws Exception {
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		// setup takes the activity through create, start, post-create, resume and visible. idle
		// then runs what those steps posted to the main looper.
		Activity a = Robolectric.buildActivity(cls, intent).setup().get();
		idle();
		return a;
	}

	private static CordovaBridge bridge(Activity a) throws Exception {
		// The engine's private bridge, which start uses to make the gap_init prompt that
		// cordova.js makes while the page loads.
		return (CordovaBridge) field(appView(a).getEngine(), SystemWebViewEngine.class, "bridge");
	}

	private static Object field(Object o, Class<?> c, String name) throws Exception {
		// getDeclaredField looks only in c itself and not in its superclasses. So c must be the
		// class that declares the field: for example CordovaActivity for launchUrl, even when o is
		// MainActivity.
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}
}
