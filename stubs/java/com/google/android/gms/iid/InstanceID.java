package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for Google Play services' InstanceID (the push registration service is not
 * reachable): the token for a sender and scope is made once on this install and kept in the
 * app's preferences, so every later call gives the same one. As the service does, getToken refuses
 * to run on the main thread.
 */
public class InstanceID {
	public static final String ERROR_MAIN_THREAD = "MAIN_THREAD";

	private final SharedPreferences prefs;

	private InstanceID(Context context) {
		prefs = context.getSharedPreferences("instance_id", Context.MODE_PRIVATE);
	}

	public static InstanceID getInstance(Context context) {
		return new InstanceID(context.getApplicationContext());
	}

	/**
	 * The options bundle is ignored here, whereas Play services sends it to its server when
	 * requesting a token.
	 */
	public String getToken(String senderId, String scope, Bundle options) throws IOException {
		if (Looper.myLooper() == Looper.getMainLooper())
			throw new IOException(ERROR_MAIN_THREAD);
		String key = senderId + "|" + scope;
		String token = prefs.getString(key, null);
		if (token == null) {
			token = UUID.randomUUID().toString().replace("-", "");
			prefs.edit().putString(key, token).commit();
		}
		return token;
	}
}
