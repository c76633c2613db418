/*
 * Cordova plugin action that opens the XRay activity and blocks the calling plugin thread until
 * XRay posts a result string through shared static fields and wakes it. Unknown actions yield
 * INVALID_ACTION, and malformed arguments yield JSON_EXCEPTION.
 */
package com.draderen.ccmalfaandroid;

import android.content.Intent;

import com.phonegap.plugins.LegacyPlugin;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class ActivityStarter extends LegacyPlugin{

	/**
	 * An empty string means the call is still waiting; XRay sets "GOHOME" or "NOP" before it
	 * notifies.
	 */
	public static String intentResult = null;
	public static Thread currentThread;

	@Override
	public PluginResult execute(String action, JSONArray args, String callbackId) {
		PluginResult r = null;
		try {
			if(action.equals("XRay")){
				XRay.params = args.getJSONObject(0);
				// Reset before launching so that a result left from an earlier run cannot end the
				// wait at once.
				intentResult = "";
				Intent intent = new Intent(cordova.getActivity(), XRay.class);
				cordova.getActivity().startActivity(intent);
				currentThread = Thread.currentThread();
				// Block until the XRay activity reports a result
				synchronized(currentThread) {
					while(intentResult.equals("")) {
						try {
							currentThread.wait();
						}catch(InterruptedException e) {
							System.out.println("ActivityStarter: InterruptedException: " + e);
						}
					}
				}
				r = new PluginResult(PluginResult.Status.OK, intentResult);
			}else if(action.equals("ToBeImplemented")){
				//To be implemented
			}else{
				System.out.println("ActivityStarter: Invalid action");
				r = new PluginResult(PluginResult.Status.INVALID_ACTION);
			}
		} catch (JSONException e) {
			System.out.println("ActivityStarter: JSONException");
			r = new PluginResult(PluginResult.Status.JSON_EXCEPTION);
		}
		return r;
	}

}
