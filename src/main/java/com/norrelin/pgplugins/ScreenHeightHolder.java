/*
 * Stores the first argument of any action as a shared screen height; a missing or non-integer
 * argument gives JSON_EXCEPTION and keeps the old value.
 */
package com.norrelin.pgplugins;

import com.phonegap.plugins.LegacyPlugin;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class ScreenHeightHolder extends LegacyPlugin {

	/**
	 * Static and 0 until first set.
	 */
	public static int screenHeight = 0;
	
	@Override
	public PluginResult execute(String action, JSONArray args, String callbackId) {

		PluginResult result;
		try {
			screenHeight = args.getInt(0);
			result = new PluginResult(PluginResult.Status.OK);
		} catch (JSONException e) {
			System.out.println("ScreenHeightHolder: JSONException: " + e);
			result = new PluginResult(PluginResult.Status.JSON_EXCEPTION);
		}

		return result;
	}
}
