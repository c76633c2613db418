/*
 * Returns the whole text of a file bundled under the app's "www/" assets folder as the plugin's OK
 * result, whatever action is named. A missing path argument yields JSON_EXCEPTION, and an absent
 * or unreadable asset yields IO_EXCEPTION.
 */
package com.norrelin.pgplugins;

import com.phonegap.plugins.LegacyPlugin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.cordova.PluginResult;
import org.apache.cordova.PluginResult.Status;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Read file from assets dir.
 *
 */
public class AssetDownloader extends LegacyPlugin {

    @Override
    public PluginResult execute(String action, JSONArray args, String callbackId) {
        PluginResult result;

        try {
            String path = args.getString(0);
            // The "www/" prefix is added here, so callers pass a path relative to that folder,
            // such as "data/x.json".
            InputStream inputStream = cordova.getActivity().getAssets().open("www/" + path);

            InputStreamReader isr = new InputStreamReader(inputStream);
            BufferedReader br = new BufferedReader(isr);
            String ret = "";
            char[] buffer = new char[4096];
            int read;
            try {
                // read returns -1 at the end of the stream, which ends the loop; each chunk of up
                // to 4096 chars is appended to ret.
                while ((read = br.read(buffer)) > 0) {
                    ret += new String(buffer, 0, read);
                }
            } finally {
                // Closing the reader also closes the asset stream beneath it, and the finally
                // block does this even when a read fails.
                isr.close();
            }
            result = new PluginResult(Status.OK, ret);
        } catch(JSONException jsonEx) {
            System.out.println("AssetDownloader: JSONException: " + jsonEx);
            result = new PluginResult(Status.JSON_EXCEPTION);
        } catch(IOException ioEx) {
            System.out.println("AssetDownloader: IOException: " + ioEx);
            result = new PluginResult(Status.IO_EXCEPTION);
        }

        return result;
    }

}
