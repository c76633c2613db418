/*
 * Opens the device's send chooser for an email built from a JavaScript options object, downloading
 * any attachment URLs into a temp folder first. execute splits options.extras into plain string
 * values and the "Intent.EXTRA_STREAM" URL list, fills an ACTION_SEND intent, and calls
 * dnloadImage for each URL. Files that download are attached; the rest are skipped. cleanTempDir
 * empties that same temp folder when onActivityResult runs.
 */
package com.norrelin.pgplugins;

import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.util.Log;

import com.phonegap.plugins.LegacyPlugin;
import com.norrelin.utils.AppStoragePath;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.cordova.PluginResult;
import org.apache.cordova.PluginResult.Status;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EMailSend extends LegacyPlugin
{
    @Override
    public PluginResult execute(String action, JSONArray args, String callbackId) {
        PluginResult result;

        try {
        	System.out.println("EMailSend "+action);
        	// Only the first argument is read; if it is missing or is not an object, the result is
        	// JSON_EXCEPTION.
        	JSONObject options = args.getJSONObject(0);
        	
        	JSONObject extras;
        	if (options.has("extras")) {
        		extras = options.getJSONObject("extras");
        	} else 
        		extras = null;
        	Map<String, String> extrasMap = new HashMap<String, String>();
        	Vector<String> attachmentsArray = new Vector<String>();
        	if (extras != null) {
        		System.out.println("EMailSend extras");
        		JSONArray names = extras.names();
        		for(int i = 0; i < names.length(); i++) {
        			String key = names.getString(i);
        			// This exact key carries a JSON array of URLs. Every other key is read as a
        			// string and stored under its own name, so the lookups below match only keys
        			// written in full, such as "android.content.Intent.EXTRA_SUBJECT".
        			if (key.equals("Intent.EXTRA_STREAM")){
        				//EXTRA_STREAM is an array, attachments
	        			JSONArray attachments = extras.getJSONArray(key);
	        			System.out.println("EMailSend attachments "+attachments.length());
	        			for (int j=0;j<attachments.length();j++)
	        				attachmentsArray.add(attachments.getString(j));
	        			System.out.println("EMailSend attachmentsArray "+attachmentsArray.size());
	        			for (int j=0;j<attachmentsArray.size();j++)
	        				System.out.println("EMailSend attachmentsArray: "+attachmentsArray.get(j));
        			} else {
        				String value = extras.getString(key);
        				System.out.println("EMailSend key "+key+" value "+value);
        				extrasMap.put(key, value);
        			}
        		}
        	} else {
        		System.out.println("EMailSend no extras");
        	}
        	System.out.println("EMailSend EXTRA_SUBJECT "+extrasMap.get("android.content.Intent.EXTRA_SUBJECT"));
        	System.out.println("EMailSend EXTRA_EMAIL "+extrasMap.get("android.content.Intent.EXTRA_EMAIL"));
        	System.out.println("EMailSend EXTRA_TEXT "+extrasMap.get("android.content.Intent.EXTRA_TEXT"));
        	if (attachmentsArray.size()>0)
	        	System.out.println("EMailSend attachment "+attachmentsArray.get(0));
        	
        	
        	Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

        	emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, extrasMap.get("android.content.Intent.EXTRA_SUBJECT"));
        	// The single recipient string is wrapped in a one-element array because EXTRA_EMAIL
        	// holds an array of addresses.
        	emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { extrasMap.get("android.content.Intent.EXTRA_EMAIL") });
        	
        	emailIntent.setType("text/html");
        	
        	// The body text is parsed as HTML into styled text before it is attached.
        	if (extrasMap.containsKey("android.content.Intent.EXTRA_TEXT"))
        		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, 
        				Html.fromHtml(extrasMap.get("android.content.Intent.EXTRA_TEXT")));
        	
        	ArrayList<Uri> uris = new ArrayList<Uri>();
        	for (int j=0;j<attachmentsArray.size();j++){
	        	String localUrl = dnloadImage(attachmentsArray.get(j));
	        	if (localUrl == null)
	        		continue;
	        	File file = new File(localUrl);
	            // Each downloaded attachment switches the type to image/jpeg and overwrites
	            // EXTRA_STREAM, so with exactly one file, that single Uri is what is sent.
	            emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
	            emailIntent.setType("image/jpeg");
	            emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(file));
	            uris.add(Uri.fromFile(file));
        	}
        	// With two or more files, the intent becomes ACTION_SEND_MULTIPLE and EXTRA_STREAM is
        	// replaced by the full list; a lone file stays on ACTION_SEND.
        	if (uris.size() > 1) {
        		emailIntent.setAction(android.content.Intent.ACTION_SEND_MULTIPLE);
        		emailIntent.putParcelableArrayListExtra(android.content.Intent.EXTRA_STREAM, uris);
        	}
        	
        	System.out.println("EMailSend starting activity");        	
        	cordova.getActivity().startActivity(emailIntent);
        	
            result = new PluginResult(Status.OK);
        } catch(JSONException jsonEx) {
        	System.out.println("EMailSend: JSONException: "+jsonEx);
            result = new PluginResult(Status.JSON_EXCEPTION);
        }

    	return result;
    }


	protected void cleanTempDir() {
		// This is the same folder dnloadImage writes into; every file directly inside it is
		// deleted.
		File cacheDir = new File(AppStoragePath.appStoragePath + "temp/");
		if (cacheDir.exists()) {
			File[] listOfFiles = cacheDir.listFiles(); 
			    		  
		    for (int i = 0; i < listOfFiles.length; i++) {
		        listOfFiles[i].delete();
		    }
		}
	}
	
	@Override
	public void onActivityResult(int req, int result, Intent data)
	{
		System.out.println("EMailSend: result...");
		cleanTempDir();
	}

	protected String dnloadImage(String fileUrl) {
		File cacheDir = new File(AppStoragePath.appStoragePath + "temp/");
		
		if(!cacheDir.exists())
			cacheDir.mkdir();
		// The local name is the last path segment with any query removed, so "a/b/pic.jpg?v=2"
		// becomes "pic.jpg".
		String fileName=fileUrl.substring(fileUrl.lastIndexOf("/")+1);
		int queryStart = fileName.lastIndexOf("?");
		if (queryStart!=-1)
			fileName = fileName.substring(0,queryStart);
		System.out.println("EMailSend: cache dir = "+cacheDir.getAbsolutePath()+" filename "+fileName);
		
		File file = new File(cacheDir, fileName);
		// This also asks for the file to be removed when the virtual machine exits, in addition to
		// the cleanup in cleanTempDir.
		file.deleteOnExit();

		try {
			URL url = new URL(fileUrl); 
            HttpURLConnection ucon = (HttpURLConnection) url.openConnection();
            ucon.setRequestMethod("GET");
            ucon.connect();

            Map<String, List<String>> headers = ucon.getHeaderFields();
            Log.d("EMailSend", "EMailSend status is: " + headers);
            
            Log.d("EMailSend", "Download start");
            // Bytes are copied in 1024-byte chunks straight into the temp file. The finally block
            // closes both streams and the connection even if the copy fails.
            InputStream is = ucon.getInputStream();
			byte[] buffer = new byte[1024];
			int readed;
			FileOutputStream fos = new FileOutputStream(file);
			try {
				while ((readed=is.read(buffer))>0) {
					System.out.println("EMailSend: readed "+readed);
					fos.write(buffer,0,readed);
				}
			} finally {
				fos.close();
				is.close();
				ucon.disconnect();
			}
		} catch (FileNotFoundException fne) {
			// Any I/O failure, including FileNotFoundException, which HttpURLConnection raises for
			// error statuses, returns null so that execute skips this attachment.
			Log.d("EMailSend", "File Not Found: " + fne);
			return null;
		} catch (IOException e) {
			Log.d("EMailSend", "Error: " + e);
			return null;
		}

		// The absolute path of the written file, which execute turns into a file Uri.
		return file.getAbsolutePath();
	}
}
