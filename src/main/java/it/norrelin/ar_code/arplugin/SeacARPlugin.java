/*
 * Bridges a Cordova web page and the native AR layer in both directions. JavaScript calls arrive
 * in execute, which finds a public method named after the action with a (JSONObject, String)
 * signature and invokes it by reflection, passing the first argument object. Most of those methods
 * read keys from that object, forward them to the optional delegate or to the AR engine held by
 * the application, and return an OK result at once. Events go the other way: the app calls the
 * notify methods, which map event enums to type strings and push a kept-alive result to the
 * callback id that setEventListener stored. setContext must run before any action that uses the
 * application, and setEventListener must run before any event can reach the page.
 */
package it.norrelin.ar_code.arplugin;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.phonegap.plugins.LegacyPlugin;
import com.norrelin.artrackingmobile.ARTrackingMobile.AREventType;

import it.norrelin.ar_code.ARCodeActivity;
import it.norrelin.ar_code.ARCodeApplication;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *	Android AR Plugin
 *	List of methods that can be invoked from the browser
 */

public class SeacARPlugin extends LegacyPlugin
{

	/**
	 * Callback id stored by setEventListener. While it is null, every triggered event is dropped
	 * rather than queued. A later setEventListener replaces it, so only the most recent listener
	 * receives events.
	 */
	private String eventListenerCallback = null;
	/**
	 * Written only through setGPSOn and setGPSOff, which setGPSStatus drives from the incoming
	 * status string.
	 */
	private boolean gpsStatus = false;
	
	/**
	 * Receiver of most UI commands, assigned from outside since the field is public. Most
	 * forwarding methods skip the delegate call when it is null but still answer OK, so the page
	 * cannot tell that nothing happened.
	 */
	public SeacARPluginDelegate delegate = null;	
	
	/**
	 * Application object cached by setContext. Actions that call getAR, whenARReady,
	 * getChildBrowser or the loading methods depend on it being set first.
	 */
	private ARCodeApplication app = null;	
	
	/*
	 * Also keeps a reference to the application
	 */
	@Override
	public void setContext(CordovaInterface ctx)
	{
		// The base class handles the context first, and the application is then taken from the
		// same interface's activity.
		super.setContext(ctx);
		// Only the first context supplies the application; later calls keep the cached one even if
		// the activity changes.
		if (app == null)
			app = (ARCodeApplication)ctx.getActivity().getApplication();
	}
	
	
    /**
     * Executes the request and returns PluginResult.
     * @param action 		The action to execute.
     * @param args 			JSONArray of arguments for the plugin.
     * @param callbackId 	The callback id used when calling back into JavaScript.
     * @return 				A PluginResult object with a status and message.
     */ 
	@Override
	public PluginResult execute(String action, JSONArray args, String callbackId)
	{
		// Every action name is printed to standard output before dispatch, which helps trace which
		// JavaScript call reached the plugin.
		System.out.println("PLUGIN executing " + action);
		
		try 
		{
			// Defaults to an empty object so that actions sent without arguments still receive a
			// non-null options. Only the first array element is used and any further arguments are
			// ignored.
			JSONObject options = new JSONObject();

			if (args!=null && args.length()>0)
			{
				// Throws JSONException if the first argument is not an object; the outer catch
				// then turns it into the ERROR result.
				options = args.getJSONObject(0);
			}

			// the action name selects the method to invoke by reflection
			Method methodtouse = null;
			try 
			{
				// Only public methods taking exactly (JSONObject, String) match. Public helpers
				// such as triggerEventWithType or setGPSOn therefore cannot be reached from
				// JavaScript. An unknown action name leaves methodtouse null.
				methodtouse = this.getClass().getMethod(action, new Class[]{JSONObject.class, String.class});
			} catch (SecurityException e) {
				System.out.println("SeacARPlugin EXCEPTION: security exception");
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				System.out.println("SeacARPlugin EXCEPTION: no such method " + action);
				e.printStackTrace();
			}
			
			// When the lookup failed, control falls through to the ERROR result at the end.
			if (methodtouse != null)
			{
				try 
				{
					// A JSONException thrown inside an action, for example a required key read
					// with getString that is missing, arrives wrapped in
					// InvocationTargetException. It ends in the same ERROR result, so every
					// required key acts as a precondition for an OK reply.
					return (PluginResult) methodtouse.invoke(this, options, callbackId);
				} catch (IllegalArgumentException e) {
					System.out.println("SeacARPlugin EXCEPTION:  " + e);
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					System.out.println("SeacARPlugin EXCEPTION: " + e);
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					System.out.println("SeacARPlugin EXCEPTION:  " + e);
					e.printStackTrace();
				}
			}
		}
		catch (JSONException e)
		{
			System.out.println("SeacARPlugin EXCEPTION: JSON error in " + action);
			e.printStackTrace();
		}
		
		// Every failure path returns ERROR with an empty message, so the page cannot tell which
		// step failed; the cause appears only in the log.
		return new PluginResult(PluginResult.Status.ERROR, "");
	}	
	
	// ---------------------------------------------
	// callbacks called by app when AR events happen
	// ---------------------------------------------
	
	/**
	 *	Triggers various events when AR content is tapped
	 *	@memberof SeacARPlugin
	 *	@param eventType content tapped: AR_TAP, AR_DOUBLETAP, AR_SWIPE_LEFT, AR_SWIPE_RIGHT, AR_SWIPE_UP, AR_SWIPE_DOWN
	 *	@param contentId id of content
	 */
	public void notifyAREventWithContentId(AREventType eventType, String contentId)
	{
		// Wraps the content id as {contentId: id}. A put failure is only logged, and the event is
		// still sent with whatever data holds.
		JSONObject data = new JSONObject();		
        try {
			data.put("contentId", contentId);
		} catch (JSONException e) {
			e.printStackTrace();
		}				
		
		// Example: AR_SWIPE_LEFT with id c1 sends {type: "contentSwipeLeft", data: {contentId:
		// "c1"}} to the listener. Enum values not listed here fall to default and send nothing.
		switch (eventType) 
        {
			case AR_TAP: 			 	triggerEventWithTypeData("contentTap", data);			 	break;
	        case AR_DOUBLETAP:			triggerEventWithTypeData("contentDoubleTap", data);		break;
	        case AR_SWIPE_LEFT:			triggerEventWithTypeData("contentSwipeLeft", data);		break;
	        case AR_SWIPE_RIGHT:		triggerEventWithTypeData("contentSwipeRight", data);	break;
	        case AR_SWIPE_UP:			triggerEventWithTypeData("contentSwipeUp", data);		break;
	        case AR_SWIPE_DOWN:			triggerEventWithTypeData("contentSwipeDown", data);		break;
	        default:
	        	break;
        }
		 
	}
	
	
	   /**
     *	Triggers various events when AR event occurs
     *	@memberof SeacARPlugin
     *	@param eventType AREventType that triggers the event: AR_TARGETCHANGED, AR_TRACKINGLOST, AR_TRACKINGFOUND, AR_CAMPAIGNRECOGNIZED,
     *						AR_CONTENTCOMPLETED, AR_TOUCHMOVE, AR_CONTENTSETTED, AR_CAMPAIGNRECOGNIZED_MULTI, AR_PANO_FRAME_CHANGED, 
     *						AR_FULLSCREENCHANGED, AR_TEXTUREDRAGGED, AR_ASPECTACTIVATED, AR_ASPECTDEACTIVATED
     *	@param data JSONObject containing event data 
     */
   	public void notifyAREventWithData(AREventType eventType, JSONObject data) 
    {
        // Each enum value maps to the exact type string the page listens for, and data passes
        // through unchanged. Some strings are camelCase and others all lower case, so page
        // handlers must match them literally. Unlisted values send nothing.
        switch (eventType) 
        {
            case AR_TARGETCHANGED:					triggerEventWithTypeData("targetChanged", data);  						break;
            case AR_TRACKINGLOST: 					triggerEventWithTypeData("trackingLost", data);  						break;
            case AR_TRACKINGFOUND: 					triggerEventWithTypeData("trackingFound", data); 						break;
            case AR_CAMPAIGNRECOGNIZED: 			triggerEventWithTypeData("campaignRecognized", data);  					break;
            case AR_CONTENTCOMPLETED: 				triggerEventWithTypeData("contentCompleted", data);  					break;
            case AR_TOUCHMOVE: 						triggerEventWithTypeData("contentTouchMove", data);  					break;
            case AR_CONTENTSETTED: 					triggerEventWithTypeData("contentSet", data);  							break;
            case AR_CAMPAIGNRECOGNIZED_MULTI: 		triggerEventWithTypeData("campaignRecognizedMulti", data);  			break;
            case AR_PANO_FRAME_CHANGED: 			triggerEventWithTypeData("framechanged", data);  						break;
            case AR_FULLSCREENCHANGED:				triggerEventWithTypeData("fullscreenchanged", data);  					break;
            case AR_TEXTUREDRAGGED:					triggerEventWithTypeData("texturedragged", data);  						break;
            case AR_ASPECTACTIVATED:				triggerEventWithTypeData("aspectactivated", data);  					break;
            case AR_ASPECTDEACTIVATED:				triggerEventWithTypeData("aspectdeactivated", data);  					break;
            default:
            	break;
        }
    }

   	// ------------------------
   	// triggers JS with events 
   	// ------------------------
    
    /**
     *	Helper function: triggers JS with event
     *	@memberof SeacARPlugin
     *	@param dict JSONObject "dictionary" of params to be sent to browser
     */
	public void triggerEventWithDict(JSONObject dict)
	{
		 // Events raised before a listener is registered are lost; nothing is buffered for later
		 // delivery.
		 if (eventListenerCallback != null) 
		 {
		 	// keepCallback leaves the JavaScript callback registered, so the one id can receive
		 	// many events. Without it, Cordova would drop the callback after the first event.
		 	final PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, dict);
		     pluginResult.setKeepCallback(true);
		     
		     // Posting to the UI thread lets tracking or network threads trigger events safely
		     // from their side. The callback id is read when the runnable runs, so a listener
		     // replaced in between receives the event.
		     cordova.getActivity().runOnUiThread(new Runnable() 
		     {      					      
			     public void run() 
			     {
			    	 sendPluginResult(pluginResult, eventListenerCallback);
			     }
	     	});
		 }
	}
	
	/**
     *	Helper function: triggers JS with event
     *	@memberof SeacARPlugin
     *	@param  type type of event to be sent to browser
     */
	public void triggerEventWithType(String type) 
	{
        try {
        	JSONObject dict = new JSONObject();
			// Produces {type: type} with no data key, for events that carry no payload.
			dict.put("type", type);    
			triggerEventWithDict(dict);
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }
	
	/**
     *	Helper function: triggers JS with event
     *	@memberof SeacARPlugin
     *	@param type type of event to be sent to browser
     *	@param data data to be sent to browser
     */
	public void triggerEventWithTypeData(String type, JSONObject data) 
	{
        try {
        	JSONObject dict = new JSONObject();
			dict.put("type", type);
			// Android's JSONObject.put with a null value removes the key, so a null data yields
			// just {type: type}.
			dict.put("data", data);
			triggerEventWithDict(dict);
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }
	
	/**
	 *	Delegates command to Core
	 *	@memberof SeacARPlugin
	 *	@param options JSONObject params that fill initialization data
	 *	@param callbackId JS callback id 
	 */
	public PluginResult pushExternal(final JSONObject options, String callbackId) throws JSONException
	{
		
		// The options and target registration are deferred until the AR engine reports ready. The
		// runnable may run after this method has returned and the activity below has started, so
		// its errors cannot reach the page result and are only logged.
		app.whenARReady(new Runnable()
		{
			@Override
			public void run() 
			{
				try 
				{
					System.out.println("pushExternal ready with OPTIONS: " + options.optJSONObject("options"));
					// Options are set and then refreshed, in that order, before the delegate is
					// told, so the delegate sees an engine already configured.
					if (options.has("options"))
					{
						JSONObject opts = options.getJSONObject("options");
						app.getAR().setOptions(opts);
						app.getAR().refreshOptions();

						if (delegate!=null)
							delegate.arPluginSetOptions(SeacARPlugin.this, opts);
					}
					
					// Each entry needs targetName. A missing one throws and, because the catch
					// wraps the whole block, stops the remaining entries and skips arPluginInited.
					if (options.has("data"))
					{
						JSONArray data = options.getJSONArray("data");
						for (int i=0; i<data.length(); i++)
						{
							JSONObject dict = data.getJSONObject(i);
							
							String targetName = dict.getString("targetName");
	                        // path is optional and defaults to an empty string; the whole entry is
	                        // also passed on as the target settings.
	                        String path = "";
	                        
	                        if (dict.has("path"))
	                        	path = dict.getString("path");
	                        
	                        app.getAR().addTargetNameAtPathWithTargetSettings(targetName, path, dict);
						}
	                }                

					// arPluginInited fires only after all options and targets were processed
					// without an exception.
					if (delegate!=null)
						delegate.arPluginInited(SeacARPlugin.this);
				}
				catch(Exception e)
				{
					System.out.println("SeacARPlugin EXCEPTION: pushExternal:  ");
					e.printStackTrace();
				}
			}
		});

		
		// The license is read synchronously for the intent, from options.options.armoduleLicense.
		// It defaults to an empty string when either level is absent. If options.options is not an
		// object, getJSONObject throws here after the ready runnable was already queued, so the
		// page gets ERROR while the deferred work still runs.
		String armoduleLicense = "";
		if (options.has("options"))
		{
			JSONObject opts = options.getJSONObject("options");
			if (opts.has("armoduleLicense"))		
				armoduleLicense = opts.optString("armoduleLicense");
		}
		
		// ARCodeActivity receives the module name, view title and license as extras. optString
		// yields an empty string for any missing key.
		Intent intent = new Intent(cordova.getActivity().getApplicationContext(), ARCodeActivity.class);
        intent.putExtra("ARCodeActivity.moduleName", options.optString("moduleName"));
        intent.putExtra("ARCodeActivity.viewTitle", options.optString("viewTitle"));
        intent.putExtra("ARCodeActivity.arLicense", armoduleLicense);
        cordova.getActivity().startActivity(intent);

		// The OK message is a fixed asset base path, which the page receives as the result of this
		// call.
		return new PluginResult(PluginResult.Status.OK, "file:///android_asset/");
	}
	
	/**
	 *	Closes the child browser activity if it is not the current one
	 *	@memberof SeacARPlugin
	 *	@param options JSONObject command params
	 *	@param callbackId JS callback id
	 */
	public PluginResult selfDestruction(JSONObject options, String callbackId) throws JSONException
	{
		// Finishes the activity holding the child browser dialog only when it differs from the
		// plugin's own activity, so the current activity is never finished here. The cast assumes
		// the dialog context is an Activity.
		if(app.getChildBrowser().getDialogContext() != cordova.getActivity()) {
			((Activity)app.getChildBrowser().getDialogContext()).finish();
		}
		
		return new PluginResult(PluginResult.Status.OK, "");
	}
	
	/**
	 *	Delegates command to Core
	 *	@memberof SeacARPlugin
	 *	@param options JSONObject command params
	 *	@param callbackId JS callback id
	 */
	public PluginResult addTrackerSettings(JSONObject options, String callbackId) throws JSONException
	{
	    	// Performs the same per-target registration as pushExternal but right away, without
	    	// waiting for the engine to be ready. Without a data key nothing happens and the call
	    	// still answers OK. A failing entry stops the loop and leaves earlier targets
	    	// registered, and the call returns ERROR.
	    	if (options.has("data"))
	    	{
	    		JSONArray data = options.getJSONArray("data");
	    				
	    		for (int i=0; i<data.length(); i++)
	    		{
	    			JSONObject dict = data.getJSONObject(i);
	    		 	
	    		 	String targetName = dict.getString("targetName");
	                String path = "";
	                
	                if (dict.has("path"))
	                	path = dict.getString("path");
	                
	                app.getAR().addTargetNameAtPathWithTargetSettings(targetName, path, dict);
	    		}
	     	}
	    	
		return new PluginResult(PluginResult.Status.OK, "");
	}
	
	/**
	 *	Registers the JS callback used for events
	 *	@memberof SeacARPlugin
	 *	@param options JSONObject command params
	 *	@param callbackId JS callback id
	 */
	public PluginResult setEventListener(JSONObject options, String callbackId) throws JSONException
	{
	    	System.out.println("PLUGIN eventlistener callback is " + callbackId);
			// Stores this call's id as the single event channel. The immediate {type: inited}
			// result is kept alive so that triggerEventWithDict can keep sending to the same id.
			eventListenerCallback = callbackId;
			
			JSONObject res = new JSONObject();
			res.put("type", "inited");
			
			PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, res);
			pluginResult.setKeepCallback(true);
			
			return pluginResult;
	}
	
	/**
	 *	Delegates command to Overlay Control
	 *	@memberof SeacARPlugin
	 *	@param options JSONObject command params
	 *	@param callbackId JS callback id
	 */
	public PluginResult showProgress(JSONObject options, String callbackId) throws JSONException
	{
		// progress is required. A missing or non-numeric value makes the call return ERROR, and
		// the delegate is never reached.
		double progress = options.getDouble("progress");
    	
		if (delegate!=null)
			delegate.arPluginShowProgress(this, progress);
		
		return new PluginResult(PluginResult.Status.OK, "");
	}

	/**
	 *	Delegates command to Overlay Control
	 *	@memberof SeacARPlugin
	 *	@param options JSONObject command params
	 *	@param callbackId JS callback id
	 */
	public PluginResult showURL(JSONObject options, String callbackId) throws JSONException
	{
		// All four flags default to false and are read only when present. A present value that
		// cannot be read as a boolean throws and returns ERROR.
		boolean fullscreen = false;
		boolean transparent = false;
		boolean allowLandscape = false;
		boolean forceLandscape = false;
		if (options.has("fullscreen"))
			fullscreen = options.getBoolean("fullscreen");
		if (options.has("transparent"))
			transparent = options.getBoolean("transparent");
		if (options.has("allowLandscape"))
			allowLandscape = options.getBoolean("allowLandscape");
		if (options.has("forceLandscape"))
			forceLandscape = options.getBoolean("forceLandscape");
		
		String theUrl = options.getString("url");

		// A leading slash marks a local absolute path, which gets the file scheme prepended. Any
		// other url is passed to the delegate as given.
		if (theUrl.charAt(0)=='/')
			theUrl = "file://"+theUrl;
    	
		if (delegate!=null)
			delegate.arPluginShowURL(this, theUrl, fullscreen, transparent, allowLandscape, forceLandscape);
		
		return new PluginResult(PluginResult.Status.OK, "");
	}
	
	/**
	 *	Delegates command to Overlay Control
	 *	@memberof SeacARPlugin
	 *	@param options JSONObject command params
	 *	@param callbackId JS callback id
	 */
	public PluginResult showBundleURL(JSONObject options, String callbackId) throws JSONException
	{
		boolean fullscreen = false;
		String qs = "";
		boolean transparent = false;
		boolean allowLandscape = false;
		boolean forceLandscape = false;
		
		if (options.has("fullscreen"))
			fullscreen = options.getBoolean("fullscreen");

		// Unlike showURL, the url is passed on unchanged and the query string goes separately,
		// defaulting to empty.
		String theUrl = options.getString("url");
		
		if (options.has("queryString"))
			qs = options.getString("queryString");
		
		if (options.has("transparent"))
			transparent = options.getBoolean("transparent");
		
		if (options.has("allowLandscape"))
			allowLandscape = options.getBoolean("allowLandscape");
		
		if (options.has("forceLandscape"))
			forceLandscape = options.getBoolean("forceLandscape");
		
		    
		if (delegate!=null)
			delegate.arPluginShowBundleURL(this, theUrl, fullscreen, qs, transparent, allowLandscape, forceLandscape);
		
		return new PluginResult(PluginResult.Status.OK, "");
	}
	
	/**
	 *	Delegates command to Overlay Control
	 *	@memberof SeacARPlugin
	 *	@param options JSONObject command params
	 *	@param callbackId JS callback id
	 */
	public PluginResult showHTML(JSONObject options, String callbackId) throws JSONException
	{
		boolean fullscreen = false;
		// baseUrl stays null when absent and reaches the delegate as null. All flags default to
		// false.
		String baseUrl = null;
		boolean transparent = false;
		boolean noBounce = false;
		boolean isYoutube = false;
		boolean allowLandscape = false;
		boolean forceLandscape = false;
		
		if (options.has("fullscreen"))
			fullscreen = options.getBoolean("fullscreen");

		if (options.has("noBounce"))
			noBounce = options.getBoolean("noBounce");

		if (options.has("isYoutube"))
			isYoutube = options.getBoolean("isYoutube");
		
		if (options.has("allowLandscape"))
			allowLandscape = options.getBoolean("allowLandscape");
		
		if (options.has("forceLandscape"))
			forceLandscape = options.getBoolean("forceLandscape");
		
		// html is the only required key here; without it the call returns ERROR.
		String htmlString = options.getString("html");

		if (options.has("baseUrl"))
			baseUrl = options.getString("baseUrl");
		
		if (options.has("transparent"))
			transparent = options.getBoolean("transparent");
		
		if (delegate!=null)
			delegate.arPluginShowHTML(this, baseUrl, fullscreen, htmlString, transparent, noBounce, isYoutube, allowLandscape, forceLandscape);
		
		return new PluginResult(PluginResult.Status.OK, "");
	}
	
	/**
	 *	Delegates command to Overlay Control
	 *	@memberof SeacARPlugin
	 *	@param options JSONObject command params
	 *	@param callbackId JS callback id
	 */
	public PluginResult showVideoPlayer(JSONObject options, String callbackId) throws JSONException
	{
    	String url = null;    	
    	String path = null;
    	
    	if (options.has("path"))
    		path = options.getString("path");
    	
    	if (options.has("url"))
    		url = options.getString("url");
    	
    	System.out.println("SVP url " + url);
    	System.out.println("SVP path " + path);    	
    	
    	// A url key takes priority, and the path branch runs only when no url key is present. A
    	// relative path, or an empty url or path, does nothing and still returns OK.
    	if (url == null && path!=null && path.length()>0)
    	{
    		// only absolute local paths are played
    		if (path.charAt(0)=='/')
    		{
    			if (delegate!=null)
    				delegate.arPluginShowVideoPlayerPath(this, path);    	
    		}
    	}
    	else if (url!=null && url.length()>0)
    	{
    		if (delegate!=null)
    			delegate.arPluginShowVideoPlayerURL(this, url);    	
    	}
    	    	
		return new PluginResult(PluginResult.Status.OK, "");
	}	

	/**
	 *	Downloads data
	 *	@memberof SeacARPlugin
	 *	@param options JSONObject command params
	 *	@param callbackId JS callback id
	 */
	public PluginResult downloadData(JSONObject options, String callbackId) throws JSONException
	{
		String url = options.getString("url");
		String localFile = options.getString("localFile");

		// AQuery downloads asynchronously. This method returns OK before any bytes are fetched,
		// and completion is reported later as an event on the listener channel.
		AQuery aq = new AQuery(cordova.getActivity());
		File target = new File(localFile);
		
		
		aq.download(url, target, new AjaxCallback<File>() 
		{
			@Override
		    public void callback(String url, File file, AjaxStatus status) 
			{
		        // Only success is reported. A null file sends no event, so the page gets no
		        // failure notice.
		        if (file != null)
		        {
		        	JSONObject data = new JSONObject();
		        	
		        	try {
						// This url is the callback's own parameter, which shadows the method's
						// local of the same name.
						data.put("url", url);
					} catch (JSONException e) {
						e.printStackTrace();
					}

		            triggerEventWithTypeData("downloadSuccess", data);
		        }
		    }
		});				
		
		
		return new PluginResult(PluginResult.Status.OK, "");
	}
	
	/**
	 *	Delegates command to Overlay Control
	 *	@memberof SeacARPlugin
	 *	@param options JSONObject command params
	 *	@param callbackId JS callback id
	 */
	public PluginResult hideProgress(JSONObject options, String callbackId) throws JSONException
	{
		// Hides the progress indicator through the delegate; with no delegate set, the call does
		// nothing but still answers OK.
		if (delegate!=null)
			delegate.arPluginHideProgress(this);
		
		return new PluginResult(PluginResult.Status.OK, "");
	}
	
	/**
	 *	Executes custom command
	 *	@memberof SeacARPlugin
	 *	@param options JSONObject command params
	 *	@param callbackId JS callback id
	 */
	public PluginResult executeOperation(JSONObject options, String callbackId) throws JSONException
	{
	    	// Every field is optional and reaches the engine as null when absent. The engine takes
	    	// them in the order opName, query, params, campaignId.
	    	String opName = null;
	    	String query = null;
	    	String campaignId = null;
	    	JSONObject params = null;
	    	
	    	if (options.has("opName"))
	    		opName = options.getString("opName");
	    	
	    	if (options.has("query"))
	    		query = options.getString("query");
	    	
	    	if (options.has("campaignId"))
	    		campaignId = options.getString("campaignId");
	    	
	    	if (options.has("params"))
	    		params = options.getJSONObject("params");
	    	
	    	// Runs on the calling thread and is not deferred to engine readiness the way
	    	// pushExternal is.
	    	app.getAR().executeOperationOnQueryWithParamsForCampaignId(opName, query, params, campaignId);
	    	
		return new PluginResult(PluginResult.Status.OK, "");
	}	
	
	/**
	 *	Sets the GPS status flag
	 *	@memberof SeacARPlugin
	 *	@param options JSONObject command params
	 *	@param callbackId JS callback id
	 */
    public PluginResult setGPSStatus(JSONObject options, String callbackId) throws JSONException
    {
    	String status = options.getString("status");
    	
    	// active and search both count as on, and offline counts as off. Any other string,
    	// including a different case, leaves the flag unchanged.
    	if (status.equals("active") || status.equals("search"))
    		setGPSOn();
    	else if (status.equals("offline"))
    		setGPSOff();
    	
		return new PluginResult(PluginResult.Status.OK, "");
    }
    
    /**
     *	Marks GPS status as on 
     *	@memberof SeacARPlugin
     */
    public void setGPSOn()
    {
    	gpsStatus = true; 
    }
    
    /**
     *	Marks GPS status as off 
     *	@memberof SeacARPlugin
     */
    public void setGPSOff()
    {
    	gpsStatus = false; 
    }

    /**
     *	Does nothing; always returns OK
     *	@memberof SeacARPlugin
     *	@param options JSONObject command params
     *	@param callbackId JS callback id
     */
    public PluginResult showCampaignList(JSONObject options, String callbackId) throws JSONException
    {
		return new PluginResult(PluginResult.Status.OK, "");
    }
    
    /**
     *	Delegates command to AR Core
     *	@memberof SeacARPlugin
     *	@param options JSONObject command params
     *	@param callbackId JS callback id
     */
    public PluginResult setTargetSearchEnabled(JSONObject options, String callbackId) throws JSONException
    {
    	// enabled is required, and the engine is called directly on the calling thread.
    	boolean enabled = options.getBoolean("enabled");
    	
    	app.getAR().setTargetSearchEnabled(enabled);
    	
    	
		return new PluginResult(PluginResult.Status.OK, "");
    }
    
    /**
     *	Delegates command to Overlay Controller
     *	@memberof SeacARPlugin
     *	@param options JSONObject command params
     *	@param callbackId JS callback id
     */
    public PluginResult showLoading(JSONObject options, String callbackId) throws JSONException
    {
    	boolean show = options.getBoolean("show");
    	
    	// With a delegate present, the delegate decides. Without one, the application shows or
    	// hides its own loading indicator.
    	if (delegate!=null)
    		delegate.arPluginShowLoading(this, show);
    	else if (show)
    		app.showLoading();
    	else
    		app.hideLoading();
    	
		return new PluginResult(PluginResult.Status.OK, "");
    }
    
    /**
     *	Only validates the "show" param; always returns OK
     *	@memberof SeacARPlugin
     *	@param options JSONObject command params
     *	@param callbackId JS callback id
     */
    public PluginResult showStartSearchButton(JSONObject options, String callbackId) throws JSONException
    {
    	boolean show = options.getBoolean("show");
    	
		return new PluginResult(PluginResult.Status.OK, "");
    }    
    
    
    /**
     *	Delegates command to Overlay Controller
     *	@memberof SeacARPlugin
     *	@param options JSONObject command params
     *	@param callbackId JS callback id
     */
    public PluginResult setAvailableCampaignList(JSONObject options, String callbackId) throws JSONException
    {
    	// data must be an array; a missing key or an object instead returns ERROR before the
    	// delegate is reached.
    	JSONArray availableCampaigns = options.getJSONArray("data");
    	
    	if (delegate!=null)
    		delegate.arPluginHasNewAvailableCampaigns(this, availableCampaigns);
    	
		return new PluginResult(PluginResult.Status.OK, "");
    }
    
    /**
     *	Delegates command to Overlay Controller
     *	@memberof SeacARPlugin
     *	@param options JSONObject command params
     *	@param callbackId JS callback id
     */
    public PluginResult setFeaturedCampaign(JSONObject options, String callbackId) throws JSONException
    {
    	// data must be an object here, unlike the array expected by setAvailableCampaignList.
    	JSONObject campaign = options.getJSONObject("data");
    	
    	if (delegate!=null)
    		delegate.arPluginHasNewFeaturedCampaign(this, campaign);
    	
		return new PluginResult(PluginResult.Status.OK, "");
    }
    
    /**
     *	Delegates command to Overlay Controller
     *	@memberof SeacARPlugin
     *	@param options JSONObject command params
     *	@param callbackId JS callback id
     */
    public PluginResult loginSucceeded(JSONObject options, String callbackId) throws JSONException
    {
    	// The whole options object is passed as the account information, not a sub-key of it.
    	if (delegate!=null)
    		delegate.arPluginHasAccountInformation(this, options);
    	
		return new PluginResult(PluginResult.Status.OK, "");
    }
    
    /**
     *	Delegates command to Overlay Controller
     *	@memberof SeacARPlugin
     *	@param options JSONObject command params
     *	@param callbackId JS callback id
     */
    public PluginResult registeredUserCategories(JSONObject options, String callbackId) throws JSONException
    {

    	// Reads no options at all; the delegate is only told that the event happened.
    	if (delegate!=null)					
    		delegate.arPluginRegisteredUserCategories(this);
    	
		return new PluginResult(PluginResult.Status.OK, "");
    }

    /**
     *	Delegates command to Overlay Controller
     *	@memberof SeacARPlugin
     *	@param options JSONObject command params
     *	@param callbackId JS callback id
     */
    public PluginResult categoriesUpdated(JSONObject options, String callbackId) throws JSONException
    {
    	// data must be an array of categories; a missing key returns ERROR.
    	JSONArray categories = options.getJSONArray("data");
    	
    	if (delegate!=null)
    		delegate.arPluginHasUpdatedCategories(this, categories);
    	
 		return new PluginResult(PluginResult.Status.OK, "");
    }
    
    /**
     *	Delegates command to Overlay Controller
     *	@memberof SeacARPlugin
     *	@param options JSONObject command params
     *	@param callbackId JS callback id
     */
    public PluginResult sendEventToOverlayController(JSONObject options, String callbackId) throws JSONException
    {
    	// eventName is required, while params stays null when absent and reaches the delegate as
    	// null.
    	String eventName = options.getString("eventName");
    	JSONObject params = null;

    	if (options.has("params"))
    		params = options.getJSONObject("params");
    	
    	
    	if (delegate!=null)
    		delegate.arPluginSendEventToOverlay(this, eventName, params);
    	
		return new PluginResult(PluginResult.Status.OK, "");
    }
    
    /**
     *	Delegates command to Overlay Controller
     *	@memberof SeacARPlugin
     *	@param options JSONObject command params
     *	@param callbackId JS callback id
     */
    public PluginResult setCountryList(JSONObject options, String callbackId) throws JSONException
    {
    	// data must be an array of countries; a missing key returns ERROR.
    	JSONArray countries = options.getJSONArray("data");
    	
    	if (delegate!=null)
    		delegate.arPluginHasNewAvailableCountries(this, countries);
    	
		return new PluginResult(PluginResult.Status.OK, "");
    }
    
    /**
     *	Delegates command to Overlay Controller
     *	@memberof SeacARPlugin
     *	@param options JSONObject command params
     *	@param callbackId JS callback id
     */
    public PluginResult notifyNetworkError(JSONObject options, String callbackId) throws JSONException
    {
    	boolean showMessage = false;
    	
    	if (options.has("showMessage"))
    		showMessage = options.getBoolean("showMessage");
    	
    	if (showMessage)
    		showMessage = false;
    	
    	if (delegate!=null)
    		delegate.arPluginNetworkError(this, showMessage);
    	
		return new PluginResult(PluginResult.Status.OK, "");
    }

    /**
     *	Delegates command to Overlay Controller
     *	@memberof SeacARPlugin
     *	@param options JSONObject command params
     *	@param callbackId JS callback id
     */
    public PluginResult setBadgeForSection(JSONObject options, String callbackId) throws JSONException
    {
    	String sectionName = options.getString("sectionName");
    	// getInt truncates a fractional number, so 2.7 becomes 2. The delegate takes the badge
    	// number before the section name, the reverse of the key order read here.
    	int badgeNumber = options.getInt("badgeNumber");
    	
    	if (delegate!=null)
    		delegate.arPluginSetBadgeForSection(this, badgeNumber, sectionName);
    	
		return new PluginResult(PluginResult.Status.OK, "");
    }
    
    /**
     *	Only validates the event params; always returns OK
     *	@memberof SeacARPlugin
     *	@param options JSONObject command params: category, action, label, value
     *	@param callbackId JS callback id
     */
    public PluginResult trackEvent(JSONObject options, String callbackId) throws JSONException
    {
    	// category, action and label are all required, while value is optional.
    	String category = options.getString("category");
    	String action = options.getString("action");
    	String label = options.getString("label");
    	
    	if (options.has("value"))
    	{
    		long value = options.getLong("value");
    	}
    	
		return new PluginResult(PluginResult.Status.OK, "");
    }
    
    /**
     *	Notifies GPS/Authorization error
     *	@memberof SeacARPlugin
     *	@param options JSONObject command params
     *	@param callbackId JS callback id
     */
    public PluginResult notifyGPSAuthorizationError(JSONObject options, String callbackId) throws JSONException
    {    	
    	// Takes no options; only the delegate is notified.
    	if (delegate!=null)
    		delegate.arPluginNotifyGPSAuthError(this);
    	
		return new PluginResult(PluginResult.Status.OK, "");
    }
    
    /**
     *	Delegates command to Overlay Controller
     *	@memberof SeacARPlugin
     *	@param options JSONObject command params
     *	@param callbackId JS callback id
     */
    public PluginResult notifyDownloadStop(JSONObject options, String callbackId) throws JSONException
    {
    	// campaignId is required even though it is only forwarded to the delegate.
    	String campaignId = options.getString("campaignId");
    	
    	if (delegate!=null)
    		delegate.arPluginNotifyDownloadStop(this, campaignId);
    	
		return new PluginResult(PluginResult.Status.OK, "");
    }    
    
    /**
     *	Delegates command to AR Core
     *	@memberof SeacARPlugin
     *	@param options JSONObject command params
     *	@param callbackId JS callback id
     */
    public PluginResult commitSearch(JSONObject options, String callbackId) throws JSONException
    {
    	// Takes no options and calls the engine directly, not deferred to engine readiness.
    	app.getAR().commitSearch();
    	
 		return new PluginResult(PluginResult.Status.OK, "");
    }
    
    /**
     *	Delegates command to AR Core
     *	@memberof SeacARPlugin
     *	@param options JSONObject command params (ids contains a JSONArray of ids)
     *	@param callbackId JS callback id
     */
    public PluginResult actualizeResults(JSONObject options, String callbackId) throws JSONException
    {
    	JSONArray ids = null;

    	// Without an ids key, the engine receives null rather than an empty array.
    	if (options.has("ids"))
    		ids = options.getJSONArray("ids");
    	
    	app.getAR().actualizeResults(ids);
    	
		return new PluginResult(PluginResult.Status.OK, "");
    }

    /**
     *	Delegates command to Overlay Controller
     *	@memberof SeacARPlugin
     *	@param options JSONObject command params (msg is mandatory)
     *	@param callbackId JS callback id
     */
    public PluginResult shareContent(JSONObject options, String callbackId) throws JSONException
    {
		PluginResult pluginResult = null;

		// isNull is true for a missing msg and for an explicit JSON null, and either case returns
		// ERROR with a message. Otherwise the whole options object is handed to the delegate.
		if (options.isNull("msg"))
			pluginResult = new PluginResult(PluginResult.Status.ERROR, "param msg is mandatory");
		else
		{
			delegate.arPluginWantsToShare(this, options);
			pluginResult = new PluginResult(PluginResult.Status.OK, "");
		}

		return pluginResult;
    }


    /**
     * Chooses one of four delegate gallery calls from direction and continuous. The direction
     * check, and the ERROR result for an unknown direction, happen only when a delegate is set;
     * without one every request returns OK.
     */
    public PluginResult showGallery(JSONObject options, String callbackId) throws JSONException
    {
        // params:
        //  - direction (horizontal, vertical)
        //  - continuous (boolean)

        if (delegate != null)
        {
            // optString gives an empty string for a missing direction, and optBoolean gives false
            // for a missing continuous. A request without a direction therefore falls to the ERROR
            // branch.
            String direction = options.optString("direction");
            boolean continuous = options.optBoolean("continuous");

            if (direction.equals("horizontal"))
            {
                if (continuous)
                    delegate.arPluginShowContinuousHorizontalGallery(this, options);
                else
                    delegate.arPluginShowHorizontalGallery(this, options);
            }
            else
            {
                if (direction.equals("vertical"))
                {
                    if (continuous)
                        delegate.arPluginShowContinuousVerticalGallery(this, options);
                    else
                        delegate.arPluginShowVerticalGallery(this, options);
                }
                else
                    return new PluginResult(PluginResult.Status.ERROR, "");
            }
        }



        return new PluginResult(PluginResult.Status.OK, "");
    }

    /**
     *	Delegates command to Overlay Controller
     *	@memberof SeacARPlugin
     *	@param options JSONObject command params
     *	@param callbackId JS callback id
     */
    public PluginResult showInputBox(JSONObject options, String callbackId) throws JSONException
    {
        if (delegate != null)
        {
            // A missing value becomes an empty string, so the input box opens blank.
            String value = options.optString("value");
            delegate.arPluginShowInputBox(this, value);
        }

        return new PluginResult(PluginResult.Status.OK, "");
    }

    /**
     *	Delegates command to Overlay Controller
     *	@memberof SeacARPlugin
     *	@param options JSONObject command params
     *	@param callbackId JS callback id 
     */
	public PluginResult saveImageToLibrary(JSONObject options, String callbackId) throws JSONException
    {
    	System.out.println("SAVE IMAGE TO LIBRARY " + options.toString());
    	// filepath is required; the full options are logged before it is read.
    	String filepath = options.getString("filepath");

    	if (delegate != null)
    		delegate.arPluginSaveImageToLibrary(this, filepath);

		return new PluginResult(PluginResult.Status.OK, "");
	}
	
    /**
     *	Opens External URL
     *	@memberof SeacARPlugin
     *	@param options JSONObject command params (url)
     *	@param callbackId JS callback id 
     */
	public PluginResult openExternalURL(JSONObject options, String callbackId) throws JSONException
	{
		String url = options.getString("url");
		
		// ACTION_VIEW on the parsed URI lets the system pick the handling app, so the page leaves
		// the plugin's own views.
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		
		cordova.getActivity().startActivity(i);		
		
		return new PluginResult(PluginResult.Status.OK, "");
	}	
}
