/*
 * Adapts the old three-argument plugin contract to CordovaPlugin. The bridge's execute hands each
 * call to Cordova's thread pool, runs the abstract execute there with the callback id, and
 * forwards the returned result through the CallbackContext. The helpers below write straight to
 * the web view, so a plugin can answer later for a callback id it kept.
 */
package com.phonegap.plugins;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;

/**
 * The old PhoneGap plugin form over CordovaPlugin: a plugin answers
 * execute(action, args, callbackId) with a PluginResult, which goes to the page's callback.
 * The legacy execute runs off the bridge thread, as some plugins block until the page answers.
 */
public abstract class LegacyPlugin extends CordovaPlugin {

	/**
	 * Runs on a pool thread, never on the bridge thread. Returning null, or a NO_RESULT with
	 * keepCallback, leaves the answer to a later sendPluginResult or success call with the same
	 * callbackId.
	 */
	public abstract PluginResult execute(String action, JSONArray args, String callbackId);

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
		setContext(cordova);
	}

	public void setContext(CordovaInterface ctx) {
		this.cordova = ctx;
	}

	@Override
	public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) {
		cordova.getThreadPool().execute(new Runnable() {
			public void run() {
				PluginResult result = execute(action, args, callbackContext.getCallbackId());
				// A null result, or NO_RESULT kept for later, sends nothing yet.
				if (result == null || (result.getStatus() == PluginResult.Status.NO_RESULT.ordinal() && result.getKeepCallback()))
					return;
				callbackContext.sendPluginResult(result);
			}
		});
		// Returns before the action has run, so the bridge is always told the action was taken.
		// Any outcome reaches the page only through the result.
		return true;
	}

	public void sendJavascript(String statement) {
		webView.sendJavascript(statement);
	}

	/**
	 * Goes through the web view rather than a CallbackContext, so it works for any callback id,
	 * including ones kept from earlier calls.
	 */
	public void sendPluginResult(PluginResult result, String callbackId) {
		webView.sendPluginResult(result, callbackId);
	}

	public void success(PluginResult result, String callbackId) {
		sendPluginResult(result, callbackId);
	}
}
