/*
 * Lets native code fetch a translated string from the app's JavaScript. localizedMessage has the
 * WebView run a lookup script, whose result comes back through this plugin's execute. The two
 * sides meet through the static fields: execute stores the text and notifies the thread blocked in
 * localizedMessage. Because this state is shared, only one lookup can be in flight at a time.
 */
package com.norrelin.pgplugins;

import android.app.Activity;
import android.webkit.WebView;

import com.phonegap.plugins.LegacyPlugin;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalizedMessage extends LegacyPlugin {

    public static WebView mAppView = null;
    private static String localizedMessageFromJS = null;
    private static Thread currentThread = null;

    public static String localizedMessage(String key)
    {
        // Cleared first so the loop below waits for this request's answer rather than returning
        // the previous one.
        localizedMessageFromJS = null;

        Activity activity = (Activity)mAppView.getContext();

        activity.runOnUiThread(new Runnable() {
            public void run() {
                // JSONObject.quote turns the key into an escaped JavaScript string literal, and
                // the script passes the lookup result as the first exec argument.
                mAppView.loadUrl("javascript:cordova.exec(function () {}, function () {}, 'LocalizedMessage', '', [ SCore.global.localizedMessage(" + JSONObject.quote(key) + ", null, true) ]);");
            }
        });

        currentThread = Thread.currentThread();

        // Blocks until the JavaScript side sends the translated text back through execute()
        synchronized (currentThread){
            // A null answer keeps the thread waiting, and an interrupt is only logged before the
            // wait resumes.
            while(localizedMessageFromJS == null) {
                try {
                    currentThread.wait();
                }
                catch (InterruptedException e) {
                    System.out.println("LocalizedMessage: InterruptedException: " + e);
                }
            }
        }

        return localizedMessageFromJS;
    }

    @Override
    public PluginResult execute(String action, JSONArray args, String callbackId) {
        PluginResult result = null;
        try {
            // Any action name is accepted, and the first argument is taken as the translated text.
            localizedMessageFromJS = args.getString(0);

            synchronized (currentThread){
                currentThread.notify();
            }
            result = new PluginResult(PluginResult.Status.OK);
        } catch (JSONException e) {
            System.out.println("LocalizedMessage: JSONException: " + e);
            result = new PluginResult(PluginResult.Status.JSON_EXCEPTION);
        }

        return result;
    }
}
