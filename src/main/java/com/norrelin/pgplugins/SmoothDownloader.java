/*
 * Downloads one URL to a file under app storage using AQuery and sends the file's absolute path to
 * the callback once it arrives. execute returns at once with keep-callback set, so the later
 * success reaches the same callbackId.
 */
package com.norrelin.pgplugins;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.phonegap.plugins.LegacyPlugin;
import com.norrelin.utils.AppStoragePath;

import java.io.File;
import java.io.IOException;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;

public class SmoothDownloader extends LegacyPlugin {

	
	@Override
	public PluginResult execute(String action, JSONArray args,
			final String callbackId) {
		System.out.println("AZZ ImageFileScale with "+args);
		   System.out.println("AZZ ImageFileScale with options "+args);


		   
		   // "url" is the source; "localFile" is appended to the storage path.
		   JSONObject options = args.optJSONObject(0);
		   
		   if (options!= null) {
				final String url = options.optString("url");
				
				String localFile = AppStoragePath.appStoragePath+options.optString("localFile");
				System.out.println("SLIM: SmoothDownloader");
				  AQuery aq = new AQuery(this.cordova.getActivity());
				  File target;
				  target = new File(localFile);
				  // A target outside storage starts no download. The OK reply below is still
				  // returned, and no later message follows.
				  if (isInsideStorage(target))
				  aq.download(url, target, new AjaxCallback<File>() {
					  @Override
						public void callback(String url, final File file, AjaxStatus status) {
						
				    	// A null file means the download failed. No message is sent then.
				    	if(file != null){
				    		final PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, file.getAbsolutePath());
				    		cordova.getActivity().runOnUiThread(new Runnable() {
				  				@Override
										public void run() {
				  					sendJavascript(pluginResult.toSuccessCallbackString(callbackId));
										}
				  				
									
				  			});
				    		
				    	}
				    }
				  });

		   }
	    
		   final PluginResult pluginResult = new  PluginResult(PluginResult.Status.OK, "");
		   pluginResult.setKeepCallback(true);
		  return pluginResult;	
	}

	/**
	 * The same canonical-path check as in PlanDownloader, except that an I/O error counts as
	 * outside.
	 */
	private static boolean isInsideStorage(File file) {
		try {
			String storage = AppStoragePath.appStoragePath;
			String base = new File(storage == null || storage.length() == 0 ? "." : storage).getCanonicalPath();
			String path = file.getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return path.equals(base) || path.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}


}
