/*
 * Keeps a registry of named events reported from JavaScript through "informNative", with native
 * Runnables attached per name through registerCB. Each name maps to one CBEntry, created on first
 * use from either side, which records whether the event has happened and which callbacks to run.
 * Registration and reporting can happen in either order, because late registrants run at once. The
 * happened flag is never reset.
 */
package com.norrelin.pgplugins;

import com.phonegap.plugins.LegacyPlugin;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NativeInformer extends LegacyPlugin {
    Map<String,CBEntry> registeredCB = new HashMap<String, CBEntry>();

    @Override
    public PluginResult execute(String action,JSONArray args,String callbackId) {
        if(action.equals("informNative")) {
            try {
                JSONObject params = args.getJSONObject(0);
                String info = params.getString("info");
                CBEntry e = entryForInfo(info);
                // The entry is marked before the callbacks run, and each new report of the same
                // info runs every registered callback again, on the thread that called execute.
                e.happened = true;
                for(Runnable cb : e.CB)
                    cb.run();
            } catch(JSONException e) {
                e.printStackTrace();
            }
        }
        // The result is always OK with an empty string, even for an unknown action or bad JSON.
        return new PluginResult(PluginResult.Status.OK,"");
    }

    private CBEntry entryForInfo(String info)
    {
        CBEntry entry;

        if(registeredCB.containsKey(info)) {
            entry = registeredCB.get(info);
        } else {
            entry = new CBEntry();
            registeredCB.put(info,entry);
        }
        return entry;
    }

    /**
     * @param cb runnable to execute
     * @param info info we are registering on
     */
    public void registerCB(Runnable cb, String info) {
        CBEntry entry = entryForInfo(info);
        entry.CB.add(cb);
        // The callback is kept as well as run, so it also fires on every later report of the same
        // info.
        if(entry.happened)
            cb.run();
    }


    private class CBEntry {
        public boolean happened = false;
        public LinkedList<Runnable> CB = new LinkedList<Runnable>();
    }
}
