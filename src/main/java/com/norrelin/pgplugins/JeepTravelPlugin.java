/*
 * The "update" action sends the entries of options.data as a multipart POST to options.url, with
 * access_token added as a query parameter. It wraps the HTTP status, the reason phrase and the
 * body in a jqXHR-shaped JSON object for JavaScript. A few known keys hold local file paths and
 * are uploaded as image file parts under other field names. One HTTP client per plugin instance is
 * reused for every request, and a missing options object, an unknown action or a transport failure
 * ends as a bare ERROR.
 */
package com.norrelin.pgplugins;

import com.phonegap.plugins.LegacyPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;

import org.apache.cordova.PluginResult;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JeepTravelPlugin extends LegacyPlugin {

	/**
	 * The client is kept for the plugin's lifetime, so its cookie store and connections carry over
	 * between update calls.
	 */
	private final DefaultHttpClient mHttpClient;

	public JeepTravelPlugin() {
		mHttpClient = new DefaultHttpClient();
	}

	@Override
	public PluginResult execute(String action, JSONArray args, String callbackId) {
		PluginResult result = null;
		// optJSONObject returns null instead of throwing when the first argument is absent or not
		// an object.
		JSONObject options = args.optJSONObject(0);
		if (options == null) {
			result = new PluginResult(PluginResult.Status.ERROR);
		}

		if (options != null && action.equals("update")) {
			String url = options.optString("url", "");
			String type = options.optString("type");
			JSONObject data = options.optJSONObject("data");
			String access_token = options.optString("access_token");
			result = update(url, type, data, access_token);
		}

		// This covers unknown actions and updates that hit an exception, because both leave result
		// null.
		if (result == null) {
			result = new PluginResult(PluginResult.Status.ERROR);
		}
		return result;
	}

	private PluginResult update(String url, String type, JSONObject data, String access_token) {
		// The token is appended after "?", so url should not carry its own query string. For
		// example, "/trips" with token "t1" becomes "/trips?access_token=t1".
		String urlString = url + "?access_token=" + access_token;
		PluginResult result = null;
		HttpPost httppost = new HttpPost(urlString);
		httppost.setHeader("Accept", "*/*");
		httppost.setHeader("Accept-Encoding", "gzip, deflate");
		httppost.setHeader("Accept-Language", "it-it");

		MultipartEntity multipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		Iterator<?> keys = data.keys();

		try {
			System.out.println("jtPlugin update sending " + data.toString(4));
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		while (keys.hasNext()) {
			String key = (String) keys.next();
			try {
				// These three keys hold file paths rather than values. Each becomes a file part,
				// and continue skips the text part added at the bottom of the loop.
				if (key.equals("user[avatar]")) {
					appendImage(multipartEntity, "user[fileAvatar]", data.optString(key));
					continue;
				} else if (key.equals("waypointphoto[path]")) {
					// A photo upload also gets a fixed file_copyright field with the value "1".
					multipartEntity.addPart("waypointphoto[file_copyright]", new StringBody("1\r\n"));
					appendImage(multipartEntity, "waypointphoto[file]", data.optString(key));
					continue;
				} else if (key.equals("trip[file]")) {
					appendImage(multipartEntity, "trip[file]", data.optString(key));
					continue;
				}
				// Every other value is sent as text with CRLF appended, so a value of "Rome"
				// arrives as "Rome\r\n".
				multipartEntity.addPart(key, new StringBody(data.optString(key) + "\r\n"));
			} catch (UnsupportedEncodingException e) {
				System.out.println("EXCEPTION in jt update");
				e.printStackTrace();
			}
		}

		httppost.setEntity(multipartEntity);
		try {
			HttpResponse response = mHttpClient.execute(httppost);
			StatusLine statusLine = response.getStatusLine();
			int statusCode = statusLine.getStatusCode();
			JSONObject resobj = new JSONObject();
			JSONObject xhrObj = new JSONObject();
			xhrObj.putOpt("status", statusCode);
			resobj.putOpt("jqXHR", xhrObj);
			ByteArrayOutputStream out = new ByteArrayOutputStream();

			// The whole response body is buffered in memory, then decoded with the platform
			// default charset by toString.
			response.getEntity().writeTo(out);
			out.close();

			String respData = out.toString();
			System.out.println("UPDATE RESP DATA: " + respData);
			// Only status 200 counts as success. Any other code, including other 2xx codes, goes
			// to the error callback with the reason phrase, the body and an errorThrown of 69.
			if (statusCode == 200) {
				resobj.putOpt("textStatus", "OK");
				resobj.putOpt("data", respData);
				result = new PluginResult(PluginResult.Status.OK, resobj);
			} else {
				resobj.putOpt("textStatus", statusLine.getReasonPhrase());
				resobj.putOpt("errorThrown", 69);
				resobj.putOpt("data", respData);
				result = new PluginResult(PluginResult.Status.ERROR, resobj);
			}

		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	private void appendImage(MultipartEntity multipartEntity, String name, String filePath) {
		File targetFile = new File(filePath);
		// Every file part is labelled image/jpg whatever the file contains, and the file is opened
		// only when the entity is written during execute.
		FileBody imagePart = new FileBody(targetFile, "image/jpg");
		multipartEntity.addPart(name, imagePart);
	}
}
