/*
 * Converts between orientation in degrees, as JavaScript uses it, and Android's requested
 * orientation. "update" with 90 locks landscape and 0 locks portrait. "readOrient" reports 90 when
 * the current configuration is landscape and 0 otherwise. Any other action makes execute return
 * null.
 */
package com.norrelin.pgplugins;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;

import com.phonegap.plugins.LegacyPlugin;

import org.apache.cordova.PluginResult;
import org.apache.cordova.PluginResult.Status;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Orientation extends LegacyPlugin{
	@Override
	public PluginResult execute(String action, JSONArray args,
			String callbackId) {
        PluginResult result = null;
		if(action.equals("update"))
		{
			try {
				int orient = args.getInt(0);
				// Any other angle, such as 180, changes nothing but still returns OK.
				if(orient == 90)
					this.cordova.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				else if(orient == 0)
					this.cordova.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

                result = new PluginResult(Status.OK);
			} catch (JSONException e) {
				System.out.println("AssetDownloader: JSONException: " + e);
                result = new PluginResult(Status.JSON_EXCEPTION);
			}
		}
		if(action.equals("readOrient"))
        {
            try {
                JSONObject resobj = new JSONObject();
                int orient;
                // This reads the current configuration rather than the requested one, so any
                // non-landscape state, including undefined, reports 0.
                if(this.cordova.getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                    orient = 90;
                else
                    orient = 0;
                resobj.putOpt("orient", orient);
                result = new PluginResult(Status.OK, resobj);
            } catch (JSONException e) {
                System.out.println("Orientation: JSONException: " + e);
                result = new PluginResult(Status.JSON_EXCEPTION);
            }
        }
        // This is still null when the action was neither "update" nor "readOrient".
        return result;
	}

}
