package com.phonegap.facebook;

import android.content.Context;

import org.apache.cordova.CordovaPlugin;

/**
 * Stand-in for the Facebook Connect plugin (a sign-in service, not rebuilt): it keeps the
 * context its dialogs are shown over, and signs nobody in.
 */
public class ConnectPlugin extends CordovaPlugin {
	private Context dialogContext;

	public Context getDialogContext() {
		return dialogContext != null ? dialogContext : cordova.getActivity();
	}

	public void setDialogContext(Context context) {
		dialogContext = context;
	}
}
