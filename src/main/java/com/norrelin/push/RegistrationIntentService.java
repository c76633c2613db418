/*
 * Fetches a GCM registration token for the sender id held in GCMSenderID and announces it only
 * inside the app through LocalBroadcastManager. Receivers filter on the SEND_TOKEN action and read
 * the token from the extra of the same name. If the token fetch fails, nothing is broadcast and
 * the error is only logged.
 */
package com.norrelin.push;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.iid.InstanceID;

/**
 * This {@code IntentService} obtains the GCM registration token
 * and broadcasts it locally.
 */
public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";
    /**
     * Read each time an intent is handled, so it has to hold the sender id before the service is
     * started.
     */
    public static String GCMSenderID = "";

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            String token = instanceID.getToken(GCMSenderID, "GCM", null);
            Log.i(TAG, "GCM Registration Token received");
            Intent registrationComplete = new Intent(QuickstartPreferences.SEND_TOKEN);
            registrationComplete.putExtra(QuickstartPreferences.SEND_TOKEN, token);
            LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
        } catch (Exception e) {
            Log.d(TAG, "Failed to complete token refresh", e);
        }
    }


}
