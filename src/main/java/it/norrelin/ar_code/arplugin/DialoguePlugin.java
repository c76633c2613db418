package it.norrelin.ar_code.arplugin;

import com.phonegap.plugins.LegacyPlugin;

import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Two-way bridge to JavaScript. Requests are sent as javascript: URLs, and the page answers
 * through execute with the callback id it was given.
 */
public class DialoguePlugin extends LegacyPlugin {
	
	//lista delle callback
	Map<Long, DialogueRunnable> _callbacks = new HashMap<Long, DialogueRunnable>();
	
	@Override
	public PluginResult execute(String action, JSONArray args, String callbackId) {
		JSONObject options;
		try {
			options = args.getJSONObject(0);
			DialogueRunnable cb = null;
			if (options.has("callbackId")) {
				Long cbId = options.getLong("callbackId");
				if (_callbacks.containsKey(cbId)) {
					cb = _callbacks.get(cbId);
					_callbacks.remove(cbId);
				}
			}
			
			if (cb != null) {
				if (action.equals("responseArray")) {
					if (options.has("array")) {
						JSONArray data = options.getJSONArray("array");
						cb.setArrayData(data);
						cordova.getActivity().runOnUiThread(cb);
						return new PluginResult(PluginResult.Status.OK, "");
					}
				} else if (action.equals("responseObject")) {
					if (options.has("object")) {
						JSONObject data = options.getJSONObject("object");
						cb.setObjectData(data);
						cordova.getActivity().runOnUiThread(cb);
						return new PluginResult(PluginResult.Status.OK, "");
					}
				}
			}
			
		} catch (JSONException e) {
			System.out.println("DialoguePlugin EXCEPTION: json error!");
			e.printStackTrace();
		}
		return new PluginResult(PluginResult.Status.ERROR, "");
	}
	
	//valuta req nel js e rimanda il risultato come array alla callback
	public void requestArray(String req, DialogueRunnable cb) {
		
		final long id = putCallback(cb);
		
		// req is inserted as raw JavaScript source, so string arguments must already be quoted by
		// the caller.
		final String command = "window.DialoguePlugin.responseArray( "+req+", "+id+" );" ;
		cordova.getActivity().runOnUiThread(new Runnable() {
		    public void run() {
		        webView.loadUrl("javascript:"+command);
		    }
		});

	}
	
	//per richiedere un array asincrono al js: req riceve la funzione di ritorno al posto di %s
	public void requestArrayAsync(String req, DialogueRunnable cb) {
		
		final long id = putCallback(cb);
		
		final String command = "window.DialoguePlugin.responseArray( result, "+id+" );" ;
		
		final String comwrap = String.format("function(result){ %s }", command);
		// req must contain a %s placeholder, which receives the JS return function. Any literal %
		// in req must be written as %%.
		final String realCommand = String.format(req, comwrap);
		cordova.getActivity().runOnUiThread(new Runnable() {
		    public void run() {
		        webView.loadUrl("javascript:"+realCommand+";");
		    }
		});

	}
	
	//per richiedere un oggetto asincrono al js: req riceve la funzione di ritorno al posto di %s
	public void requestObjectAsync(String req, DialogueRunnable cb) {
		
		final long id = putCallback(cb);
		
		final String command = "window.DialoguePlugin.responseObject( result, "+id+" );" ;
		
		final String comwrap = String.format("function(result){ %s }", command);
		final String realCommand = String.format(req, comwrap);
		cordova.getActivity().runOnUiThread(new Runnable() {
		    public void run() {
		        webView.loadUrl("javascript:"+realCommand+";");
		    }
		});

	}
	
	//valuta req nel js e rimanda il risultato come oggetto alla callback
	public void requestObject(String req, DialogueRunnable cb) {
		
		final long id = putCallback(cb);
		
		final String command = "window.DialoguePlugin.responseObject( "+req+", "+id+" );" ;
		cordova.getActivity().runOnUiThread(new Runnable() {
		    public void run() {
		        webView.loadUrl("javascript:"+command);
		    }
		});

	}
	
	//registra la callback in attesa della risposta dal js
	//ritorna l'id della callback.
	private long putCallback(DialogueRunnable cb)
	{
		// A null callback gets id 0 and is never stored, so any reply to it ends in ERROR.
		long id;
		if(cb == null)
		{
			id = 0;
		}
		else
		{
			// Ids start from the current time in milliseconds. The loop moves to the next free
			// value, so two requests made in the same millisecond do not collide.
			id = System.currentTimeMillis();
			//evita che due richieste nello stesso millisecondo condividano l'id
			while (_callbacks.containsKey(id)) {
				id++;
			}
			cb.setDialogue(this);
			_callbacks.put(id, cb);
		}
		return id;
	}
	
}
