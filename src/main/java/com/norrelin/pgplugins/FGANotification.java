/*
 * Shows alert and confirm dialogs through a pluggable Delegate and later reports the pressed
 * button back to JavaScript. execute maps the action name to a public method of the same name
 * taking (JSONObject, String) and calls it. alert and confirm hand the request to the delegate and
 * keep the callback open; the delegate must later call alertDismissed or confirmDismissed with the
 * same callbackId to complete it.
 */
package com.norrelin.pgplugins;

import com.phonegap.plugins.LegacyPlugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FGANotification extends LegacyPlugin
{
	
	public static interface Delegate {
		public void showAlert(String title, String message, String buttonName, String callbackId, FGANotification plugin);
		public void showConfirm(String title, String message, String buttons, String callbackId, FGANotification plugin);
	}
	
	/**
	 * Set this through setDelegate before alert or confirm is called; while it is null, those
	 * calls show nothing and the callback is never completed.
	 */
	Delegate delegate = null;
	
	@Override
	public PluginResult execute(String action, JSONArray args, String callbackId) {
		System.out.println("PLUGIN executing "+action);
		
		try {
			JSONObject options = new JSONObject();
			
			// Without arguments an empty object is used, so optString below yields empty strings.
			if (args!=null && args.length()>0)
				options = args.getJSONObject(0);
			
			Method method = null;
			
			try {
				// Any public method of this class, inherited ones included, that has this
				// parameter list can be reached by name; for example, action "confirm" calls
				// confirm(options, callbackId).
				method = this.getClass().getMethod(
						action,
						new Class[] { JSONObject.class, String.class }
						);
			} catch (SecurityException e) {
				System.out.println("SeacARPlugin EXCEPTION: security exception");
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				System.out.println("SeacARPlugin EXCEPTION: no such method "+action);
				e.printStackTrace();
			}
			if (method == null)
				return new PluginResult(PluginResult.Status.ERROR, "");
			try {
				return (PluginResult) method.invoke(this, options, callbackId);
			} catch (IllegalArgumentException e) {
				System.out.println("SeacARPlugin EXCEPTION:  "+e);
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				System.out.println("SeacARPlugin EXCEPTION: "+e);
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				System.out.println("SeacARPlugin EXCEPTION:  "+e);
				e.printStackTrace();
			}
		} catch (JSONException e) {
			System.out.println("SeacARPlugin EXCEPTION: JSON error in "+action);
			e.printStackTrace();
		}
		
		// Lookup, invocation and JSON failures all end here as ERROR with an empty message.
		return new PluginResult(PluginResult.Status.ERROR, "");
	}
	
	public PluginResult alert(JSONObject options, String callbackId) throws JSONException 
	{
		if (delegate!=null)
			delegate.showAlert(options.optString("title"), 
					options.optString("message"), 
					options.optString("buttonName"), callbackId, this);
		PluginResult r = new PluginResult(PluginResult.Status.NO_RESULT);
		// NO_RESULT with keepCallback tells Cordova that the real answer will follow later on this
		// callbackId.
		r.setKeepCallback(true);
		return r;
	}
	
	public PluginResult confirm(JSONObject options, String callbackId) throws JSONException 
	{
		if (delegate!=null)
			delegate.showConfirm(options.optString("title"), 
					options.optString("message"), 
					options.optString("buttons"),
					callbackId, this);
		
		PluginResult r = new PluginResult(PluginResult.Status.NO_RESULT);
		r.setKeepCallback(true);
		return r;
	}
	
	public void alertDismissed(String id) {
		// An alert has one button, so it always reports 0; confirm reports whatever button number
		// the delegate passes in.
		this.success(new PluginResult(PluginResult.Status.OK, 0), id);
	}
	
	public void confirmDismissed(int button, String id) {
		this.success(new PluginResult(PluginResult.Status.OK, button), id);		
	}

	public Delegate getDelegate() {
		return delegate;
	}

	public void setDelegate(Delegate delegate) {
		this.delegate = delegate;
	}
	
}
