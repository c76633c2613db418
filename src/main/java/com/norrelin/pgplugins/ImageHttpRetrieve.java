/*
 * Posts five form fields from the first argument object to a fixed HTTPS endpoint and saves the
 * response body as a JPEG in app storage, returning that file's path. Only the "retrieve" action
 * is handled, and any other action gets INVALID_ACTION. A malformed argument array yields
 * JSON_EXCEPTION, while any failure during the request or the download yields a bare ERROR.
 */
package com.norrelin.pgplugins;

import com.phonegap.plugins.LegacyPlugin;
import com.norrelin.utils.AppStoragePath;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.apache.cordova.PluginResult;
import org.apache.cordova.PluginResult.Status;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImageHttpRetrieve extends LegacyPlugin {

	@Override
	public PluginResult execute(String action, JSONArray args, String callbackId) {
		PluginResult result = null;
		try {
			if (action.equals("retrieve")) {
				String apiAddress = "https://images.example/get_image.php";
				// The same file name is used on every call, so each successful download replaces
				// the previous image.
				String filePath = AppStoragePath.appStoragePath + "tempCityTraffic.jpg";

				// This is read outside the inner try, so a missing or non-object first argument
				// reaches the outer JSONException handler. A missing field inside the object is
				// read later and ends as a plain ERROR instead.
				JSONObject imageData = args.getJSONObject(0);
				try {

					URL url = new URL(apiAddress);
					// This is a static setting, so it changes redirect handling for every
					// HttpURLConnection created afterwards in the process, not only this one.
					HttpsURLConnection.setFollowRedirects(true);
					HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
					conn.setDoInput(true);
					conn.setDoOutput(true);
					conn.setRequestMethod("POST");

					// Each value is cast to String, so a number or boolean in the argument object
					// throws ClassCastException, which the catch below turns into ERROR. A pwd of
					// "b&c" is sent as "pwd=b%26c".
					String parameters = "user=" + java.net.URLEncoder.encode((String) imageData.get("user"));
					parameters += "&";
					parameters += "pwd=" + java.net.URLEncoder.encode((String) imageData.get("pwd"));
					parameters += "&";
					parameters += "dev=" + java.net.URLEncoder.encode((String) imageData.get("dev"));
					parameters += "&";
					parameters += "city=" + java.net.URLEncoder.encode((String) imageData.get("city"));
					parameters += "&";
					parameters += "num=" + java.net.URLEncoder.encode((String) imageData.get("num"));
					conn.setRequestProperty("Accept-Language", "it");
					conn.setRequestProperty("Accept", "application/cfm, image/gif, image/x-xbitmap, image/jpeg, image/pjpeg, image/png, //*/*");
					conn.setRequestProperty("Accept-Encoding", "gzip");
					// URLEncoder output is pure ASCII, so the character count equals the number of
					// bytes that writeBytes sends.
					conn.setRequestProperty("Content-length", String.valueOf(parameters.length()));
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					conn.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 5.0; Windows 98; DigExt)");

					DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
					wr.writeBytes(parameters);

					// getResponseCode sends the request and waits for the status line, so it has
					// to come after the body is written.
					System.out.println("Resp Code:" + conn.getResponseCode());

					System.out.println("Resp Message:" + conn.getResponseMessage());

					int readed;
					// For an HTTP error status getInputStream throws, so the catch returns ERROR
					// before the output file is even opened.
					InputStream input = conn.getInputStream();
					FileOutputStream fos = new FileOutputStream(new File(filePath));
					byte[] buffer = new byte[1024];
					try {
						// Copies the body in 1024-byte chunks until read returns -1 at the end of
						// the stream.
						while ((readed = input.read(buffer)) > 0)
							fos.write(buffer, 0, readed);
					} finally {
						// The streams are closed even when a read or write fails, and the
						// exception still reaches the catch below.
						input.close();
						fos.flush();
						fos.close();
					}

				} catch (Exception e) {
					System.out.println("Something bad just happened.");
					System.out.println(e);
					e.printStackTrace();
					System.out.println("ImageHttpRetrieve: AZZ: " + e);
					return new PluginResult(Status.ERROR);
				}
				// This line is reached only after the whole body was written, and the path string
				// is what the JavaScript success callback receives.
				result = new PluginResult(Status.OK, filePath);
			} else {
				System.out.println("ImageHttpRetrieve: Invalid action");
				result = new PluginResult(Status.INVALID_ACTION);
			}
		} catch (JSONException e) {
			System.out.println("ImageHttpRetrieve: JSONException: " + e);
			result = new PluginResult(Status.JSON_EXCEPTION);
		}
		return result;
	}
}
